/*
 * Turns a bucket listing into a bucket-ID answer. Only the first bucket's ID is reported and
 * cached in client.idForBucketName under bucketName. An empty list or a failure reports an empty
 * string and caches nothing.
 */
package com.elsavo.photosync.services.backblaze

class BucketIdListBucketsListener(private val listener: BackblazeRESTClient.IB2BucketIDForNameListener, private val client: BackblazeRESTClient, private val bucketName: String) : BackblazeRESTClient.IB2ListBucketsListener
{
    override fun onListBucketsSuccess(buckets: List<B2Bucket>) {
        if (buckets.size > 0) {
            listener.onBucketIDResult(buckets.get(0).bucketId!!)
            client.idForBucketName.put(bucketName, buckets.get(0).bucketId!!)
        } else {
            listener.onBucketIDResult("")
        }
    }

    override fun onListBucketsFailure(e: Exception) {
        listener.onBucketIDResult("")
    }

}
