/*
 * Robolectric tests of the ring-volume settings screen: each test starts the activity, or a
 * subclass that reports the free package name, in a simulated Android runtime. Tests set stored
 * values through SettingUtils, the audio stream volumes and fake installed packages, then drive
 * clicks, key presses, broadcasts or drags. They check the dialogs shown, the intents started, the
 * alarms, the notifications and the values written back. setUp caches the alarm and notification
 * shadows that the assertions read after each action, so it must run before any test body.
 */
package com.evlaria.ringdimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.DialogPreference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.evlaria.android.util.SettingUtils;
import com.evlaria.ringdimmer.app.RingDimmerActivity;
import com.evlaria.ringdimmer.lib.R;
import com.evlaria.ringdimmer.lib.helper.RingDimmerHelper;
import com.evlaria.ringdimmer.lib.receiver.UpdateReceiver;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Both the review request's positive button and the upgrade menu item are expected to start an
     * intent whose data is exactly this URI.
     */
    private static final Uri STORE_PAGE = Uri.parse("market://details?id=com.evlaria.ringdimmer");

    private Application app;
    private AudioManager audioManager;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    /**
     * Package name that FreeActivity reports, and the second package that the signature tests
     * install.
     */
    private static final String FREE = "com.evlaria.ringdimmer.free";

    /** The free build: the same activity under the free package's name. */
    public static class FreeActivity extends RingDimmerActivity {
        /**
         * Only the reported package name changes, so any branch in RingDimmerActivity that
         * compares package names takes the free-build path while all other behaviour stays
         * inherited.
         */
        @Override
        public String getPackageName() {
            return FREE;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Registers a package carrying a single signature built from the given string; the signature
     * test depends on a later install under the same name replacing the earlier entry.
     */
    private void install(String packageName, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {new Signature(signature)};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * setup() runs the whole launch lifecycle, so launch-time counting and dialogs have already
     * happened when this returns.
     */
    private static ActivityController<RingDimmerActivity> start() {
        return Robolectric.buildActivity(RingDimmerActivity.class).setup();
    }

    /**
     * Returns null both when no dialog exists and when the latest dialog has another title, so a
     * test can assert that one particular dialog is absent even when a different one was shown.
     */
    private static AlertDialog dialogAfterLaunch(ActivityController<? extends RingDimmerActivity> launch, int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && launch.get().getString(title).equals(shadowOf(dialog).getTitle().toString()) ? dialog : null;
    }

    /**
     * Reads 0 when nothing is stored; the tests below use -1 as the value once the user has
     * accepted or declined.
     */
    private int launchCount() {
        return SettingUtils.get(app, "LAUNCH_COUNT", 0);
    }

    @Test
    public void ratingRequestOnEveryThirdLaunch() {
        // A stored count of 3 before launch makes this launch show the review request.
        SettingUtils.save(app, "LAUNCH_COUNT", 3);
        ActivityController<RingDimmerActivity> launch = start();
        dialogAfterLaunch(launch, R.string.dialog_review_request_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets work posted by the click run before the started intent and the stored count are
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(STORE_PAGE, shadowOf(launch.get()).getNextStartedActivity().getData());
        assertEquals(-1, launchCount());
    }

    @Test
    public void ratingRequestCountingRules() {
        // Clears any dialog left by earlier tests, which would otherwise be returned as the latest
        // one.
        ShadowAlertDialog.reset();
        ActivityController<RingDimmerActivity> launch = start();
        assertNull(dialogAfterLaunch(launch, R.string.dialog_review_request_title));
        // A first launch turns the missing count (0) into 1 without asking.
        assertEquals(1, launchCount());
        // Recreating the activity does not count as a launch, so the count stays 1.
        launch.recreate();
        assertEquals(1, launchCount());

        SettingUtils.save(app, "LAUNCH_COUNT", 6);
        // Neutral only postpones: the count starts at 6 and ends at 7, so counting continues
        // toward a later request.
        dialogAfterLaunch(start(), R.string.dialog_review_request_title).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(7, launchCount());

        SettingUtils.save(app, "LAUNCH_COUNT", 9);
        // Declining stores -1, the same value that accepting stores.
        dialogAfterLaunch(start(), R.string.dialog_review_request_title).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(-1, launchCount());

        ShadowAlertDialog.reset();
        // Once -1 is stored, a launch neither asks again nor changes the count.
        assertNull(dialogAfterLaunch(start(), R.string.dialog_review_request_title));
        assertEquals(-1, launchCount());
    }

    @Test
    public void upgradeMenuItemOpensTheStorePage() {
        RingDimmerActivity activity = start().get();
        ArrayList<View> items = new ArrayList<View>();
        // Finds the menu item by its visible title; get(0) throws if no view with that text is
        // shown.
        activity.getWindow().getDecorView().findViewsWithText(items, activity.getString(R.string.menu_upgrade), View.FIND_VIEWS_WITH_TEXT);
        items.get(0).performClick();
        assertEquals(STORE_PAGE, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void upgradeIsInstalledOnlyWithBothPackagesUnderOneSignature() {
        // The paid package alone is not enough, and neither is a free package whose signature
        // differs; only after the free package is reinstalled with the matching signature does the
        // check pass.
        install("com.evlaria.ringdimmer", "cafe");
        assertFalse(RingDimmerHelper.isUpgradeInstalled(app));
        install(FREE, "beef");
        assertFalse(RingDimmerHelper.isUpgradeInstalled(app));
        install(FREE, "cafe");
        assertTrue(RingDimmerHelper.isUpgradeInstalled(app));
    }

    @Test
    public void freeBuildOffersTheUpgradeThenStandsAsideForIt() {
        ActivityController<FreeActivity> launch = Robolectric.buildActivity(FreeActivity.class).setup();
        // A first free-build launch without the paid package installed offers the upgrade.
        assertNotNull(dialogAfterLaunch(launch, R.string.dialog_upgrade_title));
        // The free build keeps its settings under its own package name.
        FreeActivity free = launch.get();
        assertFalse(SettingUtils.get(free, "NOTIFICATION", true));

        install("com.evlaria.ringdimmer", "cafe");
        install(FREE, "cafe");
        // The alarm and notification are created first so the relaunch can be seen removing them.
        RingDimmerHelper.setupRepeatingAlarm(free);
        RingDimmerHelper.showNotification(free);
        launch = Robolectric.buildActivity(FreeActivity.class).setup();
        // With both packages under one signature, the free build asks the user to switch, then
        // turns off ENABLED and SMART_VIBRATE, cancels its alarm and removes its notification.
        assertNotNull(dialogAfterLaunch(launch, R.string.dialog_use_upgrade_title));
        assertFalse(SettingUtils.get(free, "ENABLED", true));
        assertFalse(SettingUtils.get(free, "SMART_VIBRATE", true));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(notifications.getNotification(R.string.app_name));
        // Pausing the free activity afterwards must not schedule the alarm again.
        launch.pause();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void volumeKeysAndUpdatesRedrawTheRingVolume() {
        RingDimmerActivity activity = start().get();
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.ring_volume_progressbar);
        ImageView icon = (ImageView) activity.findViewById(R.id.ring_volume_imageview);

        audioManager.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // After the key press the bar still shows 2 and the icon switches to the vibrate drawable,
        // because the activity redraws from the audio state set above.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        ShadowLooper.idleMainLooper();
        assertEquals(2, bar.getProgress());
        assertEquals(R.drawable.ic_audio_ring_notif_vibrate, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(UpdateReceiver.ACTION_UPDATE_COMPLETE, shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Inflates the notification's remote views to read its bar, which shows 28 for the same
        // volume that the activity's bar shows as 2.
        View notification = notifications.getNotification(R.string.app_name).contentView.apply(app, null);
        assertEquals(28, ((ProgressBar) notification.findViewById(R.id.ring_volume_progressbar)).getProgress());

        audioManager.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // The broadcast alone, with no key press, makes the activity reread the volume.
        app.sendBroadcast(new Intent(UpdateReceiver.ACTION_UPDATE_COMPLETE));
        ShadowLooper.idleMainLooper();
        assertEquals(5, bar.getProgress());
    }

    @Test
    public void preferenceChangesRedrawTheNotificationAndRescheduleTheAlarm() {
        ActivityController<RingDimmerActivity> launch = start();
        // Each save takes effect at once, with no looper idle: ENABLED off removes the
        // notification, ENABLED on restores it, and NOTIFICATION off removes it even while the app
        // is enabled.
        SettingUtils.save(app, "ENABLED", false);
        assertNull(notifications.getNotification(R.string.app_name));
        SettingUtils.save(app, "ENABLED", true);
        assertNotNull(notifications.getNotification(R.string.app_name));
        SettingUtils.save(app, "NOTIFICATION", false);
        assertNull(notifications.getNotification(R.string.app_name));

        // A stored ACCURACY of 100 yields a repeating alarm with a 10000 ms interval.
        SettingUtils.save(app, "ACCURACY", 100);
        assertEquals(10000L, alarms.peekNextScheduledAlarm().interval);

        // After pausing there is still exactly one alarm, at the same interval, with its first
        // trigger no later than 250 ms from now.
        launch.pause();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(10000L, alarm.interval);
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 250);
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void minimumVolumeSliderPreviewsThenPutsTheVolumeBack() {
        RingDimmerActivity activity = start().get();
        // 5 is the volume the slider must put back after previewing.
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        DialogPreference preference = (DialogPreference) activity.findPreference("MINIMUM_VOLUME");
        // Opens the dialog by clicking the list row whose position equals the preference's order.
        activity.getListView().performItemClick(null, preference.getOrder(), 0);
        SeekBar seekBar = (SeekBar) preference.getDialog().findViewById(R.id.seekbar);
        // The listener is taken from the shadow so the test can drive a drag directly, without
        // touch events.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // A tap on the thumb puts back the volume it found.
        drag.onStartTrackingTouch(seekBar);
        drag.onStopTrackingTouch(seekBar);
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        // During a drag each progress change is applied to the notification stream once the looper
        // idles (2, then 3); stopping the drag restores 5.
        drag.onStartTrackingTouch(seekBar);
        drag.onProgressChanged(seekBar, 2, true);
        ShadowLooper.idleMainLooper();
        assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        drag.onProgressChanged(seekBar, 3, true);
        ShadowLooper.idleMainLooper();
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        drag.onStopTrackingTouch(seekBar);
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }
}
