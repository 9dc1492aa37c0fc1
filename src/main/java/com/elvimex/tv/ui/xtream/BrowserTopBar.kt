/*
 * Two private composables for a TV live-channel browser: a header row with the brand mark, a
 * "LIVE" title over category and channel counts, and a playlists button, plus a left-hand rail
 * listing categories. Neither keeps state of its own. The caller passes the counts and the
 * selected category id, and gets clicks back through callbacks, so the rail's highlight moves only
 * after the caller updates selectedId.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.xtream.XtreamCategory
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawText

/**
 * The counts are shown exactly as passed, so 12 and 340 render as "12 categories  •  340
 * channels"; nothing here checks them against each other.
 */
@Composable
private fun BrowserTopBar(
    channelCount: Int,
    categoryCount: Int,
    onPlaylistsClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 40.dp, vertical = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BrandMark()
        Spacer(Modifier.width(30.dp))
        Column {
            MacawText(
                "LIVE",
                color = MacawPaper,
                fontSize = 19.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.5.sp,
            )
            MacawText(
                "$categoryCount categories  •  $channelCount channels",
                color = MacawMuted,
                fontSize = 12.sp,
            )
        }
        // The weighted spacer takes all the width left over, which pushes the playlists button to
        // the right edge.
        Spacer(Modifier.weight(1f))
        TvButton(
            "PLAYLISTS",
            onClick = onPlaylistsClick,
            modifier = Modifier.testTag("change_playlist_button"),
        )
    }
}

@Composable
private fun CategoryRail(
    categories: List<XtreamCategory>,
    selectedId: String,
    onCategorySelected: (String) -> Unit,
) {
    // A synthetic "__all__" entry is prepended so every channel can be selected at once.
    val allCategories = remember(categories) {
        // Because categories is the key, the list is rebuilt only when the categories argument
        // changes. Real category ids must not be "__all__", because LazyColumn keys have to be
        // unique.
        listOf(XtreamCategory("__all__", "All channels")) + categories
    }
    Column(Modifier.width(290.dp).fillMaxHeight()) {
        MacawText(
            "CATEGORIES",
            color = MacawMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
        )
        Spacer(Modifier.height(12.dp))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // Keying rows by id keeps each row's identity when the list changes, and a duplicate
            // id throws at runtime.
            items(
                allCategories,
                key = { it.id },
            ) { category ->
                val selected = category.id == selectedId
                val shape = RoundedCornerShape(10.dp)
                Box(
                    contentAlignment = Alignment.CenterStart,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .clip(shape)
                        .background(if (selected) MacawPaper else Color.Transparent, shape)
                        .clickable { onCategorySelected(category.id) }
                        .padding(horizontal = 18.dp),
                ) {
                    // The text switches to the focus colour so it stays readable on the paper
                    // fill. One line keeps every row the same height.
                    MacawText(
                        category.name,
                        color = if (selected) MacawFocusContent else MacawPaper,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 14.sp,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
