/*
 * Runs an external EPG validation for a candidate configuration and passes the result, with onSave
 * and the screen state, to applyResult. Afterwards it switches the selected mode to EXTERNAL only
 * when the outcome is a clean success. Failures other than cancellation become an error message.
 * The validating flag is cleared in every case, and focus returns to the validate button one frame
 * later unless the call was cancelled.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.EpgRefreshResult
import com.elvimex.tv.data.xtream.EpgRefreshStatus
import com.elvimex.tv.data.xtream.EpgSourceMode
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import java.util.concurrent.CancellationException

internal suspend fun validateExternalEpgAndSave(
    onValidateExternalEpg: suspend (PlaylistServerConfiguration) -> EpgRefreshResult,
    candidate: PlaylistServerConfiguration,
    statusRevision: MutableState<Long>,
    status: MutableState<EpgRefreshStatus>,
    switching: MutableState<Boolean>,
    configuration: PlaylistServerConfiguration,
    selectedMode: MutableState<EpgSourceMode>,
    externalUrl: MutableState<String>,
    onSave: suspend (PlaylistServerConfiguration) -> String,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    validating: MutableState<Boolean>,
    validateRequester: FocusRequester
) {
    try {
        val result = onValidateExternalEpg(candidate)
        // The candidate passed on keeps its URL but has externalEpgActivationPending set to false.
        val normalizedCandidate = candidate.copy(
            externalEpgActivationPending = false
        )
        applyResult(
            statusRevision, status, switching, configuration, selectedMode, externalUrl,
            onSave, message, messageIsError, result, true, normalizedCandidate
        )
        // The mode changes only when no error message was set and the status has a success time
        // with a missing or blank last error. For example, a success time paired with a non-blank
        // error keeps the old mode.
        if (!messageIsError.value && status.value.lastSuccessfulRefreshAt != null && status.value.lastError.isNullOrBlank()) {
            selectedMode.value = EpgSourceMode.EXTERNAL
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so the coroutine stops; this also skips the focus request below.
        throw cancellation
    } catch (exception: Exception) {
        message.value = "The guide could not be refreshed."
        messageIsError.value = true
    } finally {
        // Runs on success, failure and cancellation alike, so the flag is always reset.
        validating.value = false
    }
    // Let a frame pass before moving focus back to the validate button.
    withFrameNanos { }
    runCatching { validateRequester.requestFocus() }
}
