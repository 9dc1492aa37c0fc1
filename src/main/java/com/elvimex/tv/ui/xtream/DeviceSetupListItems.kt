/*
 * Provides a reusable lazy-list item that shows a centered, muted note saying that no existing
 * devices are linked to the account.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawText

internal object DeviceSetupListItems {
    /**
     * Typed as a LazyItemScope lambda so it can be passed directly as a lazy list item's content.
     * It reads no item state, so every use renders the same message.
     */
    internal val noLinkedDevicesItem: @Composable (LazyItemScope.() -> Unit) = {
        MacawText(
            "No existing devices are linked to this account.",
            Modifier.fillMaxWidth().padding(20.dp),
            MacawMuted,
            13.sp,
            textAlign = TextAlign.Center
        )
    }
}
