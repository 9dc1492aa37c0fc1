package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.R
import com.elvimex.tv.entitlement.LocalMacawEntitlementController
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawText

/**
 * Top navigation row: brand, main tabs, optional server badge and the action buttons.
 * Left/right focus is chained across the row; D-pad down on any item calls [onMoveDown].
 * The premium action is only shown while no license is active.
 */
@Composable
private fun MainNavigation(
    serverBadge: String?,
    liveTabRequester: FocusRequester,
    moviesTabRequester: FocusRequester,
    seriesTabRequester: FocusRequester,
    myListTabRequester: FocusRequester,
    refreshServersRequester: FocusRequester,
    premiumRequester: FocusRequester,
    searchRequester: FocusRequester,
    settingsRequester: FocusRequester,
    contentRequester: FocusRequester,
    onMoveDown: () -> Unit,
    onLiveClick: () -> Unit,
    onMoviesClick: () -> Unit,
    onSeriesClick: () -> Unit,
    onMyListClick: () -> Unit,
    onRefreshClick: () -> Unit,
    refreshing: Boolean,
    onPremiumClick: () -> Unit,
    onSearchClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onFocusContent: () -> Unit,
) {
    val licenseActive = LocalMacawEntitlementController.current.state.licenseActive
    // Derived once per composition from the entitlement state; it decides both whether the premium
    // action is emitted and how refresh and search link to each other.
    val showPremium = !licenseActive

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(68.dp)
            .padding(horizontal = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompactBrand()
        Spacer(Modifier.width(42.dp))
        // First item of the chain. It sets no left link, and settings at the far end sets no right
        // link.
        MainTab(
            "LIVE",
            true,
            onLiveClick,
            Modifier
                .testTag("top_tab_live")
                .focusRequester(liveTabRequester)
                .focusProperties { right = moviesTabRequester }
                .onDpadKey(Key.DirectionDown, onMoveDown),
        )
        Spacer(Modifier.width(12.dp))
        MainTab(
            label = "MOVIES",
            onClick = onMoviesClick,
            modifier = Modifier
                .testTag("top_tab_movies")
                .focusRequester(moviesTabRequester)
                .focusProperties {
                    left = liveTabRequester
                    right = seriesTabRequester
                }
                .onDpadKey(Key.DirectionDown, onMoveDown),
        )
        Spacer(Modifier.width(12.dp))
        MainTab(
            label = "SERIES",
            onClick = onSeriesClick,
            modifier = Modifier
                .testTag("top_tab_series")
                .focusRequester(seriesTabRequester)
                .focusProperties {
                    left = moviesTabRequester
                    right = myListTabRequester
                }
                .onDpadKey(Key.DirectionDown, onMoveDown),
        )
        Spacer(Modifier.width(12.dp))
        MainTab(
            label = "MY LIST",
            onClick = onMyListClick,
            modifier = Modifier
                .testTag("top_tab_my_list")
                .focusRequester(myListTabRequester)
                .focusProperties {
                    left = seriesTabRequester
                    // MY LIST links right to refresh, passing over the server badge and the
                    // flexible spacer, so the badge never appears in the horizontal focus chain.
                    right = refreshServersRequester
                }
                .onDpadKey(Key.DirectionDown, onMoveDown),
        )
        if (serverBadge != null) {
            // This gap and the badge are emitted only when serverBadge is non-null.
            Spacer(Modifier.width(20.dp))
            MacawText(
                serverBadge,
                color = MacawAmber,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
        // Takes all leftover width, pushing the action buttons to the row's right edge whether or
        // not the badge is shown.
        Spacer(Modifier.weight(1f))
        // Every item handles D-pad down with onMoveDown, so focus leaves the row the same way from
        // any position.
        GuideIconButton(
            R.drawable.ic_refresh_servers,
            if (refreshing) "Refreshing servers" else "Refresh servers",
            onRefreshClick,
            Modifier
                .testTag("refresh_servers_top")
                .focusRequester(refreshServersRequester)
                .focusProperties {
                    left = myListTabRequester
                    // When premium is hidden, right skips straight to search, so the chain never
                    // targets premiumRequester while nothing is attached to it.
                    right = if (showPremium) premiumRequester else searchRequester
                }
                .onDpadKey(Key.DirectionDown, onMoveDown),
        )
        Spacer(Modifier.width(10.dp))
        if (showPremium) {
            MacawPremiumTopAction(
                onPremiumClick,
                Modifier
                    .focusRequester(premiumRequester)
                    .focusProperties {
                        left = refreshServersRequester
                        right = searchRequester
                    }
                    .onDpadKey(Key.DirectionDown, onMoveDown),
            )
            // Kept inside the if so that hiding premium leaves a single 10dp gap between refresh
            // and search.
            Spacer(Modifier.width(10.dp))
        }
        GuideIconButton(
            R.drawable.ic_search,
            "Search",
            onSearchClick,
            Modifier
                .testTag("search_top")
                .focusRequester(searchRequester)
                .focusProperties {
                    // Mirrors the refresh button's right link: with premium hidden, left goes back
                    // to refresh instead of the absent premium action.
                    left = if (showPremium) premiumRequester else refreshServersRequester
                    right = settingsRequester
                }
                .onDpadKey(Key.DirectionDown, onMoveDown),
        )
        Spacer(Modifier.width(10.dp))
        GuideIconButton(
            R.drawable.ic_settings,
            "Settings",
            onSettingsClick,
            Modifier
                .testTag("settings_top")
                .focusRequester(settingsRequester)
                .focusProperties { left = searchRequester }
                .onDpadKey(Key.DirectionDown, onMoveDown),
        )
    }
}
