/*
 * Converts the OkHttp reply to a b2_list_buckets request into calls on an optional
 * IB2ListBucketsListener. Transport errors and non-2xx statuses become failures, carrying the B2
 * error code when the body parses as B2Error. A 2xx body is parsed as B2Buckets, and its list is
 * delivered to the success method.
 */
package com.elsavo.photosync.services.backblaze

import java.io.IOException
import java.util.ArrayList

import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2ListBucketsListener

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class B2ListBucketsCallback(private val listener: IB2ListBucketsListener?, private val client: BackblazeRESTClient) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onListBucketsFailure(e)
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.code < 200 || response.code > 299) {
            if (response.body != null) {
                // A body that does not parse as B2Error yields null, which falls back to the
                // generic message.
                val error = try { client.kotlinJSONMapper.readValue(response.body!!.string(), B2Error::class.java) } catch (e: Exception) { null }
                if (error != null && listener != null) {
                    listener.onListBucketsFailure(Exception(error.code))
                } else {
                    listener?.onListBucketsFailure(Exception("Error listing buckets"))
                }
            } else {
                listener?.onListBucketsFailure(Exception("Error listing buckets"))
            }
            return
        }
        if (response.body != null) {
            // Parse errors in a 2xx body are caught below and reported as a failure instead of
            // being thrown from onResponse.
            try {
                val bucketsResponse = client.kotlinJSONMapper.readValue(response.body!!.string(), B2Buckets::class.java)
                val buckets = bucketsResponse.buckets
                if (buckets != null && listener != null) {
                    listener.onListBucketsSuccess(buckets)
                } else {
                    // A response whose buckets field is null is reported as a success with an
                    // empty list.
                    listener?.onListBucketsSuccess(ArrayList<B2Bucket>())
                }
            } catch (e: Exception) {
                listener?.onListBucketsFailure(e)
            }
        } else {
            listener?.onListBucketsFailure(Exception("Could not generate bucket list"))
        }
    }

}
