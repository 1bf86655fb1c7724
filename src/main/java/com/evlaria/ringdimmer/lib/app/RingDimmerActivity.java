/*
 * Runs the settings screen, which also shows a live microphone level meter and the current ring
 * volume and ringer mode. onCreate decides whether this package should step aside for the
 * installed upgrade, shows the rating and upgrade dialogs, counts launches and loads the
 * preferences. onResume and onPause pair up: they register and unregister the preference listener
 * and the update receiver, and they start and stop the audio meter and the timer that samples it.
 * When mShouldUseUpgrade is true, both skip all of this. The ViewHolder posts every view change to
 * the UI thread, because the timer calls it from its own thread.
 */
package com.evlaria.ringdimmer.lib.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.evlaria.android.Log;
import com.evlaria.android.util.SettingUtils;
import com.evlaria.android.widget.SeekBarPreference;
import com.evlaria.ringdimmer.lib.AudioMeter;
import com.evlaria.ringdimmer.lib.Params;
import com.evlaria.ringdimmer.lib.R;
import com.evlaria.ringdimmer.lib.helper.RingDimmerHelper;
import com.evlaria.ringdimmer.lib.receiver.UpdateReceiver;

import java.util.Timer;
import java.util.TimerTask;

public class RingDimmerActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
   /**
    * These ids are passed to showDialog and matched in onCreateDialog, so each one must stay
    * distinct.
    */
   private static final int DIALOG_RATING_REQUEST = 0;
   private static final int DIALOG_UPGRADE = 1;
   private static final int DIALOG_USE_UPGRADE = 2;

   private static final int SAMPLES_PER_SECOND = 25;
   /**
    * 1000 / 25 gives 40 ms between meter samples, which is 25 updates a second.
    */
   private static final int TIMER_INTERVAL = 1000 / SAMPLES_PER_SECOND;
   
   private Timer mTimer;
   private ViewHolder mViewHolder;
   /**
    * Set only in onCreate. When true, onResume and onPause do no registration or metering at all,
    * and the options menu hides the upgrade item.
    */
   private boolean mShouldUseUpgrade;

   /**
    * Refreshes the ring volume views on each update-complete broadcast. This includes the
    * broadcasts this activity sends itself from the volume key handlers.
    */
   private BroadcastReceiver mUpdateFinishedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if (mViewHolder != null) {
            mViewHolder.updateRingVolumeViews();
         }
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The layout must be set before the ViewHolder is built, since its constructor looks up
      // views by id.
      setContentView(R.layout.activity_preferences);

      final boolean isUpgradeInstalled = RingDimmerHelper.isUpgradeInstalled(this);
      final boolean isFreeVersion = getPackageName().equals("com.evlaria.ringdimmer.free");
      final int launchCount = SettingUtils.get(this, Params.Settings.LAUNCH_COUNT, Params.Settings.Default.LAUNCH_COUNT);

      // Both conditions must hold: the package-name check passes and the helper reports the
      // upgrade installed.
      mShouldUseUpgrade = isFreeVersion && isUpgradeInstalled;

      if (isFreeVersion) {
         if (isUpgradeInstalled) {
            // The feature settings are switched off, the repeating alarm is cancelled and the
            // notification is hidden. The dialog that follows can only leave the app.
            SettingUtils.save(this, Params.Settings.ENABLED, false);
            SettingUtils.save(this, Params.Settings.SMART_VIBRATE, false);
            SettingUtils.save(this, Params.Settings.NOTIFICATION, false);
            RingDimmerHelper.cancelRepeatingAlarm(this);
            RingDimmerHelper.hideNotification(this);

            showDialog(DIALOG_USE_UPGRADE);
         } else if (launchCount == 0) {
            showDialog(DIALOG_UPGRADE);
         }

         // The notification setting is forced off on every creation under this package name,
         // whichever branch above ran.
         SettingUtils.save(this, Params.Settings.NOTIFICATION, false);
      }

      // onRetainNonConfigurationInstance always returns an object, so after a configuration change
      // this is non-null. A rotation therefore neither counts as a launch nor shows the rating
      // dialog again. A stored never-show sentinel also stops counting.
      if (getLastNonConfigurationInstance() == null && launchCount != Params.RATING_REQUEST_NEVER_SHOW) {
         // The launchCount > 0 test excludes the first launch, since 0 modulo any threshold is 0.
         // The dialog is never shown while the upgrade is installed.
         if (launchCount > 0 && launchCount % Params.RATING_REQUEST_LAUNCH_THRESHOLD == 0 && !isUpgradeInstalled) {
            showDialog(DIALOG_RATING_REQUEST);
         }

         SettingUtils.save(this, Params.Settings.LAUNCH_COUNT, (launchCount + 1));
      }

      mViewHolder = new ViewHolder(this);

      RingDimmerHelper.notify(this);

      // With readAgain false, the XML defaults are written only if defaults have never been
      // applied before, so saved user values are kept.
      PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
      addPreferencesFromResource(R.xml.preferences);

      final SeekBarPreference minVolumeSeekBarPreference = (SeekBarPreference) findPreference(getString(R.string.key_minimum_volume));
      // The slider's range comes from the ring stream maximum, but its listener writes to the
      // notification stream.
      minVolumeSeekBarPreference.setMax(RingDimmerHelper.getMaxRingVolume(this));
      minVolumeSeekBarPreference.setOnSeekBarChangeListener(new SeekBarVolumizer(this));
   }

   @Override
   public Object onRetainNonConfigurationInstance() {
      // Any non-null value will do. It exists only so onCreate can tell a configuration change
      // from a fresh launch.
      return new Object();
   }

   @Override
   public void onPause() {
      super.onPause();

      // This mirrors the onResume guard, so everything unregistered here was registered there.
      if (!mShouldUseUpgrade) {
         SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
         sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

         // The recording is stopped here, so the microphone is not held while the activity is
         // paused.
         AudioMeter.getInstance().stopRecording();

         try {
            unregisterReceiver(mUpdateFinishedReceiver);
         }
         catch (IllegalArgumentException e) {
            Log.w("Tried to unregister reciever before it was even registered - how?", e);
         }

         // mTimer is cleared after cancel because a cancelled Timer cannot be rescheduled, and
         // onResume creates a new one only when the field is null.
         mTimer.cancel();
         mTimer = null;

         RingDimmerHelper.setupRepeatingAlarm(this, true);

         FlurryAgent.onEndSession(this);
      }
   }

   @Override
   public void onResume() {
      super.onResume();

      if (!mShouldUseUpgrade) {
         SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
         sharedPreferences.registerOnSharedPreferenceChangeListener(this);

         // The analytics session started here is ended in onPause.
         FlurryAgent.onStartSession(this, Params.FLURRY_API_KEY);

         AudioMeter.getInstance().startRecording();

         // The null check keeps a second timer from being scheduled. A delay of 0 takes the first
         // sample at once and then one every 40 ms.
         if (mTimer == null) {
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(new MeterTimerTask(), 0, TIMER_INTERVAL);
         }

         registerReceiver(mUpdateFinishedReceiver, new IntentFilter(UpdateReceiver.ACTION_UPDATE_COMPLETE));
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getSupportMenuInflater();
      inflater.inflate(R.menu.preferences_menu, menu);

      if (mShouldUseUpgrade) {
         menu.findItem(R.id.menu_upgrade).setVisible(false);
      }

      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == R.id.menu_upgrade) {
         // The target is Params.PACKAGE_NAME. The rating dialog instead uses the running package's
         // own name.
         Uri uri = Uri.parse("market://details?id=" + Params.PACKAGE_NAME);
         Intent intent = new Intent(Intent.ACTION_VIEW, uri);

         startActivity(intent);
      }

      // Returns the superclass result, even after the upgrade page has been opened.
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      final Dialog dialog;

      switch (id) {
         case DIALOG_RATING_REQUEST:
            AlertDialog.Builder ratingAlertDialogBuilder = new AlertDialog.Builder(this);

            ratingAlertDialogBuilder.setIcon(null);
            ratingAlertDialogBuilder.setTitle(R.string.dialog_review_request_title);
            ratingAlertDialogBuilder.setMessage(R.string.dialog_review_request_message);

            // Cancelling with back only closes the dialog, so it can appear again at a later
            // multiple of the threshold.
            ratingAlertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  dismissDialog(DIALOG_RATING_REQUEST);
               }
            });

            ratingAlertDialogBuilder.setNegativeButton(R.string.dialog_review_request_button_negative, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  // Storing the sentinel makes onCreate skip both the rating check and the
                  // launch-count increment from then on.
                  SettingUtils.save(RingDimmerActivity.this, Params.Settings.LAUNCH_COUNT, Params.RATING_REQUEST_NEVER_SHOW);
                  dismissDialog(DIALOG_RATING_REQUEST);
               }
            });

            ratingAlertDialogBuilder.setNeutralButton(R.string.dialog_review_request_button_neutral, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  // The neutral choice leaves the count untouched, so the request comes back at
                  // the next multiple of the threshold.
                  dismissDialog(DIALOG_RATING_REQUEST);
               }
            });

            ratingAlertDialogBuilder.setPositiveButton(R.string.dialog_review_request_button_positive, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  Uri uri = Uri.parse("market://details?id=" + getPackageName());
                  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                  startActivity(intent);

                  SettingUtils.save(RingDimmerActivity.this, Params.Settings.LAUNCH_COUNT, Params.RATING_REQUEST_NEVER_SHOW);
                  dismissDialog(DIALOG_RATING_REQUEST);
               }
            });

            dialog = ratingAlertDialogBuilder.create();
            break;

         case DIALOG_UPGRADE:
            AlertDialog.Builder upgradeAlertDialogBuilder = new AlertDialog.Builder(this);

            upgradeAlertDialogBuilder.setIcon(null);
            upgradeAlertDialogBuilder.setTitle(R.string.dialog_upgrade_title);
            upgradeAlertDialogBuilder.setMessage(R.string.dialog_upgrade_message);

            upgradeAlertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  dismissDialog(DIALOG_UPGRADE);
               }
            });

            upgradeAlertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  dismissDialog(DIALOG_UPGRADE);
               }
            });

            dialog = upgradeAlertDialogBuilder.create();
            break;

         case DIALOG_USE_UPGRADE:
            AlertDialog.Builder useUpgradeAlertDialogBuilder = new AlertDialog.Builder(this);

            useUpgradeAlertDialogBuilder.setIcon(null);
            useUpgradeAlertDialogBuilder.setTitle(R.string.dialog_use_upgrade_title);
            useUpgradeAlertDialogBuilder.setMessage(R.string.dialog_use_upgrade_message);

            // Cancelling, the negative button and the positive button all end the process, so this
            // package never goes on past this dialog.
            useUpgradeAlertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  System.exit(0);
               }
            });

            useUpgradeAlertDialogBuilder.setNegativeButton(R.string.dialog_use_upgrade_button_negative, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  System.exit(0);
               }
            });

            useUpgradeAlertDialogBuilder.setPositiveButton(R.string.dialog_use_upgrade_button_positive, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  // ACTION_DELETE with a package: URI opens the system uninstall prompt for that
                  // package. The process exits right after starting it.
                  Intent intent = new Intent(Intent.ACTION_DELETE);
                  intent.setData(Uri.parse("package:" + Params.PACKAGE_NAME_FREE));
                  startActivity(intent);

                  System.exit(0);
               }
            });

            dialog = useUpgradeAlertDialogBuilder.create();
            break;

         default:
            dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Volume keys are handled on both key down and key up. The down pass may read the level
      // before the volume change made further along the key handling, so the up pass picks up the
      // new level. super is still called, so the system's own volume handling goes ahead.
      if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
         mViewHolder.updateRingVolumeViews();
         sendBroadcast(new Intent(UpdateReceiver.ACTION_UPDATE_COMPLETE));
         RingDimmerHelper.notify(this);
      }

      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
         mViewHolder.updateRingVolumeViews();
         sendBroadcast(new Intent(UpdateReceiver.ACTION_UPDATE_COMPLETE));
         RingDimmerHelper.notify(this);
      }

      return super.onKeyUp(keyCode, event);
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // Keys other than these three are ignored. Changing accuracy reschedules the repeating
      // alarm.
      if (key.equals(Params.Settings.ENABLED) || key.equals(Params.Settings.NOTIFICATION)) {
         RingDimmerHelper.notify(this);
      } else if (key.equals(Params.Settings.ACCURACY)) {
         RingDimmerHelper.setupRepeatingAlarm(this, false);
      }
   }

   /**
    * Holds the meter and ring volume views that are looked up once. Every view change is posted to
    * the UI thread, so any method here can be called from any thread.
    */
   private static class ViewHolder {
      private Activity mActivity;

      ProgressBar mSoundLevelProgressBar;

      ImageView mRingVolumeImageView;
      ProgressBar mRingVolumeProgressBar;

      public ViewHolder(Activity activity) {
         mActivity = activity;

         mSoundLevelProgressBar = (ProgressBar) activity.findViewById(R.id.audio_meter_progressbar);

         mRingVolumeImageView = (ImageView) activity.findViewById(R.id.ring_volume_imageview);
         mRingVolumeProgressBar = (ProgressBar) activity.findViewById(R.id.ring_volume_progressbar);
         // The bar's range matches the ring stream, so a raw volume index can be used directly as
         // progress.
         mRingVolumeProgressBar.setMax(RingDimmerHelper.getMaxRingVolume(mActivity));

         updateRingVolumeViews();
      }

      /**
       * Called from the timer thread by MeterTimerTask, hence the runOnUiThread wrapper.
       */
      public void updateMeterViews(final float audioInput) {
         mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               // The fraction is scaled to a percentage and truncated, so 0.42 becomes 42 and
               // 0.999 becomes 99.
               mSoundLevelProgressBar.setProgress((int) (audioInput * 100));
            }
         });
      }

      public void updateRingVolumeViews() {
         final int ringVolume = RingDimmerHelper.getCurrentRingVolume(mActivity);
         final int ringerMode = RingDimmerHelper.getCurrentRingerMode(mActivity);

         updateRingVolumeView(ringVolume, ringerMode);
      }

      public void updateRingVolumeView(final int ringVolume, final int ringerMode) {
         mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               mRingVolumeProgressBar.setProgress(ringVolume);

               // Any other mode value leaves the icon as it was.
               switch (ringerMode) {
                  case AudioManager.RINGER_MODE_SILENT:
                     mRingVolumeImageView.setImageResource(R.drawable.ic_audio_ring_notif_mute);
                     break;

                  case AudioManager.RINGER_MODE_VIBRATE:
                     mRingVolumeImageView.setImageResource(R.drawable.ic_audio_ring_notif_vibrate);
                     break;

                  case AudioManager.RINGER_MODE_NORMAL:
                     mRingVolumeImageView.setImageResource(R.drawable.ic_audio_ring_notif);
                     break;
               }
            }
         });
      }

   }

   /**
    * Runs on the Timer's background thread every TIMER_INTERVAL ms. It turns the meter's raw
    * amplitude into a level through RingDimmerHelper and hands it to the ViewHolder.
    */
   private class MeterTimerTask extends TimerTask {

      @Override
      public void run() {
         float soundLevel = RingDimmerHelper.getAudioInput(AudioMeter.getInstance().getAmplitude());
         mViewHolder.updateMeterViews(soundLevel);
      }

   }
   
   /**
    * While the minimum-volume slider is dragged, it previews the notification volume by setting
    * the stream live. On release it plays the default notification sound, then restores the volume
    * read when the drag started.
    */
   private class SeekBarVolumizer implements SeekBar.OnSeekBarChangeListener, Runnable {
      private AudioManager mAudioManager;
      private int mOriginalStreamVolume;
      private Ringtone mRingtone;

      private Handler mHandler = new Handler();

      /**
       * The last requested level. run reads it on the handler's thread.
       */
      private int mLastProgress = -1;

      public SeekBarVolumizer(Context context) {
         mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
         // The lookup may return null, which is why each sample method checks before using it.
         mRingtone = RingtoneManager.getRingtone(context, Settings.System.DEFAULT_NOTIFICATION_URI);
      }

      /**
       * Changes set by code rather than by the user are ignored, so setting the preference's value
       * never changes the stream volume.
       */
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
         if (fromUser) {
            postSetVolume(progress);
         }
      }

      public void onStartTrackingTouch(SeekBar seekBar) {
         // Read once as the drag starts, so letting go puts back the level from before the drag.
         mOriginalStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
      }

      public void onStopTrackingTouch(SeekBar seekBar) {
         // A sample still playing from an earlier release is stopped first, so play starts it
         // again from the beginning.
         if (isSamplePlaying()) stopSample();

         startSample();
         revertVolume();
      }

      public void revertVolume() {
         mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, mOriginalStreamVolume, 0);
      }

      void postSetVolume(int progress) {
         mLastProgress = progress;
         // Dropping the pending callback first means a burst of progress events leads to a single
         // volume write, using the latest progress.
         mHandler.removeCallbacks(this);
         mHandler.post(this);
      }

      public void run() {
         mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, mLastProgress, 0);
      }

      public boolean isSamplePlaying() {
         return mRingtone != null && mRingtone.isPlaying();
      }

      public void startSample() {
         if (mRingtone != null) {
            mRingtone.play();
         }
      }

      public void stopSample() {
         if (mRingtone != null) {
            mRingtone.stop();
         }
      }
   }
}
