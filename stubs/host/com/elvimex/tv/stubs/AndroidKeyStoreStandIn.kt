// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric and a plain JVM
// lack: an in-memory key store, an EC key pair generator and an AES key generator that take
// their alias from KeyGenParameterSpec. Keys are ordinary JDK keys; nothing is hardware-backed.
package com.elvimex.tv.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    private val entries = ConcurrentHashMap<String, Any>()

    /** Registers a fresh, empty provider under the name "AndroidKeyStore". */
    fun install() {
        entries.clear()
        Security.removeProvider(NAME)
        Security.addProvider(
            object : Provider(NAME, "1.0", "In-memory stand-in for the Android key store") {
                init {
                    put("KeyStore.$NAME", Store::class.java.name)
                    put("KeyPairGenerator.EC", EcGenerator::class.java.name)
                    put("KeyGenerator.AES", AesGenerator::class.java.name)
                }
            },
        )
    }

    private fun alias(params: AlgorithmParameterSpec?): String =
        (params as? KeyGenParameterSpec)?.keystoreAlias
            ?: throw IllegalArgumentException("KeyGenParameterSpec required")

    /** A certificate that only carries the public key of a generated pair. */
    class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString(): String = "PublicKeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        /**
         * Loading and storing do nothing, so entries live only in this process's map and install()
         * wipes them. The Android key store, by contrast, keeps keys across app restarts.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? =
            when (val entry = entries[alias]) {
                is KeyPair -> entry.private
                is SecretKey -> entry
                else -> null
            }
        override fun engineGetCertificate(alias: String): Certificate? =
            (entries[alias] as? KeyPair)?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = if (key is PrivateKey) KeyPair(chain!!.first().publicKey, key) else key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { (it.value as? KeyPair)?.public == cert.publicKey }?.key
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = alias(params)
        }

        override fun generateKeyPair(): KeyPair {
            val target = alias ?: throw IllegalStateException("Not initialized")
            // The pair is always made on secp256r1, and only the alias is read from the spec.
            // Android's generator follows the spec's key size, purposes and other settings.
            val pair = KeyPairGenerator.getInstance("EC")
                .apply { initialize(ECGenParameterSpec("secp256r1")) }
                .generateKeyPair()
            entries[target] = pair
            return pair
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = alias(params)
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val target = alias ?: throw IllegalStateException("Not initialized")
            // This is always a random 256-bit key with no usage limits. Android's generator uses
            // the spec's key size and enforces its purposes on use.
            val key = SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES")
            entries[target] = key
            return key
        }
    }
}
