/*
 * Refreshes the EPG for one playlist: the catalog is loaded with external EPG candidate
 * credentials, and on success those same credentials and the catalog's channels go to the EPG
 * repository to be validated and refreshed.
 */
package com.elvimex.tv

import com.elvimex.tv.data.xtream.EpgRefreshResult
import com.elvimex.tv.data.xtream.EpgRefreshStatus
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.XtreamCatalogRepository
import com.elvimex.tv.data.xtream.XtreamEpgRepository
import com.elvimex.tv.data.xtream.XtreamLoadResult

internal class EpgRefreshStep(
    private val catalogRepository: XtreamCatalogRepository,
    private val epgRepository: XtreamEpgRepository,
) {
    suspend operator fun invoke(configuration: PlaylistServerConfiguration): EpgRefreshResult {
        val credentials = configuration.externalEpgCandidateCredentials()
        return when (val load = catalogRepository.loadCatalog(credentials)) {
            is XtreamLoadResult.Success -> epgRepository.validateAndRefresh(
                credentials,
                load.session.catalog.channels,
            )
            is XtreamLoadResult.Error -> {
                // A failed catalog load is reported under the tag "epg" and becomes an error
                // result with the load's message and a default-constructed status.
                reportPlaylistConnectionFailure(load, "epg")
                EpgRefreshResult.Error(load.message, EpgRefreshStatus())
            }
        }
    }
}
