/*
 * Builds a little-endian TIFF-structured file byte by byte: each E is one entry, the one-letter
 * helpers pack values into it, size predicts an IFD's length and ifd writes one for a known
 * offset. write sizes both IFDs first to place the sub-IFD, preview and raw data, then writes them
 * in that order, so every stored offset points at what follows.
 */
package com.elsavo.photosync.metadata

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/**
 * Writes a small DNG as a camera does: IFD 0 holds a JPEG preview (32 x 24) with the camera's make, model and
 * date, its sub-IFD the raw sensor data (64 x 48, 16-bit Bayer CFA, uncompressed).
 */
object TestDng {
    /**
     * One entry: tag, TIFF field type, count of values rather than bytes, and the values already
     * packed little-endian.
     */
    private class E(val tag: Int, val type: Int, val count: Int, val bytes: ByteArray)

    /**
     * Lowest n bytes of v, least significant first; le(258, 2) gives 0x02, 0x01.
     */
    private fun le(v: Int, n: Int) = ByteArray(n) { ((v shr (8 * it)) and 0xff).toByte() }
    private fun s(tag: Int, vararg v: Int) = E(tag, 3, v.size, v.fold(ByteArray(0)) { a, x -> a + le(x, 2) })
    private fun l(tag: Int, vararg v: Int) = E(tag, 4, v.size, v.fold(ByteArray(0)) { a, x -> a + le(x, 4) })
    private fun a(tag: Int, text: String) = (text + "\u0000").toByteArray(Charsets.US_ASCII).let { E(tag, 2, it.size, it) }
    private fun b(tag: Int, vararg v: Int) = E(tag, 1, v.size, ByteArray(v.size) { v[it].toByte() })
    /**
     * Each rational takes two ints, so the count is half of them: 18 ints make 9 entries.
     */
    private fun sr(tag: Int, vararg v: Int) = E(tag, 10, v.size / 2, v.fold(ByteArray(0)) { a, x -> a + le(x, 4) })

    /**
     * Length of ifd's output: 2-byte count, 12 bytes per entry, 4-byte next pointer, plus values
     * over 4 bytes padded to even; a 5-byte string adds 6.
     */
    private fun size(es: List<E>) = 6 + 12 * es.size + es.sumOf { if (it.bytes.size > 4) (it.bytes.size + 1) / 2 * 2 else 0 }

    private fun ifd(es: List<E>, at: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val extra = ByteArrayOutputStream()
        val sorted = es.sortedBy { it.tag }
        out.write(le(sorted.size, 2))
        for (e in sorted) {
            out.write(le(e.tag, 2)); out.write(le(e.type, 2)); out.write(le(e.count, 4))
            if (e.bytes.size <= 4) out.write(e.bytes + ByteArray(4 - e.bytes.size))
            else {
                // Out-of-line values follow the entries and the next pointer, so the offset is the
                // IFD's start plus 6, 12 per entry and what extra already holds.
                out.write(le(at + 6 + 12 * sorted.size + extra.size(), 4))
                extra.write(e.bytes); if (e.bytes.size % 2 == 1) extra.write(0)
            }
        }
        out.write(le(0, 4))
        out.write(extra.toByteArray())
        return out.toByteArray()
    }

    fun write(file: File, make: String, model: String, date: String) {
        val preview = BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().apply { color = Color.ORANGE; fillRect(0, 0, 32, 24); dispose() }
        }
        val thumb = ByteArrayOutputStream().also { ImageIO.write(preview, "jpg", it) }.toByteArray()
        val w = 64
        val h = 48
        // Odd bytes are the high halves of the little-endian samples, masked to 0x0f, so no 16-bit
        // sample exceeds 4095.
        val raw = ByteArray(w * h * 2) { i -> if (i % 2 == 0) ((i * 7) and 0xff).toByte() else ((i / 256) and 0x0f).toByte() }
        fun ifd0(subAt: Int, thumbAt: Int) = listOf(
            l(254, 1), l(256, 32), l(257, 24), s(258, 8, 8, 8), s(259, 7), s(262, 6), a(271, make), a(272, model),
            l(273, thumbAt), s(274, 1), s(277, 3), l(278, 24), l(279, thumb.size), s(284, 1), a(306, date), l(330, subAt),
            b(50706, 1, 4, 0, 0), b(50707, 1, 1, 0, 0), a(50708, "$make $model"),
            sr(50721, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1), s(50778, 21))
        fun ifd1(rawAt: Int) = listOf(
            l(254, 0), l(256, w), l(257, h), s(258, 16), s(259, 1), s(262, 32803), l(273, rawAt), s(277, 1),
            l(278, h), l(279, raw.size), s(284, 1), s(33421, 2, 2), b(33422, 0, 1, 1, 2), l(50717, 4095))
        // Zero offsets give the right size because l always packs 4 bytes; IFD 0 starts after the
        // 8-byte header.
        val subAt = 8 + size(ifd0(0, 0))
        val thumbAt = subAt + size(ifd1(0))
        val rawAt = thumbAt + (thumb.size + 1) / 2 * 2
        file.parentFile.mkdirs()
        file.outputStream().use { o ->
            o.write(byteArrayOf(0x49, 0x49, 42, 0) + le(8, 4))
            // The writes must keep the order the offsets above were computed in.
            o.write(ifd(ifd0(subAt, thumbAt), 8))
            o.write(ifd(ifd1(rawAt), subAt))
            o.write(thumb); if (thumb.size % 2 == 1) o.write(0)
            o.write(raw)
        }
    }
}
