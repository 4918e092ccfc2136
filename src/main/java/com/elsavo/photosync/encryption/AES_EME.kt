/*
 * Encrypts or decrypts a message of 1 to 128 sixteen-byte blocks as one unit through transform,
 * which encode and decode call with only the AES direction changed. transform masks each block
 * with the table from TabulateL and runs AES on it. It then folds all blocks and the tweak into
 * one block, runs AES on that, and spreads the result back using MultByTwo doublings. A last AES
 * pass and the same masks finish the output. Failed size checks and exceptions caught inside
 * transform yield null.
 */
package com.elsavo.photosync.encryption

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.spec.SecretKeySpec

/**
 * EME wide-block mode on AES: mask the blocks, encrypt them, mix them with the tweak,
 * encrypt them again and unmask.
 */
@OptIn(ExperimentalUnsignedTypes::class)
open class AES_EME(val key: UByteArray, IV: UByteArray) {

    /**
     * Taken from the IV; transform returns null unless it is exactly 16 bytes.
     */
    val tweek: UByteArray = IV

    open fun encode(input: UByteArray): UByteArray? {
        return transform(input, decode = false)
    }

    open fun decode(input: UByteArray): UByteArray? {
        return transform(input, decode = true)
    }

    open fun transform(input: UByteArray, decode: Boolean): UByteArray? {
        val op = if (decode) Cipher.DECRYPT_MODE else Cipher.ENCRYPT_MODE

        try {
            if (this.tweek.size != 16) return null
            // Input must be whole blocks, e.g. 48 bytes gives m = 3, while 50 bytes returns null.
            if (input.size % 16 != 0) return null

            val m = input.size / 16
            // Empty input (m = 0) and anything over 2048 bytes (m > 128) return null.
            if (m <= 0 || m > 128) return null

            val ppp = ByteArray(input.size)
            ppp.fill(0)
            // Holds m masks; mask i is applied to block i here and again in the final pass.
            val LTable = TabulateL(m) ?: return null

            // Reused scratch block; each pass overwrites all 16 bytes before AES reads it.
            val Li = UByteArray(16)
            var i = 0
            while (i < m) {
                val PPPi = UByteArray(16)
                input.copyInto(PPPi, 0, i * 16, (i + 1) * 16)

                XorBlocks(Li, PPPi, LTable[i])

                val cipher = Cipher.getInstance("AES/ECB/NoPadding")

                val keyCopy = key.toByteArray()
                cipher.init(op, SecretKeySpec(keyCopy, "AES"))
                try {
                    val Li_copy = Li.toByteArray()
                    // The AES result for block i is stored in ppp, which carries the working state
                    // through every later stage.
                    val xp = cipher.doFinal(Li_copy)

                    xp.copyInto(ppp, i * 16, 0, 16)
                } catch (e: BadPaddingException) {
                    return null
                } catch (e: IllegalBlockSizeException) {
                    return null
                }
                i++
            }

            val MP = UByteArray(16)
            val PPPj = UByteArray(16)

            ppp.toUByteArray().copyInto(PPPj, 0, 0, 16)
            // Seeds MP with block 0 xor the tweak; the loop adds the rest, so for m = 3 MP = P0 ^
            // P1 ^ P2 ^ tweak.
            XorBlocks(MP, PPPj, tweek)

            var j = 1
            while (j < m) {
                ppp.toUByteArray().copyInto(PPPj, 0, j * 16, (j + 1) * 16)
                XorBlocks(MP, PPPj)
                j++
            }

            val MC = ByteArray(16)
            MC.fill(0)

            val cipher = Cipher.getInstance("AES/ECB/NoPadding")
            cipher.init(op, SecretKeySpec(key.toByteArray(), "AES"))
            // MC is the single AES of the combined block that every other block depends on.
            val xp = cipher.doFinal(MP.toByteArray())
            xp.copyInto(MC, 0, 0, 16)

            val MPj = UByteArray(16)

            // MPj = MP ^ MC; it is doubled before each use, so block 1 gets it times 2 and block 2
            // times 4.
            XorBlocks(MPj, MP, MC.toUByteArray())
            var j2 = 1
            while (j2 < m) {
                MultByTwo(MPj)

                ppp.toUByteArray().copyInto(PPPj, 0, j2 * 16, (j2 + 1) * 16)
                XorBlocks(PPPj, MPj)

                val ppPPP = PPPj.toByteArray()
                ppPPP.copyInto(ppp, j2 * 16, 0, 16)
                j2++
            }

            val CCCj = UByteArray(16)
            // Block 0 becomes MC ^ tweak ^ blocks 1..m-1, using the blocks already updated by the
            // loop above.
            XorBlocks(CCCj, MC.toUByteArray(), tweek)

            var j3 = 1
            while (j3 < m) {
                ppp.toUByteArray().copyInto(PPPj, 0, j3 * 16, (j3 + 1) * 16)
                XorBlocks(CCCj, PPPj)
                j3++
            }

            for (k in 0 until 16) {
                ppp[k] = CCCj[k].toByte()
            }

            val Mj = ByteArray(16)
            Mj.fill(0)

            var j4 = 0
            while (j4 < m) {
                val c = Cipher.getInstance("AES/ECB/NoPadding")
                c.init(op, SecretKeySpec(key.toByteArray(), "AES"))

                ppp.toUByteArray().copyInto(PPPj, 0, j4 * 16, (j4 + 1) * 16)

                // Final AES per block, then the same LTable mask as the first pass is xored on.
                val p = c.doFinal(PPPj.toByteArray())
                p.copyInto(Mj, 0, 0, 16)

                ppp.toUByteArray().copyInto(PPPj, 0, j4 * 16, (j4 + 1) * 16)
                XorBlocks(PPPj, Mj.toUByteArray(), LTable[j4])
                PPPj.toByteArray().copyInto(ppp, j4 * 16, 0, 16)
                j4++
            }

            return ppp.toUByteArray()
        } catch (e: Exception) {
            return null
        }
    }

    open fun XorBlocks(output: UByteArray, in1: UByteArray, in2: UByteArray) {
        // On a length mismatch nothing is written and output keeps its old contents.
        if (in1.size != in2.size) return
        for (i in 0 until in1.size) {
            output[i] = in1[i] xor in2[i]
        }
    }

    /**
     * In-place form: inout1 is both the first operand and the result.
     */
    open fun XorBlocks(inout1: UByteArray, in2: UByteArray) {
        if (inout1.size != in2.size) return
        for (i in 0 until inout1.size) {
            inout1[i] = inout1[i] xor in2[i]
        }
    }

    // Doubles a block in GF(2^128), bytes in little-endian order
    open fun MultByTwo(output: UByteArray, input: UByteArray) {
        if (input.size != 16 || output.size != 16) return

        output[0] = (input[0].toUInt() * 2u).toUByte()
        // The bit shifted out of byte 15 is folded back into byte 0 as 0x87.
        if (input[15].toUInt() >= 128u) {
            output[0] = output[0] xor 0x87.toUByte()
        }

        for (i in 1 until 16) {
            output[i] = (input[i].toUInt() * 2u).toUByte()
            // Carries the top bit of the previous byte; the low bit is always 0 after doubling, so
            // +1 just sets it. E.g. input[0] = 0x80 gives output[0] = 0x00 and output[1] low bit
            // 1.
            if (input[i - 1].toUInt() >= 128u) {
                output[i] = (output[i].toUInt() + 1u).toUByte()
            }
        }
    }

    open fun MultByTwo(inout1: UByteArray) {
        if (inout1.size != 16) return

        // A separate buffer is needed because each byte reads its lower neighbour, which in-place
        // writing would already have changed.
        val output = UByteArray(16)
        output.fill(0u)

        output[0] = (inout1[0].toUInt() * 2u).toUByte()
        if (inout1[15].toUInt() >= 128u) {
            output[0] = output[0] xor 0x87.toUByte()
        }

        for (i in 1 until 16) {
            output[i] = (inout1[i].toUInt() * 2u).toUByte()
            if (inout1[i - 1].toUInt() >= 128u) {
                output[i] = (output[i].toUInt() + 1u).toUByte()
            }
        }

        for (i in 0 until 16) {
            inout1[i] = output[i]
        }
    }

    // L = AES(key, 0); entry i holds L doubled i + 1 times
    open fun TabulateL(m: Int): List<UByteArray>? {
        val secret = UByteArray(16)
        secret.fill(0u)

        val l0 = ByteArray(16)

        val c = Cipher.getInstance("AES/ECB/NoPadding")
        // Always ENCRYPT mode, so encode and decode build the same table.
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"))
        val pt = secret.toByteArray()
        val ct = c.doFinal(pt)

        ct.copyInto(l0, 0, 0, 16)

        val lCache = ArrayList<UByteArray>()

        var l = UByteArray(16)
        val l0Copy = l0.toUByteArray()
        l0Copy.copyInto(l, 0, 0, l0Copy.size)

        for (i in 0 until m) {
            MultByTwo(l)
            lCache.add(l)

            // A fresh array per step keeps stored entries from changing; for m = 2 the table is
            // [2L, 4L].
            l = UByteArray(16)
            for (j in 0 until 16) {
                l[j] = lCache[i][j]
            }
        }

        return lCache
    }
}
