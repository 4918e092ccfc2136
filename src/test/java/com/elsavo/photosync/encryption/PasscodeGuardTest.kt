package com.elsavo.photosync.encryption

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import android.widget.EditText
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerAlert
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.ftp.FtpHosts.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/**
 * J4 the passcode guard of an encrypted FTP configuration (Apache MINA FtpServer, [FtpHosts]) on a device without
 * biometrics: the app asks for a passcode when the rclone encryption is saved, and again when the encryption settings
 * are opened; a wrong passcode is refused with the app's message, the right one opens them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PasscodeGuardTest {

    /** Types [code] digit by digit into the passcode screen's input. */
    private fun enter(passcode: Activity, code: String) {
        val input = passcode.findViewById<EditText>(R.id.hiddenInput)
        for (digit in code) {
            input.append(digit.toString())
            HostDevice.settle(100)
        }
        HostDevice.settle(1_500)
    }

    @Test
    fun passcodeGuardsEncryptionSettingsWithoutBiometrics() {
        // a device without biometrics
        val biometrics = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(biometrics).setCanAuthenticate(false)
        val server = FtpHosts.startFtp("passcode-guard")
        try {
            val (main, settings) = EncryptionSteps.encryptionSettings(server, 1, "rclone compatible")
            val screen = settings.get()
            tap(screen, "Create new encryption configuration")
            type(screen, "Password", "holiday-key")
            type(screen, "Repeat", "holiday-key")
            tap(screen, "Save")
            // no biometrics: the app asks for a passcode of its own, created and confirmed on the passcode screen
            assertEquals(screen.getString(R.string.passcode_needed), answerAlert(screen, "Yes").getStringExtra("ttitle"))
            answerForResult(screen) { passcode ->
                println("passcode screen: ${texts(passcode)}")
                enter(passcode, "2468")
                enter(passcode, "2468")
            }
            println("after save: ${texts(screen)}")
            tap(screen, "Done")
            settings.pause().stop().destroy()

            // the configuration opened again from Settings: its encryption settings ask for the passcode
            val reopened = FtpHosts.openSettings(main)
            val again = reopened.get()
            tap(again, "Configure")
            tap(again, "FTP")
            println("FTP configurations: ${texts(again)}")
            tap(again, "FTP 2")
            HostDevice.settle(2_000)
            tap(again, "Client-side encryption")
            answerForResult(again) { passcode ->
                println("passcode screen: ${texts(passcode)}")
                enter(passcode, "1357")
                val refused = String.format(passcode.getString(R.string.single_failed_attempt), 1)
                assertTrue(texts(passcode).toString(), texts(passcode).contains(refused))
                val input = passcode.findViewById<EditText>(R.id.hiddenInput)
                println("input after the wrong code: '${input.text}'")
                // the digits go when the shake ends; where the host's animation did not end, the user deletes them
                if (input.text.isNotEmpty()) input.setText("")
                enter(passcode, "2468")
                assertTrue("the passcode screen closes", passcode.isFinishing)
            }
            // the settings screen was covered by the passcode screen: paused, then resumed as on a device
            reopened.pause().resume()
            // the configuration's rclone settings are open
            assertTrue(texts(again).toString(), FtpHosts.waitForText(again, again.getString(R.string.rclone_encryption_password)))
            println("opened: ${texts(again)}")
        } finally {
            server.stop()
        }
    }
}

/** The passcode screen's row bound again (a change notification) before the user types a wrong passcode: one refusal. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PasscodeRebindTest {
    @Test
    fun aWrongPasscodeAfterARebindCountsOnce() {
        com.elsavo.photosync.UserSteps.startWithMedia(linkedMapOf("Camera" to 1))
        com.elsavo.photosync.settings.AppPreferences.updateServices()
        val computer = com.elsavo.photosync.settings.AppPreferences.serviceWithName("Computer")!!
        com.elsavo.photosync.PhotoSyncApp.setSettingsServiceConfiguration(com.elsavo.photosync.settings.AppPreferences.configurationsForService(computer).first())
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), com.elsavo.photosync.activities.PasscodeActivity::class.java)
            .putExtra("simpletoolbar", true).putExtra("passcode", "2468").putExtra("mode", 5)
        val passcode = org.robolectric.Robolectric.buildActivity(com.elsavo.photosync.activities.PasscodeActivity::class.java, intent).setup().get()
        HostDevice.settle(1_000)
        com.elsavo.photosync.Screens.page(passcode).listView.adapter!!.notifyDataSetChanged()
        HostDevice.settle(1_000)
        val input = passcode.findViewById<EditText>(R.id.hiddenInput)
        for (digit in "1357") {
            input.append(digit.toString())
            HostDevice.settle(100)
        }
        HostDevice.settle(1_500)
        val refused = String.format(passcode.getString(R.string.single_failed_attempt), 1)
        assertTrue(texts(passcode).toString(), texts(passcode).contains(refused))
    }
}
