/*
 * Checks that, with the host's Wi-Fi on the loopback network and no Transcend card started,
 * opening the Transcend Wi-Fi SD service shows the app's no-card message.
 */
package com.elsavo.photosync.files

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.ftp.FtpHosts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** E23's error path: no Transcend card answers the app's discovery on the Wi-Fi network (its own JVM: no card runs). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TranscendNoCardTest {

    @Test
    fun noCardOnTheNetworkIsReported() {
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The same Wi-Fi setup as TranscendTest, so the app's discovery broadcast stays on this
        // machine, where no card answers.
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0100007F; netmask = 0x000000FF })
        val screen = CardSteps.openCard("Transcend Wi-Fi SD")
        // Waits up to 10 seconds for the message; if it never comes, the assertion below fails and
        // reports the screen's texts.
        HostDevice.settle(10_000) { FtpHosts.texts(screen).any { it.startsWith("No Transcend Wi-Fi card was found") } }
        println("no card: ${FtpHosts.texts(screen)}")
        assertTrue(FtpHosts.texts(screen).toString(), FtpHosts.texts(screen).any { it.startsWith("No Transcend Wi-Fi card was found") })
    }
}
