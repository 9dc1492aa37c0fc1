package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.R
import com.elvimex.tv.data.backend.AccountDeviceContext
import com.elvimex.tv.data.backend.AccountDeviceSummary
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawContentSurface
import com.elvimex.tv.ui.theme.MacawControlSurface
import com.elvimex.tv.ui.theme.MacawInk
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawText

// Account device chooser: a header, the restore and transfer confirmation
// panels for the selected device, and the list of devices on the account.
@Composable
fun AccountDeviceChooserScreen(
    context: AccountDeviceContext, busy: Boolean, message: String?, messageIsError: Boolean, onRestore: (String) -> Unit, onTransfer: (String) -> Unit,
    onActivateAvailableSeat: (String) -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier,
) {
    // Each target is null while its panel is closed. These holders use plain remember, so an open
    // panel is dropped whenever this screen leaves the composition.
    val transferTarget = remember { mutableStateOf<AccountDeviceSummary?>(null) }
    val restoreTarget = remember { mutableStateOf<AccountDeviceSummary?>(null) }

    Box(modifier = modifier.fillMaxSize().background(MacawInk).padding(28.dp), contentAlignment = Alignment.Center) {
        // fillMaxWidth fixes the width first, so the later fillMaxSize fraction cannot shrink it.
        // On a 1000dp-wide box the card stays 860dp wide, and its height is 90% of the box.
        Column(
            modifier = Modifier.fillMaxWidth(0.86f).fillMaxSize(0.9f).clip(RoundedCornerShape(24.dp)).background(MacawContentSurface)
                .border(1.dp, MacawBorder, RoundedCornerShape(24.dp)).padding(28.dp).testTag("account_device_chooser"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painter = painterResource(R.drawable.macaw_mark), contentDescription = "Macaw logo", modifier = Modifier.size(52.dp))
                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    MacawText("CHOOSE YOUR MACAW DEVICE", color = MacawPaper, fontSize = 21.sp, fontWeight = FontWeight.Black)
                    MacawText(context.email, color = MacawMuted, fontSize = 12.sp)
                }
                // Back is disabled while busy, so the screen cannot be left during a request.
                MacawText("BACK", color = MacawMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(enabled = !busy, onClick = onBack).padding(10.dp))
            }
            Spacer(Modifier.height(16.dp))
            MacawText(
                "Restore keeps the same device and replaces its old installation. Transfer moves Premium while the old device returns to Macaw Free.",
                color = MacawMuted, fontSize = 12.sp,
            )
            // A null message adds no spacer and no text. The red colour is used only when
            // messageIsError is true.
            message?.let {
                Spacer(Modifier.height(10.dp)); MacawText(it, color = if (messageIsError) Color(0xFFFF6B63) else MacawAmber, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("account_device_message"))
            }
            restoreTarget.value?.let { target ->
                Spacer(Modifier.height(12.dp))
                // A non-premium target gets an orange border and title instead of amber, so
                // restoring to Macaw Free looks different from a premium restore.
                Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(MacawControlSurface).border(2.dp, if (target.premium) MacawAmber else Color(0xFFFFA65C), RoundedCornerShape(14.dp)).padding(16.dp)) {
                    MacawText(if (target.premium) "RESTORE PREMIUM DEVICE?" else "RESTORE AS MACAW FREE?", color = if (target.premium) MacawAmber else Color(0xFFFFA65C), fontSize = 14.sp, fontWeight = FontWeight.Black)
                    MacawText(
                        if (target.premium) "This replaces the previous installation of ${target.name ?: target.deviceId}. Its Premium seat and playlists remain attached."
                        else "${target.name ?: target.deviceId} has no Premium seat. Restoring it will remain Macaw Free. To keep Premium, choose a device marked PREMIUM instead.",
                        color = MacawPaper, fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Both buttons are disabled while busy, so a request in flight cannot be
                        // confirmed twice.
                        SimpleFocusableAction(if (target.premium) "CONFIRM PREMIUM RESTORE" else "RESTORE FREE DEVICE", !busy, Modifier.weight(1f)) {
                            // The target is cleared before the callback runs, so the panel closes
                            // even if onRestore does not change any state here. The callback
                            // receives only the device id.
                            restoreTarget.value = null
                            onRestore(target.deviceId)
                        }
                        SimpleFocusableAction("CANCEL", !busy, Modifier.weight(1f)) { restoreTarget.value = null }
                    }
                }
            }
            transferTarget.value?.let { target ->
                Spacer(Modifier.height(12.dp))
                Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(MacawControlSurface).border(2.dp, MacawAmber, RoundedCornerShape(14.dp)).padding(16.dp)) {
                    MacawText("TRANSFER PREMIUM?", color = MacawAmber, fontSize = 14.sp, fontWeight = FontWeight.Black)
                    MacawText(
                        "Premium will be disabled on ${target.name ?: target.deviceId}. That device will continue in Macaw Free.",
                        color = MacawPaper, fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        SimpleFocusableAction("CONFIRM TRANSFER", !busy, Modifier.weight(1f)) {
                            // The target is cleared before the callback, matching the restore
                            // panel, so one confirm press closes this panel.
                            transferTarget.value = null
                            onTransfer(target.deviceId)
                        }
                        SimpleFocusableAction("CANCEL", !busy, Modifier.weight(1f)) { transferTarget.value = null }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            // weight(1f) gives the list only the height left after the header, message and panels,
            // so an open panel shrinks the list.
            LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // This passes the state holders themselves, not their current values, so the list
                // builder can set either target.
                buildDeviceList(context, busy, restoreTarget, transferTarget, onActivateAvailableSeat, this)
            }
        }
    }
}
