/*
 * Reads the active network into a PlaybackNetworkSnapshot. When the service, the active network or
 * its capabilities are unavailable, it returns an unvalidated snapshot labelled "unknown".
 */
@file:JvmName("PlaybackNetworkPathMonitorKt")

package com.elvimex.tv.playback

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

internal fun Context.playbackNetworkSnapshot(): PlaybackNetworkSnapshot {
  val connectivityManager =
    getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      ?: return PlaybackNetworkSnapshot(null, "unknown", false)
  val network =
    connectivityManager.activeNetwork ?: return PlaybackNetworkSnapshot(null, "unknown", false)
  val capabilities =
    connectivityManager.getNetworkCapabilities(network)
      ?: return PlaybackNetworkSnapshot(network.networkHandle, "unknown", false)
  val transport =
    when {
      // The first matching transport wins, so a network that reports both VPN and another
      // transport is labelled vpn.
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
      else -> "other"
    }
  return PlaybackNetworkSnapshot(
    connectionId = network.networkHandle,
    transport = transport,
    validated =
      capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
  )
}
