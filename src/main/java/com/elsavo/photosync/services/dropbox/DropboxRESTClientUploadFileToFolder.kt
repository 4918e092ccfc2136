/*
 * Uploads one media file to a Dropbox folder synchronously, reading it forward from its input
 * stream in 4 MB chunks. A file of at most one chunk goes up in a single files/upload request. A
 * larger file opens an upload session with its first chunk, appends each full middle chunk at its
 * byte offset, and sends the last chunk together with the commit path through finish. Each
 * request's progress is turned into a fraction of the whole file for changeListener. Unless the
 * upload is canceled, the outcome goes to listener: a failure with the HTTP status, a failure with
 * -1 for I/O errors, or a success once every chunk has been sent.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.httptools.TransferProgressRequestBody
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.SendListener

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import okio.Buffer
import okio.buffer
import okio.source

import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Uploads file to [folder] in Dropbox. Optional [sendListener] callback for hiding additional information.
 */
internal class DropboxRESTClientUploadFileToFolder(private val sendListener: SendListener?, private val mediaFile: MediaFile, private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?, private val uploadFilename: String, private val fileLen: Long, private val client: DropboxRESTClient, private val creationDate: Date, private val localpath: DropboxFile, private val folder: String, private val changeListener: ProgressRequestEntity.UploadListener?) {

    /**
     * Runs on the calling thread, because every request uses the blocking execute(). It returns
     * only after all chunks are sent, a request fails, or the upload is canceled. A failed chunk
     * ends the whole upload, because the stream is only read forward.
     */
    fun upload() {
        try {
            sendListener?.onHideAdditionalInformation()

            // offset counts the bytes already sent and doubles as the session cursor offset;
            // chunkIndex tells the first chunk apart from later ones.
            var offset: Long = 0
            var chunkIndex: Long = 0

            var len  = fileLen
            var readLen: Long = 0
            // For a 10 MB file (10485760 bytes) this gives three requests: start with bytes 0 to
            // 4194303, append at offset 4194304, and finish at offset 8388608 with the remaining
            // 2097152 bytes.
            val chunkSize: Long = 4 * 1024 * 1024 // 4 MB chunk size
            var chunkSizeCur: Long = chunkSize

            // Holds one chunk at a time. readFully fills it with readLen bytes, and readByteArray
            // drains it when the request body is built, so it is empty again before the next read.
            val buffer = Buffer()

            // Set from the start response and carried in the cursor of every append and finish
            // request. It becomes an empty string if the response lacks session_id or isn't JSON.
            var sessionId: String? = null

            val instream = mediaFile.asInputStream

            if (instream != null) {
                // use closes the stream on every exit, including the early returns for
                // cancellation and for failed responses.
                instream.source().buffer().use { source ->

                val checksums = ArrayList<String>()

                // A zero-length file never enters the loop, so no request is made and success is
                // still reported below.
                while (offset < len) {
                    // Take a full chunk, or only the remainder when less than a chunk is left.
                    // Because offset < len, readLen is always positive here.
                    readLen = if (len - offset < chunkSizeCur) {
                        len - offset
                    } else {
                        chunkSizeCur
                    }
                    // readFully throws EOFException, an IOException, if the stream ends before
                    // readLen bytes are read. It is caught at the bottom and reported as a failure
                    // with code -1.
                    source.readFully(buffer, readLen)

                    // Checked after each read and before that chunk's request is sent; returning
                    // here reports neither success nor failure.
                    if (client._canceledUpload) {
                        return
                    }
                    when {
                        // Branch order matters: the size test comes first, so a file of at most
                        // one chunk (exactly 4194304 bytes included) always uses the single
                        // request even though chunkIndex is 0.
                        len <= chunkSize -> {
                            // small file, upload in a single request
                            val octetType = "application/octet-stream".toMediaType()
                            // client_modified is the creation date written in UTC with a literal Z
                            // suffix.
                            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                            val dateString = dateFormat.format(creationDate)

                            val json = JSONObject()
                            try {
                                // Mode overwrite with autorename false replaces any existing file
                                // of that name in the target folder instead of creating a renamed
                                // copy.
                                json.put("path", client.fixPath(localpath.fullpath.stringByAddingPathComponent(folder).stringByAddingPathComponent(uploadFilename), false))
                                json.put("mode", "overwrite")
                                json.put("autorename", false)
                                json.put("mute", false)
                                json.put("client_modified", dateString)
                            } catch (e: JSONException) {
                            }

                            val jsonstr = json.toString()
                            val headerUnicode = client.UnicodeToASCII(jsonstr)

                            // The body is exactly readLen bytes, which equals the file length
                            // here, so the reported fraction runs from 0 to 1.
                            val requestBody = TransferProgressRequestBody(buffer.readByteArray().toRequestBody(octetType, 0, readLen.toInt()),
                                    { bytesWritten, contentLength -> changeListener?.onChange(bytesWritten.toDouble() / contentLength) })
                            // Each request is stored in client.uploadCall before execute(),
                            // replacing the previous chunk's call.
                            client.uploadCall = client.newClient().newCall(
                                    Request.Builder()
                                            .url("https://content.dropboxapi.com/2/" + "files/upload")
                                            .header("Authorization", "Bearer " + client.accessToken)
                                            .addHeader("Content-Type", "application/octet-stream")
                                            .addHeader("Dropbox-API-Arg", headerUnicode)
                                            .post(requestBody)
                                            .addHeader("Dropbox-Api-Path-Root", "{\".tag\": \"root\", \"root\": \"" + client.rootNameSpaceId() + "\"}")
                                            .build()
                            )

                            val response = client.uploadCall!!.execute()

                            if (!response.isSuccessful) {
                                // An empty access token turns the status into
                                // DROPBOX_EXCEPTION_UNAUTHORIZED; otherwise the HTTP code is
                                // passed on.
                                listener?.onFileUploadFailure(mediaFile, if (client.accessToken.isEmpty()) DropboxRESTClient.DROPBOX_EXCEPTION_UNAUTHORIZED else response.code, response.message)

                                response.close()
                                return
                            }

                            response.close()
                        }
                        // Reached only for files larger than one chunk, on the first pass, where
                        // the first 4 MB opens the session.
                        chunkIndex == 0L -> {
                            // Start chunked upload
                            val octetType = "application/octet-stream".toMediaType()
                            val json = JSONObject()
                            try {
                                // close false keeps the session open for the appends and the
                                // finish that follow.
                                json.put("close", false)
                            } catch (e: JSONException) {
                            }

                            val jsonstr = json.toString()
                            val headerUnicode = client.UnicodeToASCII(jsonstr)

                            // Progress is measured against the whole file, so the first chunk of a
                            // 10 MB file reports at most 0.4.
                            val requestBody = TransferProgressRequestBody(buffer.readByteArray().toRequestBody(octetType, 0, readLen.toInt()),
                                    { bytesWritten, _ -> changeListener?.onChange(bytesWritten.toDouble() / len) })
                            client.uploadCall = client.newClient().newCall(
                                    Request.Builder()
                                            .url("https://content.dropboxapi.com/2/" + "files/upload_session/start")
                                            .header("Authorization", "Bearer " + client.accessToken)
                                            .addHeader("Content-Type", "application/octet-stream")
                                            .addHeader("Dropbox-API-Arg", headerUnicode)
                                            .post(requestBody)
                                            .addHeader("Dropbox-Api-Path-Root", "{\".tag\": \"root\", \"root\": \"" + client.rootNameSpaceId() + "\"}")
                                            .build()
                            )

                            val response = client.uploadCall!!.execute()

                            if (!response.isSuccessful) {
                                listener?.onFileUploadFailure(mediaFile, if (client.accessToken.isEmpty()) DropboxRESTClient.DROPBOX_EXCEPTION_UNAUTHORIZED else response.code, response.message)

                                response.close()
                                return
                            }

                            var jsonResponse: JSONObject
                            try {
                                val responsestr = response.body!!.string()
                                response.body!!.close()
                                jsonResponse = JSONObject(responsestr)
                                response.close()
                            } catch (je: JSONException) {
                                jsonResponse = JSONObject()
                                response.close()
                            }

                            // Every later append and finish request depends on this id.
                            sessionId = jsonResponse.optString("session_id", "")
                        }
                        // A full chunk whose end stays before len is appended; the chunk that
                        // reaches len, full or partial, falls through to finish. For an 8 MB file
                        // the second chunk ends exactly at len, so it goes to finish and no append
                        // is sent.
                        readLen >= chunkSize && readLen != -1L && offset + readLen < len -> {
                            // append chunk
                            val octetType = "application/octet-stream".toMediaType()
                            val json = JSONObject()
                            val subJson = JSONObject()
                            try {
                                subJson.put("session_id", sessionId)
                                // The cursor offset is the number of bytes already sent, which
                                // must match what the session has received so far.
                                subJson.put("offset", offset)
                                json.put("cursor", subJson)
                                json.put("close", false)
                            } catch (e: JSONException) {
                            }

                            val jsonstr = json.toString()
                            val headerUnicode = client.UnicodeToASCII(jsonstr)

                            // offset still holds this chunk's start while execute() runs, because
                            // it is advanced only after the request returns.
                            val requestBody = TransferProgressRequestBody(buffer.readByteArray().toRequestBody(octetType, 0, readLen.toInt()),
                                    { bytesWritten, _ ->
                                        changeListener?.onChange((offset + bytesWritten).toDouble() / len)
                                    })
                            client.uploadCall = client.newClient().newCall(
                                    Request.Builder()
                                            .url("https://content.dropboxapi.com/2/" + "files/upload_session/append_v2")
                                            .header("Authorization", "Bearer " + client.accessToken)
                                            .addHeader("Content-Type", "application/octet-stream")
                                            .addHeader("Dropbox-API-Arg", headerUnicode)
                                            .post(requestBody)
                                            .addHeader("Dropbox-Api-Path-Root", "{\".tag\": \"root\", \"root\": \"" + client.rootNameSpaceId() + "\"}")
                                            .build()
                            )

                            val response = client.uploadCall!!.execute()

                            if (!response.isSuccessful) {
                                listener?.onFileUploadFailure(mediaFile, if (client.accessToken.isEmpty()) DropboxRESTClient.DROPBOX_EXCEPTION_UNAUTHORIZED else response.code, response.message)

                                response.close()
                                return
                            }

                            response.close()
                        }
                        else -> {
                            // finish upload
                            val octetType = "application/octet-stream".toMediaType()
                            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                            val dateString = dateFormat.format(creationDate)

                            val json = JSONObject()
                            val subJson1 = JSONObject()
                            val subJson2 = JSONObject()
                            try {
                                subJson1.put("session_id", sessionId)
                                // Here offset is the start of the final chunk, for example 8388608
                                // for a 10 MB file.
                                subJson1.put("offset", offset)
                                json.put("cursor", subJson1)


                                // The commit part carries the same path and write options as a
                                // single upload and is applied when the session is closed into a
                                // file.
                                subJson2.put("path", client.fixPath(localpath.fullpath.stringByAddingPathComponent(folder).stringByAddingPathComponent(uploadFilename), false))
                                subJson2.put("mode", "overwrite")
                                subJson2.put("autorename", false)
                                subJson2.put("mute", false)
                                subJson2.put("client_modified", dateString)
                                json.put("commit", subJson2)
                            } catch (e: JSONException) {
                            }

                            val jsonstr = json.toString()
                            val headerUnicode = client.UnicodeToASCII(jsonstr)

                            val requestBody = TransferProgressRequestBody(buffer.readByteArray().toRequestBody(octetType, 0, readLen.toInt()),
                                    { bytesWritten, _ ->
                                        changeListener?.onChange((offset + bytesWritten).toDouble() / len)
                                    })
                            client.uploadCall = client.newClient().newCall(
                                    Request.Builder()
                                            .url("https://content.dropboxapi.com/2/" + "files/upload_session/finish")
                                            .header("Authorization", "Bearer " + client.accessToken)
                                            .addHeader("Content-Type", "application/octet-stream")
                                            .addHeader("Dropbox-API-Arg", headerUnicode)
                                            .post(requestBody)
                                            .addHeader("Dropbox-Api-Path-Root", "{\".tag\": \"root\", \"root\": \"" + client.rootNameSpaceId() + "\"}")
                                            .build()
                            )

                            val response = client.uploadCall!!.execute()

                            if (!response.isSuccessful) {
                                listener?.onFileUploadFailure(mediaFile, if (client.accessToken.isEmpty()) DropboxRESTClient.DROPBOX_EXCEPTION_UNAUTHORIZED else response.code, response.message)

                                response.close()
                                return
                            }

                            response.close()
                        }
                    }

                    // advance to the next chunk
                    if (readLen > 0) {
                        // readLen is always positive, so offset grows by the chunk just sent and
                        // the loop ends once it reaches len.
                        offset += readLen
                    }

                    chunkIndex++
                }
                }
            } else {
                throw IOException("Media file could not be opened")
            }

            // Reached only when the loop has completed. The 0 and "success" arguments are fixed
            // and carry nothing from the responses.
            listener?.onFileUploadSuccess(uploadFilename, 0, "success")

        } catch (e: IOException) {
            // An IOException without a message falls back to this fixed text.
            val message = e.message ?: "Malformed URL"
            Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + message)
            listener?.onFileUploadFailure(mediaFile, -1, message)
        }
    }
}
