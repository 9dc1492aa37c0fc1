package com.elvimex.tv.ui.xtream

/**
 * Default contentType for a channel row: no content type. A singleton, so
 * every use shares one instance.
 */
private object ChannelListNullKey : ((Any?) -> Any?) {
    override fun invoke(item: Any?): Any? = null
}
