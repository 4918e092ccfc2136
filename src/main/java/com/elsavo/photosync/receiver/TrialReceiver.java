/*
 * Schedules and delivers one-day-before-expiry notices for three add-on trials. Trial times are
 * read from string preferences holding seconds and turned into alarms that broadcast back to this
 * receiver with the add-on id in the "SKU" extra. When an alarm fires, onReceive posts a notice
 * unless that add-on or the full-featured add-on is installed, then calls setTrialNotifications to
 * rebuild the alarms. setTrialNotifications always starts by cancelling, and it starts the boot
 * receiver only while at least one alarm is pending, stopping it otherwise.
 */
package com.elsavo.photosync.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elsavo.photosync.NotificationHelper;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

import java.util.ArrayList;
import java.util.Date;

public class TrialReceiver extends BroadcastReceiver {

	private static final String TAG = "TrialReceiver";
	/**
	 * Both fields belong to this instance. alarmMgr stays null until setTrialNotifications runs on
	 * this object, so cancelTrialNotifications only cancels alarms that this same instance
	 * scheduled.
	 */
	private AlarmManager alarmMgr;
	private ArrayList<PendingIntent> alarmIntents = new ArrayList<>();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each branch checks the add-on named by the extra and the full-featured add-on. An
		// unknown or missing SKU posts nothing but still reschedules below.
		if ("com.elsavo.photosync.autotransfer".equals(intent.getStringExtra("SKU"))) {
			if (PhotoSyncPrefs.getInstance().isAddOnInstalled("com.elsavo.photosync.autotransfer")== false && PhotoSyncPrefs.getInstance().isAddOnInstalled("com.elsavo.photosync.fullfeatured")== false) {
				NotificationHelper.INSTANCE.sendAddOnNotification(intent.getStringExtra("SKU"), PhotoSyncApp.getApp().getResources().getString(R.string.sku_autotransfer_trial), PhotoSyncApp.getApp().getResources().getString(R.string.trial_expires_in_one_day));
			}
		} else if ("com.elsavo.photosync.nas".equals(intent.getStringExtra("SKU"))) {
			if (PhotoSyncPrefs.getInstance().isAddOnInstalled("com.elsavo.photosync.nas")== false && PhotoSyncPrefs.getInstance().isAddOnInstalled("com.elsavo.photosync.fullfeatured")== false) {
				NotificationHelper.INSTANCE.sendAddOnNotification(intent.getStringExtra("SKU"), String.format(PhotoSyncApp.getApp().getResources().getString(R.string.sku_nas_trial), PhotoSyncPrefs.appName()), PhotoSyncApp.getApp().getResources().getString(R.string.trial_expires_in_one_day));
			}
		} else if ("com.elsavo.photosync.photoservices".equals(intent.getStringExtra("SKU"))) {
			if (PhotoSyncPrefs.getInstance().isAddOnInstalled("com.elsavo.photosync.photoservices")== false && PhotoSyncPrefs.getInstance().isAddOnInstalled("com.elsavo.photosync.fullfeatured")== false) {
				NotificationHelper.INSTANCE.sendAddOnNotification(intent.getStringExtra("SKU"), String.format(PhotoSyncApp.getApp().getResources().getString(R.string.sku_photoservices_trial), PhotoSyncPrefs.appName()), PhotoSyncApp.getApp().getResources().getString(R.string.trial_expires_in_one_day));
			}
		}
		// Runs for every broadcast. The alarm that just fired now has a time in the past, so it is
		// not set again, and the remaining future alarms are kept.
		setTrialNotifications(context);
	}

	public void setTrialNotifications(Context context) {
		cancelTrialNotifications(context);

		alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		// Preferences hold seconds as text, and multiplying by 1000 gives epoch milliseconds for
		// AlarmManager.RTC, so "86400" becomes 86400000. A missing key reads as "0", meaning no
		// trial, and non-numeric text makes parseLong throw NumberFormatException.
		long autoTransferTime = Long.parseLong(PhotoSyncPrefs.getInstance().getStringPreference("pref_key_trial_autotransfer_notification", "0")) * 1000;
		long nasTime = Long.parseLong(PhotoSyncPrefs.getInstance().getStringPreference("pref_key_trial_nas_notification", "0")) * 1000;
		long photoServicesTime = Long.parseLong(PhotoSyncPrefs.getInstance().getStringPreference("pref_key_trial_photoservices_notification", "0")) * 1000;
		// A zero sum means no trial has a time set, so there is nothing to schedule.
		if (autoTransferTime + nasTime + photoServicesTime > 0) {
			long currentTime = new Date().getTime();
			// This branch runs when every known time lies in the past, so no alarm is needed and
			// the boot receiver is stopped. If autotransfer is 0 and nas is in the future, this
			// test fails and only the nas alarm is set below.
			if (autoTransferTime < currentTime && nasTime < currentTime && photoServicesTime < currentTime) {
				PhotoSyncApp.getApp().stopTrialBootReceiver();
				return;
			}

			boolean receiverStarted = false;
			if (autoTransferTime > currentTime) {
				Intent triggerI = new Intent(context, TrialReceiver.class);
				triggerI.putExtra("SKU", "com.elsavo.photosync.autotransfer");
				// Request codes 10, 11 and 12 keep the three PendingIntents distinct.
				// PendingIntent matching ignores extras, so intents that differ only in the SKU
				// would otherwise replace one another.
				final PendingIntent transitionP = PendingIntent.getBroadcast(context, 10, triggerI, PendingIntent.FLAG_IMMUTABLE);

				alarmIntents.add(transitionP);
				// From KitKat on, setExact fires once at the given time. Older releases use a
				// repeating alarm with a 365-day interval of 31,536,000,000 ms.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					alarmMgr.setExact(AlarmManager.RTC, autoTransferTime, transitionP);
				} else {
					alarmMgr.setRepeating(AlarmManager.RTC, autoTransferTime, 365L*24*60*60*1000, transitionP);
				}
				receiverStarted = true;
			}
			if (nasTime > currentTime) {
				Intent triggerI = new Intent(context, TrialReceiver.class);
				triggerI.putExtra("SKU", "com.elsavo.photosync.nas");
				final PendingIntent transitionP = PendingIntent.getBroadcast(context, 11, triggerI, PendingIntent.FLAG_IMMUTABLE);

				alarmIntents.add(transitionP);
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					alarmMgr.setExact(AlarmManager.RTC, nasTime, transitionP);
				} else {
					alarmMgr.setRepeating(AlarmManager.RTC, nasTime, 365L*24*60*60*1000, transitionP);
				}
				receiverStarted = true;
			}
			if (photoServicesTime > currentTime) {
				Intent triggerI = new Intent(context, TrialReceiver.class);
				triggerI.putExtra("SKU", "com.elsavo.photosync.photoservices");
				final PendingIntent transitionP = PendingIntent.getBroadcast(context, 12, triggerI, PendingIntent.FLAG_IMMUTABLE);

				alarmIntents.add(transitionP);
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					alarmMgr.setExact(AlarmManager.RTC, photoServicesTime, transitionP);
				} else {
					alarmMgr.setRepeating(AlarmManager.RTC, photoServicesTime, 365L*24*60*60*1000, transitionP);
				}
				receiverStarted = true;
			}

			// receiverStarted is true only when at least one of the three alarms above was set.
			if (receiverStarted == true) {
				PhotoSyncApp.getApp().startTrialBootReceiver();
			} else {
				PhotoSyncApp.getApp().stopTrialBootReceiver();
			}
		} else {
			PhotoSyncApp.getApp().stopTrialBootReceiver();
		}

	}

	public void cancelTrialNotifications(Context context) {
		if (alarmMgr != null && alarmIntents != null) {
			for (PendingIntent intent : alarmIntents) {
				alarmMgr.cancel(intent);
			}
			alarmIntents.clear();
		}
		// The boot receiver is stopped even when nothing was cancelled. setTrialNotifications
		// starts it again if any alarm gets set.
		PhotoSyncApp.getApp().stopTrialBootReceiver();
	}
}
