package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.backend.AccountDeviceSummary
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawControlSurface
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper

// Card for one device on the account: name, id/platform/tier line, premium badge,
// and the restore action plus an optional transfer action.
@Composable
private fun AccountDeviceCard(
    summary: AccountDeviceSummary,
    enabled: Boolean,
    onRestore: () -> Unit,
    onTransfer: (() -> Unit)?,
) {
    // Clip and border use the same 14dp shape so the fill and outline corners match. Padding comes
    // last, so content sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MacawControlSurface)
            .border(1.dp, MacawBorder, RoundedCornerShape(14.dp))
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 makes the text column take the remaining width, which keeps the PREMIUM
            // badge at the right edge.
            Column(Modifier.weight(1f)) {
                MacawText(
                    text = summary.name ?: summary.deviceId,
                    color = MacawPaper,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Black,
                )
                MacawText(
                    text = "${summary.deviceId}  •  ${summary.platform}  •  ${summary.tier.uppercase()}",
                    color = MacawMuted,
                    fontSize = 11.sp,
                )
            }
            if (summary.premium) {
                MacawText(
                    text = "PREMIUM",
                    color = MacawAmber,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both actions share one enabled flag, so disabling the card disables both. The label
            // depends only on premium.
            SimpleFocusableAction(
                text = if (summary.premium) "RESTORE PREMIUM DEVICE" else "RESTORE AS MACAW FREE",
                enabled = enabled,
                modifier = Modifier.weight(1f),
                onClick = onRestore,
            )
            // With no transfer callback only the restore button is drawn, and its weight then
            // gives it the whole row width.
            if (onTransfer != null) {
                SimpleFocusableAction(
                    text = "TRANSFER PREMIUM TO NEW DEVICE",
                    enabled = enabled,
                    modifier = Modifier.weight(1f),
                    onClick = onTransfer,
                )
            }
        }
    }
}
