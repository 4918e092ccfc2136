/*
 * Handles each follow-up page of a paginated Dropbox folder listing. Each page's non-hidden
 * entries are appended to the shared files list. While the response reports has_more, the next
 * page is requested with the returned cursor through dropboxClient.loadDirectoryContinue, passing
 * the same list and listener so the pages chain. Whenever the chain stops (last page, network
 * error, non-2xx, error_summary or parse failure), RemoteFileHelper.currentFolderContent is
 * replaced with the collected list and the listener receives onLoadDirectorySuccess with it.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteFileHelper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * files already holds the entries of earlier pages and is extended in place.
 */
class LoadDirectoryContinueCallback(private val files: ArrayList<RemoteFile>,
                                    private val listener: DropboxRESTClient.LoadDirectoryListener?,
                                    private val dropboxClient: DropboxRESTClient)
    : Callback
{
    override fun onFailure(call: Call, e: IOException)
    {
        Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot load directory (loadDirectoryContinue): "))

        // Clearing before addAll leaves currentFolderContent holding exactly the collected
        // entries.
        RemoteFileHelper.currentFolderContent.clear()
        RemoteFileHelper.currentFolderContent.addAll(files)
        if (listener != null)
            listener.onLoadDirectorySuccess(files)
    }

    override fun onResponse(call: Call, response: Response)
    {
        if (response.isSuccessful)
        {
            try
            {
                val body = response.body!!
                val responseString: String = body.string()
                val resultJSON = JSONObject(responseString)
                // A 2xx body that carries a non-empty error_summary ends the listing with what was
                // collected so far.
                if (resultJSON.optString("error_summary", "").length > 0)
                {
                    Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + resultJSON.optString("error_summary"))
                    RemoteFileHelper.currentFolderContent.clear()
                    RemoteFileHelper.currentFolderContent.addAll(files)
                    if (listener != null)
                        listener.onLoadDirectorySuccess(files)
                    response.close()
                    return
                }
                // The body has already been read into responseString, so the rest works on the
                // parsed JSON alone.
                response.close()

                val entries = resultJSON.optJSONArray("entries")
                Logger.getLogger(DropboxRESTClient.TAG).debug(PhotoSyncApp.getLogInfo() + "loadDirectoryContinue: found " + entries?.length() + " entries")
                if (entries != null)
                {
                    val len = entries.length()
                    for (i in 0 until len)
                    {
                        val entry = entries.optJSONObject(i)
                        // Array elements that are not JSON objects are skipped.
                        if (entry != null)
                        {
                            // The tier is read from the "pref-uid" preference for each entry, with
                            // "" when it is unset.
                            val tier = dropboxClient.getStringPreference("pref-uid") ?: ""
                            val entryFile = DropboxFile(entry, tier)
                            // Hidden entries reach neither files nor currentFolderContent.
                            if (entryFile.isHidden() == false)
                                files.add(entryFile)
                        }
                    }
                }

                // A missing has_more counts as false, so that page becomes the last one.
                val has_more = resultJSON.optBoolean("has_more", false)
                if (has_more)
                {
                    val cursor = resultJSON.optString("cursor", "")
                    // This callback publishes nothing now; publishing happens in the callback of
                    // the final page.
                    dropboxClient.loadDirectoryContinue(cursor, files, listener)
                }
                else
                {
                    RemoteFileHelper.currentFolderContent.clear()
                    RemoteFileHelper.currentFolderContent.addAll(files)
                    if (listener != null)
                        listener.onLoadDirectorySuccess(files)
                }
            }
            catch (e: JSONException)
            {
                // An unparseable response ends the listing, and the entries already collected are
                // published.
                Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot parse directory (loadDirectoryContinue): "))
                // The parse can fail before the close above, so the response is closed here too.
                response.close()
                RemoteFileHelper.currentFolderContent.clear()
                RemoteFileHelper.currentFolderContent.addAll(files)
                if (listener != null)
                    listener.onLoadDirectorySuccess(files)
            }
        }
        else
        {
            val message = "Cannot load directory: " + response.message
            Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + "loadDirectoryContinue: " + response.message + ", root id = " + dropboxClient.rootNameSpaceId())
            response.close()

            // A non-2xx reply is still reported through onLoadDirectorySuccess, carrying the
            // entries gathered before it.
            RemoteFileHelper.currentFolderContent.clear()
            RemoteFileHelper.currentFolderContent.addAll(files)
            if (listener != null)
                listener.onLoadDirectorySuccess(files)
        }
    }
}
