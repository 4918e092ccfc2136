/*
 * Turns a finished download into a bitmap for a progressive image listener. The bitmap is decoded
 * from tempfile, not from the thumb argument. tempfile is deleted before the listener hears the
 * result, whether decoding worked or not.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File

class ProgressiveImageDownloadFileListener(
    private val tempfile: File,
    private val listener: AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener
) : AbstractPhotoSyncTransferClient.ThumbnailFileListener
{
    override fun onThumbnailSuccess(thumb: File)
    {
        val bmp = BitmapUtil.fromFile(tempfile)
        tempfile.delete()
        if (bmp != null)
            listener.onSuccess(bmp)
        else
            listener.onFailure(-1, "Cannot decode file to bitmap");
    }

    override fun onThumbnailFailure(statusCode: Int, statusText: String)
    {
        listener.onFailure(statusCode, statusText)
    }
}
