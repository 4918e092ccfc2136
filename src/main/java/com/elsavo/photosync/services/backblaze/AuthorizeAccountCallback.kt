/*
 * Reports the OkHttp reply to an account authorization request to the optional listener, as a
 * parsed B2Authorization on a 2xx reply or as an exception otherwise. The client instance is used
 * here only for its JSON mapper. A null listener means every outcome is dropped, since each
 * notification goes through a safe call.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2AuthorizationListener
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class AuthorizeAccountCallback(
    private val listener: IB2AuthorizationListener?,
    private val b2RestClient: BackblazeRESTClient
) : Callback {
    /**
     * Transport-level failures, where no HTTP reply exists, are forwarded unchanged as the
     * IOException.
     */
    override fun onFailure(call: Call, e: IOException) {
        listener?.onAuthorizationFailure(e)
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // Any status from 200 through 299 inclusive counts as success, so 204 takes this branch
        // while 301 or 401 go to the error branch.
        if (response.code >= 200 && response.code <= 299) {
            response.body?.let {
                // The body is read once as a string here; a parse error in this branch is not
                // caught, so it leaves onResponse instead of reaching the listener.
                val authorization = b2RestClient.kotlinJSONMapper.readValue(
                    it.string(), B2Authorization::class.java
                )
                listener?.onAuthorizationSuccess(authorization)
            } ?: run {
                listener?.onAuthorizationFailure(Exception("Could not generate auth information"))
            }
        } else {
            response.body?.let { body ->
                val error = try {
                    // A body that does not parse as B2Error becomes null, so a non-JSON error
                    // reply still ends in the generic failure below.
                    b2RestClient.kotlinJSONMapper.readValue(
                        body.string(), B2Error::class.java
                    )
                } catch (e: Exception) {
                    null
                }
                error?.let {
                    // The B2Error code field, not its message, becomes the exception text.
                    listener?.onAuthorizationFailure(Exception(error.code))
                } ?: run {
                    listener?.onAuthorizationFailure(Exception("Authorization failure"))
                }
            } ?: run {
                listener?.onAuthorizationFailure(Exception("Authorization failure"))
            }
        }
    }
}
