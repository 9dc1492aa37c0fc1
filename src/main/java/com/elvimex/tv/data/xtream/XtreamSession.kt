/*
 * Bundles a set of credentials and a catalog into one value object.
 */
package com.elvimex.tv.data.xtream

data class XtreamSession(
    val credentials: XtreamCredentials,
    val catalog: XtreamCatalog,
)
