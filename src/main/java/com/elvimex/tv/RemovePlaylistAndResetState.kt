/*
 * Removes a playlist from the backend first, then from local storage, and resets onboarding state
 * when no playlist remains. The backend delete runs on the IO dispatcher and needs a known device
 * identity, and the identity the call returns replaces the stored one. The local removal runs only
 * after the backend reports the delete as uploaded. The Compose state holders are then reloaded
 * from the credentials store. The function returns true only when both removals succeed.
 */
package com.elvimex.tv

import android.content.Context

import androidx.compose.runtime.MutableState

import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.xtream.EpgRefreshScheduler
import com.elvimex.tv.data.xtream.PlaylistCredentialsStore
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.XtreamCatalogRepository
import com.elvimex.tv.data.xtream.XtreamEpgRepository
import com.elvimex.tv.data.xtream.XtreamSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removePlaylistAndResetState(
    playlistId: String,
    credentialsStore: PlaylistCredentialsStore,
    catalogRepository: XtreamCatalogRepository,
    xtreamSession: XtreamSession,
    epgRepository: XtreamEpgRepository,
    context: Context,
    deviceIdentity: MutableState<MacawDeviceIdentity?>,
    backendClient: MacawBackendClient,
    configurations: MutableState<List<PlaylistServerConfiguration>>,
    configuration: MutableState<PlaylistServerConfiguration?>,
    deviceSetupMessage: MutableState<String?>,
    deviceSetupMessageIsError: MutableState<Boolean>,
    onboardingComplete: MutableState<Boolean>,
): Boolean {
    // Read once so that the null check and the delete call use the same identity.
    val deviceIdentityForDelete = deviceIdentity.value
    val backendDeleteResult = if (deviceIdentityForDelete == null) {
        false
    } else {
        withContext(Dispatchers.IO) { backendClient.deletePlaylist(deviceIdentityForDelete, playlistId) }.also { result ->
            deviceIdentity.value = result.identity
        }.uploaded
    }
    // A missing identity or a failed upload stops here and leaves the local store untouched.
    if (!backendDeleteResult) {
        return false
    }
    val removed = credentialsStore.remove(playlistId)
    if (!removed) {
        return false
    }
    configurations.value = credentialsStore.loadConfigurations()
    configuration.value = credentialsStore.loadConfiguration()
    // When the list is now empty, caches for the session's credentials are cleared, scheduled EPG
    // refresh is cancelled, and onboarding reopens with a non-error message.
    val hasAnotherPlaylist = configurations.value.isNotEmpty()
    if (!hasAnotherPlaylist) {
        catalogRepository.clearProfileCaches(xtreamSession.credentials)
        epgRepository.clearProfile(xtreamSession.credentials)
        EpgRefreshScheduler.cancel(context)
        deviceSetupMessage.value = "No playlist has been added yet. Add one on the website, then check again."
        deviceSetupMessageIsError.value = false
        onboardingComplete.value = false
    }
    return true
}
