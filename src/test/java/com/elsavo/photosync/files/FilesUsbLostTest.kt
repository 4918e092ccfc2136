package com.elsavo.photosync.files

import android.content.Intent
import android.hardware.usb.UsbManager
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** E20's error path with a USB OTG drive: pulled out while one of its folders is open in the Files folder browser (own JVM: one app start each). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FilesUsbLostTest {

    @Test
    fun theDrivePulledOutWhileItsFolderIsOpenGetsTheAppsMessage() {
        File(UsbDriveSteps.drive(), "Backup").mkdirs()
        val main = UsbDriveSteps.sendTo(2)
        answerForResult(main) { browser ->
            UsbDriveSteps.plugIn(browser)
            UsbDriveSteps.openFolders(browser)
            // the system unmounts the drive's volume and sends the detach broadcast
            shadowOf(UsbDriveSteps.storage).resetStorageVolumeList()
            shadowOf(UsbDriveSteps.usb).removeUsbDevice(UsbDriveSteps.device)
            UsbDriveSteps.app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, UsbDriveSteps.device))
            // the host's list of starts still holds earlier screens (the action menu): the alert is the next after them
            HostDevice.settle(3_000)
            while (shadowOf(browser).peekNextStartedActivityForResult()?.intent?.component?.className?.endsWith("AlertDialog") == false)
                shadowOf(browser).nextStartedActivityForResult
            answerForResult(browser) { alert ->
                println("alert: ${texts(alert)}")
                assertTrue(texts(alert).toString(), texts(alert).contains("The connection to the USB device was lost."))
                tap(alert, "Cancel")
            }
            assertTrue("the browser closes", browser.isFinishing)
        }
    }
}
