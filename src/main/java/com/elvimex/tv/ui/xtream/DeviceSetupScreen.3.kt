/*
 * Builds the lazy-list content of the account device chooser and gives each pending removal a
 * confirm and a dismiss handler. Two MutableState holders keep the pending target, one for a
 * device and one for a seat, and the getters read them. Confirming passes the holder and null to
 * the matching AccountDeviceChooserScreenlambda helper and then calls the removal callback with
 * the item's id. Dismissing does only the first step. The list emits device rows, then an
 * empty-state block when there are no devices, then seat rows.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.elvimex.tv.data.backend.AccountDeviceContext
import com.elvimex.tv.data.backend.AccountDeviceSummary
import com.elvimex.tv.data.backend.AccountLicenseSeatSummary

private fun getConfirmRemovalDevice(confirmRemovalDevice: MutableState<AccountDeviceSummary?>): AccountDeviceSummary? = confirmRemovalDevice.value

private fun getConfirmRemovalSeat(confirmRemovalSeat: MutableState<AccountDeviceSummary?>): AccountDeviceSummary? = confirmRemovalSeat.value

/**
 * The holder goes to AccountDeviceChooserScreenlambda22 with null before onRemoveSeat receives
 * seat.id, and dismissSeatRemoval makes the same call without the callback.
 */
private fun confirmSeatRemoval(onRemoveSeat: (String) -> Unit, seat: AccountDeviceSummary, confirmRemovalSeat: MutableState<AccountDeviceSummary?>): Unit {
    AccountDeviceChooserScreenlambda22(confirmRemovalSeat, null)
    onRemoveSeat(seat.id)
}

private fun dismissSeatRemoval(confirmRemovalSeat: MutableState<AccountDeviceSummary?>): Unit {
    AccountDeviceChooserScreenlambda22(confirmRemovalSeat, null)
}

/**
 * Same order as the seat path, but it uses AccountDeviceChooserScreenlambda19 and the device
 * holder.
 */
private fun confirmDeviceRemoval(onRemoveDevice: (String) -> Unit, device: AccountDeviceSummary, confirmRemovalDevice: MutableState<AccountDeviceSummary?>): Unit {
    AccountDeviceChooserScreenlambda19(confirmRemovalDevice, null)
    onRemoveDevice(device.id)
}

private fun dismissDeviceRemoval(confirmRemovalDevice: MutableState<AccountDeviceSummary?>): Unit {
    AccountDeviceChooserScreenlambda19(confirmRemovalDevice, null)
}

private fun deviceChooserListContent(
    context: AccountDeviceContext,
    hasRemovalConfirmation: Boolean,
    confirmRemovalDevice: MutableState<AccountDeviceSummary?>,
    confirmRemovalSeat: MutableState<AccountDeviceSummary?>,
    onRemoveSeat: (String) -> Unit,
    listScope: LazyListScope,
): Unit {
    // Device rows are keyed by raw id, so a device with id "7" gets key "7", while a seat with id
    // "7" gets "seat-7".
    listScope.items(items = context.devices, key = ::deviceKey) { device ->
        AccountDeviceItem(device, hasRemovalConfirmation, confirmRemovalDevice, confirmRemovalSeat)
    }
    // When context.devices is empty, the items call above emits nothing, so this block stands in
    // for the device rows and the seat rows still follow it.
    if (context.devices.isEmpty()) {
        listScope.item {
            Text(text = "0 linked devices", color = MacawColors.LiquidTint, style = MacawType.TopItemHero, overflow = TextOverflow.Ellipsis)
            Spacer(modifier = Modifier.height(MacawLayout.TopItemStackGap))
            Text(text = "To link a new device, open Macaw on another device and enter the Device Chooser PIN.", color = MacawColors.TextSecondary, style = MacawType.DetailPanelSubtitle, softWrap = true, overflow = TextOverflow.Ellipsis)
        }
    }
    listScope.items(items = context.availableSeats, key = ::seatKey) { seat ->
        AccountSeatItem(seat, hasRemovalConfirmation, onRemoveSeat)
    }
}

private fun deviceKey(it: AccountDeviceSummary): String = it.id

// Prefixed so seat keys never collide with device keys in the same list.
private fun seatKey(it: AccountLicenseSeatSummary): String = "seat-${it.id}"
