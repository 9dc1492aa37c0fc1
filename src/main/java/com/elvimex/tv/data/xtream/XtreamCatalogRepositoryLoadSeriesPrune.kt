package com.elvimex.tv.data.xtream

import kotlinx.coroutines.CoroutineScope

/**
 * Ignores its CoroutineScope argument and only prunes stored sources for credentials.
 */
private class XtreamCatalogRepositoryLoadSeriesPrune(
    private val repository: XtreamCatalogRepository,
    private val credentials: XtreamCredentials,
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        repository.store.pruneSources(credentials)
    }
}
