/*
 * Exposes the key dispatcher to composables, defaulting to null.
 */
@file:JvmName("RemoteKeyDispatcherKt")

package com.elvimex.tv

import androidx.compose.runtime.staticCompositionLocalOf

val LocalRemoteKeyDispatcher = staticCompositionLocalOf<RemoteKeyDispatcher?> { null }
