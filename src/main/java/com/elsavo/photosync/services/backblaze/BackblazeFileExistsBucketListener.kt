/*
 * Second step of the exists check. When the bucket ID arrives, it lists the names that begin with
 * the prefix joined to the file name. BackblazeFileExistsFolderListener then looks for the exact
 * name and compares its size with the expected one.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.services.s3.S3RESTClient

/**
 * This class is a listener for notification when the bucket ID lookup has terminated
 */
class BackblazeFileExistsBucketListener(val client: BackblazeRESTClient, val fullpath:String, val prefix:String, val filename:String, val files: ArrayList<BackblazeFile>, val folders: ArrayList<BackblazeFile>, val listener: S3RESTClient.IFileExistsListener?, val size:Long) : BackblazeRESTClient.IB2BucketIDForNameListener {

    override fun onBucketIDResult(bucketID: String) {
        // The listing prefix can match longer names too, so the exact match is left to the folder
        // listener.
        client.b2_list_file_names(fullpath, bucketID, prefix.stringByAddingPathComponent(filename), null, files, folders, BackblazeFileExistsFolderListener(listener, filename, size))
    }
}
