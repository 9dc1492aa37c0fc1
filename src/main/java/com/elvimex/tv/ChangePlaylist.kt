/*
 * Applies the outcome of loading a different playlist to Compose state holders. changePlaylist
 * calls the supplied catalog loader once. On an error it writes the message and clears the loading
 * flag, leaving the dialog open. On success it persists the session's credentials, copies them and
 * the session into state, hides the dialog and clears loading. Each setter below writes one value
 * into one MutableState, so anything reading that state sees the change.
 */
package com.elvimex.tv

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.XtreamCredentials
import com.elvimex.tv.data.xtream.XtreamLoadResult
import com.elvimex.tv.data.xtream.XtreamSession

internal suspend fun changePlaylist(
    loadCatalog: suspend (XtreamCredentials) -> XtreamLoadResult,
    credentials: XtreamCredentials,
    changePlaylistError: MutableState<String?>,
    saveCredentials: suspend (XtreamCredentials) -> Unit,
    formCredentials: MutableState<XtreamCredentials?>,
    session: MutableState<XtreamSession?>,
    changePlaylistVisible: MutableState<Boolean>,
    changePlaylistLoading: MutableState<Boolean>,
) {
    // Every write depends on the loader's result and nothing changes before it returns, so while
    // it runs the previous session and form values stay as they were.
    when (val result = loadCatalog(credentials)) {
        is XtreamLoadResult.Error -> {
            // The visible flag is left alone here, so the dialog stays open and shows the message.
            setChangePlaylistError(
                changePlaylistError = changePlaylistError,
                message = result.message,
            )
            setChangePlaylistLoading(
                changePlaylistLoading = changePlaylistLoading,
                loading = false,
            )
        }

        is XtreamLoadResult.Success -> {
            // A failed save does not keep the loaded playlist from being shown.
            runCatching { saveCredentials(result.session.credentials) }
            // The form takes the credentials from the loaded session, not from the argument, so it
            // shows whatever the loader returned.
            setFormCredentials(
                formCredentials = formCredentials,
                requestedCredentials = result.session.credentials,
            )
            setSession(
                session = session,
                loadedSession = result.session,
            )
            // The dialog is hidden only after the new session has been stored.
            setChangePlaylistVisible(
                changePlaylistVisible = changePlaylistVisible,
                visible = false,
            )
            setChangePlaylistLoading(
                changePlaylistLoading = changePlaylistLoading,
                loading = false,
            )
        }
    }
}

/**
 * Passing a null message clears any error that is shown.
 */
internal fun setChangePlaylistError(
    changePlaylistError: MutableState<String?>,
    message: String?,
) {
    changePlaylistError.value = message
}

internal fun setChangePlaylistVisible(
    changePlaylistVisible: MutableState<Boolean>,
    visible: Boolean,
) {
    changePlaylistVisible.value = visible
}

internal fun setFormCredentials(
    formCredentials: MutableState<XtreamCredentials?>,
    requestedCredentials: XtreamCredentials?,
) {
    formCredentials.value = requestedCredentials
}

internal fun setSession(
    session: MutableState<XtreamSession?>,
    loadedSession: XtreamSession?,
) {
    session.value = loadedSession
}

internal fun setChangePlaylistLoading(
    changePlaylistLoading: MutableState<Boolean>,
    loading: Boolean,
) {
    changePlaylistLoading.value = loading
}
