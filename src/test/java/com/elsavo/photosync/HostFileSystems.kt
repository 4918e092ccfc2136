package com.elsavo.photosync

import org.junit.runner.notification.RunListener
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.spi.FileSystemProvider

/**
 * Test host (surefire's run listener, see pom.xml): readies, in each test JVM before its first test and outside
 * Robolectric's sandbox, what the sandbox's first start would otherwise do in a race.
 * - The JVM's file system providers are loaded here: a sandbox's first start on a machine whose temp folder has no
 *   unpacked Robolectric fonts yet opens its jar as a zip file system; if the providers are first loaded then,
 *   sshd-sftp's provider (a test dependency) starts under the sandbox's class loader and fails with a
 *   ClassCastException, and so does the test.
 * - ObjectBox's native library is unpacked into the working directory, as ObjectBox itself does (same length and
 *   date, so it keeps the file), but under a file lock and by an atomic rename: the test JVMs that start side by side
 *   on a clean clone otherwise write the file while another loads it (a SIGSEGV in that JVM).
 */
class HostFileSystems : RunListener() {
    init {
        FileSystemProvider.installedProviders()
        unpackObjectBox()
    }

    private fun unpackObjectBox() {
        val name = "libobjectbox-jni-linux-x64.so"
        val resource = HostFileSystems::class.java.getResource("/native/$name") ?: return
        File("target").mkdirs()
        RandomAccessFile(File("target", "$name.lock"), "rw").channel.use { channel ->
            channel.lock().use {
                val connection = resource.openConnection()
                val target = File(name)
                if (target.length() == connection.contentLengthLong && target.lastModified() == connection.lastModified) return
                val part = File("target", "$name.part")
                connection.getInputStream().use { input -> part.outputStream().use { input.copyTo(it) } }
                part.setLastModified(connection.lastModified)
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            }
        }
    }
}
