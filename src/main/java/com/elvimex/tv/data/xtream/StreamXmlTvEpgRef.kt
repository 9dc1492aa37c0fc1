package com.elvimex.tv.data.xtream

/**
 * Bound reference to [XtreamClient.streamXmlTvEpg] on a given client.
 */
internal class StreamXmlTvEpgRef(private val client: XtreamClient) {
    /**
     * Forwards all three arguments unchanged and returns the client's result as is.
     */
    suspend operator fun invoke(
        credentials: XtreamCredentials,
        channels: List<XtreamChannel>,
        onPrograms: (List<XtreamProgram>) -> Unit,
    ): XtreamEpgResult = client.streamXmlTvEpg(credentials, channels, onPrograms)
}
