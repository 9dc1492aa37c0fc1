/*
 * Fetches live, movie and series lists, details, guides and catch-up schedules from a provider's
 * player_api.php API and from XMLTV feeds, and builds playback URLs. Public suspend methods switch
 * to Dispatchers.IO, build a URL from the normalized server and URL-encoded credentials, fetch it
 * (mostly through helpers allowing one retry), parse it, and turn caught failures into Error
 * results with user-facing messages. Large lists are streamed through JsonReader, while other
 * bodies are parsed whole with org.json. XMLTV feeds go through one pull-parser pass that matches
 * guide ids to catalog channels, applies a time window and per-channel cap, and reports programmes
 * by callback.
 */
package com.elvimex.tv.data.xtream

import android.os.SystemClock
import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import android.util.Xml
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * Holds no account state of its own: every call takes the credentials it needs, and the one
 * instance field, catalogRequests, is keyed by values that include those credentials.
 */
class XtreamClient {
    /**
     * Checks an account with a single call to the bare endpoint, which has no action parameter and
     * is read for its user_info block. Input problems return INVALID_URL before any network use.
     * timeoutMs serves as both the connect and the read timeout. UnknownHostException and
     * SocketTimeoutException are IOException subclasses, so their catches must stay above the
     * IOException catch to keep their own messages. The last catch turns JSON or URI errors into
     * UNSUPPORTED_RESPONSE.
     */
    suspend fun testConnection(
        credentials: XtreamCredentials,
        timeoutMs: Int = CONNECT_TIMEOUT_MS
    ): XtreamConnectionTestResult = withContext(Dispatchers.IO) {
        // validate returns null for usable input and otherwise the message to show, which becomes
        // the error text here.
        validate(credentials)?.let {
            return@withContext XtreamConnectionTestResult.Error(
                XtreamConnectionFailure.INVALID_URL, it
            )
        }
        try {
            val endpoint = endpoint(credentials)
            val accountJson = requestAccountTest(endpoint, timeoutMs)
            parseConnectionResponse(accountJson)
        } catch (error: CancellationException) {
            // Rethrown so the coroutine actually cancels; without this catch the general Exception
            // branch below would turn cancellation into an UNSUPPORTED_RESPONSE error.
            throw error
        } catch (_: UnknownHostException) {
            XtreamConnectionTestResult.Error(
                XtreamConnectionFailure.SERVER_UNREACHABLE,
                "Server cannot be reached. Check the URL."
            )
        } catch (_: SocketTimeoutException) {
            XtreamConnectionTestResult.Error(
                XtreamConnectionFailure.SERVER_UNREACHABLE,
                "The server took too long to respond."
            )
        } catch (_: IOException) {
            XtreamConnectionTestResult.Error(
                XtreamConnectionFailure.SERVER_UNREACHABLE,
                "Server cannot be reached. Try again."
            )
        } catch (_: Exception) {
            XtreamConnectionTestResult.Error(
                XtreamConnectionFailure.UNSUPPORTED_RESPONSE,
                "The server returned an unsupported response."
            )
        }
    }

    /**
     * Classifies a user_info body without throwing. nowEpochSeconds defaults to the current
     * wall-clock second. Expiry is checked before auth, so an account that is both expired and
     * authorized reports SUBSCRIPTION_EXPIRED. An exp_date that is missing, non-numeric or not
     * positive means no expiry. With now 1000, exp_date "1000" counts as expired because the test
     * is <=, while "1001" yields Success(1001).
     */
    internal fun parseConnectionResponse(
        body: String,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000L
    ): XtreamConnectionTestResult {
        // A body that is not a JSON object, or has no user_info object, is caught by runCatching
        // and reported as an unsupported response rather than a login failure.
        val userInfo = runCatching {
            JSONObject(body).optJSONObject("user_info")
        }.getOrNull() ?: return XtreamConnectionTestResult.Error(
            XtreamConnectionFailure.UNSUPPORTED_RESPONSE,
            "The server returned an unsupported response."
        )
        // Only a numeric 1 (1.0 too, through toInt) or the exact string "1" counts as authorized;
        // JSON true is a Boolean, not a Number, so it falls to false.
        val auth = when (val rawAuth = userInfo.opt("auth")) {
            is Number -> rawAuth.toInt() == 1
            is String -> rawAuth == "1"
            else -> false
        }
        // optString yields an empty string for a missing status, so a missing status blocks
        // nothing; only the listed words change the outcome, compared case-insensitively.
        val status = userInfo.optString("status")
        val expiry = userInfo.optString("exp_date").toLongOrNull()
        return when {
            status.equals("Expired", ignoreCase = true) || (
                expiry != null && expiry > 0L && expiry <= nowEpochSeconds
            ) -> XtreamConnectionTestResult.Error(
                XtreamConnectionFailure.SUBSCRIPTION_EXPIRED,
                "This playlist subscription has expired."
            )
            // The expiry returned with Success may be null when the provider sent no usable
            // exp_date.
            auth &&
                !status.equals("Banned", ignoreCase = true) &&
                !status.equals("Disabled", ignoreCase = true) ->
                XtreamConnectionTestResult.Success(expiry)
            else -> XtreamConnectionTestResult.Error(
                XtreamConnectionFailure.AUTHENTICATION_FAILED,
                "Invalid username or password."
            )
        }
    }

    /**
     * Loads the live catalog in three sequential requests: the account check, the category list,
     * then the streamed channel list. When accountAlreadyValidated is true the account call is
     * skipped and the stored expiry is reused. Account and empty-playlist outcomes travel as
     * private exceptions and are mapped in the catch chain below. The returned session copies the
     * credentials with the expiry just read, so callers get the updated value.
     */
    suspend fun loadCatalog(
        credentials: XtreamCredentials,
        accountAlreadyValidated: Boolean = false
    ): XtreamLoadResult = withContext(Dispatchers.IO) {
        // Invalid input is returned as an error message with no failure kind and without touching
        // the network.
        validate(credentials)?.let { return@withContext XtreamLoadResult.Error(it) }
        try {
            val endpoint = endpoint(credentials)
            val expiry = if (accountAlreadyValidated) {
                credentials.expirationEpochSeconds
            } else {
                // validateAccount throws ExpiredSubscriptionException or
                // InvalidCredentialsException, which the catches below turn into their specific
                // failure kinds.
                validateAccount(request(endpoint, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS, "live_account"))
            }
            val categories = parseCategories(
                request(
                    "$endpoint&action=get_live_categories",
                    CONNECT_TIMEOUT_MS,
                    READ_TIMEOUT_MS,
                    "live_categories"
                )
            )
            // requestChannels throws EmptyPlaylistException when no usable channel remains, while
            // an empty category list alone does not fail the load.
            val channels = requestChannels("$endpoint&action=get_live_streams")
            XtreamLoadResult.Success(
                XtreamSession(
                    credentials.copy(expirationEpochSeconds = expiry),
                    XtreamCatalog(categories, channels)
                )
            )
        } catch (_: UnknownHostException) {
            // The private exceptions extend Exception and the named network exceptions extend
            // IOException, so all of them must be caught before the IOException and Exception
            // branches to keep their own messages.
            XtreamLoadResult.Error(
                "Server not found. Check the server address.",
                XtreamConnectionFailure.SERVER_UNREACHABLE
            )
        } catch (_: SocketTimeoutException) {
            XtreamLoadResult.Error(
                "The server took too long to respond.",
                XtreamConnectionFailure.SERVER_UNREACHABLE
            )
        } catch (_: SecurityException) {
            XtreamLoadResult.Error("This server address is not allowed on this device.")
        } catch (_: InvalidCredentialsException) {
            XtreamLoadResult.Error(
                "Login failed. Check your Xtream username and password.",
                XtreamConnectionFailure.AUTHENTICATION_FAILED
            )
        } catch (_: ExpiredSubscriptionException) {
            XtreamLoadResult.Error(
                "This playlist subscription has expired.",
                XtreamConnectionFailure.SUBSCRIPTION_EXPIRED
            )
        } catch (_: EmptyPlaylistException) {
            XtreamLoadResult.Error("No live categories or channels were found.")
        } catch (_: IOException) {
            XtreamLoadResult.Error(
                "Could not reach the playlist server. Try again.",
                XtreamConnectionFailure.SERVER_UNREACHABLE
            )
        } catch (_: Exception) {
            // JSONException from validateAccount or parseCategories, and IllegalStateException
            // from JsonReader when the channel body is not an array of objects, land here;
            // JsonReader's MalformedJsonException is an IOException and gets the unreachable
            // message instead.
            XtreamLoadResult.Error("The playlist response was not recognized.")
        }
    }

    /**
     * Shared by loadMovies and loadSeries. Its keys are LibraryRequestKey values, whose library
     * field differs between the two, so a movie request and a series request for the same account
     * never share a key.
     */
    private val catalogRequests = CatalogRequestCoalescer()

    /**
     * The key uses the raw serverUrl, username and password, not their normalized forms, so inputs
     * that differ only by whitespace or a missing scheme produce different keys.
     */
    suspend fun loadMovies(credentials: XtreamCredentials): XtreamMoviesResult {
        val key = LibraryRequestKey(credentials.serverUrl, credentials.username, credentials.password, "movies")
        return catalogRequests.run(key) { loadMoviesWithCompletenessCheck { loadMoviesOnce(credentials) } }
    }

    /**
     * One attempt at the movie library: categories first, then the streamed movie list. validate
     * is not called here, so blank input fails during the request and is reported through the
     * catches below.
     */
    internal suspend fun loadMoviesOnce(credentials: XtreamCredentials): XtreamMoviesResult =
        withContext(Dispatchers.IO) {
            try {
                val endpoint = endpoint(credentials)
                // The stage name movie_categories also makes requestOnce bypass caches, so
                // renaming it changes request behaviour, not only log output.
                val categories = parseCategories(
                    request("$endpoint&action=get_vod_categories", CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS, "movie_categories")
                )
                XtreamMoviesResult.Success(
                    XtreamMovieCatalog(categories, requestMovies("$endpoint&action=get_vod_streams"))
                )
            } catch (_: UnknownHostException) {
                XtreamMoviesResult.Error(
                    "The movie library server cannot be reached.",
                    XtreamConnectionFailure.SERVER_UNREACHABLE
                )
            } catch (_: SocketTimeoutException) {
                XtreamMoviesResult.Error(
                    "The movie library took too long to respond.",
                    XtreamConnectionFailure.SERVER_UNREACHABLE
                )
            } catch (_: IOException) {
                XtreamMoviesResult.Error(
                    "The movie library server cannot be reached.",
                    XtreamConnectionFailure.SERVER_UNREACHABLE
                )
            } catch (_: Exception) {
                XtreamMoviesResult.Error("The movie library is unavailable from this provider.")
            }
        }

    /**
     * Makes one get_vod_info call for the id; any failure other than cancellation, whether
     * network, HTTP status or a body that is not a JSON object, becomes the same generic Error.
     */
    suspend fun loadMovieDetails(
        credentials: XtreamCredentials,
        movieId: Int
    ): XtreamMovieDetailsResult = withContext(Dispatchers.IO) {
        try {
            val response = request(
                "${endpoint(credentials)}&action=get_vod_info&vod_id=$movieId",
                CONNECT_TIMEOUT_MS,
                READ_TIMEOUT_MS,
                "movie_details"
            )
            // parseMovieDetails fills every missing field with a default, so only a body that is
            // not a JSON object makes it fail.
            XtreamMovieDetailsResult.Success(parseMovieDetails(movieId, response))
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            XtreamMovieDetailsResult.Error("Movie details are unavailable.")
        }
    }

    /**
     * Same flow as loadMovies with the series library key; the wrapped single attempt is
     * loadSeriesOnce.
     */
    suspend fun loadSeries(credentials: XtreamCredentials): XtreamSeriesResult {
        val key = LibraryRequestKey(credentials.serverUrl, credentials.username, credentials.password, "series")
        return catalogRequests.run(key) { loadSeriesWithCompletenessCheck { loadSeriesOnce(credentials) } }
    }

    /**
     * One attempt at the series library: categories, then the streamed series list, with the same
     * exception mapping as loadMoviesOnce. An empty series list is still a Success.
     */
    internal suspend fun loadSeriesOnce(credentials: XtreamCredentials): XtreamSeriesResult =
        withContext(Dispatchers.IO) {
            try {
                val endpoint = endpoint(credentials)
                val categories = parseCategories(
                    request("$endpoint&action=get_series_categories", CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS, "series_categories")
                )
                XtreamSeriesResult.Success(XtreamSeriesCatalog(categories, requestSeries("$endpoint&action=get_series")))
            } catch (_: UnknownHostException) {
                XtreamSeriesResult.Error(
                    "The series library server cannot be reached.",
                    XtreamConnectionFailure.SERVER_UNREACHABLE
                )
            } catch (_: SocketTimeoutException) {
                XtreamSeriesResult.Error(
                    "The series library took too long to respond.",
                    XtreamConnectionFailure.SERVER_UNREACHABLE
                )
            } catch (_: IOException) {
                XtreamSeriesResult.Error(
                    "The series library server cannot be reached.",
                    XtreamConnectionFailure.SERVER_UNREACHABLE
                )
            } catch (_: Exception) {
                XtreamSeriesResult.Error("The series library is unavailable from this provider.")
            }
        }

    /**
     * Fetches get_series_info, making a second call only when the first was parsed into the
     * missing-episodes error. A network or parse failure on the first call returns at once without
     * that second call, though request itself may already have retried once. The pause uses delay,
     * so cancelling the caller during the wait stops it instead of blocking the thread.
     */
    suspend fun loadSeriesDetails(
        credentials: XtreamCredentials,
        seriesId: Int
    ): XtreamSeriesDetailsResult = withContext(Dispatchers.IO) {
        val firstAttempt = try {
            val response = request(
                "${endpoint(credentials)}&action=get_series_info&series_id=$seriesId",
                CONNECT_TIMEOUT_MS,
                READ_TIMEOUT_MS,
                "series_details"
            )
            parseSeriesDetailsResponse(seriesId, response)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return@withContext XtreamSeriesDetailsResult.Error("Seasons and episodes are unavailable for this series.")
        }
        // Detection compares the message with SERIES_EPISODES_MISSING_MESSAGE, so an Error with
        // any other message, such as the generic unparsable-body one, is returned as it is.
        if (!firstAttempt.isMissingProviderEpisodes()) return@withContext firstAttempt

        // Ask once more after a short pause when the provider returned no episodes.
        delay(SERIES_DETAILS_EMPTY_RETRY_DELAY_MS)
        try {
            // The stage label differs from the first call only so the log separates the two
            // attempts.
            val response = request(
                "${endpoint(credentials)}&action=get_series_info&series_id=$seriesId",
                CONNECT_TIMEOUT_MS,
                READ_TIMEOUT_MS,
                "series_details_empty_retry"
            )
            // Whatever the second parse gives, success or either error, is returned without
            // further attempts.
            parseSeriesDetailsResponse(seriesId, response)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            XtreamSeriesDetailsResult.Error("Seasons and episodes are unavailable for this series.")
        }
    }

    /**
     * Fetches a short guide per channel, one get_short_epg request each, in batches of
     * MAX_EPG_CHANNELS_PER_REQUEST that run concurrently within a batch and one batch after
     * another. For 20 channels that is batches of 6, 6, 6 and 2, so four rounds. A failed request
     * adds to failedRequestCount; a successful one with no programmes is left out of the map. The
     * result always reports channels.size as the number attempted.
     */
    suspend fun loadShortEpg(
        credentials: XtreamCredentials,
        channels: List<XtreamChannel>
    ): XtreamEpgResult = withContext(Dispatchers.IO) {
        val programsByChannel = mutableMapOf<Int, List<XtreamProgram>>()
        var failedRequestCount = 0
        // Built once and reused; each channel only appends its stream_id, and the limit caps
        // listings per channel at EPG_PROGRAM_LIMIT.
        val endpoint = "${endpoint(credentials)}&action=get_short_epg&limit=$EPG_PROGRAM_LIMIT"
        // An empty channel list makes no requests and returns Success with an empty map and zero
        // counts. The map and counter are only touched after awaitAll returns, on this coroutine,
        // so the concurrent requests never write to them.
        channels.chunked(MAX_EPG_CHANNELS_PER_REQUEST).forEach { batch ->
            coroutineScope {
                batch.map { channel ->
                    async(Dispatchers.IO) {
                        try {
                            val response = request(
                                "$endpoint&stream_id=${channel.id}",
                                CONNECT_TIMEOUT_MS,
                                EPG_READ_TIMEOUT_MS,
                                "short_epg"
                            )
                            // request may pause with SystemClock.sleep before its retry, which
                            // holds the IO thread of this async block during the pause.
                            channel.id to parseShortEpg(channel.id, response)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            // Returning null marks a failed request, which is how it is told apart
                            // from a successful request that yielded an empty list.
                            null
                        }
                    }
                }.awaitAll()
            }.forEach { result ->
                if (result == null) {
                    failedRequestCount += 1
                } else if (result.second.isNotEmpty()) {
                    programsByChannel[result.first] = result.second
                }
            }
        }
        XtreamEpgResult.Success(programsByChannel, failedRequestCount, channels.size)
    }

    // Hands the short guide of these channels to onPrograms, when the provider returned any.
    internal suspend fun getShortEpg(
        credentials: XtreamCredentials,
        channels: List<XtreamChannel>,
        onPrograms: (List<XtreamProgram>) -> Unit
    ) {
        val result = loadShortEpg(credentials, channels)
        if (result is XtreamEpgResult.Success) {
            result.programsByChannel.values.flatten().takeIf { it.isNotEmpty() }?.let(onPrograms)
        }
    }

    /**
     * Returns an empty Success without any request when the channel has no archive or a
     * non-positive archive length. Otherwise one get_simple_data_table call is made and parsed
     * into catch-up entries; any non-cancellation failure becomes one generic Error.
     */
    suspend fun loadCatchupSchedule(
        credentials: XtreamCredentials,
        channel: XtreamChannel
    ): XtreamCatchupResult = withContext(Dispatchers.IO) {
        if (!channel.catchupEnabled || channel.catchupDays <= 0) {
            return@withContext XtreamCatchupResult.Success(emptyList())
        }
        try {
            val response = request(
                "${endpoint(credentials)}&action=get_simple_data_table&stream_id=${channel.id}",
                CONNECT_TIMEOUT_MS,
                EPG_READ_TIMEOUT_MS,
                "catchup_schedule"
            )
            XtreamCatchupResult.Success(
                parseCatchupSchedule(channel.id, response).filter { it.channelId == channel.id }
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            XtreamCatchupResult.Error("Catch-up schedule could not be loaded.")
        }
    }

    /**
     * Downloads a whole XMLTV document and returns every matched programme in memory, grouped by
     * channel. The source comes from epgEndpoint according to epgSourceMode, and EXTERNAL mode
     * turns on the matcher-based channel resolution in the parser. This path opens the connection
     * directly, so it makes no retry. Only the mode, host, status, counts and timing are logged.
     */
    suspend fun loadXmlTvEpg(
        credentials: XtreamCredentials,
        channels: List<XtreamChannel>
    ): XtreamEpgResult = withContext(Dispatchers.IO) {
        try {
            val mode = credentials.epgSourceMode
            val endpoint = epgEndpoint(credentials)
            val startedAt = SystemClock.elapsedRealtime()
            // The read timeout is the 90-second EPG value, while the connect timeout keeps
            // openConnection's default.
            val connection = openConnection(endpoint, EPG_READ_TIMEOUT_MS)
            try {
                val responseCode = connection.responseCode
                val host = connection.url.host
                Log.d(
                    EPG_IMPORT_LOG_TAG,
                    "XMLTV response mode=$mode host=$host status=$responseCode"
                )
                // A non-2xx status is thrown as HttpStatusException, an IOException, so the user
                // sees the unreachable message below.
                if (responseCode !in 200..299) throw HttpStatusException(responseCode)
                // decodedXmlTvInput adds gzip decoding when needed, and use closes the stream even
                // when parsing throws.
                val parsed = decodedXmlTvInput(connection).use { input ->
                    parseXmlTvWithMatchCounts(
                        channels,
                        input,
                        allowDisplayNameFallbackForIdentifiedChannels = mode == EpgSourceMode.EXTERNAL
                    )
                }
                val programCount = parsed.programsByChannel.values.sumOf { it.size }
                Log.i(
                    EPG_IMPORT_LOG_TAG,
                    "Loaded ${parsed.matchedChannelCount} channels / $programCount programmes from $host"
                )
                Log.d(
                    EPG_IMPORT_LOG_TAG,
                    "XMLTV complete mode=$mode host=$host channels=${parsed.matchedChannelCount} " +
                        "programs=$programCount durationMs=${SystemClock.elapsedRealtime() - startedAt}"
                )
                parsed
            } finally {
                // Runs whether parsing succeeded or threw, after the stream above has been closed.
                connection.disconnect()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: IOException) {
            XtreamEpgResult.Error(
                "The EPG source could not be reached. Try again later.",
                XtreamConnectionFailure.SERVER_UNREACHABLE
            )
        } catch (_: SecurityException) {
            XtreamEpgResult.Error("This EPG URL is not allowed on this device.")
        } catch (_: Exception) {
            XtreamEpgResult.Error("The EPG response was not recognized.")
        }
    }

    /**
     * Same download and matching as loadXmlTvEpg, but programmes are not kept: they are passed to
     * onBatch in copies of up to XMLTV_DATABASE_BATCH_SIZE, on this IO thread and in guide order,
     * so memory does not grow with the guide. A guide with 5000 accepted programmes gives batches
     * of 2048, 2048 and 904, the last from the final flush. The Success result carries an empty
     * map and only counts, coverage and diagnostics.
     */
    suspend fun streamXmlTvEpg(
        credentials: XtreamCredentials,
        channels: List<XtreamChannel>,
        onBatch: (List<XtreamProgram>) -> Unit
    ): XtreamEpgResult = withContext(Dispatchers.IO) {
        try {
            val mode = credentials.epgSourceMode
            val endpoint = epgEndpoint(credentials)
            val startedAt = SystemClock.elapsedRealtime()
            val connection = openConnection(endpoint, EPG_READ_TIMEOUT_MS)
            try {
                val responseCode = connection.responseCode
                val host = connection.url.host
                Log.d(EPG_IMPORT_LOG_TAG, "XMLTV response mode=$mode host=$host status=$responseCode")
                if (responseCode !in 200..299) throw HttpStatusException(responseCode)
                decodedXmlTvInput(connection).use { input ->
                    val batch = ArrayList<XtreamProgram>(XMLTV_DATABASE_BATCH_SIZE)
                    val matchedChannelIds = mutableSetOf<Int>()
                    val displayNameMatchedChannelIds = mutableSetOf<Int>()
                    val programLimitedChannelIds = mutableSetOf<Int>()
                    var programCount = 0
                    var earliestProgramStart: Long? = null
                    var latestProgramEnd: Long? = null
                    // Passes a copy because batch is cleared and refilled right after, so a caller
                    // keeping the list must not see it change.
                    fun flush() {
                        if (batch.isEmpty()) return
                        onBatch(ArrayList(batch))
                        batch.clear()
                    }

                    val diagnostics = parseXmlTvPrograms(
                        channels,
                        input,
                        allowDisplayNameFallbackForIdentifiedChannels = mode == EpgSourceMode.EXTERNAL,
                        onChannelMatched = { channelId, displayNameMatch ->
                            if (displayNameMatch) {
                                // A channel already matched directly is never added back to the
                                // display-name set, and a later direct match removes it, so for
                                // example a channel first matched by name and later by id ends up
                                // counted only as a direct match.
                                if (channelId !in matchedChannelIds) displayNameMatchedChannelIds += channelId
                            } else {
                                matchedChannelIds += channelId
                                displayNameMatchedChannelIds -= channelId
                            }
                        },
                        onChannelProgramLimitReached = { programLimitedChannelIds += it }
                    ) { program ->
                        batch += program
                        programCount += 1
                        // Running minimum start and maximum end over accepted programmes; both
                        // stay null when nothing is accepted, which leaves the coverage fields
                        // null.
                        earliestProgramStart = earliestProgramStart?.let { minOf(it, program.startEpochSeconds) }
                            ?: program.startEpochSeconds
                        latestProgramEnd = latestProgramEnd?.let { maxOf(it, program.endEpochSeconds) }
                            ?: program.endEpochSeconds
                        // Flushing at the threshold, rather than after each programme, bounds both
                        // the callback count and the memory held between calls.
                        if (batch.size >= XMLTV_DATABASE_BATCH_SIZE) flush()
                    }
                    // Sends the remainder smaller than a full batch; flush returns early when
                    // nothing is left.
                    flush()
                    Log.i(
                        EPG_IMPORT_LOG_TAG,
                        "Loaded ${matchedChannelIds.size} channels / $programCount programmes from $host"
                    )
                    Log.d(
                        EPG_IMPORT_LOG_TAG,
                        "XMLTV complete mode=$mode host=$host channels=${matchedChannelIds.size} " +
                            "programs=$programCount durationMs=${SystemClock.elapsedRealtime() - startedAt}"
                    )
                    XtreamEpgResult.Success(
                        programsByChannel = emptyMap(),
                        matchedChannelCount = matchedChannelIds.size,
                        programCount = programCount,
                        displayNameMatchedChannelCount = displayNameMatchedChannelIds.size,
                        coverageStartEpochSeconds = earliestProgramStart,
                        coverageEndEpochSeconds = latestProgramEnd,
                        cappedChannelCount = programLimitedChannelIds.size,
                        declaredGuideChannelCount = diagnostics.declaredGuideChannelCount,
                        qualifyingGuideChannelCount = diagnostics.qualifyingGuideChannelCount,
                        unmatchedQualifyingGuideChannelCount = diagnostics.unmatchedQualifyingGuideChannelCount,
                        undeclaredQualifyingGuideChannelCount = diagnostics.undeclaredQualifyingGuideChannelCount,
                        multiTargetGuideChannelCount = diagnostics.multiTargetGuideChannelCount
                    )
                }
            } finally {
                connection.disconnect()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: IOException) {
            XtreamEpgResult.Error("The EPG source could not be reached. Try again later.", XtreamConnectionFailure.SERVER_UNREACHABLE)
        } catch (_: SecurityException) {
            XtreamEpgResult.Error("This EPG URL is not allowed on this device.")
        } catch (_: Exception) {
            XtreamEpgResult.Error("The EPG response was not recognized.")
        }
    }

    /**
     * Builds a path-style URL with the credentials as path segments. encodePathSegment turns
     * spaces into %20, since a '+' in a path would be read literally, so a username "a b" appears
     * as "a%20b". The username is trimmed but the password is not, matching how endpoint builds
     * the API URL.
     */
    fun liveStreamUrl(credentials: XtreamCredentials, channel: XtreamChannel): String {
        val server = normalizeServer(credentials.serverUrl).trimEnd('/')
        val username = encodePathSegment(credentials.username.trim())
        val password = encodePathSegment(credentials.password)
        val extension = channel.containerExtension.takeIf { it.matches(Regex("")) }.orEmpty()
        return "$server/live/$username/$password/${channel.id}.$extension"
    }

    /**
     * Same construction as liveStreamUrl with the movie path segment and the movie id.
     */
    fun movieStreamUrl(credentials: XtreamCredentials, movie: XtreamMovie): String {
        val server = normalizeServer(credentials.serverUrl).trimEnd('/')
        val username = encodePathSegment(credentials.username.trim())
        val password = encodePathSegment(credentials.password)
        val extension = movie.containerExtension.takeIf { it.matches(Regex("")) }.orEmpty()
        return "$server/movie/$username/$password/${movie.id}.$extension"
    }

    /**
     * Same construction as liveStreamUrl with the series path segment and the episode id.
     */
    fun seriesStreamUrl(credentials: XtreamCredentials, episode: XtreamEpisode): String {
        val server = normalizeServer(credentials.serverUrl).trimEnd('/')
        val username = encodePathSegment(credentials.username.trim())
        val password = encodePathSegment(credentials.password)
        val extension = episode.containerExtension.takeIf { it.matches(Regex("")) }.orEmpty()
        return "$server/series/$username/$password/${episode.id}.$extension"
    }

    /**
     * Builds a timeshift URL whose duration is in whole minutes. The length is first raised to at
     * least 60 seconds, rounded up to minutes, then two minutes are added. A 1800-second programme
     * gives (1800 + 59) / 60 = 30, plus 2, so 32; one of 61 seconds gives 2 + 2 = 4; one of 10
     * seconds, or one whose end precedes its start, is raised to 60 and gives 1 + 2 = 3.
     */
    fun catchupStreamUrl(
        credentials: XtreamCredentials,
        channel: XtreamChannel,
        program: XtreamCatchupProgram
    ): String {
        val server = normalizeServer(credentials.serverUrl).trimEnd('/')
        val username = encodePathSegment(credentials.username.trim())
        val password = encodePathSegment(credentials.password)
        val duration = ((maxOf(program.endEpochSeconds - program.startEpochSeconds, 60L) + 59L) / 60L + 2L)
            .coerceAtLeast(3L)
        val startDate = program.providerStartToken
            .takeIf { it.matches(Regex("")) }
            ?: throw IllegalArgumentException("Invalid catch-up start token")
        return "$server/timeshift/$username/$password/$duration/$startDate/${channel.id}"
    }

    private fun validate(credentials: XtreamCredentials): String? {
        if (credentials.serverUrl.isBlank()) return "Enter the server address."
        if (credentials.username.isBlank()) return "Enter the username."
        if (credentials.password.isBlank()) return "Enter the password."
        val url = runCatching { URI(normalizeServer(credentials.serverUrl)) }.getOrNull()
            ?: return "Enter a valid server address."
        return if (url.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") && !url.host.isNullOrBlank()) null
        else "Use a valid HTTP or HTTPS server address."
    }

    /**
     * Query-string form: URLEncoder turns spaces into '+', which query parsing reads as a space.
     * Every API call appends "&action=..." to this string, so it must always end inside the query.
     */
    private fun endpoint(credentials: XtreamCredentials): String {
        val server = normalizeServer(credentials.serverUrl).trimEnd('/')
        val username = encode(credentials.username.trim())
        val password = encode(credentials.password)
        return "$server/player_api.php?username=$username&password=$password"
    }

    private fun xmlTvEndpoint(credentials: XtreamCredentials): String {
        val server = normalizeServer(credentials.serverUrl).trimEnd('/')
        val username = encode(credentials.username.trim())
        val password = encode(credentials.password)
        return "$server$username&password=$password"
    }

    /**
     * EXTERNAL mode needs a trimmed http or https URL; a missing or invalid one throws
     * IOException, so callers report it with the unreachable message rather than a separate one.
     */
    private fun epgEndpoint(credentials: XtreamCredentials): String = when (credentials.epgSourceMode) {
        EpgSourceMode.PROVIDER -> xmlTvEndpoint(credentials)
        EpgSourceMode.EXTERNAL -> credentials.externalEpgUrl?.trim()
            ?.takeIf { isValidHttpUrl(it) }
            ?: throw IOException("A valid external EPG URL is required.")
    }

    private fun isValidHttpUrl(value: String): Boolean = runCatching {
        val url = URI(value)
        url.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") && !url.host.isNullOrBlank()
    }.getOrDefault(false)

    /**
     * Detects gzip either from the Content-Encoding header or from the two magic bytes 0x1F 0x8B
     * at the start of the body, so a compressed body served without that header is still decoded.
     * mark(2) lets both peeked bytes be pushed back by reset. On an empty body read returns -1, so
     * the plain stream is returned.
     */
    private fun decodedXmlTvInput(connection: HttpURLConnection): InputStream {
        val input = BufferedInputStream(connection.inputStream)
        input.mark(2)
        val first = input.read()
        val second = input.read()
        input.reset()
        return if (
            connection.contentEncoding.equals("gzip", ignoreCase = true) ||
            (first == 0x1F && second == 0x8B)
        ) GZIPInputStream(input) else input
    }

    private fun normalizeServer(value: String): String {
        val trimmed = value.trim()
        return if (trimmed.startsWith("http://", true) || trimmed.startsWith("https://", true)) {
            trimmed
        } else {
            "http://$trimmed"
        }
    }

    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    private fun encodePathSegment(value: String): String =
        encode(value).replace("+", "%20")

    /**
     * Performs up to NETWORK_ATTEMPTS tries, retrying only IOExceptions that isTransient accepts,
     * with a blocking NETWORK_RETRY_DELAY_MS pause between them and one log line per attempt.
     * Anything other than IOException propagates at once. A 503 followed by another 503 is retried
     * once and then thrown; a 404 is thrown after the first attempt.
     */
    private fun request(
        url: String,
        connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = READ_TIMEOUT_MS,
        stage: String = "api"
    ): String {
        var attempt = 1
        while (true) {
            val startedAt = SystemClock.elapsedRealtime()
            try {
                val response = requestOnce(url, connectTimeoutMs, readTimeoutMs, stage)
                Log.d(
                    NETWORK_LOG_TAG,
                    "stage=$stage attempt=$attempt result=success durationMs=${SystemClock.elapsedRealtime() - startedAt}"
                )
                return response
            } catch (error: IOException) {
                val retry = attempt < NETWORK_ATTEMPTS && error.isTransient()
                Log.w(
                    NETWORK_LOG_TAG,
                    "stage=$stage attempt=$attempt result=${if (retry) "retry" else "failed"} " +
                        "durationMs=${SystemClock.elapsedRealtime() - startedAt} error=${error::class.java.simpleName}"
                )
                if (!retry) throw error
                SystemClock.sleep(NETWORK_RETRY_DELAY_MS)
                attempt += 1
            }
        }
    }

    /**
     * Issues one GET, accepts only 2xx, decodes gzip only when the server declares it, and reads
     * the whole body as UTF-8. openConnection takes the read timeout before the connect timeout,
     * which is why the arguments appear in that order.
     */
    private fun requestOnce(
        url: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        stage: String
    ): String {
        val connection = openConnection(url, readTimeoutMs, connectTimeoutMs)
        // The cache bypass is chosen by comparing the stage label, so only these two exact labels
        // get it.
        if (stage == "movie_categories" || stage == "series_categories") {
            // Category lists are always fetched fresh from the provider.
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) throw HttpStatusException(connection.responseCode)
            var input = connection.inputStream
            // Setting Accept-Encoding by hand in openConnection means the platform does not
            // decompress for us, so this check has to be done here.
            if (connection.contentEncoding.equals("gzip", true)) input = GZIPInputStream(input)

            return input.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        } finally {
            // Disconnects after the body has been read or an exception thrown; the reader's use
            // block has already closed the stream.
            connection.disconnect()
        }
    }

    /**
     * Same attempt and logging policy as request, but the pause between attempts is delay, so
     * cancelling during the wait stops the loop instead of blocking the thread. One timeout value
     * is used for both connect and read.
     */
    private suspend fun requestAccountTest(
        url: String,
        timeoutMs: Int
    ): String {
        var attempt = 1
        while (true) {
            val startedAt = SystemClock.elapsedRealtime()
            try {
                val response = requestOnce(url, timeoutMs, timeoutMs, "account_test")
                Log.d(
                    NETWORK_LOG_TAG,
                    "stage=account_test attempt=$attempt result=success durationMs=${SystemClock.elapsedRealtime() - startedAt}"
                )
                return response
            } catch (error: IOException) {
                val retry = attempt < NETWORK_ATTEMPTS && error.isTransient()
                Log.w(
                    NETWORK_LOG_TAG,
                    "stage=account_test attempt=$attempt result=${if (retry) "retry" else "failed"} " +
                        "durationMs=${SystemClock.elapsedRealtime() - startedAt} error=${error::class.java.simpleName}"
                )
                if (!retry) throw error
                delay(NETWORK_RETRY_DELAY_MS)
                attempt += 1
            }
        }
    }

    /**
     * Streams the live channel array and builds one channel per object. Values are accepted as
     * JSON strings or numbers, so
     * {"stream_id":"17","num":"3","tv_archive":1,"tv_archive_duration":"7"} yields id 17, number
     * 3, catch-up on, 7 days. Entries with a missing or negative id or a blank name are dropped,
     * duplicates keep their first occurrence, and an empty result throws EmptyPlaylistException.
     */
    private fun requestChannels(url: String): List<XtreamChannel> {
        val channels = readJsonArray<XtreamChannel>(url, "live_channels") { reader ->
            var streamId = -1
            var name = ""
            var imageUrl: String? = null
            var epgChannelId: String? = null
            var channelNumber: Int? = null
            var categoryId = ""
            var catchupAvailable = false
            var catchupDays = 0
            var containerExtension = ""
            // beginObject requires each array element to be an object; any other element throws
            // IllegalStateException and fails the whole list, unlike parseChannels, which skips
            // it.
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "stream_id" -> streamId = reader.nextFlexibleInt(-1)
                    "name" -> name = reader.nextFlexibleString().orEmpty().trim()
                    "stream_icon" -> imageUrl = reader.nextFlexibleString()?.takeIf { it.isNotBlank() }
                    "epg_channel_id" -> epgChannelId = reader.nextFlexibleString()?.takeIf { it.isNotBlank() }
                    "num" -> channelNumber = reader.nextFlexibleInt(-1).takeIf { it >= 0 }
                    "category_id" -> categoryId = reader.nextFlexibleString().orEmpty()
                    "tv_archive" -> catchupAvailable = reader.nextFlexibleInt(0) > 0
                    "tv_archive_duration" -> catchupDays = maxOf(reader.nextFlexibleInt(0), 0)
                    "container_extension" -> containerExtension = reader.nextFlexibleString().orEmpty().ifBlank { "" }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            if (streamId >= 0 && name.isNotEmpty()) {
                XtreamChannel(
                    id = streamId,
                    categoryId = categoryId,
                    name = name,
                    logoUrl = imageUrl,
                    epgChannelId = epgChannelId,
                    number = channelNumber,
                    containerExtension = containerExtension,
                    catchupEnabled = catchupAvailable,
                    catchupDays = catchupDays
                )
            } else {
                null
            }
        }.distinctById { it.id }
        if (channels.isEmpty()) throw EmptyPlaylistException()
        return channels
    }

    /**
     * Streams the movie array with the same rules as requestChannels, but an empty result is
     * returned rather than thrown. A rating not above zero and an added value not above zero
     * become null. Both trailer keys write the same variable, so whichever appears later in the
     * object sets the value.
     */
    private fun requestMovies(url: String): List<XtreamMovie> = readJsonArray<XtreamMovie>(url, "movies") { reader ->
        var streamId = -1
        var name = ""
        var imageUrl: String? = null
        var categoryId = ""
        var containerExtension = ""
        var rating: Double? = null
        var year: String? = null
        var addedEpochSeconds: Long? = null
        var trailerUrl: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "stream_id" -> streamId = reader.nextFlexibleInt(-1)
                "name" -> name = reader.nextFlexibleString().orEmpty().trim()
                "stream_icon" -> imageUrl = reader.nextFlexibleString()?.takeIf { it.isNotBlank() }
                "category_id" -> categoryId = reader.nextFlexibleString().orEmpty()
                "container_extension" -> containerExtension = reader.nextFlexibleString().orEmpty().ifBlank { "" }
                "rating" -> rating = reader.nextFlexibleDouble()?.takeIf { it > 0.0 }
                "year" -> year = reader.nextFlexibleString()?.takeIf { it.isNotBlank() }
                "added" -> addedEpochSeconds = reader.nextFlexibleLong()?.takeIf { it > 0L }
                "trailer", "youtube_trailer" -> trailerUrl = reader.nextFlexibleString()?.takeIf { it.isNotBlank() }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        if (streamId >= 0 && name.isNotEmpty()) {
            XtreamMovie(
                id = streamId,
                categoryId = categoryId,
                name = name,
                posterUrl = imageUrl,
                containerExtension = containerExtension,
                rating = rating,
                year = year,
                addedAtEpochSeconds = addedEpochSeconds,
                trailer = trailerUrl
            )
        } else {
            null
        }
    }.distinctById { it.id }

    /**
     * Streams the series array with the same id and name rules. For cover and cover_big the first
     * non-blank value in object order is kept, and for the two release-date spellings the first
     * non-empty value is kept. backdrop_path may be a string or an array; nextFirstString takes
     * the first non-blank element, kept only when it starts with "http" in any case.
     */
    private fun requestSeries(url: String): List<XtreamSeries> = readJsonArray<XtreamSeries>(url, "series") { reader ->
        var seriesId = -1
        var name = ""
        var categoryId = ""
        var imageUrl: String? = null
        var backdropUrl: String? = null
        var plot = ""
        var cast = ""
        var director = ""
        var genre = ""
        var releaseDate = ""
        var rating: Double? = null
        var lastModifiedEpochSeconds: Long? = null
        var youtubeTrailer: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "series_id" -> seriesId = reader.nextFlexibleInt(-1)
                "name" -> name = reader.nextFlexibleString().orEmpty().trim()
                "category_id" -> categoryId = reader.nextFlexibleString().orEmpty()
                "cover", "cover_big" -> {
                    val value = reader.nextFlexibleString()?.takeIf { it.isNotBlank() }
                    if (imageUrl == null) imageUrl = value
                }
                "plot" -> plot = reader.nextFlexibleString().orEmpty()
                "cast" -> cast = reader.nextFlexibleString().orEmpty()
                "director" -> director = reader.nextFlexibleString().orEmpty()
                "genre" -> genre = reader.nextFlexibleString().orEmpty()
                "releaseDate", "release_date" -> {
                    val value = reader.nextFlexibleString().orEmpty()
                    if (releaseDate.isEmpty()) releaseDate = value
                }
                "rating" -> rating = reader.nextFlexibleDouble()?.takeIf { it > 0.0 }
                "backdrop_path" -> backdropUrl = reader.nextFirstString()?.takeIf { it.startsWith("http", true) }
                "last_modified" -> lastModifiedEpochSeconds = reader.nextFlexibleLong()?.takeIf { it > 0L }
                "youtube_trailer", "trailer" -> youtubeTrailer = reader.nextFlexibleString()?.takeIf { it.isNotBlank() }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        if (seriesId >= 0 && name.isNotEmpty()) {
            XtreamSeries(
                id = seriesId,
                categoryId = categoryId,
                name = name,
                posterUrl = imageUrl,
                plot = plot,
                cast = cast,
                director = director,
                genre = genre,
                releaseDate = releaseDate,
                rating = rating,
                backdropUrl = backdropUrl,
                lastModifiedEpochSeconds = lastModifiedEpochSeconds,
                trailer = youtubeTrailer
            )
        } else {
            null
        }
    }.distinctById { it.id }

    /**
     * Downloads and parses one JSON array per attempt, with the same retry policy as request.
     * itemReader must consume exactly one array element and may return null to drop it. A retry
     * starts the download over, so items read before a mid-stream failure are discarded.
     * isTransient accepts every non-HTTP IOException, so JsonReader's MalformedJsonException also
     * triggers the retry.
     */
    private fun <T> readJsonArray(
        url: String,
        stage: String,
        itemReader: (JsonReader) -> T?
    ): List<T> {
        var attempt = 1
        while (true) {
            val startedAt = SystemClock.elapsedRealtime()
            try {
                // Uses the three-minute catalog read timeout, since large lists are read through
                // this one connection; connect keeps its default.
                val connection = openConnection(url, CATALOG_READ_TIMEOUT_MS)
                if (stage == "movies" || stage == "series") {
                    // Library lists are always fetched fresh from the provider.
                    connection.useCaches = false
                    connection.setRequestProperty("Cache-Control", "no-cache")
                }
                val items = try {
                    val responseCode = connection.responseCode
                    if (responseCode !in 200..299) throw HttpStatusException(connection.responseCode)
                    var input = connection.inputStream
                    if (connection.contentEncoding.equals("gzip", true)) {
                        input = GZIPInputStream(input)
                    }
                    // The larger buffer cuts the number of small reads JsonReader makes on long
                    // responses.
                    input = BufferedInputStream(input, JSON_BUFFER_SIZE)

                    val reader = JsonReader(InputStreamReader(input, StandardCharsets.UTF_8))
                    // Closing the reader also closes the underlying stream, before the finally
                    // block disconnects.
                    reader.use {
                        val items = mutableListOf<T>()
                        it.beginArray()
                        while (it.hasNext()) {
                            itemReader(it)?.let(items::add)
                        }
                        it.endArray()
                        items
                    }
                } finally {
                    connection.disconnect()
                }
                Log.d(
                    NETWORK_LOG_TAG,
                    "stage=$stage attempt=$attempt result=success durationMs=${SystemClock.elapsedRealtime() - startedAt}"
                )
                return items
            } catch (error: IOException) {
                val retry = attempt < NETWORK_ATTEMPTS && error.isTransient()
                Log.w(
                    NETWORK_LOG_TAG,
                    "stage=$stage attempt=$attempt result=${if (retry) "retry" else "failed"} " +
                        "durationMs=${SystemClock.elapsedRealtime() - startedAt} error=${error::class.java.simpleName}"
                )
                if (!retry) throw error
                SystemClock.sleep(NETWORK_RETRY_DELAY_MS)
                attempt += 1
            }
        }
    }

    /**
     * Applies request's attempt, logging and blocking-pause policy to any operation; only an
     * IOException accepted by isTransient leads to a second run, and the operation runs again from
     * the start.
     */
    private fun <T> withTransientRetry(stage: String, operation: () -> T): T {
        var attempt = 1
        while (true) {
            val startedAt = SystemClock.elapsedRealtime()
            try {
                return operation().also {
                    Log.d(
                        NETWORK_LOG_TAG,
                        "stage=$stage attempt=$attempt result=success durationMs=${SystemClock.elapsedRealtime() - startedAt}"
                    )
                }
            } catch (error: IOException) {
                val retry = attempt < NETWORK_ATTEMPTS && error.isTransient()
                Log.w(
                    NETWORK_LOG_TAG,
                    "stage=$stage attempt=$attempt result=${if (retry) "retry" else "failed"} " +
                        "durationMs=${SystemClock.elapsedRealtime() - startedAt} error=${error::class.java.simpleName}"
                )
                if (!retry) throw error
                SystemClock.sleep(NETWORK_RETRY_DELAY_MS)
                attempt += 1
            }
        }
    }

    /**
     * Any IOException that is not an HTTP status, including timeouts and unknown hosts, counts as
     * transient. For status errors only RETRYABLE_HTTP_STATUS_CODES qualify: 429 retries, 401 does
     * not.
     */
    private fun IOException.isTransient(): Boolean =
        this !is HttpStatusException || statusCode in RETRYABLE_HTTP_STATUS_CODES

    /**
     * Reads any scalar as text: 12 gives "12" and true gives "true". A null token is consumed and
     * returned as null; arrays and objects are skipped whole and also give null, so the reader
     * stays aligned either way.
     */
    private fun JsonReader.nextFlexibleString(): String? = when (peek()) {
        JsonToken.NULL -> {
            nextNull()
            null
        }
        JsonToken.STRING, JsonToken.NUMBER -> nextString()
        JsonToken.BOOLEAN -> nextBoolean().toString()
        else -> {
            skipValue()
            null
        }
    }

    /**
     * A number token is returned as written, so 3.0 becomes "3.0", which toIntOrNull rejects, and
     * the default is used.
     */
    private fun JsonReader.nextFlexibleInt(default: Int): Int =
        nextFlexibleString()?.toIntOrNull() ?: default

    private fun JsonReader.nextFlexibleLong(): Long? =
        nextFlexibleString()?.toLongOrNull()

    private fun JsonReader.nextFlexibleDouble(): Double? =
        nextFlexibleString()?.toDoubleOrNull()

    /**
     * For an array every element is consumed, even after the first non-blank one is found, so the
     * reader ends past the array.
     */
    private fun JsonReader.nextFirstString(): String? {
        if (peek() != JsonToken.BEGIN_ARRAY) return nextFlexibleString()
        var first: String? = null
        beginArray()
        while (hasNext()) {
            val value = nextFlexibleString()
            if (first == null && !value.isNullOrBlank()) first = value
        }
        endArray()
        return first
    }

    /**
     * distinctBy keeps the first item for each id and preserves the original order.
     */
    private fun <T> List<T>.distinctById(id: (T) -> Int): List<T> =
        distinctBy(id)

    /**
     * Builds a GET that accepts JSON or XML, asks for gzip and follows redirects. Because
     * Accept-Encoding is set explicitly, every reader must check contentEncoding itself. URI
     * parsing throws URISyntaxException, which is not an IOException, so a malformed address
     * reaches callers' general Exception branches.
     */
    private fun openConnection(
        url: String,
        readTimeoutMs: Int = READ_TIMEOUT_MS,
        connectTimeoutMs: Int = CONNECT_TIMEOUT_MS
    ): HttpURLConnection {
        return (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            setRequestProperty("Accept", "application/json, application/xml, text/xml")
            setRequestProperty("Accept-Encoding", "gzip")
            setRequestProperty("User-Agent", "Macaw-TV/1.0")
            instanceFollowRedirects = true
        }
    }

    /**
     * Throwing form of parseConnectionResponse, using the current clock. Here a missing user_info
     * object means invalid credentials, whereas parseConnectionResponse calls it an unsupported
     * response. A body that is not JSON throws JSONException, which loadCatalog reports as
     * unrecognized. The expiry check comes first, so an expired account never reaches the
     * credentials check.
     */
    private fun validateAccount(body: String): Long? {
        val userInfo = JSONObject(body).optJSONObject("user_info") ?: throw InvalidCredentialsException()
        val auth = when (val rawAuth = userInfo.opt("auth")) {
            is Number -> rawAuth.toInt() == 1
            is String -> rawAuth == "1"
            else -> false
        }
        val status = userInfo.optString("status")
        val expirationEpochSeconds = userInfo.optString("exp_date").toLongOrNull()
        val nowEpochSeconds = System.currentTimeMillis() / 1000L
        if (status.equals("Expired", ignoreCase = true) || (
                expirationEpochSeconds != null &&
                    expirationEpochSeconds > 0L &&
                    expirationEpochSeconds <= nowEpochSeconds
                )
        ) {
            throw ExpiredSubscriptionException()
        }
        if (!auth || status.equals("Banned", ignoreCase = true) || status.equals("Disabled", ignoreCase = true)) {
            throw InvalidCredentialsException()
        }
        return expirationEpochSeconds
    }

    /**
     * Parses a JSON array of categories; elements that are not objects are skipped, ids and names
     * are trimmed and both must be non-empty, and the first occurrence of an id wins. optString
     * turns a numeric id into text, so {"category_id":5,"category_name":" News "} gives id "5" and
     * name "News". A body that is not an array throws JSONException.
     */
    internal fun parseCategories(body: String): List<XtreamCategory> {
        val array = JSONArray(body)
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optString("category_id").trim()
            val name = item.optString("category_name").trim()
            if (id.isEmpty() || name.isEmpty()) null else XtreamCategory(id, name)
        }.distinctBy { it.id }
    }

    /**
     * Whole-body counterpart of requestChannels. optInt also reads numeric strings, so "17"
     * becomes 17. The archive fields are not read, so catch-up values stay at the constructor
     * defaults. It throws EmptyPlaylistException when nothing remains after filtering and removing
     * duplicates.
     */
    internal fun parseChannels(body: String): List<XtreamChannel> {
        val array = JSONArray(body)
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optInt("stream_id", -1)
            val name = item.optString("name").trim()
            if (id < 0 || name.isEmpty()) return@mapNotNull null
            XtreamChannel(
                id = id,
                categoryId = item.optString("category_id"),
                name = name,
                logoUrl = item.optString("stream_icon").ifBlank { null },
                epgChannelId = item.optString("epg_channel_id").ifBlank { null },
                number = item.optInt("num", -1).takeIf { it >= 0 },
                containerExtension = item.optString("container_extension", "")
            )
        }.distinctBy { it.id }.also {
            if (it.isEmpty()) throw EmptyPlaylistException()
        }
    }

    /**
     * Whole-body counterpart of requestMovies. optDouble yields NaN for a missing or non-numeric
     * rating, which is filtered out with values not above zero. Here "trailer" is preferred and
     * "youtube_trailer" is only a fallback, regardless of key order.
     */
    internal fun parseMovies(body: String): List<XtreamMovie> {
        val array = JSONArray(body)
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optInt("stream_id", -1)
            val name = item.optString("name").trim()
            if (id < 0 || name.isEmpty()) return@mapNotNull null
            XtreamMovie(
                id = id,
                categoryId = item.optString("category_id"),
                name = name,
                posterUrl = item.optString("stream_icon").ifBlank { null },
                containerExtension = item.optString("container_extension", ""),
                rating = item.optDouble("rating", Double.NaN).takeIf { !it.isNaN() && it > 0.0 },
                year = item.optString("year").ifBlank { null },
                addedAtEpochSeconds = item.optLong("added", 0L).takeIf { it > 0L },
                trailer = item.optString("trailer").ifBlank {
                    item.optString("youtube_trailer").ifBlank { null }
                }
            )
        }.distinctBy { it.id }
    }

    /**
     * info and movie_data each default to an empty object, so missing sections give blank fields
     * and the name "Movie", while a body that is not a JSON object still throws. Name, rating and
     * trailer fall back from info to movie_data. Only an array backdrop_path is read, taking its
     * first non-blank element; a plain string there is ignored.
     */
    internal fun parseMovieDetails(movieId: Int, body: String): XtreamMovieDetails {
        val root = JSONObject(body)
        val info = root.optJSONObject("info") ?: JSONObject()
        val movieData = root.optJSONObject("movie_data") ?: JSONObject()
        val backdrops = info.optJSONArray("backdrop_path")
        val backdropUrl = buildList {
            if (backdrops != null) {
                for (index in 0 until backdrops.length()) {
                    val value = backdrops.optString(index)
                    if (value.isNotBlank()) {
                        add(value)
                        break
                    }
                }
            }
        }.firstOrNull()
        return XtreamMovieDetails(
            movieId = movieId,
            name = info.optString("name").ifBlank { movieData.optString("name") }.ifBlank { "Movie" },
            plot = info.optString("plot").ifBlank { info.optString("description") },
            cast = info.optString("cast"),
            director = info.optString("director"),
            genre = info.optString("genre"),
            rating = info.optDouble("rating", Double.NaN).takeIf { !it.isNaN() && it > 0.0 }
                ?: movieData.optDouble("rating", Double.NaN).takeIf { !it.isNaN() && it > 0.0 },
            releaseDate = info.optString("releaseDate").ifBlank { info.optString("releasedate") },
            duration = info.optString("duration"),
            posterUrl = info.optString("movie_image").ifBlank { info.optString("cover_big") }.takeIf(String::isNotBlank),
            backdropUrl = backdropUrl,
            trailer = info.optString("youtube_trailer").ifBlank { info.optString("trailer") }
                .ifBlank { movieData.optString("youtube_trailer") }
                .ifBlank { movieData.optString("trailer") }
                .takeIf(String::isNotBlank)
        )
    }

    /**
     * Items pass the same id and name filter as requestSeries, then parseSeriesItem fills the
     * remaining fields from the same object.
     */
    internal fun parseSeries(body: String): List<XtreamSeries> {
        val array = JSONArray(body)
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optInt("series_id", -1)
            val name = item.optString("name").trim()
            if (id < 0 || name.isEmpty()) return@mapNotNull null
            parseSeriesItem(id, item)
        }.distinctBy { it.id }
    }

    /**
     * Turns a details body into a result. A trimmed body of "[]" or "{}", or a parsed body with no
     * episodes, gives the missing-episodes message that loadSeriesDetails retries on. A body that
     * fails to parse gives a different message and so is not retried.
     */
    internal fun parseSeriesDetailsResponse(
        seriesId: Int,
        body: String
    ): XtreamSeriesDetailsResult {
        val trimmed = body.trim()
        if (trimmed == "[]" || trimmed == "{}") {
            return XtreamSeriesDetailsResult.Error(SERIES_EPISODES_MISSING_MESSAGE)
        }
        val details = runCatching { parseSeriesDetails(seriesId, body) }.getOrNull()
            ?: return XtreamSeriesDetailsResult.Error("Seasons and episodes are unavailable for this series.")
        return if (details.episodes.isEmpty()) {
            XtreamSeriesDetailsResult.Error(SERIES_EPISODES_MISSING_MESSAGE)
        } else {
            XtreamSeriesDetailsResult.Success(details)
        }
    }

    private fun XtreamSeriesDetailsResult.isMissingProviderEpisodes(): Boolean =
        this is XtreamSeriesDetailsResult.Error && message == SERIES_EPISODES_MISSING_MESSAGE

    /**
     * Combines season metadata from the "seasons" array with episodes from the "episodes" object,
     * whose keys are season numbers. A repeated season_number replaces the earlier entry. A season
     * that has episodes but no metadata gets a generated "Season N" entry counting its episodes,
     * and metadata seasons without episodes remain in the season list. Seasons are returned sorted
     * by number.
     */
    internal fun parseSeriesDetails(seriesId: Int, body: String): XtreamSeriesDetails {
        val root = JSONObject(body)
        val series = parseSeriesItem(seriesId, root.optJSONObject("info") ?: JSONObject())
        val seasonArray = root.optJSONArray("seasons") ?: JSONArray()
        val metadataBySeason = mutableMapOf<Int, XtreamSeason>().apply {
            for (index in 0 until seasonArray.length()) {
                val item = seasonArray.optJSONObject(index) ?: continue
                val number = item.optInt("season_number", -1)
                if (number < 0) continue
                put(
                    number,
                    XtreamSeason(
                        number = number,
                        name = item.optString("name").ifBlank { "Season $number" },
                        episodeCount = item.optInt("episode_count", 0).coerceAtLeast(0),
                        overview = item.optString("overview"),
                        coverUrl = item.optString("cover_big").ifBlank { item.optString("cover") }
                            .takeIf(String::isNotBlank)
                    )
                )
            }
        }
        val episodesObject = root.optJSONObject("episodes") ?: JSONObject()
        val episodesBySeason = buildMap {
            val seasonKeys = episodesObject.keys()
            while (seasonKeys.hasNext()) {
                val seasonKey = seasonKeys.next()
                // Keys that are not integers are skipped together with their episodes.
                val seasonNumber = seasonKey.toIntOrNull() ?: continue
                val array = episodesObject.optJSONArray(seasonKey) ?: continue
                val episodes = (0 until array.length()).mapNotNull { index ->
                    val item = array.optJSONObject(index) ?: return@mapNotNull null
                    val episodeId = item.optInt("", -1)
                    if (episodeId < 0) return@mapNotNull null
                    // A missing episode_num falls back to the 1-based position in the array, so an
                    // entry at index 1 becomes episode 2 and, after sorting, comes before an entry
                    // numbered 5.
                    val number = item.optInt("episode_num", index + 1).coerceAtLeast(0)
                    val info = item.optJSONObject("info") ?: JSONObject()
                    // The episode keeps its own "season" value when present, which can differ from
                    // the key it is filed under in the map.
                    val parsedSeasonNumber = item.optInt("season", seasonNumber)
                    XtreamEpisode(
                        id = episodeId,
                        seasonNumber = parsedSeasonNumber,
                        episodeNumber = number,
                        title = item.optString("title").ifBlank { "Episode $number" },
                        containerExtension = item.optString("container_extension", ""),
                        plot = info.optString("plot").ifBlank { info.optString("description") },
                        duration = info.optString("duration"),
                        durationSeconds = info.optLong("duration_secs", 0L).takeIf { it > 0L },
                        posterUrl = info.optString("movie_image").takeIf(String::isNotBlank),
                        addedAtEpochSeconds = item.optLong("added", 0L).takeIf { it > 0L }
                    )
                }.sortedBy { it.episodeNumber }
                // Seasons whose entries were all dropped get neither a map entry nor generated
                // metadata.
                if (episodes.isNotEmpty()) {
                    put(seasonNumber, episodes)
                    if (!metadataBySeason.containsKey(seasonNumber)) {
                        metadataBySeason[seasonNumber] =
                            XtreamSeason(seasonNumber, "Season $seasonNumber", episodes.size)
                    }
                }
            }
        }.toSortedMap()
        return XtreamSeriesDetails(
            series,
            metadataBySeason.values.sortedBy { it.number },
            episodesBySeason
        )
    }

    /**
     * Builds a series from an info or list object. The backdrop is the first non-blank element
     * when backdrop_path is an array, otherwise the plain string if it starts with "http" in any
     * case. Here cover is preferred over cover_big regardless of key order, and a blank name
     * becomes "Series".
     */
    private fun parseSeriesItem(seriesId: Int, item: JSONObject): XtreamSeries {
        val backdrops = item.optJSONArray("backdrop_path")
        val backdropUrl = buildList {
            if (backdrops != null) {
                for (index in 0 until backdrops.length()) {
                    val value = backdrops.optString(index)
                    if (value.isNotBlank()) {
                        add(value)
                        break
                    }
                }
            }
            if (isEmpty()) {
                val value = item.optString("backdrop_path")
                if (value.startsWith("http", true)) add(value)
            }
        }.firstOrNull()
        return XtreamSeries(
            id = seriesId,
            categoryId = item.optString("category_id"),
            name = item.optString("name").ifBlank { "Series" },
            posterUrl = item.optString("cover").ifBlank { item.optString("cover_big") }
                .takeIf(String::isNotBlank),
            plot = item.optString("plot"),
            cast = item.optString("cast"),
            director = item.optString("director"),
            genre = item.optString("genre"),
            releaseDate = item.optString("releaseDate").ifBlank { item.optString("release_date") },
            rating = item.optDouble("rating", Double.NaN).takeIf { !it.isNaN() && it > 0.0 },
            backdropUrl = backdropUrl,
            lastModifiedEpochSeconds = item.optLong("last_modified", 0L).takeIf { it > 0L },
            trailer = item.optString("youtube_trailer").ifBlank { item.optString("trailer") }
                .takeIf(String::isNotBlank)
        )
    }

    /**
     * Parses epg_listings into programmes for one channel; a missing array gives an empty list.
     * Times come from the numeric timestamp keys, else from the date strings, and an entry with no
     * start or with an end not after its start is dropped. Title and description go through
     * decodeProviderText, and the result is sorted by start.
     */
    internal fun parseShortEpg(channelId: Int, body: String): List<XtreamProgram> {
        val listings = JSONObject(body).optJSONArray("epg_listings") ?: return emptyList()
        return (0 until listings.length()).mapNotNull { index ->
            val item = listings.optJSONObject(index) ?: return@mapNotNull null
            val start = parseEpochSeconds(item, "start_timestamp", "start")
            val end = parseEpochSeconds(item, "stop_timestamp", "end")
            if (start <= 0L || end <= start) return@mapNotNull null
            XtreamProgram(
                id = item.optString("", "$channelId-$start"),
                channelId = channelId,
                title = decodeProviderText(item.optString("title"))
                    .ifBlank { "No title" },
                description = decodeProviderText(item.optString("description")),
                startEpochSeconds = start,
                endEpochSeconds = end
            )
        }.sortedBy { it.startEpochSeconds }
    }

    /**
     * Parses catch-up entries with the same time rules and keeps only those whose start string has
     * at least 16 characters, since characters 0 to 15 are cut into the provider token. A start of
     * the form "YYYY-MM-DD HH:MM:SS" becomes "YYYY-MM-DD:HH-MM". Duplicate ids keep their first
     * entry, and the list is ordered newest first.
     */
    internal fun parseCatchupSchedule(channelId: Int, body: String): List<XtreamCatchupProgram> {
        val listings = JSONObject(body).optJSONArray("epg_listings") ?: return emptyList()
        return (0 until listings.length()).mapNotNull { index ->
            val item = listings.optJSONObject(index) ?: return@mapNotNull null
            val start = parseEpochSeconds(item, "start_timestamp", "start")
            val end = parseEpochSeconds(item, "stop_timestamp", "end")
            val startToken = item.optString("start").trim()
            if (
                start <= 0L ||
                end <= start ||
                startToken.isBlank() ||
                startToken.length < 16
            ) {
                return@mapNotNull null
            }
            XtreamCatchupProgram(
                id = item.optString("", "$channelId-$start"),
                channelId = channelId,
                title = decodeProviderText(item.optString("title")).ifBlank { "No title" },
                description = decodeProviderText(item.optString("description")),
                startEpochSeconds = start,
                endEpochSeconds = end,
                providerStartToken = startToken.substring(0, 10) + ":" +
                    startToken.substring(11, 13) + "-" + startToken.substring(14, 16)
            )
        }.distinctBy { it.id }.sortedByDescending { it.startEpochSeconds }
    }

    /**
     * Convenience form that drops the counts and diagnostics and keeps only the per-channel map.
     */
    internal fun parseXmlTv(
        channels: List<XtreamChannel>,
        input: InputStream,
        allowDisplayNameFallbackForIdentifiedChannels: Boolean = false
    ): Map<Int, List<XtreamProgram>> = parseXmlTvWithMatchCounts(
        channels,
        input,
        allowDisplayNameFallbackForIdentifiedChannels
    ).programsByChannel

    /**
     * Collects parsed programmes into an in-memory map. Every catalog channel gets a list up
     * front, so the result has an entry, possibly empty, for each channel id, and each list is
     * sorted by start at the end. getValue throws if a programme names a channel id that was not
     * in channels.
     */
    internal fun parseXmlTvWithMatchCounts(
        channels: List<XtreamChannel>,
        input: InputStream,
        allowDisplayNameFallbackForIdentifiedChannels: Boolean = false
    ): XtreamEpgResult.Success {
        val programs = channels.associate { it.id to mutableListOf<XtreamProgram>() }.toMutableMap()
        val matchedChannelIds = mutableSetOf<Int>()
        val displayNameMatchedChannelIds = mutableSetOf<Int>()
        val programLimitedChannelIds = mutableSetOf<Int>()
        var earliestProgramStart: Long? = null
        var latestProgramEnd: Long? = null
        val diagnostics = parseXmlTvPrograms(
            channels = channels,
            input = input,
            allowDisplayNameFallbackForIdentifiedChannels = allowDisplayNameFallbackForIdentifiedChannels,
            onChannelMatched = { channelId, displayNameMatch ->
                // A channel counts as a display-name match only until it is matched directly.
                if (displayNameMatch) {
                    if (channelId !in matchedChannelIds) displayNameMatchedChannelIds += channelId
                } else {
                    matchedChannelIds += channelId
                    displayNameMatchedChannelIds -= channelId
                }
            },
            onChannelProgramLimitReached = { programLimitedChannelIds += it }
        ) { program ->
            programs.getValue(program.channelId).add(program)
            // Coverage spans all accepted programmes across channels and stays null when none were
            // accepted.
            earliestProgramStart = earliestProgramStart?.let { minOf(it, program.startEpochSeconds) }
                ?: program.startEpochSeconds
            latestProgramEnd = latestProgramEnd?.let { maxOf(it, program.endEpochSeconds) }
                ?: program.endEpochSeconds
        }
        return XtreamEpgResult.Success(
            programsByChannel = programs.mapValues { (_, entries) -> entries.sortedBy { it.startEpochSeconds } },
            matchedChannelCount = matchedChannelIds.size,
            displayNameMatchedChannelCount = displayNameMatchedChannelIds.size,
            coverageStartEpochSeconds = earliestProgramStart,
            coverageEndEpochSeconds = latestProgramEnd,
            cappedChannelCount = programLimitedChannelIds.size,
            declaredGuideChannelCount = diagnostics.declaredGuideChannelCount,
            qualifyingGuideChannelCount = diagnostics.qualifyingGuideChannelCount,
            unmatchedQualifyingGuideChannelCount = diagnostics.unmatchedQualifyingGuideChannelCount,
            undeclaredQualifyingGuideChannelCount = diagnostics.undeclaredQualifyingGuideChannelCount,
            multiTargetGuideChannelCount = diagnostics.multiTargetGuideChannelCount
        )
    }

    /**
     * Counts over lowercased guide channel ids: declared ids are recorded when a channel element
     * closes; qualifying ids have at least one programme inside the time window; unmatched are
     * qualifying ids that reached no catalog channel; undeclared are qualifying ids never
     * declared; multi-target ids sent a programme to more than one catalog channel.
     */
    data class XmlTvParseDiagnostics(
        val declaredGuideChannelCount: Int,
        val qualifyingGuideChannelCount: Int,
        val unmatchedQualifyingGuideChannelCount: Int,
        val undeclaredQualifyingGuideChannelCount: Int,
        val multiTargetGuideChannelCount: Int
    )

    /**
     * Makes one forward pass over the XMLTV stream. Channel elements are resolved when they close,
     * so name-based resolution only helps programmes that come after their channel element;
     * programmes of undeclared ids can still match through channelsByEpgId. Programmes are kept
     * when they overlap the window from two hours before now to 48 hours after it, up to the
     * per-channel cap. With now T, a programme from T-3h to T-1h is kept, one from T-3h to T-2h30
     * is not.
     */
    private fun parseXmlTvPrograms(
        channels: List<XtreamChannel>,
        input: InputStream,
        allowDisplayNameFallbackForIdentifiedChannels: Boolean = false,
        onChannelMatched: (channelId: Int, displayNameMatch: Boolean) -> Unit = { _, _ -> },
        onChannelProgramLimitReached: (channelId: Int) -> Unit = {},
        onProgram: (XtreamProgram) -> Unit
    ): XmlTvParseDiagnostics {
        // External guides are resolved by the shared matcher. Provider guides are
        // matched by EPG id or channel name, then by normalized display name for
        // channels without an EPG id.
        val matcher = if (allowDisplayNameFallbackForIdentifiedChannels) {
            ExternalEpgChannelMatcher(channels)
        } else {
            null
        }
        // Built only in provider mode. Both the EPG id and the channel name are keys, so a guide
        // id equal to a channel's lowercased name matches directly, and two channels sharing a key
        // both become targets of that guide id.
        val channelsByEpgId = buildMap<String, MutableList<XtreamChannel>> {
            if (matcher == null) {
                for (channel in channels) {
                    for (key in listOfNotNull(channel.epgChannelId, channel.name)) {
                        getOrPut(key.trim().lowercase(Locale.ROOT)) { mutableListOf() }.add(channel)
                    }
                }
            }
        }
        // Display-name fallback is only prepared in provider mode, and only for channels without
        // an EPG id.
        val channelsWithoutEpgId = if (allowDisplayNameFallbackForIdentifiedChannels) emptyList() else {
            channels.filter { it.epgChannelId.isNullOrBlank() }
        }
        // Names that normalize to an empty string are dropped, so such channels cannot be found by
        // display name.
        val channelsByDisplayName = channelsWithoutEpgId
            .groupBy { normalizeGuideDisplayName(it.name) }
            .filterKeys { it.isNotEmpty() }

        // Guide id to the catalog channels chosen when its channel element closed; only non-empty
        // choices are stored.
        val resolvedChannelsByXmlId = mutableMapOf<String, List<XtreamChannel>>()
        // Catalog channel to the guide id that claimed it by display name; the first guide id to
        // claim a channel keeps it until a direct match takes over.
        val fallbackXmlIdsByChannelId = mutableMapOf<Int, String>()
        // Catalog channel to the guide id that matched it directly; once set, programmes from any
        // other guide id are no longer given to that channel.
        val directXmlIdsByChannelId = mutableMapOf<Int, String>()
        // Programmes accepted per catalog channel, compared with programsPerChannelLimit.
        val acceptedCountsByChannelId = mutableMapOf<Int, Int>()
        // Lets onChannelProgramLimitReached fire once per channel, however many programmes exceed
        // the cap.
        val programLimitChannelIds = mutableSetOf<Int>()
        val declaredGuideChannelIds = mutableSetOf<String>()
        val qualifyingGuideChannelIds = mutableSetOf<String>()
        val matchedGuideChannelIds = mutableSetOf<String>()
        val multiTargetGuideChannelIds = mutableSetOf<String>()
        // Passing null as the encoding lets the parser work out the encoding from the document
        // itself.
        val parser = Xml.newPullParser().apply {
            setInput(input, null)
        }
        // External guides get twice the provider cap: 192 against 96 programmes per channel.
        val programsPerChannelLimit = if (allowDisplayNameFallbackForIdentifiedChannels) {
            MAX_EXTERNAL_XMLTV_PROGRAMS_PER_CHANNEL
        } else {
            MAX_PROVIDER_XMLTV_PROGRAMS_PER_CHANNEL
        }
        // The window is fixed once, when parsing starts, so a long parse does not shift it.
        val nowEpochSeconds = System.currentTimeMillis() / 1000L
        val pastWindowStart = nowEpochSeconds - PAST_EPG_WINDOW_SECONDS
        val futureWindowEnd = nowEpochSeconds + FUTURE_EPG_WINDOW_SECONDS
        var eventType = parser.eventType
        // State of the element being read. A non-null programChannelId means the parser is inside
        // a programme, which decides whether title, desc and display-name text is captured.
        val channelDisplayNames = mutableListOf<String>()
        var programDescription = ""
        var programTitle = ""
        var programEnd = 0L
        var programChannelId: String? = null
        var programStart = 0L
        var channelId: String? = null

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "programme" -> {
                        // Guide ids are trimmed and lowercased here as catalog keys are, so
                        // matching ignores case: "Sports.HD" and "sports.hd" are the same id.
                        programChannelId = parser.getAttributeValue(null, "channel")?.trim()?.lowercase(Locale.ROOT)
                        // parseXmlTvTime gives 0 for a missing or unreadable time, and the window
                        // test below runs on these values.
                        programStart = parseXmlTvTime(parser.getAttributeValue(null, "start"))
                        programEnd = parseXmlTvTime(parser.getAttributeValue(null, "stop"))
                        programDescription = ""
                        programTitle = ""
                    }
                    "desc" -> if (programChannelId != null) programDescription = parser.nextText().trim()
                    "title" -> if (programChannelId != null) programTitle = parser.nextText().trim()
                    "channel" -> {
                        channelId = parser.getAttributeValue(null, "")?.trim()?.lowercase(Locale.ROOT)
                        channelDisplayNames.clear()
                    }
                    "display-name" -> {
                        // Display names are only gathered inside a channel element and outside a
                        // programme.
                        if (channelId != null && programChannelId == null) {
                            parser.nextText().trim().takeIf { it.isNotEmpty() }?.let { channelDisplayNames += it }
                        }
                    }
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "channel" -> {
                        val xmlChannelId = channelId
                        if (xmlChannelId != null) {
                            declaredGuideChannelIds += xmlChannelId
                            if (matcher != null) {
                                matcher.declare(xmlChannelId, channelDisplayNames)
                            } else {
                                // Provider resolution: a direct key match claims its channels and
                                // removes any display-name claim they held. Otherwise the display
                                // names are looked up, keeping only channels with no direct claim
                                // and no claim by another guide id. For example, if guide ids "a"
                                // and "b" both list "Sport One", the channel of that name goes to
                                // "a" alone; a later guide id equal to its name takes it from "a"
                                // directly.
                                var resolvedChannels: List<XtreamChannel> =
                                    (channelsByEpgId[xmlChannelId] ?: emptyList()).distinctBy { it.id }
                                if (resolvedChannels.isNotEmpty()) {
                                    // A direct id match takes the channel away from any display-name match.
                                    for (channel in resolvedChannels) {
                                        directXmlIdsByChannelId[channel.id] = xmlChannelId
                                        fallbackXmlIdsByChannelId.remove(channel.id)
                                    }
                                } else {
                                    resolvedChannels = channelDisplayNames
                                        .flatMap { channelsByDisplayName[normalizeGuideDisplayName(it)] ?: emptyList() }
                                        .distinctBy { it.id }
                                        .filter { channel ->
                                            val fallbackXmlId = fallbackXmlIdsByChannelId[channel.id]
                                            !directXmlIdsByChannelId.containsKey(channel.id) &&
                                                (fallbackXmlId == null || fallbackXmlId == xmlChannelId)
                                        }
                                    for (channel in resolvedChannels) {
                                        fallbackXmlIdsByChannelId[channel.id] = xmlChannelId
                                    }
                                }
                                if (resolvedChannels.isNotEmpty()) {
                                    resolvedChannelsByXmlId[xmlChannelId] = resolvedChannels
                                }
                            }
                        }
                        // Reset so display names cannot carry over into the next channel element.
                        channelDisplayNames.clear()
                        channelId = null
                    }
                    "programme" -> {
                        val xmlChannelId = programChannelId
                        // The external matcher is asked first; in provider mode the
                        // channel-element resolution is used, then a direct key lookup covers
                        // guide ids that had no channel element.
                        val candidates: List<XtreamChannel>? = if (xmlChannelId != null) {
                            matcher?.matches(xmlChannelId)
                                ?: resolvedChannelsByXmlId[xmlChannelId]
                                ?: channelsByEpgId[xmlChannelId]
                        } else {
                            null
                        }
                        // Removes channels directly claimed by another guide id, so programmes
                        // from a display-name guide stop reaching a channel once a direct match
                        // exists; programmes already passed on before that are not taken back.
                        val resolvedChannels = candidates.orEmpty()
                            .distinctBy { it.id }
                            .filter { channel ->
                                val directXmlId = directXmlIdsByChannelId[channel.id]
                                directXmlId == null || directXmlId == xmlChannelId
                            }
                        // Overlap test against the window, plus a positive length; the two window
                        // bounds are exclusive.
                        val qualifies = programStart < futureWindowEnd && programEnd > pastWindowStart &&
                            programEnd > programStart
                        // Diagnostics are recorded before the cap is applied, so programmes
                        // dropped by the cap still count.
                        if (qualifies && xmlChannelId != null) {
                            qualifyingGuideChannelIds += xmlChannelId
                            if (resolvedChannels.isNotEmpty()) {
                                matchedGuideChannelIds += xmlChannelId
                                if (resolvedChannels.size > 1) multiTargetGuideChannelIds += xmlChannelId
                            }
                        }
                        // Each target channel gets its own programme whose id joins the channel id
                        // and the start: channel 42 starting at 1000 gives "42-1000". Once a
                        // channel reaches the cap, later programmes for it are dropped.
                        if (qualifies && xmlChannelId != null && resolvedChannels.isNotEmpty()) {
                            for (targetChannel in resolvedChannels) {
                                val acceptedCount = acceptedCountsByChannelId[targetChannel.id] ?: 0
                                if (acceptedCount < programsPerChannelLimit) {
                                    val directXmlId = directXmlIdsByChannelId[targetChannel.id]
                                    // The flag reports whether this channel was reached by display
                                    // name: in provider mode that means it has no direct claim and
                                    // its display-name claim is this guide id; in external mode
                                    // the matcher is asked.
                                    onChannelMatched(
                                        targetChannel.id,
                                        if (matcher != null) {
                                            matcher.isDisplayNameMatch(targetChannel.id, xmlChannelId)
                                        } else {
                                            directXmlId == null &&
                                                fallbackXmlIdsByChannelId[targetChannel.id] == xmlChannelId
                                        }
                                    )
                                    onProgram(
                                        XtreamProgram(
                                            id = "${targetChannel.id}-$programStart",
                                            channelId = targetChannel.id,
                                            title = programTitle.ifBlank { "No title" },
                                            description = programDescription,
                                            startEpochSeconds = programStart,
                                            endEpochSeconds = programEnd
                                        )
                                    )
                                    acceptedCountsByChannelId[targetChannel.id] = acceptedCount + 1
                                } else if (programLimitChannelIds.add(targetChannel.id)) {
                                    onChannelProgramLimitReached(targetChannel.id)
                                }
                            }
                        }
                        // Leaving the programme re-enables display-name capture and stops title
                        // and desc capture until the next programme opens.
                        programChannelId = null
                    }
                }
            }
            eventType = parser.next()
        }
        // Unmatched and undeclared counts are set differences against all qualifying guide ids.
        return XmlTvParseDiagnostics(
            declaredGuideChannelCount = declaredGuideChannelIds.size,
            qualifyingGuideChannelCount = qualifyingGuideChannelIds.size,
            unmatchedQualifyingGuideChannelCount = (qualifyingGuideChannelIds - matchedGuideChannelIds).size,
            undeclaredQualifyingGuideChannelCount = (qualifyingGuideChannelIds - declaredGuideChannelIds).size,
            multiTargetGuideChannelCount = multiTargetGuideChannelIds.size
        )
    }

    /**
     * Applied both to catalog names when grouping and to guide display names when a channel
     * closes, so both sides go through the same steps: NFKD decomposition, root-locale lowercasing
     * and the replacements.
     */
    private fun normalizeGuideDisplayName(value: String): String {
        return Normalizer.normalize(value, Normalizer.Form.NFKD)
            .lowercase(Locale.ROOT)
            .replace(Regex(""), "")
            .replace("&", " and ")
            .replace(Regex(""), " ")
            .replace(Regex(""), "")
    }

    /**
     * Reads the first 14 characters as a local time of the form YYYYMMDDhhmmss and returns 0 for
     * anything it cannot read. When an offset follows, the fields are read as UTC and the offset
     * is subtracted: 12:00 with +0100 is 11:00 UTC. Up to four digits after the sign are
     * collected, skipping other characters, so "+05:30" reads as 0530. Hours above 23 or minutes
     * above 59 give 0.
     */
    private fun parseXmlTvTime(value: String?): Long {
        if (value.isNullOrBlank()) return 0L
        val raw = value.trim()
        if (raw.length < XMLTV_TIMESTAMP_DIGITS) return 0L

        // Any non-digit among the first 14 characters, such as a '-' separator, makes that field
        // null and the result 0.
        val year = raw.xmlTvNumber(0, 4) ?: return 0L
        val month = raw.xmlTvNumber(4, 6) ?: return 0L
        val day = raw.xmlTvNumber(6, 8) ?: return 0L
        val hour = raw.xmlTvNumber(8, 10) ?: return 0L
        val minute = raw.xmlTvNumber(10, 12) ?: return 0L
        val second = raw.xmlTvNumber(12, 14) ?: return 0L

        // An optional +HHMM or -HHMM offset follows the timestamp digits;
        // without one the time is read in the device time zone.
        val offsetSignIndex = raw.indexOfFirstFrom(XMLTV_TIMESTAMP_DIGITS) { it == '+' || it == '-' }
        val offsetSeconds = if (offsetSignIndex < 0) {
            null
        } else {
            val sign = if (raw[offsetSignIndex] == '-') -1 else 1
            val offsetDigitsBuilder = StringBuilder(4)
            var index = offsetSignIndex + 1
            while (index < raw.length && offsetDigitsBuilder.length < 4) {
                val currentCharacter = raw[index]
                if (currentCharacter.isDigit()) offsetDigitsBuilder.append(currentCharacter)
                index++
            }
            val offsetDigits = offsetDigitsBuilder.toString()
            if (offsetDigits.length != 4) return 0L
            val hours = offsetDigits.xmlTvNumber(0, 2) ?: return 0L
            val minutes = offsetDigits.xmlTvNumber(2, 4) ?: return 0L
            if (hours > 23 || minutes > 59) return 0L
            sign * (hours * 60 + minutes) * 60
        }

        // A per-thread calendar is used because GregorianCalendar is mutable and guides may be
        // parsed on several IO threads at once. The calendar is non-lenient, so a month of 13
        // makes timeInMillis throw, and runCatching turns that into 0.
        val calendarHolder = if (offsetSeconds == null) LOCAL_XMLTV_CALENDAR else UTC_XMLTV_CALENDAR
        val calendar = calendarHolder.get() ?: return 0L
        return runCatching {
            calendar.clear()
            calendar.set(year, month - 1, day, hour, minute, second)
            (calendar.timeInMillis / 1_000L) - (offsetSeconds ?: 0).toLong()
        }.getOrDefault(0L)
    }

    /**
     * Parses the characters in the range as a base-10 number and returns null for an invalid range
     * or any non-digit: "0930" over 0..2 gives 9.
     */
    private fun String.xmlTvNumber(start: Int, end: Int): Int? {
        if (start < 0 || end > length || start >= end) return null
        var result = 0
        for (index in start until end) {
            val digit = this[index].digitToIntOrNull() ?: return null
            result = result * 10 + digit
        }
        return result
    }

    /**
     * Gives the first index at or after start whose character matches, or -1; a negative start is
     * treated as 0.
     */
    private inline fun String.indexOfFirstFrom(start: Int, predicate: (Char) -> Boolean): Int {
        for (index in start.coerceAtLeast(0) until length) {
            if (predicate(this[index])) return index
        }
        return -1
    }

    /**
     * Prefers a positive numeric timestamp, which optLong also reads from a numeric string.
     * Otherwise the date key is parsed as "yyyy-MM-dd HH:mm:ss" in the device time zone. Missing
     * or unreadable values give 0, which callers treat as invalid. A new formatter is made on each
     * call, so none is shared between threads.
     */
    private fun parseEpochSeconds(
        item: JSONObject,
        timestampKey: String,
        dateKey: String
    ): Long {
        val timestamp = item.optLong(timestampKey, 0L)
        if (timestamp > 0L) return timestamp
        val date = item.optString(dateKey)
        if (date.isBlank()) return 0L
        return runCatching {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getDefault()
            }.parse(date)?.time?.div(1000L) ?: 0L
        }.getOrDefault(0L)
    }

    /**
     * Returns the input unchanged when it is blank, does not pass the length and pattern check,
     * fails to decode, or decodes to text that is blank or has control characters other than
     * whitespace. Otherwise the trimmed UTF-8 text of the Base64 bytes is returned.
     */
    private fun decodeProviderText(value: String): String {
        if (value.isBlank()) return ""
        if (value.length % 4 != 0 || !value.matches(Regex(""))) return value
        return runCatching {
            val bytes = Base64.decode(value, Base64.DEFAULT)
            val text = String(bytes, StandardCharsets.UTF_8).trim()
            if (text.isBlank() || text.any { it.isISOControl() && !it.isWhitespace() }) value else text
        }.getOrDefault(value)
    }

    /**
     * As a data class it is equal to another key only when all four fields match, which is what
     * separates accounts and libraries in catalogRequests.
     */
    private data class LibraryRequestKey(
        val url: String,
        val username: String,
        val password: String,
        val library: String
    )

    /**
     * Carries a credentials failure from validateAccount to loadCatalog's catch chain.
     */
    private class InvalidCredentialsException : Exception()
    /**
     * Carries an expired subscription from validateAccount to loadCatalog's catch chain.
     */
    private class ExpiredSubscriptionException : Exception()
    /**
     * Thrown by requestChannels and parseChannels when no usable channel remains.
     */
    private class EmptyPlaylistException : Exception()
    /**
     * Being an IOException, an HTTP status error passes through the retry loops and the
     * IOException catches; statusCode is what isTransient checks.
     */
    private class HttpStatusException(val statusCode: Int) : IOException("HTTP $statusCode")

    private companion object {
        const val CONNECT_TIMEOUT_MS = 12_000
        const val READ_TIMEOUT_MS = 25_000
        /**
         * Three minutes, because an entire library list is read through a single connection.
         */
        const val CATALOG_READ_TIMEOUT_MS = 180_000
        const val JSON_BUFFER_SIZE = 256 * 1024
        /**
         * Total tries including the first, so 2 means at most one retry.
         */
        const val NETWORK_ATTEMPTS = 2
        const val NETWORK_RETRY_DELAY_MS = 900L
        const val SERIES_DETAILS_EMPTY_RETRY_DELAY_MS = 1_500L
        const val SERIES_EPISODES_MISSING_MESSAGE =
            "This provider did not supply any playable episodes for this series."
        const val NETWORK_LOG_TAG = "MacawXtreamNetwork"
        /**
         * Timeout, too-early, rate-limit and server-side gateway statuses; any other status fails
         * without a retry.
         */
        val RETRYABLE_HTTP_STATUS_CODES = setOf(408, 425, 429, 500, 502, 503, 504)
        const val EPG_IMPORT_LOG_TAG = "MacawEpgImport"
        /**
         * Number of programmes passed to onBatch per call in streamXmlTvEpg.
         */
        const val XMLTV_DATABASE_BATCH_SIZE = 2_048
        const val EPG_PROGRAM_LIMIT = 12
        const val MAX_EPG_CHANNELS_PER_REQUEST = 6
        const val EPG_READ_TIMEOUT_MS = 90_000
        const val MAX_PROVIDER_XMLTV_PROGRAMS_PER_CHANNEL = 96
        const val MAX_EXTERNAL_XMLTV_PROGRAMS_PER_CHANNEL = 192
        /**
         * Two hours back and 48 hours ahead, that is 7200 and 172800 seconds around the moment
         * parsing starts.
         */
        const val PAST_EPG_WINDOW_SECONDS = 2L * 60L * 60L
        const val FUTURE_EPG_WINDOW_SECONDS = 48L * 60L * 60L
        /**
         * Length of the YYYYMMDDhhmmss part that parseXmlTvTime requires before any offset.
         */
        const val XMLTV_TIMESTAMP_DIGITS = 14
        /**
         * Used when the timestamp carries an offset, so the fields are read as UTC before the
         * offset is subtracted.
         */
        val UTC_XMLTV_CALENDAR: ThreadLocal<GregorianCalendar> = ThreadLocal.withInitial {
            GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US).apply { isLenient = false }
        }
        /**
         * Used when no offset is present, so the fields are read in the device time zone.
         */
        val LOCAL_XMLTV_CALENDAR: ThreadLocal<GregorianCalendar> = ThreadLocal.withInitial {
            GregorianCalendar(TimeZone.getDefault(), Locale.US).apply { isLenient = false }
        }
    }
}
