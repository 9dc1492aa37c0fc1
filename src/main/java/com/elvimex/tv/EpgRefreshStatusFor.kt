/*
 * Looks up the EPG refresh status for a playlist configuration, using the external EPG candidate
 * credentials in EXTERNAL mode and the active credentials otherwise.
 */
package com.elvimex.tv

import com.elvimex.tv.data.xtream.EpgRefreshStatus
import com.elvimex.tv.data.xtream.EpgSourceMode
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.XtreamEpgRepository

internal suspend fun epgRefreshStatusFor(
    configuration: PlaylistServerConfiguration,
    epgRepository: XtreamEpgRepository,
): EpgRefreshStatus? = epgRepository.status(
    if (configuration.epgSourceMode == EpgSourceMode.EXTERNAL) {
        configuration.externalEpgCandidateCredentials()
    } else {
        configuration.activeCredentials()
    },
)
