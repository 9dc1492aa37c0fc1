package com.elvimex.tv.ui.xtream

internal class LegacyChannelEpgKeyAt(
    private val key: (ProgrammeRecord) -> Any,
    private val items: List<ProgrammeRecord>,
) : (Int) -> Any {
    /**
     * The index must lie within items, because an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
