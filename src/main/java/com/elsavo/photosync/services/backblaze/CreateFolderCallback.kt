package com.elsavo.photosync.services.backblaze

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Callback class for create folder API request.
 */
class CreateFolderCallback(
    private var listener: BackblazeRESTClient.IB2CreateFolderListener?,
    private var client: BackblazeRESTClient
) : Callback {
    /**
     * Failure callback for create folder request.
     */
    override fun onFailure(call: Call, e: IOException) {
        listener?.onCreateFolderFailure(e)
    }

    /**
     * Response callback from server at end of create folder request.
     * Will return success response from server file returned, or an error.
     */
    override fun onResponse(call: Call, response: Response) {
        // Any status from 200 to 299 counts as success. Everything else is parsed as a B2 error
        // body.
        var error: B2Error?
        var file: B2File?

        if (response.code >= 200 && response.code <= 299) {
            // now read json output
            response.body?.let {
                // The body can be read only once, so it is copied to a string before parsing.
                val responseBodyCopy: String = it.string()
                file = client.kotlinJSONMapper.readValue(responseBodyCopy, B2File::class.java)
                // Reports the file name the server returned; a response without one throws.
                listener?.onCreateFolderSuccess(file!!.fileName!!)
            } ?: listener?.onCreateFolderFailure(Exception("Error creating folder"))
        } else {
            response.body?.let {
                val responseBodyCopy: String = it.string()
                error = runCatching { client.kotlinJSONMapper.readValue(responseBodyCopy, B2Error::class.java) }.getOrNull()

                // this will return a failure to the listener.
                if (error != null && listener != null) {
                    // The B2 error code, not its message, becomes the exception text.
                    listener?.onCreateFolderFailure(Exception(error!!.code))
                } else {
                    // Also reached when no listener is set, in which case nothing is reported.
                    listener?.onCreateFolderFailure(Exception("Error creating folder"))
                }
            } ?: listener?.onCreateFolderFailure(Exception("Error creating folder"))
        }
    }
}
