package com.elsavo.photosync.data

import android.content.Context
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.util.FileUtil
import io.objectbox.BoxStore
import java.io.File

object ObjectBox {

    /**
     * Set only by init; reading it before init throws UninitializedPropertyAccessException.
     */
    lateinit var boxStore: BoxStore
        private set

    fun init(context: Context) {
        try {
            // Both catch branches erase the database and build again, so stored data is lost on
            // any failure.
            boxStore = MyObjectBox.builder()
                .androidContext(context.applicationContext)
                .noReaderThreadLocals()
                .build()
        } catch (e: IllegalStateException) {
            // The database could not be opened: delete it and create a new one.
            // Stored data is lost, but the app keeps working.
            eraseDatabase()

            // If this second build also fails, the exception leaves init uncaught.
            boxStore = MyObjectBox.builder()
                .androidContext(context.applicationContext)
                .noReaderThreadLocals()
                .build()
        } catch (e: Exception) {
            // Any other failure: delete the database and create a new one as well.
            eraseDatabase()

            boxStore = MyObjectBox.builder()
                .androidContext(context.applicationContext)
                .noReaderThreadLocals()
                .build()
        }
    }

    /**
     * Deletes the objectbox folder under filesDir; failures are ignored so init can still retry
     * the build.
     */
    fun eraseDatabase() {
        try {
            val dir = PhotoSyncApp.application.filesDir.absolutePath.stringByAddingPathComponent("objectbox")
            FileUtil.deleteDir(File(dir))
        } catch (e: Exception) {
            // Ignore..
        }
    }
}
