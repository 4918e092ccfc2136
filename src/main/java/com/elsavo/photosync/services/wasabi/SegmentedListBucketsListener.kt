/*
 * Presents the account's buckets as the top level of a folder listing. Each bucket becomes a
 * WasabiFile at path "/", and the buckets are passed on as folders with an empty file list.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.services.s3.Bucket

class SegmentedListBucketsListener(private val listener: WasabiRESTClient.IListFolderListener?) : WasabiRESTClient.IListBucketsListener {
    override fun onListBucketsSuccess(buckets: List<Bucket>) {
        val wasabiFiles = mutableListOf<WasabiFile>()
        for (bucket in buckets) {
            wasabiFiles.add(WasabiFile(bucket, "/"))
        }
        listener?.onListFolderSuccess(wasabiFiles, mutableListOf())
    }

    override fun onListBucketsFailure(e: Exception) {
        listener?.onListFolderFailure(e)
    }
}
