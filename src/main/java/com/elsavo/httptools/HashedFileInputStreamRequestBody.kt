/*
 * Sends one slice of a file as a request body: it starts at a byte offset, runs for a set byte
 * count, and can be followed by the slice's SHA-1 as hex text. writeTo opens the file, skips to
 * the offset, and reads through a hashing stream, so the digest covers only the bytes sent.
 * getSha1 then reads and caches that digest. contentLength adds the hash's characters when the
 * hash is appended.
 */
package com.elsavo.httptools

import com.google.common.hash.Hashing
import com.google.common.hash.HashingInputStream
import com.elsavo.photosync.media.MediaFile

import java.io.File
import java.io.FileInputStream

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import okio.BufferedSink
import okio.buffer
import okio.source

/*
  This class allows to stream a file as slice (with a given offset and byte count)
  and optionally append the SHA1 hash of that slice
 */
class HashedFileInputStreamRequestBody(f : File,
                                       offset : Long,
                                       byteCount: Long,
                                       appendSha1Hash: Boolean) : RequestBody() {

    private var file : File? = null
    private var appendSha1Hash = false
    private var offset : Long = 0
    private var count : Long = 0
    private var hashingInputStream: HashingInputStream? = null
    private var sha1Hash: String? = null

    init {
        this.file = f
        this.offset = offset
        this.count = byteCount
        this.appendSha1Hash = appendSha1Hash
    }

    override fun contentType(): MediaType? {
        return MediaFile.mimeType(file!!.name).toMediaTypeOrNull()
    }

    override fun contentLength(): Long {
        return if (appendSha1Hash) {
            // A SHA-1 digest is 20 bytes, which hex-encode to 40 ASCII characters.
            count + 40
        }
        else {
            count
        }
    }

    override fun writeTo(sink: BufferedSink) {
        val fileInStream = FileInputStream(file)
        try {
            fileInStream.skip(offset)
            hashingInputStream = HashingInputStream(Hashing.sha1(), fileInStream)
            // Clearing the cache makes a repeated writeTo report the new stream's digest, not the
            // one from the last attempt.
            sha1Hash = null
            // Okio reads exactly count bytes from the source here and throws EOFException if the
            // file ends first.
            sink.write(hashingInputStream!!.source(), count)

            // Append SHA1 hash as ASCII string
            if (appendSha1Hash) {
                val hash: String = getSha1()
                val bytes = hash.toByteArray()
                sink.write(bytes)
            }
        } finally {
            fileInStream.close()
        }
    }

    /**
     * Guava leaves the result of hash() unspecified on a second call, so the first value is
     * cached. Before any writeTo, this returns an empty string.
     */
    fun getSha1(): String {
        return hashingInputStream?.let {
            sha1Hash ?: it.hash().toString().also { h -> sha1Hash = h }
        } ?: run {
            ""
        }
    }

}
