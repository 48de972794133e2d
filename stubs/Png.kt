/*
 * Helper of the stand-ins (not a stand-in itself): writes small PNG images from a colour function, for the
 * placeholder media (Steam art, catalog images) and the PC's screen frames.
 */
package tech.bridarix.stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

object Png {
    /** An opaque RGB image; [px] gives 0xRRGGBB for each pixel. */
    fun rgb(w: Int, h: Int, px: (x: Int, y: Int) -> Int): ByteArray = encode(w, h, 2, 3) { x, y, row, i ->
        val c = px(x, y)
        row[i] = (c shr 16).toByte(); row[i + 1] = (c shr 8).toByte(); row[i + 2] = c.toByte()
    }

    /** An RGBA image; [px] gives 0xAARRGGBB. */
    fun argb(w: Int, h: Int, px: (x: Int, y: Int) -> Int): ByteArray = encode(w, h, 6, 4) { x, y, row, i ->
        val c = px(x, y)
        row[i] = (c shr 16).toByte(); row[i + 1] = (c shr 8).toByte(); row[i + 2] = c.toByte(); row[i + 3] = (c ushr 24).toByte()
    }

    private fun encode(w: Int, h: Int, colorType: Int, bpp: Int, put: (Int, Int, ByteArray, Int) -> Unit): ByteArray {
        val raw = ByteArrayOutputStream()
        DeflaterOutputStream(raw).use { z ->
            val row = ByteArray(1 + w * bpp)   // filter byte 0, then the pixels
            for (y in 0 until h) {
                for (x in 0 until w) put(x, y, row, 1 + x * bpp)
                z.write(row)
            }
        }
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(data) }
            d.writeInt(data.size); d.write(type.toByteArray()); d.write(data); d.writeInt(crc.value.toInt())
        }
        chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).run { writeInt(w); writeInt(h); write(byteArrayOf(8, colorType.toByte(), 0, 0, 0)) } }.toByteArray())
        chunk("IDAT", raw.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
