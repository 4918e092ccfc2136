/*
 * WorkManager job that only writes a debug log line and reports success, without syncing anything.
 */
package com.elsavo.photosync.workers

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

class AutoSyncWorker(appContext: Context, workerParams: WorkerParameters):
    Worker(appContext, workerParams) {

    override fun doWork(): Result {
        Log.d(TAG, "doWork")
        return Result.success()
    }

    companion object {
        val TAG: String = "AutoSyncWorker"
    }
}
