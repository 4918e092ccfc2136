/*
 * Handles the reply to a createfolder request by parsing the JSON body as RESlistfolder and
 * reporting to the CreateFolderListener. A result of 0 with a readable folder id is a success with
 * exists=false. A nonzero result is reported with that code and the client's error text. Anything
 * else reaches the generic failure with status -1.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.photosync.PhotoSyncApp

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.apache.log4j.Logger

internal class CreateFolderResponseCallback(private val listener: PCloudRESTClient.CreateFolderListener?, private val client: PCloudRESTClient): Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(PCloudRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot create folder"))
        listener?.onCreateFolderFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Cannot create folder"))
    }

    override fun onResponse(call: Call, response: Response) {
        response.body?.also {
            // An IOException while reading or parsing gives null, so control falls through to the
            // generic failure instead of throwing.
            val slistfolder = try { client.kotlinJSONMapper.readValue(it.string(), RESlistfolder::class.java) } catch (e: IOException) { null }
            slistfolder?.result?.toInt()?.also { result ->
                if (result == 0) {
                    slistfolder.metadata?.folderid?.toLong()?.also { folderid ->
                        if (listener != null) {
                            listener.onCreateFolderSuccess(folderid.toString(), false)
                        }
                        // Returning here skips the trailing generic failure, so the listener never
                        // gets both a success and a failure.
                        return
                    }
                }
                else {
                    listener?.onCreateFolderFailure(result, client.pCloudErrorText(result))
                    return

                }
            }
        }
        // Reached when the body, result or folder id is missing or unreadable; reports status -1.
        listener?.onCreateFolderFailure(-1, "Error listing folder")
    }
}
