package com.evlaria.ringdimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;

import com.evlaria.android.widget.SeekBarPreference;
import com.evlaria.ringdimmer.app.RingDimmerActivity;
import com.evlaria.ringdimmer.app.RingDimmerApplication;
import com.evlaria.ringdimmer.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherActivityShowsTheSettingsScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RingDimmerApplication);
        ActivityController<RingDimmerActivity> controller = Robolectric.buildActivity(RingDimmerActivity.class).setup();
        RingDimmerActivity activity = controller.get();

        assertNotNull(activity.findViewById(R.id.audio_meter_progressbar));
        assertNotNull(activity.findViewById(R.id.ring_volume_imageview));
        assertNotNull(activity.findViewById(R.id.ring_volume_progressbar));

        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBarPreference minimumVolume = (SeekBarPreference) activity.findPreference("MINIMUM_VOLUME");
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), minimumVolume.getMax());

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notificationManager).getNotification(R.string.app_name));

        controller.pause().stop().destroy();
    }
}
