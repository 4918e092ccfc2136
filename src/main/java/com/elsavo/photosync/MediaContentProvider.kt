package com.elsavo.photosync

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Read-only provider through which the viewers hand local media to other apps (share, open with, video players)
 * (authority com.elsavo.photosync.contentprovider): content://com.elsavo.photosync.contentprovider/<MediaStore id or
 * file path>?mimetype=<type>.
 */
class MediaContentProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        return true
    }

    private fun fileFor(uri: Uri): File? {
        val segment = uri.lastPathSegment ?: return null
        val path = if (segment.toLongOrNull() != null) VisualMediaStore.getMediaFileWithIdOrUri(segment)?.filePath else segment
        return path?.let { File(it) }?.takeIf { it.isFile }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val file = fileFor(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? {
        return uri.getQueryParameter("mimetype")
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
