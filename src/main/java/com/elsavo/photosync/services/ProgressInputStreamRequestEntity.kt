package com.elsavo.photosync.services

/**
 * Progress contract of stream uploads. The OkHttp request bodies that report it live in
 * com.elsavo.httptools; callers only use the nested listener.
 */
class ProgressInputStreamRequestEntity {
    interface UploadListener {
        fun onChange(percent: Double)
    }
}
