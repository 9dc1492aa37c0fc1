/*
 * Loads an Xtream playlist catalog from a playlist's saved server slots, and gives up with a
 * superseded error whenever a currency check says the work is stale. downloadCompleteCatalog
 * fetches live, movies and series in turn and publishes them as one snapshot. loadAutomaticCatalog
 * uses a PlaylistServerSelector to probe slots, then loads either live only or the complete
 * catalog from each selected server until one succeeds. loadSelectedCatalogWithFallback tries the
 * healthy probed slots of an existing selection. Each result is wrapped in a SelectedCatalogLoad
 * that callers apply.
 */
package com.elvimex.tv.data.xtream

/**
 * Playlist ids only count when both are non-null, so a credential set with no id matches any id if
 * the trimmed server URLs match case-insensitively and the username and password are equal.
 */
internal fun XtreamCredentials.sameCatalogSource(other: XtreamCredentials): Boolean =
    (playlistId == null || other.playlistId == null || playlistId == other.playlistId) &&
    serverUrl.trim().trimEnd(*charArrayOf()).equals(other.serverUrl.trim().trimEnd(*charArrayOf()), ignoreCase = true) &&
        username == other.username &&
        password == other.password

internal suspend fun downloadCompleteCatalog(
    isCurrent: () -> Boolean,
    loadLive: suspend () -> XtreamLoadResult,
    loadMovies: suspend () -> XtreamMoviesResult,
    loadSeries: suspend () -> XtreamSeriesResult,
    publish: suspend (CompleteCatalogSnapshot) -> Boolean,
): XtreamLoadResult {
    fun superseded() = XtreamLoadResult.Error(PlaylistServerSelector.SUPERSEDED_MESSAGE)
    // isCurrent is checked before the first load and after each one, so a stale download returns
    // the superseded error instead of an error for a configuration that no longer applies.
    if (!isCurrent()) return superseded()
    val live = loadLive()
    if (!isCurrent()) return superseded()
    // A live error keeps its failure through copy; it only gets a "Live: " prefix and the LIVE
    // component.
    if (live is XtreamLoadResult.Error) {
        return live.copy(
            message = "Live: ${live.message}",
            catalogComponent = CatalogComponent.LIVE,
        )
    }
    val movies = loadMovies()
    if (!isCurrent()) return superseded()
    // Movie and series errors are rebuilt as XtreamLoadResult.Error, keeping the failure and
    // naming the component that failed.
    if (movies is XtreamMoviesResult.Error) {
        return XtreamLoadResult.Error(
            message = "Movies: ${movies.message}",
            failure = movies.failure,
            catalogComponent = CatalogComponent.MOVIES,
        )
    }
    val series = loadSeries()
    if (!isCurrent()) return superseded()
    if (series is XtreamSeriesResult.Error) {
        return XtreamLoadResult.Error(
            message = "Series: ${series.message}",
            failure = series.failure,
            catalogComponent = CatalogComponent.SERIES,
        )
    }
    // The casts hold because every Error case has already returned, so nothing is published unless
    // all three parts loaded.
    val committed = publish(
        CompleteCatalogSnapshot(
            session = (live as XtreamLoadResult.Success).session,
            movies = (movies as XtreamMoviesResult.Success).catalog,
            series = (series as XtreamSeriesResult.Success).catalog,
        )
    )
    // A publish that succeeded still counts as superseded if the operation went stale meanwhile;
    // otherwise the caller gets the live result, not the movie or series catalogs.
    if (!committed || !isCurrent()) return superseded()
    return live
}

internal suspend fun loadAutomaticCatalog(
    configuration: PlaylistServerConfiguration,
    selector: PlaylistServerSelector,
    deviceNetworkAvailable: Boolean,
    networkAvailableNow: () -> Boolean = { deviceNetworkAvailable },
    forceRefreshLive: Boolean = false,
    refreshAll: Boolean = false,
    currentFailure: XtreamLoadResult.Error? = null,
    isConfigurationCurrent: () -> Boolean = { true },
    loadLive: suspend (XtreamCredentials, Boolean, () -> Boolean) -> XtreamLoadResult,
    loadComplete: suspend (XtreamCredentials, () -> Boolean) -> XtreamLoadResult,
): SelectedCatalogLoad {
    // Each call starts a new selector operation, and current() needs both that operation and the
    // configuration to still be current.
    val operation = selector.beginExternalOperation()
    fun current() = selector.isCurrent(operation) && isConfigurationCurrent()
    val allProbes = mutableListOf<ServerProbeResult>()
    var lastError = currentFailure
    val attempted = mutableSetOf<PlaylistServerSlot>()
    // Account or offline failures return at once without probing; any other failure marks the
    // active slot as tried and later forces a complete load.
    if (currentFailure != null) {
        if (currentFailure.failure.isAccountOrOfflineFailure()) {
            return SelectedCatalogLoad(configuration, currentFailure, operationId = operation)
        }
        attempted += configuration.activeSlot
    }
    // Every probed slot is added to attempted, so each pass shrinks the pool and the loop ends
    // once every configured slot has been tried.
    while (current() && attempted.size < configuration.configuredServerSlots.size) {
        val result = selector.select(
            configuration = configuration,
            deviceNetworkAvailable = networkAvailableNow(),
            excludedSlots = attempted,
            operationId = operation,
        )
        val probes = when (result) {
            is ServerSelectionResult.Selected -> result.probes
            is ServerSelectionResult.Unavailable -> result.probes
        }
        allProbes += probes
        attempted += probes.map(ServerProbeResult::slot)
        if (!current()) break
        if (result is ServerSelectionResult.Unavailable) {
            // For Unavailable, a definitive account or offline probe failure wins, then an earlier
            // error, then a generic SERVER_UNREACHABLE.
            val definitive = probes.firstOrNull { it.failure.isAccountOrOfflineFailure() }
            lastError = when {
                definitive != null -> XtreamLoadResult.Error(result.message, definitive.failure)
                lastError == null -> XtreamLoadResult.Error(
                    result.message,
                    XtreamConnectionFailure.SERVER_UNREACHABLE,
                )
                else -> lastError
            }
            break
        }
        result as ServerSelectionResult.Selected
        // Only the same active slot, with no refreshAll and no earlier failure, gets the live-only
        // load; a slot switch needs the whole catalog.
        val complete = refreshAll || result.configuration.activeSlot != configuration.activeSlot || currentFailure != null
        val loaded = if (complete) {
            loadComplete(result.configuration.activeCredentials()) { current() }
        } else {
            loadLive(result.configuration.activeCredentials(), forceRefreshLive) { current() }
        }
        if (!current()) break
        if (loaded is XtreamLoadResult.Success) {
            return SelectedCatalogLoad(
                configuration = result.configuration,
                result = loaded,
                probes = allProbes.toList(),
                completeCatalogsLoaded = complete,
                operationId = operation,
            )
        }
        loaded as XtreamLoadResult.Error
        lastError = loaded
        // Account or offline failures would repeat on other servers, so the search stops here.
        if (loaded.failure.isAccountOrOfflineFailure()) break
    }
    // When no server succeeds, a stale operation reports superseded, otherwise the last error or a
    // generic message.
    return SelectedCatalogLoad(
        configuration = configuration,
        result = if (!current()) {
            XtreamLoadResult.Error(PlaylistServerSelector.SUPERSEDED_MESSAGE)
        } else {
            lastError ?: XtreamLoadResult.Error(
                "None of the saved servers could load this playlist."
            )
        },
        probes = allProbes.toList(),
        operationId = operation,
    )
}

internal suspend fun loadSelectedCatalogWithFallback(
    selection: ServerSelectionResult.Selected,
    isCurrent: () -> Boolean,
    forceRefresh: (PlaylistServerConfiguration) -> Boolean,
    load: suspend (XtreamCredentials, Boolean) -> XtreamLoadResult,
): SelectedCatalogLoad {
    // Healthy active server first, then the other healthy servers in configured order.
    val activeProbe = selection.probes
        .firstOrNull { it.slot == selection.configuration.activeSlot && it.isHealthy }
    // Example: slots [A, B, C] with active B and healthy probes for A and B give the order B, A; C
    // is skipped as unhealthy.
    val orderedProbes = listOfNotNull(activeProbe) + selection.configuration.configuredServerSlots
        .mapNotNull { slot ->
            selection.probes.firstOrNull {
                it.isHealthy && it.slot == slot && it.slot != selection.configuration.activeSlot
            }
        }
    var lastError: XtreamLoadResult.Error? = null
    for (probe in orderedProbes) {
        if (!isCurrent()) break
        // The candidate takes the probe's expiration when it has one, otherwise it keeps the
        // configuration's own.
        val candidateConfiguration = selection.configuration.copy(
            activeSlot = probe.slot,
            expirationEpochSeconds = probe.expirationEpochSeconds
                ?: selection.configuration.expirationEpochSeconds,
        )
        // A slot other than the active one is always loaded with force refresh.
        val result = load(
            candidateConfiguration.activeCredentials(),
            forceRefresh(candidateConfiguration) || probe.slot != selection.configuration.activeSlot,
        )
        if (!isCurrent()) break
        if (result is XtreamLoadResult.Success) {
            return SelectedCatalogLoad(candidateConfiguration, result)
        }
        lastError = result as XtreamLoadResult.Error
        // These three failures would not improve on another server, so fallback stops; the
        // returned configuration stays the original, not the candidate.
        if (
            lastError.failure == XtreamConnectionFailure.SUBSCRIPTION_EXPIRED ||
                lastError.failure == XtreamConnectionFailure.AUTHENTICATION_FAILED ||
                lastError.failure == XtreamConnectionFailure.NETWORK_UNAVAILABLE
        ) break
    }
    return SelectedCatalogLoad(
        configuration = selection.configuration,
        result = if (!isCurrent()) {
            XtreamLoadResult.Error(PlaylistServerSelector.SUPERSEDED_MESSAGE)
        } else {
            lastError ?: XtreamLoadResult.Error("None of the saved servers could load this playlist.")
        },
    )
}
