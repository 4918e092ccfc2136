/*
 * Reports through the listener whether the app may read device media, choosing which permissions
 * to check by Android version. If no main activity is set, the listener is never called.
 */
package com.elsavo.photosync

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

suspend fun mediaPermissionExists(listener: PermissionExistsListener) {
  val mainActivity = PhotoSyncApp.mainActivity
  if (mainActivity != null) {
    if (Build.VERSION.SDK_INT >= 34) {
      // On API 34 and up, any one of full image, full video or user-selected access counts as
      // granted.
      if (mainActivity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES)
          != PackageManager.PERMISSION_GRANTED
        && mainActivity.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO)
          != PackageManager.PERMISSION_GRANTED
        && mainActivity.checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
          != PackageManager.PERMISSION_GRANTED
      ) {
        listener.onResult(false)
      } else {
        listener.onResult(true)
      }
    } else if (Build.VERSION.SDK_INT >= 33) {
      // On API 33, this gives false only when both are denied. The nested checks below then
      // require both, so images granted with video denied still ends in false.
      if (mainActivity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES)
          != PackageManager.PERMISSION_GRANTED
        && mainActivity.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO)
          != PackageManager.PERMISSION_GRANTED
      ) {
        listener.onResult(false)
      } else {
        if (mainActivity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES)
          != PackageManager.PERMISSION_GRANTED
        ) {
          listener.onResult(false)
        } else {
          if (mainActivity.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO)
            != PackageManager.PERMISSION_GRANTED
          ) {
            listener.onResult(false)
          } else {
            listener.onResult(true)
          }
        }
      }
    } else {
      // Below API 33, the single legacy storage read permission decides.
      if (mainActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED
      ) {
        listener.onResult(false)
      } else {
        listener.onResult(true)
      }
    }
  }
}
