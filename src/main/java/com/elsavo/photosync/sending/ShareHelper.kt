/*
 * Turns an incoming Android share intent into the app's selection. It stores the caller weakly,
 * sends single and multiple shares to separate handlers, and turns each stream URI into a
 * selection key. It then hands the selection to PhotoSyncApp as transfer objects and broadcasts a
 * share-content action. MediaStore content URIs become their numeric id, other content and file
 * URIs keep the full URI string, and other schemes are skipped. Both handlers clear Selections
 * first, so each share replaces the earlier selection.
 */
package com.elsavo.photosync.sending

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.Selections
import com.elsavo.photosync.fragments.AlbumContentFragment
import java.lang.ref.WeakReference
import org.apache.log4j.Logger

object ShareHelper {
    /**
     * Weak, so this object does not keep the sharing activity alive. It is replaced on every
     * handleShareIntent call.
     */
    var callingActivityReference: WeakReference<Activity>? = null

    fun handleShareIntent(caller: Activity, intent: Intent) {
        callingActivityReference = WeakReference(caller)

        // Intents with no MIME type are ignored. A single send must be image/ or video/, while a
        // multiple send is accepted for any type.
        val type = intent.type
        if (type != null) {
            if (Intent.ACTION_SEND == intent.action) {
                if (type.startsWith("image/") || type.startsWith("video/")) {
                    handleSendImage(intent) // Handle single image being sent
                }
            } else if (Intent.ACTION_SEND_MULTIPLE == intent.action) {
                handleSendMultipleImages(intent) // Handle multiple images being sent
            }
        }
    }

    private fun handleSendImage(intent: Intent) {
        Selections.clear()

        val imageUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as Uri?
        if (imageUri != null) {
            if ("content" == imageUri.scheme) {
                if (imageUri.toString().startsWith("content://media")) {
                    // Provider is MediaStore
                    try {
                        imageUri.lastPathSegment?.let {
                            // Parsing and printing again normalizes the id, so "007" becomes "7".
                            val mediaid: Long = it.toLong()
                            Selections.setSelected(mediaid.toString(), true)
                        }
                    } catch (nfe: NumberFormatException) {
                        Selections.setSelected(imageUri.toString(), true)
                    }
                } else {
                    Selections.setSelected(imageUri.toString(), true)
                }
            } else if ("file" == imageUri.scheme) {
                Selections.setSelected(imageUri.toString(), true)
            }

            // The broadcast is sent only if some URI was accepted. A share of only unsupported
            // schemes leaves Selections empty, even though it was already cleared.
            if (Selections.size() > 0) {
                PhotoSyncApp.setTransferObjects(Selections.selections, true)

                val broadCastIntent = Intent("com.elsavo.photosync.sharecontent-broadcast")
                PhotoSyncApp.appContext.sendBroadcast(broadCastIntent)
            }
        }
    }

    private fun handleSendMultipleImages(intent: Intent) {
        Selections.clear()

        // A null list sends nothing, yet the earlier selection has already been cleared.
        val imageUris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        if (imageUris != null) {
            val imageUrisSize = imageUris.size
            for (i in 0..<imageUrisSize) {
                val stream = imageUris.get(i)

                Logger.getLogger(AlbumContentFragment.TAG).debug(PhotoSyncApp.logInfo + "sharing URI = " + stream)

                // This uses the same scheme and MediaStore rules as the single-image handler,
                // applied to each URI in list order.
                if ("content" == stream.scheme) {
                    if (stream.toString().startsWith("content://media")) {
                        // Provider is MediaStore
                        try {
                            stream.lastPathSegment?.let {
                                val mediaid: Long = it.toLong()
                                Selections.setSelected(mediaid.toString(), true)
                            }
                        } catch (nfe: NumberFormatException) {
                            Selections.setSelected(stream.toString(), true)
                        }
                    } else {
                        Selections.setSelected(stream.toString(), true)
                    }
                } else if ("file" == stream.scheme) {
                    Selections.setSelected(stream.toString(), true)
                }
            }

            if (Selections.size() > 0) {
                PhotoSyncApp.setTransferObjects(Selections.selections, true)

                val broadCastIntent = Intent("com.elsavo.photosync.sharecontent-broadcast")
                PhotoSyncApp.appContext.sendBroadcast(broadCastIntent)
            }
        }
    }
}
