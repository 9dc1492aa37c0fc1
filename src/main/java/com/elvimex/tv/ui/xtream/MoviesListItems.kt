/*
 * Provides a reusable lazy-list item for movies, shown as small muted text reading "No matching
 * categories".
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawText

internal object MoviesListItems {
    /**
     * Stored as a LazyItemScope lambda so callers can hand it straight to a lazy list item. Its
     * text, padding and size match the live guide and series versions.
     */
    internal val noMatchingCategoriesItem: @Composable (LazyItemScope.() -> Unit) = {
        MacawText(
            "No matching categories",
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 16.dp),
            MacawMuted,
            11.sp
        )
    }
}
