/*
 * Kotlin bindings to a native SFTP library: every external method is implemented in the
 * photosync_libssh2 shared library, which the companion's init block loads after crypto and ssl. A
 * connect call returns a Long session handle, and most other methods take that handle as their
 * first argument. Most file operations come in two forms, one taking the path as a String and a _b
 * form taking the same path as raw bytes. Transfers hand their data and progress to listener
 * objects.
 */
package com.elsavo.photosync.libssh2

import android.util.Log
import java.util.ArrayList

class LibSSH2 {
    external fun libssh_close_connection(sftp_session: Long): Int

    /**
     * Returns a Long, the same type as the negative AUTH_ERROR_ constants in the companion.
     */
    external fun libssh2_connect_to_host(
        hostname: String,
        port: Int,
        sftp_username: String,
        sftp_password: String,
        sftp_keypair: String
    ): Long

    /**
     * Takes the same arguments as libssh2_connect_to_host, plus a listener whose onLog receives
     * log strings.
     */
    external fun libssh2_connect_to_host_log(
        hostname: String,
        port: Int,
        sftp_username: String,
        sftp_password: String,
        sftp_keypair: String,
        logListener: SFTPLogListener
    ): Long

    /**
     * Needs no session handle; it takes a key type and a bit count, both as Long.
     */
    external fun libssh2_create_keypair(publickeytype: Long, keybits: Long): ArrayList<String>

    external fun libssh2_cancel(sftp_session: Long): Int

    external fun libssh2_load_directory(sftp_session: Long, path: String): ArrayList<SFTPAttribute>

    /**
     * The _b forms take the path as a ByteArray, so the caller controls the exact path bytes
     * instead of passing a Kotlin String.
     */
    external fun libssh2_load_directory_b(sftp_session: Long, path: ByteArray): ArrayList<SFTPAttribute>

    external fun libssh2_get_realpath(sftp_session: Long, path: String): String

    external fun libssh2_get_realpath_b(sftp_session: Long, path: ByteArray): String

    external fun libssh2_delete_file(sftp_session: Long, path: String): Int

    external fun libssh2_delete_file_b(sftp_session: Long, path: ByteArray): Int

    external fun libssh2_delete_folder(sftp_session: Long, path: String): Int

    external fun libssh2_delete_folder_b(sftp_session: Long, path: ByteArray): Int

    external fun libssh2_rename_file(sftp_session: Long, path: String, new_path: String): Int

    external fun libssh2_rename_file_b(sftp_session: Long, path: ByteArray, new_path: ByteArray): Int

    external fun libssh2_make_directory(sftp_session: Long, path: String): Int

    external fun libssh2_make_directory_b(sftp_session: Long, path: ByteArray): Int

    external fun libssh2_directory_exists(sftp_session: Long, path: String): Int

    external fun libssh2_directory_exists_b(sftp_session: Long, path: ByteArray): Int

    external fun libssh2_set_modification_date(sftp_session: Long, path: String, time: Long): Int

    external fun libssh2_set_modification_date_b(sftp_session: Long, path: ByteArray, time: Long): Int

    external fun libssh2_download_file(
        sftp_session: Long,
        path: String,
        listener: SFTPDownloadListener
    ): Int

    external fun libssh2_download_file_b(
        sftp_session: Long,
        path: ByteArray,
        listener: SFTPDownloadListener
    ): Int

    /**
     * Works like libssh2_download_file but adds startoffset and datalength, which bound the range
     * being read.
     */
    external fun libssh2_read_data(
        sftp_session: Long,
        path: String,
        listener: SFTPDownloadListener,
        startoffset: Long,
        datalength: Long
    ): Int

    external fun libssh2_read_data_b(
        sftp_session: Long,
        path: ByteArray,
        listener: SFTPDownloadListener,
        startoffset: Long,
        datalength: Long
    ): Int

    external fun libssh2_upload_file(
        sftp_session: Long,
        path: String,
        listener: SFTPUploadListener,
        mtime: Long,
        setmtime: Int
    ): Int

    external fun libssh2_upload_file_b(
        sftp_session: Long,
        path: ByteArray,
        listener: SFTPUploadListener,
        mtime: Long,
        setmtime: Int
    ): Int

    /**
     * Takes no session handle, only host and port, and returns the fingerprint bytes in the hash
     * form chosen by hash_type.
     */
    external fun libssh2_get_fingerprint(hostname: String, port: Int, hash_type: Int): ByteArray

    companion object {
        /**
         * Values for the hash_type argument of libssh2_get_fingerprint.
         */
        const val LIBSSH2_HOSTKEY_HASH_SHA256 = 3

        const val LIBSSH2_HOSTKEY_HASH_SHA1 = 2

        const val LIBSSH2_HOSTKEY_HASH_MD5 = 1

        /**
         * Negative codes from -1 to -9, one for each named connection or login failure.
         */
        const val AUTH_ERROR_ESTABLISHING_SESSION: Long = -9

        const val AUTH_ERROR_NO_SESSION: Long = -8

        const val AUTH_ERROR_NO_SOCKET: Long = -7

        const val AUTH_ERROR_NO_ADDR_INFO: Long = -6

        const val AUTH_ERROR_UNKNOWN: Long = -5

        const val AUTH_ERROR_NO_SUPPORTED_METHODS: Long = -4

        const val AUTH_ERROR_BY_KEYBOARD_INTERACTIVE: Long = -3

        const val AUTH_ERROR_BY_PASSWORD: Long = -2

        const val AUTH_ERROR_BY_KEY_AUTH: Long = -1

        /**
         * Runs once, when the companion is first initialized; the libraries load in the listed
         * order, and a failure at any step skips the loads after it.
         */
        init {
            try {
                System.loadLibrary("crypto")
                System.loadLibrary("ssl")
                System.loadLibrary("photosync_libssh2")
            } catch (e: UnsatisfiedLinkError) {
                // The error is only logged, so the class still initializes and any later external
                // call throws its own UnsatisfiedLinkError.
                Log.e("LibSSH2", "Cannot load library")
            }
        }
    }
}
