/*
 * Int and Long helpers for app resources, ARGB color arithmetic, byte order, and readable time and
 * size text. Resource lookups go through PhotoSyncApp.resources and turn any exception into an
 * empty string or 0. The color helpers split a packed ARGB Int into 8-bit channels, change them
 * and pack them again.
 */
package com.elsavo.extensions

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.FloatRange
import com.elsavo.photosync.PhotoSyncApp
import org.kotlincrypto.endians.LittleEndian.Companion.toLittleEndian
import java.nio.ByteOrder

fun Int.swapInt32LittleToHost(): Int {
    // On a little-endian host the value comes back unchanged; otherwise its bytes are reordered
    // through the kotlincrypto endian wrappers.
    return if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) this else this.toLittleEndian().toBigEndian().toInt()
}
fun Int.swapHostToInt32Little(): Int {
    return if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) this else this.toLittleEndian().toBigEndian().toInt()
}
fun Int.resourceTranslation(): String {
    try {
        // An unknown resource id gives an empty string instead of throwing.
        return PhotoSyncApp.resources.getString(this)
    } catch (e: Exception) {
        return ""
    }
}

fun Int.isEven(): Boolean {
    return (this % 2 == 0)
}

fun Int.isOdd(): Boolean {
    return (this % 2 != 0)
}

fun Int.resourceAsBitmap(): Bitmap? {
    return BitmapFactory.decodeResource(PhotoSyncApp.resources, this)
}

fun Int.quantityString(quantity: Int): String {
    try {
        return PhotoSyncApp.resources.getQuantityString(this, quantity)
    } catch (e: Exception) {
        return ""
    }
}

@ColorInt
fun Int.resourceColor(): Int {
    try {
        return PhotoSyncApp.resources.getColor(this)
    } catch (e: Exception) {
        return 0
    }
}

@ColorInt
fun Int.darker(@FloatRange(from = 0.0, to = 1.0) percentage: Float): Int {
    // Each RGB channel is multiplied by 1 - percentage and alpha is kept: red 200 at 0.25 becomes
    // 150.
    return Color.argb(
        Color.alpha(this),
        (Color.red(this) * (1 - percentage)).toInt() and 0xFF,
        (Color.green(this) * (1 - percentage)).toInt() and 0xFF,
        (Color.blue(this) * (1 - percentage)).toInt() and 0xFF
    )
}

@ColorInt
fun Int.lighter(@FloatRange(from = 0.0, to = 1.0) percentage: Float): Int {
    val red: Float = Color.red(this) * (1 + percentage)
    val green: Float = Color.green(this) * (1 + percentage)
    val blue: Float = Color.blue(this) * (1 + percentage)

    // Channels are multiplied by 1 + percentage and capped at 255, so red 200 at 0.5 gives 255
    // instead of 300.
    return Color.argb(
        Color.alpha(this),
        if (red > 255) 255 else red.toInt(),
        if (green > 255) 255 else green.toInt(),
        if (blue > 255) 255 else blue.toInt()
    )
}

fun Int.isColorLight(): Boolean {
    val redColorInt: Int = this shr 16 and 0xFF
    val greenColorInt: Int = this shr 8 and 0xFF
    val blueColorInt: Int = this and 0xFF
    // Weighted luminance scaled to 0..1: white gives 1.0 (light) and pure blue 0.0722 (dark).
    // Alpha bits are ignored.
    return (((0.2126*redColorInt + 0.7152*greenColorInt + 0.0722*blueColorInt) / 255) > 0.5)
}

@ColorInt
fun Int.withAlphaComponent(@FloatRange(from = 0.0, to = 1.0) percentage: Float): Int {
    val existingAlpha = (this shr 24) and 0xFF
    val r = (this shr 16) and 0xFF
    val g = (this shr 8) and 0xFF
    val b = this and 0xFF
    val a = (existingAlpha * percentage)
    // The new alpha scales the existing alpha instead of replacing it: 255 at 0.5 gives 127.
    return (a.toInt().coerceIn(0, 255) shl 24) or (r shl 16) or (g shl 8) or b
}

fun Long.formattedTime(): String {
    // The input is in milliseconds: 3,723,000 gives 01:02:03, and hours do not wrap at 24.
    val hrs = this / 3600000
    val min = this.mod(3600000L) / 60000
    val sec = this.mod(60000L) / 1000
    val hrsStr = String.format("%02d", hrs);
    val minStr = String.format("%02d", min);
    val secStr = String.format("%02d", sec);
    return "$hrsStr:$minStr:$secStr"
}

fun Long.formattedFileSize(): String {
    val d: Double = this.toDouble()
    val multiplier = 1024
    val kbFactor = 1024
    val mbFactor = 1024 * 1024
    val gbFactor = 1024 * 1024 * 1024
    // Each unit is used while the value stays below 1023 of that unit: 1536 bytes prints 1.5 KB,
    // and 1023 bytes already prints 1.0 KB.
    if (this < multiplier-1) {
        return String.format("%d bytes", this)
    } else {
        val kb = d/kbFactor
        if (kb < multiplier-1) {
            return String.format("%1.1f KB", kb)
        }
        val mb = d/mbFactor
        if (mb < multiplier-1) {
            return String.format("%1.1f MB", mb)
        }
        val gb = d/gbFactor
        return String.format("%1.2f GB", gb)
    }
}
