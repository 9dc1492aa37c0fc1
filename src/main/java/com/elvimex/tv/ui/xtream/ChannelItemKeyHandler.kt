/*
 * Binds one channel cell's index, the channel id list and the shared focus and selection state to
 * a key callback that hands every key to handleItemDirection.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key

internal class ChannelItemKeyHandler(
    private val index: Int,
    private val channelIds: List<String>,
    private val railFocusRequesters: Map<MyListType, FocusRequester>,
    private val selectedType: MyListType,
    private val bulkMoveFocusRequester: FocusRequester,
    private val selectItemsFocusRequester: FocusRequester,
    private val selectionMode: MutableState<Boolean>,
    private val itemFocusRequesters: MutableMap<String, FocusRequester>
) : (Key) -> Boolean {
    /**
     * Returns handleItemDirection's result unchanged. Its arguments come in a different order from
     * the constructor's, so keep them matched when changing either.
     */
    override fun invoke(key: Key): Boolean =
        handleItemDirection(
            railFocusRequesters,
            selectedType,
            bulkMoveFocusRequester,
            selectItemsFocusRequester,
            selectionMode,
            itemFocusRequesters,
            index,
            channelIds,
            key
        )
}
