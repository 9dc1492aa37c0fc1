/*
 * Draws a poster cell as artwork stacked above a one-line title. In selection mode it also draws a
 * round badge at the artwork's top-right corner that shows whether the cell is selected. The
 * caller's color is used for the title and for the badge text when the cell is not selected.
 * Selected badges use the theme's focus colors instead.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawFocusSurfaceContent
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawPanel
import com.elvimex.tv.ui.theme.MacawText

internal class MyListPosterContent(
    private val title: String,
    private val imageUrl: String?,
    private val channelArtwork: Boolean,
    private val selectionMode: Boolean,
    private val selected: Boolean
) {
    @Composable
    operator fun invoke(color: Color) {
        // The artwork box comes first and the title second, so the title always sits under the
        // image.
        Column(Modifier.fillMaxWidth()) {
            // An aspect ratio of 0.69 sets height as width divided by 0.69, so a 100 dp wide cell
            // is about 145 dp tall.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.69f)
            ) {
                // Drawn before the badge, so the badge paints on top of the artwork.
                Artwork(imageUrl, channelArtwork, Modifier.fillMaxSize())
                if (selectionMode) {
                    // RoundedCornerShape(50) is a 50 percent corner radius, which turns the 25 dp
                    // box into a circle. Its fill and border switch between the focus colors and
                    // the panel and paper colors according to selected.
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(7.dp)
                            .size(25.dp)
                            .clip(RoundedCornerShape(50))
                            .background(if (selected) MacawFocusSurface else MacawPanel.copy(alpha = 0.88f))
                            .border(2.dp, if (selected) MacawFocusRing else MacawPaper, RoundedCornerShape(50)),
                        contentAlignment = Alignment.Center
                    ) {
                        // An unselected badge gets an empty string, so it shows as an empty ring.
                        MacawText(
                            if (selected) "✓" else "",
                            color = if (selected) MacawFocusSurfaceContent else color,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
            }
            // The title is capped at one line and cut with an ellipsis, so long names don't change
            // the cell height.
            MacawText(
                title,
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 7.dp, vertical = 7.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                color = color
            )
        }
    }
}
