package com.elvimex.tv.ui.xtream

internal class LegacyChannelEpgContentTypeAt(
    private val contentType: (ProgrammeRecord) -> Any?,
    private val items: List<ProgrammeRecord>,
) : (Int) -> Any? {
    /**
     * The content type may be null. The index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
