/*
 * Holds a device's local key material and server credentials; registered is true only when
 * deviceId, deviceKey and deviceToken are all non-blank.
 */
package com.elvimex.tv.data.backend

data class MacawDeviceIdentity(
    val installationId: String,
    val publicKey: String,
    val deviceId: String? = null,
    val deviceKey: String? = null,
    val deviceToken: String? = null,
) {
    val registered: Boolean
        get() = !deviceId.isNullOrBlank() && !deviceKey.isNullOrBlank() && !deviceToken.isNullOrBlank()
}
