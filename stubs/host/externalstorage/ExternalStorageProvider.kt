/*
 * Stand-in for Android's external storage documents provider (authority "com.android.externalstorage.documents"),
 * the host's part behind the Storage Access Framework, which Robolectric does not have. It serves storage volumes
 * (an SD card or USB drive) as document trees, each backed by a folder on this machine: document ids are
 * "<volume uuid>:<path in the volume>" as on a device. It lists, creates, opens and deletes real files there.
 * A test registers a volume with mount() and the provider with register().
 */
package host.externalstorage

import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

class ExternalStorageProvider : DocumentsProvider() {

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
        private val ROOT_COLUMNS = arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID)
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

    private fun addRow(cursor: MatrixCursor, file: File) {
        val mime = if (file.isDirectory) Document.MIME_TYPE_DIR
            else MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"
        var flags = Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_RENAME
        if (file.isDirectory) flags = flags or Document.FLAG_DIR_SUPPORTS_CREATE
        cursor.addRow(arrayOf<Any?>(idFor(file), mime, file.name, file.lastModified(), flags, file.length()))
    }

    override fun queryRoots(projection: Array<out String>?): Cursor {
        val cursor = MatrixCursor(projection ?: ROOT_COLUMNS)
        for (uuid in volumes.keys) {
            cursor.newRow().add(Root.COLUMN_ROOT_ID, uuid).add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE)
                .add(Root.COLUMN_TITLE, uuid).add(Root.COLUMN_DOCUMENT_ID, "$uuid:")
        }
        return cursor
    }

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor {
        val file = fileFor(documentId)
        if (!file.exists()) throw FileNotFoundException(documentId)
        return MatrixCursor(projection ?: DOCUMENT_COLUMNS).also { cursor ->
            val full = MatrixCursor(DOCUMENT_COLUMNS).apply { addRow(this, file); moveToFirst() }
            cursor.addRow(cursor.columnNames.map { full.getString(full.getColumnIndexOrThrow(it)) }.toTypedArray())
        }
    }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor {
        val full = MatrixCursor(DOCUMENT_COLUMNS)
        fileFor(parentDocumentId).listFiles()?.sortedBy { it.name }?.forEach { addRow(full, it) }
        val cursor = MatrixCursor(projection ?: DOCUMENT_COLUMNS)
        while (full.moveToNext()) cursor.addRow(cursor.columnNames.map { full.getString(full.getColumnIndexOrThrow(it)) }.toTypedArray())
        return cursor
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean {
        val parent = fileFor(parentDocumentId)
        val child = fileFor(documentId)
        return child == parent || child.path.startsWith(parent.path + "/")
    }

    override fun createDocument(parentDocumentId: String, mimeType: String?, displayName: String): String {
        val parent = fileFor(parentDocumentId)
        var file = File(parent, displayName)
        var n = 1
        while (file.exists()) file = File(parent, "${displayName.substringBeforeLast('.')} (${n++})" +
            (if (displayName.contains('.')) "." + displayName.substringAfterLast('.') else ""))
        if (mimeType == Document.MIME_TYPE_DIR) file.mkdirs() else file.createNewFile()
        return idFor(file)
    }

    override fun deleteDocument(documentId: String) {
        if (!fileFor(documentId).deleteRecursively()) throw FileNotFoundException(documentId)
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
        val file = fileFor(documentId)
        if (mode.contains('w') && mode.contains('t')) file.writeBytes(ByteArray(0))
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }
}
