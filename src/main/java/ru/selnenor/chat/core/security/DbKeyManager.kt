/*
 * Keeps a random 32-byte database passphrase across launches by encrypting it with an AES-GCM key
 * held in the Android Keystore and storing the result, Base64-encoded, in
 * EncryptedSharedPreferences. getOrCreatePassphrase reads the stored blob first: if one exists it
 * is decrypted with the existing keystore key; otherwise a new passphrase is generated, encrypted
 * (creating the keystore key if needed) and committed before it is returned. Both public methods
 * are synchronized on the instance, which also guards the lazily built preferences cache and the
 * StrongBox flag. reset deletes the keystore key and the blob so the next call starts over.
 */
package ru.selnenor.chat.core.security

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import ru.selnenor.chat.core.logging.ChatCoreLogger

/**
 * Store-and-unwrap manager for the chat DB passphrase.
 *
 * Scheme:
 * 1. A random 32-byte passphrase is generated once per install.
 * 2. A non-exportable AES-GCM key (alias from [WRAPPING_KEY_ALIAS], StrongBox
 *    when available) wraps the passphrase (version byte and IV prepended).
 * 3. The wrapped blob is persisted through EncryptedSharedPreferences under
 *    [PREF_KEY_WRAPPED].
 *
 * On every `getOrCreatePassphrase` call:
 * - If the blob exists → unwrap. On failure, throw [DbKeyCorruptedException].
 * - Otherwise → generate, wrap, persist, return.
 */
class DbKeyManager(
    private val context: Context,
    private val logger: ChatCoreLogger = ChatCoreLogger.AndroidLogger,
) {
    /**
     * Built on first use by prefs() and then reused; prefs() is reached only from the synchronized
     * public methods.
     */
    @Volatile private var cachedPrefs: SharedPreferences? = null
    /**
     * Set only when generateWrappingKey runs, so it stays false when an existing keystore key is
     * reused.
     */
    @Volatile private var usedStrongBox: Boolean = false

    /** Returns a 32-byte passphrase. Creates one and wraps it on first call. */
    @Synchronized
    fun getOrCreatePassphrase(): ByteArray {
        // Whether a blob exists alone decides between decrypting and minting, so a lost keystore
        // key is not detected here.
        val stored = readWrappedBlob()
        if (stored != null) {
            try {
                // A missing wrapping key, an unknown version byte, a too-short blob or a failed
                // GCM tag check all end up in the catch below.
                return unwrap(stored)
            } catch (t: Throwable) {
                // BadPaddingException / UnrecoverableKeyException / etc.
                logger.e(TAG, "event=db_key_unwrap_failed type=${t.javaClass.simpleName} message=${t.message}")
                // The blob is not replaced here, so the old passphrase is never silently
                // overwritten; recovering means calling reset.
                throw DbKeyCorruptedException("failed to unwrap persisted passphrase", t)
            }
        }

        // Fresh per install (or per reset); the caller owns the returned array.
        val passphrase = ByteArray(PASSPHRASE_BYTES).also { SecureRandom().nextBytes(it) }
        val wrapped =
            try {
                wrap(passphrase)
            } catch (t: Throwable) {
                // Wipes the unsaved passphrase before rethrowing the original exception unchanged.
                passphrase.fill(0)
                logger.e(TAG, "event=db_key_wrap_failed type=${t.javaClass.simpleName} message=${t.message}")
                throw t
            }
        // commit() writes synchronously, so the blob is on disk before the passphrase is returned.
        writeWrappedBlob(wrapped)
        logger.i(TAG, "event=db_key_generated strongbox=$usedStrongBox sdk=${Build.VERSION.SDK_INT}")
        return passphrase
    }

    /**
     * Removes the persisted wrapping key + blob. After this call, the next
     * [getOrCreatePassphrase] will mint a fresh passphrase + wrapping key.
     */
    @Synchronized
    fun reset() {
        runCatching {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            ks.deleteEntry(WRAPPING_KEY_ALIAS)
        }
        // apply() writes asynchronously, unlike the commit() used when storing.
        prefs().edit().remove(PREF_KEY_WRAPPED).apply()
        logger.w(TAG, "event=db_key_reset")
    }

    // --- wrap / unwrap ---

    private fun wrap(passphrase: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(AES_GCM_NOPAD)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateWrappingKey())
        val iv = cipher.iv
        // The IV is generated by the keystore (randomized encryption is required) and must be 12
        // bytes to fit the fixed blob layout.
        require(iv.size == GCM_IV_BYTES) { "unexpected IV length ${iv.size}, expected $GCM_IV_BYTES" }
        val ciphertext = cipher.doFinal(passphrase)
        // [version | iv | ciphertext+tag]
        val blob = ByteArray(1 + GCM_IV_BYTES + ciphertext.size)
        // For a 32-byte passphrase, GCM output is 32 + 16 tag bytes = 48, so the blob is 1 + 12 +
        // 48 = 61 bytes.
        blob[0] = BLOB_VERSION
        System.arraycopy(iv, 0, blob, 1, GCM_IV_BYTES)
        System.arraycopy(ciphertext, 0, blob, 1 + GCM_IV_BYTES, ciphertext.size)
        return blob
    }

    private fun unwrap(blob: ByteArray): ByteArray {
        require(blob.isNotEmpty() && blob[0] == BLOB_VERSION) {
            "unknown blob version ${if (blob.isNotEmpty()) blob[0] else "empty"}"
        }
        // Requires at least one byte after the version and the IV; doFinal then verifies the
        // 16-byte tag.
        require(blob.size > 1 + GCM_IV_BYTES) { "blob too short: ${blob.size}" }
        val iv = blob.copyOfRange(1, 1 + GCM_IV_BYTES)
        val ciphertext = blob.copyOfRange(1 + GCM_IV_BYTES, blob.size)
        val cipher = Cipher.getInstance(AES_GCM_NOPAD)
        // The 128-bit tag length must match what wrap produced, or doFinal fails.
        cipher.init(Cipher.DECRYPT_MODE, getWrappingKeyOrFail(), GCMParameterSpec(GCM_TAG_BITS, iv))
        return cipher.doFinal(ciphertext)
    }

    // --- Android Keystore plumbing ---

    private fun getOrCreateWrappingKey(): SecretKey {
        // Reuses an existing key, for example when only the blob was removed.
        loadWrappingKey()?.let { return it }
        return generateWrappingKey()
    }

    /**
     * Decryption never generates a key, since a new key could not decrypt the old blob.
     */
    private fun getWrappingKeyOrFail(): SecretKey =
        loadWrappingKey() ?: throw IllegalStateException("wrapping key missing — cannot unwrap passphrase")

    private fun loadWrappingKey(): SecretKey? {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // An entry of another type under the alias is treated as absent.
        val entry = ks.getEntry(WRAPPING_KEY_ALIAS, null) as? KeyStore.SecretKeyEntry ?: return null
        return entry.secretKey
    }

    private fun generateWrappingKey(): SecretKey {
        val gen = KeyGenerator.getInstance(android.security.keystore.KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // StrongBox needs API 28 (P) and a device that reports the feature.
        val strongBoxAttached =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        if (strongBoxAttached) {
            try {
                gen.init(buildKeySpec(strongBox = true))
                val key = gen.generateKey()
                usedStrongBox = true
                logger.i(TAG, "event=db_key_wrapping_generated strongbox=true")
                return key
            } catch (e: StrongBoxUnavailableException) {
                logger.w(TAG, "event=db_key_strongbox_unavailable falling_back=true")
            } catch (t: Throwable) {
                // Any other StrongBox failure also falls back rather than aborting.
                logger.w(TAG, "event=db_key_strongbox_failed type=${t.javaClass.simpleName} msg=${t.message}")
            }
        }
        gen.init(buildKeySpec(strongBox = false))
        val key = gen.generateKey()
        usedStrongBox = false
        logger.i(TAG, "event=db_key_wrapping_generated strongbox=false")
        return key
    }

    private fun buildKeySpec(strongBox: Boolean): KeyGenParameterSpec {
        val builder =
            KeyGenParameterSpec.Builder(
                WRAPPING_KEY_ALIAS,
                android.security.keystore.KeyProperties.PURPOSE_ENCRYPT or
                    android.security.keystore.KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
        // setIsStrongBoxBacked exists only from P, so the SDK check is repeated here.
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setIsStrongBoxBacked(true)
        }
        return builder.build()
    }

    // --- EncryptedSharedPreferences for the wrapped blob ---

    private fun prefs(): SharedPreferences {
        cachedPrefs?.let { return it }
        // The MasterKey protects the preferences file itself; the blob inside is already encrypted
        // by the wrapping key.
        val masterKey =
            MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
        val prefs =
            EncryptedSharedPreferences.create(
                context,
                PREFS_FILE,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        cachedPrefs = prefs
        return prefs
    }

    private fun readWrappedBlob(): ByteArray? {
        val raw = prefs().getString(PREF_KEY_WRAPPED, null) ?: return null
        // NO_WRAP must match the encoding used in writeWrappedBlob.
        return Base64.decode(raw, Base64.NO_WRAP)
    }

    private fun writeWrappedBlob(blob: ByteArray) {
        val raw = Base64.encodeToString(blob, Base64.NO_WRAP)
        // commit() returns false on a failed write, which check turns into IllegalStateException.
        check(prefs().edit().putString(PREF_KEY_WRAPPED, raw).commit()) { "failed to persist wrapped passphrase" }
    }

    companion object {
        private const val TAG = "DbKeyManager"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val AES_GCM_NOPAD = "AES/GCM/NoPadding"
        /**
         * The key and the blob are linked only by this alias and PREF_KEY_WRAPPED; changing either
         * orphans existing data.
         */
        private const val WRAPPING_KEY_ALIAS = "selnenor.chat.db.wrap.v1"
        private const val PASSPHRASE_BYTES = 32
        private const val GCM_IV_BYTES = 12
        private const val GCM_TAG_BITS = 128
        /**
         * unwrap rejects any blob whose first byte differs from this.
         */
        private const val BLOB_VERSION: Byte = 1

        private const val PREFS_FILE = "selnenor_chat_db_secrets"
        private const val PREF_KEY_WRAPPED = "chat_db_passphrase_wrapped_v1"
    }
}
