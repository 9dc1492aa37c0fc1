/*
 * Authenticates an account against the Macaw backend by wrapping one backend call in an invocable
 * object, so callers get the authentication result from a single suspending call.
 */
package com.elvimex.tv

import com.elvimex.tv.data.backend.AccountAuthenticationResult
import com.elvimex.tv.data.backend.MacawBackendClient

internal class AccountAuthenticationCall(
    private val backendClient: MacawBackendClient,
    private val email: String,
    private val password: String,
    private val createAccount: Boolean,
) {
    suspend operator fun invoke(): AccountAuthenticationResult =
        backendClient.authenticateAccount(email, password, createAccount)
}

/**
 * Builds a one-shot call object and invokes it immediately.
 */
internal suspend fun authenticateAccount(
    backendClient: MacawBackendClient,
    email: String,
    password: String,
    createAccount: Boolean,
): AccountAuthenticationResult = AccountAuthenticationCall(backendClient, email, password, createAccount)()
