/*
 * Presents a RemoteFile as a sequential InputStream that tracks its own read position and fetches
 * each request through readChunk. When the file's service configuration uses client-side
 * encryption, each read asks the file's decryptor to widen the request to the ciphertext range it
 * needs. It reads that range, decrypts it, and copies out only the plaintext bytes that start at
 * the requested position. Each stream takes a numeric id from a counter shared by all instances.
 * The first stream opened for a file attaches a decryptor that later streams on the same file
 * reuse. Closing is idempotent, and any read after close throws.
 */
package com.elsavo.photosync.media

import com.elsavo.photosync.encryption.StreamingParameters
import com.elsavo.photosync.encryption.TBAssetEncryptorDecryptor
import com.elsavo.photosync.encryption.usesClientSideEncryption
import java.io.IOException
import java.io.InputStream
import kotlin.math.min

open class RemoteInputStream(file: RemoteFile) : InputStream() {

    protected var file: RemoteFile = file
    private val closeLock = Any()
    private var closed = false
    /**
     * Plaintext offset of the next byte to return; reads advance it by the bytes they deliver, and
     * skip moves it directly.
     */
    protected var position: Long = 0
    protected var streamId: Long = 0

    companion object {
        val TAG: String = "RemoteInputStream"
        /**
         * Shared by all instances, so ids count up from 1 in creation order.
         */
        var streamIndex: Long = 0
    }


    init {
        streamIndex += 1
        streamId = streamIndex

        // The decryptor is stored on the RemoteFile, so it is created once per file and reused by
        // later streams on the same file.
        if (this.file.decryptor == null) {
            val encryptorDecryptor = TBAssetEncryptorDecryptor(this, this.file.getServiceConfiguration())
            this.file.decryptor = encryptorDecryptor
        }
    }

    override fun close() {
        // The lock makes the closed flag flip exactly once, so super.close runs only for the first
        // of several repeated or concurrent calls.
        synchronized(closeLock) {
            if (closed) return
            closed = true
        }
        super.close()
    }

    override fun available(): Int {
        var available: Long
        if (closed) {
            throw IOException("stream closed")
        }
        // Example: a 5 GB file at position 0 reports Int.MAX_VALUE, and a position past the end
        // reports 0 instead of a negative count.
        available = file.length - position
        if (available < 0) {
            available = 0
        }
        return min(available, Int.MAX_VALUE.toLong()).toInt()
    }

    /**
     * Mark, markSupported and reset delegate to InputStream, whose mark does nothing and whose
     * markSupported returns false, so reset throws IOException.
     */
    override fun mark(readlimit: Int) {
        super.mark(readlimit)
    }

    override fun markSupported(): Boolean {
        return super.markSupported()
    }

    override fun read(): Int {
        var read = 0
        if (closed) {
            throw IOException("stream closed")
        }


        // End of file is judged by comparing the plaintext position with file.length, before any
        // network read.
        if (position >= file.length) {
            return -1
        }
        val buffer: ByteArray = ByteArray(1)

        // Requests one byte at the current position; for encrypted files, correctStreamingOffset
        // rewrites readOffset, readLength and blockCorrection to the ciphertext range that covers
        // it.
        val info: StreamingParameters = StreamingParameters(position, 1, 0, file.length, file.length)

        if (file.getServiceConfiguration().usesClientSideEncryption()) {
            val encryptorDecryptor = file.decryptor
            if (encryptorDecryptor != null) {
                encryptorDecryptor.correctStreamingOffset(info)
                val encryptedBuffer = ByteArray(info.readLength)
                file.readChunk(
                    encryptedBuffer,
                    info.readOffset,
                    0,
                    info.readLength
                )

                val decryptedBuffer =
                    encryptorDecryptor.decryptStreamdata(
                        encryptedBuffer,
                        info.readOffset,
                        info.readLength,
                        1
                    )
                if (decryptedBuffer.size > 0) {
                    // The first blockCorrection bytes of the plaintext are skipped. Example: 16
                    // decrypted bytes with blockCorrection 5 give min(11, 1) = 1, so the byte at
                    // index 5 is returned.
                    read = min(
                        decryptedBuffer.size - info.blockCorrection.toInt(),
                        1
                    )
                    System.arraycopy(
                        decryptedBuffer,
                        info.blockCorrection.toInt(),
                        buffer,
                        0,
                        read
                    )
                }
                // Nothing left to decrypt: the plaintext end was reached.
                if (read <= 0) return -1
            }
        }
        else{
            read = file.readChunk(buffer, info.readOffset, 0, info.readLength)
        }

        // Checked again because close may run while readChunk blocks; in that case position stays
        // unchanged.
        if (closed) {
            throw IOException("stream closed")
        }
        position += read

        // Masking turns the signed byte into 0..255, which keeps -1 free to mean end of stream.
        return buffer[0].toInt() and 0xFF
    }

    override fun read(b: ByteArray?): Int {
        var read = 0
        if (closed) {
            throw IOException("stream closed")
        }

        // A null array returns 0 and leaves position untouched.
        if (b != null) {
            if (b.size > 0 && position >= file.length) {
                return -1
            }
            val info: StreamingParameters = StreamingParameters(position, b.size, 0, file.length, file.length)

            if (file.getServiceConfiguration().usesClientSideEncryption()) {
                val encryptorDecryptor = file.decryptor
                if (encryptorDecryptor != null) {
                    encryptorDecryptor.correctStreamingOffset(info)
                    val encryptedBuffer = ByteArray(info.readLength)
                    file.readChunk(
                        encryptedBuffer,
                        info.readOffset,
                        0,
                        info.readLength
                    )

                    val decryptedBuffer =
                        encryptorDecryptor.decryptStreamdata(
                            encryptedBuffer,
                            info.readOffset,
                            info.readLength,
                            b.size
                        )
                    if (decryptedBuffer.size > 0) {
                        // At most b.size bytes are copied and any extra decrypted plaintext is
                        // dropped; position advances only by what was copied, so the next read
                        // decrypts again from there.
                        read = min(
                            decryptedBuffer.size - info.blockCorrection.toInt(),
                            b.size
                        )
                        System.arraycopy(
                            decryptedBuffer,
                            info.blockCorrection.toInt(),
                            b,
                            0,
                            read
                        )
                    }
                    if (read <= 0 && b.size > 0) return -1
                }
            } else {
                read = file.readChunk(b, position, 0, b.size)
            }

            if (closed) {
                throw IOException("stream closed")
            }
            position += read
        }

        return read
    }

    /**
     * Follows the same flow as the single-array read, but writes plaintext starting at bytes[off]
     * and takes at most len bytes.
     */
    override fun read(bytes: ByteArray, off: Int, len: Int): Int {
        var read = 0
        if (closed) {
            throw IOException("stream closed")
        }

        if (len > 0 && position >= file.length) {
            return -1
        }
        val info: StreamingParameters = StreamingParameters(position, len, 0, file.length, file.length)

        if (file.getServiceConfiguration().usesClientSideEncryption()) {
            val encryptorDecryptor = file.decryptor
            if (encryptorDecryptor != null) {

                encryptorDecryptor.correctStreamingOffset(info)
                val encryptedBuffer = ByteArray(info.readLength)
                file.readChunk(
                    encryptedBuffer,
                    info.readOffset,
                    0,
                    info.readLength
                )

                val decryptedBuffer =
                    encryptorDecryptor.decryptStreamdata(
                        encryptedBuffer,
                        info.readOffset,
                        info.readLength,
                        len
                    )
                if (decryptedBuffer.size > 0) {
                    read = min(
                        decryptedBuffer.size - info.blockCorrection.toInt(),
                        len
                    )
                    System.arraycopy(
                        decryptedBuffer,
                        info.blockCorrection.toInt(),
                        bytes,
                        off,
                        read
                    )
                }
                // Empty decrypted output on a nonzero request is reported as end of stream.
                if (read <= 0 && len > 0) return -1
            }
        } else {
        read = file.readChunk(bytes, position, off, len)
    }

        if (closed) {
            throw IOException("stream closed")
        }

        position += read

        return read
    }

    override fun reset() {
        super.reset()
    }

    override fun skip(n: Long): Long {
        if (closed) {
            throw IOException("stream closed")
        }

        // The position is clamped to the file length, and the distance actually moved is returned.
        val start = position
        position += n
        if (position > file.length) {
            position = file.length
        }

        return position - start
    }

    /**
     * Uses identity equality and hash from Any, so two streams over the same file are never equal.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other)
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }

    override fun toString(): String {
        return super.toString()
    }

    private fun identifier(): Long {
        return streamId
    }
}
