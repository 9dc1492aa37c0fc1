// Stand-in for the Macaw backend (device registration, bootstrap, playlist sync, diagnostics,
// account sign-in and licences): a plain HTTP server on loopback that keeps everything in memory.
// It answers the paths and fields MacawBackendClient uses, under the client's own field names
// (the blank key "" included). Bootstrap always answers the free tier and every licence operation
// is refused. A device that loads an account's context with the account's token is one of that
// account's devices. Seats are sold nowhere here: only a test adds one (addSeat); the device that
// holds a seat is listed premium in the account context (its own bootstrap stays free).
// Signatures are not checked; request timestamps are, so the client's clock correction runs.
package com.elvimex.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every request passes through handle, which is synchronized, so all the maps below are read and
 * changed under one lock. It parses the body and asks answer for a status and a JSON reply, and
 * any exception thrown while answering becomes a 400 carrying the exception's message. answer
 * first checks the timestamp header, then the paths that need no device token: registration,
 * client config, sign-in, licences and account context. It sends every other request to
 * deviceRequest, and only when the bearer token matches a registered device. All state lives in
 * these maps, so a new instance starts empty, and the injected clock drives lastSeenAt, serverTime
 * and the timestamp window.
 */
class MacawBackendStandIn(private val clock: () -> Long = System::currentTimeMillis) {
    private class Device(val id: String, val token: String, val platform: String?) {
        val playlists = LinkedHashMap<String, JSONObject>()
        val pins = HashMap<String, String>()
        var lastSeenAt = 0L
    }

    private class Seat(val id: String, val licenseType: String, val deviceId: String?)

    private val devices = HashMap<String, Device>()
    private val accounts = HashMap<String, String>()
    private val accessTokens = HashMap<String, String>()
    private val accountDevices = HashMap<String, LinkedHashSet<Device>>()
    private val seats = HashMap<String, MutableList<Seat>>()
    private val publishableKey = UUID.randomUUID().toString()
    private var server: HttpServer? = null

    /** Every diagnostics event received, in arrival order. */
    val diagnosticEvents = CopyOnWriteArrayList<JSONObject>()

    /** Every licence request refused (path and body), in arrival order. */
    val licenceRequests = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    /** Adds a paid seat of [licenseType] to the account [email], held by [deviceId] or available; returns its id. */
    @Synchronized
    fun addSeat(email: String, licenseType: String, deviceId: String? = null): String =
        UUID.randomUUID().toString().also { seats.getOrPut(email) { mutableListOf() } += Seat(it, licenseType, deviceId) }

    val url: String
        get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(port: Int = 0): MacawBackendStandIn {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val (status, reply) = runCatching { answer(exchange, method, path, body) }
            .getOrElse { 400 to JSONObject().put("message", it.message ?: "Bad request.") }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun answer(exchange: HttpExchange, method: String, path: String, body: JSONObject): Pair<Int, JSONObject> {
        val signedAt = exchange.requestHeaders.getFirst("X-Macaw-Timestamp")?.toLongOrNull()
        return when {
            // The header carries seconds and the clock milliseconds. With the clock at 1,000,000
            // ms, a timestamp of 700 gives a gap of 300,000 ms, which is not above the window and
            // passes, while 699 is refused with the server's time. A request without the header,
            // or with one that is not a number, skips the check.
            signedAt != null && abs(signedAt * 1000 - clock()) > SIGNATURE_WINDOW_MS ->
                401 to JSONObject().put("error", "DEVICE_SIGNATURE_EXPIRED").put("serverTime", utc(clock()))
            method == "POST" && path == "/v1/devices/register" -> register(body)
            method == "GET" && path == "/v1/client-config" -> 200 to JSONObject().put(
                "accountAuth",
                JSONObject().put("url", url).put("publishableKey", publishableKey),
            )
            method == "POST" && path.startsWith("/auth/v1/") -> signIn(exchange, path, body)
            path in LICENCE_PATHS -> {
                licenceRequests += path to body
                403 to JSONObject().put("message", LICENCE_REFUSED)
            }
            path == "/v1/devices/account/context" -> accountContext(exchange)
            else -> {
                val device = devices.values.firstOrNull { it.token == bearer(exchange) }
                if (device == null) {
                    401 to JSONObject().put("error", "DEVICE_AUTH_REQUIRED")
                } else {
                    device.lastSeenAt = clock()
                    deviceRequest(device, method, path, body)
                }
            }
        }
    }

    private fun register(body: JSONObject): Pair<Int, JSONObject> {
        val device = Device(UUID.randomUUID().toString(), UUID.randomUUID().toString(), body.optString("platform", null))
        device.lastSeenAt = clock()
        devices[device.id] = device
        return 200 to JSONObject()
            .put("deviceId", device.id)
            .put("deviceKey", UUID.randomUUID().toString())
            .put("deviceToken", device.token)
    }

    private fun deviceRequest(device: Device, method: String, path: String, body: JSONObject): Pair<Int, JSONObject> {
        val playlistId = path.removePrefix("/v1/devices/playlists/").substringBefore('/')
        return when {
            method == "GET" && path == "/v1/devices/bootstrap" -> 200 to bootstrap(device)
            method == "POST" && path == "/v1/devices/playlists" -> uploadPlaylist(device, body)
            method == "POST" && path.endsWith("/verify-pin") -> when {
                playlistId !in device.playlists -> 404 to JSONObject().put("message", "Playlist not found.")
                device.pins[playlistId] == body.optString("pin") -> 200 to JSONObject()
                else -> 403 to JSONObject().put("message", "The PIN is not correct.")
            }
            // A delete leaves the same state whether or not the playlist was uploaded (local-only
            // playlists are deleted too), so it is always confirmed.
            method == "DELETE" && path.startsWith("/v1/devices/playlists/") -> {
                device.playlists.remove(playlistId)
                device.pins.remove(playlistId)
                200 to JSONObject()
            }
            method == "POST" && path == "/v1/devices/diagnostics/events" -> {
                val events = body.getJSONArray("events")
                for (index in 0 until events.length()) diagnosticEvents += events.getJSONObject(index)
                200 to JSONObject().put("diagnostics", JSONObject().put("detailed", false))
            }
            else -> 404 to JSONObject()
        }
    }

    private fun bootstrap(device: Device): JSONObject = JSONObject()
        .put("playlists", JSONArray(device.playlists.values.toList()))
        .put(
            "entitlement",
            JSONObject().put("tier", "free").put("premium", false).put("maxPlaylists", FREE_PLAYLISTS),
        )
        .put("serverTime", utc(clock()))
        .put("onboarding", JSONObject().put("state", "active"))
        .put("diagnostics", JSONObject().put("detailed", false))
        .put("device", JSONObject().put("deviceId", device.id))

    private fun uploadPlaylist(device: Device, body: JSONObject): Pair<Int, JSONObject> {
        val id = body.getString("clientReference")
        val pin = device.pins[id]
        if (pin != null && body.optString("currentPin") != pin) {
            return 403 to JSONObject().put("message", "The PIN is not correct.")
        }
        if (body.has("pin")) {
            if (body.isNull("pin")) device.pins.remove(id) else device.pins[id] = body.getString("pin")
        }
        val playlist = JSONObject()
        for (key in PLAYLIST_FIELDS) playlist.put(key, body.opt(key) ?: JSONObject.NULL)
        playlist.put("pinConfigured", id in device.pins)
        device.playlists[id] = playlist
        return 200 to JSONObject().put("playlist", JSONObject().put("pinConfigured", id in device.pins))
    }

    private fun signIn(exchange: HttpExchange, path: String, body: JSONObject): Pair<Int, JSONObject> {
        if (exchange.requestHeaders.getFirst("apikey") != publishableKey) {
            return 401 to JSONObject().put("message", "Invalid API key")
        }
        val email = body.getString("email")
        val password = body.getString("password")
        when {
            path == "/auth/v1/signup" && email in accounts ->
                return 422 to JSONObject().put("msg", "User already registered")
            path == "/auth/v1/signup" -> accounts[email] = password
            accounts[email] != password ->
                return 400 to JSONObject().put("msg", "Invalid login credentials")
        }
        val token = UUID.randomUUID().toString()
        accessTokens[token] = email
        return 200 to JSONObject().put("access_token", token)
    }

    private fun accountContext(exchange: HttpExchange): Pair<Int, JSONObject> {
        val email = accessTokens[bearer(exchange)]
            ?: return 401 to JSONObject().put("message", "Sign in again.")
        val linked = accountDevices.getOrPut(email) { LinkedHashSet() }
        val token = exchange.requestHeaders.getFirst("X-Macaw-Device-Token")
        devices.values.firstOrNull { it.token == token }?.let { it.lastSeenAt = clock(); linked += it }
        val accountSeats = seats[email].orEmpty()
        val listed = linked.map { device ->
            val seat = accountSeats.firstOrNull { it.deviceId == device.id }
            JSONObject().put("", device.id).put("deviceId", device.id).put("platform", device.platform)
                .put("lastSeenAt", utc(device.lastSeenAt))
                .put("entitlement", JSONObject().put("tier", seat?.licenseType ?: "free").put("premium", seat != null))
        }
        return 200 to JSONObject()
            .put("devices", JSONArray(listed))
            .put("seats", JSONArray(accountSeats.map { seat ->
                JSONObject().put("", seat.id).put("status", if (seat.deviceId == null) "available" else "assigned")
                    .put("pool", JSONObject().put("licenseType", seat.licenseType))
                    .put("device", seat.deviceId?.let { JSONObject().put("", it) })
            }))
            .put("account", JSONObject().put("email", email))
    }

    private fun bearer(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun utc(epochMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(epochMs))

    companion object {
        const val LICENCE_REFUSED = "Licences cannot be activated, claimed, transferred or restored here."
        private const val SIGNATURE_WINDOW_MS = 5 * 60 * 1000L
        private const val FREE_PLAYLISTS = 1
        private val LICENCE_PATHS = setOf(
            "/v1/devices/activation/confirm-proposed-owner",
            "/v1/devices/activation/claim-account",
            "/v1/devices/account/restore",
            "/v1/devices/account/transfer",
            "/v1/devices/account/activate-seat",
        )
        private val PLAYLIST_FIELDS = listOf(
            "clientReference", "name", "primaryUrl", "reserveUrl1", "reserveUrl2",
            "automaticServerSelectionEnabled", "username", "password", "",
        )
    }
}
