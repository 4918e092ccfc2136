/*
 * Builds and posts the app's Android notifications. When the singleton is first used, its init
 * block registers six notification channels with the system NotificationManager. Each send* method
 * checks a PhotoSyncPrefs switch, asks a matching get* method for a NotificationCompat.Builder,
 * and passes it to the private notify, which posts only when the builder is non-null and the app's
 * notifications are enabled. The sent, received and transfer-error builders return null when there
 * is nothing to report, and notify then drops the call. Every builder's tap action opens
 * PhotoSyncMainActivity through a TaskStackBuilder, and kinds that share a notification ID replace
 * each other on screen.
 */
package com.elsavo.photosync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.DeadSystemException
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.activities.PhotoSyncMainActivity
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

object NotificationHelper {

    /**
     * Set once in init and read by areNotificationsEnabled and notify; every use goes through ?.
     * so a null manager turns channel creation and posting into no-ops.
     */
    private var manager: NotificationManager? = null

    /**
     * Channel IDs are used both when the channels are created in init and when builders are made,
     * so a builder's channel must match one of these to be shown on Android 8 and later.
     */
    const val NOTIFICATION_CHANNEL_DEFAULT = "default"
    const val NOTIFICATION_CHANNEL_SENT = "sent-objects"
    const val NOTIFICATION_CHANNEL_RECEIVED = "received-objects"
    const val NOTIFICATION_CHANNEL_BACKGROUND = "background"
    const val NOTIFICATION_CHANNEL_SKU_INFO = "sku-info"
    const val NOTIFICATION_CHANNEL_AUTOTRANSFER = "autotransfer-channel"

    /**
     * manager.notify replaces any visible notification that has the same ID. Sent summaries,
     * transfer errors and plain send messages all use NOTIFICATION_ID_SENT_CHANNEL, so the newest
     * of them replaces the older one.
     */
    const val NOTIFICATION_ID_DEFAULT = 1999
    const val NOTIFICATION_ID_SENT_CHANNEL = 2000
    const val NOTIFICATION_ID_BACKGROUND_CHANNEL = 2001
    const val NOTIFICATION_ID_RECEIVED_CHANNEL = 2002
    const val NOTIFICATION_ID_SKU_INFO_CHANNEL = 2003
    const val NOTIFICATION_ID_AUTOTRANSFER_CHANNEL = 2004

    /**
     * Runs on first access of the object, so every channel exists before any builder here is
     * posted. Creating a channel whose ID already exists only updates its name, so changing the
     * importance, light or visibility below has no effect where the channel was already created.
     */
    init {
        manager = PhotoSyncApp.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val importanceNormal = NotificationManager.IMPORTANCE_DEFAULT
        val importanceMax = NotificationManager.IMPORTANCE_HIGH

        // Only the background and autotransfer channels use IMPORTANCE_HIGH; the other four use
        // the default importance.
        val notificationChannelBackground = NotificationChannel(
            NOTIFICATION_CHANNEL_BACKGROUND,
            resourceTranslation(R.string.notification_channel_background),
            importanceMax
        )
        notificationChannelBackground.lightColor = Color.GREEN
        notificationChannelBackground.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        manager?.createNotificationChannel(notificationChannelBackground)

        val notificationChannelDefault = NotificationChannel(
            NOTIFICATION_CHANNEL_DEFAULT,
            resourceTranslation(R.string.notification_channel_default),
            importanceNormal
        )
        notificationChannelDefault.lightColor = Color.GREEN
        notificationChannelDefault.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        manager?.createNotificationChannel(notificationChannelDefault)

        val notificationChannelSentObjects = NotificationChannel(
            NOTIFICATION_CHANNEL_SENT,
            resourceTranslation(R.string.notification_channel_sent),
            importanceNormal
        )
        notificationChannelSentObjects.lightColor = Color.GREEN
        notificationChannelSentObjects.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        manager?.createNotificationChannel(notificationChannelSentObjects)


        val notificationChannelReceivedObjects = NotificationChannel(
            NOTIFICATION_CHANNEL_RECEIVED,
            resourceTranslation(R.string.notification_channel_received),
            importanceNormal
        )
        notificationChannelReceivedObjects.lightColor = Color.GREEN
        notificationChannelReceivedObjects.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        manager?.createNotificationChannel(notificationChannelReceivedObjects)

        val notificationChannelAutotransfer = NotificationChannel(
            NOTIFICATION_CHANNEL_AUTOTRANSFER,
            resourceTranslation(R.string.notification_channel_autotransfer),
            importanceMax
        )
        notificationChannelAutotransfer.lightColor = Color.GREEN
        // The autotransfer channel is the only one set to VISIBILITY_PUBLIC, so its full content
        // can show on a secure lock screen; the others are private.
        notificationChannelAutotransfer.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        manager?.createNotificationChannel(notificationChannelAutotransfer)

        // This channel takes the app name as its user-visible name rather than a channel-specific
        // string.
        val notificationChannelSkuInfo = NotificationChannel(
            NOTIFICATION_CHANNEL_SKU_INFO,
            resourceTranslation(R.string.app_name),
            importanceNormal
        )
        notificationChannelSkuInfo.lightColor = Color.GREEN
        notificationChannelSkuInfo.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        manager?.createNotificationChannel(notificationChannelSkuInfo)

    }

    /**
     * False both when the manager is null and when the user has blocked all of the app's
     * notifications.
     */
    private fun areNotificationsEnabled(): Boolean {
        return manager?.areNotificationsEnabled() == true
    }

    private fun getSmallIcon(): Int {
        return R.drawable.notification_icon_small
    }

    /**
     * Builds the finished-transfer summary and returns null when neither count is positive. With 3
     * photos and 0 videos, the plural "n_photos" form for 3 is formatted into transferred_objects
     * (or autotransferred_objects) along with the device. With 0 and 0, or negative counts, the
     * title stays empty and the result is null.
     */
    fun getSentNotification(transferredPhotos: Int, transferredVideos: Int, receivingDevice: String?, isAutotransfer: Boolean = false): NotificationCompat.Builder? {

        var title = ""
        // getQuantityString picks the plural form for the count, and String.format then puts the
        // count into it. Both strings are built even when one of them goes unused.
        val photoString = String.format(PhotoSyncApp.appContext.resources.getQuantityString(
            R.plurals.n_photos, transferredPhotos), transferredPhotos)
        val videoString = String.format(PhotoSyncApp.appContext.resources.getQuantityString(
            R.plurals.n_videos, transferredVideos), transferredVideos)
        if (transferredPhotos > 0 && transferredVideos > 0) {
            title = String.format(
                resourceTranslation(if (isAutotransfer) R.string.autotransferred_photos_and_videos else R.string.transferred_photos_and_videos),
                photoString, videoString, receivingDevice
            )
        } else if (transferredPhotos > 0) {
            title = String.format(
                if (isAutotransfer) resourceTranslation(R.string.autotransferred_objects) else resourceTranslation(R.string.transferred_objects),
                photoString, receivingDevice
            )
        } else if (transferredVideos > 0) {
            title = String.format(
                if (isAutotransfer) resourceTranslation(R.string.autotransferred_objects) else resourceTranslation(R.string.transferred_objects),
                videoString, receivingDevice
            )
        }

        // For the large icon, Glide loads the last transferred file from its cache only. A file
        // that is not cached makes the load fail, which lands in the ExecutionException branch and
        // uses the placeholder drawable.
        val bitmap: Bitmap? = if (PhotoSyncApp.lastTransferredFile != null) {
            val future = GlideApp.with(PhotoSyncApp.appContext)
                .asBitmap()
                .load(PhotoSyncApp.lastTransferredFile)
                .placeholder(R.drawable.photo_grid_small_dark)
                .onlyRetrieveFromCache(true)
                .submit()

            try {
                // get() blocks the calling thread until Glide finishes or fails.
                future.get()
            } catch (e: CancellationException) {
                // All three failure paths, and the no-file case, decode the same placeholder so
                // the notification always has a large icon.
                BitmapFactory.decodeResource(PhotoSyncApp.resources, R.drawable.photo_grid_small_dark)
            } catch (e: ExecutionException) {
                BitmapFactory.decodeResource(PhotoSyncApp.resources, R.drawable.photo_grid_small_dark)
            } catch (e: InterruptedException) {
                BitmapFactory.decodeResource(PhotoSyncApp.resources, R.drawable.photo_grid_small_dark)
            }
        } else {
            BitmapFactory.decodeResource(PhotoSyncApp.resources, R.drawable.photo_grid_small_dark)
        }

        // An empty title means no count was positive, so no notification is built.
        if (title.isNotEmpty()) {
            try {
                val mainIntent = Intent(PhotoSyncApp.appContext, PhotoSyncMainActivity::class.java)
                val stackBuilder = TaskStackBuilder.create(PhotoSyncApp.appContext)
                stackBuilder.addParentStack(PhotoSyncMainActivity::class.java)
                stackBuilder.addNextIntent(mainIntent)
                // All builders in this object use request code 0 with the same activity intent, so
                // they share one PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras, and
                // FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
                val pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                // isAutotransfer picks the channel. The title line is always the app name, and the
                // composed summary goes into both the collapsed text and the expanded BigTextStyle
                // text.
                return NotificationCompat.Builder(PhotoSyncApp.appContext, if (isAutotransfer) NOTIFICATION_CHANNEL_AUTOTRANSFER else NOTIFICATION_CHANNEL_SENT)
                    .setSmallIcon(R.drawable.notification_icon_small)
                    .setLargeIcon(bitmap)
                    .setContentTitle(resourceTranslation(R.string.app_name))
                    .setContentText(title)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(title))
            } catch (e: DeadSystemException) {
                // system is going down; no notification is shown
            }
        }

        // Reached when the title is empty or when building failed with DeadSystemException.
        return null
    }

    /**
     * Same title selection as getSentNotification, but it reads the counts and device from
     * TransferSettings, has no autotransfer variants, and uses no Glide thumbnail. Returns null
     * when both received counts are zero or less.
     */
    fun getReceivedNotification(settings: TransferSettings): NotificationCompat.Builder? {

        var title = ""
        val photoString = String.format(PhotoSyncApp.appContext.resources.getQuantityString(
            R.plurals.n_photos, settings.receivedphotos), settings.receivedphotos)
        val videoString = String.format(PhotoSyncApp.appContext.resources.getQuantityString(
            R.plurals.n_videos, settings.receivedvideos), settings.receivedvideos)

        if (settings.receivedphotos > 0 && settings.receivedvideos > 0) {
            title = String.format(
                resourceTranslation(R.string.received_photos_and_videos),
                photoString, videoString, settings.device
            )
        } else if (settings.receivedphotos > 0) {
            title = String.format(
                resourceTranslation(R.string.received_objects),
                photoString, settings.device
            )
        } else if (settings.receivedvideos > 0) {
            title = String.format(
                resourceTranslation(R.string.received_objects),
                videoString, settings.device
            )
        }

        // The video tile is used only when the transfer received videos and no photos. For
        // example, 0 photos and 2 videos gives video_grid_small_dark, while 1 photo and 2 videos
        // gives the photo tile.
        val smallIconId = if (settings.receivedphotos == 0 && settings.receivedvideos > 0) R.drawable.video_grid_small_dark else R.drawable.photo_grid_small_dark
        val bitmap = BitmapFactory.decodeResource(PhotoSyncApp.resources, smallIconId)

        if (title.isNotEmpty()) {
            val mainIntent = Intent(PhotoSyncApp.appContext, PhotoSyncMainActivity::class.java)
            val stackBuilder = TaskStackBuilder.create(PhotoSyncApp.appContext)
            stackBuilder.addParentStack(PhotoSyncMainActivity::class.java)
            stackBuilder.addNextIntent(mainIntent)
            val pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            return NotificationCompat.Builder(PhotoSyncApp.appContext, NOTIFICATION_CHANNEL_RECEIVED)
                .setSmallIcon(R.drawable.notification_icon_small)
                .setLargeIcon(bitmap)
                .setContentTitle(resourceTranslation(R.string.app_name))
                .setContentText(title)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setStyle(NotificationCompat.BigTextStyle().bigText(title))
        }

        // Only reached when no title was built, i.e. no positive received count.
        return null
    }

    /**
     * Never returns null. sku must be non-null because the !! below throws otherwise, and it also
     * selects the accent color from PhotoSyncPrefs.
     */
    fun getAddOnNotification(sku: String?, title: String?, message: String?): NotificationCompat.Builder {
        val smallIconId = R.drawable.icon_square_dark
        val bitmap = BitmapFactory.decodeResource(PhotoSyncApp.resources, smallIconId)

        val mainIntent = Intent(PhotoSyncApp.appContext, PhotoSyncMainActivity::class.java)
        val stackBuilder = TaskStackBuilder.create(PhotoSyncApp.appContext)
        stackBuilder.addParentStack(PhotoSyncMainActivity::class.java)
        stackBuilder.addNextIntent(mainIntent)
        val pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        return NotificationCompat.Builder(PhotoSyncApp.appContext, NOTIFICATION_CHANNEL_SKU_INFO)
            .setSmallIcon(R.drawable.notification_icon_small)
            .setLargeIcon(bitmap)
            .setColor(PhotoSyncPrefs.getSkuBackgroundColor(sku!!))
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
    }

    /**
     * General-purpose builder with the square app icon as its large icon. channel must be non-null
     * because of the !!, and it should be one of the IDs registered in init.
     */
    fun getNotification(title: String?, body: String?, channel: String?): NotificationCompat.Builder {
        val icon = BitmapFactory.decodeResource(PhotoSyncApp.resources, R.drawable.icon_square_dark)
        val mainIntent = Intent(PhotoSyncApp.appContext, PhotoSyncMainActivity::class.java)
        val stackBuilder = TaskStackBuilder.create(PhotoSyncApp.appContext)
        stackBuilder.addParentStack(PhotoSyncMainActivity::class.java)
        stackBuilder.addNextIntent(mainIntent)
        val pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        return NotificationCompat.Builder(PhotoSyncApp.appContext, channel!!)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(getSmallIcon())
            .setLargeIcon(icon)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
    }

    /**
     * Same as getNotification except that the caller supplies the large icon; a null icon falls
     * back to the square app icon.
     */
    fun getForegroundNotification(title: String?, body: String?, channel: String?, icon: Bitmap?): NotificationCompat.Builder {
        val largeIcon = icon ?: BitmapFactory.decodeResource(PhotoSyncApp.resources, R.drawable.icon_square_dark)
        val mainIntent = Intent(PhotoSyncApp.appContext, PhotoSyncMainActivity::class.java)
        val stackBuilder = TaskStackBuilder.create(PhotoSyncApp.appContext)
        stackBuilder.addParentStack(PhotoSyncMainActivity::class.java)
        stackBuilder.addNextIntent(mainIntent)
        val pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        return NotificationCompat.Builder(PhotoSyncApp.appContext, channel!!)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(getSmallIcon())
            .setLargeIcon(largeIcon)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
    }

    /**
     * The header uses the object_transfer_error plural chosen by the error count and is filled
     * with that count and the device. Only each key's filePath appears in the text, and because
     * HashMap iteration order is unspecified, the paths appear in no set order.
     */
    fun getTransferErrorNotification(errors: java.util.HashMap<MediaFile, IOException>, receivingDevice: String?): NotificationCompat.Builder? {

        var message = String.format(PhotoSyncApp.appContext.resources.getQuantityString(
            R.plurals.object_transfer_error, errors.size), errors.size, receivingDevice) + "\n"
        for (errorEntry in errors.entries) {
            // trimIndent drops the blank first and last lines of the raw string and the shared
            // indent, so each entry appends a newline and then the path. Since the header already
            // ends with a newline, a blank line separates it from the first path.
            message += """
                
                ${errorEntry.key.filePath}
                """.trimIndent()
        }

        val bitmap = BitmapFactory.decodeResource(PhotoSyncApp.resources, R.drawable.icon_square_dark)
        if (message.isNotEmpty()) {
            val mainIntent = Intent(PhotoSyncApp.appContext, PhotoSyncMainActivity::class.java)
            val stackBuilder = TaskStackBuilder.create(PhotoSyncApp.appContext)
            stackBuilder.addParentStack(PhotoSyncMainActivity::class.java)
            stackBuilder.addNextIntent(mainIntent)
            val pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            return NotificationCompat.Builder(PhotoSyncApp.appContext, NOTIFICATION_CHANNEL_SENT)
                .setSmallIcon(R.drawable.notification_icon_small)
                .setLargeIcon(bitmap)
                .setContentTitle(resourceTranslation(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
        }

        return null
    }



    /**
     * Central posting point for all send* methods: a null builder, or notifications disabled at
     * system level, means nothing is posted.
     */
    private fun notify(id: Int, builder: NotificationCompat.Builder?) {
        if (builder != null && areNotificationsEnabled()) {
            manager?.notify(id, builder.build())
        }
    }



    /**
     * Transfer errors are gated by the same preference as sent notifications and share their ID,
     * so an error report replaces a finish summary and the other way round.
     */
    fun sendTransferErrorNotification(errors: java.util.HashMap<MediaFile, IOException>, receivingDevice: String) {
        if (PhotoSyncPrefs.canSendSentNotifications()) {
            notify(NOTIFICATION_ID_SENT_CHANNEL, getTransferErrorNotification(errors, receivingDevice))
        }
    }

    /**
     * When both counts are zero, getSentNotification returns null and notify posts nothing.
     */
    fun sendFinishNotification(transferredPhotos: Int, transferredVideos: Int, receivingDevice: String, isAutotransfer: Boolean = false) {
        if (PhotoSyncPrefs.canSendSentNotifications()) {
            notify(NOTIFICATION_ID_SENT_CHANNEL, getSentNotification(transferredPhotos, transferredVideos, receivingDevice, isAutotransfer))
        }
    }

    /**
     * A null settings object is ignored, as is any transfer with no positive received count.
     */
    fun sendReceiveNotification(settings: TransferSettings?) {
        if (PhotoSyncPrefs.canSendReceiveNotifications() && settings != null)
            notify(NOTIFICATION_ID_RECEIVED_CHANNEL, getReceivedNotification(settings))
    }

    /**
     * Posts the message text under the app name on the sent channel, using the sent ID.
     */
    fun sendSendNotification(message: String) {
        if (PhotoSyncPrefs.canSendSentNotifications()) {
            notify(NOTIFICATION_ID_SENT_CHANNEL, getNotification(resourceTranslation(R.string.app_name), message, NOTIFICATION_CHANNEL_SENT))
        }
    }

    /**
     * Gated by its own autotransfer preference and posted on the high-importance autotransfer
     * channel.
     */
    fun sendAutotransferNotification(message: String) {
        if (PhotoSyncPrefs.canSendAutotransferNotifications()) {
            notify(NOTIFICATION_ID_AUTOTRANSFER_CHANNEL, getNotification(resourceTranslation(R.string.app_name), message, NOTIFICATION_CHANNEL_AUTOTRANSFER))
        }
    }

    /**
     * No preference check here: the add-on notice is posted whenever the system allows the app's
     * notifications, and a null sku throws inside getAddOnNotification.
     */
    fun sendAddOnNotification(sku: String?, title: String?, message: String?) {
        notify(NOTIFICATION_ID_SKU_INFO_CHANNEL, getAddOnNotification(sku, title, message))
    }

    /**
     * The preference is checked first, then an empty message returns without posting anything.
     */
    fun sendAppNotification(message: String) {
        if (PhotoSyncPrefs.canSendDefaultNotifications()) {
            if (message.isEmpty()) {
                return
            }
            notify(NOTIFICATION_ID_DEFAULT, getNotification(PhotoSyncApp.resources.getString(R.string.app_name), message, NOTIFICATION_CHANNEL_DEFAULT))
        }
    }

}
