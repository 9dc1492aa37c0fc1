package com.elvimex.tv.ui.xtream

// No explicit key for account device items.
private object ItemKeyNull : (Any?) -> Any? {
    /**
     * Ignores its argument, so every index maps to null.
     */
    override fun invoke(index: Any?): Any? = null
}
