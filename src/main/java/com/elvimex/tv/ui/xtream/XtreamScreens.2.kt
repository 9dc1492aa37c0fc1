/*
 * Helpers for an Xtream login form whose fields live in caller-owned MutableState holders. Field
 * edits are written through setters, and name edits also clear the error. On submit, the current
 * values are read back into an XtreamCredentials, but only if the trimmed playlist name is
 * non-blank. Quick-login fills every field from a preset before submitting.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.XtreamCredentials

private fun playlistNameText(state: MutableState<String>): String = state.value

private fun serverUrlText(state: MutableState<String>): String = state.value

private fun usernameText(state: MutableState<String>): String = state.value

private fun passwordText(state: MutableState<String>): String = state.value

private fun errorText(state: MutableState<String?>): String? = state.value

/**
 * A null action is simply skipped.
 */
internal fun invokeIfNotNull(action: (() -> Unit)?) {
    action?.invoke()
}

/**
 * Clearing the error here removes the "required" message from onSubmit as soon as the name is
 * edited.
 */
internal fun onNameChangedClearingError(
    nameState: MutableState<String>,
    errorState: MutableState<String?>,
    it: String,
) {
    setPlaylistName(nameState, it)
    setError(errorState, null)
}

internal fun onServerUrlChanged(state: MutableState<String>, value: String) {
    setServerUrl(state, value)
}

internal fun onUsernameChanged(state: MutableState<String>, value: String) {
    setUsername(state, value)
}

internal fun onPasswordChanged(state: MutableState<String>, value: String) {
    setPassword(state, value)
}

// Requires a non-blank playlist name before handing the form's credentials on.
internal fun onSubmit(
    onSubmit: (XtreamCredentials) -> Unit,
    nameState: MutableState<String>,
    errorState: MutableState<String?>,
    serverState: MutableState<String>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
) {
    // Trimming turns "  News " into "News" and "   " into an empty name, which is rejected below.
    val playlistName = playlistNameText(nameState).trim()
    if (playlistName.isEmpty()) {
        // Nothing is submitted on this path. Server, username and password are passed on untrimmed
        // and unchecked.
        setError(errorState, "Playlist name is required.")
    } else {
        onSubmit(
            XtreamCredentials(
                serverUrl = serverUrlText(serverState),
                username = usernameText(usernameState),
                password = passwordText(passwordState),
                playlistName = playlistName,
            ),
        )
    }
}

// Fills the form from the preset, then submits its credentials under the filled-in name.
internal fun onQuickLoginPreset(
    preset: QuickLoginPreset,
    onSubmit: (XtreamCredentials) -> Unit,
    nameState: MutableState<String>,
    serverState: MutableState<String>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
) {
    // The label is used only when the preset's name is null, so a null name with label "Demo"
    // fills "Demo".
    setPlaylistName(nameState, preset.credentials.playlistName ?: preset.label)
    setServerUrl(serverState, preset.credentials.serverUrl)
    setUsername(usernameState, preset.credentials.username)
    setPassword(passwordState, preset.credentials.password)
    // The name is read back from nameState and trimmed. Unlike onSubmit, this path neither rejects
    // a blank name nor touches the error state.
    onSubmit(preset.credentials.copy(playlistName = playlistNameText(nameState).trim()))
}
