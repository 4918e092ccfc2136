package com.elsavo.photosync

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import android.util.Size
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream

fun Bitmap.toInputStream(): InputStream {
    val stream = ByteArrayOutputStream()
    // JPEG at quality 90 drops any alpha, and the whole encoded image is held in memory.
    compress(Bitmap.CompressFormat.JPEG, 90, stream)
    val bitmapData = stream.toByteArray()
    return ByteArrayInputStream(bitmapData)
}

fun Bitmap.rotate(rotation: Int): Bitmap {
    return if (rotation == 0) {
        this
    } else {
        try {
            val matrix = Matrix()
            matrix.setRotate(rotation.toFloat())
            Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
        } catch (outOfMemoryError: OutOfMemoryError) {
            Log.e("BitmapUtil", "Out of memory error rotating bitmap")
            this
        }
    }
}

/**
 * Largest size with the bitmap's aspect ratio that fits in fitWidth x fitHeight. Example:
 * 4000x3000 into 800x800 gives 800x600.
 */
fun Bitmap.aspectFit(fitWidth: Int, fitHeight: Int): Size {
    var maxWidth = fitWidth.toFloat()
    var maxHeight = fitHeight.toFloat()
    val width = width.toFloat()
    val height = height.toFloat()
    val aspect = width / height
    // A zero-sized bitmap returns 0x0 before its NaN or infinite aspect is used.
    if (width <= 0.0f || height <= 0.0f) {
        return Size(0, 0)
    }
    if (aspect < 1.0f) {
        val aspectedWidth = aspect * maxHeight
        if (aspectedWidth > maxWidth) {
            val adjustAspectScale = aspectedWidth / maxWidth
            maxHeight /= adjustAspectScale
            maxWidth = aspectedWidth / adjustAspectScale
        } else {
            maxWidth = aspectedWidth
        }
    } else {
        var aspectedHeight = maxWidth / aspect
        if (aspectedHeight > maxHeight) {
            val adjustAspectScale = aspectedHeight / maxHeight
            aspectedHeight /= adjustAspectScale
            maxWidth /= adjustAspectScale
        }
        maxHeight = aspectedHeight
    }
    return Size(maxWidth.toInt(), maxHeight.toInt())
}
