/*
 * Maps XMLTV channel aliases to installed Xtream channels in two phases. During declaration, an
 * alias that hits a channel's EPG id or name claims that channel outright. Otherwise, its parsed
 * display names vote for channels that share the same base name. The first call to matches freezes
 * these votes into a per-alias map and empties the working tables, so all declare calls must come
 * first.
 */
package com.elvimex.tv.data.xtream

/**
 * Matches provider-specific XMLTV aliases to installed Xtream channels.
 * [declare] also accepts display names, which are used when an alias has no direct match.
 */
internal class ExternalEpgChannelMatcher(channels: List<XtreamChannel>) {
    /**
     * Keys are trimmed, lowercased EPG ids and names. A channel appears under both keys, which is
     * why lookups deduplicate by id.
     */
    private val direct = channels
        .flatMap { channel ->
            listOfNotNull(channel.epgChannelId, channel.name).map { value ->
                value.trim().lowercase() to channel
            }
        }
        .groupBy({ it.first }, { it.second })
    private val byName = channels
        .mapNotNull { channel -> EpgChannelName.parse(channel.name)?.let { name -> NamedChannel(channel, name) } }
        .groupByTo(LinkedHashMap()) { it.name.base }
    /**
     * Channel id to the last alias that matched it directly. A claimed channel is excluded from
     * display-name results.
     */
    private val exactClaims = linkedMapOf<Int, String>()
    /**
     * Channel id to the best display-name vote. A null alias marks a tie between different aliases
     * of equal strength.
     */
    private val choices = linkedMapOf<Int, Choice>()
    private val channelById = channels.associateByTo(LinkedHashMap()) { it.id }
    private var resolved: Map<String, List<XtreamChannel>>? = null

    /** Exact aliases win; otherwise coherent display-name variants can match together. */
    fun declare(alias: String, displayNames: List<String>) {
        check(resolved == null) { "XMLTV channel declarations must precede programmes" }
        val exact = direct[alias].orEmpty()
        if (exact.isNotEmpty()) {
            exact.forEach { channel -> exactClaims[channel.id] = alias }
            return
        }
        val parsed = displayNames.mapNotNull { EpgChannelName.parse(it) }
        parsed.groupBy { it.base }.forEach { (base, displays) ->
            val declaredCountries = displays.mapNotNull { it.country }.toSet()
            // Displays for one base that name two countries are contradictory, so that base is
            // ignored for this alias.
            if (declaredCountries.size > 1) return@forEach
            val declaredCountry = declaredCountries.singleOrNull()
            val candidates = byName[base].orEmpty()
            val installedCountries = candidates.mapNotNull { it.name.country }.toSet()
            candidates.forEach { candidate ->
                val country = candidate.name.country
                val compatible = when {
                    declaredCountry != null && country != null -> declaredCountry == country
                    // Without a declared country, a candidate is only accepted when the installed
                    // channels for that base span at most one country.
                    declaredCountry == null -> installedCountries.size <= 1
                    else -> true
                }
                if (!compatible) return@forEach
                val sameCountry = declaredCountry != null && declaredCountry == country
                val strength = if (sameCountry) 2 else 1
                val current = choices[candidate.channel.id]
                when {
                    current == null || strength > current.strength ->
                        choices[candidate.channel.id] = Choice(alias, strength)
                    // For example, if aliases A and B both reach strength 1 on a channel, the
                    // choice becomes null and neither gets it.
                    strength == current.strength && current.alias != alias ->
                        choices[candidate.channel.id] = Choice(null, strength)
                }
            }
        }
    }

    fun matches(alias: String): List<XtreamChannel> {
        // Built once from the votes. Tied or directly claimed channels are dropped.
        val resolvedByAlias = resolved ?: choices.entries
            .filter { exactClaims[it.key] == null }
            .mapNotNull { (channelId, choice) ->
                val chosen = choice.alias ?: return@mapNotNull null
                chosen to channelById.getValue(channelId)
            }
            .groupBy({ it.first }, { it.second })
            .also {
                // Caching here makes any later declare fail its check.
                resolved = it
                byName.clear()
                choices.clear()
                channelById.clear()
            }
        val exact = direct[alias].orEmpty()
            .distinctBy { it.id }
            .filter { exactClaims[it.id] == null || exactClaims[it.id] == alias }
        // Display-name matches are only used when no direct channel remains.
        return exact.ifEmpty { resolvedByAlias[alias].orEmpty() }
    }

    /** True when [channelId] is not among the channels directly matched by [alias]. */
    fun isDisplayNameMatch(channelId: Int, alias: String): Boolean {
        val exact = direct[alias].orEmpty()
        // Also true when the alias has no direct matches at all.
        return exact.isEmpty() || exact.none { it.id == channelId }
    }

    private data class Choice(val alias: String?, val strength: Int)
    private data class NamedChannel(val channel: XtreamChannel, val name: EpgChannelName)
}
