/*
 * Runs once per process start. It sets up crash reporting and remote logging, then does a one-time
 * settings migration keyed on the stored version code. Subclasses supply the activity class that
 * the notification opens.
 */
package com.evlaria.ringdimmer.lib.app;

import android.app.Application;

import com.bugsense.trace.BugSenseHandler;
import com.evlaria.android.Log;
import com.evlaria.android.util.AndroidUtils;
import com.evlaria.android.util.SettingUtils;
import com.evlaria.ringdimmer.lib.Params;

public abstract class RingDimmerApplication extends Application {
   @Override
   public void onCreate() {
      super.onCreate();

      BugSenseHandler.setup(this, Params.BUG_SENSE_API_KEY);
      Log.configureRemote(this, Params.LOGGING_URL, Params.LOGGING_TAG, !AndroidUtils.isRelease(this));
      
      // The stored code defaults to 0, so both a fresh install and any earlier code below 13 add 3
      // to the volume boost. For example, a stored boost of 5 becomes 8. The current code is saved
      // just after, so later starts skip this step.
      int boostVersionCode = 13;
      if (SettingUtils.get(this, Params.Settings.VERSION_CODE, 0) < boostVersionCode) {
         int boost = 3;
         int previousVolumeBoost = SettingUtils.get(this, Params.Settings.VOLUME_BOOST, Params.Settings.Default.VOLUME_BOOST);
         SettingUtils.save(this, Params.Settings.VOLUME_BOOST, (previousVolumeBoost + boost));
      }

      try {
         int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
         SettingUtils.save(this, Params.Settings.VERSION_CODE, versionCode);
      }
      catch (Exception e) { /* Do nothing */ }
   }
   
   /**
    * Each concrete application names the activity that the notification should open.
    */
   public abstract Class<?> getNotificationIntentClass();
}
