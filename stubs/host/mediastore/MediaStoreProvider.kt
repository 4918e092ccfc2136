/*
 * Stand-in for Android's media provider (authority "media"), which is the host's part and which Robolectric does not
 * have. Like the real one it keeps the media table in SQLite and answers the app's MediaStore queries (files, images,
 * video) with SQL over that table; rows are added with insert(), from real files on disk. Used by the app's start
 * command and its tests: Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY).
 */
package host.mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Files.FileColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale

/**
 * Keeps media rows in one SQLite table and serves query, insert, update, delete and openFile on
 * it, each filtered by the URI's volume, media type and trailing id, leaving out trashed rows, and
 * notifying the resolver after every write.
 */
class MediaStoreProvider : ContentProvider() {

    private lateinit var helper: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        // With a null name the database lives only in memory, so rows last only as long as this
        // provider, unlike Android's, which keeps its database on disk.
        helper = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, " +
                        "title TEXT, _size INTEGER, mime_type TEXT, media_type INTEGER, bucket_id INTEGER, " +
                        "bucket_display_name TEXT, relative_path TEXT, width INTEGER, height INTEGER, " +
                        "orientation INTEGER DEFAULT 0, duration INTEGER, date_added INTEGER, datetaken INTEGER, " +
                        "date_modified INTEGER, is_favorite INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0, " +
                        "volume_name TEXT DEFAULT 'external_primary')"
                )
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        return true
    }

    /** The media type that a URI's path names: content://media/<volume>/(images|video|audio)/media or .../file. */
    private fun mediaType(uri: Uri): Int? = when (uri.pathSegments.getOrNull(1)) {
        "images" -> FileColumns.MEDIA_TYPE_IMAGE
        "video" -> FileColumns.MEDIA_TYPE_VIDEO
        "audio" -> FileColumns.MEDIA_TYPE_AUDIO
        else -> null
    }

    private fun isInternal(uri: Uri) = uri.pathSegments.firstOrNull() == "internal"

    private fun builder(uri: Uri): SQLiteQueryBuilder {
        val builder = SQLiteQueryBuilder()
        builder.tables = "files"
        val where = mutableListOf<String>()
        // The internal volume always lists nothing here, while Android's holds the system's own
        // media.
        if (isInternal(uri)) where.add("0")
        // trashed items stay on disk but leave every listing, as with the real provider's default
        where.add("is_trashed=0")
        mediaType(uri)?.let { where.add("media_type=$it") }
        uri.lastPathSegment?.toLongOrNull()?.let { where.add("_id=$it") }
        if (where.isNotEmpty()) builder.appendWhere(where.joinToString(" AND "))
        return builder
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val cursor = builder(uri).query(helper.readableDatabase, projection, selection, selectionArgs, null, null, sortOrder)
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    /**
     * Answers the first matching row's MIME type even for a collection URI, where Android answers
     * a directory type.
     */
    override fun getType(uri: Uri): String? =
        query(uri, arrayOf(FileColumns.MIME_TYPE), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    /** Adds a row for the file that DATA names, filling in what the real provider reads from the file itself. */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val row = ContentValues(values ?: ContentValues())
        // Without DATA nothing is inserted and null is returned; Android instead makes the file's
        // path from the display name and relative path.
        val path = row.getAsString(FileColumns.DATA) ?: return null
        val file = File(path)
        val extension = file.extension.lowercase(Locale.ROOT)
        val mime = row.getAsString(FileColumns.MIME_TYPE)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: when (extension) { "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "mp4" -> "video/mp4"; else -> "application/octet-stream" }
        val type = mediaType(uri) ?: when {
            mime.startsWith("image/") -> FileColumns.MEDIA_TYPE_IMAGE
            mime.startsWith("video/") -> FileColumns.MEDIA_TYPE_VIDEO
            mime.startsWith("audio/") -> FileColumns.MEDIA_TYPE_AUDIO
            else -> FileColumns.MEDIA_TYPE_NONE
        }
        val parent = file.parentFile
        val modified = file.lastModified()
        fun default(key: String, value: Any?) {
            if (!row.containsKey(key)) when (value) {
                is String -> row.put(key, value)
                is Int -> row.put(key, value)
                is Long -> row.put(key, value)
                null -> row.putNull(key)
            }
        }
        default(FileColumns.DISPLAY_NAME, file.name)
        default(FileColumns.TITLE, file.nameWithoutExtension)
        default(FileColumns.SIZE, file.length())
        default(FileColumns.MIME_TYPE, mime)
        default(FileColumns.MEDIA_TYPE, type)
        // the real provider's bucket id: the hash of the lower-cased folder path
        default(FileColumns.BUCKET_ID, parent?.absolutePath?.lowercase(Locale.ROOT)?.hashCode()?.toLong())
        default(FileColumns.BUCKET_DISPLAY_NAME, parent?.name)
        // Only the folder's own name, unlike Android's path from the volume root.
        default(FileColumns.RELATIVE_PATH, parent?.name?.let { "$it/" })
        default(FileColumns.DATE_ADDED, modified / 1000)
        default(FileColumns.DATE_MODIFIED, modified / 1000)
        default(FileColumns.DATE_TAKEN, modified)
        if (type == FileColumns.MEDIA_TYPE_IMAGE) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            default(FileColumns.WIDTH, bounds.outWidth)
            default(FileColumns.HEIGHT, bounds.outHeight)
        }
        val id = helper.writableDatabase.insert("files", null, row)
        if (id < 0) return null
        val itemUri = ContentUris.withAppendedId(uri, id)
        context!!.contentResolver.notifyChange(itemUri, null)
        return itemUri
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val ids = ids(uri, selection, selectionArgs)
        if (ids.isEmpty()) return 0
        val count = helper.writableDatabase.update("files", values, "_id IN (${ids.joinToString(",")})", null)
        context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    /** Deletes the rows and, as the real provider does, their files. */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val ids = ids(uri, selection, selectionArgs)
        if (ids.isEmpty()) return 0
        query(uri, arrayOf(FileColumns.DATA), "_id IN (${ids.joinToString(",")})", null, null).use {
            while (it.moveToNext()) it.getString(0)?.let { path -> File(path).delete() }
        }
        val count = helper.writableDatabase.delete("files", "_id IN (${ids.joinToString(",")})", null)
        context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    private fun ids(uri: Uri, selection: String?, selectionArgs: Array<String>?): List<Long> =
        query(uri, arrayOf(FileColumns._ID), selection, selectionArgs, null).use {
            val ids = mutableListOf<Long>()
            while (it.moveToNext()) ids.add(it.getLong(0))
            ids
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val path = query(uri, arrayOf(FileColumns.DATA), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
            ?: return null
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }
}
