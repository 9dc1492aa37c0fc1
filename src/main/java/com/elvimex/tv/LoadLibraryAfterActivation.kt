/*
 * Loads the movie library and then the series library for newly activated credentials, and stops
 * between steps once operationId is no longer current for the server selector. Both loads share
 * the same recovery mutex, credentials store, entitlement controller, session callback and Compose
 * state holders, so a load can update the shown configurations and session as it runs.
 */
package com.elvimex.tv

import android.content.Context

import androidx.compose.runtime.MutableState

import com.elvimex.tv.data.xtream.PlaylistCredentialsStore
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.PlaylistServerSelector
import com.elvimex.tv.data.xtream.XtreamCatalogRepository
import com.elvimex.tv.data.xtream.XtreamCredentials
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.entitlement.MacawEntitlementController

import kotlinx.coroutines.sync.Mutex

internal suspend fun loadLibraryAfterActivation(
    serverSelector: PlaylistServerSelector,
    operationId: Long,
    credentials: XtreamCredentials,
    catalogRepository: XtreamCatalogRepository,
    credentialsStore: PlaylistCredentialsStore,
    libraryRecoveryMutex: Mutex,
    entitlementController: MacawEntitlementController,
    onSessionChanged: (XtreamSession) -> Unit,
    context: Context,
    configurations: MutableState<List<PlaylistServerConfiguration>>,
    configuration: MutableState<PlaylistServerConfiguration?>,
) {
    // Movies load before series; each step is skipped once another server operation has taken over.
    if (!serverSelector.isCurrent(operationId)) return
    // Both loads pass skipIfRecoveryRunning = true, so a running library recovery affects them in
    // the same way.
    loadMoviesRecovering(
        serverSelector = serverSelector,
        credentials = credentials,
        catalogRepository = catalogRepository,
        credentialsStore = credentialsStore,
        libraryRecoveryMutex = libraryRecoveryMutex,
        entitlementController = entitlementController,
        onSessionChanged = onSessionChanged,
        context = context,
        configurations = configurations,
        configuration = configuration,
        skipIfRecoveryRunning = true,
    )
    // Checked again because the movie load suspends and another operation may have taken over
    // meanwhile, which would otherwise load series for a superseded server.
    if (!serverSelector.isCurrent(operationId)) return
    loadSeriesRecovering(
        serverSelector = serverSelector,
        credentials = credentials,
        catalogRepository = catalogRepository,
        credentialsStore = credentialsStore,
        libraryRecoveryMutex = libraryRecoveryMutex,
        entitlementController = entitlementController,
        onSessionChanged = onSessionChanged,
        context = context,
        configurations = configurations,
        configuration = configuration,
        skipIfRecoveryRunning = true,
    )
}
