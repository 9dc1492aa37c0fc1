/*
 * Pairs the chosen server configuration with its load result, optional probes and a
 * catalog-completeness flag.
 */
package com.elvimex.tv.data.xtream

data class SelectedCatalogLoad(
    val configuration: PlaylistServerConfiguration,
    val result: XtreamLoadResult,
    val probes: List<ServerProbeResult> = emptyList(),
    val operationId: Long = 0,
    val completeCatalogsLoaded: Boolean = false,
)
