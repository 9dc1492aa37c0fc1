package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPanel
import com.elvimex.tv.ui.theme.MacawText

// A panel column with a header line (title, optional amber count, optional
// accessory label), followed by caller-supplied content.
@Composable
private fun CatchupColumn(
    title: String,
    modifier: Modifier,
    count: Int? = null,
    accessory: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip comes before background so the panel color is drawn with rounded corners, and padding
    // comes after so content is inset inside the colored area.
    Column(
        modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(10.dp))
            .background(MacawPanel)
            .padding(9.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MacawText(title, color = MacawMuted, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            // A count of zero is still shown; only null hides both the number and its gap.
            if (count != null) {
                Spacer(Modifier.width(6.dp))
                MacawText(count.toString(), color = MacawAmber, fontSize = 11.sp, fontWeight = FontWeight.Black)
            }
            // The weighted spacer takes all width the title and count leave over, so the accessory
            // is pushed to the right edge.
            Spacer(Modifier.weight(1f))
            if (accessory != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MacawText("↩", color = MacawAmber, fontSize = 18.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.width(5.dp))
                    MacawText(accessory, color = MacawAmber, fontSize = 10.sp, fontWeight = FontWeight.Black)
                }
            }
        }
        Spacer(Modifier.height(9.dp))
        // Content runs in this Column's scope, so it sits below the header and its fixed 9dp gap.
        content()
    }
}
