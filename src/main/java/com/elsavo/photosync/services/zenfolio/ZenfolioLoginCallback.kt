/*
 * Handles the reply to a login challenge request. It reads the "Challenge" and "PasswordSalt" byte
 * arrays from the JSON "result" and computes a proof as SHA-256(challenge + SHA-256(salt + UTF-8
 * password)). It then passes the challenge and proof to client.authenticate, together with a
 * LoginAuthenticationListener that carries the username, password, relogin flag and listener. A
 * transport error, a non-2xx status, a non-null JSON "error", a missing array, a hashing exception
 * or unparsable JSON each end in listener.onAuthorizeFailure instead. A null listener receives
 * none of these calls.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.PhotoSyncApp
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

// handle zenfolio login callback
class ZenfolioLoginCallback(
    private val listener: ZenfolioRESTClient.ZenfolioChallengeListener?,
    private val password: String,
    private val client: ZenfolioRESTClient,
    private val username: String,
    private val relogin: Boolean
) :
    Callback {
    /**
     * Status -1 marks a failure where no HTTP status exists; the same message is logged and passed
     * on.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error getting challenge: "))
        listener?.onAuthorizeFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error getting challenge: "))
    }

    /**
     * Computes a one-shot digest whose output is always 32 bytes; getInstance can throw
     * NoSuchAlgorithmException, which onResponse catches and turns into the error path.
     */
    private fun sha256(bytes: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(bytes)
        return digest.digest()
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            response.close()
            // The response is already closed, but its code and message are still read from the
            // Response object.
            listener?.onAuthorizeFailure(response.code, response.message)
            return
        }

        try {
            val jsonData = response.body!!.string()
            val jObject = JSONObject(jsonData)
            response.close()
            val jResult = jObject.optJSONObject("result")
            // optString gives "null" only for a JSON null value and "" for a missing key, so an
            // absent "error" field also counts as an error and leads to the else branch.
            var error = !jObject.optString("error").equals("null")
            if (error == false && jResult != null) {
                var challenge: ByteArray? = null
                var passwordSalt: ByteArray? = null

                // Both fields are JSON arrays of integers; toByte keeps the low 8 bits, so 255
                // becomes -1 with the same bit pattern, and non-numeric entries become 0 through
                // optInt.
                val jChallenge = jResult.optJSONArray("Challenge")
                val jPasswordSalt = jResult.optJSONArray("PasswordSalt")
                if (jChallenge != null) {
                    challenge = ByteArray(jChallenge.length())
                    for (i in 0 until jChallenge.length()) {
                        challenge[i] = jChallenge.optInt(i).toByte()
                    }
                } else {
                    // A missing array only sets the flag, so no hashing runs and the failure is
                    // reported below.
                    error = true
                }
                if (jPasswordSalt != null) {
                    passwordSalt = ByteArray(jPasswordSalt.length())
                    for (i in 0 until jPasswordSalt.length()) {
                        passwordSalt[i] = jPasswordSalt.optInt(i).toByte()
                    }
                } else {
                    error = true
                }

                if (!error) try {
                    // The buffer holds the salt first and the password bytes after it; for
                    // example, a 16-byte salt and the password "abc" give 19 bytes.
                    val passwordSaltBytes = ByteArray(passwordSalt!!.size + password.toByteArray(Charset.forName("UTF-8")).size)
                    System.arraycopy(passwordSalt, 0, passwordSaltBytes, 0, passwordSalt.size)
                    System.arraycopy(password.toByteArray(Charset.forName("UTF-8")), 0, passwordSaltBytes, passwordSalt.size, password.toByteArray(Charset.forName("UTF-8")).size)
                    val passwordSaltDigest = sha256(passwordSaltBytes)

                    // The challenge comes first, followed by the 32-byte salted-password digest;
                    // the proof is the hash of this joined buffer.
                    val challengeBytes = ByteArray(challenge!!.size + passwordSaltDigest.size)
                    System.arraycopy(challenge, 0, challengeBytes, 0, challenge.size)
                    System.arraycopy(passwordSaltDigest, 0, challengeBytes, challenge.size, passwordSaltDigest.size)
                    val proof = sha256(challengeBytes)

                    // Copies of the raw bytes are passed as unsigned views; the login continues in
                    // LoginAuthenticationListener, which gets the original credentials and relogin
                    // flag.
                    client.authenticate(challenge.copyOf(challenge.size).asUByteArray(), proof.copyOf(proof.size).asUByteArray(), LoginAuthenticationListener(client, username, password, relogin, listener))
                } catch (e1: UnsupportedEncodingException) {
                    error = true
                } catch (e: NoSuchAlgorithmException) {
                    error = true
                }
                // Reached after a missing array or a caught exception; the reported code is the
                // successful HTTP status, not an error status.
                if (error) {
                    Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + "Cannot get challenge")
                    listener?.onAuthorizeFailure(response.code, "Cannot get challenge")
                }
            } else {
                // The log records the "message" field, while the listener receives the "error"
                // field.
                Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + jObject.optString("message"))
                listener?.onAuthorizeFailure(response.code, jObject.optString("error"))
            }
        } catch (e: JSONException) {
            // Malformed JSON is reported with the same generic text as a missing challenge.
            Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + "Cannot get challenge")
            listener?.onAuthorizeFailure(response.code, "Cannot get challenge")
        }
    }
}
