/*
 * Stand-in for Android's external storage documents provider (authority "com.android.externalstorage.documents"),
 * the host's part behind the Storage Access Framework, which Robolectric does not have. It serves storage volumes
 * (an SD card or USB drive) as document trees, each backed by a folder on this machine: document ids are
 * "<volume uuid>:<path in the volume>" as on a device. It answers the documents contract's calls as they reach a
 * provider: queries of a document and of a folder's children, createDocument and deleteDocument calls, and opening
 * files. (A plain ContentProvider: Robolectric's content resolver hands queries to the provider's pre-Android-O query
 * method, which the framework's DocumentsProvider refuses.) A test registers a volume with mount().
 */
package host.externalstorage

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

class ExternalStorageProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"

        /** The mounted volumes: uuid to the folder that holds the volume's files. */
        val volumes = LinkedHashMap<String, File>()

        fun mount(uuid: String, folder: File) {
            volumes[uuid] = folder.apply { mkdirs() }
        }

        /** The provider info that a device's package manager has for the real provider. */
        fun info() = ProviderInfo().apply {
            authority = AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
            writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
        }

        private val DOCUMENT_COLUMNS = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE)
    }

    override fun onCreate() = true

    private fun fileFor(documentId: String): File {
        val uuid = documentId.substringBefore(':')
        val root = volumes[uuid] ?: throw FileNotFoundException("No volume $uuid")
        val path = documentId.substringAfter(':', "").trim('/')
        return if (path.isEmpty()) root else File(root, path)
    }

    private fun idFor(file: File): String {
        for ((uuid, root) in volumes) {
            if (file == root) return "$uuid:"
            if (file.path.startsWith(root.path + "/")) return "$uuid:" + file.path.substring(root.path.length + 1)
        }
        throw FileNotFoundException("Not on a volume: $file")
    }

    private fun mimeOf(file: File) = if (file.isDirectory) Document.MIME_TYPE_DIR
        else MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"

    private fun row(file: File): Map<String, Any> {
        var flags = Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_RENAME
        if (file.isDirectory) flags = flags or Document.FLAG_DIR_SUPPORTS_CREATE
        return mapOf(Document.COLUMN_DOCUMENT_ID to idFor(file), Document.COLUMN_MIME_TYPE to mimeOf(file),
            Document.COLUMN_DISPLAY_NAME to file.name, Document.COLUMN_LAST_MODIFIED to file.lastModified(),
            Document.COLUMN_FLAGS to flags, Document.COLUMN_SIZE to file.length())
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
                       sortOrder: String?): Cursor? {
        val segments = uri.pathSegments
        val documentId = DocumentsContract.getDocumentId(uri)
        val cursor = MatrixCursor(projection ?: DOCUMENT_COLUMNS)
        val file = fileFor(documentId)
        if (!file.exists()) return cursor
        val files = if (segments.last() == "children") file.listFiles()?.sortedBy { it.name } ?: emptyList() else listOf(file)
        for (f in files) {
            val values = row(f)
            cursor.addRow(cursor.columnNames.map { values[it] })
        }
        return cursor
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        @Suppress("DEPRECATION")
        val uri = extras?.getParcelable<Uri>("uri") ?: return super.call(method, arg, extras)
        val documentId = DocumentsContract.getDocumentId(uri)
        return when (method) {
            "android:createDocument" -> {
                val parent = fileFor(documentId)
                val name = extras.getString(Document.COLUMN_DISPLAY_NAME) ?: throw FileNotFoundException("no name")
                var file = File(parent, name)
                var n = 1
                while (file.exists()) file = File(parent, "${name.substringBeforeLast('.')} (${n++})" +
                    (if (name.contains('.')) "." + name.substringAfterLast('.') else ""))
                if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) file.mkdirs() else file.createNewFile()
                val created = if (DocumentsContract.isTreeUri(uri)) DocumentsContract.buildDocumentUriUsingTree(uri, idFor(file))
                    else DocumentsContract.buildDocumentUri(AUTHORITY, idFor(file))
                Bundle().apply { putParcelable("uri", created) }
            }
            "android:deleteDocument" -> {
                if (!fileFor(documentId).deleteRecursively()) throw FileNotFoundException(documentId)
                Bundle()
            }
            else -> super.call(method, arg, extras)
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileFor(DocumentsContract.getDocumentId(uri))
        if (mode.contains('w') && !file.exists()) file.createNewFile()
        if (mode.contains('w') && mode.contains('t')) file.writeBytes(ByteArray(0))
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = runCatching { mimeOf(fileFor(DocumentsContract.getDocumentId(uri))) }.getOrNull()

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (fileFor(DocumentsContract.getDocumentId(uri)).deleteRecursively()) 1 else 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
