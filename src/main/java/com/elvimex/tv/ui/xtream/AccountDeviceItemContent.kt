/*
 * Renders one account device row in a lazy list, chosen by index from items. Its restore and
 * transfer actions only store the chosen summary in two state holders that the caller shares and
 * reads.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.elvimex.tv.data.backend.AccountDeviceSummary

internal class AccountDeviceItemContent(
    private val items: List<AccountDeviceSummary>,
    private val loading: Boolean,
    private val restoreCandidate: MutableState<AccountDeviceSummary?>,
    private val transferCandidate: MutableState<AccountDeviceSummary?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must come from this same list.
        val summary = items[index]
        // Both actions are disabled while loading is true.
        AccountDeviceCard(
            summary = summary,
            enabled = !loading,
            onRestore = { restoreCandidate.value = summary },
            // Transfer is only offered for premium devices.
            onTransfer = if (summary.premium) {
                { transferCandidate.value = summary }
            } else {
                null
            },
        )
    }
}
