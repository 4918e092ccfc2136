package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2BucketIDForNameListener

/**
 * Listener class for handling 'create folder' request. Once a success callback is returned for bucket id, the create folder is created using the bucket id result.
 */
class CreateFolderBucketIdListener(
    private var client: BackblazeRESTClient, private var listener: BackblazeRESTClient.IB2CreateFolderListener?,
    private var prefix: String,
    private var foldername: String?
) : IB2BucketIDForNameListener {
    /**
     * An empty bucket ID is the failure signal. Only a non-empty ID goes on to request an upload
     * URL for the placeholder file.
     */
    override fun onBucketIDResult(bucketID: String) {
        if (bucketID.isNotEmpty()) {
            client.b2_get_upload_url(
                bucketID,
                CreateFolderUploadUrlListener(
                    listener, prefix, foldername, client
                )
            )
        } else {
            listener?.onCreateFolderFailure(Exception("Could not get bucket ID for name"))
        }
    }
}
