package com.elvimex.tv

import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.backend.MacawDeviceIdentityStore

// Suspend wrapper for [MacawDeviceIdentityStore.loadOrCreate].
internal suspend fun loadOrCreateIdentity(
    deviceIdentityStore: MacawDeviceIdentityStore,
): MacawDeviceIdentity = deviceIdentityStore.loadOrCreate()
