/*
 * Keeps a device identity for signing backend requests: a stable installation id, an EC signing
 * key pair in the Android Keystore, and registration credentials stored AES-GCM encrypted in
 * private shared preferences. loadOrCreate derives the id, makes sure the signing key exists and
 * merges in any stored registration that decrypts. saveRegistration encrypts the device id, key
 * and token and writes the ciphertext together with its IV. signedHeaders signs a newline-joined
 * payload of method, path, seconds timestamp, random nonce and the SHA-256 of the canonical body
 * with the Keystore private key. Every keyStore() call builds and loads a fresh KeyStore instance.
 */
package com.elvimex.tv.data.backend

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

class MacawDeviceIdentityStore(context: Context) {
    private val applicationContext = context.applicationContext
    private val preferences =
        applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun loadOrCreate(): MacawDeviceIdentity {
        val installationId = stableInstallationId()
        // Writes only when the value changed; this also persists a random fallback id, so later
        // calls with a blank ANDROID_ID reuse it.
        if (preferences.getString(INSTALLATION_ID, null) != installationId) {
            preferences.edit().putString(INSTALLATION_ID, installationId).apply()
        }
        val publicKey =
            Base64.encodeToString(getOrCreateSigningKey().encoded, Base64.NO_WRAP)
        val registration = readRegistration()
        // Current id and public key override the values held in the stored registration; with no
        // registration, or one that fails to decrypt, the result carries only id and key.
        return registration?.copy(
            installationId = installationId,
            publicKey = publicKey,
        ) ?: MacawDeviceIdentity(installationId = installationId, publicKey = publicKey)
    }

    /**
     * A non-blank ANDROID_ID yields a name-based UUID from package name and ID, the same on every
     * call while ANDROID_ID stays unchanged; otherwise the stored id, or a new random UUID.
     */
    private fun stableInstallationId(): String {
        val androidId =
            Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
                ?.trim()
                .orEmpty()
        if (androidId.isBlank()) {
            return preferences.getString(INSTALLATION_ID, null) ?: UUID.randomUUID().toString()
        }
        val source = "macaw:android-tv:${applicationContext.packageName}:$androidId"
        return UUID.nameUUIDFromBytes(source.toByteArray(StandardCharsets.UTF_8)).toString()
    }

    fun saveRegistration(identity: MacawDeviceIdentity) {
        // Throws IllegalArgumentException when registered is false.
        require(identity.registered)
        val payload =
            JSONObject()
                .put(DEVICE_ID, identity.deviceId)
                .put(DEVICE_KEY, identity.deviceKey)
                .put(DEVICE_TOKEN, identity.deviceToken)
                .toString()
                .toByteArray(StandardCharsets.UTF_8)
        // No IV is passed, so the provider picks one; it is read back through cipher.iv and stored
        // next to the ciphertext for readRegistration.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateEncryptionKey())
        preferences.edit()
            .putString(REGISTRATION_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString(REGISTRATION_PAYLOAD, Base64.encodeToString(cipher.doFinal(payload), Base64.NO_WRAP))
            .apply()
    }

    /**
     * getKey returns null before the key pair exists and the cast then throws, so loadOrCreate
     * must run first on a fresh install.
     */
    fun privateKey(): PrivateKey {
        return keyStore().getKey(SIGNING_KEY_ALIAS, null) as PrivateKey
    }

    fun signedHeaders(
        method: String,
        path: String,
        body: JSONObject?,
        timestampEpochMs: Long = System.currentTimeMillis(),
    ): Map<String, String> {
        // Whole seconds: 1234567 ms becomes "1234".
        val timestamp = (timestampEpochMs / 1000).toString()
        // 24 bytes, a multiple of 3, encode to exactly 32 URL-safe characters with no padding.
        val nonceBytes = ByteArray(24)
        SecureRandom().nextBytes(nonceBytes)
        val nonce = Base64.encodeToString(nonceBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        // Each byte becomes two lowercase hex digits, 64 characters in all.
        val bodyHash =
            MessageDigest.getInstance("SHA-256")
                .digest(canonicalBody(body).toByteArray(StandardCharsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        // Example payload: "POST\n/v1/x\n1234\n<nonce>\n<hash>"; only the method is normalized,
        // the path is used as given.
        val payload =
            listOf(method.uppercase(), path, timestamp, nonce, bodyHash)
                .joinToString(separator = "\n")
        val signature =
            Signature.getInstance("SHA256withECDSA").run {
                initSign(privateKey())
                update(payload.toByteArray(StandardCharsets.UTF_8))
                Base64.encodeToString(sign(), Base64.NO_WRAP)
            }
        return mapOf(
            "X-Macaw-Timestamp" to timestamp,
            "X-Macaw-Nonce" to nonce,
            "X-Macaw-Signature" to signature,
        )
    }

    /**
     * A null body gives the empty string, not "null", so its hash is the SHA-256 of empty input.
     */
    fun canonicalBody(body: JSONObject?): String {
        return if (body == null) "" else canonicalJson(body)
    }

    // Serializes JSON deterministically: object keys sorted, no whitespace.
    private fun canonicalJson(value: Any?): String {
        // Recurses through nesting, e.g. {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1};
        // numbers use toString, so a Double 1 prints "1.0".
        return when (value) {
            null, JSONObject.NULL -> "null"
            is JSONObject ->
                value.keys().asSequence().sorted().joinToString(prefix = "{", postfix = "}", separator = ",") { key ->
                    "${JSONObject.quote(key)}:${canonicalJson(value.get(key))}"
                }
            is JSONArray ->
                (0 until value.length())
                    .joinToString(prefix = "[", postfix = "]", separator = ",") { index ->
                        canonicalJson(value.get(index))
                    }
            is String -> JSONObject.quote(value)
            is Number, is Boolean -> value.toString()
            else -> JSONObject.quote(value.toString())
        }
    }

    /**
     * Either preference missing gives null; any failure inside runCatching, such as bad Base64, a
     * GCM tag mismatch or a missing field, also gives null, so unreadable data reads as
     * unregistered.
     */
    private fun readRegistration(): MacawDeviceIdentity? {
        val ivText = preferences.getString(REGISTRATION_IV, null) ?: return null
        val encryptedText = preferences.getString(REGISTRATION_PAYLOAD, null) ?: return null
        return runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateEncryptionKey(),
                GCMParameterSpec(128, Base64.decode(ivText, Base64.NO_WRAP)),
            )
            val raw = cipher.doFinal(Base64.decode(encryptedText, Base64.NO_WRAP))
            val json = JSONObject(String(raw, StandardCharsets.UTF_8))
            MacawDeviceIdentity(
                installationId = preferences.getString(INSTALLATION_ID, null).orEmpty(),
                publicKey = Base64.encodeToString(getOrCreateSigningKey().encoded, Base64.NO_WRAP),
                deviceId = json.getString(DEVICE_ID),
                deviceKey = json.getString(DEVICE_KEY),
                deviceToken = json.getString(DEVICE_TOKEN),
            )
        }.getOrNull()
    }

    private fun getOrCreateSigningKey(): PublicKey {
        // The Keystore stores a certificate with each generated pair; if one exists its public key
        // is reused and no new pair is made.
        keyStore().getCertificate(SIGNING_KEY_ALIAS)?.publicKey?.let { return it }
        val generator =
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEY_STORE)
        generator.initialize(
            KeyGenParameterSpec.Builder(
                SIGNING_KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
            ).setDigests(KeyProperties.DIGEST_SHA256).build(),
        )
        return generator.generateKeyPair().public
    }

    private fun getOrCreateEncryptionKey(): SecretKey {
        val store = keyStore()
        (store.getKey(ENCRYPTION_KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                ENCRYPTION_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    /**
     * AndroidKeyStore must be loaded with null before entries can be read.
     */
    private fun keyStore(): KeyStore =
        KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }

    private companion object {
        const val PREFERENCES_NAME = "macaw_device_identity"
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val INSTALLATION_ID = "installation_id"
        const val REGISTRATION_IV = "registration_iv"
        const val REGISTRATION_PAYLOAD = "registration_payload"
        const val DEVICE_ID = "device_id"
        const val DEVICE_KEY = "device_key"
        const val DEVICE_TOKEN = "device_token"
        const val SIGNING_KEY_ALIAS = "macaw_device_signing_key"
        const val ENCRYPTION_KEY_ALIAS = "macaw_device_identity_encryption_key"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
