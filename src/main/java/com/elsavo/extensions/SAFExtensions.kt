/*
 * Maps filesystem path strings to Storage Access Framework DocumentFiles and checks whether they
 * can be written. A path under /storage/ or /mnt/media_rw/ is split into a partition id, a root
 * and a relative path. The partition id is a volume id shaped like XXXX-XXXX, or "primary" for
 * /storage/emulated/0. simplePathToDocumentFile chains these steps: it builds a tree document for
 * the partition and walks down to the relative child, falling back to a File-backed DocumentFile.
 * Volume-root lookup and USB mass-storage detection sit alongside.
 */
package com.elsavo.extensions

import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageVolume
import androidx.documentfile.provider.DocumentFile
import com.anggrayudi.storage.file.child
import com.elsavo.photosync.PhotoSyncApp
import java.io.File
import android.content.Context

/**
 * Internal storage counts as writable at once. Any other path needs a persisted URI grant with
 * write permission whose folder is a prefix of this path.
 */
fun String.isPathSAFWriteable(): Boolean {
    if (this.isInternalStorage()) {
        return true
    }

    PhotoSyncApp.contentResolver.persistedUriPermissions?.forEach {
        if (this.startsWith(it.uri.documentUriToFolder())) {
            if (it.isWritePermission) {
                return true
            }
        }
    }

    return false
}

fun String.volumePartitionToDocumentFile(): DocumentFile? {
    // The partition becomes a tree URI, e.g. "1A2B-3C4D" gives ".../tree/1A2B-3C4D:"; this builds
    // the document but does not confirm that a grant exists.
    val documentFile = DocumentFile.fromTreeUri(PhotoSyncApp.appContext, Uri.parse("content://com.android.externalstorage.documents/tree/" + this + ":"))

    if (documentFile != null) {
        return documentFile
    }

    return null
}

fun String.rootDocumentFile(): DocumentFile? {
    if (this.otgPartitionFromPath().isNotEmpty()) {
        return this.otgPartitionFromPath().volumePartitionToDocumentFile()
    }

    return null
}

fun String.simplePathToDocumentFile(): DocumentFile {
    if (this.otgRelativePath().isEmpty()) {
        // An empty relative path means either a volume root or a path with no known root. An empty
        // partition skips the tree lookup and yields a plain File-based document.
        return this.otgPartitionFromPath().takeIf { it.isNotEmpty() }?.volumePartitionToDocumentFile() ?: DocumentFile.fromFile(File(this))
    } else {
        // This is null when the partition is unknown or the child cannot be resolved, which leads
        // to the File fallback below.
        val rawSearchChildDocument = this.otgPartitionFromPath().volumePartitionToDocumentFile()?.child(PhotoSyncApp.appContext, this.otgRelativePath(), false)
        if (rawSearchChildDocument != null) {
            return rawSearchChildDocument
        } else {
            return DocumentFile.fromFile(File(this))
        }
    }
}

fun StorageVolume.volumeRoot(): File? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // On R and later, the volume's own directory is used, with /mnt/media_rw rewritten to
        // /storage. The result is null when no directory is available.
        this.directory?.absolutePath?.replace("/mnt/media_rw", "/storage")?.let { File(it) }
    } else {
        // Before R, the root is taken to be /storage/<uuid>. A volume without a uuid maps to the
        // external storage directory.
        this.uuid?.let { File("/storage/" + it) } ?: Environment.getExternalStorageDirectory()
    }
}

fun Context.hasOTGConnected(): Boolean {
    try {
        val usbManager = this.getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = usbManager.deviceList
        if (deviceList.isEmpty()) return false
        deviceList.forEach {
            // Interface class 8 is USB mass storage
            if (it.value.getInterface(0).interfaceClass == 8) {
                return true
            }
        }
    } catch (e: Exception) {
        return false
    }
    return false
}

fun String.otgPartitionFromPath(): String {
    if (this.startsWith("/storage/")) {
        val partition: String = this.substring("/storage/".length).firstPathComponent()
        // For example, "/storage/1A2B-3C4D/DCIM" gives "1A2B-3C4D". Other /storage entries give ""
        // unless they are the emulated primary volume.
        if (partition.matches("[0-9A-Za-z]{4}-[0-9A-Za-z]{4}".toRegex(RegexOption.DOT_MATCHES_ALL))) {
            return partition
        } else if (this.startsWith("/storage/emulated/0")) {
            return "primary"
        }
    } else if (this.startsWith("/mnt/media_rw/")) {
        val partition = this.substring("/mnt/media_rw/".length).firstPathComponent()
        if (partition.matches("[0-9A-Za-z]{4}-[0-9A-Za-z]{4}".toRegex(RegexOption.DOT_MATCHES_ALL))) {
            return partition
        }
    }
    return ""
}

fun String.unifyOTGPath(): String {
    return this.replace("/mnt/media_rw", "/storage")
}

fun String.otgRootFromPath(): String {
    val partition = this.otgPartitionFromPath()

    if (partition.isNotEmpty()) {
        // The emulated prefix is tested first, because its partition is "primary" and the next
        // branch would otherwise build "/storage/primary".
        if (this.startsWith("/storage/emulated/0")) {
            return "/storage/emulated/0"
        } else if (this.startsWith("/storage/")) {
            return "/storage/$partition"
        } else if (this.startsWith("/mnt/media_rw/")) {
            return "/mnt/media_rw/$partition"
        }
    } else if (this.startsWith("/storage/emulated/0")) {
        return "/storage/emulated/0"
    }
    return ""
}

fun String.otgRelativePath(): String {
    val rootPath = this.otgRootFromPath()
    if (rootPath.isNotEmpty()) {
        // For example, "/storage/emulated/0/DCIM/a.jpg" gives "DCIM/a.jpg". A path with no
        // recognised root gives "".
        return this.substring(rootPath.length).removeLeadingSlashes()
    }
    return ""
}
