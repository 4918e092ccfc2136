package com.elsavo.photosync.metadata

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.widget.ImageView
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.UserSteps
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.media.MediaFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * RAW photos: the RAW smart album counts and lists the DNG (a small DNG that the test writes); its tile does not show
 * the thumbnail of another photo of the same title (IMG_0001.jpg in Camera, green).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RawPhotosTest {

    @Test
    fun rawSmartAlbumListsTheDng() {
        val dng = File(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Shoot"), "IMG_0001.DNG")
        TestDng.write(dng, "Elsavo", "Test Camera", "2024:05:01 10:20:30")
        MainScreenSteps.addFile("Shoot", "IMG_0001.DNG", "image/x-adobe-dng", dng.readBytes())
        val main = MainScreenSteps.start(linkedMapOf("Camera" to 2)).get()

        HostDevice.openAlbumDrawer(main)
        val drawer = HostDevice.albumDrawerTexts(main)
        assertTrue(drawer.toString(), "RAW photos (1)" in drawer)
        com.elsavo.photosync.webdav.WebDavUser.tap(main, "RAW photos (1)")
        HostDevice.settle(10_000) { MainScreenSteps.tileNames(main) == listOf("IMG_0001.DNG") }
        assertEquals(listOf("IMG_0001.DNG"), MainScreenSteps.tileNames(main))

        // the tile's image is the DNG's own (here its placeholder: this host's decoder reads no DNG from a stream),
        // not the thumbnail that Glide's disk cache holds for IMG_0001.jpg
        val (grid, position) = UserSteps.firstMediaTile(main)
        val tile = { grid.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<ImageView>(R.id.img) }
        HostDevice.settle(5_000)
        val shown = (tile()?.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }
        assertTrue("tile: ${shown?.let { Integer.toHexString(it) }}", shown != null && !(Color.green(shown) > 200 && Color.red(shown) < 60))
    }

    @Test
    fun rawPreviewLargerThanItsCellKeepsItsAspect() {
        val dng = File(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Shoot"), "IMG_0002.DNG")
        TestDng.write(dng, "Elsavo", "Test Camera", "2024:05:01 10:20:30")
        MainScreenSteps.addFile("Shoot", "IMG_0002.DNG", "image/x-adobe-dng", dng.readBytes())
        MainScreenSteps.start(linkedMapOf("Camera" to 1)).get()

        // the DNG's 32 x 24 (4:3) preview into a 16 x 12 (4:3) cell: all of it, scaled to the cell
        val thumb = MediaFile(filePath = dng.absolutePath, mimetype = "image/x-adobe-dng").getRawThumbnail(16, 12, false, 1)
        assertEquals("16x12", thumb?.let { "${it.width}x${it.height}" })
    }
}
