/*
 * Checks the ongoing notification and the home screen widget against the ring state and settings.
 * The notification tests call RingDimmerHelper.notify directly and inflate the posted RemoteViews
 * to read their progress and images. The widget test binds one widget id to the provider, sends
 * the enable and update broadcasts, clicks the widget's buttons and follows the redraws through a
 * shadow that spreads a provider-wide update to each bound id.
 */
package com.evlaria.ringdimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import com.evlaria.android.util.SettingUtils;
import com.evlaria.ringdimmer.app.RingDimmerActivity;
import com.evlaria.ringdimmer.appwidget.RingDimmerAppWidgetProvider;
import com.evlaria.ringdimmer.lib.R;
import com.evlaria.ringdimmer.lib.helper.RingDimmerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationWidgetTest {
    private Application app;
    private AudioManager audioManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Every test starts at ring volume 4.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
    }

    private static int imageOf(View views, int id) {
        // Returns the drawable resource id an ImageView was set from, so images compare as
        // resource ids.
        return shadowOf(((ImageView) views.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void notificationShowsTheRingVolumeAndOpensTheApp() {
        RingDimmerHelper.notify(app);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.app_name);
        // The notification is ongoing, so the user cannot swipe it away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Inflates the RemoteViews into real views with no parent, so they can be searched by id.
        View views = notification.contentView.apply(app, null);
        // 57 is what the notification bar shows for the ring volume of 4.
        assertEquals(57, ((ProgressBar) views.findViewById(R.id.ring_volume_progressbar)).getProgress());
        assertEquals(R.drawable.ic_notif_ring, imageOf(views, R.id.ring_volume_imageview));
        // Tapping the notification opens the settings activity.
        assertEquals(RingDimmerActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void notificationFollowsTheRingerModeAndSettings() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Paired by index: silent shows the mute icon, vibrate the vibrate icon.
        int[] modes = {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE};
        int[] icons = {R.drawable.ic_notif_mute, R.drawable.ic_notif_vibrate};
        for (int i = 0; i < modes.length; i++) {
            audioManager.setRingerMode(modes[i]);
            RingDimmerHelper.notify(app);
            View views = shadowOf(manager).getNotification(R.string.app_name).contentView.apply(app, null);
            assertEquals(icons[i], imageOf(views, R.id.ring_volume_imageview));
        }
        // Turning either setting off removes the notification; it is switched back on and notify
        // called again before the next, so only one is off at a time.
        for (String setting : new String[] {"NOTIFICATION", "ENABLED"}) {
            SettingUtils.save(app, setting, false);
            RingDimmerHelper.notify(app);
            assertNull(shadowOf(manager).getNotification(R.string.app_name));
            SettingUtils.save(app, setting, true);
            RingDimmerHelper.notify(app);
        }
    }

    @Test
    @Config(shadows = ProviderUpdateShadow.class)
    public void widgetButtonsToggleTheSettingsAndRedraw() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        ComponentName provider = new ComponentName(app, RingDimmerAppWidgetProvider.class);
        // Binding id 7 makes it one of the provider's widget ids, which the update shadow then
        // draws to.
        widgets.bindAppWidgetId(7, provider);
        // Android's widget service sends these to the provider itself.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7}));
        ShadowLooper.idleMainLooper();
        View widget = widgets.getViewFor(7);
        // The widget's bar shows the raw volume of 4, unlike the notification's 57.
        assertEquals(4, ((ProgressBar) widget.findViewById(R.id.ring_volume_progressbar)).getProgress());
        assertEquals(R.drawable.ic_appwidget_settings_enabled_on_holo, imageOf(widget, R.id.img_enabled));

        widget.findViewById(R.id.btn_enabled).performClick();
        widget.findViewById(R.id.btn_smart_vibrate).performClick();
        // Runs the work the clicks queued on the main thread.
        ShadowLooper.idleMainLooper();
        assertFalse(SettingUtils.get(app, "ENABLED", true));
        assertFalse(SettingUtils.get(app, "SMART_VIBRATE", true));
        // Turning ENABLED off from the widget also removes the notification.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.app_name));
        // Fetched again: the view held before is the old drawing.
        widget = widgets.getViewFor(7);
        assertEquals(R.drawable.ic_appwidget_settings_enabled_off_holo, imageOf(widget, R.id.img_enabled));
        assertEquals(R.drawable.appwidget_settings_ind_off_r_holo, imageOf(widget, R.id.ind_smart_vibrate));

        // A change from elsewhere, such as the settings screen, reaches the widget's listener.
        SettingUtils.save(app, "SMART_VIBRATE", true);
        // The save alone redraws the widget, with no click or update broadcast.
        assertEquals(R.drawable.ic_appwidget_settings_smart_vibrate_on_holo, imageOf(widgets.getViewFor(7), R.id.img_smart_vibrate));

        widgets.getViewFor(7).findViewById(R.id.btn_start_activity).performClick();
        // The launch button starts the settings activity.
        assertEquals(RingDimmerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Once the widget is disabled the settings listener is gone, so the change below leaves
        // the image as it was.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
        ShadowLooper.idleMainLooper();
        SettingUtils.save(app, "SMART_VIBRATE", false);
        assertEquals(R.drawable.ic_appwidget_settings_smart_vibrate_on_holo, imageOf(widgets.getViewFor(7), R.id.img_smart_vibrate));
    }

    /** As Android's widget service does, an update for the provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdateShadow extends ShadowAppWidgetManager {
        @RealObject
        private AppWidgetManager manager;

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // getAppWidgetIds returns the ids bound to the provider, here just 7.
            manager.updateAppWidget(manager.getAppWidgetIds(provider), views);
        }
    }
}
