package com.elsavo.photosync

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.elsavo.photosync.administration.TemporaryDataManager
import java.io.File
import java.io.FileNotFoundException

/**
 * Read-only provider for sharing files of the app's temporary folder by their name (authority
 * com.elsavo.photosync.settingsprovider), such as exported settings:
 * content://com.elsavo.photosync.settingsprovider/<file name>.
 */
class TemporaryFileProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        return true
    }

    private fun fileFor(uri: Uri): File? {
        val name = uri.lastPathSegment ?: return null
        // Only plain names: nothing outside the temporary folder.
        if (name.contains('/') || name == "." || name == "..") {
            return null
        }
        val file = TemporaryDataManager.getTemporaryFile("", name, "") ?: return null
        return if (file.isFile) file else null
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val file = fileFor(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? {
        return if (fileFor(uri) != null) "application/octet-stream" else null
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val file = fileFor(uri) ?: return null
        val cursor = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
        cursor.addRow(arrayOf<Any>(file.name, file.length()))
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException("Read-only provider")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException("Read-only provider")
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException("Read-only provider")
    }
}
