/*
 * After the client refreshes its access token, this listener posts a b2_list_file_names request
 * and pages through the bucket listing until the server stops returning a next file name. Files
 * and folders from earlier pages come in through the constructor. Each response copies them,
 * appends the new entries, and either starts the next page through client.b2_list_file_names with
 * the merged lists or finishes the listing. When it finishes, the files replace the shared
 * RemoteFileHelper.currentFolderContent, and the folders and files go to the listener. The
 * response is handled on OkHttp's background callback thread, so the listener is not called on the
 * caller's thread.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.services.RemoteFileHelper
import java.io.IOException
import java.net.URL
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * files and folders hold the entries gathered from earlier pages and are empty on the first page;
 * this class copies them and never changes them.
 */
internal class B2ListFileNamesRefreshListener(
    private val listener: BackblazeRESTClient.IB2ListFolderListener?,
    private val client: BackblazeRESTClient,
    private val bucketId: String,
    private val prefix: String?,
    private val startFilename: String?,
    private val files: ArrayList<BackblazeFile>,
    private val folders: ArrayList<BackblazeFile>,
    private val fullPath: String
) : BackblazeRESTClient.IB2RefreshAccessTokenListener {
    /**
     * If the token refresh fails, no request is sent and the listener only gets this failure.
     */
    override fun onRefreshAccessTokenFailure(e: Exception) {
        if (listener != null) {
            listener.onListFolderFailure(e)
        }
    }

    /**
     * Runs only after a successful refresh, so the authToken read below is the current one.
     */
    override fun onRefreshAccessTokenSuccess() {
        val urlParameters = HashMap<String, String>()

        // Construct full URL
        val url = URL(client.apiUrlForFunction("b2_list_file_names"))

        // Set headers
        val headers = HashMap<String, String>()
        headers["Authorization"] = client.authToken

        // Add URL parameters
        val b: HttpUrl.Builder = url.toHttpUrlOrNull()!!.newBuilder()
        for (key in urlParameters.keys) {
            b.addQueryParameter(key, urlParameters[key])
        }
        val fullUrl = b.build()


        // Create list file names request
        val listFolderContentRequest = B2ListFileNamesParams()
        listFolderContentRequest.bucketId = bucketId
        // The server returns at most 500 names per response, so a folder of 1,200 names takes at
        // least three round trips through this listener.
        listFolderContentRequest.maxFileCount = 500
        // The "/" delimiter is sent only together with a prefix; without a prefix the request
        // carries neither, so the bucket is listed without folder grouping.
        if (prefix != null) {
            listFolderContentRequest.prefix = prefix
            listFolderContentRequest.delimiter = "/"
        }
        // On later pages this is the nextFileName from the previous response, so the listing
        // resumes where that page stopped.
        if (startFilename != null) {
            listFolderContentRequest.startFileName = startFilename
        }

        // Perform request
        val requestBody: RequestBody = client.kotlinJSONMapper.writeValueAsString(listFolderContentRequest).toRequestBody("application/json".toMediaTypeOrNull())
        val b2 = Request.Builder()
                .url(fullUrl)
                .method("POST", requestBody)
        for ((key, value) in headers) {
            b2.addHeader(key, value)
        }
        val callback: Callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (listener != null) {
                    listener.onListFolderFailure(e)
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (response.code >= 200 && response.code <= 299) {
                    val responseData = response.body?.string()
                    if ( responseData != null ) {
                        val responseObject: B2FileNames = client.kotlinJSONMapper.readValue(responseData, B2FileNames::class.java)
                        // The new lists are copies, so each page builds on its own lists and the
                        // caller's lists stay unchanged.
                        val newFiles = ArrayList<BackblazeFile>(files)
                        val newFolders = ArrayList<BackblazeFile>(folders)
                        val resultList = responseObject.files

                        if (resultList != null) {
                            for (item in resultList) {
                                val file = BackblazeFile(item, fullPath)
                                if (file.isDirectory) {
                                    // Entries whose derived filename is empty are dropped from
                                    // both folders and files.
                                    if (file.filename.isEmpty()) continue
                                    newFolders.add(file)
                                } else {
                                    if (file.filename.isEmpty()) continue
                                    newFiles.add(file)
                                }
                            }

                            val nextFileName = responseObject.nextFileName
                            // Another page is needed: the merged lists go to a new request and
                            // this callback returns without notifying, so the listener hears once,
                            // after the last page.
                            if (nextFileName != null) {
                                // There's more files to get, run the query again
                                client.b2_list_file_names(fullPath, bucketId, prefix, nextFileName, newFiles, newFolders, listener)
                                return
                            }
                            // Only files go into the shared folder content, not folders; clearing
                            // first means it holds just this listing.
                            RemoteFileHelper.currentFolderContent.clear()
                            RemoteFileHelper.currentFolderContent.addAll(newFiles)
                            listener?.onListFolderSuccess(newFolders, newFiles)
                            return
                        }

                        // No file list in the response
                        RemoteFileHelper.currentFolderContent.clear()
                        listener?.onListFolderSuccess(ArrayList(), ArrayList())
                        return
                    }
                    // A 2xx response with no body is reported as a failure.
                    listener?.onListFolderFailure(Exception("Could not generate folder list"))
                } else {
                    val responseData = response.body?.string()
                    if ( responseData != null ) {
                        // The B2 error's code string becomes the exception message the listener
                        // sees.
                        val errorResponse: B2Error? = client.kotlinJSONMapper.readValue(responseData, B2Error::class.java)
                        if (errorResponse != null && listener != null) {
                            listener.onListFolderFailure(Exception(errorResponse.code))
                            return
                        }
                    }
                    listener?.onListFolderFailure(Exception("Error listing folder"))
                }
            }
        }
        val request = b2.build()
        // enqueue returns at once; all results reach the listener later through the callback
        // above.
        client.getRESTClient().newCall(request).enqueue(callback)
    }
}
