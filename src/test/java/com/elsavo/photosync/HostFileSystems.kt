package com.elsavo.photosync

import org.junit.runner.notification.RunListener
import java.nio.file.spi.FileSystemProvider

/**
 * Test host (surefire's run listener, see pom.xml): loads the JVM's file system providers once, outside
 * Robolectric's sandbox, before the first test. A sandbox's first start on a machine whose temp folder has no
 * unpacked Robolectric fonts yet opens its jar as a zip file system; if the providers are first loaded then,
 * sshd-sftp's provider (a test dependency) starts under the sandbox's class loader and fails with a
 * ClassCastException, and so does the test.
 */
class HostFileSystems : RunListener() {
    init {
        FileSystemProvider.installedProviders()
    }
}
