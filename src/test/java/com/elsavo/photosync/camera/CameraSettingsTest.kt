package com.elsavo.photosync.camera

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Environment
import android.provider.MediaStore
import android.text.Spannable
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.view.View
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.follow
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.ftp.FtpHosts.type
import com.elsavo.photosync.services.camera.CameraSettingsFontPickerFragment
import com.elsavo.photosync.services.camera.CameraSettingsFontStyleFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.views.FontSpannable
import com.otaliastudios.cameraview.HostCameraView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** F3: the camera service's settings (Settings > Configure > Camera): file name prefix and album name, typed and kept. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CameraSettingsTest {

    /** The toolbar's back arrow. */
    private fun back(activity: Activity) {
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(android.R.id.home)
        HostDevice.settle(1_500)
    }

    @Test
    fun cameraSettingsStoreFilenamePrefixAndAlbumName() {
        val main = FtpHosts.start()
        BillingHost.own(BillingHost.PREMIUM)
        val settings = FtpHosts.openSettings(main.get()).get()
        tap(settings, "Configure")
        tap(settings, "Camera")
        println("camera settings: ${texts(settings)}")
        tap(settings, "Local file name prefix")
        println("prefix screen: ${texts(settings)}")
        type(settings, "Prefix", "Trip_")
        back(settings)
        tap(settings, "Album name")
        type(settings, "Album name", "Holiday shots")
        back(settings)
        println("camera settings after: ${texts(settings)} ${PhotoSyncPrefs.cameraFilenamePrefix} ${PhotoSyncPrefs.cameraAlbumname}")
        assertTrue(texts(settings).toString(), texts(settings).containsAll(listOf("Trip_", "Holiday shots")))
        assertEquals("Trip_", PhotoSyncPrefs.cameraFilenamePrefix)
        assertEquals("Holiday shots", PhotoSyncPrefs.cameraAlbumname)
    }

}

/**
 * The titles of the camera's font screens (font list and font style): a title drawn with all its spans is drawn in
 * the bundled font that was asked for. A class of its own: no screen is opened.
 */
@RunWith(RobolectricTestRunner::class)
class CameraFontTitleTest {

    /** The typeface a paint ends with when the title's spans are applied in order, as a text line draws them. */
    private fun drawnTypeface(spans: List<CharacterStyle>): Typeface? =
        TextPaint().also { paint -> spans.forEach { it.updateDrawState(paint) } }.typeface

    private fun assertDrawnInItsFont(title: Spannable) {
        val spans = title.getSpans(0, title.length, CharacterStyle::class.java).toList()
        val font = drawnTypeface(spans.filterIsInstance<FontSpannable>())
        assertNotNull(font)
        assertEquals(font, drawnTypeface(spans))
    }

    @Test
    fun fontListTitleIsDrawnInTheBundledFont() {
        assertDrawnInItsFont(CameraSettingsFontPickerFragment().attributedTitle("Caveat", R.font.caveat))
    }

    @Test
    fun fontStyleTitleIsDrawnInTheBundledFont() {
        assertDrawnInItsFont(CameraSettingsFontStyleFragment().attributedTitle("Caveat", R.font.caveat))
    }
}
