/*
 * Lists the failure categories carried by a connection test's error result.
 */
package com.elvimex.tv.data.xtream

enum class XtreamConnectionFailure {
    INVALID_URL,
    NETWORK_UNAVAILABLE,
    SERVER_UNREACHABLE,
    AUTHENTICATION_FAILED,
    SUBSCRIPTION_EXPIRED,
    UNSUPPORTED_RESPONSE,
    INCOMPLETE_CATALOG,
}
