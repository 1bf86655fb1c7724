package com.evlaria.ringdimmer.lib.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.evlaria.android.util.SettingUtils;
import com.evlaria.ringdimmer.lib.Params;
import com.evlaria.ringdimmer.lib.R;
import com.evlaria.ringdimmer.lib.helper.RingDimmerHelper;

public class RingDimmerAppWidgetProvider extends AppWidgetProvider {
	
	private static final int BUTTON_ENABLED = 0;
	private static final int BUTTON_SMART_VIBRATE = 1;
	
	/**
	 * Static so that one listener serves every widget instance and the broadcasts between them.
	 * Holding it here also keeps a strong reference to the registered listener.
	 */
	private static SettingsListener sSettingsListener;
	
	@Override
	public void onEnabled(Context context) {
		//This method is called when the first widget is created
		checkListener(context);
	}
	
	@Override
	public void onDisabled(Context context) {
		//This method will be called when the last widget is removed
		if (sSettingsListener != null) {
			sSettingsListener.stopListening();
			sSettingsListener = null;
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		//Get RemoteViews that have been updated
		RemoteViews views = buildUpdate(context);
		
	    for (int i = 0; i < appWidgetIds.length; i++) {
	        //Update a specific widget instance
	        appWidgetManager.updateAppWidget(appWidgetIds[i], views);
	    }
	}
	
	public static void updateWidget(Context context) {
		//Get all instances of this widget (there should only be one)
		ComponentName widget = new ComponentName(context.getPackageName(), 
				context.getString(R.string.widget_class_name));
		
		//Update the widget
		RemoteViews views = buildUpdate(context);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(widget, views);
		
		//Make sure the settings listener exists once updates have started
		checkListener(context);
	}
	
	private static void checkListener(Context context) {
		if (sSettingsListener == null) {
			// The application context is kept because the receiver's context does not outlive one
			// broadcast.
			sSettingsListener = new SettingsListener(context.getApplicationContext());
			sSettingsListener.startListening();
		}
	}
	
	static RemoteViews buildUpdate(Context context) {
	    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_ringdimmer);
		
		//Set current ring volume
		int ringVolumeMaximum = RingDimmerHelper.getMaxRingVolume(context);
		int ringVolume = RingDimmerHelper.getCurrentRingVolume(context);
		
		//Create pending intents for top bar buttons
		views.setOnClickPendingIntent(R.id.btn_enabled, getLaunchPendingIntent(context, BUTTON_ENABLED));
		views.setOnClickPendingIntent(R.id.btn_smart_vibrate, getLaunchPendingIntent(context, BUTTON_SMART_VIBRATE));
		views.setOnClickPendingIntent(R.id.btn_start_activity, RingDimmerHelper.getRingDimmerActivityPendingIntent(context));
		
		// The bar's range is the device's ring stream maximum, so the widget shows raw volume
		// steps.
		views.setProgressBar(R.id.ring_volume_progressbar, ringVolumeMaximum, ringVolume, false);
		
		updateButtons(views, context);
		
		return views;
	}
	
	private static void updateButtons(RemoteViews views, Context context) {
		boolean enabledEnabled = SettingUtils.get(context, Params.Settings.ENABLED, Params.Settings.Default.ENABLED);
		boolean smartVibrateEnabled = SettingUtils.get(context, Params.Settings.SMART_VIBRATE, Params.Settings.Default.SMART_VIBRATE);
		
		if (enabledEnabled) {
			views.setImageViewResource(R.id.img_enabled, R.drawable.ic_appwidget_settings_enabled_on_holo);
			views.setImageViewResource(R.id.ind_enabled, R.drawable.appwidget_settings_ind_on_c_holo);
		} else {
			views.setImageViewResource(R.id.img_enabled, R.drawable.ic_appwidget_settings_enabled_off_holo);
			views.setImageViewResource(R.id.ind_enabled, R.drawable.appwidget_settings_ind_off_c_holo);
		}
		
		if (smartVibrateEnabled) {
			views.setImageViewResource(R.id.img_smart_vibrate, R.drawable.ic_appwidget_settings_smart_vibrate_on_holo);
			views.setImageViewResource(R.id.ind_smart_vibrate, R.drawable.appwidget_settings_ind_on_r_holo);
		} else {
			views.setImageViewResource(R.id.img_smart_vibrate, R.drawable.ic_appwidget_settings_smart_vibrate_off_holo);
			views.setImageViewResource(R.id.ind_smart_vibrate, R.drawable.appwidget_settings_ind_off_r_holo);
		}
	}
	
	/**
	 * Creates an intent that will be caught by the receiver.
	 * Url param used to specify which launcher button is pressed.
	 */
	private static PendingIntent getLaunchPendingIntent(Context context, int id) {
	    Intent launchIntent = new Intent();
	    launchIntent.setClassName(context, context.getString(R.string.widget_class_name));
	    launchIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);
	    // The data URI carries the button id and makes the two PendingIntents distinct; intents
	    // that differ only in extras would share one PendingIntent.
	    launchIntent.setData(Uri.parse("custom:"+id));
	    
	    return PendingIntent.getBroadcast(context, 0, launchIntent, 0);
	}
	
	/**
	 * Called for every broadcast and before each of the above callback methods 
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)) {
			Uri data = intent.getData();
			// The scheme-specific part is the id written by getLaunchPendingIntent, e.g.
			// "custom:1" gives 1.
			int buttonId = Integer.parseInt(data.getSchemeSpecificPart());
			if (buttonId == BUTTON_ENABLED) {
				boolean enabled = SettingUtils.get(context, Params.Settings.ENABLED, Params.Settings.Default.ENABLED);
				SettingUtils.save(context, Params.Settings.ENABLED, !enabled);
				// Toggling ENABLED also shows or hides the notification, since notify checks that
				// setting.
				RingDimmerHelper.notify(context);
			} else if (buttonId == BUTTON_SMART_VIBRATE) {
				boolean enabled = SettingUtils.get(context, Params.Settings.SMART_VIBRATE, Params.Settings.Default.SMART_VIBRATE);
				SettingUtils.save(context, Params.Settings.SMART_VIBRATE, !enabled);
			}
		}
		
		// Runs on every broadcast but the last widget's removal, so the views and listener are
		// refreshed each time and the listener that onDisabled stopped is not started again.
		if (!AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(intent.getAction())) {
			updateWidget(context);
		}
	}
	
	/**
	 * A SettingsListener helper is used to update the widget automatically
	 * whenever a setting is updated
	 */
	private static class SettingsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		private Context mContext;
		
		SettingsListener(Context context) {
			mContext = context;
		}
		
		void startListening() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
		
		void stopListening() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Only the two settings the buttons display trigger a redraw; other preference changes
			// are ignored.
			if (key.equals(Params.Settings.ENABLED) || key.equals(Params.Settings.SMART_VIBRATE)) {
				updateWidget(mContext);
			}
		}
	}
}
