/*
 * Draws one available license seat as a bordered card in a lazy list, chosen by index from items.
 * The card names the seat's license type in upper case and offers one action that passes the seat
 * id to the activation callback. That action is disabled while loading.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elvimex.tv.data.backend.AccountLicenseSeatSummary
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawControlSurface
import com.elvimex.tv.ui.theme.MacawText

internal class SeatItemContent(
    private val items: List<AccountLicenseSeatSummary>,
    private val loading: Boolean,
    private val onActivateAvailableSeat: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must come from this same list.
        val summary = items[index]
        // Clip and border share the same 14 dp rounded shape, so the clipped background fills
        // exactly the drawn outline. Padding comes last, so it insets the content and not the
        // border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(MacawControlSurface)
                .border(1.dp, MacawBorder, RoundedCornerShape(14.dp))
                .padding(16.dp),
        ) {
            // For a license type of "annual" this reads "AVAILABLE ANNUAL PREMIUM SEAT".
            MacawText(
                "AVAILABLE ${summary.licenseType.uppercase()} PREMIUM SEAT",
                color = MacawAmber,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.height(8.dp))
            SimpleFocusableAction(
                label = "USE THIS SEAT ON THIS DEVICE",
                enabled = !loading,
                modifier = Modifier.fillMaxWidth(),
                onClick = { onActivateAvailableSeat(summary.id) },
            )
        }
    }
}
