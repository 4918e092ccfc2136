// Stand-in for the HeifConverter library (not served by the registries reached here), written from
// this app's calls: decodes a HEIF image with the platform decoders (BitmapFactory, then
// ImageDecoder) and writes it out as JPEG (or PNG/WebP by the requested extension).
package linc.com.heifconverter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import kotlin.concurrent.thread

class HeifConverter private constructor(private val context: Context) {

    private var inputStream: InputStream? = null
    private var outputFormat: String = ".jpg"
    private var outputQuality: Int = 100
    private var saveResultImage: Boolean = true

    fun fromInputStream(stream: InputStream): HeifConverter {
        inputStream = stream
        return this
    }

    fun withOutputFormat(format: String): HeifConverter {
        outputFormat = format
        return this
    }

    fun withOutputQuality(quality: Int): HeifConverter {
        outputQuality = quality.coerceIn(0, 100)
        return this
    }

    fun saveResultImage(save: Boolean): HeifConverter {
        saveResultImage = save
        return this
    }

    /**
     * Converts on a worker thread and hands the result map to block on that thread. The map holds
     * Key.IMAGE_PATH when the image was decoded and saved; it is empty when decoding failed.
     */
    fun convert(block: (result: Map<String, Any?>) -> Unit) {
        val stream = inputStream ?: throw IllegalStateException("No input set")
        thread(name = "HeifConverter") {
            val result = HashMap<String, Any?>()
            try {
                val bitmap = stream.use { decode(it.readBytes()) }
                if (bitmap != null && saveResultImage) {
                    val extension = if (outputFormat.startsWith(".")) outputFormat else ".$outputFormat"
                    val file = File.createTempFile("heif", extension, context.cacheDir)
                    FileOutputStream(file).use { out ->
                        if (bitmap.compress(compressFormat(extension), outputQuality, out)) {
                            result[Key.IMAGE_PATH] = file.absolutePath
                        } else {
                            file.delete()
                        }
                    }
                }
            } catch (e: Exception) {
                result.clear()
            }
            block(result)
        }
    }

    private fun decode(bytes: ByteArray): Bitmap? {
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { return it }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return try {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(bytes)))
            } catch (e: Exception) {
                null
            }
        }
        return null
    }

    @Suppress("DEPRECATION")
    private fun compressFormat(extension: String): Bitmap.CompressFormat = when (extension.lowercase()) {
        ".png" -> Bitmap.CompressFormat.PNG
        ".webp" -> Bitmap.CompressFormat.WEBP
        else -> Bitmap.CompressFormat.JPEG
    }

    object Key {
        const val IMAGE_PATH = "image_path"
    }

    companion object {
        @JvmStatic
        fun useContext(context: Context): HeifConverter = HeifConverter(context.applicationContext ?: context)
    }
}
