/*
 * Packages a category-focus request as a suspend function of CoroutineScope, so an instance can be
 * launched like a lambda; its stored values go straight to focusCategory.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamCategory
import kotlinx.coroutines.CoroutineScope

/** Navegação para a lista de categorias. */
private class RequestCategoryFocus(
    private val categoryIndex: Int,
    private val visibleCategories: List<XtreamCategory>,
    private val categoryRequesters: Map<String, FocusRequester>,
    private val categoryState: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A negative index, for example -1, becomes 0 before it reaches focusCategory.
        focusCategory(
            visibleCategories,
            categoryRequesters,
            categoryState,
            categoryIndex.coerceAtLeast(0),
        )
    }
}
