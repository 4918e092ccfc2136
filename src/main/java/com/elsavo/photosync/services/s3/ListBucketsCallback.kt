/*
 * Handles the bucket-list HTTP call: a 2xx body is parsed into buckets for the listener, and any
 * other status has its body parsed as an error document whose message becomes the failure.
 */
package com.elsavo.photosync.services.s3

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ListBucketsCallback(private val listener: S3RESTClient.IListBucketsListener?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onListBucketsFailure(e)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.code in 200..299) {
            response.body?.let { body ->
                val xml = body.string()
                val buckets = S3XMLParser.parseBuckets(xml)
                listener?.onListBucketsSuccess(buckets)
            }
        } else  {
            response.body?.let { body ->
                val error = try { S3XMLParser.parseError(body.string()) } catch (e: IOException) { null }
                // When the error body cannot be parsed, error is null and the fixed message below
                // is used instead.
                error?.let {
                    listener?.onListBucketsFailure(java.lang.Exception(it.message))
                    return
                }
                listener?.onListBucketsFailure(java.lang.Exception("Error listing buckets"))
            }
        }
    }
}
