/*
 * Logs a user in to a cloud storage service by sending basic credentials and an API key header to
 * its user-info endpoint, then reports the outcome through UserInfoListener. loginToClient builds
 * a fresh OkHttp client from restClient and enqueues the request. It parses the JSON body into
 * UserInfo with the lenient mapper and, on a zero result, can confirm the configured directory
 * with a WebDAV PROPFIND against the node the service returned. The companion keeps one shared
 * instance, creating it on first use and reinitialising it when later given settings.
 */
package com.elsavo.photosync.services.teracloud

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.services.webdav.WebDAVRESTClient
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.jasypt.util.text.BasicTextEncryptor

class TeraCLOUDRESTClient : WebDAVRESTClient {

    /**
     * Failure codes are the HTTP status for 400 and above, -1 for a transport error, 99 for a
     * failed directory check, 401 for an unusable body, or the service's own nonzero result code.
     */
    interface UserInfoListener {
        fun onUserInfoSuccess(userinfo: UserInfo)
        fun onUserInfoFailure(statusCode: Int, statusText: String?)
    }

    constructor() : super()
    constructor(settings: ServiceConfiguration) : super(settings)
    /**
     * All three constructors only delegate to WebDAVRESTClient and add no state of their own.
     */
    constructor(
        server: String,
        port: Int,
        username: String,
        password: String,
        useSSL: Boolean,
        directory: String,
        keyfile: String,
        passPhrase: String
    ) : super(server, port, username, password, useSSL, directory, keyfile, passPhrase) {}

    /**
     * A new encryptor is built on every read; nothing is cached.
     */
    private val textEncryptor: BasicTextEncryptor
        private get() {
            val textEncryptor = BasicTextEncryptor()
            textEncryptor.setPassword("ENCRYPTOR_PASSWORD")
            return textEncryptor
        }

    /**
     * Decrypted anew on each access with the encryptor above.
     */
    private val apiKey: String
        private get() = textEncryptor.decrypt("3Ioz7ItUPDErK2z5T6S1czcphAQMuJTBHsKhFMK94XmPrmzv1TlrY72X82kQ/TAJ")

    /**
     * A new mapper is built per access; ignoring unknown properties keeps parsing from failing
     * when the response carries fields UserInfo does not declare.
     */
    val kotlinJSONMapper: ObjectMapper
        get() {
            val mapper = ObjectMapper().registerKotlinModule()
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            return mapper
        }

    /**
     * Reified so that T is available at runtime to pick the target class; malformed JSON surfaces
     * as JsonProcessingException.
     */
    @Throws(JsonProcessingException::class)
    internal inline fun <reified T> parseAs(json: String): T {
        return kotlinJSONMapper.readValue(json, T::class.java)
    }

    /**
     * Create a basic Client
     *
     * @return an HTTP Client object
     */
    protected fun restClient(): OkHttpClient {
        // Retries are off, so a broken connection reaches onFailure once instead of being retried
        // silently; reads get the longest timeout.
        return OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    protected fun teraCLOUDErrorText(error: Int): String {
        return "Unknown error"
    }

    /**
     * Returns at once; the result arrives later on OkHttp's background thread through the
     * listener.
     */
    fun loginToClient(
        username: String, password: String, directory: String,
        listener: UserInfoListener
    ) {
        val client = restClient()
        // Encodes username and password as UTF-8 before Base64, so non-ASCII passwords reach the
        // header intact.
        val credential = Credentials.basic(username, password, StandardCharsets.UTF_8)
        val request: Request = Request.Builder()
            .url("https://api.teracloud.jp/v2/api/ba/user")
            .addHeader("X-TeraCLOUD-API-KEY", apiKey)
            .addHeader("Authorization", credential)
            .addHeader("User-Agent", PhotoSyncApp.INSTANCE.appUserAgentString)
            .get()
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.getLogger(TAG).error(PhotoSyncApp.INSTANCE.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error in ba user"))
                listener.onUserInfoFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in ba user"))
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                try {
                    // The body is never read on this path, so the response is closed explicitly to
                    // release its connection.
                    if (response.code >= 400) {
                        response.close()
                        listener.onUserInfoFailure(response.code, R.string.infinicloud_login_error.resourceTranslation())
                        return
                    }
                    val body = response.body
                    if (body != null) {
                        // string() consumes and closes the body, so it can be read only once.
                        val userinfo = kotlinJSONMapper.readValue(body.string(), UserInfo::class.java)
                        val result = userinfo.result
                        // A body without a result field falls through to the 401 failure below.
                        if (result != null) {

                            if (result == 0) {
                                // Success
                                // If a directory is set in the setup we do a PROPFIND
                                // call to the set directory to check if it exists
                                if (0 < directory.length) {
                                    val node = userinfo.node ?: ""
                                    val webDavUrl = userinfo.webDAVUrl
                                    val webDavUrlPath = webDavUrl?.let {
                                        it.toHttpUrl().encodedPath
                                    } ?: ""
                                    // A throwaway WebDAV client on port 443 with SSL and no key
                                    // file, built from the service's reply rather than the stored
                                    // settings.
                                    val webdavClient = WebDAVRESTClient(node, 443, username, password, true, webDavUrlPath, "", "")
                                    webdavClient.propFind(directory, object: WebDAVRESTClient.PropFindListener {
                                        override fun onPropFindSuccess(
                                            localPath: String?,
                                            redirectLocation: String?
                                        ) {
                                            listener.onUserInfoSuccess(userinfo)
                                        }

                                        override fun onPropFindFailure(
                                            statusCode: Int,
                                            statusText: String?
                                        ) {
                                            // Every PROPFIND failure is reported as 99, whatever
                                            // status the server gave.
                                            listener.onUserInfoFailure(99, "Directory not found")
                                        }

                                    })
                                }
                                else {
                                    listener.onUserInfoSuccess(userinfo)
                                }
                            } else {
                                listener.onUserInfoFailure(result, teraCLOUDErrorText(result))
                            }
                            return
                        }
                    }
                    // Reached when the body is null or has no result.
                    listener.onUserInfoFailure(401, R.string.infinicloud_login_error.resourceTranslation())
                } catch (e: JSONException) {
                } catch (e: JsonProcessingException) {
                    // Unparseable JSON is reported as a login error with 401, the same as a
                    // rejected login.
                    Logger.getLogger(TAG).error(PhotoSyncApp.INSTANCE.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error in ba user"))
                    listener.onUserInfoFailure(401, R.string.infinicloud_login_error.resourceTranslation())
                }
            }
        })
    }

    companion object {
        val TAG = TeraCLOUDRESTClient::class.java.simpleName
        private var _client: TeraCLOUDRESTClient? = null
        /**
         * Null settings return the existing instance unchanged; non-null settings on later calls
         * reconfigure that same object instead of creating a new one.
         */
        fun getInstance(settings: ServiceConfiguration?): TeraCLOUDRESTClient {
            if (_client == null) {
                _client = if (settings != null) {
                    TeraCLOUDRESTClient(settings)
                } else {
                    TeraCLOUDRESTClient()
                }
            } else if (settings != null) {
                _client?.initWithSettings(settings)
            }
            return _client!!
        }
    }
}
