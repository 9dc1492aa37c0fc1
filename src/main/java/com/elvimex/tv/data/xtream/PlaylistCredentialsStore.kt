/*
 * Keeps every saved playlist server configuration and the id of the active one as a single JSON
 * document. The document is encrypted with an AES-GCM key held in the Android Keystore and stored
 * in private SharedPreferences. Each public mutator decrypts the whole state through readState,
 * changes the list, and writes everything back through persist, which encrypts under a new IV each
 * time. validate guards writes, while parseConfiguration silently drops incomplete entries and
 * also reads older single-configuration documents. reconcileCloudConfigurations merges a cloud
 * list into the local one and keeps the ids it last received in a separate string set, so a later
 * run can tell local-only entries from entries the cloud deleted.
 */
package com.elvimex.tv.data.xtream

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.elvimex.tv.data.library.legacyLibraryProfileId
import java.net.URI
import java.security.KeyStore
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Caches nothing between calls: every read goes back to preferences and decrypts again, so
 * separate instances built from the same context see each other's writes.
 */
class PlaylistCredentialsStore(context: Context) {

    /**
     * Holds the application context, so the store keeps no reference to whatever shorter-lived
     * context was passed in.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * Matches the incoming login to a stored entry by playlistId, or else by equal username plus
     * any slot URL equal to the trimmed server URL ignoring case. If a matching slot is found, the
     * entry keeps its reserve URLs and PIN flag, and its active slot moves to the slot whose URL
     * matched. Otherwise a new primary-only entry is built. Either way the result becomes the
     * active playlist.
     */
    fun save(credentials: XtreamCredentials) {
        val serverUrl = credentials.serverUrl.trim()
        val existing = loadConfigurations().firstOrNull { configuration ->
            val incomingId = credentials.playlistId
            if (incomingId != null && incomingId == configuration.playlistId) {
                true
            } else {
                configuration.username == credentials.username && PlaylistServerSlot.entries.any { slot ->
                    configuration.urlFor(slot)?.trimEnd(*charArrayOf())
                        ?.equals(serverUrl.trimEnd(*charArrayOf()), ignoreCase = true) == true
                }
            }
        }
        // This lookup can be null even when existing matched by id, if none of its slot URLs
        // equals the new URL; the code then takes the new-entry branch below.
        val activeSlot = existing?.let { configuration ->
            PlaylistServerSlot.entries.firstOrNull {
                configuration.urlFor(it)?.trimEnd(*charArrayOf())
                    ?.equals(serverUrl.trimEnd(*charArrayOf()), ignoreCase = true) == true
            }
        }
        // The name and expiry fall back to the stored values when the incoming ones are blank or
        // null, but the EPG fields are always overwritten.
        val configuration = if (existing != null && activeSlot != null) {
            existing.copy(
                name = credentials.playlistName?.trim()?.takeIf { it.isNotBlank() } ?: existing.name,
                activeSlot = activeSlot,
                username = credentials.username,
                password = credentials.password,
                expirationEpochSeconds = credentials.expirationEpochSeconds ?: existing.expirationEpochSeconds,
                epgSourceMode = credentials.epgSourceMode,
                externalEpgUrl = credentials.externalEpgUrl,
            )
        } else {
            // The id derivation from URL and username is the same one parseConfiguration uses for
            // entries without an id, so re-saving such an entry targets the same id. If this
            // branch keeps a matched id, upsertConfiguration replaces that stored entry, and its
            // reserve URLs are not carried over.
            PlaylistServerConfiguration(
                playlistId = credentials.playlistId?.takeIf { it.isNotBlank() }
                    ?: legacyLibraryProfileId(serverUrl, credentials.username),
                name = credentials.playlistName?.trim()?.takeIf { it.isNotBlank() }
                    ?: defaultPlaylistName(serverUrl),
                primaryUrl = serverUrl,
                username = credentials.username,
                password = credentials.password,
                expirationEpochSeconds = credentials.expirationEpochSeconds,
                epgSourceMode = credentials.epgSourceMode,
                externalEpgUrl = credentials.externalEpgUrl,
            )
        }
        upsertConfiguration(configuration, makeActive = true)
    }

    fun saveConfiguration(configuration: PlaylistServerConfiguration) {
        upsertConfiguration(configuration, makeActive = true)
    }

    /**
     * Throws IllegalArgumentException from validate or from the capacity check before anything is
     * written. It replaces an entry with the same playlistId or appends a new one. When makeActive
     * is false, the current active playlist stays active if it is still stored.
     */
    fun upsertConfiguration(configuration: PlaylistServerConfiguration, makeActive: Boolean = false) {
        validate(configuration)
        val stored = loadConfigurations().toMutableList()
        val existingIndex = stored.indexOfFirst { it.playlistId == configuration.playlistId }
        // existingIndex is -1 for a new id, and getOrNull(-1) yields null, so only replaced
        // entries can inherit a stored expiry.
        val existingExpiration = stored.getOrNull(existingIndex)?.expirationEpochSeconds
        val sanitizedExternalEpgUrl = configuration.externalEpgUrl?.trim()?.takeIf(String::isNotBlank)
        val sanitizedWorkingExternalEpgUrl = configuration.workingExternalEpgUrl?.trim()?.takeIf(String::isNotBlank)
            ?: sanitizedExternalEpgUrl.takeIf { configuration.epgSourceMode == EpgSourceMode.EXTERNAL }
        // With no explicit value, the external URL counts as already attempted only when it equals
        // the working URL. Example: external "a", working "b" gives null. When both are null the
        // fallback is also null.
        val sanitizedLastAttemptedExternalEpgUrl = configuration.lastAutoAttemptedExternalEpgUrl
            ?.trim()
            ?.takeIf(String::isNotBlank)
            ?: sanitizedExternalEpgUrl.takeIf { sanitizedWorkingExternalEpgUrl == sanitizedExternalEpgUrl }
        val sanitized = configuration.copy(
            name = configuration.name.trim(),
            primaryUrl = configuration.primaryUrl.trim(),
            reserveUrl1 = configuration.reserveUrl1?.trim()?.takeIf(String::isNotBlank),
            reserveUrl2 = configuration.reserveUrl2?.trim()?.takeIf(String::isNotBlank),
            expirationEpochSeconds = configuration.expirationEpochSeconds ?: existingExpiration,
            externalEpgUrl = sanitizedExternalEpgUrl,
            workingExternalEpgUrl = sanitizedWorkingExternalEpgUrl,
            lastAutoAttemptedExternalEpgUrl = sanitizedLastAttemptedExternalEpgUrl,
            externalEpgActivationPending = configuration.externalEpgActivationPending && sanitizedExternalEpgUrl != null,
        )
        if (existingIndex >= 0) {
            stored[existingIndex] = sanitized
        } else {
            // The capacity check applies only when appending. Replacing an entry never fails on
            // size.
            require(stored.size < MAX_SAVED_PLAYLISTS) { "A maximum of 8 playlists can be saved." }
            stored += sanitized
        }
        // activePlaylistId() decrypts the stored state on each call, so this branch reads it
        // twice. Both reads see the state as it was before this upsert.
        val activeId = when {
            makeActive -> sanitized.playlistId
            activePlaylistId()?.let { active -> stored.any { it.playlistId == active } } == true -> activePlaylistId()
            else -> stored.firstOrNull()?.playlistId
        }
        persist(stored, activeId)
    }

    /**
     * Returns false and writes nothing for an unknown id. Otherwise it re-encrypts the unchanged
     * list with only the active id changed.
     */
    fun setActive(playlistId: String): Boolean {
        val stored = loadConfigurations()
        if (stored.none { it.playlistId == playlistId }) return false
        persist(stored, playlistId)
        return true
    }

    /**
     * Returns false for an unknown id, and also for the active playlist while other playlists
     * exist, so callers must switch the active playlist first. The cloud id set is not touched
     * here.
     */
    fun remove(playlistId: String): Boolean {
        val stored = loadConfigurations()
        if (stored.none { it.playlistId == playlistId }) return false
        val activeId = activePlaylistId()
        if (activeId == playlistId && stored.size > 1) return false
        val remaining = stored.filterNot { it.playlistId == playlistId }
        // Removing the only playlist leaves an empty list and a null active id. Removing any other
        // playlist keeps the current active id.
        val nextActive = remaining.firstOrNull { it.playlistId == activeId }?.playlistId
        persist(remaining, nextActive)
        return true
    }

    /**
     * Null when nothing is stored or the stored state could not be decrypted.
     */
    fun load(): XtreamCredentials? = loadConfiguration()?.activeCredentials()

    fun loadConfiguration(): PlaylistServerConfiguration? {
        val configurations = loadConfigurations()
        val activeId = activePlaylistId()
        // Falls back to the first entry if the active id is blank or missing, so the result is
        // null only when the list is empty.
        return configurations.firstOrNull { it.playlistId == activeId } ?: configurations.firstOrNull()
    }

    /**
     * An empty list also results from a failed decryption, which readState handles by wiping the
     * preferences file.
     */
    fun loadConfigurations(): List<PlaylistServerConfiguration> = readState()?.configurations.orEmpty()

    fun activePlaylistId(): String? = readState()?.activePlaylistId

    /**
     * Cloud playlists are the source of truth for their source configuration. Their server
     * selection, cached Xtream expiry, and EPG source choices are local device-only settings;
     * playlists removed from the cloud are also removed from this device.
     */
    fun reconcileCloudConfigurations(configurations: List<PlaylistServerConfiguration>) {
        // Every cloud entry is validated before anything is read or written, so one invalid entry
        // throws and leaves local state unchanged.
        configurations.forEach(::validate)
        // These are the ids from the previous reconcile. They are stored as a plain string set
        // outside the encrypted payload.
        val previousCloudIds = preferences.getStringSet(PREFERENCE_CLOUD_PLAYLIST_IDS, emptySet()).orEmpty()
        val cloudIds = configurations.mapTo(linkedSetOf(), PlaylistServerConfiguration::playlistId)
        val existingById = loadConfigurations().associateBy { it.playlistId }
        val mergedCloud = configurations.map { cloud ->
            val existing = existingById[cloud.playlistId]
            if (existing != null) {
                // Keeps the device's current server if the cloud still lists that URL in any slot,
                // ignoring case and outer whitespace. Example: the device uses a reserve URL that
                // the cloud now lists as primary, so the slot becomes PRIMARY. If no slot matches,
                // it falls back to PRIMARY.
                val currentUrl = existing.urlFor(existing.activeSlot)
                val activeSlot = PlaylistServerSlot.entries.firstOrNull { slot ->
                    cloud.urlFor(slot).sameServer(currentUrl)
                } ?: PlaylistServerSlot.PRIMARY
                val cloudEpgUrl = cloud.externalEpgUrl?.trim()?.takeIf(String::isNotBlank)
                // Null and blank URLs compare equal, so a cloud value going from null to "" is not
                // a change.
                val epgUrlChanged = !sameEpgUrl(cloudEpgUrl, existing.externalEpgUrl)
                cloud.copy(
                    activeSlot = activeSlot,
                    expirationEpochSeconds = existing.expirationEpochSeconds ?: cloud.expirationEpochSeconds,
                    epgSourceMode = if (cloudEpgUrl == null) EpgSourceMode.PROVIDER else existing.epgSourceMode,
                    automaticServerSelectionEnabled =
                        cloud.automaticServerSelectionEnabled &&
                            cloud.configuredServerSlots.size >= 2,
                    workingExternalEpgUrl = if (cloudEpgUrl == null) null else existing.workingExternalEpgUrl,
                    lastAutoAttemptedExternalEpgUrl =
                        if (cloudEpgUrl == null) null else existing.lastAutoAttemptedExternalEpgUrl,
                    externalEpgActivationPending =
                        cloudEpgUrl != null &&
                        (epgUrlChanged || existing.externalEpgActivationPending),
                )
            } else {
                // Entries new to this device start in PROVIDER mode. If they carry an external EPG
                // URL, activation is marked pending rather than switched on.
                cloud.copy(
                    epgSourceMode = EpgSourceMode.PROVIDER,
                    externalEpgActivationPending = !cloud.externalEpgUrl.isNullOrBlank(),
                )
            }
        }
        // Keeps entries that were never cloud entries. Example: previous cloud ids {A,B}, new
        // cloud {A}, local {A,B,C}: the result is the merged A plus local C, and B is dropped from
        // the device.
        val localOnly = existingById.values.filter {
            it.playlistId !in previousCloudIds && it.playlistId !in cloudIds
        }
        // Cloud entries come first, so when the list exceeds the limit, local-only entries are cut
        // first.
        val merged = (mergedCloud + localOnly).take(MAX_SAVED_PLAYLISTS)
        // Keeps the current active id if it survived the merge, otherwise uses the first entry, or
        // null when the merge is empty.
        val activeId = activePlaylistId().takeIf { active -> merged.any { it.playlistId == active } }
            ?: merged.firstOrNull()?.playlistId
        persist(merged, activeId)
        // Written in a separate edit after persist. The set holds every received id, including any
        // cut by the limit above.
        preferences.edit()
            .putStringSet(PREFERENCE_CLOUD_PLAYLIST_IDS, cloudIds)
            .apply()
    }

    /**
     * False when either side is null, so an unset slot never matches. Comparison is
     * case-insensitive under the root locale.
     */
    private fun String?.sameServer(other: String?) =
        this != null && other != null &&
            trim().trimEnd(*charArrayOf()).lowercase(Locale.ROOT) ==
            other.trim().trimEnd(*charArrayOf()).lowercase(Locale.ROOT)

    /**
     * Treats null, empty and whitespace-only as the same value.
     */
    private fun sameEpgUrl(left: String?, right: String?) =
        left.orEmpty().trim() == right.orEmpty().trim()

    /**
     * Wipes the whole preferences file, including the payload, the IV and the cloud id set. The
     * Keystore key is left in place.
     */
    fun clear() {
        preferences.edit().clear().apply()
    }

    /**
     * Whitespace-only values fail these checks. The active slot must have a URL, and EXTERNAL mode
     * requires an external EPG URL.
     */
    private fun validate(configuration: PlaylistServerConfiguration) {
        require(configuration.name.trim().isNotBlank()) { "Playlist name is required." }
        require(configuration.primaryUrl.isNotBlank()) { "Primary URL is required." }
        require(configuration.username.isNotBlank()) { "Username is required." }
        require(configuration.password.isNotBlank()) { "Password is required." }
        require(configuration.urlFor(configuration.activeSlot) != null) { "The active URL must be configured." }
        require(configuration.epgSourceMode != EpgSourceMode.EXTERNAL || !configuration.externalEpgUrl.isNullOrBlank()) {
            "An external EPG URL is required when External EPG is selected."
        }
    }

    /**
     * Returns null when either the IV or the payload is missing. Any failure, whether bad Base64,
     * a GCM tag mismatch, a different key or malformed JSON, clears all stored data and returns
     * null. Every caller then sees an empty store.
     */
    private fun readState(): StoredPlaylists? {
        val iv = preferences.getString(PREFERENCE_IV, null) ?: return null
        val payload = preferences.getString(PREFERENCE_PAYLOAD, null) ?: return null
        return runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(GCM_TAG_LENGTH_BITS, Base64.decode(iv, Base64.NO_WRAP)),
            )
            val plaintext = cipher.doFinal(Base64.decode(payload, Base64.NO_WRAP))
            parseState(JSONObject(String(plaintext, Charsets.UTF_8)))
        }.getOrElse {
            clear()
            null
        }
    }

    /**
     * The current format stores a playlists array. Entries that fail parsing are skipped, and
     * duplicates keep their first occurrence. A stored active id that names no surviving entry
     * falls back to the first entry.
     */
    private fun parseState(root: JSONObject): StoredPlaylists {
        if (root.has(JSON_PLAYLISTS)) {
            val playlists = root.optJSONArray(JSON_PLAYLISTS) ?: JSONArray()
            val configurations = buildList {
                for (index in 0 until playlists.length()) {
                    parseConfiguration(playlists.getJSONObject(index))?.let(::add)
                }
            }.distinctBy(PlaylistServerConfiguration::playlistId)
            val activeId = root.optString(JSON_ACTIVE_PLAYLIST_ID)
                .takeIf { value -> value.isNotBlank() && configurations.any { it.playlistId == value } }
                ?: configurations.firstOrNull()?.playlistId
            return StoredPlaylists(configurations, activeId)
        }
        // A root without a playlists array is read as one configuration in the older single-entry
        // layout.
        val legacy = parseConfiguration(root)
        return StoredPlaylists(
            configurations = listOfNotNull(legacy),
            activePlaylistId = legacy?.playlistId,
        )
    }

    /**
     * optString returns an empty string for missing keys, so every absent field becomes blank and
     * is then defaulted or rejected.
     */
    private fun parseConfiguration(json: JSONObject): PlaylistServerConfiguration? {
        val username = json.optString(JSON_USERNAME)
        val password = json.optString(JSON_PASSWORD)
        val legacyServer = json.optString(JSON_SERVER)
        // An empty primary URL falls back to the older server key.
        val primaryUrl = json.optString(JSON_PRIMARY_SERVER).ifBlank { legacyServer }
        val playlistId = json.optString(JSON_PLAYLIST_ID).ifBlank {
            legacyLibraryProfileId(primaryUrl, username)
        }
        // Missing or unknown enum names fall back to PRIMARY, and likewise to PROVIDER below,
        // instead of failing the whole entry.
        val activeSlot = runCatching {
            PlaylistServerSlot.valueOf(json.optString(JSON_ACTIVE_SLOT, PlaylistServerSlot.PRIMARY.name))
        }.getOrDefault(PlaylistServerSlot.PRIMARY)
        val epgSourceMode = runCatching {
            EpgSourceMode.valueOf(json.optString(JSON_EPG_SOURCE_MODE, EpgSourceMode.PROVIDER.name))
        }.getOrDefault(EpgSourceMode.PROVIDER)

        val externalEpgUrl = json.optString(JSON_EXTERNAL_EPG_URL).trim().takeIf(String::isNotBlank)
        // A present but blank key means no working URL. A missing key means the value is derived
        // from the mode instead.
        val workingExternalEpgUrl = if (json.has(JSON_WORKING_EXTERNAL_EPG_URL)) {
            json.optString(JSON_WORKING_EXTERNAL_EPG_URL).trim().takeIf(String::isNotBlank)
        } else {
            // Entries without a stored working URL treat a selected external URL as the working one.
            externalEpgUrl.takeIf { epgSourceMode == EpgSourceMode.EXTERNAL }
        }
        // When the key is missing, the current external URL counts as already attempted.
        val lastAutoAttemptedExternalEpgUrl = if (json.has(JSON_LAST_AUTO_ATTEMPTED_EXTERNAL_EPG_URL)) {
            json.optString(JSON_LAST_AUTO_ATTEMPTED_EXTERNAL_EPG_URL).trim().takeIf(String::isNotBlank)
        } else {
            externalEpgUrl
        }

        val configuration = PlaylistServerConfiguration(
            playlistId = playlistId,
            name = json.optString(JSON_PLAYLIST_NAME).trim().ifBlank {
                defaultPlaylistName(primaryUrl)
            },
            primaryUrl = primaryUrl,
            reserveUrl1 = json.optString(JSON_RESERVE_SERVER_1).takeIf(String::isNotBlank),
            reserveUrl2 = json.optString(JSON_RESERVE_SERVER_2).takeIf(String::isNotBlank),
            activeSlot = activeSlot,
            username = username,
            password = password,
            expirationEpochSeconds =
                json.takeIf { it.has(JSON_EXPIRATION_EPOCH_SECONDS) && !it.isNull(JSON_EXPIRATION_EPOCH_SECONDS) }
                    ?.optLong(JSON_EXPIRATION_EPOCH_SECONDS)
                    ?.takeIf { it >= 0L },
            epgSourceMode = epgSourceMode,
            externalEpgUrl = externalEpgUrl,
            automaticServerSelectionEnabled = json.optBoolean(JSON_AUTOMATIC_SERVER_SELECTION, false),
            pinConfigured = json.optBoolean(JSON_PIN_CONFIGURED, false),
            workingExternalEpgUrl = workingExternalEpgUrl,
            lastAutoAttemptedExternalEpgUrl = lastAutoAttemptedExternalEpgUrl,
            externalEpgActivationPending = json.optBoolean(JSON_EXTERNAL_EPG_ACTIVATION_PENDING, false),
        ).let { parsed ->
            if (parsed.epgSourceMode == EpgSourceMode.EXTERNAL && parsed.externalEpgUrl.isNullOrBlank()) {
                parsed.copy(epgSourceMode = EpgSourceMode.PROVIDER)
            } else {
                parsed
            }
        }
        // Returns null instead of throwing for incomplete entries. A blank name is not a reason to
        // drop an entry, since a default name was already applied.
        return configuration.takeIf {
            it.primaryUrl.isNotBlank() && it.username.isNotBlank() &&
                it.password.isNotBlank() && it.urlFor(it.activeSlot) != null
        }
    }

    /**
     * Rewrites the entire state on every call. Initialising the cipher without parameters lets the
     * Keystore pick a fresh IV, which is read back from cipher.iv after encryption. apply writes
     * to disk asynchronously.
     */
    private fun persist(configurations: List<PlaylistServerConfiguration>, activePlaylistId: String?) {
        val plaintext = JSONObject()
            .put(JSON_VERSION, STORAGE_VERSION)
            .put(JSON_ACTIVE_PLAYLIST_ID, activePlaylistId.orEmpty())
            .put(JSON_PLAYLISTS, JSONArray().apply {
                configurations.forEach { put(it.toJson()) }
            })
            .toString()
            .toByteArray(Charsets.UTF_8)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val ciphertext = cipher.doFinal(plaintext)
        preferences.edit()
            .putString(PREFERENCE_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString(PREFERENCE_PAYLOAD, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .apply()
    }

    /**
     * Null strings are written as "", which parseConfiguration turns back into null. The expiry is
     * written as JSON null so that has/isNull can tell it apart.
     */
    private fun PlaylistServerConfiguration.toJson() = JSONObject()
        .put(JSON_PLAYLIST_ID, playlistId)
        .put(JSON_PLAYLIST_NAME, name.trim())
        .put(JSON_PRIMARY_SERVER, primaryUrl.trim())
        .put(JSON_RESERVE_SERVER_1, reserveUrl1?.trim().orEmpty())
        .put(JSON_RESERVE_SERVER_2, reserveUrl2?.trim().orEmpty())
        .put(JSON_ACTIVE_SLOT, activeSlot.name)
        .put(JSON_USERNAME, username)
        .put(JSON_PASSWORD, password)
        .put(JSON_EXPIRATION_EPOCH_SECONDS, expirationEpochSeconds ?: JSONObject.NULL)
        .put(JSON_EPG_SOURCE_MODE, epgSourceMode.name)
        .put(JSON_EXTERNAL_EPG_URL, externalEpgUrl?.trim().orEmpty())
        .put(JSON_WORKING_EXTERNAL_EPG_URL, workingExternalEpgUrl?.trim().orEmpty())
        .put(
            JSON_LAST_AUTO_ATTEMPTED_EXTERNAL_EPG_URL,
            lastAutoAttemptedExternalEpgUrl?.trim().orEmpty(),
        )
        .put(JSON_EXTERNAL_EPG_ACTIVATION_PENDING, externalEpgActivationPending)
        .put(JSON_AUTOMATIC_SERVER_SELECTION, automaticServerSelectionEnabled)
        .put(JSON_PIN_CONFIGURED, pinConfigured)

    /**
     * Loads the Keystore on every call and creates the AES key on first use. It is restricted to
     * GCM without padding for encryption and decryption. A newly created key cannot decrypt data
     * written under an earlier one, and readState then wipes that data.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE)
        keyStore.load(null)
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return keyGenerator.generateKey()
    }

    /**
     * In-memory form of the decrypted document. The active id is null only when the list is empty.
     */
    private data class StoredPlaylists(
        val configurations: List<PlaylistServerConfiguration>,
        val activePlaylistId: String?,
    )

    private companion object {
        const val PREFERENCES_NAME = "macaw_playlist_credentials"
        const val PREFERENCE_IV = ""
        const val PREFERENCE_PAYLOAD = "payload"
        const val PREFERENCE_CLOUD_PLAYLIST_IDS = "cloud_playlist_ids"
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val KEY_ALIAS = "macaw_playlist_credentials_key"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_LENGTH_BITS = 128
        /**
         * Written into every document. Parsing tells formats apart by the presence of the
         * playlists key, not by this number.
         */
        const val STORAGE_VERSION = 8
        const val JSON_VERSION = "version"
        const val JSON_ACTIVE_PLAYLIST_ID = "active_playlist_id"
        const val JSON_PLAYLISTS = "playlists"
        const val JSON_PLAYLIST_ID = "playlist_id"
        const val JSON_PLAYLIST_NAME = "playlist_name"
        const val JSON_PRIMARY_SERVER = "primary_server"
        const val JSON_RESERVE_SERVER_1 = "reserve_server_1"
        const val JSON_RESERVE_SERVER_2 = "reserve_server_2"
        const val JSON_ACTIVE_SLOT = "active_slot"
        const val JSON_USERNAME = "username"
        const val JSON_PASSWORD = "password"
        const val JSON_SERVER = "server"
        const val JSON_EXPIRATION_EPOCH_SECONDS = "expiration_epoch_seconds"
        const val JSON_EPG_SOURCE_MODE = "epg_source_mode"
        const val JSON_EXTERNAL_EPG_URL = "external_epg_url"
        const val JSON_WORKING_EXTERNAL_EPG_URL = "working_external_epg_url"
        const val JSON_LAST_AUTO_ATTEMPTED_EXTERNAL_EPG_URL =
            "last_auto_attempted_external_epg_url"
        const val JSON_EXTERNAL_EPG_ACTIVATION_PENDING = "external_epg_activation_pending"
        const val JSON_AUTOMATIC_SERVER_SELECTION = "automatic_server_selection_enabled"
        const val JSON_PIN_CONFIGURED = "pin_configured"

        fun defaultPlaylistName(serverUrl: String): String =
            runCatching { URI(serverUrl.trim()).host?.removePrefix("") }
                .getOrNull()
                ?.takeIf(String::isNotBlank)
                ?: "My Playlist"
    }
}
