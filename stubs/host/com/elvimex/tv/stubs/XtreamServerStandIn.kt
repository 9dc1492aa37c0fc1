// Stand-in for an Xtream Codes playlist server (player_api.php, xmltv.php, stream and timeshift
// URLs), which can't be had here: a plain HTTP server on loopback that serves the playlist in
// stubs/host-resources/xtream-standin/catalog.json. Accounts are checked on every request (a good,
// a short-lived and an expired one; any other password is wrong). Guides are generated around the
// current time from each channel's shows; texts of the short EPG and catch-up tables are base64, as
// the protocol has them. Stream URLs give a short generated WAV tone, image URLs a generated PNG.
// Any path prefix before the known paths is accepted, so "$baseUrl/reserve" is a second server
// URL of the same playlist. Run `main` to serve on a fixed port.
package com.elvimex.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each request goes through handle, which picks a route from the decoded path, so a path ending in
 * player_api.php or xmltv.php is served whatever comes before it. The catalog is parsed once when
 * the instance is built and never changed. Every list, date and guide is derived from it anew on
 * each request, counted back or forward from the injected clock, so answers move with that clock.
 * An exception while serving becomes a 500 with its message.
 */
class XtreamServerStandIn(
    private val clock: () -> Long = System::currentTimeMillis,
    dataResource: String = "/xtream-standin/catalog.json",
) {
    private val data = JSONObject(
        requireNotNull(javaClass.getResourceAsStream(dataResource)) { "missing $dataResource" }
            .bufferedReader().use { it.readText() },
    )
    private var server: HttpServer? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"

    fun start(port: Int = 0): XtreamServerStandIn {
        val created = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        created.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (error: Exception) {
                send(exchange, 500, "text/plain", (error.message ?: "error").toByteArray())
            } finally {
                exchange.close()
            }
        }
        created.start()
        server = created
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private class Program(val channel: JSONObject, val start: Long, val end: Long, val title: String, val desc: String)

    private fun nowSeconds() = clock() / 1000L

    private fun handle(exchange: HttpExchange) {
        val path = URLDecoder.decode(exchange.requestURI.rawPath, "UTF-8")
        val query = parseQuery(exchange.requestURI.rawQuery)
        val segments = path.split('/').filter { it.isNotEmpty() }
        // The last live, movie, series or timeshift segment marks a stream URL, and at least three
        // segments must follow it. For example, /reserve/live/u/p/12.ts splits into five segments
        // with streamAt 1, and 5 - 1 = 4 passes the check.
        val streamAt = segments.indexOfLast { it in setOf("live", "movie", "series", "timeshift") }
        when {
            path.endsWith("/player_api.php") -> json(exchange, playerApi(query))
            path.endsWith("/xmltv.php") -> guideFor(exchange, query["username"], query["password"])
            streamAt >= 0 && segments.size - streamAt >= 4 -> stream(exchange, segments.subList(streamAt, segments.size))
            segments.size == 3 && segments[0] == "images" -> image(exchange, segments[1], segments[2])
            // The client's provider guide URL: "{server}{username}&password={password}".
            path.contains("&password=") -> {
                val user = path.substringBeforeLast("&password=")
                val password = path.substringAfterLast("&password=")
                // Only the end of the text before &password= has to match a username, so the
                // server part in front of it is ignored. If no account matches, guideFor gets a
                // null username and answers 401.
                val account = accounts().firstOrNull { it.getString("password") == password && user.endsWith(it.getString("username")) }
                guideFor(exchange, account?.getString("username"), password)
            }
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }

    // ---- accounts

    private fun accounts(): List<JSONObject> = objects(data.getJSONArray("accounts"))

    private fun account(username: String?, password: String?): JSONObject? =
        accounts().firstOrNull { it.getString("username") == username && it.getString("password") == password }

    /**
     * Expiry is always counted from now. An account with expiresInDays of 0 or less is therefore
     * already past it and not usable, while a positive value never runs out, however long the
     * server runs.
     */
    private fun expiry(account: JSONObject) = nowSeconds() + account.getLong("expiresInDays") * DAY

    private fun usable(account: JSONObject?) =
        account != null && account.getString("status") == "Active" && expiry(account) > nowSeconds()

    private fun userInfo(account: JSONObject?, username: String?, password: String?): JSONObject {
        if (account == null) return JSONObject().put("auth", 0)
        val expired = !usable(account)
        return JSONObject()
            .put("username", username)
            .put("password", password)
            .put("message", "Welcome to the stand-in panel")
            .put("auth", 1)
            .put("status", if (expired) "Expired" else account.getString("status"))
            .put("exp_date", expiry(account).toString())
            .put("is_trial", if (account.getBoolean("trial")) "1" else "0")
            .put("active_cons", "0")
            .put("created_at", (nowSeconds() - account.getLong("createdDaysAgo") * DAY).toString())
            .put("max_connections", account.getInt("maxConnections").toString())
            .put("allowed_output_formats", JSONArray(listOf("m3u8", "ts")))
    }

    // ---- player_api.php

    private fun playerApi(query: Map<String, String>): Any {
        val username = query["username"]
        val password = query["password"]
        val account = account(username, password)
        val info = userInfo(account, username, password)
        val action = query["action"] ?: return JSONObject()
            .put("user_info", info)
            .put("server_info", serverInfo())
        if (!usable(account)) return JSONObject().put("user_info", info)
        val category = query["category_id"]
        return when (action) {
            "get_live_categories" -> categories("liveCategories")
            "get_vod_categories" -> categories("vodCategories")
            "get_series_categories" -> categories("seriesCategories")
            "get_live_streams" -> JSONArray(channels().filter { category == null || it.getString("category") == category }.map(::liveStream))
            "get_vod_streams" -> JSONArray(movies().filter { category == null || it.getString("category") == category }.map(::vodStream))
            "get_series" -> JSONArray(series().filter { category == null || it.getString("category") == category }.map(::seriesItem))
            "get_vod_info" -> movies().firstOrNull { it.getInt("id").toString() == query["vod_id"] }?.let(::vodInfo) ?: JSONArray()
            "get_series_info" -> series().firstOrNull { it.getInt("id").toString() == query["series_id"] }?.let(::seriesInfo) ?: JSONArray()
            "get_short_epg" -> shortEpg(query["stream_id"], query["limit"]?.toIntOrNull() ?: 4)
            "get_simple_data_table" -> dataTable(query["stream_id"])
            else -> JSONArray()
        }
    }

    private fun serverInfo(): JSONObject {
        val port = server?.address?.port ?: 0
        return JSONObject()
            .put("url", "127.0.0.1")
            .put("port", port.toString())
            .put("https_port", "")
            .put("server_protocol", "http")
            .put("rtmp_port", "")
            .put("timezone", TimeZone.getDefault().id)
            .put("timestamp_now", nowSeconds())
            .put("time_now", localTime(nowSeconds()))
    }

    private fun categories(key: String) = JSONArray(
        objects(data.getJSONArray(key)).map {
            JSONObject().put("category_id", it.getString("id")).put("category_name", it.getString("name")).put("parent_id", 0)
        },
    )

    private fun channels() = objects(data.getJSONArray("live"))
    private fun movies() = objects(data.getJSONArray("movies"))
    private fun series() = objects(data.getJSONArray("series"))

    private fun imageUrl(item: JSONObject, kind: String) =
        if (item.optBoolean("image")) "$baseUrl/images/$kind/${item.getInt("id")}.png" else ""

    private fun added(item: JSONObject, key: String = "addedDaysAgo") =
        (nowSeconds() - item.getLong(key) * DAY).toString()

    private fun liveStream(channel: JSONObject) = JSONObject()
        .put("num", channel.getInt("num"))
        .put("name", channel.getString("name"))
        .put("stream_type", "live")
        .put("stream_id", channel.getInt("id"))
        .put("stream_icon", imageUrl(channel, "logo"))
        .put("epg_channel_id", channel.getString("epgId").ifEmpty { JSONObject.NULL })
        .put("added", added(channel))
        .put("is_adult", if (channel.getString("category") == "6") "1" else "0")
        .put("category_id", channel.getString("category"))
        .put("custom_sid", "")
        .put("tv_archive", if (channel.getInt("archiveDays") > 0) 1 else 0)
        .put("direct_source", "")
        .put("tv_archive_duration", channel.getInt("archiveDays").toString())

    private fun rating(item: JSONObject) = item.getDouble("rating")

    private fun vodStream(movie: JSONObject) = JSONObject()
        .put("num", movies().indexOfFirst { it.getInt("id") == movie.getInt("id") } + 1)
        .put("name", movie.getString("name"))
        .put("stream_type", "movie")
        .put("stream_id", movie.getInt("id"))
        .put("stream_icon", imageUrl(movie, "poster"))
        .put("rating", rating(movie).toString())
        .put("rating_5based", rating(movie) / 2)
        .put("added", added(movie))
        .put("category_id", movie.getString("category"))
        .put("container_extension", movie.getString("container"))
        .put("year", movie.getString("year"))
        .put("trailer", movie.getString("trailer"))
        .put("custom_sid", "")
        .put("direct_source", "")

    private fun duration(minutes: Int) = "%02d:%02d:00".format(minutes / 60, minutes % 60)

    private fun vodInfo(movie: JSONObject): JSONObject {
        val minutes = movie.getInt("durationMinutes")
        val info = JSONObject()
            .put("name", movie.getString("name"))
            .put("movie_image", imageUrl(movie, "poster"))
            .put("cover_big", imageUrl(movie, "poster"))
            .put("backdrop_path", JSONArray(listOf(imageUrl(movie, "backdrop")).filter { it.isNotEmpty() }))
            .put("youtube_trailer", movie.getString("trailer"))
            .put("genre", movie.getString("genre"))
            .put("plot", movie.getString("plot"))
            .put("description", movie.getString("plot"))
            .put("cast", movie.getString("cast"))
            .put("director", movie.getString("director"))
            .put("rating", rating(movie).toString())
            .put("releasedate", movie.getString("releaseDate"))
            .put("duration_secs", minutes * 60)
            .put("duration", duration(minutes))
        val movieData = JSONObject()
            .put("stream_id", movie.getInt("id"))
            .put("name", movie.getString("name"))
            .put("added", added(movie))
            .put("category_id", movie.getString("category"))
            .put("container_extension", movie.getString("container"))
            .put("custom_sid", "")
            .put("direct_source", "")
        return JSONObject().put("info", info).put("movie_data", movieData)
    }

    private fun seriesFields(item: JSONObject) = JSONObject()
        .put("name", item.getString("name"))
        .put("cover", imageUrl(item, "poster"))
        .put("plot", item.getString("plot"))
        .put("cast", item.getString("cast"))
        .put("director", item.getString("director"))
        .put("genre", item.getString("genre"))
        .put("releaseDate", item.getString("releaseDate"))
        .put("last_modified", added(item, "modifiedDaysAgo"))
        .put("rating", rating(item).toString())
        .put("rating_5based", rating(item) / 2)
        .put("backdrop_path", JSONArray(listOf(imageUrl(item, "backdrop")).filter { it.isNotEmpty() }))
        .put("youtube_trailer", item.getString("trailer"))
        .put("episode_run_time", "")
        .put("category_id", item.getString("category"))

    private fun seriesItem(item: JSONObject) = seriesFields(item)
        .put("num", series().indexOfFirst { it.getInt("id") == item.getInt("id") } + 1)
        .put("series_id", item.getInt("id"))

    private fun seriesInfo(item: JSONObject): JSONObject {
        val seasons = objects(item.getJSONArray("seasons"))
        val episodes = JSONObject()
        seasons.forEach { season ->
            val number = season.getInt("number")
            episodes.put(number.toString(), JSONArray(objects(season.getJSONArray("episodes")).map { episode ->
                val minutes = episode.getInt("minutes")
                val id = episode.getInt("id").toString()
                JSONObject()
                    .put("id", id)
                    .put("", id)
                    .put("episode_num", episode.getInt("num"))
                    .put("title", episode.getString("title"))
                    .put("container_extension", "mp4")
                    .put("info", JSONObject()
                        .put("movie_image", imageUrl(item, "poster"))
                        .put("plot", episode.getString("plot"))
                        .put("duration_secs", minutes * 60)
                        .put("duration", duration(minutes))
                        .put("releasedate", ""))
                    .put("custom_sid", "")
                    .put("added", added(episode))
                    .put("season", number)
                    .put("direct_source", "")
            }))
        }
        val seasonList = JSONArray(seasons.map { season ->
            JSONObject()
                .put("air_date", "")
                .put("episode_count", season.getJSONArray("episodes").length())
                .put("id", item.getInt("id") * 100 + season.getInt("number"))
                .put("name", "Season ${season.getInt("number")}")
                .put("overview", season.getString("overview"))
                .put("season_number", season.getInt("number"))
                .put("cover", imageUrl(item, "poster"))
                .put("cover_big", imageUrl(item, "poster"))
        })
        return JSONObject().put("seasons", seasonList).put("info", seriesFields(item)).put("episodes", episodes)
    }

    // ---- guides

    private fun programs(channel: JSONObject, from: Long, to: Long): List<Program> {
        val slot = channel.getInt("slotMinutes") * 60L
        val shows = objects(channel.getJSONArray("shows"))
        // Programs fill fixed slots aligned to multiples of the slot length from the epoch. With
        // 30-minute slots (1800 s), a from of 5000 and a to of 9000 give indices 2 to 4, covering
        // 3600 to 9000. Each slot's show is its index modulo the number of shows, so a given time
        // always carries the same program.
        return (Math.floorDiv(from, slot) until Math.floorDiv(to + slot - 1, slot)).map { index ->
            val show = shows[Math.floorMod(index, shows.size.toLong()).toInt()]
            Program(channel, index * slot, (index + 1) * slot, show.getString("title"), show.getString("desc"))
        }
    }

    private fun listing(program: Program, now: Long): JSONObject {
        val id = "${program.channel.getInt("id")}${program.start}"
        return JSONObject()
            .put("id", id)
            .put("", id)
            .put("epg_id", program.channel.getInt("id").toString())
            .put("title", base64(program.title))
            .put("lang", "en")
            .put("start", localTime(program.start))
            .put("end", localTime(program.end))
            .put("description", base64(program.desc))
            .put("channel_id", program.channel.getString("epgId"))
            .put("start_timestamp", program.start.toString())
            .put("stop_timestamp", program.end.toString())
            .put("now_playing", if (program.start <= now && now < program.end) 1 else 0)
            .put("has_archive", if (program.end <= now && program.channel.getInt("archiveDays") > 0) 1 else 0)
    }

    private fun channel(streamId: String?) = channels().firstOrNull { it.getInt("id").toString() == streamId }

    private fun shortEpg(streamId: String?, limit: Int): JSONObject {
        val now = nowSeconds()
        val listings = channel(streamId)?.let { channel ->
            programs(channel, now, now + 2 * DAY).take(limit).map { listing(it, now) }
        }.orEmpty()
        return JSONObject().put("epg_listings", JSONArray(listings))
    }

    private fun dataTable(streamId: String?): JSONObject {
        val now = nowSeconds()
        val listings = channel(streamId)?.let { channel ->
            val days = channel.getInt("archiveDays").coerceAtLeast(1)
            programs(channel, now - days * DAY, now + 6 * HOUR).map { listing(it, now) }
        }.orEmpty()
        return JSONObject().put("epg_listings", JSONArray(listings))
    }

    private fun guideFor(exchange: HttpExchange, username: String?, password: String?) {
        if (!usable(account(username, password))) return send(exchange, 401, "text/plain", "unauthorized".toByteArray())
        val now = nowSeconds()
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"xtream-standin\">\n")
        val guided = channels().filter { it.getString("epgId").isNotEmpty() }
        guided.forEach { channel ->
            xml.append("<channel id=\"").append(escape(channel.getString("epgId"))).append("\"><display-name>")
                .append(escape(channel.getString("name"))).append("</display-name>")
            imageUrl(channel, "logo").takeIf { it.isNotEmpty() }?.let { xml.append("<icon src=\"").append(escape(it)).append("\"/>") }
            xml.append("</channel>\n")
        }
        guided.forEach { channel ->
            programs(channel, now - 2 * DAY, now + 2 * DAY).forEach { program ->
                xml.append("<programme start=\"").append(xmlTvTime(program.start)).append("\" stop=\"")
                    .append(xmlTvTime(program.end)).append("\" channel=\"").append(escape(channel.getString("epgId")))
                    .append("\"><title lang=\"en\">").append(escape(program.title)).append("</title><desc lang=\"en\">")
                    .append(escape(program.desc)).append("</desc></programme>\n")
            }
        }
        xml.append("</tv>\n")
        send(exchange, 200, "application/xml", xml.toString().toByteArray())
    }

    // ---- streams and images

    private fun stream(exchange: HttpExchange, parts: List<String>) {
        // live|movie|series/{user}/{pass}/{id}.{ext}; timeshift/{user}/{pass}/{minutes}/{start}/{id}
        if (!usable(account(parts[1], parts[2]))) return send(exchange, 403, "text/plain", "forbidden".toByteArray())
        val id = parts.last().substringBefore('.')
        val known = when (parts[0]) {
            "live", "timeshift" -> channel(id) != null
            "movie" -> movies().any { it.getInt("id").toString() == id }
            else -> series().any { item ->
                objects(item.getJSONArray("seasons")).any { season ->
                    objects(season.getJSONArray("episodes")).any { it.getInt("id").toString() == id }
                }
            }
        }
        // The minutes and start parts of a timeshift URL are never read; only their presence is
        // checked.
        if (!known || (parts[0] == "timeshift" && parts.size < 6)) return send(exchange, 404, "text/plain", "not found".toByteArray())
        send(exchange, 200, "audio/wav", tone(id.toInt()))
    }

    /** One second of a 16-bit mono 8 kHz sine tone whose pitch follows the stream id. */
    private fun tone(id: Int): ByteArray {
        val rate = 8000
        val samples = rate
        val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        buffer.put("data".toByteArray()).putInt(samples * 2)
        val pitch = 220.0 + (id % 40) * 11.0
        for (index in 0 until samples) buffer.putShort((sin(2 * PI * pitch * index / rate) * 8000).toInt().toShort())
        return buffer.array()
    }

    private fun image(exchange: HttpExchange, kind: String, file: String) {
        val (width, height) = when (kind) {
            "logo" -> 128 to 128
            "poster" -> 200 to 300
            "backdrop" -> 480 to 270
            else -> return send(exchange, 404, "text/plain", "not found".toByteArray())
        }
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        // The colour follows the file name without its extension, so an item's image is the same
        // on every request; the darker band covers the bottom third.
        val hue = (file.substringBefore('.').hashCode() and 0xff) / 255f
        graphics.color = Color.getHSBColor(hue, 0.55f, 0.8f)
        graphics.fillRect(0, 0, width, height)
        graphics.color = Color.getHSBColor(hue, 0.55f, 0.45f)
        graphics.fillRect(0, height * 2 / 3, width, height / 3)
        graphics.dispose()
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        send(exchange, 200, "image/png", bytes)
    }

    // ---- plumbing

    private fun json(exchange: HttpExchange, body: Any) =
        send(exchange, 200, "application/json", body.toString().toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        // Audio and images go out as they are. Other replies are gzipped when Accept-Encoding
        // names gzip, and the length sent is that of the compressed bytes.
        val gzip = exchange.requestHeaders.getFirst("Accept-Encoding").orEmpty().contains("gzip") && !type.startsWith("audio") && !type.startsWith("image")
        val payload = if (gzip) ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(body) } }.toByteArray() else body
        exchange.responseHeaders.add("Content-Type", type)
        if (gzip) exchange.responseHeaders.add("Content-Encoding", "gzip")
        exchange.sendResponseHeaders(status, payload.size.toLong())
        exchange.responseBody.use { it.write(payload) }
    }

    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    private fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    private fun localTime(epochSeconds: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(epochSeconds * 1000))

    private fun xmlTvTime(epochSeconds: Long): String =
        SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(epochSeconds * 1000)) + " +0000"

    private fun escape(text: String) =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    companion object {
        private const val HOUR = 3600L
        private const val DAY = 24 * HOUR

        /** Serves the stand-in until the process ends: `main [port]` (default 8089). */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = XtreamServerStandIn().start(args.firstOrNull()?.toInt() ?: 8089)
            println("Xtream stand-in at ${standIn.baseUrl} (accounts: see xtream-standin/catalog.json)")
        }
    }
}
