package com.elsavo.photosync.saf

import androidx.documentfile.provider.DocumentFile

import com.anggrayudi.storage.file.child
import com.anggrayudi.storage.file.fullName
import com.anggrayudi.storage.file.getAbsolutePath
import com.anggrayudi.storage.file.openInputStream
import com.anggrayudi.storage.file.toRawFile
import com.elsavo.extensions.SAF.Companion.isSAF
import com.elsavo.extensions.componentsSeparatedByString
import com.elsavo.extensions.otgPartitionFromPath
import com.elsavo.extensions.otgRelativePath
import com.elsavo.extensions.rootDocumentFile
import com.elsavo.extensions.volumePartitionToDocumentFile
import com.elsavo.photosync.MD5Checksum
import com.elsavo.photosync.PhotoSyncApp

import java.io.File

import org.apache.log4j.Logger

/**
 * Wraps a path both as a File and as a DocumentFile; isSAF decides which one backs each call.
 * Both constructors always set both fields.
 */
class HybridFile {
    lateinit var documentFile: DocumentFile
    lateinit var file: File

    /**
     * Resolves the path against its OTG partition root. If there is no root or no matching child,
     * it falls back to DocumentFile.fromFile on the plain path.
     */
    constructor(p: String) {
        this.file = File(p)
        // An empty relative path means p names the partition root itself, so the root document is
        // used with no child lookup.
        if (otgRelativePath(p).length == 0) {
            val root = volumePartitionToDocumentFile(otgPartitionFromPath(p))
            if (root != null) {
                documentFile = root
                Logger.getLogger("SAF").debug(PhotoSyncApp.getLogInfo() + "relative path length = 0: " + p +  " -> " + documentFile.uri)
            } else {
                documentFile = DocumentFile.fromFile(file)
                Logger.getLogger("SAF").debug(PhotoSyncApp.getLogInfo() + "relative path length = 0: " + p +  " -> " + documentFile.uri)
            }
        } else {
            val root = volumePartitionToDocumentFile(otgPartitionFromPath(p))
            if (root != null) {
                val child = root.child(PhotoSyncApp.appContext, otgRelativePath(p), false)
                if (child != null) {
                    documentFile = child
                    Logger.getLogger("SAF").debug(PhotoSyncApp.getLogInfo() + "child: " + p +  " -> " + documentFile.uri + ", root is " + root.uri)
                } else {
                    documentFile = DocumentFile.fromFile(file)
                    Logger.getLogger("SAF").debug(PhotoSyncApp.getLogInfo() + "file: " + p +  " -> " + documentFile.uri)
                }
            } else {
                documentFile = DocumentFile.fromFile(file)
                Logger.getLogger("SAF").debug(PhotoSyncApp.getLogInfo() + "file, no root: " + p +  " -> " + documentFile.uri)
            }
        }
    }

    /**
     * Derives the File side from the document. When no raw file can be resolved, the File gets an
     * empty path.
     */
    constructor(f: DocumentFile) {
        documentFile = f
        val rawFile = documentFile.toRawFile(PhotoSyncApp.appContext)
        if (rawFile != null) {
            file = File(rawFile.absolutePath)
        } else {
            file = File("")
        }
    }

    fun isDirectory(): Boolean {
        if (isSAF) {
            documentFile?.let {
                return it.isDirectory
            }
            return false
        }
        return file.isDirectory
    }

    /**
     * Returns null at the top of the tree. In SAF mode the parent is built from the document, not
     * from the path.
     */
    fun getParentFile(): HybridFile? {
        if (isSAF) {
            val parentFile = documentFile?.parentFile
            if (parentFile != null) {
                return HybridFile(parentFile)
            }
            return null
        }
        val parentFile = file.parentFile
        if (parentFile != null) {
            return HybridFile(parentFile.absolutePath)
        }
        return null
    }

    /**
     * Returns "" for directories and for any read or checksum failure, so callers cannot tell
     * those cases apart.
     */
    fun md5(): String {
        if (isDirectory()) {
            return ""
        }
        if (isSAF) {
            try {
                return MD5Checksum.createChecksum(documentFile.openInputStream(PhotoSyncApp.appContext))

            } catch(Ex: Exception) {
                return ""
            }
        }
        try {
            return MD5Checksum.createChecksum(file)
        } catch(Ex: Exception) {
        }
        return ""
    }

    /**
     * Never returns null. A non-directory or an unreadable listing gives an empty list.
     */
    fun listFiles(): ArrayList<HybridFile> {
        val fileList = ArrayList<HybridFile>()
        if (this.isDirectory()) {
            if (isSAF) {
                val children = documentFile.listFiles()
                for (child in children) {
                    fileList.add(HybridFile(child))
                }
            } else {
                val listing = file.listFiles()
                if (listing != null) {
                    for (child in listing) {
                        fileList.add(HybridFile(child.absolutePath))
                    }
                }
            }
        }
        return fileList
    }

    /** The same as getAbsolutePath() and getName(), for callers that read them as properties. */
    val absolutePath: String
        @JvmName("absolutePathProperty") get() = getAbsolutePath()
    val name: String
        @JvmName("nameProperty") get() = getName()

    fun getAbsolutePath(): String {
        if (isSAF) {
            if (file.path.length > 0) {
                return file.absolutePath ?: ""
            } else {
                return documentFile.getAbsolutePath(PhotoSyncApp.appContext)
            }
        }
        return file.absolutePath ?: ""
    }

    fun getName(): String {
        if (isSAF) {
            return documentFile.fullName
        }
        return file.name
    }

    /**
     * In SAF mode DocumentFile reports 0 when the time is unknown.
     */
    fun lastModified(): Long {
        if (isSAF) {
            return documentFile.lastModified()
        }
        return file.lastModified()
    }

    /**
     * In SAF mode DocumentFile reports 0 when the size is unknown.
     */
    fun length(): Long {
        if (isSAF) {
            return documentFile.length()
        }
        return file.length()
    }

    /**
     * In SAF mode this walks the relative path from the partition root, creating each missing
     * component. It returns false when there is no root or when any createDirectory fails.
     * Directories created before the failure are left in place.
     */
    fun mkdirs(): Boolean {
        if (isSAF) {
            var root = rootDocumentFile(file.absolutePath)
            if (root != null) {
                // The path is the partition root itself, which already exists.
                if (otgRelativePath(file.absolutePath).length == 0) {
                    return true
                }
                // For example, "DCIM/Camera" is walked as DCIM, then Camera inside it.
                val components  = componentsSeparatedByString(otgRelativePath(file.absolutePath), "/")
                var rootHelper: DocumentFile = root
                for (component in components) {
                    val child = rootHelper.child(PhotoSyncApp.appContext, component, false)
                    if (child != null) {
                        if (child.isDirectory() && !child.exists()) {
                            root = rootHelper.createDirectory(component)
                            if (root == null) {
                                return false
                            }
                            rootHelper = root
                        } else {
                            // OK, the component exists, either as a directory or a file. At this point we know this:
                            // - If it is a directory, we're good, assign it to rootHelper for the next loop iteration
                            // - If it is a file, we're also good, assign it to rootHelper for the next loop iteration
                            //
                            // Note that we may end up assigning a file to rootHelper, but this is OK because for the next loop iteration
                            // we wouldn't want to create a new directory within a file anyway.
                            rootHelper = child
                        }
                    } else {
                        // The component was not found in the current folder, so it does not exist yet; create it
                        // and make it the new rootHelper for the next loop iteration
                        val newRoot = rootHelper.createDirectory(component)
                        if (newRoot == null) {
                            return false
                        }
                        rootHelper = newRoot
                    }
                }
                return true
            }
            return false
        }

        // File.mkdirs returns false when the directory already exists, unlike the SAF branch,
        // which returns true.
        return file.mkdirs()
    }

    fun exists(): Boolean {
        if (isSAF) {
            return documentFile.exists()
        }
        return file.exists()
    }

    fun delete(): Boolean {
        if (isSAF) {
            return documentFile.delete()
        }
        return file.delete()
    }

}
