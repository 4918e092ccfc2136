package com.elsavo.photosync.encryption

@OptIn(ExperimentalUnsignedTypes::class)
open class RCloneHelper {
    companion object {
        /**
         * Returns null only when AES_EME's encode returns null; otherwise returns lowercase
         * base32hex text with no '=' padding.
         */
        fun encryptName(plain: String, nameKey: UByteArray, nameTweak: UByteArray): String? {
            // Step 1: Add padding
            val inArray = plain.toByteArray(Charsets.UTF_8).toUByteArray()
            // padCount is always between 1 and 16: a 5-byte name gets eleven bytes of value 11,
            // and a 16-byte name gets a whole extra block of sixteen bytes of value 16, so
            // decryptName can always read the pad length from the last byte.
            val padCount = 16 - inArray.size % 16
            val padValue = if (padCount != 0) padCount else 16
            val padding = UByteArray(padValue)
            padding.fill(padValue.toUByte())
            val padded = inArray + padding

            val encrypted = AES_EME(nameKey, nameTweak).encode(padded) ?: return null
            return EncodeFileName(encrypted)
        }

        /**
         * Returns null if the text is not valid base32hex, if the decoded length is zero or not a
         * multiple of 16, if AES_EME's decode returns null, or if the last byte is above 16.
         */
        internal fun decryptName(ciphertext: String, nameKey: UByteArray, nameTweak: UByteArray): String? {
            val decodedCiphertext = DecodeFileName(ciphertext) ?: return null
            if (decodedCiphertext.isEmpty() || decodedCiphertext.size % 16 != 0) {
                return null
            }
            val plaintextPadded = AES_EME(nameKey, nameTweak).decode(decodedCiphertext) ?: return null

            // Remove padding
            val paddingByte = plaintextPadded.last().toInt() and 0xFF
            if (paddingByte > 16) {
                // Padding size doesn't make sense, decryption fail
                return null
            }
            // For example, 32 decrypted bytes ending in 11 keep their first 21 bytes.
            val plaintext = plaintextPadded.copyOfRange(0, plaintextPadded.size - paddingByte)
            return plaintext.toByteArray().toString(Charsets.UTF_8)
        }

        internal fun obfuscateName(plain: String, nameKey: UByteArray): String {
            var check = UInt.MIN_VALUE
            var rotate: UInt

            for (c in plain) {
                check += c.code.toUInt()
            }
            // The prefix is the sum of the name's character codes mod 256; for "ab" that is 97 +
            // 98 = 195, so the result starts with "195.".
            check %= 256u
            var result = "$check."

            for (c in nameKey) {
                check += c.toUInt()
            }

            for (char in plain) {
                when (char) {
                    // the character is or maps to '!'
                    '!' -> {
                        result += "!"
                        result += "!"
                    }
                    in '0'..'9' -> {
                        // Digits turn on a ring of 10 with a shift from 1 to 9; with a shift of 5,
                        // '7' becomes (7 + 5) % 10 = 2, so '2'.
                        rotate = (check % 9u) + 1u
                        val index = ((char.code - '0'.code).toUInt() + rotate) % 10u
                        result += ('0'.code.toUInt() + index).toInt().toChar()
                    }
                    in 'A'..'Z', in 'a'..'z' -> {
                        // Letters share a ring of 52: 'A'..'Z' are 0..25, and 'a'..'z' start at 97
                        // - 65 = 32, minus 6 = 26. If check is 97, the shift is 97 % 25 + 1 = 23,
                        // and 'a' goes to (26 + 23) % 52 = 49, which is 'x'.
                        rotate = (check % 25u) + 1u
                        var index = char.code.toUInt() - 'A'.code.toUInt()
                        if (index >= 26u) {
                            index -= 6u
                        }
                        index = (index + rotate) % 52u
                        result += (if (index >= 26u) index - 26u + 'a'.code.toUInt() else index + 'A'.code.toUInt()).toInt().toChar()
                    }
                    in '\u00A0'..'\u00FF' -> {
                        // Characters from U+00A0 to U+00FF turn on a ring of 96 with a shift from
                        // 1 to 95, so they never leave that range.
                        rotate = (check % 95u) + 1u
                        val index = ((char.code - 0xA0).toUInt() + rotate) % 96u
                        result += (0xA0u + index).toInt().toChar()
                    }
                    in '\u0100'..'\uFFFF' -> {
                        rotate = (check % 127u) + 1u
                        // The high byte is kept and only the low byte turns within its 256-code
                        // block, so U+0105 shifted by 10 becomes U+010F and U+01FF shifted by 1
                        // wraps to U+0100.
                        val index = (char.code.toUInt() - (char.code.toUInt() % 256u)) + ((char.code.toUInt() % 256u) + rotate) % 256u
                        result += index.toInt().toChar()
                    }
                    else -> {
                        // ASCII punctuation, spaces and control characters other than '!' are
                        // copied unchanged.
                        result += char
                    }
                }
            }
            return result
        }

        /**
         * Returns null when there is no '.' or when the prefix is neither "!" nor an integer.
         */
        internal fun deObfuscateName(ciphertext: String, nameKey: UByteArray): String? {
            if (ciphertext == "") {
                return ""
            }

            val split = ciphertext.split(".")
            var result = ""
            if (split.size == 1) {
                // Not obfuscated?
                return null
            }

            val rotateString = split[0]
            // Only the first '.' marks the end of the prefix; the rest is joined back with '.', so
            // dots inside the name survive.
            val obText = split.subList(1, split.size).joinToString(".")

            val rotate = if (rotateString == "!") {
                // A "!" prefix returns the rest of the text unchanged, with no rotation.
                return obText
            } else {
                rotateString.toIntOrNull() ?: return null
            }

            var check = rotate
            for (c in nameKey) {
                check += c.toInt() and 0xFF
            }

            var inQuotes = false

            for (char in obText) {
                // Set by a preceding '!', this copies the next character unchanged, so "!!" yields
                // '!'.
                if (inQuotes) {
                    result += char
                    inQuotes = false
                    continue
                }
                when (char) {
                    // the character is or maps to '!'
                    '!' -> {
                        inQuotes = true
                    }
                    in '0'..'9' -> {
                        val n = (check % 9) + 1
                        // Undoes the digit shift with wraparound: '2' (50) minus 5 is 45, which is
                        // below '0', so adding 10 gives 55, which is '7'.
                        var p = char.code - n
                        if (p.toUInt() < '0'.code.toUInt()) {
                            p += 10
                        }
                        result += p.toChar()
                    }
                    in 'A'..'Z', in 'a'..'z' -> {
                        val n = (check % 25) + 1
                        // Undoes the letter ring: 'x' is 120 - 65 = 55, minus 6 is 49, minus 23 is
                        // 26; since that is 26 or more, 6 is added back to get 32, and 32 + 65 =
                        // 97 is 'a'.
                        var p = char.code - 'A'.code
                        if (p >= 26) {
                            p -= 6
                        }
                        p -= n
                        if (p < 0) {
                            p += 52
                        }
                        if (p >= 26) {
                            p += 6
                        }
                        p += 'A'.code
                        result += p.toChar()
                    }
                    in '\u00A0'..'\u00FF' -> {
                        val n = (check % 95) + 1
                        var p = char.code - n
                        if (p.toUInt() < 0xA0u) {
                            p += 96
                        }
                        result += p.toChar()
                    }
                    in '\u0100'..'\uFFFF' -> {
                        val n = (check % 127) + 1
                        // Keeps the high byte and moves the low byte back by n, wrapping within
                        // 0..255.
                        val p = (char.code - (char.code % 256))
                        var offset = (char.code % 256) - n
                        if (offset < 0) {
                            offset += 256
                        }
                        result += (p + offset).toChar()
                    }
                    else -> {
                        result += char
                    }
                }
            }
            return result
        }

        @OptIn(ExperimentalStdlibApi::class)
        internal fun EncodeFileName(input: UByteArray): String {
            val map = "0123456789ABCDEFGHIJKLMNOPQRSTUV".toByteArray(Charsets.UTF_8)
            if (input.isEmpty()) {
                return ""
            }
            var result = ""

            var i = 0
            while (true) {
                val max: Int = input.size - i
                if (max > 0) {
                    val encoded = ByteArray(8)
                    // The 5-bit slots start at zero and are filled from the last byte of the group
                    // back to the first, so later ORs add the high bits into slots that earlier
                    // steps filled; missing bytes leave zero bits.
                    if (max > 4) {
                        encoded[7] = (input[i + 4].toInt() and 0xFF and 0b11111).toByte()
                        encoded[6] = ((input[i + 4].toInt() and 0xFF) ushr 5).toByte()
                    }
                    if (max > 3) {
                        encoded[6] = (encoded[6].toInt() or ((input[i + 3].toInt() and 0xFF shl 3) and 0b11111)).toByte()
                        encoded[5] = (((input[i + 3].toInt() and 0xFF) ushr 2) and 0b11111).toByte()
                        encoded[4] = ((input[i + 3].toInt() and 0xFF) ushr 7).toByte()
                    }
                    if (max > 2) {
                        encoded[4] = (encoded[4].toInt() or ((input[i + 2].toInt() and 0xFF shl 1) and 0b11111)).toByte()
                        encoded[3] = (((input[i + 2].toInt() and 0xFF) ushr 4) and 0b11111).toByte()
                    }
                    if (max > 1) {
                        encoded[3] = (encoded[3].toInt() or ((input[i + 1].toInt() and 0xFF shl 4) and 0b11111)).toByte()
                        encoded[2] = (((input[i + 1].toInt() and 0xFF) ushr 1) and 0b11111).toByte()
                        encoded[1] = (((input[i + 1].toInt() and 0xFF) ushr 6) and 0b11111).toByte()
                    }
                    if (max > 0) {
                        encoded[1] = (encoded[1].toInt() or ((input[i].toInt() and 0xFF shl 2) and 0b11111)).toByte()
                        encoded[0] = (((input[i].toInt() and 0xFF) ushr 3) and 0b11111).toByte()
                    }
                    var chars: MutableList<Char> = mutableListOf()
                    for (j in 0..7) {
                        chars.add(map[encoded[j].toInt()].toInt().toChar())
                    }

                    if (max >= 5) {
                        result += chars.toCharArray().concatToString()
                        i += 5
                        continue
                    }
                    // A last group that is not full keeps 2, 4, 5 or 7 characters for 1, 2, 3 or 4
                    // bytes; the unused slots get '=', which is removed on return.
                    chars[7] = '='
                    if (max < 4) {
                        chars[6] = '='
                        chars[5] = '='
                        if (max < 3) {
                            chars[4] = '='
                            if (max < 2) {
                                chars[3] = '='
                                chars[2] = '='
                            }
                        }
                    }

                    result += chars.toCharArray().concatToString()
                    break
                } else {
                    // This branch is reached when the size is a multiple of 5, because the last
                    // full group leaves i equal to the size.
                    return result.replace("=", "").lowercase()
                }
            }

            return result.replace("=", "").lowercase()
        }

        /**
         * Accepts upper or lower case; characters outside the alphabet decode as zero bits.
         */
        internal fun DecodeFileName(input: String): UByteArray? {
            val map = "0123456789ABCDEFGHIJKLMNOPQRSTUV".toByteArray(Charsets.UTF_8)
            var reverseMap = hashMapOf<Char, Int>()
            for ((index, value) in map.withIndex()) {
                reverseMap[value.toInt().toChar()] = index
            }
            reverseMap['='] = 0

            val strLen = input.length

            // Round up to the next multiple of 8
            val strLenAdjusted = ((strLen / 8) + 1) * 8
            // If the length is already a multiple of 8, this gives 8, which nothing rejects; since
            // every group is then full, the extra '=' characters are never read.
            val paddingCount = strLenAdjusted - strLen

            // Groups with 1, 3 or 6 leftover characters (padding 7, 5 or 2) cannot come from whole
            // bytes, so a 1-character input returns null.
            if (paddingCount == 2 || paddingCount == 5 || paddingCount == 7) {
                return null
            }

            // Add padding "="
            val src = (input.uppercase() + "=".repeat(paddingCount)).toByteArray(Charsets.UTF_8)
            var result: UByteArray = UByteArray(0)

            var i = 0
            while (i < strLen) {
                val decoded = UByteArray(5)
                val chars: List<Int> = src.sliceArray(i..i + 7).map {reverseMap[it.toInt().toChar()] ?: 0}

                // Reverses EncodeFileName's bit layout, packing the eight 5-bit values back into
                // five bytes.
                decoded[4] = (((chars[6] shl 5) or chars[7]) and 0xFF).toUByte()
                decoded[3] = (((chars[4] shl 7) or (chars[5] shl 2) or (chars[6] shr 3)) and 0xFF).toUByte()
                decoded[2] = (((chars[3] shl 4) or (chars[4] shr 1)) and 0xFF).toUByte()
                decoded[1] = (((chars[1] shl 6) or (chars[2] shl 1) or (chars[3] shr 4)) and 0xFF).toUByte()
                decoded[0] = (((chars[0] shl 3) or (chars[1] shr 2)) and 0xFF).toUByte()

                var bytesSliceLength = 4

                if (strLen - i >= 8) {
                    bytesSliceLength = 5
                } else {
                    // Only the last, partial group is cut short; for example, a 5-character input
                    // has padding 3 and yields 3 bytes.
                    when (paddingCount) {
                        1 -> bytesSliceLength = 4
                        3 -> bytesSliceLength = 3
                        4 -> bytesSliceLength = 2
                        6 -> bytesSliceLength = 1
                        else -> bytesSliceLength = 0
                    }
                }

                result = result.plus(decoded.copyOfRange(0, bytesSliceLength))
                i += 8
            }

            return result
        }
    }
}
