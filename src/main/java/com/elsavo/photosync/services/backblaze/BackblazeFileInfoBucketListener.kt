/*
 * Second step of a file info lookup. Once the bucket ID is known, it lists the names that begin
 * with the prefix joined to the file name. BackblazeFileInfoFolderListener then picks the exact
 * name and reports whether it exists and its size.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

/**
 * This class is a listener for notification when the bucket ID lookup has terminated
 */
class BackblazeFileInfoBucketListener(val client: BackblazeRESTClient, val fullpath:String, val prefix:String, val fileName:String, val files: ArrayList<BackblazeFile>, val folders: ArrayList<BackblazeFile>, val listener: AbstractPhotoSyncTransferClient.FileInfoListener?) : BackblazeRESTClient.IB2BucketIDForNameListener {

    override fun onBucketIDResult(bucketID: String) {
        client.b2_list_file_names(fullpath, bucketID, prefix.stringByAddingPathComponent(fileName), null, files, folders, BackblazeFileInfoFolderListener(listener, fileName))
    }
}
