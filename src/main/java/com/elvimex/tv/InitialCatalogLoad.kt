/*
 * Picks the first catalog result: the optional initial loader is tried first, and when it is
 * absent or returns null the catalog is loaded from the initial credentials.
 */
package com.elvimex.tv

internal suspend fun loadInitialResult(
    loadInitialCatalog: (suspend () -> com.elvimex.tv.data.xtream.XtreamLoadResult?)?,
    loadCatalog: suspend (com.elvimex.tv.data.xtream.XtreamCredentials) -> com.elvimex.tv.data.xtream.XtreamLoadResult,
    initialCredentials: com.elvimex.tv.data.xtream.XtreamCredentials
): com.elvimex.tv.data.xtream.XtreamLoadResult {
    return loadInitialCatalog?.invoke() ?: loadCatalog(initialCredentials)
}
