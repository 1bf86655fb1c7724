package com.evlaria.ringdimmer.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlaria.ringdimmer.lib.Params;
import com.evlaria.ringdimmer.lib.helper.RingDimmerHelper;

/**
 * Dynamically configures the repeating alarm based on the current battery situation. The
 * more often the update service runs, the smoother the transitions in ringer volume, but
 * the more battery drain that can result.
 */
public class ConfigurationReceiver extends BroadcastReceiver {

    /**
     * Each battery or power broadcast replaces the repeating alarm interval in milliseconds:
     * 240000 is four minutes while low, 10000 is ten seconds on the charger, otherwise the user
     * setting. Any other action leaves the alarm unchanged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Low battery
        if(intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
            // Set lower accuracy
            RingDimmerHelper.setupRepeatingAlarm(context, Params.INTERVAL_BATTERY_LOW);
        }
        // Battery ok
        else if(intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
            // Set user defined accuracy
            RingDimmerHelper.setupRepeatingAlarm(context, RingDimmerHelper.getAccuracyInterval(context));
        }
        // Charger connected
        else if(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            // Turn accuracy right up
            RingDimmerHelper.setupRepeatingAlarm(context, Params.INTERVAL_POWER_CONNECTED);
        }
        // Charger disconnected
        else if(intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
            // Set user defined accuracy
            RingDimmerHelper.setupRepeatingAlarm(context, RingDimmerHelper.getAccuracyInterval(context));
        }
    }
}
