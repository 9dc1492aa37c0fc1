/*
 * Runs the automatic EPG refresh for the current session, and tries a pending external EPG URL
 * once when premium is enabled. Otherwise it falls back to the ordinary full refresh. Any change
 * to the stored configuration is written to the credentials store first, and both Compose states
 * are then reloaded from the store, so the UI shows what was persisted. After a successful
 * validation, the configuration switches to the external source, the new session goes out through
 * the callback, and scheduling is redone with the external credentials.
 */
package com.elvimex.tv

import android.content.Context

import androidx.compose.runtime.MutableState

import com.elvimex.tv.data.xtream.EpgRefreshResult
import com.elvimex.tv.data.xtream.EpgRefreshScheduler
import com.elvimex.tv.data.xtream.EpgSourceMode
import com.elvimex.tv.data.xtream.PlaylistCredentialsStore
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.XtreamEpgRepository
import com.elvimex.tv.data.xtream.XtreamSession

import kotlinx.coroutines.CoroutineScope

internal class EpgAutoRefreshLambda(
    private val context: Context,
    private val session: XtreamSession,
    private val activeEpgConfiguration: PlaylistServerConfiguration?,
    private val epgRepository: XtreamEpgRepository,
    private val premiumEnabled: Boolean,
    private val credentialsStore: PlaylistCredentialsStore,
    private val onSessionChanged: (XtreamSession) -> Unit,
    private val playlistConfigurations: androidx.compose.runtime.MutableState<List<PlaylistServerConfiguration>>,
    private val playlistConfiguration: androidx.compose.runtime.MutableState<PlaylistServerConfiguration?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Scheduling happens before any branch, so periodic refresh is set up for the current
        // credentials even when activation later replaces them.
        EpgRefreshScheduler.schedule(context, session.credentials)
        val configuration = activeEpgConfiguration
        // Without an active configuration there is nothing to activate, so only the full refresh
        // runs.
        if (configuration == null) {
            epgRepository.ensureFullRefresh(session.credentials, session.catalog.channels)
            return
        }
        // A blank or whitespace-only URL becomes null, which blocks activation below.
        val pendingExternal = configuration.externalEpgUrl
            ?.trim()
            ?.takeIf(String::isNotBlank)
        // All four conditions must hold. Because both URLs are trimmed before comparing, a URL
        // that differs from the last attempted one only by surrounding spaces counts as already
        // tried.
        val shouldActivateExternal = premiumEnabled &&
            configuration.externalEpgActivationPending &&
            pendingExternal != null &&
            pendingExternal != configuration.lastAutoAttemptedExternalEpgUrl?.trim()

        if (!shouldActivateExternal) {
            epgRepository.ensureFullRefresh(session.credentials, session.catalog.channels)
            return
        }

        // Remember this URL as attempted so the automatic activation is not retried for it
        val pendingConfiguration = configuration.copy(
            lastAutoAttemptedExternalEpgUrl = pendingExternal,
        )
        // The configuration is saved with makeActive = false, so the attempt marker is stored
        // without changing which playlist is active.
        credentialsStore.upsertConfiguration(pendingConfiguration, makeActive = false)
        playlistConfigurations.value = credentialsStore.loadConfigurations()
        playlistConfiguration.value = credentialsStore.loadConfiguration()

        // On Error the marker stays saved, so this URL is not tried automatically again, and the
        // normal full refresh runs with the session's credentials.
        when (val result = epgRepository.validateAndRefresh(
            pendingConfiguration.externalEpgCandidateCredentials(),
            session.catalog.channels,
        )) {
            is EpgRefreshResult.Success -> {
                // The configuration is read again after validation, because it may have been
                // edited while validation ran.
                val latestConfiguration = credentialsStore.loadConfigurations()
                    .firstOrNull { it.playlistId == pendingConfiguration.playlistId }
                val currentExternal = latestConfiguration?.externalEpgUrl?.trim()
                // Only switch if the stored configuration still points at the validated URL
                val shouldAcceptValidation = latestConfiguration != null &&
                    currentExternal == pendingExternal &&
                    latestConfiguration.externalEpgActivationPending &&
                    latestConfiguration.lastAutoAttemptedExternalEpgUrl?.trim() == pendingExternal
                // If the URL changed, the pending flag was cleared or the marker differs, the
                // validated result is dropped with no fallback refresh.
                if (!shouldAcceptValidation) return
                // The pending flag is cleared here, so later runs take the plain full-refresh path
                // for this configuration.
                val externalConfiguration = (latestConfiguration ?: return).copy(
                    epgSourceMode = EpgSourceMode.EXTERNAL,
                    externalEpgUrl = pendingExternal,
                    externalEpgActivationPending = false,
                )
                credentialsStore.upsertConfiguration(externalConfiguration, makeActive = false)
                playlistConfigurations.value = credentialsStore.loadConfigurations()
                playlistConfiguration.value = credentialsStore.loadConfiguration()
                val externalSession = session.copy(
                    credentials = externalConfiguration.activeCredentials(),
                )
                // The session change is reported first, then the scheduler is set again with the
                // external credentials in place of those scheduled at the start.
                onSessionChanged(externalSession)
                EpgRefreshScheduler.schedule(context, externalSession.credentials)
            }
            is EpgRefreshResult.Error -> epgRepository.ensureFullRefresh(
                session.credentials,
                session.catalog.channels,
            )
        }
    }
}
