package com.elsavo.photosync.activities

/**
 * Base of the older activities (the Java screens and the OAuth login); the same as
 * PhotoSyncAppCompatActivity, which the newer activities extend.
 */
open class PhotoSyncActivity : PhotoSyncAppCompatActivity()
