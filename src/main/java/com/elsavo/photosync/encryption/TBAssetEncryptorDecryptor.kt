/*
 * Encrypts and decrypts whole files, in-memory bytes, streamed ranges and file or directory names
 * in two formats. The first is the rclone crypt layout: a 32-byte header followed by NaCl
 * secretbox blocks of 64 KiB, sealed with a scrypt-derived key and a nonce that goes up by one per
 * block. The second is a salted AES-CBC layout keyed by a password. Each instance wraps one input
 * source chosen by its constructor, and its init block derives the rclone keys, reusing a key
 * cache kept in the companion object. For streaming, correctStreamingOffset first widens a plain
 * byte range to whole encrypted blocks. The offset-0 call to decryptStreamdata then builds the
 * per-block nonce table or the AES decryptor that every later range call depends on.
 */
package com.elsavo.photosync.encryption

import com.elsavo.extensions.closeQuietly
import com.elsavo.extensions.readDataOfLength
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.stringByAppendingPathExtension
import com.elsavo.extensions.stringByDeletingPathExtension
import com.elsavo.extensions.pathExtension
import com.elsavo.extensions.swapHostToInt32Little
import com.elsavo.extensions.swapInt32LittleToHost
import com.elsavo.photosync.R
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.util.FileUtil
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.libsodium.jni.NaCl
import org.libsodium.jni.Sodium

/**
 * The primary constructor takes only the configuration and sets no input source, which is enough
 * for the name helpers. Each secondary constructor also stores exactly one of file, inputstream,
 * url, data or mediaFile, and the size, magic and decrypt methods read from whichever one is set.
 */
class TBAssetEncryptorDecryptor(var config: ServiceConfiguration) {
    /**
     * The total encrypted size recorded by rClone_correctStreamingOffset. The offset-0 stream
     * decrypt uses it to decide how many block nonces to precompute.
     */
    private var rcloneEncryptedSize = 0L
    /**
     * Maps a part number to its bytes, kept under a 15,728,640-byte budget by
     * cleanUpEncryptionCacheWithItemSize.
     */
    private var encryptionCacheDict = HashMap<Int, UByteArray>()

    /**
     * The per-file nonce. rCloneHeader fills it with random bytes and each sealed block increments
     * it, so the header has to be produced before the first block is encrypted.
     */
    private var nonce = ByteArray(fileNonceSize)
    /**
     * The first 32 bytes of fullKey, used as the secretbox key for every content block.
     */
    private var dataKey = ByteArray(32)
    private var nameKey = ByteArray(32)
    /**
     * Bytes 64 to 79 of fullKey, passed as the tweak when names are encrypted or decrypted.
     */
    private var nameTweak = ByteArray(16)

    /**
     * The 80-byte scrypt output that makeKeyWithConfig splits into dataKey, nameKey and nameTweak.
     */
    private var fullKey = ByteArray(80)

    /**
     * A reusable plaintext buffer of one block's data (65,536 bytes). Every block encrypt and
     * decrypt on this instance writes into it.
     */
    private var plainblock = ByteArray(rclone_blockDataSize.toInt())
    /**
     * A reusable ciphertext buffer of one full block (65,536 data bytes plus the 16-byte MAC).
     * encryptBuffer hands this same array to its callback, so its contents are only valid until
     * the next seal.
     */
    private var cipherblock = ByteArray(rclone_blockSize.toInt())

    // bytes waiting to be read in chunks of a fixed size
    private var dataPool = ByteArray(0)
    /**
     * Created lazily by the first offset-0 OpenSSL decrypt call and reused for every later chunk
     * of the same stream.
     */
    private var openSSLDecryptor: RNOpenSSLDecryptor? = null

    /**
     * One nonce per encrypted block, filled on the offset-0 call of rClone_decryptStreamdata.
     * Entry i is the nonce for block i.
     */
    private var cachedNonces = ArrayList<ByteArray>()

    /**
     * The 8 random bytes written after the marker by writeOpenSSLHeader.
     * openSSL_encryptWithCompletionBlock reads them afterwards to derive the AES key and IV.
     */
    private var randomSalt = ByteArray(0)

    // "RCLONE\0\0"
    private val fileMagic = byteArrayOf(82, 67, 76, 79, 78, 69, 0, 0)
    // rclone crypt's built-in salt, used when no salt is set
    private val defaultSalt = byteArrayOf(0xA8.toByte(), 0x0D, 0xF4.toByte(), 0x3A, 0x8F.toByte(), 0xBD.toByte(), 0x03, 0x08, 0xA7.toByte(), 0xCA.toByte(), 0xB8.toByte(), 0x3E, 0x58, 0x1F, 0x86.toByte(), 0xB1.toByte())

    /**
     * Reads from a URL. Each size or magic check opens a new stream on it.
     */
    constructor(u: URL, serviceConfiguration: ServiceConfiguration) : this(serviceConfiguration) {
        url = u
    }

    /**
     * Wraps a caller-owned stream. isEncryptionMagicPresent may replace it with a buffered
     * wrapper, and rCloneFileSize or openSSLFileSize close it.
     */
    constructor(s: InputStream, serviceConfiguration: ServiceConfiguration) : this(serviceConfiguration) {
        inputstream = s
    }

    /**
     * Private and used only by the ByteArray form of decryptFileIfNecessary. The sizes come from
     * data.size and decryption works fully in memory.
     */
    private constructor(d: UByteArray, serviceConfiguration: ServiceConfiguration) : this(serviceConfiguration) {
        data = d
    }

    /**
     * Wraps a file on disk, the only source that the overwrite-in-place decrypt methods handle.
     */
    constructor(f: File, serviceConfiguration: ServiceConfiguration) : this(serviceConfiguration) {
        file = f
    }

    /**
     * Wraps a media item, the only source the encrypt methods accept.
     */
    constructor(mf: MediaFile, serviceConfiguration: ServiceConfiguration) : this(serviceConfiguration) {
        mediaFile = mf
    }

    companion object {
        val TAG = TBAssetEncryptorDecryptor::class.java.simpleName

        /**
         * A shared handle to the native libsodium binding; most calls in this file go through the
         * static Sodium methods directly.
         */
        val sodium: Sodium = NaCl.sodium()

        /* Key sizes in bytes of the supported block ciphers */
        /* DES has a fixed key size of 64 bits, with 8 parity bits. */
        const val kCCKeySizeDES = 8
        const val kCCKeySize3DES = 24
        /* AES keys come in 3 fixed sizes */
        const val kCCKeySizeAES128 = 16
        const val kCCKeySizeAES192 = 24
        /**
         * Used as the AES key length in rnCryptorSettings and for the key buffer in OpenSSL
         * encryption.
         */
        const val kCCKeySizeAES256 = 32
        /* CAST keys vary from 5-16 bytes. */
        const val kCCKeySizeMinCAST = 5
        const val kCCKeySizeMaxCAST = 16
        /* RC4 keys vary from 1-512 bytes. */
        const val kCCKeySizeMinRC4 = 1
        const val kCCKeySizeMaxRC4 = 512
        /* RC2 keys vary from 1-128 bytes. */
        const val kCCKeySizeMinRC2 = 1
        const val kCCKeySizeMaxRC2 = 128
        /* BLOWFISH keys vary from 8 to 56 bytes. */
        const val kCCKeySizeMinBlowfish = 8
        const val kCCKeySizeMaxBlowfish = 56

        /**
         * A process-wide list shared by every instance, holding a key per password and salt pair.
         * A copy-on-write list lets lookups run while other instances add entries.
         */
        private var cachedSecrets = CopyOnWriteArrayList<CachedSecret>()
        fun resetCachedSecrets() {
            cachedSecrets.clear()
        }
        fun addCachedSecret(secret: CachedSecret) {
            cachedSecrets.add(secret)
        }
        fun cachedSecrets(): CopyOnWriteArrayList<CachedSecret> {
            return cachedSecrets
        }
        /**
         * Replaces the whole list object rather than its contents, so a reference previously
         * returned by cachedSecrets() no longer sees later additions.
         */
        fun setCachedSecrets(secrets: CopyOnWriteArrayList<CachedSecret>) {
            cachedSecrets = secrets
        }
        // Looks up a previously derived key for the given password and salt, so the
        // expensive key derivation doesn't have to run again.
        fun cachedSecretFor(password: String, salt: UByteArray): CachedSecret? {
            // The salt is compared by content, not by reference. The password has to match
            // exactly, and the first matching entry wins.
            return cachedSecrets.find { it.password == password && it.salt.contentEquals(salt) }
        }

        /**
         * Gates cache reads only. makeKeyWithConfig adds a secret after every fresh derivation
         * whatever this flag holds.
         */
        private var usedCachedSecrets: Boolean = false
        fun usedCachedSecrets(): Boolean {
            return usedCachedSecrets
        }
        fun setUsedCachedSecrets(used: Boolean) {
            // Turning the flag off also empties the cache, so a later change back to true starts
            // from an empty list.
            usedCachedSecrets = used
            if (!usedCachedSecrets) {
                resetCachedSecrets()
            }
        }

        /**
         * Returns the result of the in-place decrypt only when a supported scheme is configured
         * and the file starts with that scheme's marker. Otherwise it returns false and leaves the
         * file alone.
         */
        fun decryptFileIfNecessary(file: File, config: ServiceConfiguration): Boolean {
            if (usesRcloneEncryption(config) || usesOpensslEncryption(config)) {
                val encryptorDecryptor = TBAssetEncryptorDecryptor(file, config)
                if (encryptorDecryptor.isEncryptionMagicPresent()) {
                    return encryptorDecryptor.decryptFileWithOverWriteSource(true)
                }
            }
            return false
        }
        /**
         * Unlike the file variant, this returns the decrypted bytes together with true when the
         * marker is found. For unmarked data or when no encryption is configured, the input array
         * comes back unchanged with false.
         */
        fun decryptFileIfNecessary(data: ByteArray, config: ServiceConfiguration): Pair<ByteArray, Boolean> {
            if (usesRcloneEncryption(config) || usesOpensslEncryption(config)) {
                val encryptorDecryptor = TBAssetEncryptorDecryptor(data.toUByteArray(), config)
                if (encryptorDecryptor.isEncryptionMagicPresent()) {
                    val returnData = encryptorDecryptor.decryptData()
                    return Pair(returnData, true)
                }
            }
            return Pair(data, false)
        }

        /**
         * Directories use the full-encryption mode (the obfuscation mode where files are obfuscated)
         * when encryptDirectoryNames is set and otherwise no name encryption. Files use the configured
         * filename mode.
         */
        fun decryptName(name: String, config: ServiceConfiguration, isDirectory: Boolean): Pair<String, Boolean> {
            if (usesRcloneEncryption(config) || usesOpensslEncryption(config)) {
                // Built with the configuration alone. For rclone the init block still derives the
                // name key and tweak before decryptFileName runs.
                val encryptorDecryptor = TBAssetEncryptorDecryptor(config)
                val filenameEncryptionMode = filenameEncryptionMode(config)
                return encryptorDecryptor.decryptFileName(name,
                    if (isDirectory) if (encryptDirectoryNames(config)) (if (filenameEncryptionMode == EncryptionFilenameMode.EncryptionFilenameObfuscate) filenameEncryptionMode else EncryptionFilenameMode.EncryptionFilenameEncrypt) else EncryptionFilenameMode.EncryptionFilenameNone else filenameEncryptionMode,
                    isDirectory)
            }
            return Pair(name, false)
        }
        /**
         * Mirrors decryptName, choosing the directory mode the same way. For example, with
         * directory-name encryption on and the file mode set to None, a directory name is still
         * encrypted with the Encrypt mode.
         */
        fun encryptName(name: String, config: ServiceConfiguration, isDirectory: Boolean): String {
            if (usesRcloneEncryption(config) || usesOpensslEncryption(config)) {
                val encryptorDecryptor = TBAssetEncryptorDecryptor(config)
                val filenameEncryptionMode = filenameEncryptionMode(config)
                return encryptorDecryptor.encryptedFileName(name,
                    if (isDirectory) if (encryptDirectoryNames(config)) (if (filenameEncryptionMode == EncryptionFilenameMode.EncryptionFilenameObfuscate) filenameEncryptionMode else EncryptionFilenameMode.EncryptionFilenameEncrypt) else EncryptionFilenameMode.EncryptionFilenameNone else filenameEncryptionMode,
                    isDirectory)
            }
            return name
        }

        val fileMagicSize = 8
        val fileNonceSize = 24
        /**
         * 8 magic bytes plus a 24-byte nonce, so every rclone file starts with 32 header bytes.
         */
        val fileHeaderSize = fileMagicSize + fileNonceSize
        val rclone_blockDataSize = 64L * 1024
        val rclone_blockHeaderSize = Sodium.crypto_secretbox_macbytes()
        /**
         * libsodium's secretbox MAC is 16 bytes, which makes one encrypted block 65,552 bytes:
         * 65,536 data bytes plus the MAC.
         */
        val rclone_blockSize = rclone_blockHeaderSize + rclone_blockDataSize

    }

    init {
        encryptionCacheDict = HashMap()
        // Only rclone keys are derived up front. The OpenSSL key is derived later from the salt
        // read or written with each file.
        if (usesRcloneEncryption(config)) {
            makeKeyWithConfig()
        }
    }

    /**
     * Derives 80 bytes with scrypt at N = 16384, r = 8 and p = 1. The built-in 16-byte salt is
     * used when salt is empty. It returns null for an empty password or when libsodium reports a
     * failure.
     */
    private fun makeKey(password: String, salt: String): ByteArray? {
        if (password.isEmpty()) {
            return null
        }
        val key = ByteArray(80)
        if (salt.isEmpty()) {
            // No salt: use the default salt
            if (Sodium.crypto_pwhash_scryptsalsa208sha256_ll(password.toByteArray(), password.toByteArray().size, defaultSalt.copyOf(), 16, (1 shl 14), 8, 1, key, 80) != 0) {
                return null
            }
        } else {
            // Custom salt
            if (Sodium.crypto_pwhash_scryptsalsa208sha256_ll(password.toByteArray(), password.toByteArray().size, salt.toByteArray(), salt.toByteArray().size, (1 shl 14), 8, 1, key, 80) != 0) {
                return null
            }
        }
        return key
    }

    private fun makeKeyWithConfig() {
        // Without a configured password it returns at once, leaving dataKey, nameKey and nameTweak
        // at their initial contents.
        val password = encryptionPassword(config) ?: return
        val salt = rcloneSalt(config) ?: ""

        // Look for an already derived key
        val cachedSecret = cachedSecretFor(password, salt.toByteArray().copyOf().asUByteArray())
        // The cache is only read when usedCachedSecrets is on. Otherwise scrypt runs for every new
        // instance.
        if (usedCachedSecrets && cachedSecret != null) {
            fullKey = cachedSecret.key.asByteArray().copyOf()
        } else {
            // When derivation fails it returns before the split, so the key parts keep their
            // initial contents.
            fullKey = makeKey(password, salt) ?: return

            // Cache encryption secret
            val secret = CachedSecret()
            secret.password = password
            secret.salt = salt.toByteArray().copyOf().asUByteArray()
            secret.key = fullKey.copyOf().asUByteArray()
            addCachedSecret(secret)
        }

        // Split key data
        fullKey.copyInto(dataKey, 0, 0, 32)
        // The slices follow the layout of the scrypt output: bytes 0–31 form the data key, bytes
        // 32–63 the name key and bytes 64–79 the name tweak.
        fullKey.copyInto(nameKey, 0, 32, 64)
        fullKey.copyInto(nameTweak, 0, 64, 80)
    }

    fun purgeEncryptionCache() {
        encryptionCacheDict.clear()
    }
    /**
     * The budget is 15,728,640 bytes. With 65,536-byte items, more than 240 entries takes it over
     * the limit.
     */
    fun cleanUpEncryptionCacheWithItemSize(itemSize: Int) {
        if (encryptionCacheDict.keys.size * itemSize > 15728640 /*15MB*/) {
            val remainingItems = (encryptionCacheDict.keys.size * itemSize - 15728640) / itemSize
            val keySet = encryptionCacheDict.keys
            // Once over budget, every key is removed in ascending order, so the cache is empty
            // before the new item goes in.
            for (number in keySet.sorted()) {
                encryptionCacheDict.remove(number)
            }
        }
    }
    fun addToEncryptionCache(part: Int, data: UByteArray) {
        // The check runs before the insert, and it counts the entries already present multiplied
        // by the size of the incoming item.
        cleanUpEncryptionCacheWithItemSize(data.size)
        encryptionCacheDict[part] = data
    }
    /**
     * Returns the cached bytes for a part, or throws MissingCacheItemException when that part was
     * never added or has been cleared.
     */
    @Throws(MissingCacheItemException::class)
    fun encryptionCacheForPart(part: Int): UByteArray {
        return encryptionCacheDict[part] ?: throw MissingCacheItemException()
    }

    /**
     * Returns 0 when neither scheme is configured.
     */
    fun unencryptedFileSize(encryptedFileSize: Long): Long {
        return if (usesRcloneEncryption(config))
            rRcloneUnencryptedFileSize(encryptedFileSize)
        else if (usesOpensslEncryption(config))
            openSSLUnencryptedFileSize(encryptedFileSize)
        else 0L
    }

    /**
     * Strips the 32-byte header, then counts full 65,552-byte blocks and the tail. For 132
     * encrypted bytes: 100 remain, no full blocks, the tail is 100, and the result is 100 − 16 =
     * 84. For 40 bytes: the tail of 8 is shorter than a MAC, so the result is −1. An input of 32
     * bytes or less is returned as the header-stripped value, which is zero or negative.
     */
    fun rRcloneUnencryptedFileSize(encryptedFileSize: Long): Long {
        val unencryptedFileSize = encryptedFileSize - (TBAssetEncryptorDecryptor.fileMagicSize + TBAssetEncryptorDecryptor.fileNonceSize)
        if (unencryptedFileSize <= 0L) {
            return unencryptedFileSize
        }

        // Get full blocks
        val blocks = unencryptedFileSize / (TBAssetEncryptorDecryptor.rclone_blockDataSize + 16)

        // calculate the remaining bytes of the last block
        val bytesLeft = unencryptedFileSize % (16 + TBAssetEncryptorDecryptor.rclone_blockDataSize)

        // A tail of exactly zero means the data ends on a block boundary, so each full block
        // contributes its 65,536 data bytes.
        if (bytesLeft == 0L) {
            return blocks * TBAssetEncryptorDecryptor.rclone_blockDataSize
        }
        // remaining bytes too short to hold a block header
        if (bytesLeft < TBAssetEncryptorDecryptor.rclone_blockHeaderSize) {
            return -1L
        }
        return blocks * TBAssetEncryptorDecryptor.rclone_blockDataSize + bytesLeft - TBAssetEncryptorDecryptor.rclone_blockHeaderSize
    }

    /**
     * Subtracts 32 header bytes, then the size modulo 16. For example, 130 encrypted bytes give
     * 130 − 32 − 2 = 96.
     */
    fun openSSLUnencryptedFileSize(encryptedFileSize: Long): Long {
        // 16 bytes block size for AES128
        val blockSize = 16L
        // 32 bytes salt/iv header if set to password mode
        var unencryptedFileSize = encryptedFileSize - 32

        // check for added padding
        val paddedBytes = encryptedFileSize.mod(blockSize).toInt()
        unencryptedFileSize -= paddedBytes

        return unencryptedFileSize
    }

    fun encryptedFileSize(): Long {
        return if (usesRcloneEncryption(config))
            rCloneFileSize()
        else if (usesOpensslEncryption(config))
            openSSLFileSize()
        else 0L
    }

    /**
     * Reads the plain size from whichever source is set. For the stream and URL sources,
     * available() is taken from a buffered wrapper that is then closed, so a stream source can't
     * be read afterwards. It returns 0 when no source is set.
     */
    fun rCloneFileSize(): Long {
        var fileSize = 0L
        if (file != null) {
            fileSize = file!!.length()
        } else if (inputstream != null) {
            val src = inputstream!!
            val bufferedInputStream = if (src is BufferedInputStream) src else BufferedInputStream(src)
            fileSize = bufferedInputStream.available().toLong()
            bufferedInputStream.close()
        } else if (mediaFile != null) {
            fileSize = mediaFile!!.calculateLength()
        } else if (data != null) {
            fileSize = data!!.size.toLong()
        } else if (url != null) {
            val src = url!!.openStream()
            val bufferedInputStream = if (src is BufferedInputStream) src else BufferedInputStream(src)
            fileSize = bufferedInputStream.available().toLong()
            bufferedInputStream.close()
        } else {
            return 0
        }

        // every block gets a header, the last (partial) block included, plus the file header
        val blocks = fileSize / rclone_blockDataSize
        val bytesLeft = fileSize.mod(rclone_blockDataSize)
        // For 100 plain bytes: 0 full blocks, 100 left over, plus one 16-byte MAC and the 32-byte
        // header, giving 148. For exactly 65,536 bytes: 65,552 + 0 + 16 + 32 = 65,600, because a
        // final MAC is counted even when there is no partial block.
        return blocks * (rclone_blockDataSize + rclone_blockHeaderSize) + bytesLeft + rclone_blockHeaderSize + fileMagicSize + fileNonceSize
    }

    /**
     * Finds the plain size the same way as rCloneFileSize, with the same closing of stream sources
     * and a return of 0 when none is set.
     */
    fun openSSLFileSize(): Long {
        var fileSize = 0L
        if (file != null) {
            fileSize = file!!.length()
        } else if (inputstream != null) {
            val src = inputstream!!
            val bufferedInputStream = if (src is BufferedInputStream) src else BufferedInputStream(src)
            fileSize = bufferedInputStream.available().toLong()
            bufferedInputStream.close()
        } else if (mediaFile != null) {
            fileSize = mediaFile!!.calculateLength()
        } else if (data != null) {
            fileSize = data!!.size.toLong()
        } else if (url != null) {
            val src = url!!.openStream()
            val bufferedInputStream = if (src is BufferedInputStream) src else BufferedInputStream(src)
            fileSize = bufferedInputStream.available().toLong()
            bufferedInputStream.close()
        } else {
            return 0
        }

        // 16 bytes block size for AES128
        val blockSize = 16L
        // 16 bytes salt header plus one full padding block
        val encryptedFileSize = fileSize + 32
        val paddedBytes = fileSize.mod(blockSize)

        // For 100 plain bytes: 100 + 32 − 4 = 128. For 96 bytes: 96 + 32 − 0 = 128.
        return encryptedFileSize - paddedBytes.toInt()
    }

    /**
     * Each call draws a fresh random nonce into the shared field, so calling it a second time
     * changes the nonce for the blocks that follow.
     */
    fun rCloneHeader(): ByteArray {
        // Create random nonce for this file
        Sodium.randombytes_buf(nonce, nonce.size)
        return fileMagic.copyOf() + nonce
    }
    /**
     * Returns the number of header bytes written (32), or 0 if the stream throws IOException.
     */
    fun writeRCloneHeader(out: OutputStream): Int {
        try {
            val header = rCloneHeader()
            out.write(header)
            return header.size
        } catch (e: IOException) {
            return 0
        }
    }
    @Throws(NoSuchAlgorithmException::class)
    fun writeOpenSSLHeader(out: OutputStream): Int {
        try {
            val byteArray = RNOpenSSLCryptor.KRNCryptorOpenSSLSaltedString.toByteArray()
            out.write(byteArray)
            var bytesWritten = RNOpenSSLCryptor.KRNCryptorOpenSSLSaltedString.length
            randomSalt = ByteArray(8)
            val rnd = SecureRandom.getInstanceStrong()
            rnd.nextBytes(randomSalt)
            out.write(randomSalt)
            bytesWritten += randomSalt.size
            return bytesWritten
        } catch (e: IOException) {
            return 0
        }
    }

    /**
     * Seals length bytes with dataKey and the current nonce, then increments the nonce. The
     * callback gets the shared cipherblock and length + 16, or null and 0 when sealing fails, in
     * which case the nonce is left unchanged.
     */
    fun encryptBuffer(buffer: ByteArray, length: Int, completion: (ByteArray?, Int) -> Unit) {
        val sealStatus = Sodium.crypto_secretbox_easy(cipherblock, buffer, length, nonce, dataKey)
        if (sealStatus != 0) {
            // failed to seal
            completion(null, 0)
            return
        }
        Sodium.sodium_increment(nonce, nonce.size)
        val encryptedLength = length + rclone_blockHeaderSize
        completion(cipherblock, encryptedLength)

    }

    fun encryptedFileName(filename: String, mode: EncryptionFilenameMode, isDirectory: Boolean): String {
        if (usesRcloneEncryption(config)) {

            // Copies the signed key bytes into the unsigned arrays that RCloneHelper expects.
            val ukey = UByteArray(32)
            for (i in 0..31) {
                ukey[i] = nameKey[i].toUByte()
            }
            val utweak = UByteArray(16)
            for (i in 0..15) {
                utweak[i] = nameTweak[i].toUByte()
            }
            when(mode) {
                EncryptionFilenameMode.EncryptionFilenameEncrypt -> {
                    // encrypt path
                    val encryptedFilename = RCloneHelper.encryptName(filename, ukey, utweak)
                    return encryptedFilename ?: filename
                }
                EncryptionFilenameMode.EncryptionFilenameObfuscate -> {
                    // obfuscate path
                    val obfuscatedFilename = RCloneHelper.obfuscateName(filename, ukey)
                    return obfuscatedFilename ?: filename
                }
                EncryptionFilenameMode.EncryptionFilenameNone -> {
                    return if (isDirectory) filename else "$filename.bin"
                }
            }
        } else if (usesOpensslEncryption(config) && !isDirectory) {
            return filename.stringByAppendingPathExtension(opensslFilenameExtension(config))
        } else {
            return filename
        }
    }

    /**
     * The Boolean in the result is true only when the name was actually changed back. For example,
     * in None mode "photo.jpg.bin" gives ("photo.jpg", true), while "photo.jpg" gives
     * ("photo.jpg", false).
     */
    fun decryptFileName(filename: String, mode: EncryptionFilenameMode, isDirectory: Boolean): Pair<String, Boolean> {
        if (usesRcloneEncryption(config)) {
            when(mode) {
                EncryptionFilenameMode.EncryptionFilenameEncrypt -> {
                    // decrypt name
                    val ukey = UByteArray(32)
                    for (i in 0..31) {
                        ukey[i] = nameKey[i].toUByte()
                    }
                    val utweak = UByteArray(16)
                    for (i in 0..15) {
                        utweak[i] = nameTweak[i].toUByte()
                    }
                    val decryptedFilename = RCloneHelper.decryptName(filename, ukey, utweak)
                    // A null from the helper means the name couldn't be decrypted, so the input
                    // comes back marked false.
                    return if (decryptedFilename == null) Pair(filename, false) else Pair(decryptedFilename, true)
                }
                EncryptionFilenameMode.EncryptionFilenameObfuscate -> {
                    // de-obfuscate name (a file's, or a directory's when directory names are obfuscated)
                    if (!isDirectory || encryptDirectoryNames(config)) {
                        val ukey = UByteArray(32)
                        for (i in 0..31) {
                            ukey[i] = nameKey[i].toUByte()
                        }
                        val utweak = UByteArray(16)
                        for (i in 0..15) {
                            utweak[i] = nameTweak[i].toUByte()
                        }
                        val deobfuscatedFilename = RCloneHelper.deObfuscateName(filename, ukey)
                        if (deobfuscatedFilename != null) {
                            return Pair(deobfuscatedFilename, deobfuscatedFilename != filename)
                        } else {
                            return Pair(filename, false)
                        }
                    } else {
                        return Pair(filename, false)
                    }
                }
                EncryptionFilenameMode.EncryptionFilenameNone -> {
                    if (!isDirectory && filename.pathExtension() == "bin") {
                        return Pair(filename.stringByDeletingPathExtension(), true)
                    } else {
                        return Pair(filename, false)
                    }
                }
            }

        } else if (usesOpensslEncryption(config) && !isDirectory) {
            // Only files carrying the configured OpenSSL extension are reported as decrypted, with
            // that extension removed.
            if (filename.pathExtension() == opensslFilenameExtension(config)) {
                return Pair(filename.stringByDeletingPathExtension(), true)
            } else {
                return Pair(filename, false)
            }
        } else {
            return Pair(filename, false)
        }
    }

    /**
     * Takes up to length bytes from the front of the pool and removes them. For a 10-byte pool, a
     * request for 4 returns 4 bytes and leaves 6. A request for 20 returns all 10 and empties the
     * pool.
     */
    fun readFromDataPool(length: Int): ByteArray {
        var l = length
        if (length > dataPoolRemainingBytes()) {
            l = dataPoolRemainingBytes()
        }
        val outBuffer = ByteArray(l)
        dataPool.copyInto(outBuffer, 0, 0, l)

        if (l == dataPoolRemainingBytes())
        {
            dataPool = ByteArray(0)
        }
        else
        {
            // Copies the unread tail into a new array so that the next read starts at index 0.
            dataPool = dataPool.sliceArray(l..<dataPoolRemainingBytes())
        }
        return outBuffer
    }
    fun addToDataPool(data: ByteArray) {
        // Concatenation allocates a new array each time, adding the new bytes after those still
        // waiting.
        dataPool += data
    }
    fun dataPoolRemainingBytes(): Int {
        return dataPool.size
    }
    fun drainDataPool() {
        dataPool = ByteArray(0)
    }

    /**
     * Encryption only runs from a MediaFile source. Any other source reports an error through the
     * callback.
     */
    fun encryptWithCompletionBlock(completion: EncryptToFileCompletion) {
        if (usesRcloneEncryption(config) && mediaFile != null) {
            rClone_encryptWithCompletionBlock(mediaFile!!, completion)
        } else if (usesOpensslEncryption(config) && mediaFile != null) {
            openSSL_encryptWithCompletionBlock(mediaFile!!, completion)
        } else {
            completion.onError("no input file found for encryption")
        }
    }

    /**
     * Writes the salted header, derives the AES key and IV from that salt and the password, then
     * encrypts the file in 64 KiB chunks with AES-CBC. It pads the final chunk itself, and the
     * result is delivered as a temporary file.
     */
    fun openSSL_encryptWithCompletionBlock(file: MediaFile, completion: EncryptToFileCompletion) {
        val password = encryptionPassword(config)
        if (password != null) {
            val destinationFile = TemporaryDataManager.getTemporaryFile("_enc.tmp")
            if (destinationFile == null) {
                completion.onError("error creating temporary file for encryption")
            } else {
                val fis = file.asInputStream
                if (fis == null) {
                    completion.onError("error opening input file")
                } else {
                    var chunkSize = 65536
                    var buffer = ByteArray(chunkSize)

                    val newFile = FileOutputStream(destinationFile)
                    // Has to run before createEncryptionDataFromSalt, because it is what fills
                    // randomSalt.
                    writeOpenSSLHeader(newFile)
                    val fileSize = file.calculateLength()

                    var bytesRead = 0L
                    val settings = this.rnCryptorSettings()
                    var encryptionKey = ByteArray(kCCKeySizeAES256)
                    var encryptionIv = ByteArray(16)
                    RNOpenSSLCryptor.createEncryptionDataFromSalt(settings,
                        randomSalt,
                        password,
                        encryptionKey,
                        encryptionIv)

                    while (bytesRead < fileSize) {
                        var readBytes = fis.read(buffer)
                        bytesRead += readBytes
                        // Only the read that reaches the file size gets padding. Its length is 16
                        // − size mod 16, so 100 bytes get 12 bytes of padding and 96 bytes get a
                        // full 16.
                        if (bytesRead >= fileSize) {
                            // padding for last block
                            val paddingSize = (16 - fileSize.mod(16L)).toInt()
                            val sizeLittle = swapHostToInt32Little(paddingSize)
                            val padding = ByteArray(paddingSize)
                            padding.fill(sizeLittle.toByte(), 0, paddingSize)
                            readBytes += paddingSize
                            // When the last read filled the whole chunk, the padding doesn't fit.
                            // For a file of exactly 65,536 bytes the buffer grows to 65,552.
                            if (readBytes > chunkSize) {
                                buffer = buffer.copyOf(readBytes)
                                chunkSize = readBytes
                            }
                            padding.copyInto(buffer, readBytes - paddingSize, 0, paddingSize)
                        }

                        // NoPadding is used because the final chunk has already been padded by
                        // hand, and each chunk is passed in as whole 16-byte blocks.
                        val cipher = Cipher.getInstance("AES/CBC/NoPadding")

                        cipher.init(
                            Cipher.ENCRYPT_MODE, SecretKeySpec(encryptionKey, "AES"),
                            IvParameterSpec(encryptionIv)
                        )

                        val encryptedData = cipher.doFinal(buffer.sliceArray(0..<readBytes))
                        // the last cipher block is the IV of the next chunk
                        encryptionIv = encryptedData.sliceArray(encryptedData.size-16..<encryptedData.size)
                        // On a write failure the partial temp file is deleted and only onError is
                        // called.
                        try {
                            newFile.write(encryptedData, 0, encryptedData.size)
                        } catch (exception: IOException) {
                            closeQuietly(newFile)
                            destinationFile.delete()
                            completion.onError("error writing encrypted data")
                            return
                        }
                    }
                    closeQuietly(newFile)
                    completion.onSuccess(destinationFile)
                }
            }
        } else {
            completion.onError("missing encryption password")
        }
    }

    /**
     * Writes the 32-byte header with a fresh nonce, then seals the file in blocks of up to 65,536
     * bytes. Each written block is 16 bytes longer than its data, and the nonce is incremented
     * after each one. An empty file produces only the header.
     */
    fun rClone_encryptWithCompletionBlock(file: MediaFile, completion: EncryptToFileCompletion) {
        val destinationFile = TemporaryDataManager.getTemporaryFile("_enc.tmp")
        if (destinationFile == null) {
            completion.onError("error creating temporary file for encryption")
        } else {
            val fis = file.asInputStream
            if (fis == null) {
                completion.onError("error opening input file")
            } else {
                val newFile = FileOutputStream(destinationFile)
                writeRCloneHeader(newFile)
                val fileSize = file.calculateLength()

                var bytesRead = 0L
                while (bytesRead < fileSize) {
                    var blockSize = rclone_blockDataSize
                    // Shortens the last block to what remains. For a 100,000-byte file the blocks
                    // are 65,536 and 34,464 bytes.
                    if (bytesRead + blockSize >= fileSize) {
                        // last block
                        blockSize = fileSize - bytesRead
                    }

                    bytesRead += fis.read(plainblock)
                    // Seals blockSize bytes, so only the first blockSize bytes of plainblock are
                    // encrypted.
                    val sealStatus = Sodium.crypto_secretbox_easy(cipherblock, plainblock, blockSize.toInt(), nonce, dataKey)
                    if (sealStatus != 0) {
                        // failed to seal
                        closeQuietly(newFile)
                        destinationFile.delete()
                        completion.onError("failed to seal")
                        return
                    }
                    val encryptedBlockSize = blockSize + rclone_blockHeaderSize
                    try {
                        newFile.write(cipherblock, 0, encryptedBlockSize.toInt())
                    } catch (exception: IOException) {
                        closeQuietly(newFile)
                        destinationFile.delete()
                        completion.onError("error writing encrypted data")
                        return
                    }
                    Sodium.sodium_increment(nonce, nonce.size)
                }
                closeQuietly(newFile)
                completion.onSuccess(destinationFile)
            }
        }
    }

    /**
     * Returns true when no scheme is configured. Otherwise it returns whatever the scheme-specific
     * overwrite method returns.
     */
    fun decryptFileWithOverWriteSource(overWrite: Boolean): Boolean {
        if (usesRcloneEncryption(config))
            return rClone_decryptFileWithOverWriteSource(overWrite)
        else if (usesOpensslEncryption(config))
            return openSSL_decryptFileWithOverWriteSource(overWrite)
        else return true
    }

    /**
     * Works on the in-memory source only. It skips the magic, reads the nonce into a local copy
     * and opens blocks until a read comes back shorter than a full block. It returns an empty
     * array when no data source is set.
     */
    private fun rClone_decryptData(): ByteArray {
        return if (data != null) {
            val data2 = data!!.toByteArray()
            val sourceStream = ByteArrayInputStream(data2)

            val modifiedOutputStream = ByteArrayOutputStream()
            sourceStream.read(ByteArray(fileMagicSize))
            // A local nonce shadows the field, so decrypting in memory doesn't disturb the nonce
            // used for encryption.
            val nonce = ByteArray(fileNonceSize)
            sourceStream.read(nonce)

            var bytesRead = rclone_blockSize.toInt()
            while (bytesRead == rclone_blockSize.toInt()) {
                bytesRead = sourceStream.read(cipherblock)
                val openStatus = Sodium.crypto_secretbox_open_easy(plainblock, cipherblock, bytesRead, nonce, dataKey)
                // If a block fails authentication, decryption stops and only the plaintext
                // collected so far is returned.
                if (openStatus != 0) {
                    break
                }
                modifiedOutputStream.write(plainblock, 0, bytesRead - rclone_blockHeaderSize)
                Sodium.sodium_increment(nonce, fileNonceSize)
            }

            modifiedOutputStream.toByteArray()
        } else {
            ByteArray(0)
        }
    }

    /**
     * Builds the AES key settings from the configuration: PBKDF2 on or off and its rounds, an
     * 8-byte salt and a 32-byte key.
     */
    fun rnCryptorSettings(): RNCryptorSettings {
        val settings = RNCryptorSettings()

        settings.keySettings.usePBKDF2 = openSSLEncryptionUsesPBKDF2(config)
        settings.keySettings.rounds = openSSLEncryptionPBKDF2Iterations(config)
        settings.keySettings.saltSize = 8
        settings.keySettings.keySize = kCCKeySizeAES256.toLong()
        settings.keySettings.pbkdfAlgorithm = 2
        settings.keySettings.prf = 1
        settings.keySettings.hasV2Password = false

        if (settings.keySettings.usePBKDF2) {
            settings.keySettings.hashDigest = 0
        } else {
            // Without PBKDF2, the digest is picked by comparing the configured algorithm name with
            // the translated sha256 string resource.
            if (openSSLEncryptionHashingAlgorithm(config) == R.string.sha256.resourceTranslation()) {
                settings.keySettings.hashDigest = 2
            } else {
                settings.keySettings.hashDigest = 0
            }
        }
        return settings
    }

    /**
     * These five fields are set to null as part of primary construction and assigned afterwards by
     * a secondary constructor body, so the init block always sees them as null.
     */
    private var file: File? = null
    private var inputstream: InputStream? = null
    private var url: URL? = null
    private var data: UByteArray? = null
    private var mediaFile: MediaFile? = null

    /**
     * Reads the first 8 bytes of whichever source is set and compares them with the marker of the
     * configured scheme. If nothing is readable, the zero-filled buffer is compared as it is.
     */
    fun isEncryptionMagicPresent(): Boolean {
        var firstBytes = ByteArray(8)
        if (url != null) {
            val src = url!!.openStream()
            val bufferedInputStream = if (src is BufferedInputStream) src else BufferedInputStream(src)
            bufferedInputStream.read(firstBytes)
            bufferedInputStream.close()
        }
        if (inputstream != null) {
            val src = inputstream!!
            val bufferedInputStream = if (src is BufferedInputStream) src else BufferedInputStream(src)
            // The mark lets the stream be rewound, so the 8 bytes read here remain available to
            // later readers.
            bufferedInputStream.mark(firstBytes.size)
            bufferedInputStream.read(firstBytes)
            bufferedInputStream.reset()
            // the buffer holds the bytes read from the source, so later reads go through it
            inputstream = bufferedInputStream
        }
        if (data != null) {
            val data2 = data!!.toByteArray()
            // Data shorter than 8 bytes can't hold a header and leaves firstBytes empty.
            if (data2.size >= 8) data2.copyInto(firstBytes, 0, 0, 8)
        }
        if (file != null) {
            val src: InputStream = file!!.inputStream()
            val bufferedInputStream = if (src is BufferedInputStream) src else BufferedInputStream(src)
            bufferedInputStream.read(firstBytes)
            bufferedInputStream.close()
        }
        if (mediaFile != null) {
            val src = mediaFile!!.asInputStream
            if (src != null) {
                val bufferedInputStream = if (src is BufferedInputStream) src else BufferedInputStream(src)
                bufferedInputStream.read(firstBytes)
                bufferedInputStream.close()
            }
        }
        if (usesRcloneEncryption(config)) {
            // For rclone the whole 8 bytes have to equal fileMagic.
            if (firstBytes.contentEquals(fileMagic.copyOf())) {
                return true
            }
        } else if (usesOpensslEncryption(config)) {
            // For OpenSSL the 8 bytes are compared with the bytes of the marker that
            // writeOpenSSLHeader writes.
            if (firstBytes.contentEquals(RNOpenSSLCryptor.KRNCryptorOpenSSLSaltedString.toByteArray())) {
                return true
            }
        }
        return false
    }

    /**
     * Decrypts the in-memory data source with the configured scheme. It returns an empty array
     * when no scheme applies.
     */
    fun decryptData(): ByteArray {
        return if (usesRcloneEncryption(config))
            rClone_decryptData()
        else if (usesOpensslEncryption(config))
            openSSL_decryptData()
        else
            ByteArray(0)
    }

    /**
     * Creates the decryptor on first use and then decrypts the whole buffer in one call starting
     * at offset 0. It returns an empty array when there is no data, no password or no result.
     */
    private fun openSSL_decryptData(): ByteArray {
        val data2 = data ?: return ByteArray(0)

        if (openSSLDecryptor == null) {
            val settings = this.rnCryptorSettings()
            val password = encryptionPassword(config) ?: return ByteArray(0)
            openSSLDecryptor = RNOpenSSLDecryptor(settings, password)
        }
        if (openSSLDecryptor != null) {
            val data3 = data2.toByteArray()
            val returnData = openSSLDecryptor!!.decryptData(data3, 0, data2.size, data2.size - 16)
            return returnData ?: ByteArray(0)
        }
        return ByteArray(0)
    }

    /**
     * Decrypts a marked file block by block into a temp file, then puts the temp file in place of
     * the original. It returns false on success or when there is nothing to decrypt. It returns
     * true when the nonce is truncated, when a block fails authentication, or when an IOException
     * occurs.
     */
    private fun rClone_decryptFileWithOverWriteSource(overWrite: Boolean): Boolean {
        file?.let {
            if (isEncryptionMagicPresent()) {
                val destinationFile = TemporaryDataManager.getTemporaryFile("_dec.tmp")
                if (destinationFile != null) {
                    try {
                        val newFile = FileOutputStream(destinationFile)
                        val src: InputStream = it.inputStream()
                        val bufferedInputStream = if (src is BufferedInputStream) src else BufferedInputStream(src)
                        bufferedInputStream.readDataOfLength(fileMagicSize)
                        val nonce = bufferedInputStream.readDataOfLength(fileNonceSize)
                        if (nonce.size < fileNonceSize) {
                            bufferedInputStream.close()
                            newFile.close()
                            destinationFile.delete()
                            return true
                        }

                        // A full encrypted block is 65,552 bytes. A shorter read is taken as the
                        // final block and ends the loop after it is processed.
                        var blockSize = rclone_blockSize
                        while (blockSize == rclone_blockSize) {
                            val blockData = bufferedInputStream.readDataOfLength(blockSize.toInt())
                            blockSize = blockData.size.toLong()
                            if (blockSize == 0L) {
                                // end of file reached on a block boundary
                                break
                            }

                            val openStatus = Sodium.crypto_secretbox_open_easy(plainblock, blockData, blockSize.toInt(), nonce, dataKey)
                            if (openStatus != 0) {
                                bufferedInputStream.close()
                                newFile.close()
                                destinationFile.delete()
                                return true
                            }
                            // Each opened block yields its length minus the 16-byte MAC.
                            val writeSize = blockSize - rclone_blockHeaderSize

                            newFile.write(plainblock.sliceArray(0..<writeSize.toInt()))
                            Sodium.sodium_increment(nonce, nonce.size)
                        }

                        bufferedInputStream.close()
                        newFile.close()
                        FileUtil.replaceFile(it, destinationFile)

                    } catch (exception: IOException) {
                        return true
                    }
                }
            }

            return false
        }
        return false
    }

    /**
     * Takes three passes over the file. The first reads the 32-byte header to set up the
     * decryptor, the second checks the padding at the end, and the third decrypts everything into
     * a temp file that then replaces the original. It returns false on success or when it has no
     * file or temp file, and true when the padding is rejected.
     */
    private fun openSSL_decryptFileWithOverWriteSource(overWrite: Boolean): Boolean {
        val fle = file
        if (fle == null) {
            return false
        }

        val destinationFile = TemporaryDataManager.getTemporaryFile("_dec.tmp")
        if (destinationFile == null) {
            return false
        } else {
            try {
                var bytesRead = 0L
                val fileSize = fle.length()
                var src: InputStream = FileInputStream(fle)
                var bufferedInputStream: InputStream = if (src is BufferedInputStream) src else BufferedInputStream(src)

                // parse salt + iv
                var chunkData = bufferedInputStream.readDataOfLength(32)
                // Calling with offset 0 is what creates openSSLDecryptor. The returned bytes are
                // not used.
                decryptStreamdata(chunkData, 0, 32, 32)

                // Chooses a start near the end of the file. For a 144-byte file the position is
                // ((144 − 16) / 16) × 16 − 32 = 96, so the last 48 bytes are decrypted.
                val newPosition = (((fileSize - 16) / 16) * 16) - 32
                bufferedInputStream.close()

                src = FileInputStream(fle)
                src.skip(newPosition)
                bufferedInputStream = src
                val lastChunkData = bufferedInputStream.readDataOfLength((fileSize-newPosition).toInt())
                val lastChunkDecryptedData = decryptStreamdata(lastChunkData, newPosition, lastChunkData.size, lastChunkData.size)
                val cryptedDataLastByte = lastChunkDecryptedData.last()
                // The last decrypted byte gives the padding count, which must be between 0 and 16.
                val paddedBytes = swapInt32LittleToHost(cryptedDataLastByte.toInt())
                // a valid padding is at most one block (16 bytes)
                if (paddedBytes >= 0 && paddedBytes <= 16) {
                    var isValidPadding = true
                    // Every one of the last paddedBytes bytes must equal the final byte, or the
                    // file is left untouched.
                    for (i in 0..<paddedBytes) {
                        if (lastChunkDecryptedData[lastChunkDecryptedData.size - 1 - i] != cryptedDataLastByte) {
                            isValidPadding = false
                            break
                        }
                    }
                    if (isValidPadding == false) {
                        bufferedInputStream.close()
                        destinationFile.delete() // clean up temp file on abort
                        return true
                    }
                } else {
                    bufferedInputStream.close()
                    destinationFile.delete() // clean up temp file on abort
                    return true
                }
                bufferedInputStream.close()

                src = FileInputStream(fle)
                bufferedInputStream = if (src is BufferedInputStream) src else BufferedInputStream(src)
                val bufferedOutputStream = FileOutputStream(destinationFile)

                val chunkSize = 65536
                var readBytes = chunkSize
                // Reads 64 KiB chunks until a shorter one comes back, passing the running
                // encrypted offset to the decryptor.
                while (readBytes == chunkSize) {
                    val readData = bufferedInputStream.readDataOfLength(chunkSize)
                    readBytes = readData.size

                    val decryptedData = openSSLDecryptor?.decryptStreamData(readData, bytesRead)
                    decryptedData?.let {
                        bytesRead += readBytes
                        // Only when the running byte count reaches the file size are the padding
                        // bytes cut from the output.
                        if (bytesRead == fileSize) {
                            bufferedOutputStream.write(decryptedData.sliceArray(0..<decryptedData.size - paddedBytes))
                        } else {
                            bufferedOutputStream.write(decryptedData)
                        }
                    }
                }
                bufferedInputStream.close()
                bufferedOutputStream.close()

                FileUtil.replaceFile(fle, destinationFile)

            } catch (exception: IOException) {
                return true // treat error as encrypted
            }
        }

        return false
    }

    /**
     * Decrypts one streamed range with the configured scheme. For both schemes the first call has
     * to use offset 0 and include the file header, because that call sets up state that every
     * later range needs.
     */
    @Throws(IOException::class)
    fun decryptStreamdata(data: ByteArray, offset: Long, len: Int, expectedLen: Int): ByteArray {
        return if (usesRcloneEncryption(config))
            rClone_decryptStreamdata(data, offset, len, expectedLen)
        else if (usesOpensslEncryption(config))
            openssl_decryptStreamdata(data, offset, len, expectedLen)
        else
            ByteArray(0)
    }

    /**
     * The caller passes data that starts on a block boundary of the encrypted file. The starting
     * nonce is picked by dividing the offset by 65,552. Calls are serialized on this instance
     * because they share the nonce table and block buffers.
     */
    @Throws(IOException::class)
    fun rClone_decryptStreamdata(data: ByteArray,
                                 offset: Long,
                                 len: Int,
                                 expectedLen: Int): ByteArray {
        synchronized(this) {
            var sourceData: ByteArray
            if (offset == 0L) {
                // Builds the nonce table once. Without this offset-0 call, later calls find the
                // list empty and the index lookup fails.
                if (cachedNonces.size == 0) {
                    // create all the nonces once
                    var nonce = ByteArray(fileNonceSize)
                    var firstNonce = ByteArray(fileNonceSize)
                    data.copyInto(firstNonce, 0, fileMagicSize, fileMagicSize + fileNonceSize)
                    cachedNonces = ArrayList<ByteArray>()
                    firstNonce.copyInto(nonce, 0, 0, fileNonceSize)
                    cachedNonces.add(firstNonce)
                    // This relies on rcloneEncryptedSize already having been set by
                    // rClone_correctStreamingOffset. For 131,136 encrypted bytes, the count is
                    // 131,104 / 65,552 = 2, and the loop adds 4 nonces after the first, 5 in
                    // total.
                    val blockCount = (rcloneEncryptedSize - fileHeaderSize) / rclone_blockSize
                    for (index in 0..blockCount + 1) { // a few extra nonces in case the block count is off
                        Sodium.sodium_increment(nonce, nonce.size)
                        val copiedNonce = ByteArray(fileNonceSize)
                        nonce.copyInto(copiedNonce, 0, 0, fileNonceSize)
                        cachedNonces.add(copiedNonce)
                    }
                }
                // remove the header on the first read only
                sourceData = ByteArray(data.size - fileHeaderSize)
                // Only the offset-0 chunk still carries the 32 header bytes, so they are removed
                // here.
                data.copyInto(sourceData, 0, fileHeaderSize, data.size)
            } else {
                sourceData = ByteArray(data.size)
                data.copyInto(sourceData, 0, 0, data.size)
            }

            val nonce = ByteArray(fileNonceSize)
            val sourceStream = ByteArrayInputStream(sourceData)

            val modifiedOutputStream = ByteArrayOutputStream()

            var bytesRead = rclone_blockSize.toInt()

            // The corrected offset includes the 32-byte header, and since the header is smaller
            // than a block the division still gives the right block. For example, 65,584 / 65,552
            // = 1, which selects the second nonce.
            val blockIndex = (offset / rclone_blockSize)
            // retrieve correct pre-calculated starting nonce
            cachedNonces[blockIndex.toInt()].copyInto(nonce, 0, 0, fileNonceSize)

            // start stream decryption
            while (bytesRead == rclone_blockSize.toInt()) {
                bytesRead = sourceStream.read(cipherblock)
                // An empty read doesn't end the loop here, because bytesRead is no longer a full
                // block and the while check stops it.
                if (bytesRead <= 0) {
                    continue
                }
                val openStatus = Sodium.crypto_secretbox_open_easy(plainblock, cipherblock, bytesRead, nonce, dataKey)
                // An authentication failure stops the range early, and the plaintext already
                // opened is still returned.
                if (openStatus != 0) {
                    // failed to open
                    break
                }
                val writeSize = bytesRead - rclone_blockHeaderSize
                modifiedOutputStream.write(plainblock.sliceArray(0..<writeSize))
                Sodium.sodium_increment(nonce, nonce.size)
            }

            return modifiedOutputStream.toByteArray()
        }
    }

    /**
     * Creates the AES decryptor on the offset-0 call when a password is set, then decrypts the
     * given slice at its offset. It returns an empty array when there is no decryptor or no
     * result.
     */
    fun openssl_decryptStreamdata(data: ByteArray,
                                  offset: Long,
                                  len: Int,
                                  expectedLen: Int): ByteArray {
        if (offset == 0L && openSSLDecryptor == null) {
            val settings = rnCryptorSettings()
            if (encryptionPassword(config) != null) {
                openSSLDecryptor =
                    RNOpenSSLDecryptor(settings, encryptionPassword(config)!!)
            }
        }
        if (openSSLDecryptor != null) {
            val returnData = openSSLDecryptor!!.decryptData(data, offset, len, expectedLen)
            return returnData ?: ByteArray(0)
        }
        return ByteArray(0)
    }

    /**
     * Rewrites params in place, turning a plain byte range into the encrypted range to request. It
     * must run before the matching decryptStreamdata call, and for rclone before the offset-0 call
     * as well.
     */
    fun correctStreamingOffset(params: StreamingParameters) {
        if (usesRcloneEncryption(config))
            rClone_correctStreamingOffset(params)
        else if (usesOpensslEncryption(config)) {
            openssl_correctStreamingOffset(params)
        }
    }

    /**
     * Worked example for readOffset 100,000 and readLength 1,000. One block precedes, so the
     * offset becomes 100,016. Its remainder of 34,464 modulo 65,552 moves the offset to 65,552 and
     * the length to 35,464. Adding the header gives an offset of 65,584 and a length of 35,496,
     * which is then rounded up to 65,552.
     */
    private fun rClone_correctStreamingOffset(params: StreamingParameters) {
        // remember the encrypted size, it is needed to build the nonce cache
        rcloneEncryptedSize = params.encryptedSize

        if (params.readOffset > 0) {
            // Counts the full plain blocks before the offset, each of which adds a 16-byte MAC in
            // the encrypted file.
            val blocks = (params.readOffset / rclone_blockDataSize)
            // add the header size of every preceding block
            params.readOffset += blocks * rclone_blockHeaderSize
            // move an offset inside a block to the beginning of that block
            // and read the skipped bytes as well
            if (params.readOffset % rclone_blockSize != 0L) {
                // blockCorrection records how many bytes the offset was moved back, so the caller
                // can drop that many decrypted bytes.
                params.blockCorrection = params.readOffset % rclone_blockSize
                params.readOffset -= params.blockCorrection
                params.readLength += params.blockCorrection.toInt()
            }
            // skip the file header
            params.readOffset += fileHeaderSize
            // The added header length is later folded into the rounding up to whole blocks.
            params.readLength += fileHeaderSize
        }

        // round the read length up to full blocks
        if (params.readLength.mod(rclone_blockSize) != 0L) {
            // For a readLength of 1,000, the missing count is 64,552, which brings the length to
            // exactly one block.
            val missingByteCount = params.readLength.mod(rclone_blockSize)
            params.readLength += (rclone_blockSize - missingByteCount).toInt()
        }

        // make sure we don't request more than the encrypted filesize
        if (params.readOffset + params.readLength > params.encryptedSize) {
            // This cap can leave the last block short, which the block decrypt treats as the final
            // block.
            params.readLength = (params.encryptedSize - params.readOffset).toInt()
        }

        // The offset-0 request must also cover the 32 header bytes, because
        // rClone_decryptStreamdata strips them and reads the nonce from them.
        if (params.readOffset == 0L) {
            // only on the first read we need to have enough space for the file header
            params.readLength += fileHeaderSize
        }
    }

    /**
     * For readOffset 100 and readLength 50: the length becomes 66, the offset is moved back 4
     * bytes to 96, the length grows to 70, and it is then rounded up to 80. The range then begins
     * and ends on 16-byte AES block boundaries.
     */
    private fun openssl_correctStreamingOffset(params: StreamingParameters) {
        // do a pad correction on the readLength
        params.readLength += kCCKeySizeAES128
        // do a padding correction for the start offset
        if (params.readOffset.mod(16L) != 0L) {
            params.blockCorrection = params.readOffset.mod(16L)
            params.readOffset -= params.blockCorrection
            params.readLength += params.blockCorrection.toInt()
        }
        // do a padding correction for the read length
        if (params.readLength.mod(16) != 0) {
            // Rounds the length up to the next multiple of 16 so the last AES block is read whole.
            params.readLength += (16 - params.readLength.mod(16))
        }
    }
}
