/*
 * Handles one page of a ListObjectsV2 listing and drives paging until the listing ends. Each
 * page's objects and common prefixes are sorted into the shared folders and files lists. These
 * lists keep growing across pages because the next request goes through the client with the same
 * lists and the continuation token. Only after the final page is the file list copied into
 * RemoteFileHelper.currentFolderContent and the listener told of success, while a failure on any
 * page is reported straight away.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.services.RemoteFileHelper
import com.elsavo.photosync.services.s3.S3XMLParser
import java.io.IOException
import kotlin.Pair
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * files and folders are accumulators shared across page requests, and fullPath is read through its
 * element each time it is used.
 */
class SegmentedListObjectsCallback(
    private val listener: WasabiRESTClient.IListFolderListener?,
    private val files: MutableList<WasabiFile>,
    private val folders: MutableList<WasabiFile>,
    private val bucketAndPrefix: Pair<String, String>,
    private val fullPath: Ref.ObjectRef<String>,
    private val client: WasabiRESTClient,
    private val path: String
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onListFolderFailure(e)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.code in 200..299) {
            response.body?.let { responseBody ->
                val result = S3XMLParser.parseListObjectsV2Result(responseBody.string())

                // Process contents
                result.contents.forEach { item ->
                    if (item.key?.equals(bucketAndPrefix.second) == false) {
                        val wasabiFile = WasabiFile(item, fullPath.element)
                        val isDirectory = wasabiFile.isDirectory
                        if (isDirectory) {
                            folders.add(wasabiFile)
                        } else if (wasabiFile.isImage() || wasabiFile.isVideo()) {
                            files.add(wasabiFile)
                        }
                    }
                }

                // Process common prefixes (folders)
                result.commonPrefixes.forEach { commonPrefix ->
                    val wasabiFile = WasabiFile(commonPrefix, fullPath.element)
                    folders.add(wasabiFile)
                }

                // Check if there are more results
                if (result.isTruncated == true) {
                    val nextToken = result.nextContinuationToken
                    if (nextToken != null) {
                        // The follow-up request reuses the same folders and files lists, so
                        // results from earlier pages are kept. Returning here prevents a success
                        // call before the last page arrives.
                        client.segmentedlistRequestForPath(path, folders, files, nextToken, listener)
                        return
                    }
                }

                // The shared current-folder content is replaced, not appended to, and holds only
                // media files, not folders.
                RemoteFileHelper.currentFolderContent.clear()
                RemoteFileHelper.currentFolderContent.addAll(files)

                listener?.onListFolderSuccess(folders, files)
            }
            return
        }

        response.body?.let { responseBody ->
            val responseString = responseBody.string()
            val error = try { S3XMLParser.parseError(responseString) } catch (e: IOException) { null }
            if (error != null) {
                listener?.onListFolderFailure(Exception(error.message))
            } else {
                listener?.onListFolderFailure(Exception("Error listing folder"))
            }
        }
    }
}
