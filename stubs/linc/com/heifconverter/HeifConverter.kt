// Stand-in for the HeifConverter library (not served by the registries reached here), written from
// this app's calls: it hands the HEIF image to libheif's converter on the host (Debian's
// libheif-examples, `heif-convert`), which decodes it and writes it out as JPEG (or PNG by the
// requested extension) at the requested quality.
package linc.com.heifconverter

import android.content.Context
import java.io.File
import java.io.InputStream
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
            val input = File.createTempFile("heif", ".heic", context.cacheDir)
            try {
                stream.use { source -> input.outputStream().use { source.copyTo(it) } }
                if (saveResultImage) {
                    val extension = if (outputFormat.startsWith(".")) outputFormat else ".$outputFormat"
                    val file = File.createTempFile("heif", extension, context.cacheDir)
                    val process = ProcessBuilder("heif-convert", "-q", outputQuality.toString(), input.path, file.path)
                        .redirectErrorStream(true).start()
                    process.inputStream.readBytes()
                    if (process.waitFor() == 0 && file.length() > 0) {
                        result[Key.IMAGE_PATH] = file.absolutePath
                    } else {
                        file.delete()
                    }
                }
            } catch (e: Exception) {
                result.clear()
            } finally {
                input.delete()
            }
            block(result)
        }
    }

    object Key {
        const val IMAGE_PATH = "image_path"
    }

    companion object {
        @JvmStatic
        fun useContext(context: Context): HeifConverter = HeifConverter(context.applicationContext ?: context)
    }
}
