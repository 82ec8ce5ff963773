/*
 * Registers two services on the provider: a KeyStore of type AndroidKeyStore and an RSA
 * KeyPairGenerator. Both inner classes share the provider's pairs map. The generator files every
 * pair it makes there under the alias from its spec, so the key becomes visible through any
 * KeyStore obtained from this provider. Key material comes from
 * KeyPairGenerator.getInstance("RSA"). Entries can be read, listed and deleted through the
 * KeyStore API but not set or stored.
 */
package app.security.keystore

import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.RSAKeyGenParameterSpec
import java.util.Collections
import java.util.Date

/**
 * Test stand-in for the device's "AndroidKeyStore" JCA provider (Robolectric has none): an
 * in-memory store of RSA key pairs by alias, with only what KeyStoreManager calls. Install it with
 * Security.addProvider and remove it after the test.
 */
class TestAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for tests") {
    /**
     * Holds the entries by alias; generating again under an alias replaces the earlier pair.
     */
    private val pairs = HashMap<String, KeyStore.PrivateKeyEntry>()

    init {
        // newInstance is overridden so each request gets a new inner Store bound to this provider;
        // Provider's default creates the class by reflection and needs a no-argument constructor,
        // which an inner class does not have.
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyPairGenerator", "RSA", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator()
        })
    }

    /** The self-signed certificate of a pair: only its public key is read. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded() = key.encoded
        /**
         * Both verify overloads throw, so anything that checks a chain's signature fails.
         */
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "PublicKeyCertificate($key)"
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        /**
         * Only key entries exist: every alias is a key entry, and none is a certificate entry.
         */
        override fun engineContainsAlias(alias: String) = alias in pairs
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) = pairs[alias]
        override fun engineGetKey(alias: String, password: CharArray?) = pairs[alias]?.privateKey
        override fun engineGetCertificate(alias: String) = pairs[alias]?.certificate
        override fun engineGetCertificateChain(alias: String) = pairs[alias]?.certificateChain
        override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }
        /**
         * toList copies the aliases, so deleting entries while enumerating does not disturb the
         * enumeration.
         */
        override fun engineAliases() = Collections.enumeration(pairs.keys.toList())
        override fun engineSize() = pairs.size
        override fun engineIsKeyEntry(alias: String) = alias in pairs
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: java.security.Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    private inner class Generator : KeyPairGeneratorSpi() {
        private var alias = ""
        /**
         * 2048 bits unless initialize reads a size from a spec.
         */
        private var keySize = 2048

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            when (params) {
                is KeyGenParameterSpec -> {
                    alias = params.keystoreAlias
                    // An RSAKeyGenParameterSpec nested in the spec supplies the size; without one,
                    // the spec's own keySize is used.
                    keySize = (params.algorithmParameterSpec as? RSAKeyGenParameterSpec)?.keysize ?: params.keySize
                }
                is KeyPairGeneratorSpec -> {
                    // The older KeyPairGeneratorSpec is accepted as well and read the same way.
                    alias = params.keystoreAlias
                    keySize = params.keySize
                }
                else -> throw java.security.InvalidAlgorithmParameterException("$params")
            }
        }

        /**
         * Only spec-based initialization is accepted, because a size alone gives no alias to file
         * the pair under.
         */
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs an alias")

        override fun generateKeyPair(): KeyPair {
            // A new generator is made on every call, at the size set by the last initialize.
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(keySize) }.generateKeyPair()
            // KeyStore.PrivateKeyEntry needs a non-empty chain, so the public key is wrapped in a
            // one-certificate chain.
            pairs[alias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(PublicKeyCertificate(pair.public)))
            return pair
        }
    }
}
