/*
 * Downloads and parses the provider's XMLTV guide for a fixed channel list and wraps the outcome
 * as a success or error result. load opens one connection and hands it to fetchGuide, which checks
 * the status and parses the stream. load then always disconnects and turns any failure other than
 * cancellation into an error.
 */
package com.elvimex.tv.data.xtream

import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

internal class XtreamEpgLoader(
    private val channels: List<XtreamChannel>,
    private val client: XtreamClient,
    private val credentials: XtreamCredentials
) {
    fun load(): XtreamEpgResult {
        // An empty channel list succeeds with an empty map and opens no connection.
        if (channels.isEmpty()) return XtreamEpgResult.Success(emptyMap())
        val connection = client.openConnection(client.epgEndpoint(credentials), 90_000)
        return try {
            fetchGuide(connection)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            XtreamEpgResult.Error("The full program guide is unavailable.")
        } finally {
            connection.disconnect()
        }
    }

    private fun fetchGuide(connection: HttpURLConnection): XtreamEpgResult {
        // A status outside 2xx throws here, and load reports it as the generic guide error.
        if (connection.responseCode !in 200..299) throw IOException("EPG request failed")
        val guide = client.decodedXmlTvInput(connection).use { input ->
            client.parseXmlTv(channels, input, credentials.epgSourceMode == EpgSourceMode.EXTERNAL)
        }
        // A guide whose every channel list is empty counts as an error, not an empty success.
        return if (guide.values.any { it.isNotEmpty() }) {
            XtreamEpgResult.Success(guide)
        } else {
            XtreamEpgResult.Error("The provider returned no matching guide data.")
        }
    }
}
