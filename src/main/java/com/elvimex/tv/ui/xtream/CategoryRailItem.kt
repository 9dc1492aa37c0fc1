package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.elvimex.tv.data.xtream.XtreamCategory

/**
 * One row in the category rail.
 *
 * Reads the i-th category, marks it selected when its id equals
 * [selectedId], reports its id through [onSelected] and tags the row
 * "category_<id>".
 */
private class CategoryRailItem(
    private val items: List<XtreamCategory>,
    private val selectedId: String?,
    private val onSelected: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val category = items[index]
        CategoryItem(
            category,
            selectedId == category.id,
            { onSelected(category.id) },
            category.id == "__all__",
            Modifier.testTag("category_${category.id}"),
        )
    }
}
