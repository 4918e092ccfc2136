/*
 * Holds two Robolectric tests against a WebDAV server that demands a TLS client certificate. The
 * first connects without a certificate and expects an error alert and no configured account. It
 * then picks the PKCS#12 file through the document picker, types its passphrase and connects
 * again, expecting a stored SSL account. The second opens the same passphrase prompt, recreates
 * the activity through its controller, and checks that the rebuilt screen has no prompt but still
 * shows its rows. Both tests first copy the server's client file into the public Download folder,
 * so the document URI built later resolves to it.
 */
package com.elsavo.photosync.webdav

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.webdav.WebDavUser.tap
import com.google.android.material.textfield.TextInputLayout
import host.externalstorage.ExternalStorageProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * E5 with a client certificate: apache2 mod_ssl asks for one (SSLVerifyClient require, ApacheDav); the user's PKCS#12
 * file lies in Download and is picked with the settings' certificate icon (the app takes a file, not a KeyChain alias).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WebDavClientCertTest {
    private val server = ApacheDav("clientcert", clientCertificates = true)

    @Before fun start() { server.start() }
    @After fun stop() { server.stop() }

    @Test
    fun e5_connectFailsWithoutTheClientCertificateAndWorksWithIt() {
        WebDavUser.startApp()
        // the user's file in Download, served by the system's documents provider
        com.elsavo.photosync.s3.ReceiveSteps.publicStorage()
        // The overwrite flag is true, so copyTo does not throw when the target file already
        // exists.
        server.clientP12.copyTo(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "alice.p12"), true)
        // With ssl the Use SSL switch is turned on, and the port is the server's HTTPS one.
        val connection = WebDavUser.connectionScreen("localhost", server.httpsPort, ssl = true)
        // without a certificate the server ends the handshake: the app's error, nothing stored
        tap(connection, "Connect")
        // alertMessage waits for the alert screen to start and returns its message extra, or an
        // empty string when the extra is missing. The isNotEmpty check therefore shows that a real
        // message arrived.
        val refused = WebDavUser.alertMessage()
        println("without certificate: $refused")
        assertTrue(refused, refused.isNotEmpty())
        // No checked account may exist after the refused handshake.
        assertTrue(WebDavUser.configurations().none { it.isConfigured })

        // the certificate icon opens the system's file picker; the user picks alice.p12 and types its passphrase
        FtpHosts.tapIconInRow(connection, "Client certificate")
        // The picker's intent is caught by polling the activity's started-for-result queue.
        var picker: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        HostDevice.settle(5_000) {
            // Each call takes the next queued intent. Intents that are not GET_CONTENT are dropped
            // and polling goes on until the timeout.
            picker = shadowOf(connection).nextStartedActivityForResult
            picker != null && picker!!.intent.action == Intent.ACTION_GET_CONTENT
        }
        // If no picker was seen, this fails with a clear message instead of a null pointer error
        // on the next lines.
        assertEquals(Intent.ACTION_GET_CONTENT, picker?.intent?.action)
        // The URI uses the storage provider's root:path form for the file copied into Download.
        val file = DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Download/alice.p12")
        // Delivers RESULT_OK with the file's URI, as if the user had picked it in the system
        // picker.
        shadowOf(connection).receiveResult(picker!!.intent, Activity.RESULT_OK, Intent().setData(file))
        HostDevice.settle(2_000)
        // The cast fails the test if the passphrase prompt did not appear.
        val prompt = (connection as FragmentActivity).supportFragmentManager.findFragmentByTag("TextInputDialogFragment") as DialogFragment
        val dialog = prompt.dialog as AlertDialog
        dialog.findViewById<TextInputLayout>(R.id.textinput)!!.editText!!.setText("photo1")
        // The positive button submits the typed passphrase.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        HostDevice.settle(1_000)
        tap(connection, "Connect")
        HostDevice.settle(20_000) { WebDavUser.configurations().any { it.isConfigured } }
        val stored = WebDavUser.configurations().firstOrNull { it.isConfigured }
        // usessl and a non-empty keyFile show that the certificate file is kept with the account.
        assertTrue("stored: $stored", stored != null && stored.usessl && stored.keyFile.isNotEmpty())
        assertTrue(server.requests().toString(), server.requests().any { it.startsWith("PROPFIND /basic/ 207") })
    }
}

/**
 * E5's passphrase prompt open while the connection screen is rebuilt (a configuration change, or the app's process
 * restored): the screen comes back, and the rebuilt prompt, whose OK and Cancel belonged to the old screen, is closed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WebDavPassphrasePromptRebuildTest {
    private val server = ApacheDav("clientcert-rebuild", clientCertificates = true)

    @Before fun start() { server.start() }
    @After fun stop() { server.stop() }

    @Test
    fun theConnectionScreenIsRebuiltWithThePromptOpen() {
        WebDavUser.startApp()
        com.elsavo.photosync.s3.ReceiveSteps.publicStorage()
        server.clientP12.copyTo(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "alice.p12"), true)
        // As in connectionScreen, the add-on is installed before Configure is opened.
        com.elsavo.photosync.BillingHost.installAddOn("com.elsavo.photosync.nas")
        val settings = WebDavUser.openSettings()
        tap(settings, "Configure")
        tap(settings, "WebDAV")
        tap(settings, "Add new configuration")
        // The test builds the activity itself, not through show, so it keeps the controller that
        // recreate needs.
        val intent = WebDavUser.awaitStarted("com.elsavo.photosync.settings.SettingsActivity")
        val controller = Robolectric.buildActivity(com.elsavo.photosync.settings.SettingsActivity::class.java, intent).setup()
        HostDevice.settle(1_500)
        val connection = controller.get()
        FtpHosts.tapIconInRow(connection, "Client certificate")
        var picker: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        HostDevice.settle(5_000) {
            picker = shadowOf(connection).nextStartedActivityForResult
            picker != null && picker!!.intent.action == Intent.ACTION_GET_CONTENT
        }
        val file = DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Download/alice.p12")
        shadowOf(connection).receiveResult(picker!!.intent, Activity.RESULT_OK, Intent().setData(file))
        HostDevice.settle(2_000)
        // The prompt must exist before the rebuild, so the later null check proves the rebuild
        // removed it, not that it never opened.
        assertNotNull(connection.supportFragmentManager.findFragmentByTag("TextInputDialogFragment"))

        // recreate destroys the activity and builds a new one from its saved state. After this,
        // controller.get() returns the new instance, while connection still refers to the old one.
        controller.recreate()
        HostDevice.settle(2_000)
        val rebuilt = controller.get()
        println("rebuilt: ${WebDavUser.views(rebuilt.window.decorView).filterIsInstance<android.widget.TextView>().map { it.text }}")
        assertNull(rebuilt.supportFragmentManager.findFragmentByTag("TextInputDialogFragment"))
        // views collects only VISIBLE views, so this checks that the row is shown on the rebuilt
        // screen.
        assertTrue(WebDavUser.views(rebuilt.window.decorView).any { it is android.widget.TextView && it.text.toString() == "Client certificate" })
    }
}
