/*
 * Presents the account's buckets as the top level of a folder listing: each bucket becomes a
 * folder entry with path "/", and the file list is empty.
 */
package com.elsavo.photosync.services.s3

class SegmentedListBucketsListener(private val listener: S3RESTClient.IListFolderListener?): S3RESTClient.IListBucketsListener {
    override fun onListBucketsSuccess(buckets: List<Bucket>) {
        val fakeFolder: MutableList<S3File> = mutableListOf()

        for (bucket in buckets) {
            fakeFolder.add(S3File(bucket, "/"))
        }
        listener?.onListFolderSuccess(fakeFolder, mutableListOf())
    }

    override fun onListBucketsFailure(e: Exception) {
        listener?.onListFolderFailure(e)
    }
}
