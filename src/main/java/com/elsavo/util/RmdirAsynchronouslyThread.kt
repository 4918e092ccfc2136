/*
 * Deletes a directory on its own thread via FileUtil.rmdir, then runs postActions in
 * FileUtil.uiScope only if the file is gone.
 */
package com.elsavo.util

import android.content.Context
import java.io.File
import kotlinx.coroutines.launch

internal class RmdirAsynchronouslyThread(
    private val file: File,
    private val context: Context,
    private val postActions: Runnable
) : Thread() {
    override fun run() {

        var count = 5;
        // rmdir runs before the count check, giving up to six attempts with five 100 ms pauses.
        while ( !FileUtil.rmdir(file,context) && (count > 0) ) {
            // Retry a few times before giving up
            try {
                sleep(100)
            } catch (e : InterruptedException) {
            }
            count--
        }

        if ( !file.exists() ) {
            FileUtil.uiScope.launch {
                postActions.run()
            }
        }
    }
}
