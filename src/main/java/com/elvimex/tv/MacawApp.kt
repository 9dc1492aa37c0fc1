/*
 * Runs the whole TV app from one composable that keeps its app state in remembered MutableState
 * holders and passes those holders into plain top-level functions, which write results back into
 * them and so drive recomposition. On first entry one effect loads or creates the device identity,
 * registers it and bootstraps from the backend, while a second effect runs the entitlement renewal
 * loop beside it; bootstrap calls in refreshFromBackend hold the renewal mutex. Each composition
 * shows the screen of the first matching condition, in a fixed order: account chooser or sign-in,
 * ownership sign-in, licence ownership, the playlist browser once a session exists, device setup,
 * the saved-playlist chooser, and last the manual playlist form. Below the composable,
 * registration and bootstrap helpers update identity, entitlement and onboarding state, while
 * catalog helpers pick working servers and, for premium playlists with several server URLs, move
 * to another server when a movie or series load fails.
 */
package com.elvimex.tv

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.elvimex.tv.data.backend.AccountDeviceContext
import com.elvimex.tv.data.backend.AccountDeviceActionResult
import com.elvimex.tv.data.backend.DeviceBootstrapResult
import com.elvimex.tv.data.backend.DeviceOnboardingState
import com.elvimex.tv.data.backend.DeviceRegistrationResult
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.backend.MacawDeviceIdentityStore
import com.elvimex.tv.data.backend.MacawDiagnostics
import com.elvimex.tv.data.xtream.EpgRefreshScheduler
import com.elvimex.tv.data.xtream.EpgRefreshStatus
import com.elvimex.tv.data.xtream.PlaylistCredentialsStore
import com.elvimex.tv.data.xtream.PlaylistExpiryReminder
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.PlaylistServerRefreshResult
import com.elvimex.tv.data.xtream.PlaylistServerSelector
import com.elvimex.tv.data.xtream.SelectedCatalogLoad
import com.elvimex.tv.data.xtream.ServerSelectionResult
import com.elvimex.tv.data.xtream.ServerUrlsSaveResult
import com.elvimex.tv.data.xtream.XtreamCatalogRepository
import com.elvimex.tv.data.xtream.XtreamClient
import com.elvimex.tv.data.xtream.XtreamConnectionFailure
import com.elvimex.tv.data.xtream.XtreamConnectionTestResult
import com.elvimex.tv.data.xtream.XtreamCredentials
import com.elvimex.tv.data.xtream.XtreamEpgRepository
import com.elvimex.tv.data.xtream.XtreamLoadResult
import com.elvimex.tv.data.xtream.XtreamMoviesResult
import com.elvimex.tv.data.xtream.XtreamSeriesResult
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.data.xtream.isAccountOrOfflineFailure
import com.elvimex.tv.data.xtream.loadAutomaticCatalog
import com.elvimex.tv.data.xtream.saveServerUrlEdits
import com.elvimex.tv.entitlement.EntitlementRenewal
import com.elvimex.tv.entitlement.LocalMacawEntitlementController
import com.elvimex.tv.entitlement.MacawEntitlementController
import com.elvimex.tv.entitlement.VerificationSnapshot
import com.elvimex.tv.playback.playbackNetworkSnapshot
import com.elvimex.tv.ui.xtream.AccountDeviceChooserScreen
import com.elvimex.tv.ui.xtream.AccountSignInScreen
import com.elvimex.tv.ui.xtream.DeviceSetupScreen
import com.elvimex.tv.ui.xtream.LicenseOwnershipScreen
import com.elvimex.tv.ui.xtream.PlaylistBrowserScreen
import com.elvimex.tv.ui.xtream.PlaylistSetupScreen
import com.elvimex.tv.ui.xtream.StartupPlaylistChooserScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The app's root: it registers the device with the Macaw backend, keeps its entitlement renewed
 * and leads through account, licence, device and playlist setup to a connected playlist session.
 */
@Composable
fun MacawApp(onExit: () -> Unit) {
    val context = LocalContext.current
    // Handed to the renewal loop, which receives the lifecycle itself rather than the owner.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val appScope = rememberCoroutineScope()
    val entitlementController = LocalMacawEntitlementController.current
    // Coroutines started once, such as the renewal loop and refreshFromBackend, read this holder,
    // so they see the controller of the latest composition instead of the one captured when they
    // began.
    val latestEntitlementController = rememberUpdatedState(entitlementController)
    // Read at composition time; lambdas and helpers built below capture this value, and the EPG
    // effect keyed on the session keeps the value read when the session last changed.
    val premiumEnabled = entitlementController.state.premiumEnabled

    // Every remembered object here lives as long as this composition, so all callbacks and effects
    // share the same store, clients and repositories.
    val deviceIdentityStore = remember { MacawDeviceIdentityStore(context) }
    // The backend client is given the identity store, and the address is chosen once, when this
    // object is first remembered.
    val backendClient = remember { MacawBackendClient(deviceIdentityStore, macawBackendUrl()) }
    // Its mutex is held by refreshFromBackend around each bootstrap call.
    val renewal = remember { EntitlementRenewal(elapsedRealtimeClock) }
    val credentialsStore = remember { PlaylistCredentialsStore(context) }
    val client = remember { XtreamClient() }
    val catalogRepository = remember { XtreamCatalogRepository(context, client) }
    val epgRepository = remember { XtreamEpgRepository(context, client) }
    // Loads started with beginExternalOperation pass an isCurrent check built from the operation
    // id they received, so the load can tell whether its operation is still the current one.
    val serverSelector = remember { PlaylistServerSelector(client) }
    // Shared by movie and series loads, so at most one of them switches servers at a time.
    val libraryRecoveryMutex = remember { Mutex() }
    // Decides, from the stored expiry, whether a saved playlist must be checked with its provider
    // before connecting.
    val expiryReminder = remember { PlaylistExpiryReminder() }

    // Null until the first effect has loaded or created the identity; screens and actions that
    // need it check for null first.
    val deviceIdentity = remember { mutableStateOf<MacawDeviceIdentity?>(null) }
    // Starts true, so the renewal loop waits for the first registration and refresh.
    val deviceSetupLoading = remember { mutableStateOf(true) }
    // Shared by device setup, sign-in, chooser and ownership screens; writers set it together with
    // the error flag below, so a message is never shown with a stale error state.
    val deviceSetupMessage = remember { mutableStateOf<String?>(null) }
    val deviceSetupMessageIsError = remember { mutableStateOf(false) }
    // Filled from each successful bootstrap; its requiresOwnershipAction flag puts the licence
    // ownership screen in front of everything but the sign-in screens.
    val deviceOnboarding = remember { mutableStateOf<DeviceOnboardingState?>(null) }
    // While false and no manual setup is under way, device setup is shown in place of the playlist
    // screens.
    val onboardingComplete = remember { mutableStateOf(false) }
    // Sign-in opened from the licence ownership screen; it leads to submitAccountSetup rather than
    // to the account device chooser.
    val showingOwnershipAccount = remember { mutableStateOf(false) }
    // Sign-in opened from device setup; once a token and account context are set it turns into the
    // account device chooser.
    val showingGeneralAccount = remember { mutableStateOf(false) }
    val generalAccountToken = remember { mutableStateOf<String?>(null) }
    val generalAccountContext = remember { mutableStateOf<AccountDeviceContext?>(null) }
    // Both playlist holders are read from the store synchronously on first composition and
    // reloaded from the store after every save, delete or cloud reconcile.
    val playlistConfigurations = remember { mutableStateOf(credentialsStore.loadConfigurations()) }
    val playlistConfiguration = remember { mutableStateOf(credentialsStore.loadConfiguration()) }
    // Any non-null session shows the playlist browser, unless an account or ownership screen comes
    // first.
    val session = remember { mutableStateOf<XtreamSession?>(null) }
    // Prefills the manual form and the change-playlist dialog; null opens an empty form.
    val formCredentials = remember { mutableStateOf<XtreamCredentials?>(null) }
    // Loading and error of the startup chooser and the manual form; the change-playlist dialog
    // keeps its own pair.
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Saved playlists are offered at startup; the manual form resets this, the chooser sets it.
    val startupPlaylistChoiceRequired = remember { mutableStateOf(playlistConfigurations.value.isNotEmpty()) }
    // Set by the startup chooser before it launches a restore.
    val restoringSavedPlaylist = remember { mutableStateOf(false) }
    // Lets the user leave device setup for the manual form before onboarding is complete.
    val manualPlaylistSetup = remember { mutableStateOf(false) }
    // Dialog state for changing the playlist over the browser; kept apart from the startup pair so
    // the browser keeps working while the dialog reports its own errors.
    val changePlaylistVisible = remember { mutableStateOf(false) }
    val changePlaylistLoading = remember { mutableStateOf(false) }
    val changePlaylistError = remember { mutableStateOf<String?>(null) }
    // Passed to the catalog, EPG and server helpers so they can swap in a session they rebuilt.
    val onSessionChanged: (XtreamSession) -> Unit = { session.value = it }

    // The account is checked with the provider only when it expires soon or has expired.
    val verifyUpcomingPlaylistExpiry: suspend (XtreamCredentials) -> XtreamConnectionTestResult = { credentials ->
        if (expiryReminder.shouldVerify(credentials.expirationEpochSeconds)) {
            // A full provider connection test, whose result may be an error for an expired or
            // unreachable account.
            client.testConnection(credentials)
        } else {
            // Skips the network and reports the stored expiry as a success, so a restore can go
            // straight to loading the catalog.
            XtreamConnectionTestResult.Success(credentials.expirationEpochSeconds)
        }
    }
    // Uses the repository's other parameters as they default.
    val loadCatalog: suspend (XtreamCredentials) -> XtreamLoadResult = { credentials ->
        catalogRepository.loadCatalog(credentials)
    }
    // Both holders are reloaded from the store after saving, so the chooser and the browser see
    // the stored list and active playlist.
    val saveCredentials: suspend (XtreamCredentials) -> Unit = { credentials ->
        credentialsStore.save(credentials)
        playlistConfigurations.value = credentialsStore.loadConfigurations()
        playlistConfiguration.value = credentialsStore.loadConfiguration()
    }
    // Reads deviceIdentity.value when called, not when built, so a later CHECK AGAIN uses the
    // identity set by the first effect or by an earlier registration.
    val registerAndRefreshNow: suspend () -> Unit = {
        registerAndRefresh(
            deviceIdentity.value, backendClient, deviceSetupMessage, deviceSetupMessageIsError,
            deviceIdentityStore, deviceIdentity, renewal, entitlementController, credentialsStore,
            latestEntitlementController, deviceOnboarding, playlistConfigurations, playlistConfiguration,
            onboardingComplete, deviceSetupLoading,
        )
    }
    // Clears the token and account context too, so the next opening starts again at sign-in
    // instead of the chooser.
    val closeGeneralAccount = {
        generalAccountToken.value = null
        generalAccountContext.value = null
        showingGeneralAccount.value = false
    }

    // Keyed on Unit, so it runs once while MacawApp stays in the composition; identity loading is
    // moved to the IO dispatcher.
    LaunchedEffect(Unit) {
        // The identity is set before registering, so CHECK AGAIN works even if registration fails.
        setDeviceIdentity(deviceIdentity, withContext(Dispatchers.IO) { loadOrCreateIdentity(deviceIdentityStore) })
        // Registration and bootstrap run with the identity just stored in state.
        registerAndRefreshNow()
    }
    // A separate effect, so the renewal loop runs beside registration instead of after it.
    LaunchedEffect(Unit) {
        // Passed the loading flag and identity holder, so the loop can observe setup from the
        // outside.
        renewalLoop(
            renewal, deviceSetupLoading, deviceIdentity, latestEntitlementController, lifecycle,
            backendClient, deviceIdentityStore,
        )
    }
    // Restarts each time the session object is replaced, cancelling the previous run; a null
    // session ends the run early.
    LaunchedEffect(session.value) {
        // Without a session, the change-playlist form over the browser closes with it.
        val current = session.value ?: return@LaunchedEffect setChangePlaylistVisible(changePlaylistVisible, false)
        // Built for the current session and its saved configuration (null when none matches by
        // playlist id), then invoked with this effect's scope so it is cancelled together with the
        // effect.
        EpgAutoRefreshLambda(
            context, current,
            playlistConfigurations.value.firstOrNull { it.playlistId == current.credentials.playlistId },
            epgRepository, premiumEnabled, credentialsStore, onSessionChanged,
            playlistConfigurations, playlistConfiguration,
        )(this)
    }
    // Handles back for the whole app; an open account screen takes priority over exiting.
    BackHandler {
        // While an account action runs, back does nothing on that screen, so its result cannot
        // land on a screen that was already closed.
        when {
            // Closing the general account also forgets its token and context.
            showingGeneralAccount.value -> if (!deviceSetupLoading.value) closeGeneralAccount()
            // The ownership sign-in just closes; the licence ownership screen underneath shows
            // again.
            showingOwnershipAccount.value -> if (!deviceSetupLoading.value) showingOwnershipAccount.value = false
            else -> appScope.launch { closeOnScope(onExit) }
        }
    }

    // Values read once for this composition; the branches and callbacks below use these snapshots.
    val identity = deviceIdentity.value
    val accountContext = generalAccountContext.value
    val onboarding = deviceOnboarding.value
    val connected = session.value
    // Runs one chooser action (restore, transfer or seat) for the signed-in account.
    fun launchAccountAction(action: suspend (MacawDeviceIdentity, String) -> Unit) {
        // Without an identity or a token the action is dropped silently.
        val current = identity ?: return
        val token = generalAccountToken.value ?: return
        // The busy flag is set before launching, so the chooser shows busy on the next frame
        // rather than after the coroutine starts.
        deviceSetupLoading.value = true
        // The action itself is expected to clear the busy flag; finishAccountAction does so on
        // both outcomes.
        appScope.launch { action(current, token) }
    }
    when {
        // The first true condition wins. For example, with the general account open and a context
        // loaded, the chooser shows even while a playlist session exists.
        showingGeneralAccount.value && accountContext != null -> AccountDeviceChooserScreen(
            context = accountContext,
            busy = deviceSetupLoading.value,
            message = deviceSetupMessage.value,
            messageIsError = deviceSetupMessageIsError.value,
            onRestore = { sourceDeviceId ->
                launchAccountAction { current, token ->
                    restoreAccountDevices(
                        accountContext, backendClient, current, token, sourceDeviceId, appScope,
                        deviceIdentityStore, deviceIdentity, deviceSetupMessage, deviceSetupMessageIsError,
                        generalAccountContext, generalAccountToken, showingGeneralAccount, renewal,
                        entitlementController, credentialsStore, latestEntitlementController, deviceOnboarding,
                        playlistConfigurations, playlistConfiguration, onboardingComplete, deviceSetupLoading,
                    )
                }
            },
            onTransfer = { sourceDeviceId ->
                launchAccountAction { current, token ->
                    transferAccountLicense(
                        backendClient, current, token, sourceDeviceId, appScope, deviceIdentityStore,
                        deviceIdentity, deviceSetupMessage, deviceSetupMessageIsError, generalAccountContext,
                        generalAccountToken, showingGeneralAccount, renewal, entitlementController,
                        credentialsStore, latestEntitlementController, deviceOnboarding,
                        playlistConfigurations, playlistConfiguration, onboardingComplete, deviceSetupLoading,
                    )
                }
            },
            onActivateAvailableSeat = { seatId ->
                launchAccountAction { current, token ->
                    macawAppActivatePremiumSeat(
                        backendClient, current, token, seatId, appScope, deviceIdentityStore,
                        deviceIdentity, deviceSetupMessage, deviceSetupMessageIsError, generalAccountContext,
                        generalAccountToken, showingGeneralAccount, renewal, entitlementController,
                        credentialsStore, latestEntitlementController, deviceOnboarding,
                        playlistConfigurations, playlistConfiguration, onboardingComplete, deviceSetupLoading,
                    )
                }
            },
            onBack = closeGeneralAccount,
        )

        // General account open but no account context yet: sign-in or account creation comes
        // first.
        showingGeneralAccount.value -> AccountSignInScreen(
            isLoading = deviceSetupLoading.value,
            authMessage = deviceSetupMessage.value,
            isError = deviceSetupMessageIsError.value,
            onSubmit = { email, password, createAccount ->
                if (identity != null) {
                    // Set before launching, so the form locks at once; signInGeneralAccount
                    // receives the holder and the state to update.
                    deviceSetupLoading.value = true
                    appScope.launch {
                        // On success it fills the token and context, which turns this branch into
                        // the chooser on the next composition.
                        signInGeneralAccount(
                            backendClient, email, password, createAccount, identity, generalAccountToken,
                            generalAccountContext, deviceSetupMessage, deviceSetupMessageIsError, deviceSetupLoading,
                        )
                    }
                }
            },
            onBack = closeGeneralAccount,
        )

        // Ownership sign-in, opened by "use different email" on the licence ownership screen.
        showingOwnershipAccount.value -> AccountSignInScreen(
            isLoading = deviceSetupLoading.value,
            authMessage = deviceSetupMessage.value,
            isError = deviceSetupMessageIsError.value,
            onSubmit = { email, password, createAccount ->
                if (identity != null) {
                    // Same early busy flag as the general sign-in.
                    deviceSetupLoading.value = true
                    appScope.launch {
                        // Given the ownership flag, so it can close this sign-in itself.
                        submitAccountSetup(
                            entitlementController, identity, backendClient, email, password, createAccount,
                            deviceSetupMessageIsError, deviceSetupMessage, deviceOnboarding, showingOwnershipAccount,
                            renewal, credentialsStore, deviceIdentity, latestEntitlementController,
                            deviceIdentityStore, playlistConfigurations, playlistConfiguration, onboardingComplete,
                            deviceSetupLoading,
                        )
                    }
                }
            },
            onBack = { showingOwnershipAccount.value = false },
        )

        // Shown whenever the bootstrap asks for an ownership action; without an identity nothing
        // here could be confirmed, so the branch is skipped.
        onboarding?.requiresOwnershipAction == true && identity != null -> LicenseOwnershipScreen(
            onboarding = onboarding,
            loading = deviceSetupLoading.value,
            message = deviceSetupMessage.value,
            isError = deviceSetupMessageIsError.value,
            onConfirmEmail = {
                deviceSetupLoading.value = true
                appScope.launch {
                    // Confirms ownership with the email already known to the backend, then
                    // refreshes onboarding through the same state holders.
                    confirmDeviceOwnership(
                        entitlementController, identity, backendClient, deviceSetupMessageIsError,
                        deviceSetupMessage, deviceOnboarding, renewal, credentialsStore, deviceIdentity,
                        latestEntitlementController, deviceIdentityStore, playlistConfigurations,
                        playlistConfiguration, onboardingComplete, deviceSetupLoading,
                    )
                }
            },
            onUseDifferentEmail = { showingOwnershipAccount.value = true },
            onCheckAgain = {
                deviceSetupLoading.value = true
                appScope.launch {
                    // Re-reads onboarding from the backend for the current identity, so this
                    // screen disappears once the ownership action is no longer required.
                    refreshDeviceOnboarding(
                        identity, renewal, entitlementController, credentialsStore, backendClient,
                        deviceIdentity, latestEntitlementController, deviceSetupMessage,
                        deviceSetupMessageIsError, deviceIdentityStore, deviceOnboarding,
                        playlistConfigurations, playlistConfiguration, onboardingComplete, deviceSetupLoading,
                    )
                }
            },
        )

        // The browser shows whenever a session exists, even if onboarding has not completed.
        connected != null -> {
            // A session from manual setup carries no playlist id: its playlist is the active one.
            val shownPlaylist = playlistConfigurations.value
                .firstOrNull { it.playlistId == connected.credentials.playlistId } ?: playlistConfiguration.value
            // Every browser action is wired to helpers in this file or to small callable objects
            // that capture the shared stores and state holders.
            PlaylistBrowserScreen(
                session = connected,
                client = client,
                catalogRepository = catalogRepository,
                epgRepository = epgRepository,
                onChangePlaylist = {
                    setChangePlaylistError(changePlaylistError, null)
                    setChangePlaylistVisible(changePlaylistVisible, true)
                },
                playlistConfiguration = shownPlaylist,
                savedServers = playlistConfigurations.value,
                onSavePlaylistConfiguration = { configuration ->
                    applyPlaylistConfiguration(
                        configuration, credentialsStore, connected, epgRepository, onSessionChanged, context,
                        playlistConfigurations, playlistConfiguration,
                    )
                },
                onSyncPlaylistConfigurations = {
                    resolveSessionConfiguration(
                        credentialsStore, deviceIdentity, renewal, entitlementController, backendClient,
                        latestEntitlementController, deviceSetupMessage, deviceSetupMessageIsError,
                        deviceIdentityStore, deviceOnboarding, playlistConfigurations, playlistConfiguration, connected,
                    )
                },
                onSaveServer = PlaylistUploadStep(deviceIdentity, backendClient)::invoke,
                onSaveEpgUrl = PinCheckStep(deviceIdentity, backendClient)::invoke,
                onValidateEpg = EpgRefreshStep(catalogRepository, epgRepository)::invoke,
                onRefreshEpg = ManualRefreshAction(epgRepository, catalogRepository),
                onLoadEpgStatus = { configuration ->
                    epgRefreshStatusFor(configuration, epgRepository) ?: EpgRefreshStatus()
                },
                onDeletePlaylist = { playlistId ->
                    removePlaylistAndResetState(
                        playlistId, credentialsStore, catalogRepository, connected, epgRepository, context,
                        deviceIdentity, backendClient, playlistConfigurations, playlistConfiguration,
                        deviceSetupMessage, deviceSetupMessageIsError, onboardingComplete,
                    ).also { removed ->
                        // Without its playlist the session ends, and device setup shows again.
                        if (removed && playlistId == shownPlaylist?.playlistId) {
                            // Only a removal that succeeded and hit the playlist being shown ends
                            // the session; deleting another saved playlist keeps browsing.
                            session.value = null
                            // Clearing manual setup as well lets device setup take over when
                            // onboarding is not complete.
                            manualPlaylistSetup.value = false
                        }
                    }
                },
                onTestConnection = ConnectionTestReference(client),
                onActivateServerSlot = ServerActivationLambda(
                    premiumEnabled, serverSelector, catalogRepository, credentialsStore, onSessionChanged, context,
                    appScope, playlistConfigurations, playlistConfiguration, libraryRecoveryMutex, entitlementController,
                )::invoke,
                onSaveServerUrls = SaveServerUrlsLambda(
                    connected, onSessionChanged, context, credentialsStore, serverSelector, deviceIdentity,
                    catalogRepository, backendClient, playlistConfigurations, playlistConfiguration,
                )::invoke,
                onRefreshServers = RefreshPlaylistLambda(
                    premiumEnabled, serverSelector, credentialsStore, catalogRepository, connected, onSessionChanged,
                    context, playlistConfigurations, playlistConfiguration,
                )::invoke,
                loadMovieCatalog = { credentials ->
                    loadMoviesWithRecovery(
                        serverSelector, catalogRepository, credentialsStore, libraryRecoveryMutex, entitlementController,
                        onSessionChanged, context, playlistConfigurations, playlistConfiguration, credentials,
                    )
                },
                loadSeriesCatalog = { credentials ->
                    loadSeriesWithRecovery(
                        serverSelector, catalogRepository, credentialsStore, libraryRecoveryMutex, entitlementController,
                        onSessionChanged, context, playlistConfigurations, playlistConfiguration, credentials,
                    )
                },
            )
            // The dialog is drawn over the browser; it is not a separate branch of the screen
            // choice.
            if (changePlaylistVisible.value) {
                // Ignored while a change is connecting, so the dialog cannot close under a running
                // connect.
                val closeChangePlaylist = {
                    if (!changePlaylistLoading.value) setChangePlaylistVisible(changePlaylistVisible, false)
                }
                // Full width, so the setup form is not squeezed into the platform's default dialog
                // width.
                Dialog(
                    onDismissRequest = closeChangePlaylist,
                    properties = DialogProperties(usePlatformDefaultWidth = false),
                ) {
                    // Reuses the manual form, prefilled from formCredentials.
                    PlaylistSetupScreen(
                        connecting = changePlaylistLoading.value,
                        errorMessage = changePlaylistError.value,
                        initialCredentials = formCredentials.value,
                        onBack = closeChangePlaylist,
                        onConnect = { credentials ->
                            setChangePlaylistError(changePlaylistError, null)
                            setChangePlaylistLoading(changePlaylistLoading, true)
                            appScope.launch {
                                // Receives the dialog's own loading and error holders, and the
                                // session holder, to swap in the new session.
                                changePlaylist(
                                    loadCatalog, credentials, changePlaylistError, saveCredentials, formCredentials,
                                    session, changePlaylistVisible, changePlaylistLoading,
                                )
                            }
                        },
                    )
                }
            }
        }

        // Shown until onboarding completes, unless the user chose manual setup; the identity may
        // still be null while loading.
        !onboardingComplete.value && !manualPlaylistSetup.value -> DeviceSetupScreen(
            identity = identity,
            loading = deviceSetupLoading.value,
            message = deviceSetupMessage.value,
            isError = deviceSetupMessageIsError.value,
            onCheckAgain = {
                deviceSetupLoading.value = true
                appScope.launch { registerAndRefreshNow() }
            },
            onAddManually = { manualPlaylistSetup.value = true },
            onSignIn = {
                deviceSetupMessage.value = null
                deviceSetupMessageIsError.value = false
                showingGeneralAccount.value = true
            },
        )

        // Offered when saved playlists exist and the user has not left for the manual form; an
        // empty list skips to the form even when the flag is set.
        startupPlaylistChoiceRequired.value && playlistConfigurations.value.isNotEmpty() -> {
            // Macaw Free keeps only the active playlist; the others are locked.
            val activePlaylistId = playlistConfiguration.value?.playlistId
            // Each saved playlist is shown with the credentials of its active server.
            StartupPlaylistChooserScreen(
                playlists = playlistConfigurations.value.map { it.activeCredentials() },
                error = error.value,
                loading = loading.value,
                onSelect = { credentials ->
                    restoringSavedPlaylist.value = true
                    appScope.launch {
                        // Receives the loading, error and restoring holders, and the flag that
                        // closes this chooser.
                        connectAndRestore(
                            credentials, verifyUpcomingPlaylistExpiry, loadCatalog, loading, error,
                            saveCredentials, formCredentials, session, startupPlaylistChoiceRequired,
                            restoringSavedPlaylist,
                        )
                    }
                },
                onAddManually = {
                    error.value = null
                    formCredentials.value = null
                    startupPlaylistChoiceRequired.value = false
                },
                lockedIds = if (premiumEnabled) {
                    // With premium nothing is locked.
                    emptySet()
                } else {
                    // For example, saved ids A, B and C with B active give locked {A, C}; with no
                    // active playlist, all saved ids are locked.
                    playlistConfigurations.value.map { it.playlistId }.filter { it != activePlaylistId }.toSet()
                },
                onEdit = { credentials ->
                    error.value = null
                    formCredentials.value = credentials
                    startupPlaylistChoiceRequired.value = false
                },
            )
        }

        else -> PlaylistSetupScreen(
            connecting = loading.value,
            errorMessage = error.value,
            initialCredentials = formCredentials.value,
            onBack = if (playlistConfigurations.value.isNotEmpty()) {
                { error.value = null; startupPlaylistChoiceRequired.value = true }
            } else if (!onboardingComplete.value) {
                { error.value = null; manualPlaylistSetup.value = false }
            } else {
                // No back action when there is nowhere to go back to: no saved playlists and
                // onboarding already complete.
                null
            },
            onConnect = { credentials ->
                appScope.launch {
                    // Unlike the chooser's select, the restoring flag is not set before launching,
                    // and loading is not set here either.
                    connectAndRestoreWithoutFlag(
                        credentials, verifyUpcomingPlaylistExpiry, loadCatalog, loading, error,
                        saveCredentials, formCredentials, session, startupPlaylistChoiceRequired,
                        restoringSavedPlaylist,
                    )
                }
            },
        )
    }
}

/**
 * The Macaw backend's address: the build's, unless the system property `macaw.backend.url` names
 * another (runs and tests point it at a stand-in on this machine).
 */
internal fun macawBackendUrl(): String =
    System.getProperty("macaw.backend.url") ?: BuildConfig.MACAW_BACKEND_URL

internal fun currentDeviceIdentity(state: MutableState<MacawDeviceIdentity?>): MacawDeviceIdentity? = state.value

internal fun setDeviceIdentity(state: MutableState<MacawDeviceIdentity?>, identity: MacawDeviceIdentity?) {
    state.value = identity
}

internal fun setOnboardingComplete(state: MutableState<Boolean>, complete: Boolean) {
    state.value = complete
}

internal fun setDeviceSetupLoading(state: MutableState<Boolean>, loading: Boolean) {
    state.value = loading
}

/**
 * What the renewal policy needs to know about the stored entitlement, read fresh on every call.
 */
internal fun verificationSnapshot(
    deviceIdentity: MutableState<MacawDeviceIdentity?>,
    latestEntitlementController: State<MacawEntitlementController>,
): VerificationSnapshot {
    // Reads the latest controller's state on each call, so a renewal decision never works from an
    // entitlement read earlier.
    val state = latestEntitlementController.value.readState()
    // Revision, verification flag and age come straight from that state.
    return VerificationSnapshot(
        identity = currentDeviceIdentity(deviceIdentity)?.deviceId.orEmpty(),
        revision = state.verificationRevision,
        verified = state.verifiedByBackend,
        ageMs = state.verificationAgeMs,
    )
}

/**
 * Returns a registered identity: [current] (or the stored one) as is when it is registered,
 * otherwise the one the backend registers. Null, with the message shown as an error, when
 * registration fails.
 */
internal suspend fun registerIfNeeded(
    backendClient: MacawBackendClient,
    deviceSetupMessage: MutableState<String?>,
    deviceSetupMessageIsError: MutableState<Boolean>,
    deviceIdentityStore: MacawDeviceIdentityStore,
    deviceIdentity: MutableState<MacawDeviceIdentity?>,
    current: MacawDeviceIdentity?,
): MacawDeviceIdentity? {
    // Falls back to the stored or newly created identity, read on the IO dispatcher.
    val identity = current ?: withContext(Dispatchers.IO) { loadOrCreateIdentity(deviceIdentityStore) }
    // An already registered identity needs no network call.
    if (identity.registered) return identity
    // Registration runs on the IO dispatcher and sends the app version label with the identity.
    return when (val result = withContext(Dispatchers.IO) { backendClient.register(identity, AppVersionInfo.label) }) {
        is DeviceRegistrationResult.Success -> {
            // Saved to the store before being put into state, so a restart finds the registered
            // identity.
            saveDeviceRegistration(deviceIdentityStore, result.identity)
            setDeviceIdentity(deviceIdentity, result.identity)
            result.identity
        }
        is DeviceRegistrationResult.Error -> {
            // The registration message is shown as an error, and the null return lets the caller
            // stop.
            deviceSetupMessage.value = result.message
            deviceSetupMessageIsError.value = true
            null
        }
    }
}

/**
 * Bootstraps [currentIdentity] and takes over what the backend holds for it: identity, entitlement,
 * diagnostics policy, onboarding state and cloud playlists. True when onboarding is complete: no
 * ownership choice is pending and at least one playlist is saved.
 */
internal suspend fun refreshFromBackend(
    renewal: EntitlementRenewal,
    entitlementController: MacawEntitlementController,
    credentialsStore: PlaylistCredentialsStore,
    backendClient: MacawBackendClient,
    deviceIdentity: MutableState<MacawDeviceIdentity?>,
    latestEntitlementController: State<MacawEntitlementController>,
    deviceSetupMessage: MutableState<String?>,
    deviceSetupMessageIsError: MutableState<Boolean>,
    deviceIdentityStore: MacawDeviceIdentityStore,
    deviceOnboarding: MutableState<DeviceOnboardingState?>,
    playlistConfigurations: MutableState<List<PlaylistServerConfiguration>>,
    playlistConfiguration: MutableState<PlaylistServerConfiguration?>,
    currentIdentity: MacawDeviceIdentity,
): Boolean {
    // Holds the renewal lock, so the renewal loop never bootstraps at the same time.
    val result = renewal.mutex.withLock {
        // The bootstrap runs on the IO dispatcher while the lock is held; the result is handled
        // after the lock is released.
        withContext(Dispatchers.IO) { backendClient.bootstrap(currentIdentity) }
    }
    return when (result) {
        is DeviceBootstrapResult.Success -> {
            // The store is written only when the backend returned a different identity.
            if (result.identity != currentIdentity) saveDeviceRegistration(deviceIdentityStore, result.identity)
            setDeviceIdentity(deviceIdentity, result.identity)
            // The latest controller, as the entitlement may have changed since the call began.
            latestEntitlementController.value.applyServerEntitlement(result.entitlement)
            // The backend decides the diagnostics policy on each bootstrap.
            MacawDiagnostics.updatePolicy(result.diagnostics)
            // Replaced whole, so an ownership action the backend no longer reports disappears from
            // the screen.
            deviceOnboarding.value = result.onboarding
            // Cloud playlists are merged into the local store first; both holders are then read
            // back from the store, not from the bootstrap result.
            credentialsStore.reconcileCloudConfigurations(result.playlists)
            playlistConfigurations.value = credentialsStore.loadConfigurations()
            playlistConfiguration.value = credentialsStore.loadConfiguration()
            // A successful bootstrap clears any earlier message, including a registration error.
            deviceSetupMessage.value = null
            deviceSetupMessageIsError.value = false
            // For example, no ownership action but an empty saved list gives false, so device
            // setup stays until a playlist is added.
            !result.onboarding.requiresOwnershipAction && playlistConfigurations.value.isNotEmpty()
        }
        is DeviceBootstrapResult.Error -> {
            // The previous onboarding and playlists are kept; only the message changes.
            deviceSetupMessage.value = result.message
            deviceSetupMessageIsError.value = true
            false
        }
    }
}

/**
 * Ends a restore, transfer or seat activation: on success it takes over a new identity, closes the
 * account screens, refreshes from the backend and shows [successMessage]; with [showOnboarding]
 * device setup stays open so a playlist can be added or synced. On error it shows the message.
 */
internal fun finishAccountAction(
    appScope: CoroutineScope,
    currentIdentity: MacawDeviceIdentity,
    deviceIdentityStore: MacawDeviceIdentityStore,
    deviceIdentityState: MutableState<MacawDeviceIdentity?>,
    deviceSetupMessageState: MutableState<String?>,
    deviceSetupMessageIsErrorState: MutableState<Boolean>,
    generalAccountContextState: MutableState<AccountDeviceContext?>,
    generalAccountTokenState: MutableState<String?>,
    showingGeneralAccountState: MutableState<Boolean>,
    renewal: EntitlementRenewal,
    entitlementController: MacawEntitlementController,
    credentialsStore: PlaylistCredentialsStore,
    backendClient: MacawBackendClient,
    latestEntitlementControllerState: State<MacawEntitlementController>,
    deviceOnboardingState: MutableState<DeviceOnboardingState?>,
    playlistConfigurationsState: MutableState<List<PlaylistServerConfiguration>>,
    playlistConfigurationState: MutableState<PlaylistServerConfiguration?>,
    onboardingCompleteState: MutableState<Boolean>,
    deviceSetupLoadingState: MutableState<Boolean>,
    result: AccountDeviceActionResult,
    successMessage: String,
    showOnboarding: Boolean,
) {
    // Called synchronously from the account action; only the refresh that follows a success is
    // launched.
    when (result) {
        is AccountDeviceActionResult.Success -> {
            // When the action returns no identity the device keeps its current one, and nothing is
            // written to the store.
            val identity = result.identity ?: currentIdentity
            if (result.identity != null) {
                saveDeviceRegistration(deviceIdentityStore, identity)
                setDeviceIdentity(deviceIdentityState, identity)
            }
            // The account screens close before the refresh starts, so the busy flag now shows on
            // the screen underneath.
            generalAccountTokenState.value = null
            generalAccountContextState.value = null
            showingGeneralAccountState.value = false
            // Launched on the composition's scope, so the refresh is cancelled if MacawApp leaves
            // the composition.
            appScope.launch {
                // Bootstraps with the identity chosen above, not with the value in state.
                val completed = refreshFromBackend(
                    renewal = renewal,
                    entitlementController = entitlementController,
                    credentialsStore = credentialsStore,
                    backendClient = backendClient,
                    deviceIdentity = deviceIdentityState,
                    latestEntitlementController = latestEntitlementControllerState,
                    deviceSetupMessage = deviceSetupMessageState,
                    deviceSetupMessageIsError = deviceSetupMessageIsErrorState,
                    deviceIdentityStore = deviceIdentityStore,
                    deviceOnboarding = deviceOnboardingState,
                    playlistConfigurations = playlistConfigurationsState,
                    playlistConfiguration = playlistConfigurationState,
                    currentIdentity = identity,
                )
                // A failed refresh keeps its own error on screen.
                if (!deviceSetupMessageIsErrorState.value) deviceSetupMessageState.value = successMessage
                // For example, a refresh that completes onboarding but was called with
                // showOnboarding gives false, so device setup stays open.
                setOnboardingComplete(onboardingCompleteState, completed && !showOnboarding)
                // Cleared only after the refresh, so device setup stays busy until the backend
                // state has been taken over.
                setDeviceSetupLoading(deviceSetupLoadingState, false)
            }
        }
        is AccountDeviceActionResult.Error -> {
            // The account screens stay open, so the user can retry from the same chooser.
            deviceSetupMessageState.value = result.message
            deviceSetupMessageIsErrorState.value = true
            setDeviceSetupLoading(deviceSetupLoadingState, false)
        }
    }
}

/** Reports a playlist that could not be loaded to the diagnostics queue under [component]. */
internal fun reportPlaylistConnectionFailure(load: XtreamLoadResult.Error, component: String) {
    // The failure class is the enum name of the load's failure, or "unknown" when there is none.
    MacawDiagnostics.report(
        eventCode = "PLAYLIST_CONNECTION_FAILED",
        severity = "warning",
        component = component,
        metadata = mapOf("failureClass" to (load.failure?.name ?: "unknown")),
    )
}

/**
 * The device counts as online when the playback network snapshot reports a connection id.
 */
private fun Context.deviceNetworkAvailable(): Boolean = playbackNetworkSnapshot().connectionId != null

/**
 * Picks a working server for [configuration] (the active one first) and loads its catalog:
 * the live catalog, or everything when the server changes.
 */
internal suspend fun automaticCatalog(
    credentialsStore: PlaylistCredentialsStore,
    serverSelector: PlaylistServerSelector,
    context: Context,
    catalogRepository: XtreamCatalogRepository,
    configuration: PlaylistServerConfiguration,
    forceRefreshLive: Boolean,
): SelectedCatalogLoad = loadAutomaticCatalog(
    configuration = configuration,
    selector = serverSelector,
    deviceNetworkAvailable = context.deviceNetworkAvailable(),
    networkAvailableNow = { context.deviceNetworkAvailable() },
    forceRefreshLive = forceRefreshLive,
    // Stops when the playlist is removed meanwhile.
    isConfigurationCurrent = { credentialsStore.loadConfigurations().any { it.playlistId == configuration.playlistId } },
    loadLive = { credentials, forceRefresh, isCurrent ->
        catalogRepository.loadCatalog(credentials, forceRefresh, accountAlreadyValidated = true, isCurrent = isCurrent)
    },
    loadComplete = { credentials, isCurrent ->
        catalogRepository.loadCompleteCatalog(credentials, isCurrent = isCurrent)
    },
)

/**
 * Loads the movies of [credentials]. When that fails on the server (not on the account or the
 * network) and the playlist may switch servers (premium, automatic selection, two or more URLs),
 * it moves to another working server, saves it as the active one and loads from there.
 */
internal suspend fun loadMoviesRecovering(
    serverSelector: PlaylistServerSelector,
    credentials: XtreamCredentials,
    catalogRepository: XtreamCatalogRepository,
    credentialsStore: PlaylistCredentialsStore,
    libraryRecoveryMutex: Mutex,
    entitlementController: MacawEntitlementController,
    onSessionChanged: (XtreamSession) -> Unit,
    context: Context,
    configurations: MutableState<List<PlaylistServerConfiguration>>,
    configuration: MutableState<PlaylistServerConfiguration?>,
    skipIfRecoveryRunning: Boolean = false,
): XtreamMoviesResult = loadLibraryRecovering(
    serverSelector, credentials, catalogRepository, credentialsStore, libraryRecoveryMutex,
    entitlementController, onSessionChanged, context, configurations, configuration, skipIfRecoveryRunning,
    load = { catalogRepository.loadMovies(it) },
    failureOf = { (it as? XtreamMoviesResult.Error)?.let { error -> error.failure ?: XtreamConnectionFailure.SERVER_UNREACHABLE } },
)

/** The series counterpart of [loadMoviesRecovering]. */
internal suspend fun loadSeriesRecovering(
    serverSelector: PlaylistServerSelector,
    credentials: XtreamCredentials,
    catalogRepository: XtreamCatalogRepository,
    credentialsStore: PlaylistCredentialsStore,
    libraryRecoveryMutex: Mutex,
    entitlementController: MacawEntitlementController,
    onSessionChanged: (XtreamSession) -> Unit,
    context: Context,
    configurations: MutableState<List<PlaylistServerConfiguration>>,
    configuration: MutableState<PlaylistServerConfiguration?>,
    skipIfRecoveryRunning: Boolean = false,
): XtreamSeriesResult = loadLibraryRecovering(
    serverSelector, credentials, catalogRepository, credentialsStore, libraryRecoveryMutex,
    entitlementController, onSessionChanged, context, configurations, configuration, skipIfRecoveryRunning,
    load = { catalogRepository.loadSeries(it) },
    failureOf = { (it as? XtreamSeriesResult.Error)?.let { error -> error.failure ?: XtreamConnectionFailure.SERVER_UNREACHABLE } },
)

/**
 * Shared by the movie and series loaders: failureOf returns null for a successful load, and the
 * two callers map an error without a failure to SERVER_UNREACHABLE, so such an error can still
 * lead to recovery.
 */
private suspend fun <T> loadLibraryRecovering(
    serverSelector: PlaylistServerSelector,
    credentials: XtreamCredentials,
    catalogRepository: XtreamCatalogRepository,
    credentialsStore: PlaylistCredentialsStore,
    libraryRecoveryMutex: Mutex,
    entitlementController: MacawEntitlementController,
    onSessionChanged: (XtreamSession) -> Unit,
    context: Context,
    configurations: MutableState<List<PlaylistServerConfiguration>>,
    configuration: MutableState<PlaylistServerConfiguration?>,
    skipIfRecoveryRunning: Boolean,
    load: suspend (XtreamCredentials) -> T,
    failureOf: (T) -> XtreamConnectionFailure?,
): T {
    // The first load always runs with the credentials as given.
    val first = load(credentials)
    val failure = failureOf(first) ?: return first
    // A playlist no longer in the store cannot be recovered; the first result is returned.
    val stored = credentialsStore.loadConfigurations().firstOrNull { it.playlistId == credentials.playlistId }
        ?: return first
    // Recovery needs premium, automatic selection, at least two configured server slots and a
    // failure that is neither account nor offline. For example, an account failure on a premium
    // playlist with three URLs returns the first result unchanged.
    if (
        !entitlementController.state.premiumEnabled ||
        !stored.automaticServerSelectionEnabled ||
        stored.configuredServerSlots.size < 2 ||
        failure.isAccountOrOfflineFailure()
    ) {
        // The entitlement is read from the controller passed in at call time, not from the
        // composition's value.
        return first
    }
    // One recovery at a time; a caller that may skip does so while another recovery runs.
    if (skipIfRecoveryRunning && libraryRecoveryMutex.isLocked) return first
    // Waits for the lock when skipping was not requested, so a second failing load recovers only
    // after the first recovery ends.
    return libraryRecoveryMutex.withLock {
        // Only servers other than the active slot are probed; any result other than a selection
        // gives up and keeps the first result.
        val selection = serverSelector.select(
            configuration = stored,
            deviceNetworkAvailable = context.deviceNetworkAvailable(),
            excludedSlots = setOf(stored.activeSlot),
        ) as? ServerSelectionResult.Selected ?: return@withLock first
        val recovered = selection.configuration
        // The same library is loaded from the selected server; if that fails too, the first result
        // is returned and nothing is saved.
        val result = load(recovered.activeCredentials())
        if (failureOf(result) != null) return@withLock first
        // The live catalog must also load before the server is saved; if it fails, the library
        // loaded from the new server is returned but the stored active server stays unchanged.
        val live = catalogRepository.loadCatalog(recovered.activeCredentials()) as? XtreamLoadResult.Success
            ?: return@withLock result
        // Saved before the holders are reloaded, so the holders reflect the store.
        credentialsStore.saveConfiguration(recovered)
        configurations.value = credentialsStore.loadConfigurations()
        configuration.value = credentialsStore.loadConfiguration()
        // The session moves to the new server, and the guide refresh is rescheduled for it.
        onSessionChanged(live.session)
        EpgRefreshScheduler.schedule(context, recovered.activeCredentials())
        result
    }
}

/**
 * Reloads [configuration]'s catalogs from its servers (trying the others when premium and
 * [refreshRequested] allow it) and saves the server that answered. For the session's playlist the
 * session is swapped and, with [loadLiveEpgMetadata], its guide refresh rescheduled.
 */
internal suspend fun refreshPlaylist(
    premiumEnabled: Boolean,
    serverSelector: PlaylistServerSelector,
    credentialsStore: PlaylistCredentialsStore,
    catalogRepository: XtreamCatalogRepository,
    session: XtreamSession,
    onSessionChanged: (XtreamSession) -> Unit,
    context: Context,
    playlistConfigurations: MutableState<List<PlaylistServerConfiguration>>,
    playlistConfiguration: MutableState<PlaylistServerConfiguration?>,
    configuration: PlaylistServerConfiguration,
    refreshRequested: Boolean,
    loadLiveEpgMetadata: Boolean,
): PlaylistServerRefreshResult {
    // For example, premium, a requested refresh and three server slots use automatic selection;
    // one slot or a free entitlement reloads only from the active server.
    val selected = if (premiumEnabled && refreshRequested && configuration.configuredServerSlots.size >= 2) {
        automaticCatalog(credentialsStore, serverSelector, context, catalogRepository, configuration, true)
    } else {
        // The single-server path also takes an operation id, so its load can be stopped when the
        // operation is no longer current.
        val operationId = serverSelector.beginExternalOperation()
        SelectedCatalogLoad(
            configuration = configuration,
            result = catalogRepository.loadCatalog(
                configuration.activeCredentials(),
                forceRefresh = true,
                isCurrent = { serverSelector.isCurrent(operationId) },
            ),
            operationId = operationId,
        )
    }
    // A failed live catalog ends the refresh before anything is saved, returning the probes for
    // display.
    val loaded = when (val result = selected.result) {
        is XtreamLoadResult.Error -> return PlaylistServerRefreshResult.Error(result.message, selected.probes)
        is XtreamLoadResult.Success -> result
    }
    // A new expiry from the provider replaces the stored one; a missing one keeps what was saved.
    val refreshed = selected.configuration.copy(
        expirationEpochSeconds = loaded.session.credentials.expirationEpochSeconds
            ?: selected.configuration.expirationEpochSeconds,
    )
    // Stored without making it active, so refreshing a non-active playlist does not change which
    // playlist is active.
    credentialsStore.upsertConfiguration(refreshed, makeActive = false)
    playlistConfigurations.value = credentialsStore.loadConfigurations()
    playlistConfiguration.value = credentialsStore.loadConfiguration()
    val credentials = refreshed.activeCredentials()
    val warnings = mutableListOf<String>()
    // Skipped when the automatic load already brought the complete catalogs; otherwise a forced
    // load counts as refreshed unless it returns an error, whose message goes into the warnings.
    val moviesRefreshed = selected.completeCatalogsLoaded ||
        (catalogRepository.loadMovies(credentials, forceRefresh = true) as? XtreamMoviesResult.Error)
            ?.also { warnings += "Movies: ${it.message}" } == null
    // The same rule for series; a movie failure does not stop the series load.
    val seriesRefreshed = selected.completeCatalogsLoaded ||
        (catalogRepository.loadSeries(credentials, forceRefresh = true) as? XtreamSeriesResult.Error)
            ?.also { warnings += "Series: ${it.message}" } == null
    // The session is rebuilt with the refreshed configuration's active credentials.
    val refreshedSession = loaded.session.copy(credentials = credentials)
    // Only the playlist of the current session swaps the session; refreshing another playlist just
    // updates the store.
    if (session.credentials.playlistId == refreshed.playlistId) {
        onSessionChanged(refreshedSession)
        if (loadLiveEpgMetadata) EpgRefreshScheduler.schedule(context, credentials)
    }
    return PlaylistServerRefreshResult.Success(
        session = refreshedSession,
        configuration = refreshed,
        probes = selected.probes,
        moviesRefreshed = moviesRefreshed,
        seriesRefreshed = seriesRefreshed,
        warnings = warnings,
    )
}

/**
 * Saves the edited server URLs of [configuration] through [saveServerUrlEdits]: a changed active
 * server is verified first, the playlist is synced to the portal with [pin], then stored. A
 * verified session goes to [onSessionUpdated].
 */
internal suspend fun saveServerUrls(
    credentialsStore: PlaylistCredentialsStore,
    serverSelector: PlaylistServerSelector,
    deviceIdentity: MutableState<MacawDeviceIdentity?>,
    catalogRepository: XtreamCatalogRepository,
    backendClient: MacawBackendClient,
    playlistConfigurations: MutableState<List<PlaylistServerConfiguration>>,
    playlistConfiguration: MutableState<PlaylistServerConfiguration?>,
    configuration: PlaylistServerConfiguration,
    pin: String?,
    onSessionUpdated: (XtreamSession) -> Unit = {},
): ServerUrlsSaveResult {
    // Compared against the stored version; a configuration not yet stored is compared with itself.
    val original = credentialsStore.loadConfigurations().firstOrNull { it.playlistId == configuration.playlistId }
        ?: configuration
    // A new external operation, so an earlier one still running on this selector can tell it is no
    // longer current.
    val operationId = serverSelector.beginExternalOperation()
    return saveServerUrlEdits(
        original = original,
        proposed = configuration,
        isCurrent = { serverSelector.isCurrent(operationId) },
        verify = { next ->
            catalogRepository.loadCatalog(next.activeCredentials(), forceRefresh = true)
        },
        upload = { next ->
            val identity = deviceIdentity.value
            if (identity == null) {
                "Macaw could not verify this device."
            } else {
                // With a PIN the playlist goes through uploadPlaylistResult, without one through
                // uploadSavedPlaylist, both on the IO dispatcher.
                val upload = withContext(Dispatchers.IO) {
                    if (pin != null) {
                        uploadPlaylistResult(backendClient, identity, next, pin)
                    } else {
                        uploadSavedPlaylist(backendClient, identity, next)
                    }
                }
                // The identity the upload returns replaces the one in state, even when the upload
                // failed.
                deviceIdentity.value = upload.identity
                // Null means the sync succeeded; a failed upload gives the backend's message, or a
                // general one when none came back.
                if (upload.uploaded) null else upload.message ?: "The playlist could not be synced to the portal."
            }
        },
        commit = { next, session ->
            credentialsStore.upsertConfiguration(next, makeActive = false)
            playlistConfigurations.value = credentialsStore.loadConfigurations()
            playlistConfiguration.value = credentialsStore.loadConfiguration()
            session?.let(onSessionUpdated)
        },
    )
}
