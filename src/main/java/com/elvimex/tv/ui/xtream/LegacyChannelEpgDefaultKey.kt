/*
 * Key function that ignores its argument and always yields null.
 */
package com.elvimex.tv.ui.xtream

internal object LegacyChannelEpgDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
