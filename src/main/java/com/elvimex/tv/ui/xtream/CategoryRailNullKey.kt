package com.elvimex.tv.ui.xtream

/**
 * Default contentType for a category row: no content type. A singleton, so
 * every use shares one instance.
 */
private object CategoryRailNullKey : ((Any?) -> Any?) {
    override fun invoke(item: Any?): Any? = null
}
