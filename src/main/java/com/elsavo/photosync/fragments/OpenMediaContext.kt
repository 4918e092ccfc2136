/*
 * Prepares and launches the media context screen when an item in the remote file browser is
 * tapped. It first captures a blurred copy of the whole activity content into app-wide state on
 * PhotoSyncApp, falling back through smaller-to-larger or resource-defined radii when a capture
 * fails. It then snapshots the tapped item's image into a bitmap for AnimationHelper, plays a
 * short pulse on it, and picks a menu orientation from the item's column. Finally it closes remote
 * streams and starts MediaContextActivity through the fragment's result contract, in either
 * selection mode or single-item mode.
 */
package com.elsavo.photosync.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator

import androidx.fragment.app.FragmentActivity

import com.elsavo.extensions.isOdd
import com.elsavo.photosync.AnimationHelper
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.MediaContextActivity
import com.elsavo.photosync.data.isRemoteViewModeGridMode
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.media.RemoteInputStreamManager
import com.elsavo.photosync.media.Screenshot

import jp.wasabeef.blurry.Blurry

fun RemoteFileBrowserFragment.openMediaContext(attachedActivity: FragmentActivity, view: View?, file: RemoteFile, position: Int) {

    // Cleared first so that a bitmap from an earlier tap cannot survive when every capture below
    // fails; the null checks further down depend on this reset.
    PhotoSyncApp.setBlurryBitmap(null)
    val contentView = attachedActivity.findViewById<View>(android.R.id.content)
    try {
        // Samples the content view down by 8 and tints it with a faint black overlay.
        // NullPointerException and OutOfMemoryError are logged, not rethrown, so a failed blur
        // never stops the screen from opening.
        PhotoSyncApp.setBlurryBitmap(Blurry.with(attachedActivity).radius(10).sampling(8).color(Color.argb(16, 0, 0, 0)).capture(contentView as ViewGroup).get())
    } catch (e: NullPointerException) {
        org.apache.log4j.Logger.getLogger(AlbumContentFragment.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Can't blur background with radius 10: "))
    } catch (e: OutOfMemoryError) {
        org.apache.log4j.Logger.getLogger(AlbumContentFragment.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getErrorMessage(e, "Can't blur background with radius 10: "))
    }

    // The second attempt runs only when the first left no bitmap.
    if (PhotoSyncApp.getBlurryBitmap() == null) {
        try {
            PhotoSyncApp.setBlurryBitmap(Blurry.with(attachedActivity).radius(20).sampling(8).color(Color.argb(16, 0, 0, 0)).capture(contentView as ViewGroup).get())
        } catch (e: NullPointerException) {
            org.apache.log4j.Logger.getLogger(AlbumContentFragment.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Can't blur background with radius 20: "))
        } catch (e: OutOfMemoryError) {
            org.apache.log4j.Logger.getLogger(AlbumContentFragment.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getErrorMessage(e, "Can't blur background with radius 20: "))
        }

    }

    // The last attempt takes its radius from a dimension resource; if this also fails, the blurred
    // bitmap stays null and the launch still goes ahead.
    if (PhotoSyncApp.getBlurryBitmap() == null) {
        try {
            PhotoSyncApp.setBlurryBitmap(Blurry.with(attachedActivity).radius(PhotoSyncApp.getIntegerDimen(R.dimen.TBHUDBackgroundBlurRadius)).sampling(8).color(Color.argb(16, 0, 0, 0)).capture(contentView as ViewGroup).get())
        } catch (e: NullPointerException) {
            org.apache.log4j.Logger.getLogger(AlbumContentFragment.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Can't blur background with radius TBHUDBackgroundBlurRadius: "))
        } catch (e: OutOfMemoryError) {
            org.apache.log4j.Logger.getLogger(AlbumContentFragment.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getErrorMessage(e, "Can't blur background with radius TBHUDBackgroundBlurRadius: "))
        }

    }

    // Nothing at all is launched when there is no tapped view or it has no child with id img.
    if (view != null) {

        val v = view.findViewById<View>(R.id.img)

        if (v != null) {

            var bitmap: Bitmap? = null
            try {
                // createBitmap throws IllegalArgumentException when the view has zero width or
                // height, such as before layout; the catch below turns any such failure into a
                // null bitmap.
                bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                if (bitmap != null) {
                    val canvas = Canvas(bitmap)
                    v.draw(canvas)
                }
            } catch (e: Exception) {
                org.apache.log4j.Logger.getLogger(Screenshot.TAG).error(PhotoSyncApp.getLogInfo() + " " + e.message)
                bitmap = null
            }

            // Stored even when null, so AnimationHelper always receives the latest snapshot result
            // for this tap.
            AnimationHelper.storeThumbnail(v, bitmap)

            // Three chained 150 ms steps, each started from the previous one's end action: shrink
            // to 85%, grow to 115%, then return to 100%, 450 ms in all. start() returns at once,
            // so the pulse plays while the activity launch below proceeds.
            v.animate().scaleX(0.85f).scaleY(0.85f).setDuration(150).setInterpolator(LinearInterpolator()).withEndAction {
                v.animate().scaleX(1.15f).scaleY(1.15f).setDuration(150).setInterpolator(LinearInterpolator()).withEndAction { v.animate().scaleX(1f).scaleY(1f).setDuration(150).setInterpolator(LinearInterpolator()).start() }.start()
            }.start()

            // Puts the fragment's adapter into app-wide state on PhotoSyncApp.
            PhotoSyncApp.setRemoteFileAdapter(adapter)

            // The context menu opens towards the side of the tapped item's column
            var orientation = 0

            if (serviceConfiguration != null) {
                if (serviceConfiguration!!.remoteViewMode.isRemoteViewModeGridMode()) {
                    if (gridSpanSize.isOdd()) {
                        val nrCol = position - 1 % gridSpanSize
                        if (nrCol % gridSpanSize == Math.floor(gridSpanSize.toDouble() / 2.0).toInt()) {
                            orientation = MediaContextActivity.PARAM_VALUE_ORIENTATION_CENTER
                        } else if (nrCol % gridSpanSize < gridSpanSize / 2.0f) {
                            orientation = MediaContextActivity.PARAM_VALUE_ORIENTATION_LEFT
                        } else if (nrCol % gridSpanSize >= gridSpanSize / 2.0f) {
                            orientation = MediaContextActivity.PARAM_VALUE_ORIENTATION_RIGHT
                        }
                    } else {
                        val nrCol = position - 1 % gridSpanSize
                        if (nrCol % gridSpanSize < gridSpanSize / 2.0f) {
                            orientation = MediaContextActivity.PARAM_VALUE_ORIENTATION_LEFT
                        } else if (nrCol % gridSpanSize >= gridSpanSize / 2.0f) {
                            orientation = MediaContextActivity.PARAM_VALUE_ORIENTATION_RIGHT
                        }
                    }
                } else {
                    if (isGallery && isRoot) {
                        if (gridSpanSize.isOdd()) {
                            // Column is position modulo span. With span 3, position 4 gives column
                            // 1, which equals floor(1.5), so CENTER; position 5 gives column 2,
                            // which is at least 1.5, so RIGHT.
                            val nrCol = position % gridSpanSize
                            if (nrCol == Math.floor(gridSpanSize.toDouble() / 2.0).toInt()) {
                                orientation = MediaContextActivity.PARAM_VALUE_ORIENTATION_CENTER
                            } else if (nrCol < gridSpanSize / 2.0f) {
                                orientation = MediaContextActivity.PARAM_VALUE_ORIENTATION_LEFT
                            } else if (nrCol >= gridSpanSize / 2.0f) {
                                orientation = MediaContextActivity.PARAM_VALUE_ORIENTATION_RIGHT
                            }
                        } else {
                            // With an even span there is no center column. With span 4, position 5
                            // gives column 1, below 2.0, so LEFT; position 6 gives column 2, so
                            // RIGHT.
                            val nrCol = position % gridSpanSize
                            if (nrCol < gridSpanSize / 2.0f) {
                                orientation = MediaContextActivity.PARAM_VALUE_ORIENTATION_LEFT
                            } else if (nrCol >= gridSpanSize / 2.0f) {
                                orientation = MediaContextActivity.PARAM_VALUE_ORIENTATION_RIGHT
                            }
                        }
                    } else {
                        if (gridSpanSize.isOdd()) {
                            val nrCol = position - 1 % gridSpanSize
                            if (nrCol % gridSpanSize == Math.floor(gridSpanSize.toDouble() / 2.0).toInt()) {
                                orientation = MediaContextActivity.PARAM_VALUE_ORIENTATION_CENTER
                            } else if (nrCol % gridSpanSize < gridSpanSize / 2.0f) {
                                orientation = MediaContextActivity.PARAM_VALUE_ORIENTATION_LEFT
                            } else if (nrCol % gridSpanSize >= gridSpanSize / 2.0f) {
                                orientation = MediaContextActivity.PARAM_VALUE_ORIENTATION_RIGHT
                            }
                        } else {
                            val nrCol = position - 1 % gridSpanSize
                            if (nrCol % gridSpanSize < gridSpanSize / 2.0f) {
                                orientation = MediaContextActivity.PARAM_VALUE_ORIENTATION_LEFT
                            } else if (nrCol % gridSpanSize >= gridSpanSize / 2.0f) {
                                orientation = MediaContextActivity.PARAM_VALUE_ORIENTATION_RIGHT
                            }
                        }
                    }
                }
            }

            // Every open remote input stream is closed before the new activity is started.
            RemoteInputStreamManager.closeAllStreams()

            // A selected file opens the screen in selection mode. An unselected file opens it for
            // that file alone, identified by its fullpath.
            if (file.isSelected()) {

                val intent = Intent(attachedActivity, MediaContextActivity::class.java)
                intent.putExtra(MediaContextActivity.PARAM_REMOTE, true)
                intent.putExtra(MediaContextActivity.PARAM_POSITION, position)
                intent.putExtra(MediaContextActivity.PARAM_MENU_ORIENTATION, orientation)
                // getLocationOnScreen fills the array with the x and y of the image view's
                // top-left corner in screen pixels, passed on as the anchor for the menu.
                val loc = IntArray(2)
                v.getLocationOnScreen(loc)
                intent.putExtra(MediaContextActivity.PARAM_ANCHOR_X, loc[0])
                intent.putExtra(MediaContextActivity.PARAM_ANCHOR_Y, loc[1])

                // Both branches record the tapped position in firstPosition before launching.
                firstPosition = position

                // Cleared in selection mode, whereas the single-item branch below sets it to the
                // tapped file.
                PhotoSyncApp.setSelectedRemoteFile(null)

                mediaContextActivityContract.launch(intent)

            } else {
                val intent = Intent(attachedActivity, MediaContextActivity::class.java)
                intent.putExtra(MediaContextActivity.PARAM_REMOTE, true)
                intent.putExtra(MediaContextActivity.PARAM_POSITION, position)
                firstPosition = position
                intent.putExtra(MediaContextActivity.PARAM_SINGLEITEM, true)
                intent.putExtra(MediaContextActivity.PARAM_SINGLEITEM_ID, file.fullpath)
                intent.putExtra(MediaContextActivity.PARAM_MENU_ORIENTATION, orientation)
                val loc = IntArray(2)
                v.getLocationOnScreen(loc)
                intent.putExtra(MediaContextActivity.PARAM_ANCHOR_X, loc[0])
                intent.putExtra(MediaContextActivity.PARAM_ANCHOR_Y, loc[1])

                // Sets the app-wide selected remote file to the tapped file before the launch.
                PhotoSyncApp.setSelectedRemoteFile(file)

                mediaContextActivityContract.launch(intent)
            }
        }
    }
}
