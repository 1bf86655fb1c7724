package com.evlaria.ringdimmer.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.evlaria.android.Log;
import com.evlaria.android.util.SettingUtils;
import com.evlaria.ringdimmer.lib.AudioMeter;
import com.evlaria.ringdimmer.lib.Params;
import com.evlaria.ringdimmer.lib.helper.RingDimmerHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads values from the sensors and adjusts the ringer settings.
 */
public class UpdateReceiver extends BroadcastReceiver implements SensorEventListener {

    /**
     * Broadcast when ring volume has been updated.
     */
    public static final String ACTION_UPDATE_COMPLETE = "com.evlaria.ringdimmer.intent.action.UPDATE_COMPLETE";

    public static final String ACTION_UPDATE = "com.evlaria.ringdimmer.intent.action.UPDATE";
    
    // Length of time to sample audio input for, in milliseconds.
    private static final int SAMPLE_TIME_SPAN = 2000;

    // Delay between beginning to sample audio, and sampling every 'SAMPLES_PER_SECOND'.
    // This gives the microphone time to stabilize.
    private static final int SAMPLE_START_DELAY = 500;

    // Number of times per second to take a sample for audio input.
    private static final int SAMPLES_PER_SECOND = 25;
    
    // Time between each input sample in milliseconds.
    private static final int TIMER_INTERVAL = 1000 / SAMPLES_PER_SECOND;

    // Ensure we start off as being not in proximity.
    private float mProximityValue = Float.MAX_VALUE;
    
    // Keeps track of audio levels.
    private float mAudioSampleSum = 0;
    /**
     * Sum and count are never reset, so every update handled by the same receiver instance adds to
     * the earlier totals.
     */
    private int mAudioSampleCount = 0;
    
    // For handling proximity sensor.
    private Sensor mSensor;
    private SensorManager mSensorManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // If boot completed, schedule repeating alarm.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Alarms do not survive a reboot, so the repeating alarm is scheduled again here,
            // whether or not the update itself goes ahead.
            RingDimmerHelper.setupRepeatingAlarm(context);
        }

        // Don't adjust ring volume during a call.
        if(isCallActiveOrIncoming(context)) {
            Log.i("Call in progress or active. Exiting update.");
        }
        // Ensure we're enabled
        else if(!SettingUtils.get(context, Params.Settings.ENABLED, Params.Settings.Default.ENABLED)) {
            Log.i("RingDimmer not enabled. Exiting update");
            // Updates skipped because the app is disabled or the ringer is not normal still
            // broadcast completion. A skipped update during a call does not.
            context.sendBroadcast(new Intent(ACTION_UPDATE_COMPLETE));
        }
        // Only update if in normal ringer mode.
        else if(RingDimmerHelper.getCurrentRingerMode(context) != AudioManager.RINGER_MODE_NORMAL){
            Log.i("Ringer mode set to silent. Exiting update");
            context.sendBroadcast(new Intent(ACTION_UPDATE_COMPLETE));
        }
        else {
            // This returns right after scheduling the timer. The volume change and completion
            // broadcast happen about 2.5 s later on the timer thread, and the broadcast is held
            // open until then.
            updateRinger(context);
        }
    }

    /**
     * Reads audio input levels, calculates the ring / notification volume, and updates it.
     * 
     * @param context The application context.
     */
    private void updateRinger(final Context context) {
        Log.i("Starting update");

        // Keeps the broadcast, and with it the process, alive until the sampling ends. Before
        // Android 3.0 there is no goAsync, and the receiver returns at once.
        final PendingResult pendingResult = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? goAsync() : null;
        
        // A new timer for sampling from
        final Timer timer = new Timer();

        // Get an audio meter object.
        final AudioMeter audioMeter = AudioMeter.getInstance();

        audioMeter.startRecording();

        // If smart setting enabled, register listener and initialise sensor manager
        if(SettingUtils.get(context, Params.Settings.SMART_VIBRATE, Params.Settings.Default.SMART_VIBRATE)) {

            /*
            * Register a temporary proximity sensor listener. Listener will be unregistered
            * when update finished.
            */

            // Create a new instance of SensorManager and register a listener for the proximity sensor.
            mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // This listener is kept only for the sampling window. Readings update mProximityValue,
            // which starts at Float.MAX_VALUE and so counts as not near until a reading arrives.
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Delay update 500ms to stabilize microphone.
        final long endTime = SystemClock.uptimeMillis() + SAMPLE_START_DELAY + SAMPLE_TIME_SPAN;
            
        // Sample audio input on the timer's thread.
        TimerTask task = new TimerTask() {
        
            // This runs on the Timer thread, not the main thread. The proximity value it reads is
            // written by onSensorChanged from another thread.
            @Override
            public void run() {
                // Add to sample 
                mAudioSampleSum += audioMeter.getAmplitude();
                mAudioSampleCount++;
        
                // Check if timer is up and update if it is.
                if (SystemClock.uptimeMillis() > endTime) {

                    // Calculate average, and convert to dB.
                    float audioInput = RingDimmerHelper.getAudioInput(mAudioSampleSum / mAudioSampleCount);

                    // Calculate the correct volume level for the ring volume and notifications.
                    int calculatedVolume = RingDimmerHelper.calculateRingVolume(context, audioInput, mProximityValue);
                    boolean vibrate = RingDimmerHelper.calculateVibrate(context, audioInput, mProximityValue);

                    Log.i("Audio input: " + audioInput);

                    /* Make sure RingDimmer is enabled, and that the ringer mode
                     * hasn't been changed to silent.
                     */
                    if(SettingUtils.get(context, Params.Settings.ENABLED, Params.Settings.Default.ENABLED)) {
                        // Double check ringer mode hasn't changed during update.
                        if(RingDimmerHelper.getCurrentRingerMode(context) == AudioManager.RINGER_MODE_NORMAL) {
                            // The ringer mode and enabled flag are read again because the user may
                            // change them during the sampling window. The earlier checks in
                            // onReceive are not enough.
                            RingDimmerHelper.setRingVolume(context, calculatedVolume, vibrate);
                            RingDimmerHelper.notify(context);
                        }
                        else {
                            Log.i("Ring mode changed to silent/vibrate during update. Exiting.");
                        }
                    }
                    else {
                        Log.i("RingDimmer disabled during update. Exiting.");
                    }

                    // Recording and the sensor listener are released whatever the outcome of the
                    // checks, so the microphone and sensor are not left in use.
                    audioMeter.stopRecording();

                    // Unregister proximity sensor.
                    if(mSensorManager != null) {
                        mSensorManager.unregisterListener(UpdateReceiver.this);
                    }

                    // Notify listeners update completed.
                    context.sendBroadcast(new Intent(ACTION_UPDATE_COMPLETE));

                    Log.i("Update finished");
                    
                    // Cancelling stops further runs, so the average, volume update and completion
                    // broadcast each happen once per timer.
                    timer.cancel();

                    if (pendingResult != null)
                        pendingResult.finish();
                }
            }
        };

        // The first sample runs after SAMPLE_START_DELAY, then every TIMER_INTERVAL (1000 / 25 =
        // 40 ms). With a 2000 ms span, roughly 50 samples are averaged before the update
        // completes.
        timer.scheduleAtFixedRate(task, SAMPLE_START_DELAY, TIMER_INTERVAL);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Unused
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();

        if(sensorType == Sensor.TYPE_PROXIMITY) {
            // For a proximity sensor, values[0] is a distance. The calculation helpers receive
            // this raw value unchanged.
            mProximityValue = event.values[0];
            
            Log.i("Proximity value changed to " + mProximityValue);
        }
    }

    /**
     * Checks if there are any active or incoming calls. If there are, any updates to the ring
     * volume will be ignored.
     *
     * @param context The application context.
     * @return True if a call is active or incoming. False otherwise.
     */
    private static boolean isCallActiveOrIncoming(Context context) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // In-call mode covers an ongoing call, and the ringing state covers an incoming one.
        // Either one blocks the update.
        return (audioManager.getMode() == AudioManager.MODE_IN_CALL) || (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING);
    }
}
