package com.elsavo.photosync.coil

import android.net.Uri
import coil.map.Mapper
import coil.request.Options
import com.elsavo.photosync.media.MediaFile
import java.io.File

/**
 * Lets Coil load a MediaFile: its content URI, or its file path when it has no URI.
 */
class MediaFileMapper : Mapper<MediaFile, Uri> {
    override fun map(data: MediaFile, options: Options): Uri? {
        data.uri?.let { return it }
        return data.filePath?.let { Uri.fromFile(File(it)) }
    }
}
