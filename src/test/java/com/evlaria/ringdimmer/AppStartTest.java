/*
 * Starts the launcher activity with the microphone fed a steady tone and checks the settings
 * screen: the meter reading, the ring volume views, the minimum volume range and the ongoing
 * notification, then that pausing stops the meter.
 */
package com.evlaria.ringdimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.widget.ProgressBar;

import com.evlaria.android.widget.SeekBarPreference;
import com.evlaria.ringdimmer.app.RingDimmerActivity;
import com.evlaria.ringdimmer.app.RingDimmerApplication;
import com.evlaria.ringdimmer.lib.AudioMeter;
import com.evlaria.ringdimmer.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherActivityShowsTheSettingsScreen() throws InterruptedException {
        // A room at 55 dB, half way up the meter's 30 to 80 dB.
        BackgroundDimmingTest.room(563);
        assertTrue(RuntimeEnvironment.getApplication() instanceof RingDimmerApplication);
        ActivityController<RingDimmerActivity> controller = Robolectric.buildActivity(RingDimmerActivity.class).setup();
        RingDimmerActivity activity = controller.get();

        // The meter is read off the main thread, so real time has to pass before its reading is
        // posted; idling the main looper then applies it to the progress bar.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // A tone of 563 gives 20 * log10(563), about 55.0 dB, from AudioMeter.getAmplitude.
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.audio_meter_progressbar)).getProgress());
        assertNotNull(activity.findViewById(R.id.ring_volume_imageview));
        assertNotNull(activity.findViewById(R.id.ring_volume_progressbar));

        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBarPreference minimumVolume = (SeekBarPreference) activity.findPreference("MINIMUM_VOLUME");
        // The minimum volume slider runs up to the ring stream's own maximum.
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), minimumVolume.getMax());

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notificationManager).getNotification(R.string.app_name));

        controller.pause();
        // After pause the meter reads 0, as getAmplitude returns when no recording is open.
        assertEquals(0f, AudioMeter.getInstance().getAmplitude(), 0f);
        // The tone source is static, so it is cleared before other tests run.
        ShadowAudioRecord.clearSource();
    }
}
