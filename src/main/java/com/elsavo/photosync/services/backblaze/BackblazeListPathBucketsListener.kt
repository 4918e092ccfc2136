package com.elsavo.photosync.services.backblaze

// helper class to contain both the listener (passed in) and the fullpath (also passed in) to complete the request to list all the folders in a bucket
internal class BackblazeListPathBucketsListener(val listener: BackblazeRESTClient.IB2ListFolderListener?, val fullpath:String) : BackblazeRESTClient.IB2ListBucketsListener {

    /**
     * A bucket listing failure is reported to the caller as a folder listing failure.
     */
    override fun onListBucketsFailure(e: Exception) {
        if (listener != null) {
            listener?.onListFolderFailure(e)
        }
    }

    override fun onListBucketsSuccess(buckets: List<B2Bucket>) {
        val files = ArrayList<BackblazeFile>()
        val folders = ArrayList<BackblazeFile>()
        // Each bucket becomes a folder entry under fullpath; the files list stays empty at bucket
        // level.
        for (bucket in buckets) {
            folders.add(BackblazeFile(bucket, fullpath))
        }

        if (listener != null) {
            listener?.onListFolderSuccess(folders, files)
        }
    }
}
