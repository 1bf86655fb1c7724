package com.evlaria.ringdimmer.lib.helper;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.widget.RemoteViews;

import com.evlaria.android.Log;
import com.evlaria.android.util.SettingUtils;
import com.evlaria.ringdimmer.lib.Params;
import com.evlaria.ringdimmer.lib.R;
import com.evlaria.ringdimmer.lib.app.RingDimmerApplication;
import com.evlaria.ringdimmer.lib.receiver.UpdateReceiver;

import java.util.Date;

public class RingDimmerHelper {
	
	private static final int ALARM_START_DELAY = 250;
	private static final float INPUT_BOOST = 0.08f;
	private static final float VIBRATE_AUDIO_INPUT_THRESHOLD = 0.80f;
	private static final int DB_RANGE = 50;
	private static final float SILENCE_THRESHOLD = 0.1f;
	private static final float POCKET_INPUT_BOOST = 0.25f;
	
	public static boolean isUpgradeInstalled(Context context, boolean defaultValue) { 
		final PackageManager pm = context.getPackageManager();
		
		try {
			// Both packages must be installed and signed with the same key to count as upgraded;
			// any exception returns the caller's default instead.
			final int sigResult = pm.checkSignatures("com.evlaria.ringdimmer.free", "com.evlaria.ringdimmer");
			return (sigResult == PackageManager.SIGNATURE_MATCH);
		} catch (Exception e) {
			//Just in case:
			Log.e("Could not determine if RingDimmer is installed", e);
		}
		
		//Fall back to the given default on an exception
		return defaultValue;
    }
	
	public static boolean isUpgradeInstalled(Context context) {
		return isUpgradeInstalled(context, false);
	}
	
	public static void hideNotification(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is R.string.app_name, the same id showNotification posts with, so
		// this cancels that notification.
		nm.cancel(R.string.app_name);
	}
	
	public static void showNotification(Context context) {
		// Show relative volume right now
		int percentage = (int)(((float)RingDimmerHelper.getCurrentRingVolume(context) / RingDimmerHelper.getMaxRingVolume(context)) * 100.0f);
		
		// Set the icon, scrolling text and timestamp
		int icon = R.drawable.status_icon;
		CharSequence tickerText = null;
		long when = System.currentTimeMillis();
		
		// Get the layout
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
		// The bar runs 0 to 100 because percentage is already scaled to that range.
		contentView.setProgressBar(R.id.ring_volume_progressbar, 100, percentage, false);
		switch (RingDimmerHelper.getCurrentRingerMode(context)) {
			case AudioManager.RINGER_MODE_NORMAL: 
				contentView.setImageViewResource(R.id.ring_volume_imageview, R.drawable.ic_notif_ring); break;
			case AudioManager.RINGER_MODE_SILENT: 
				contentView.setImageViewResource(R.id.ring_volume_imageview, R.drawable.ic_notif_mute); break;
			case AudioManager.RINGER_MODE_VIBRATE: 
				contentView.setImageViewResource(R.id.ring_volume_imageview, R.drawable.ic_notif_vibrate); break;
		}
		
		Notification notification = new Notification(icon, tickerText, when);
		notification.contentIntent = RingDimmerHelper.getRingDimmerActivityPendingIntent(context);
		notification.contentView = contentView;
		// Mark the notification as ongoing
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		
		//Notification manager
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Show the notification
		nm.notify(R.string.app_name, notification);
	}
	
	/**
	 * Helper function to show the notification if enabled, otherwise clear it
	 */
	public static void notify(Context context) {
		// Both settings default to true, so the notification shows until one of them is saved as
		// false.
		if (SettingUtils.get(context, Params.Settings.NOTIFICATION, Params.Settings.Default.NOTIFICATION) && 
				SettingUtils.get(context, Params.Settings.ENABLED, Params.Settings.Default.ENABLED)) {
			RingDimmerHelper.showNotification(context);
		} else {
			hideNotification(context);
		}
	}
	
	public static PendingIntent getRingDimmerActivityPendingIntent(Context context) {
		//Get the activity class from the application
		Class<?> clazz = ((RingDimmerApplication) context.getApplicationContext()).getNotificationIntentClass();
		
		//Create an intent to open the activity
		Intent intent = new Intent(context, clazz);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		return PendingIntent.getActivity(context, 0, intent, 0);
	}
	
	/**
	 * Clear any previous repeating alarms (if they exist)
	 */
	public static void cancelRepeatingAlarm(Context context) {
		// The action and request code 0 must match setupRepeatingAlarm's intent, or cancel will
		// not find the scheduled alarm.
		Intent intent = new Intent(UpdateReceiver.ACTION_UPDATE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        Log.i("Cancelling RingDimmer alarm");
	}
	
	/**
	 * Accuracy refers to the frequency that RingDimmer checks for updates.
	 * The accuracy setting is in the range [0-100].
	 * @return Update interval in milliseconds
	 */
	public static long getAccuracyInterval(Context context) {
		int accuracy = SettingUtils.get(context, Params.Settings.ACCURACY, Params.Settings.Default.ACCURACY);
		
		// Higher accuracy means a shorter interval: 50 gives 0.5 * 230000 + 10000 = 125000 ms, 100
		// gives 10000 ms and 0 gives 240000 ms.
		final float percentage = (100.0f - accuracy) / 100.0f;
		final long millisUntilUpdate = (long)(Params.INTERVAL_RANGE * percentage) + Params.INTERVAL_MIN;
		
		Log.i("Accuracy: "+accuracy+" - Interval: "+millisUntilUpdate);
		
		return millisUntilUpdate;
	}

	/**
	 * Calculates the relative input level from the decibel level 
	 */
	public static float getAudioInput(float decibelLevel) {
		// 30 dB maps to 0.0 and 80 dB (30 + DB_RANGE) to 1.0. The result is not clamped, so
		// quieter input goes negative and louder input goes above 1.
		//Scale decibel level relative to the minimum over DB_RANGE
		return (decibelLevel - Params.DB_MIN) / DB_RANGE;
	}
	
	public static int getCurrentRingerMode(Context context) {
		//Grab ringer mode from the audio manager
		final AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		return am.getRingerMode();
	}
	
	public static int getCurrentRingVolume(Context context) {
		return ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING);
	}
	
	public static int getMaxRingVolume(Context context) {
		return ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_RING);
	}
	
	public static int calculateRingVolume(Context context, float audioInput, float proximityInput) {
		//artificial input_boost
		int finalVolume;
		int maxVolume = RingDimmerHelper.getMaxRingVolume(context);
		int minVolume = SettingUtils.get(context, Params.Settings.MINIMUM_VOLUME, Params.Settings.Default.MINIMUM_VOLUME);
		int volumeBoost = SettingUtils.get(context, Params.Settings.VOLUME_BOOST, Params.Settings.Default.VOLUME_BOOST);
		
		//Calculate the volume to set as a relative step of the max
		finalVolume = (int)( ((audioInput + INPUT_BOOST) * maxVolume) + 0.5f);
		
		//A proximity reading of 0 suggests a pocketed phone
		if (proximityInput == 0.0f) { 
			if (audioInput > SILENCE_THRESHOLD) {
				Date d = new Date();
				// Hours 7 through 21 count as daytime; outside them the pocket boost is skipped.
				if (d.getHours() > 6 && d.getHours() < 22) {
					//during the day so pocketed phone likely
					//boost volume if there is audio input
					finalVolume++;
					Log.i("Pocketed phone detected");
				}
			}
		} 
		
		//Calculate final volume using volume boost
		volumeBoost = (volumeBoost - 3);
		Log.i("volume boost: "+volumeBoost);
		finalVolume = finalVolume + volumeBoost;
		
		//Normalize user volume to minimum/maximum
		if (finalVolume < minVolume) finalVolume = minVolume;
		if (finalVolume > maxVolume) finalVolume = maxVolume;
		
		Log.i("Final volume: "+finalVolume);
		return finalVolume;
	}
	
	public static boolean calculateVibrate(Context context, float audioInput, float proximityInput) {
		boolean vibrate = false;
		
		//Add input_boost
		audioInput += INPUT_BOOST;
		
		// A daytime pocket reading vibrates outright. At night the input is raised by 0.25
		// instead, so with the base boost a raw input of 0.47 already reaches the 0.80 threshold.
		if (proximityInput == 0.0f) {
			Date d = new Date();
			if (d.getHours() > 6 && d.getHours() < 22) {
				//during the day so pocketed phone likely
				vibrate = true;
			} else {
				//It is likely that the phone is in a pant-pocket
				//therefore, artificially boost the audio input
				audioInput += POCKET_INPUT_BOOST;
			}
		}
		
		if (audioInput >= VIBRATE_AUDIO_INPUT_THRESHOLD) {
			vibrate = true;
		}
		
		Log.i("Vibrate set to "+( (vibrate) ? "true" : "false" ));
		return vibrate;
	}
	
	public static void setRingVolume(Context context, int volume, boolean vibrate) {
		final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int vibrateTypeNotif = 0;
		int vibrateTypeRinger = 0;
		boolean setVibrationTypes = false;
		
		//Retrieve vibrate types from audio manager (not settings db)
		vibrateTypeNotif = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
		vibrateTypeRinger = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		
		//Force vibrate
		if (vibrate) {
			//Check if it is the user that changed the vibrate setting
			boolean userVibrateMode = SettingUtils.get(context, Params.Settings.USER_VIBRATE_MODE, Params.Settings.Default.USER_VIBRATE_MODE);
			// USER_VIBRATE_MODE true means the user's own vibrate types are in force. They are
			// saved only on this transition, so repeated vibrate calls do not overwrite the saved
			// values with the forced ON values.
			if (userVibrateMode) {
				Log.i("Enabling vibrate. Saving user settings.");
				
				//If so, store current setting, notification & ring types
				//& override the vibrater mode to true
				userVibrateMode = false;
				SettingUtils.save(context, Params.Settings.USER_VIBRATE_MODE, userVibrateMode);
				
				//Store user types
				SettingUtils.save(context, Params.Settings.USER_VIBRATE_TYPE_NOTIF, vibrateTypeNotif);
				SettingUtils.save(context, Params.Settings.USER_VIBRATE_TYPE_RING, vibrateTypeRinger);
				
				//Override types
				vibrateTypeNotif = AudioManager.VIBRATE_SETTING_ON;
				vibrateTypeRinger = AudioManager.VIBRATE_SETTING_ON;
				setVibrationTypes = true;
			}
		}
		
		//If vibrate was overridden earlier, restore the saved user types
		else {
			boolean userVibrateMode = SettingUtils.get(context, Params.Settings.USER_VIBRATE_MODE, Params.Settings.Default.USER_VIBRATE_MODE);
			// Restores only after an override was recorded, then flips the flag back so the
			// restore happens once.
			if (!userVibrateMode) {
				Log.i("Using user vibrate settings");
				userVibrateMode = true;
				SettingUtils.save(context, Params.Settings.USER_VIBRATE_MODE, userVibrateMode);
				// The current types act as fallback if nothing was saved.
				vibrateTypeNotif = SettingUtils.get(context, Params.Settings.USER_VIBRATE_TYPE_NOTIF, vibrateTypeNotif);
				vibrateTypeRinger = SettingUtils.get(context, Params.Settings.USER_VIBRATE_TYPE_RING, vibrateTypeRinger);
				setVibrationTypes = true;
			}
		}
		
		//Set ring volume
		am.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
		Log.i("Ring volume set to "+volume+"/"+RingDimmerHelper.getMaxRingVolume(context));
		
		//Set up vibrate settings if they were changed above
		if (setVibrationTypes) {
			am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, vibrateTypeNotif);
			am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vibrateTypeRinger);
			
			Log.i("Notification vibrate set to "+vibrateTypeNotif);
			Log.i("Ringer vibrate set to "+vibrateTypeRinger);
		}
	}
	
	public static void setupRepeatingAlarm(Context context) {
		setupRepeatingAlarm(context, false);
	}
	
	public static void setupRepeatingAlarm(Context context, boolean startNow) {
		setupRepeatingAlarm(context, getAccuracyInterval(context), startNow);
	}
	
	public static void setupRepeatingAlarm(Context context, long alarmInterval) {
		setupRepeatingAlarm(context, alarmInterval, false);
	}
	
	/**
	 * Setup repeating alarms with the given interval
	 */
	public static void setupRepeatingAlarm(Context context, long alarmInterval, boolean startNow) {
		//Store the alarm interval
		SettingUtils.save(context, Params.Settings.ALARM_INTERVAL, alarmInterval);
		//Setup a new alarm to trigger the receiver
		Intent intent = new Intent(UpdateReceiver.ACTION_UPDATE);
		// Request code 0 and the UPDATE action make this the same PendingIntent that
		// cancelRepeatingAlarm cancels. Cancelling it before scheduling ensures only one repeating
		// alarm exists.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		long startAlarm;
		if (startNow) {
			// Starting now still waits ALARM_START_DELAY (250 ms) rather than firing at the
			// current instant.
			startAlarm = System.currentTimeMillis() + ALARM_START_DELAY;
		} else {
			startAlarm = System.currentTimeMillis() + alarmInterval;
		}
		
		//Clear previous alarms
		alarmManager.cancel(pi);
		
		//Schedule a repeating alarm with the interval
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startAlarm, alarmInterval, pi);
		
		if (startNow) {
			Log.i("Starting RingDimmer alarm now, repeating every "+(alarmInterval/1000)+" seconds");
		} else {
			Log.i("Starting RingDimmer alarm in "+(alarmInterval/1000)+" seconds");
		}
	}
}
