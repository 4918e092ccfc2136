package com.elsavo.photosync.activities

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Base of the app's activities: AppCompatActivity with the coroutine scopes its subclasses launch
 * work on (network and default work in the background, UI work on the main thread).
 */
open class PhotoSyncAppCompatActivity : AppCompatActivity {

    constructor() : super()
    constructor(contentLayoutId: Int) : super(contentLayoutId)

    protected val networkScope = CoroutineScope(Dispatchers.IO)
    val defaultScope = CoroutineScope(Dispatchers.Default)
    val uiScope = CoroutineScope(Dispatchers.Main)
}
