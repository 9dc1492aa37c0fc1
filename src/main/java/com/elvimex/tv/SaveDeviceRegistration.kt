/*
 * Saves a device registration identity by handing it to the given identity store and returning
 * that store's result.
 */
package com.elvimex.tv

import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.backend.MacawDeviceIdentityStore

internal fun saveDeviceRegistration(
    store: MacawDeviceIdentityStore,
    identity: MacawDeviceIdentity
) = store.saveRegistration(identity)
