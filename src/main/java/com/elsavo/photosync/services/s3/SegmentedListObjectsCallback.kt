/*
 * Handles one page of an object listing for a folder and accumulates the results across pages.
 * Keys become files or folders and common prefixes become folders, all added to lists passed in by
 * the caller. While the listing is truncated and a continuation token is given, the same lists are
 * handed to the client to fetch the next page, and only the final page publishes the files to
 * RemoteFileHelper and notifies the listener.
 */
package com.elsavo.photosync.services.s3

import com.elsavo.photosync.services.RemoteFileHelper

import java.io.IOException

import kotlin.jvm.internal.Ref

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SegmentedListObjectsCallback(private val listener: S3RESTClient.IListFolderListener?, private val files: MutableList<S3File>, private val folders: MutableList<S3File>, private val bucketAndPrefix: Pair<String, String>, private val fullPath: Ref.ObjectRef<String>, private val client: S3RESTClient, private val path: String) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onListFolderFailure(e)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.code in 200..299) {
            response.body?.let { body ->
                val xml = body.string()
                val listObjectsOutput = S3XMLParser.parseListObjectsV2Result(xml)
                for (contentObject in listObjectsOutput.contents) {
                    contentObject.key?.let { key ->
                        if (key != bucketAndPrefix.second) {
                            val file = S3File(contentObject, fullPath.element)
                            if (file.isDirectory) {
                                folders.add(file)
                            } else {
                                files.add(file)
                            }
                        }
                    }
                }
                for (commonPrefix in listObjectsOutput.commonPrefixes) {
                    folders.add(S3File(commonPrefix, fullPath.element))
                }
                listObjectsOutput.isTruncated?.let { truncated ->
                    if (truncated) {
                        // Further pages reuse these lists, so a listing of 1000 then 200 keys
                        // reaches the listener once with 1200 entries; a truncated page without a
                        // token ends the listing here.
                        listObjectsOutput.nextContinuationToken?.let { continuationToken ->
                            client.segmentedlistRequestForPath(path, folders, files, continuationToken, listener)
                            return
                        }
                    }
                }
                RemoteFileHelper.currentFolderContent.clear()
                RemoteFileHelper.currentFolderContent.addAll(files)
                listener?.onListFolderSuccess(folders, files)
            }
        } else  {
            response.body?.let { body ->
                val error = try { S3XMLParser.parseError(body.string()) } catch (e: IOException) { null }
                error?.let {
                    listener?.onListFolderFailure(java.lang.Exception(it.message))
                    return
                }
                listener?.onListFolderFailure(java.lang.Exception("Error listing folder"))
            }
        }
    }
}
