/*
 * Treats failed login, expired subscription and lost network as failures that switching servers
 * cannot avoid; null gives false.
 */
@file:JvmName("PlaylistServerSelectorKt")

package com.elvimex.tv.data.xtream

internal fun XtreamConnectionFailure?.isAccountOrOfflineFailure(): Boolean =
    this == XtreamConnectionFailure.AUTHENTICATION_FAILED ||
        this == XtreamConnectionFailure.SUBSCRIPTION_EXPIRED ||
        this == XtreamConnectionFailure.NETWORK_UNAVAILABLE
