/*
 * Handles the reply to a request that creates a folder inside a path. A 2xx reply yields the ETag.
 * Any other reply, or a transport IOException, yields a failure with the S3 error message or a
 * generic text.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.services.s3.S3XMLParser
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CreateFolderInPathCallback(private val l: WasabiRESTClient.ICreateFolderListener?): Callback {
    override fun onFailure(call: Call, e: IOException) {
        l?.onCreateFolderFailure(e)
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.code in 200..299) {
            // The header is captured before close, so the listener receives it after the
            // response's resources are released.
            val eTag = response.header("ETag", "")!!
            response.close()
            l?.onCreateFolderSuccess(eTag)
        } else {
            response.body?.let {
                val s = it.string()
                val error = try {
                    S3XMLParser.parseError(s)
                } catch (e: IOException) {
                    null
                }
                if (error != null) {
                    l?.onCreateFolderFailure(Exception(error.message))
                    return
                }
                l?.onCreateFolderFailure(Exception("Error creating bucket"))
            }
        }
    }
}
