package com.elvimex.tv.ui.xtream

// No explicit content type for seat items.
private object ItemContentTypeNull : (Any?) -> Any? {
    /**
     * Ignores its argument, so every index maps to null.
     */
    override fun invoke(index: Any?): Any? = null
}
