/*
 * Stores a camera photo or video record in ObjectBox. Deleting it removes both the file at
 * fullpath and the stored record. mediaType holds MEDIATYPE_PHOTO (0) or MEDIATYPE_VIDEO (1).
 */
package com.elsavo.photosync.data

import java.io.File
import java.util.Date

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import org.apache.log4j.Logger

@Entity
data class CameraRecording(@Id var id: Long = 0,
                           var fullpath : String = "",
                           var mediaType : Long = MEDIATYPE_PHOTO,
                           var created : Date = Date(0)) {

    fun save() : Long {
        // ObjectBox put inserts the record when id is 0 and returns its new id; otherwise it
        // updates the existing record.
        return ObjectBox.boxStore.boxFor(CameraRecording::class.java).put(this)
    }

    fun delete() : Boolean {
        val f = File(fullpath)
        val deleteResult = f.delete()
        if (deleteResult){
            // Any mediaType other than MEDIATYPE_PHOTO is logged as video, so a value such as 2
            // reads as video.
            Logger.getLogger("CameraRecording").debug("Delete internal camera " + (if (mediaType != MEDIATYPE_PHOTO) "video" else "photo") + " " + fullpath)
        }else{
            Logger.getLogger("CameraRecording").error("Could not delete internal camera " + (if (mediaType != MEDIATYPE_PHOTO) "video" else "photo") + " " + fullpath)
        }
        // The record is removed even if the file deletion failed, so the returned Boolean reflects
        // only the database removal.
        return ObjectBox.boxStore.boxFor(CameraRecording::class.java).remove(this)
    }

    companion object {
        val MEDIATYPE_PHOTO = 0L
        val MEDIATYPE_VIDEO = 1L
    }
}
