package com.elvimex.tv.data.backend

/**
 * Each result is an access token, a confirmation notice or an error message.
 */
sealed interface AccountAuthenticationResult {
    data class Authenticated(
        val accessToken: String,
    ) : AccountAuthenticationResult

    data class ConfirmationRequired(
        val message: String,
    ) : AccountAuthenticationResult

    data class Error(
        val message: String,
    ) : AccountAuthenticationResult
}
