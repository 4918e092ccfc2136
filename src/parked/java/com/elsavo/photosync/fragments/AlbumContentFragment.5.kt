package com.elsavo.photosync.fragments

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import java.util.Observer

// Activity result launchers that the fragment uses to start its follow-up
// screens and to receive their results.
class AlbumContentFragment : AlbumContentBaseFragment(), Observer, AlbumContentGridSettings {
    /**
     * Each launcher is lateinit, so reading it before it is assigned throws
     * UninitializedPropertyAccessException. All of them take a plain Intent, so callers build the
     * full Intent for the target screen themselves.
     */
    lateinit var exactAlarmsResultContract: ActivityResultLauncher<Intent>

    lateinit var openReceiveInfoResultContract: ActivityResultLauncher<Intent>

    lateinit var deleteMediaFilesResultContract: ActivityResultLauncher<Intent>

    lateinit var authenticationWithServiceResultContract: ActivityResultLauncher<Intent>

    lateinit var autotransferTimerResultContract: ActivityResultLauncher<Intent>

    lateinit var adUpgradeResultContract: ActivityResultLauncher<Intent>

    lateinit var transferQualityResultContract: ActivityResultLauncher<Intent>

    /**
     * The Google Photos sign-in flows have launchers of their own, separate from the general
     * service ones.
     */
    lateinit var authenticationCrossWithGooglePhotosResultContract: ActivityResultLauncher<Intent>

    lateinit var authenticationReceiveWithServiceResultContract: ActivityResultLauncher<Intent>

    lateinit var authenticationReceiveWithGooglePhotosResultContract: ActivityResultLauncher<Intent>

    lateinit var authenticationCrossWithServiceResultContract: ActivityResultLauncher<Intent>

    lateinit var connectionEstablishedResultContract: ActivityResultLauncher<Intent>

    lateinit var hudSendingResultContract: ActivityResultLauncher<Intent>

    lateinit var confirmLowQualityResultContract: ActivityResultLauncher<Intent>

}
