/*
 * Drives the update receiver through real broadcasts and alarms and checks the ring volume it
 * leaves. Tests feed the shadow microphone a steady tone with room, send an alarm, boot, battery
 * or power broadcast, then use waitForUpdate to let the sampling run and wait for the single
 * ACTION_UPDATE_COMPLETE broadcast that ends it. completions counts those broadcasts over the
 * whole test, so each step compares with the count before it. The last two tests call
 * RingDimmerHelper directly, one with a shadow audio manager that remembers vibrate settings.
 */
package com.evlaria.ringdimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.evlaria.android.util.SettingUtils;
import com.evlaria.ringdimmer.lib.helper.RingDimmerHelper;
import com.evlaria.ringdimmer.lib.receiver.UpdateReceiver;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDimmingTest {
    /**
     * Through AudioMeter this tone reads 20 * log10(30), about 29.5 dB.
     */
    private static final long QUIET = 30;
    /**
     * About 86 dB, 20 * log10(20000); it still fits in a 16-bit sample, which tops out at 32767.
     */
    private static final long LOUD = 20000;

    private Application app;
    private AudioManager audioManager;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Every test starts at ring volume 4, so a move to 1 or to the maximum shows the update
        // acted, and staying at 4 shows it did not.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
    }

    @After
    public void tearDown() {
        // The tone source is static in Robolectric's AudioRecord shadow and would otherwise carry
        // into later tests.
        ShadowAudioRecord.clearSource();
    }

    /** Feeds the microphone a steady tone of the given amplitude. */
    static void room(final long amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every read is filled completely and reported full, so the loudest sample is
                // always the given amplitude; the cast to short keeps it only up to 32767.
                Arrays.fill(data, offset, offset + size, (short) amplitude);
                return size;
            }
        });
    }

    private int completions() {
        int count = 0;
        // Robolectric records every intent the app has broadcast since the test began, so this
        // count only grows.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (UpdateReceiver.ACTION_UPDATE_COMPLETE.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /** Waits out the sampling window that a broadcast started, then sees the update complete. */
    private void waitForUpdate(int before) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        // Moves the shadow clock 3 s on so work delayed up to then becomes due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // The update finishes off the main thread, so this polls up to 100 times at 20 ms, about 2
        // s of real time, idling the main looper each time so a posted completion gets sent.
        for (int i = 0; i < 100 && completions() == before; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Exactly one new completion: a second would mean the broadcast was handled twice.
        assertEquals(before + 1, completions());
    }

    // Android makes a new receiver for each broadcast; Robolectric keeps one, whose sample totals
    // carry over, so each room gets a test of its own.
    @Test
    public void alarmDimsAQuietRoomToTheMinimum() throws Exception {
        RingDimmerHelper.setupRepeatingAlarm(app, true);
        assertEquals(125000L, alarms.peekNextScheduledAlarm().interval);
        room(QUIET);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitForUpdate(0);
        // About 29.5 dB of room noise takes the ring volume down from 4 to 1.
        assertEquals(1, audioManager.getStreamVolume(AudioManager.STREAM_RING));
        // The broadcast is held open through the sampling and let go at its end.
        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(new Intent(UpdateReceiver.ACTION_UPDATE)).get(0);
        // wentAsync shows the receiver called goAsync; the future below completes only once its
        // pending result is finished, and get throws if that takes over 5 s.
        assertTrue(shadowOf(receiver).wentAsync());
        shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().get(5, TimeUnit.SECONDS);
    }

    @Test
    public void bootCompletedReschedulesAndDimsALoudRoomToFullVolume() throws InterruptedException {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // With a proximity sensor present, the update registers a listener on it while it samples
        // and removes it once done.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        room(LOUD);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        waitForUpdate(0);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals(125000L, alarms.peekNextScheduledAlarm().interval);
        // About 86 dB takes the ring volume to the stream maximum.
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), audioManager.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void skippedUpdatesLeaveTheVolumeAlone() {
        // With updates switched off, a broadcast still sends its completion, right away, with no
        // sampling wait.
        SettingUtils.save(app, "ENABLED", false);
        app.sendBroadcast(new Intent(UpdateReceiver.ACTION_UPDATE));
        ShadowLooper.idleMainLooper();
        assertEquals(1, completions());

        SettingUtils.save(app, "ENABLED", true);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        app.sendBroadcast(new Intent(UpdateReceiver.ACTION_UPDATE));
        ShadowLooper.idleMainLooper();
        // Silent ringer mode: the update is skipped and completes right away too.
        assertEquals(2, completions());

        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        app.sendBroadcast(new Intent(UpdateReceiver.ACTION_UPDATE));
        ShadowLooper.idleMainLooper();
        // During a call no completion is sent at all and the volume stays at 4.
        assertEquals(2, completions());
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_RING));

        // A boot reschedules the alarm even when its update is skipped.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(125000L, alarms.peekNextScheduledAlarm().interval);
    }

    @Test
    public void batteryAndPowerChangesPickTheInterval() {
        // Each action is paired by index with the interval in ms it should leave both on the alarm
        // and stored under ALARM_INTERVAL.
        long[] expected = {240000L, 10000L, 125000L, 10000L, 125000L};
        String[] actions = {Intent.ACTION_BATTERY_LOW, Intent.ACTION_POWER_CONNECTED, Intent.ACTION_BATTERY_OKAY,
                Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED};
        for (int i = 0; i < actions.length; i++) {
            app.sendBroadcast(new Intent(actions[i]));
            ShadowLooper.idleMainLooper();
            assertEquals(actions[i], expected[i], alarms.peekNextScheduledAlarm().interval);
            assertEquals(expected[i], PreferenceManager.getDefaultSharedPreferences(app).getLong("ALARM_INTERVAL", 0));
        }
        // Five reschedulings leave one alarm, so each replaces the last instead of adding another.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void ringVolumeIsBoostedAndClamped() {
        SettingUtils.save(app, "MINIMUM_VOLUME", 2);
        // With MINIMUM_VOLUME at 2, an input of 0f still gives 2.
        assertEquals(2, RingDimmerHelper.calculateRingVolume(app, 0f, Float.MAX_VALUE));
        SettingUtils.save(app, "VOLUME_BOOST", 5);
        assertEquals(6, RingDimmerHelper.calculateRingVolume(app, 0.5f, Float.MAX_VALUE));
        assertEquals(7, RingDimmerHelper.calculateRingVolume(app, 1f, Float.MAX_VALUE));

        assertFalse(RingDimmerHelper.calculateVibrate(app, 0.70f, Float.MAX_VALUE));
        // calculateVibrate turns on between 0.70f and 0.75f.
        assertTrue(RingDimmerHelper.calculateVibrate(app, 0.75f, Float.MAX_VALUE));
    }

    @Test
    @Config(shadows = VibrateSettingShadow.class)
    public void forcedVibrateSavesAndRestoresTheUserTypesOnce() {
        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ONLY_SILENT);
        // Called twice with vibrate on, so the saved user setting must come from the first call
        // and the second must not overwrite it with the forced VIBRATE_SETTING_ON.
        RingDimmerHelper.setRingVolume(app, 3, true);
        RingDimmerHelper.setRingVolume(app, 3, true);
        // Read with the opposite default, so false proves the key was written.
        assertFalse(SettingUtils.get(app, "USER_VIBRATE_MODE", true));
        assertEquals(AudioManager.VIBRATE_SETTING_ON, audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));

        RingDimmerHelper.setRingVolume(app, 3, false);
        // The opposite default again: true shows the key was rewritten when vibrate was let go,
        // and the ring volume of 3 still applies.
        assertTrue(SettingUtils.get(app, "USER_VIBRATE_MODE", false));
        assertEquals(AudioManager.VIBRATE_SETTING_ONLY_SILENT, audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_RING));
    }

    /** Robolectric's audio manager keeps no vibrate settings: this one does. */
    @Implements(AudioManager.class)
    public static class VibrateSettingShadow extends ShadowAudioManager {
        /**
         * Indexed by vibrate type, VIBRATE_TYPE_RINGER 0 and VIBRATE_TYPE_NOTIFICATION 1; both
         * start at 0, which is VIBRATE_SETTING_OFF.
         */
        private final int[] settings = new int[2];

        @Implementation
        protected void setVibrateSetting(int type, int setting) {
            settings[type] = setting;
        }

        @Implementation
        protected int getVibrateSetting(int type) {
            return settings[type];
        }
    }
}
