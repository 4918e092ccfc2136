/*
 * Bridges a bucket-ID lookup to a file listing: once the bucket ID arrives it lists the folder
 * through the client, replaces the shared RemoteFileHelper.currentFolderContent with the listed
 * files and forwards the outcome to the optional listener.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.services.RemoteFileHelper
import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2BucketIDForNameListener
import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2ListFolderListener

class ListRequestBucketIdListener
    (private val client: BackblazeRESTClient,
     private val fullpath: String,
     private val prefix: String,
     private val listener: IB2ListFolderListener?
) : IB2BucketIDForNameListener {


    override fun onBucketIDResult(bucketID: String) {
        // An empty bucket ID counts as a lookup failure, so no listing is started.
        if (bucketID.length > 0) {
            client.b2_list_file_names(fullpath, bucketID, prefix, null, ArrayList(), ArrayList<BackblazeFile>(),
                object :IB2ListFolderListener {
                    override fun onListFolderFailure(e: java.lang.Exception) {
                        listener?.onListFolderFailure(e)
                    }

                    override fun onListFolderSuccess(folders: List<BackblazeFile>, files: List<BackblazeFile>) {
                        // Clearing first leaves the shared list holding only this listing's files;
                        // folders are not stored in it.
                        RemoteFileHelper.currentFolderContent.clear()
                        RemoteFileHelper.currentFolderContent.addAll(files)
                        listener?.onListFolderSuccess(folders, files)
                    }
                })
        } else {
            listener?.onListFolderFailure(Exception("Could not get bucket ID for name"))
        }
    }
}
