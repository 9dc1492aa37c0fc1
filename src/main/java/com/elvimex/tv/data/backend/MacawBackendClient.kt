/*
 * Talks to the Macaw device backend over HttpURLConnection with JSON bodies, and turns each
 * endpoint's reply into a result type instead of throwing. Every public call wraps its work in
 * runCatching, so network failures, JSON fields that are missing and the non-2xx statuses raised
 * through error() become an Error built from readableMessage, or false or null for the two
 * background calls. Device calls go through signedRequest, which needs the identity store for
 * signature headers. It also updates the volatile serverClockOffsetMs, which later signatures and
 * entitlement timestamps read. Calls that can get DEVICE_AUTH_REQUIRED rotate the device token
 * once and retry, and they return the rotated identity so the caller keeps using it.
 */
package com.elvimex.tv.data.backend

import com.elvimex.tv.AppVersionInfo
import com.elvimex.tv.data.xtream.EpgSourceMode
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.entitlement.ServerMacawEntitlement
import com.elvimex.tv.entitlement.isValid
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null when the key is missing or JSON null, or when its value trims to blank; otherwise
 * returns the trimmed text, so "  abc " gives "abc" and "   " gives null.
 */
private fun JSONObject.optNullableString(name: String): String? {
    if (isNull(name)) {
        return null
    }
    return optString(name).trim().ifBlank { null }
}

/**
 * Builds an entitlement from tier, premium and maxPlaylists, all required, so a missing one throws
 * JSONException, plus optional trial and license end times; serverTimeEpochMs is whatever "now"
 * the caller supplies.
 */
private fun JSONObject.toServerEntitlement(serverTimeEpochMs: Long): ServerMacawEntitlement {
    val entitlement = ServerMacawEntitlement(
        tier = getString("tier"),
        premium = getBoolean("premium"),
        maxPlaylists = getInt("maxPlaylists"),
        trialEndsAtEpochMs = optNullableString("trialEndsAt")?.toEpochMs(),
        licenseEndsAtEpochMs = optNullableString("licenseEndsAt")?.toEpochMs(),
        serverTimeEpochMs = serverTimeEpochMs,
    )
    // Throws IllegalArgumentException for an entitlement that isValid rejects; the caller's
    // runCatching turns it into an Error carrying this text.
    require(entitlement.isValid) { "Incomplete or unsupported Macaw entitlement." }
    return entitlement
}

/**
 * Missing fields fall back to detailed = false and a null session id and expiry.
 */
private fun JSONObject.toDiagnosticPolicy(): DeviceDiagnosticPolicy {
    return DeviceDiagnosticPolicy(
        detailed = optBoolean("detailed", false),
        sessionId = optNullableString("sessionId"),
        expiresAtEpochMs = optNullableString("expiresAt")?.toEpochMs(),
    )
}

/**
 * Maps refused connections and timeouts to fixed text; any other throwable keeps its own message
 * when it is not blank, which is how error(...) texts and server messages reach the result types.
 */
private fun Throwable.readableMessage(): String {
    return when (this) {
        is ConnectException -> "Macaw service is unavailable. Check your connection and try again."
        is SocketTimeoutException -> "The Macaw service took too long to respond. Try again."
        else -> this.message?.takeIf { it.isNotBlank() } ?: "Unable to contact the Macaw service."
    }
}

/**
 * Accepts only the exact UTC form with three millisecond digits and a trailing Z; a value without
 * milliseconds or with an offset makes parse throw ParseException, which the callers' runCatching
 * reports as an error.
 */
private fun String.toEpochMs(): Long {
    // A new formatter is built on each call because SimpleDateFormat is not thread-safe, so none
    // is shared.
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
        // Non-lenient parsing rejects out-of-range fields, such as a thirteenth month, instead of
        // rolling them over.
        isLenient = false
    }
    return formatter.parse(this)?.time
        ?: error("Macaw service returned an invalid timestamp.")
}

/**
 * identityStore is optional, but without it every signed call fails with "Macaw device signing is
 * unavailable."; only register, pollRecovery and authenticateAccount make no signed request.
 */
class MacawBackendClient(
  private val identityStore: MacawDeviceIdentityStore? = null,
  private val baseUrl: String = "https://api.backend.example",
) {
  /**
   * Server clock minus local clock, set only by signedRequest after a DEVICE_SIGNATURE_EXPIRED
   * reply, and added to local time for signatures and some entitlement timestamps; it is volatile
   * so a value written during one thread's retry is seen by calls on other threads.
   */
  @Volatile
  private var serverClockOffsetMs: Long = 0L

  /**
   * Unsigned call: it sends the installation id and public key and, on 2xx, returns the same
   * identity with deviceId, deviceKey and deviceToken filled from the reply, which makes
   * registered true; a missing field throws and yields Error.
   */
  fun register(
    identity: MacawDeviceIdentity,
    appVersion: String,
  ): DeviceRegistrationResult = runCatching {
    val response = request(
      method = "POST",
      path = "/v1/devices/register",
      body = JSONObject()
        .put("installationId", identity.installationId)
        .put("publicKey", identity.publicKey)
        .put("appVersion", appVersion)
        .put("platform", "android-tv"),
    )
    // error() throws IllegalStateException with the server's message, so the non-2xx path ends in
    // the getOrElse below.
    if (response.status !in 200..299) error(response.message())
    val json = response.json
    DeviceRegistrationResult.Success(
      identity.copy(
        deviceId = json.getString("deviceId"),
        deviceKey = json.getString("deviceKey"),
        deviceToken = json.getString("deviceToken"),
      ),
    )
  }.getOrElse { DeviceRegistrationResult.Error(it.readableMessage()) }

  /**
   * persistTokenRotation is passed to both rotations here; with false, a rotated token exists only
   * in the returned identity and the caller must save it.
   */
  fun bootstrap(
    identity: MacawDeviceIdentity,
    persistTokenRotation: Boolean = true,
  ): DeviceBootstrapResult = runCatching {
    var currentIdentity = identity
    var response = signedRequest("GET", "/v1/devices/bootstrap", currentIdentity)
    // Only a 401 with this exact error code triggers one token rotation and one retry; if the
    // rotation itself fails, its exception ends the call with Error.
    if (
      response.status == 401 &&
      response.json.optString("error") == "DEVICE_AUTH_REQUIRED"
    ) {
      currentIdentity = rotateToken(currentIdentity, persistTokenRotation)
      response = signedRequest("GET", "/v1/devices/bootstrap", currentIdentity)
    }
    if (response.status !in 200..299) error(response.message())
    // A missing playlists array counts as empty.
    val playlistArray = response.json.optJSONArray("playlists") ?: JSONArray()
    val playlists = buildList {
      for (index in 0 until playlistArray.length()) {
        val playlist = playlistArray.getJSONObject(index)
        // Every playlist gets EpgSourceMode.PROVIDER whatever the payload holds, and name,
        // primaryUrl, username and password are required, so one incomplete entry fails the whole
        // bootstrap.
        add(
          PlaylistServerConfiguration(
            playlistId = playlist.optNullableString("clientReference")
              ?: playlist.getString(""),
            name = playlist.getString("name"),
            primaryUrl = playlist.getString("primaryUrl"),
            reserveUrl1 = playlist.optNullableString("reserveUrl1"),
            reserveUrl2 = playlist.optNullableString("reserveUrl2"),
            automaticServerSelectionEnabled = playlist.optBoolean(
              "automaticServerSelectionEnabled",
              false,
            ),
            username = playlist.getString("username"),
            password = playlist.getString("password"),
            externalEpgUrl = playlist.optNullableString(""),
            epgSourceMode = EpgSourceMode.PROVIDER,
            pinConfigured = playlist.optBoolean("pinConfigured", false),
          ),
        )
      }
    }
    val entitlementJson = response.json.getJSONObject("entitlement")
    val onboarding = response.json.optJSONObject("onboarding")
    // The entitlement carries the reply's own serverTime as "now", not the local clock.
    val entitlement = entitlementJson.toServerEntitlement(
      response.json.getString("serverTime").toEpochMs(),
    )
    // A missing onboarding object or a blank state defaults to "active", with both confirmation
    // options false.
    val onboardingState = DeviceOnboardingState(
      state = onboarding?.optString("state")?.takeIf(String::isNotBlank) ?: "active",
      activationId = onboarding?.optNullableString("activationId"),
      activationChannel = onboarding?.optNullableString("activationChannel"),
      maskedProposedEmail = onboarding?.optNullableString("maskedProposedEmail"),
      canConfirmProposedOwner =
        onboarding?.optBoolean("canConfirmProposedOwner") ?: false,
      canUseDifferentEmail = onboarding?.optBoolean("canUseDifferentEmail") ?: false,
    )
    val diagnosticPolicy = response.json.optJSONObject("diagnostics")
      ?.toDiagnosticPolicy()
      ?: DeviceDiagnosticPolicy()
    // Rotate the device token early when it expires within the rotation window.
    val tokenExpiry = response.json.optNullableString("deviceTokenExpiresAt")
    // With the window of 604 800 000 ms, a token expiring in 3 days is rotated now and one
    // expiring in 10 days is left alone; an already expired token gives a negative difference and
    // is also rotated.
    if (
      tokenExpiry != null &&
      tokenExpiry.toEpochMs() - System.currentTimeMillis() < TOKEN_ROTATION_WINDOW_MS
    ) {
      // A failure of this early rotation is ignored and the current identity is kept, because the
      // bootstrap data has already been read.
      currentIdentity = runCatching { rotateToken(currentIdentity, persistTokenRotation) }
        .getOrDefault(currentIdentity)
    }
    // The returned identity takes deviceId from the reply's device object and keeps any rotated
    // token.
    val device = response.json.getJSONObject("device")
    DeviceBootstrapResult.Success(
      playlists,
      entitlement,
      onboardingState,
      diagnosticPolicy,
      currentIdentity.copy(
        deviceId = device.getString("deviceId"),
      ),
    )
  }.getOrElse { DeviceBootstrapResult.Error(it.readableMessage()) }

  /**
   * Uses local time plus serverClockOffsetMs as the entitlement's server time, since no serverTime
   * is read from this reply.
   */
  fun confirmProposedOwner(identity: MacawDeviceIdentity): DeviceOwnershipConfirmationResult =
    runCatching {
      val response = signedRequest(
        method = "POST",
        path = "/v1/devices/activation/confirm-proposed-owner",
        identity = identity,
        body = JSONObject(),
      )
      if (response.status !in 200..299) error(response.message())
      DeviceOwnershipConfirmationResult.Success(
        response.json.getString("maskedEmail"),
        response.json.getJSONObject("entitlement").toServerEntitlement(
          System.currentTimeMillis() + serverClockOffsetMs,
        ),
      )
    }.getOrElse { DeviceOwnershipConfirmationResult.Error(it.readableMessage()) }

  /**
   * First reads the accountAuth settings from /v1/client-config, then posts straight to the
   * Supabase auth REST endpoint with its publishable key, outside request(), so no device
   * signature or app-version header is sent.
   */
  fun authenticateAccount(
    email: String,
    password: String,
    createAccount: Boolean,
  ): AccountAuthenticationResult = runCatching {
    val clientConfig = request("GET", "/v1/client-config")
    if (clientConfig.status !in 200..299) error(clientConfig.message())
    val accountAuth = clientConfig.json.optJSONObject("accountAuth")
      ?: error("Macaw account access is unavailable.")
    val supabaseUrl = accountAuth.getString("url").trimEnd(*charArrayOf())
    val publishableKey = accountAuth.getString("publishableKey")
    // createAccount selects signup; otherwise the call is a password-grant sign-in.
    val endpoint = if (createAccount) {
      "$supabaseUrl/auth/v1/signup"
    } else {
      "$supabaseUrl/auth/v1/token?grant_type=password"
    }
    val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
      requestMethod = "POST"
      connectTimeout = 10_000
      readTimeout = 20_000
      doOutput = true
      setRequestProperty("Accept", "application/json")
      setRequestProperty("Content-Type", "application/json")
      setRequestProperty("apikey", publishableKey)
    }
    // return@runCatching makes the try expression the runCatching result, and finally disconnects
    // even when writing or reading throws.
    return@runCatching try {
      // The email is trimmed, but the password is sent exactly as typed.
      val body = JSONObject()
        .put("email", email.trim())
        .put("password", password)
      connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
      val status = connection.responseCode
      // A null error stream gives empty text and so an empty object; a body that is not JSON
      // throws and becomes Error.
      val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
        ?.bufferedReader(Charsets.UTF_8)
        ?.use { it.readText() }
        .orEmpty()
      val json = if (text.isBlank()) JSONObject() else JSONObject(text)
      if (status !in 200..299) {
        // Uses msg first, then message, then generic text.
        AccountAuthenticationResult.Error(
          json.optString("msg").ifBlank { json.optString("message") }
            .ifBlank { "Account authentication failed." },
        )
      } else {
        val token = json.optNullableString("access_token")
        // A 2xx reply without an access token is read as a signup that is waiting for email
        // confirmation.
        if (token == null) {
          AccountAuthenticationResult.ConfirmationRequired(
            "Account created. Confirm the email we sent you, then sign in to protect this license.",
          )
        } else {
          AccountAuthenticationResult.Authenticated(token)
        }
      }
    } finally {
      connection.disconnect()
    }
  }.getOrElse { AccountAuthenticationResult.Error(it.readableMessage()) }

  /**
   * Sends both credentials: signedRequestExecute puts the account token in Authorization and the
   * device token in X-Macaw-Device-Token.
   */
  fun claimActivationWithAccount(
    identity: MacawDeviceIdentity,
    accountAccessToken: String,
  ): DeviceOwnershipConfirmationResult = runCatching {
    val response = signedRequest(
      method = "POST",
      path = "/v1/devices/activation/claim-account",
      identity = identity,
      body = JSONObject(),
      accountAccessToken = accountAccessToken,
    )
    if (response.status !in 200..299) error(response.message())
    DeviceOwnershipConfirmationResult.Success(
      response.json.getString("maskedEmail"),
      response.json.getJSONObject("entitlement").toServerEntitlement(
        System.currentTimeMillis() + serverClockOffsetMs,
      ),
    )
  }.getOrElse { DeviceOwnershipConfirmationResult.Error(it.readableMessage()) }

  /**
   * The account email is required; missing devices or seats arrays become empty lists, and a
   * device's platform defaults to "macaw".
   */
  fun loadAccountDeviceContext(
    identity: MacawDeviceIdentity,
    accountAccessToken: String,
  ): AccountDeviceContextResult = runCatching {
    val response = signedRequest(
      method = "GET",
      path = "/v1/devices/account/context",
      identity = identity,
      accountAccessToken = accountAccessToken,
    )
    if (response.status !in 200..299) error(response.message())
    val devices = response.json.optJSONArray("devices") ?: JSONArray()
    val context = AccountDeviceContext(
      devices = buildList {
        for (index in 0 until devices.length()) {
          val device = devices.getJSONObject(index)
          // Each device must carry an entitlement object with tier and premium, or the whole
          // context load fails.
          val entitlement = device.getJSONObject("entitlement")
          add(
            AccountDeviceSummary(
              device.getString(""),
              device.getString("deviceId"),
              device.optNullableString("name"),
              device.optString("platform", "macaw"),
              entitlement.getString("tier"),
              entitlement.getBoolean("premium"),
              device.optNullableString("lastSeenAt"),
            ),
          )
        }
      },
      seats = response.json.optJSONArray("seats")?.let { seats ->
        buildList {
          for (index in 0 until seats.length()) {
            val seat = seats.getJSONObject(index)
            val occupant = seat.optJSONObject("device")
            // A seat counts as available only when its status is exactly "available"; the occupant
            // object is optional.
            add(
              AccountLicenseSeatSummary(
                seat.getString(""),
                seat.getString("status") == "available",
                seat.getJSONObject("pool").getString("licenseType"),
                occupant?.optNullableString(""),
              ),
            )
          }
        }
      }.orEmpty(),
      email = response.json.getJSONObject("account").getString("email"),
    )
    AccountDeviceContextResult.Success(context)
  }.getOrElse { AccountDeviceContextResult.Error(it.readableMessage()) }

  /**
   * Unlike transfer and seat activation, restore returns a new identity whose deviceId, deviceKey
   * and deviceToken all come from the reply.
   */
  fun restoreAccountDevice(
    identity: MacawDeviceIdentity,
    accountAccessToken: String,
    sourceDeviceId: String,
  ): AccountDeviceActionResult = runCatching {
    val response = signedRequest(
      method = "POST",
      path = "/v1/devices/account/restore",
      identity = identity,
      body = JSONObject().put("sourceDeviceId", sourceDeviceId),
      accountAccessToken = accountAccessToken,
    )
    if (response.status !in 200..299) error(response.message())
    AccountDeviceActionResult.Success(
      identity.copy(
        deviceId = response.json.getString("deviceId"),
        deviceKey = response.json.getString("deviceKey"),
        deviceToken = response.json.getString("deviceToken"),
      ),
    )
  }.getOrElse { AccountDeviceActionResult.Error(it.readableMessage()) }

  fun transferAccountLicense(
    identity: MacawDeviceIdentity,
    accountAccessToken: String,
    sourceDeviceId: String,
  ): AccountDeviceActionResult = accountDeviceAction(
    identity = identity,
    accountAccessToken = accountAccessToken,
    path = "/v1/devices/account/transfer",
    body = JSONObject().put("sourceDeviceId", sourceDeviceId),
  )

  fun activateAvailableAccountSeat(
    identity: MacawDeviceIdentity,
    accountAccessToken: String,
    seatId: String,
  ): AccountDeviceActionResult = accountDeviceAction(
    identity = identity,
    accountAccessToken = accountAccessToken,
    path = "/v1/devices/account/activate-seat",
    body = JSONObject().put("seatId", seatId),
  )

  /**
   * Shared by transfer and seat activation: any 2xx gives a Success without reading the reply
   * body, and unlike bootstrap or the playlist calls, there is no token rotation on
   * DEVICE_AUTH_REQUIRED.
   */
  private fun accountDeviceAction(
    identity: MacawDeviceIdentity,
    accountAccessToken: String,
    path: String,
    body: JSONObject,
  ): AccountDeviceActionResult = runCatching {
    val response = signedRequest(
      method = "POST",
      path = path,
      identity = identity,
      body = body,
      accountAccessToken = accountAccessToken,
    )
    if (response.status !in 200..299) error(response.message())
    AccountDeviceActionResult.Success()
  }.getOrElse { AccountDeviceActionResult.Error(it.readableMessage()) }

  /**
   * Signed call that opens a pairing session; all four fields are required, and expiresAt must
   * match the strict timestamp format.
   */
  fun startRecovery(identity: MacawDeviceIdentity): DeviceRecoveryStartResult = runCatching {
    val response = signedRequest(
      method = "POST",
      path = "/v1/device-pairing/sessions",
      identity = identity,
      body = JSONObject(),
    )
    if (response.status !in 200..299) error(response.message())
    DeviceRecoveryStartResult.Success(
      response.json.getString("pairingId"),
      response.json.getString("pairingCode"),
      response.json.getString("pollingSecret"),
      response.json.getString("expiresAt").toEpochMs(),
    )
  }.getOrElse { DeviceRecoveryStartResult.Error(it.readableMessage()) }

  /**
   * Polling is unsigned and proved only by pairingId and pollingSecret; the identity parameter
   * supplies the installation fields kept in the Complete result.
   */
  fun pollRecovery(
    identity: MacawDeviceIdentity,
    pairingId: String,
    pollingSecret: String,
  ): DeviceRecoveryPollResult = runCatching {
    val response = request(
      method = "POST",
      path = "/v1/device-pairing/poll",
      body = JSONObject()
        .put("pairingId", pairingId)
        .put("pollingSecret", pollingSecret),
    )
    if (response.status !in 200..299) error(response.message())
    // "approved" is also reported as Pending, so callers keep polling until "complete"; expired
    // and cancelled are terminal, while an unknown status is a non-terminal error.
    when (response.json.getString("status")) {
      "pending" -> DeviceRecoveryPollResult.Pending
      "approved" -> DeviceRecoveryPollResult.Pending
      "complete" -> DeviceRecoveryPollResult.Complete(
        identity.copy(
          deviceId = response.json.getString("deviceId"),
          deviceKey = response.json.getString("deviceKey"),
          deviceToken = response.json.getString("deviceToken"),
        ),
      )
      "expired", "cancelled" -> DeviceRecoveryPollResult.Error(
        "This recovery code expired. Start recovery again.",
        true,
      )
      else -> DeviceRecoveryPollResult.Error(
        "Macaw returned an unknown recovery status.",
      )
    }
  }.getOrElse {
    // Network and parse failures are non-terminal, leaving the caller free to poll again.
    DeviceRecoveryPollResult.Error(it.readableMessage())
  }

  /**
   * pinChanged decides whether a pin field is sent at all; currentPin is sent whenever it is
   * given.
   */
  fun uploadPlaylist(
    identity: MacawDeviceIdentity,
    configuration: PlaylistServerConfiguration,
    currentPin: String? = null,
    pin: String? = null,
    pinChanged: Boolean = false,
  ): DevicePlaylistUploadResult = runCatching {
    var currentIdentity = identity
    val body = JSONObject()
      .put("name", configuration.name)
      .put("clientReference", configuration.playlistId)
      .put("primaryUrl", configuration.primaryUrl)
      .put("reserveUrl1", configuration.reserveUrl1 ?: JSONObject.NULL)
      .put("reserveUrl2", configuration.reserveUrl2 ?: JSONObject.NULL)
      .put("automaticServerSelectionEnabled", configuration.automaticServerSelectionEnabled)
      .put("username", configuration.username)
      .put("password", configuration.password)
      .put("", configuration.externalEpgUrl ?: JSONObject.NULL)
    // PINs are upper-cased with Locale.US, so "ab12" and "AB12" are sent identically whatever the
    // device locale.
    currentPin?.let { body.put("currentPin", it.uppercase(Locale.US)) }
    if (pinChanged) {
      // With pinChanged, a null pin goes out as JSON null, so both setting and clearing a PIN
      // reach the server.
      body.put("pin", pin?.uppercase(Locale.US) ?: JSONObject.NULL)
    }
    var response = signedRequest("POST", "/v1/devices/playlists", currentIdentity, body)
    if (
      response.status == 401 &&
      response.json.optString("error") == "DEVICE_AUTH_REQUIRED"
    ) {
      currentIdentity = rotateToken(currentIdentity)
      response = signedRequest("POST", "/v1/devices/playlists", currentIdentity, body)
    }
    // Checks that the reply's pinConfigured equals whether a pin was sent: pin "1234" needs true
    // and clearing needs false, while a reply with no playlist object gives null, which matches
    // neither, so the upload reports failure.
    val pinUpdated = if (!pinChanged) {
      true
    } else {
      val playlist = response.json.optJSONObject("playlist")
      playlist?.optBoolean("pinConfigured", false) == (pin != null)
    }
    // uploaded needs both a 2xx status and a confirmed PIN; the HTTP error message takes
    // precedence over the PIN message.
    DevicePlaylistUploadResult(
      response.status in 200..299 && pinUpdated,
      currentIdentity,
      when {
        response.status !in 200..299 -> response.message()
        !pinUpdated -> "The playlist PIN was not saved. Update the Macaw service, then try again."
        else -> null
      },
    )
  }.getOrElse {
    // An exception returns the identity that was passed in, even if a rotation succeeded first;
    // rotateToken has already saved that rotated token when a store exists.
    DevicePlaylistUploadResult(
      false,
      identity,
      it.readableMessage(),
    )
  }

  /**
   * Goes through the same signed rotate-and-retry path as delete, with the pin upper-cased as in
   * uploadPlaylist.
   */
  fun verifyPlaylistPin(
    identity: MacawDeviceIdentity,
    playlistId: String,
    pin: String,
  ): DevicePlaylistUploadResult = signedPlaylistRequest(
    identity = identity,
    method = "POST",
    path = "/v1/devices/playlists/$playlistId/verify-pin",
    body = JSONObject().put("pin", pin.uppercase(Locale.US)),
  )

  fun deletePlaylist(
    identity: MacawDeviceIdentity,
    playlistId: String,
  ): DevicePlaylistUploadResult = signedPlaylistRequest(
    identity = identity,
    method = "DELETE",
    path = "/v1/devices/playlists/$playlistId",
  )

  /**
   * A non-2xx status is not thrown here: it becomes uploaded = false with the server's message,
   * and the identity, possibly rotated, is still returned.
   */
  private fun signedPlaylistRequest(
    identity: MacawDeviceIdentity,
    method: String,
    path: String,
    body: JSONObject? = null,
  ): DevicePlaylistUploadResult = runCatching {
    var currentIdentity = identity
    var response = signedRequest(method, path, currentIdentity, body)
    if (
      response.status == 401 &&
      response.json.optString("error") == "DEVICE_AUTH_REQUIRED"
    ) {
      currentIdentity = rotateToken(currentIdentity)
      response = signedRequest(method, path, currentIdentity, body)
    }
    DevicePlaylistUploadResult(
      response.status in 200..299,
      currentIdentity,
      if (response.status in 200..299) null else response.message(),
    )
  }.getOrElse {
    DevicePlaylistUploadResult(
      false,
      identity,
      it.readableMessage(),
    )
  }

  /**
   * Any failure, including a missing store, yields false instead of a message.
   */
  fun synchronizeInstallationIdentity(identity: MacawDeviceIdentity): Boolean = runCatching {
    val response = signedRequest(
      method = "POST",
      path = "/v1/devices/installation/sync",
      identity = identity,
      body = JSONObject().put("installationId", identity.installationId),
    )
    response.status in 200..299
  }.getOrDefault(false)

  /**
   * Returns null for an empty list without sending anything, and also on any failure or when the
   * reply has no diagnostics object, so null does not tell these cases apart.
   */
  fun uploadDiagnostics(
    identity: MacawDeviceIdentity,
    events: List<DeviceDiagnosticEvent>,
  ): DeviceDiagnosticPolicy? = runCatching {
    if (events.isEmpty()) return@runCatching null
    val eventArray = JSONArray()
    // Only the first 50 events are sent; the rest are left out of this upload.
    events.take(50).forEach { event ->
      eventArray.put(
        JSONObject()
          .put("eventCode", event.eventCode)
          .put("severity", event.severity)
          .put("component", event.component)
          .put("eventCount", event.eventCount)
          .put("occurredAt", event.occurredAt)
          .put("metadata", JSONObject(event.metadata)),
      )
    }
    val response = signedRequest(
      method = "POST",
      path = "/v1/devices/diagnostics/events",
      identity = identity,
      body = JSONObject().put("events", eventArray),
    )
    if (response.status !in 200..299) error(response.message())
    response.json.optJSONObject("diagnostics")?.toDiagnosticPolicy()
  }.getOrNull()

  /**
   * Sends signature headers with no bearer token (includeToken = false) and throws on a non-2xx
   * reply, leaving error handling to the caller's runCatching; with persist set, the rotated
   * identity is saved to the store when there is one.
   */
  private fun rotateToken(
    identity: MacawDeviceIdentity,
    persist: Boolean = true,
  ): MacawDeviceIdentity {
    val response = signedRequest(
      "POST",
      "/v1/devices/token/rotate",
      identity,
      JSONObject().put("deviceId", identity.deviceId),
      includeToken = false,
    )
    if (response.status !in 200..299) error(response.message())
    return identity
      .copy(deviceToken = response.json.getString("deviceToken"))
      .also { rotated ->
        if (persist) identityStore?.saveRegistration(rotated)
      }
  }

  /**
   * Retries at most once, and only on DEVICE_SIGNATURE_EXPIRED with a serverTime present; the
   * updated offset then applies to every later signed request, and a second expiry is returned as
   * it is.
   */
  private fun signedRequest(
    method: String,
    path: String,
    identity: MacawDeviceIdentity,
    body: JSONObject? = null,
    includeToken: Boolean = true,
    accountAccessToken: String? = null,
  ): BackendResponse {
    val store = identityStore ?: error("Macaw device signing is unavailable.")
    val response = signedRequestExecute(
      method,
      path,
      accountAccessToken,
      identity,
      body,
      store,
      includeToken,
    )
    // On an expired signature, adopt the server clock offset and retry once.
    if (
      response.status == 401 &&
      response.json.optString("error") == "DEVICE_SIGNATURE_EXPIRED"
    ) {
      val serverTime = response.json.optNullableString("serverTime")
      if (serverTime != null) {
        // If serverTime parses to T + 120 000 while the local clock reads T, the offset becomes
        // 120 000 ms.
        serverClockOffsetMs = serverTime.toEpochMs() - System.currentTimeMillis()
        return signedRequestExecute(
          method,
          path,
          accountAccessToken,
          identity,
          body,
          store,
          includeToken,
        )
      }
    }
    return response
  }

  private fun signedRequestExecute(
    method: String,
    path: String,
    accountAccessToken: String?,
    identity: MacawDeviceIdentity,
    body: JSONObject?,
    store: MacawDeviceIdentityStore,
    includeToken: Boolean,
  ): BackendResponse {
    // An account token takes the Authorization header; otherwise the device token is used, unless
    // includeToken is false.
    val token = accountAccessToken ?: if (includeToken) identity.deviceToken else null
    // The signature timestamp is local time shifted by the learned offset, so the retry after an
    // offset update signs with time aligned to the server.
    val signatureHeaders = store.signedHeaders(
      method,
      path,
      body,
      System.currentTimeMillis() + serverClockOffsetMs,
    )
    val accountHeaders = if (accountAccessToken == null) {
      emptyMap()
    } else {
      // When an account token holds Authorization, the device token travels in this header
      // instead, empty if the identity has none.
      mapOf("X-Macaw-Device-Token" to identity.deviceToken.orEmpty())
    }
    return request(
      method,
      path,
      token,
      body,
      signatureHeaders + accountHeaders,
    )
  }

  /**
   * Low-level call that throws on connection failure or on a reply that is not JSON, and never
   * catches, leaving that to the public methods.
   */
  private fun request(
    method: String,
    path: String,
    token: String? = null,
    body: JSONObject? = null,
    extraHeaders: Map<String, String> = emptyMap(),
  ): BackendResponse {
    val connection = (URL(baseUrl.trimEnd(*charArrayOf()) + path).openConnection() as HttpURLConnection)
      .apply {
        requestMethod = method
        connectTimeout = 10_000
        readTimeout = 20_000
        setRequestProperty("Accept", "application/json")
        if (token != null) setRequestProperty("Authorization", "Bearer $token")
        // Extra headers are set before the app-version header, so an extra header of that name
        // would be overwritten.
        extraHeaders.forEach { (name, value) -> setRequestProperty(name, value) }
        setRequestProperty("X-Macaw-App-Version", AppVersionInfo.label)
        if (body != null) {
          doOutput = true
          setRequestProperty("Content-Type", "application/json")
        }
      }
    return try {
      if (body != null) {
        // The body is written in the canonical form from the same store that built the signature
        // headers from this body; without a store, plain toString is sent.
        val canonicalBody = identityStore?.canonicalBody(body) ?: body.toString()
        connection.outputStream.use { it.write(canonicalBody.toByteArray(Charsets.UTF_8)) }
      }
      val status = connection.responseCode
      // A 2xx status reads inputStream and other statuses read errorStream; a null stream or blank
      // text becomes an empty object, so status checks still work and optString lookups return
      // empty.
      val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
        ?.bufferedReader(Charsets.UTF_8)
        ?.use { it.readText() }
        .orEmpty()
      BackendResponse(status, if (text.isBlank()) JSONObject() else JSONObject(text))
    } finally {
      connection.disconnect()
    }
  }

  private data class BackendResponse(
    val status: Int,
    val json: JSONObject,
  ) {
    /**
     * A non-blank server message wins; otherwise known error codes map to fixed text, and any
     * other case reports the status, such as "Macaw service returned error 503."
     */
    fun message(): String {
      val public = json.optString("message")
      if (public.isNotBlank()) return public
      return when (json.optString("error")) {
        "DEVICE_REQUEST_REPLAYED" ->
          "This recovery request was already used. Try again."
        "DEVICE_SIGNATURE_INVALID" ->
          "Macaw could not verify this installation. Restart the app and try again."
        "DEVICE_AUTH_REQUIRED" ->
          "This Macaw installation is no longer authorized."
        "DEVICE_SIGNATURE_EXPIRED" ->
          "The device clock is out of sync. Macaw will synchronize and retry."
        else -> "Macaw service returned error $status."
      }
    }
  }

  private companion object {
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604 800 000 ms, that is seven days.
     */
    const val TOKEN_ROTATION_WINDOW_MS = 7 * 24 * 60 * 60 * 1_000L
  }
}
