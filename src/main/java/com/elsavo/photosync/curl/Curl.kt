package com.elsavo.photosync.curl

import android.util.Log

/**
 * JNI bindings to libcurl. A handle is the Long returned by curl_init; options and info keys are
 * libcurl's numeric CURLOPT_ and CURLINFO_ codes. Callbacks are handed over as the nested
 * interfaces.
 */
class Curl {
    /**
     * CURLOPT_WRITEFUNCTION: receives each chunk; returning anything but its size aborts.
     */
    interface Write {
        fun callback(data: ByteArray?): Int
    }

    /**
     * CURLOPT_READFUNCTION: fills the buffer and returns the byte count; 0 ends the upload.
     */
    interface Read {
        fun callback(buffer: ByteArray?): Int
    }

    /**
     * CURLOPT_PROGRESSFUNCTION: byte counts as doubles; a non-zero return aborts.
     */
    interface Progress {
        fun callback(dltotal: Double, dlnow: Double, ultotal: Double, ulnow: Double): Int
    }

    companion object {
        @JvmStatic external fun curl_init(): Long

        @JvmStatic external fun curl_cleanup(handle: Long)

        @JvmStatic external fun curl_reset(handle: Long)

        @JvmStatic external fun curl_setopt(handle: Long, option: Int, value: String): Int

        @JvmStatic external fun curl_setopt(handle: Long, option: Int, value: ByteArray): Int

        @JvmStatic external fun curl_setopt(handle: Long, option: Int, value: Boolean): Int

        @JvmStatic external fun curl_setopt(handle: Long, option: Int, value: Long): Int

        /**
         * For list options (CURLOPT_QUOTE, CURLOPT_POSTQUOTE ...).
         */
        @JvmStatic external fun curl_setopt(handle: Long, option: Int, value: Array<String>): Int

        @JvmStatic external fun curl_setopt(handle: Long, option: Int, callback: Write): Int

        @JvmStatic external fun curl_setopt(handle: Long, option: Int, callback: Read): Int

        @JvmStatic external fun curl_setopt(handle: Long, option: Int, callback: Progress): Int

        /**
         * A one-command list option, the command given as raw bytes in the server's charset.
         */
        @JvmStatic external fun curl_setopt_quote_single(handle: Long, option: Int, command: ByteArray): Int

        /**
         * A two-command list option (for example RNFR and RNTO) as raw bytes.
         */
        @JvmStatic external fun curl_setopt_quote_double(handle: Long, option: Int, command1: ByteArray, command2: ByteArray): Int

        /**
         * Runs the transfer; false when libcurl reports an error (see curl_errno and curl_error).
         */
        @JvmStatic external fun curl_perform(handle: Long): Boolean

        /**
         * The info value as text, whatever its type.
         */
        @JvmStatic external fun curl_getinfo(handle: Long, info: Int): String

        @JvmStatic external fun curl_getinfo_long(handle: Long, info: Int): Long

        @JvmStatic external fun curl_getinfo_double(handle: Long, info: Int): Double

        /**
         * Code and text of the last failed curl_perform.
         */
        @JvmStatic external fun curl_errno(): Int

        @JvmStatic external fun curl_error(): String

        /**
         * Loaded in this order. A failure is only logged; the first external call then throws
         * UnsatisfiedLinkError.
         */
        init {
            try {
                System.loadLibrary("crypto")
                System.loadLibrary("ssl")
                System.loadLibrary("photosync_curl")
            } catch (e: UnsatisfiedLinkError) {
                Log.e("Curl", "Cannot load library")
            }
        }
    }
}
