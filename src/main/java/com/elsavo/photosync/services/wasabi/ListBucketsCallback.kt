/*
 * Converts the reply to a list-buckets request into either a parsed bucket list or a failure for
 * the optional listener. Success bodies go to S3XMLParser.parseBuckets, while other statuses try
 * parseError and fall back to a fixed message.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.services.s3.S3XMLParser
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ListBucketsCallback(private val listener: WasabiRESTClient.IListBucketsListener?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onListBucketsFailure(e)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.code in 200..299) {
            response.body?.let { responseBody ->
                val buckets = S3XMLParser.parseBuckets(responseBody.string())
                listener?.onListBucketsSuccess(buckets)
            }
            return
        }

        response.body?.let { responseBody ->
            val responseString = responseBody.string()
            // An IOException while parsing the error body is turned into null, so the generic
            // "Error listing buckets" message is reported instead.
            val error = try { S3XMLParser.parseError(responseString) } catch (e: IOException) { null }
            if (error != null) {
                listener?.onListBucketsFailure(Exception(error.message))
            } else {
                listener?.onListBucketsFailure(Exception("Error listing buckets"))
            }
        }
    }
}
