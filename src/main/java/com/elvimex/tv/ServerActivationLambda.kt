/*
 * Activates one server slot of a playlist configuration, using either an automatic multi-server
 * catalog load or a single forced load of the slot's credentials. On success it persists the
 * configuration, reloads the Compose state, publishes the new session and schedules an EPG
 * refresh. A result whose operation id is no longer current in the selector becomes a superseded
 * error and is not applied. A follow-up library load is launched on the app scope when complete
 * catalogs were not already loaded.
 */
package com.elvimex.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.EpgRefreshScheduler
import com.elvimex.tv.data.xtream.PlaylistCredentialsStore
import com.elvimex.tv.data.xtream.PlaylistServerActivationResult
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.PlaylistServerSelector
import com.elvimex.tv.data.xtream.PlaylistServerSlot
import com.elvimex.tv.data.xtream.XtreamCatalogRepository
import com.elvimex.tv.data.xtream.XtreamLoadResult
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.entitlement.MacawEntitlementController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal class ServerActivationLambda(
    private val premiumEnabled: Boolean,
    private val serverSelector: PlaylistServerSelector,
    private val catalogRepository: XtreamCatalogRepository,
    private val credentialsStore: PlaylistCredentialsStore,
    private val onSessionChanged: (XtreamSession) -> Unit,
    private val context: Context,
    private val appScope: CoroutineScope,
    private val playlistConfigurations: MutableState<List<PlaylistServerConfiguration>>,
    private val playlistConfiguration: MutableState<PlaylistServerConfiguration?>,
    private val libraryRecoveryMutex: Mutex,
    private val entitlementController: MacawEntitlementController,
) {
    suspend operator fun invoke(
        configuration: PlaylistServerConfiguration,
        slot: PlaylistServerSlot,
    ): PlaylistServerActivationResult {
        val slotConfiguration = configuration.copy(activeSlot = slot)
        // Example: with premium enabled, automatic selection on and two configured slots, servers
        // are tried. With a single configured slot, or with premium off, only the chosen slot is
        // loaded.
        val shouldTryServers = premiumEnabled &&
            slotConfiguration.automaticServerSelectionEnabled &&
            slotConfiguration.configuredServerSlots.size >= 2
        // With automatic selection the catalog load carries its own operation id.
        val operationId = if (shouldTryServers) null else serverSelector.beginExternalOperation()
        val selected =
            if (shouldTryServers) {
                automaticCatalog(
                    credentialsStore,
                    serverSelector,
                    context,
                    catalogRepository,
                    slotConfiguration,
                    true,
                )
            } else {
                null
            }
        val selectedConfiguration = selected?.configuration ?: slotConfiguration
        // When automatic selection produced a result, it is used as is. Otherwise the catalog is
        // force-loaded, and isCurrent stays true only while this activation's own operation id is
        // current, so a newer activation can cut the load short.
        val result =
            selected?.result ?: catalogRepository.loadCatalog(
                credentials = selectedConfiguration.activeCredentials(),
                forceRefresh = true,
                isCurrent = { operationId != null && serverSelector.isCurrent(operationId) },
            )
        return when (result) {
            is XtreamLoadResult.Success -> {
                val activeOperationId = selected?.operationId ?: operationId!!
                // A newer operation may have started during loading; in that case its result wins
                // and nothing below is saved.
                if (serverSelector.isCurrent(activeOperationId).not()) {
                    return PlaylistServerActivationResult.Error(PlaylistServerSelector.SUPERSEDED_MESSAGE)
                }
                // If the server returned no expiration, the configuration keeps its previously
                // stored expiration instead of losing it.
                val configurationWithExpiration =
                    selectedConfiguration.copy(
                        expirationEpochSeconds =
                            result.session.credentials.expirationEpochSeconds
                                ?: selectedConfiguration.expirationEpochSeconds,
                    )
                val activeCredentials = configurationWithExpiration.activeCredentials()
                credentialsStore.saveConfiguration(configurationWithExpiration)
                // Both state holders are reloaded from the store after saving, so the UI sees what
                // was persisted, including the active slot.
                playlistConfigurations.value = credentialsStore.loadConfigurations()
                playlistConfiguration.value = credentialsStore.loadConfiguration()
                val newSession = result.session.copy(credentials = activeCredentials)
                onSessionChanged(newSession)
                EpgRefreshScheduler.schedule(context = context, credentials = activeCredentials)
                // The library load runs on appScope rather than the caller's coroutine, so
                // activation returns Success without waiting for it.
                if (selected == null || !selected.completeCatalogsLoaded) {
                    appScope.launch {
                        loadLibraryAfterActivation(
                            serverSelector,
                            activeOperationId,
                            activeCredentials,
                            catalogRepository,
                            credentialsStore,
                            libraryRecoveryMutex,
                            entitlementController,
                            onSessionChanged,
                            context,
                            playlistConfigurations,
                            playlistConfiguration,
                        )
                    }
                }
                PlaylistServerActivationResult.Success(newSession)
            }
            is XtreamLoadResult.Error ->
                PlaylistServerActivationResult.Error(result.message)
        }
    }
}
