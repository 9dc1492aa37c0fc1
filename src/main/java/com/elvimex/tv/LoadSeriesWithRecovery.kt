/*
 * A thin adapter that forwards every argument to loadSeriesRecovering and returns its
 * XtreamSeriesResult unchanged, with no logic of its own.
 */
package com.elvimex.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.PlaylistCredentialsStore
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.PlaylistServerSelector
import com.elvimex.tv.data.xtream.XtreamCatalogRepository
import com.elvimex.tv.data.xtream.XtreamCredentials
import com.elvimex.tv.data.xtream.XtreamSeriesResult
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.entitlement.MacawEntitlementController
import kotlinx.coroutines.sync.Mutex

/**
 * The store, mutex and entitlement controller are passed straight through, so any locking on the
 * mutex and any entitlement handling happen inside loadSeriesRecovering.
 */
internal suspend fun loadSeriesWithRecovery(
    selector: PlaylistServerSelector,
    repository: XtreamCatalogRepository,
    store: PlaylistCredentialsStore,
    mutex: Mutex,
    controller: MacawEntitlementController,
    onSessionChanged: (XtreamSession) -> Unit,
    context: Context,
    playlistConfigurations: MutableState<List<PlaylistServerConfiguration>>,
    playlistConfiguration: MutableState<PlaylistServerConfiguration?>,
    credentials: XtreamCredentials,
): XtreamSeriesResult {
    // Named arguments map each local name to its callee name, such as store to credentialsStore,
    // controller to entitlementController and playlistConfiguration to configuration, so changing
    // parameter order here cannot swap values.
    return loadSeriesRecovering(
        serverSelector = selector,
        catalogRepository = repository,
        credentialsStore = store,
        libraryRecoveryMutex = mutex,
        entitlementController = controller,
        onSessionChanged = onSessionChanged,
        context = context,
        configurations = playlistConfigurations,
        configuration = playlistConfiguration,
        credentials = credentials,
    )
}
