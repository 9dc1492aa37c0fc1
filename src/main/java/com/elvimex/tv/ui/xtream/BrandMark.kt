/*
 * Lays out a single horizontal brand row in which the Row centres children of different heights
 * (the 52 dp image and the 22 sp text) on one vertical midline.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.R
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawPaper

// App logo followed by the "MACAW" wordmark.
@Composable
internal fun BrandMark() = Row(
    verticalAlignment = Alignment.CenterVertically
) {
    // The logo has a content description, so accessibility services announce it instead of
    // skipping it as decoration.
    Image(
        painter = painterResource(id = R.drawable.macaw_mark),
        contentDescription = "Macaw logo",
        modifier = Modifier.size(52.dp)
    )
    // Row adds no spacing between children, so this fixed 14 dp gap is the only separation between
    // logo and text.
    Spacer(Modifier.width(14.dp))
    // The colour and heavy weight come from the theme's MacawPaper and FontWeight.Black.
    MacawText(
        text = "MACAW",
        color = MacawPaper,
        fontSize = 22.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 3.sp
    )
}
