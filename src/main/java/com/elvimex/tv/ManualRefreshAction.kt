/*
 * Performs a user-triggered EPG refresh for one playlist configuration. It picks external or
 * regular credentials, reloads the catalog with them, and refreshes the EPG for the loaded
 * channels inside the repository's manual refresh call.
 */
package com.elvimex.tv

import com.elvimex.tv.data.xtream.EpgRefreshResult
import com.elvimex.tv.data.xtream.EpgSourceMode
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.XtreamCatalogRepository
import com.elvimex.tv.data.xtream.XtreamEpgRepository
import com.elvimex.tv.data.xtream.XtreamLoadResult

internal class ManualRefreshAction(
    private val epgRepository: XtreamEpgRepository,
    private val catalogRepository: XtreamCatalogRepository,
) : suspend (PlaylistServerConfiguration) -> EpgRefreshResult {
    override suspend operator fun invoke(configuration: PlaylistServerConfiguration): EpgRefreshResult {
        // In EXTERNAL mode the external candidate credentials drive both the catalog load and the
        // EPG refresh; in any other mode the active credentials do.
        val refreshCredentials = if (configuration.epgSourceMode == EpgSourceMode.EXTERNAL) {
            configuration.externalEpgCandidateCredentials()
        } else {
            configuration.activeCredentials()
        }
        return epgRepository.runManualRefresh(refreshCredentials) {
            when (val loaded = catalogRepository.loadCatalog(refreshCredentials)) {
                is XtreamLoadResult.Error -> {
                    // A catalog failure is reported with the "epg" tag and returned as an Error
                    // that carries the repository's current status for those credentials.
                    reportPlaylistConnectionFailure(loaded, "epg")
                    EpgRefreshResult.Error(
                        loaded.message,
                        epgRepository.status(refreshCredentials),
                    )
                }
                is XtreamLoadResult.Success ->
                    epgRepository.refreshNow(refreshCredentials, loaded.session.catalog.channels)
            }
        }
    }
}
