/*
 * Builds OkHttp request bodies from media files. Converted data is preferred when present;
 * otherwise the file's input stream is used. The progress variants wrap a converted or on-disk
 * body in TransferProgressRequestBody. For content URIs, they copy the stream through a
 * TransferProgressSink in bufferSize steps. The listener gets the running byte count and the
 * body's contentLength.
 */
package com.elsavo.httptools

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.settings.PhotoSyncPrefs

import java.io.File
import java.io.InputStream

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import okio.Buffer
import okio.BufferedSink
import okio.buffer
import okio.source

/**
 * The caller supplies the length, which is reported unchecked. use closes the stream after the
 * first writeTo, so this body can be written only once.
 */
fun InputStream.asRequestBody(contentType: MediaType? = null, length: Long): RequestBody {
    return object : RequestBody() {
        override fun contentType(): MediaType? {
            return contentType
        }

        override fun contentLength(): Long {
            return length
        }

        override fun writeTo(sink: BufferedSink) {
            this@asRequestBody.source().use { source -> sink.writeAll(source) }
        }
    }

}

/**
 * The media type comes from the file's own mimetype, and converted data wins over the original
 * content.
 */
fun MediaFile.asRequestBody(): RequestBody {
    val data = convertedVersion
    if (data != null) {
        return data.asRequestBody(this.mimetype.toMediaType())
    }
    else {
        // This length is reported as contentLength, so it must match what the input stream yields.
        var length = this.calculateLength()
        val body = asInputStream?.asRequestBody(this.mimetype.toMediaType(), length)
        if (body != null)
        {
            return body
        }
        else
        {
            // With neither converted data nor a stream, an empty body is sent.
            return "".toRequestBody("binary/octet-stream".toMediaType())
        }
    }
}

/**
 * Same choice of source as the overload above, but the caller picks the media type, which is also
 * used for the empty fallback.
 */
fun MediaFile.asRequestBody(mediaType: MediaType): RequestBody {
    val data = convertedVersion
    if (data != null) {
        return data.asRequestBody(mediaType)
    }
    else {
        var length = this.calculateLength()
        val body = asInputStream?.asRequestBody(mediaType, length)
        if (body != null)
        {
            return body
        }
        else
        {
            return "".toRequestBody(mediaType)
        }
    }
}


@JvmOverloads
fun MediaFile.asRequestBody(listener: (Long, Long) -> Unit, bufferSize: Long = PhotoSyncPrefs.uploadBufferSize): RequestBody {
    val data = convertedVersion
    if (data != null) {
        val body = data.asRequestBody(this.mimetype.toMediaType())
        return TransferProgressRequestBody(body, listener)
    }
    else {
        // Files with a path are read straight from disk; any other media is read through the
        // content resolver via its uri.
        if (this.isFile) {
            val body = File(this.filePath!!).asRequestBody(this.mimetype.toMediaType())
            return TransferProgressRequestBody(body, listener)
        }
        else {
            val mediaFile = this
            return object : RequestBody() {
                override fun contentType(): MediaType? {
                    return mediaFile.mimetype.toMediaType()
                }

                override fun writeTo(sink: BufferedSink) {
                    val transferSink = TransferProgressSink(sink, this, listener)
                    val bufferedSink = transferSink.buffer()
                    // If openInputStream returns null, nothing is written and only the flush runs.
                    PhotoSyncApp.INSTANCE.contentResolver.openInputStream(mediaFile.uri!!)?.use { stream ->
                        val source = stream.source().buffer()
                        val buffer = Buffer()
                        var readBytes: Long = 0
                        do {
                            // request is true only while bufferSize bytes can be buffered. For a
                            // 10000-byte stream with bufferSize 4096, the passes write 4096, 4096,
                            // then 1808, and the loop ends. The write drains buffer, so
                            // buffer.size counts only the current pass.
                            val read = source.request(bufferSize)
                            source.read(buffer, bufferSize)
                            readBytes = buffer.size
                            bufferedSink.write(buffer, readBytes)
                        } while (read)
                    }

                    bufferedSink.flush()
                }

                /**
                 * TransferProgressSink calls contentLength on every write, so calculateLength runs
                 * once per progress update.
                 */
                override fun contentLength(): Long {
                    return mediaFile.calculateLength()
                }
            }
        }
    }
}

/**
 * Same as asRequestBody with a listener, except that content-URI media declare no length, so the
 * upload is chunked.
 */
@JvmOverloads
fun MediaFile.asChunkedRequestBody(listener: (Long, Long) -> Unit, bufferSize: Long = PhotoSyncPrefs.uploadBufferSize): RequestBody {
    val data = convertedVersion
    if (data != null) {
        val body = data.asRequestBody(this.mimetype.toMediaType())
        return TransferProgressRequestBody(body, listener)
    }
    else {
        if (this.isFile) {
            val body = File(this.filePath!!).asRequestBody(this.mimetype.toMediaType())
            return TransferProgressRequestBody(body, listener)
        }
        else {
            val mediaFile = this
            return object : RequestBody() {
                override fun contentType(): MediaType? {
                    return mediaFile.mimetype.toMediaType()
                }

                override fun contentLength(): Long {
                    // -1 marks the length unknown, so the listener receives -1 as the total for
                    // these uploads.
                    return -1
                }

                override fun writeTo(sink: BufferedSink) {
                    val transferSink = TransferProgressSink(sink, this, listener)
                    val bufferedSink = transferSink.buffer()
                    PhotoSyncApp.INSTANCE.contentResolver.openInputStream(mediaFile.uri!!)?.use { stream ->
                        val source = stream.source().buffer()
                        val buffer = Buffer()
                        var readBytes: Long = 0
                        do {
                            val read = source.request(bufferSize)
                            source.read(buffer, bufferSize)
                            readBytes = buffer.size
                            bufferedSink.write(buffer, readBytes)
                        } while (read)
                    }

                    bufferedSink.flush()
                }
            }
        }
    }
}
