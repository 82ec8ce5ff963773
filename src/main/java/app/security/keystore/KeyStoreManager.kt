/*
 * Keeps one RSA key pair in the Android Keystore and uses it to turn strings into Base64
 * ciphertext and back. init must run first: it creates the pair under the package name plus
 * ".rsakeypairs" when that alias is missing, then caches the keystore entry in privateKeyEntry.
 * encrypt uses the entry's certificate public key and decrypt its private key, both with
 * RSA/ECB/PKCS1Padding. Each returns null for null input, before a successful init, or on any
 * exception, which is logged and reported to Crashlytics.
 */
package app.security.keystore

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import app.ui.CipherHelper

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.RSAKeyGenParameterSpec
import java.util.Calendar
import java.util.Locale

import javax.crypto.Cipher
import javax.security.auth.x500.X500Principal

import kotlin.math.min

object KeyStoreManager {

    private val logTag = "a"

    /**
     * Set only by init and stays null when init has not run or threw. Both cipher methods cast it
     * to PrivateKeyEntry, so an entry of another kind ends in their catch blocks.
     */
    private var privateKeyEntry: KeyStore.Entry? = null

    /**
     * Assigned by init and read only by generateLegacyKeyPair.
     */
    private lateinit var appContext: Context

    /**
     * Used from API 23. The pair is created inside the keystore under keyAlias; the returned
     * KeyPair is dropped because init reads the entry back by alias. The PKCS#1 padding matches
     * the transformation used by encrypt and decrypt.
     */
    private fun generateRsaKeyPair(keyAlias: String) {
        val keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")

        val parameterSpec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setAlgorithmParameterSpec(RSAKeyGenParameterSpec(4096, RSAKeyGenParameterSpec.F4))
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            .setDigests(KeyProperties.DIGEST_SHA512, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .build()
        keyPairGenerator.initialize(parameterSpec)
        keyPairGenerator.generateKeyPair()
    }

    /**
     * Pre-API 23 path: the older spec needs a Context and a self-signed certificate, here with
     * subject CN=<alias>, serial 1, valid from now until the end date.
     */
    private fun generateLegacyKeyPair(keyAlias: String) {
        val keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
        val start = Calendar.getInstance(Locale.ENGLISH)
        val end = Calendar.getInstance(Locale.ENGLISH).also {
            // 20년 유효기간
            it.add(Calendar.YEAR, 20)
        }

        val parameterSpec = KeyPairGeneratorSpec.Builder(appContext)
            .setKeySize(4096)
            .setAlias(keyAlias)
            .setSubject(X500Principal("CN=$keyAlias"))
            .setSerialNumber(BigInteger.ONE)
            .setStartDate(start.time)
            .setEndDate(end.time)
            .build()
        keyPairGenerator.initialize(parameterSpec)
        keyPairGenerator.generateKeyPair()
    }

    fun decrypt(s: String?): String? {
        if (s == null) {
            return null
        }
        if (privateKeyEntry == null) {
            return null
        }

        return try {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.DECRYPT_MODE, (privateKeyEntry as KeyStore.PrivateKeyEntry).privateKey)

            val b64Bytes = s.toByteArray()
            val i = Base64.decode(b64Bytes, Base64.DEFAULT)
            val maxChunkSize = cipher.getOutputSize(i.size)
            val outputBuffer = ByteArrayOutputStream()
            // Decrypt the data chunk by chunk
            var chunkOffset = 0
            // Each chunk is at most maxChunkSize bytes and gets its own doFinal call; with 1024
            // input bytes and a chunk size of 512, offsets 0 and 512 are decrypted and the
            // plaintexts concatenated.
            while (chunkOffset < i.size) {
                val chunkSize = min(i.size - chunkOffset, maxChunkSize)
                val decrypt = cipher.doFinal(i, chunkOffset, chunkSize)
                outputBuffer.write(decrypt)
                chunkOffset += chunkSize
            }
            String(outputBuffer.toByteArray())
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(logTag, "Fail to decrypt text", e)
            null
        }
    }

    fun encrypt(s: String?): String? {
        if (s == null) {
            return null
        }
        if (privateKeyEntry == null) {
            return null
        }

        return try {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, (privateKeyEntry as KeyStore.PrivateKeyEntry).certificate.publicKey)

            // The string's UTF-8 bytes go to CipherHelper.doFinalInBlocks, and its output is
            // Base64-encoded with DEFAULT flags.
            val encrypt = CipherHelper.doFinalInBlocks(cipher, s.toByteArray())
            val b64Bytes = Base64.encode(encrypt, Base64.DEFAULT)
            String(b64Bytes)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(logTag, "Fail to encrypt text", e)
            null
        }
    }

    fun init(context: Context) {
        appContext = context
        val keyAlias = context.packageName + ".rsakeypairs"
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").also {
                it.load(null)
            }
            // An existing pair is reused, so text encrypted in earlier runs stays decryptable.
            if (!keyStore.containsAlias(keyAlias)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    generateRsaKeyPair(keyAlias)
                } else {
                    generateLegacyKeyPair(keyAlias)
                }
            }

            privateKeyEntry = keyStore.getEntry(keyAlias, null)
        } catch (e: Exception) {
            // Only logged; privateKeyEntry keeps its previous value, which is null on a first
            // call.
            Log.e(logTag, "Fail to generate key-pairs for the algorithm.")
        }
    }
}
