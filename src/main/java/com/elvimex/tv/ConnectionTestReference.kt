/*
 * Wraps an XtreamClient as a suspend function value that passes the given credentials to its
 * connection test and returns that result unchanged.
 */
package com.elvimex.tv

import com.elvimex.tv.data.xtream.XtreamClient
import com.elvimex.tv.data.xtream.XtreamConnectionTestResult
import com.elvimex.tv.data.xtream.XtreamCredentials

internal class ConnectionTestReference(
    private val receiver: XtreamClient,
) : suspend (XtreamCredentials) -> XtreamConnectionTestResult {
    override suspend operator fun invoke(credentials: XtreamCredentials): XtreamConnectionTestResult =
        receiver.testConnection(credentials)
}
