/*
 * Adapts the app's MediaFile and RemoteFile types to Glide. Glide asks handles whether a model
 * fits, and buildLoadData returns a cache key and a Fetcher. The Fetcher opens the thumbnail
 * stream in loadData and closes it in cleanup. Factory creates a new loader on each build call.
 */
package com.elsavo.photosync.glide

import android.util.Size
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import java.io.IOException
import java.io.InputStream

/**
 * Loads a MediaFile or a RemoteFile through its asThumbnailInputStream at the requested size. A
 * remote file is keyed by its unique identifier, so its thumbnail can come from Glide's disk
 * cache.
 */
class ThumbnailModelLoader<T : Any> : ModelLoader<T, InputStream> {

    override fun buildLoadData(model: T, width: Int, height: Int, options: Options): ModelLoader.LoadData<InputStream> {
        // A local file by its media store id (else URI or path): its toString, the disk cache's key, is its title only.
        val key = if (model is RemoteFile) model.getUniqueIdentifier() else if (model is MediaFile) model.getSelectionIdentifier() else model
        // ObjectKey compares by the key's equals and hashCode, so two remote files with the same
        // unique identifier share one cache entry.
        return ModelLoader.LoadData(ObjectKey(key), Fetcher(model, width, height))
    }

    override fun handles(model: T): Boolean {
        return model is MediaFile || model is RemoteFile
    }

    private class Fetcher<T : Any>(private val model: T, private val width: Int, private val height: Int) : DataFetcher<InputStream> {
        /**
         * Kept in a field so that cleanup, which Glide calls when the load ends, can close the
         * stream that loadData opened.
         */
        private var stream: InputStream? = null

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            try {
                // Glide may ask for a width or height of 0 or a negative marker such as its
                // original-size value; each is raised to 1, so (0, 300) becomes 1 by 300.
                val size = Size(Math.max(width, 1), Math.max(height, 1))
                stream = when (model) {
                    is MediaFile -> model.asThumbnailInputStream(size)
                    is RemoteFile -> model.asThumbnailInputStream(size)
                    else -> null
                }
                val result = stream
                if (result != null) {
                    callback.onDataReady(result)
                } else {
                    // A null stream from the model counts as a failure, with the model's toString
                    // in the message.
                    callback.onLoadFailed(IOException("No thumbnail for $model"))
                }
            } catch (e: Exception) {
                // Any exception from opening the stream is reported through the callback instead
                // of being thrown out of loadData.
                callback.onLoadFailed(e)
            }
        }

        override fun cleanup() {
            try {
                stream?.close()
            } catch (_: IOException) {
            }
        }

        /**
         * loadData does all its work before returning, so there is no running load here to stop.
         */
        override fun cancel() {}

        override fun getDataClass(): Class<InputStream> {
            return InputStream::class.java
        }

        override fun getDataSource(): DataSource {
            return if (model is RemoteFile) DataSource.REMOTE else DataSource.LOCAL
        }
    }

    class Factory<T : Any> : ModelLoaderFactory<T, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<T, InputStream> {
            return ThumbnailModelLoader()
        }

        override fun teardown() {}
    }
}
