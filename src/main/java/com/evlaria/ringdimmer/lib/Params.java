/*
 * Collects compile-time constants for the library: package names, logging and analytics keys,
 * decibel and alarm-interval bounds, and beta-expiry and rating-request switches. The nested
 * Settings class lists key strings for stored options, and its nested Default class supplies
 * starting values for most of them.
 */
package com.evlaria.ringdimmer.lib;

import java.util.Calendar;
import java.util.Date;

/**
 * Defines construction parameters and app specific global variables.
 */
public final class Params {

    public static final String PACKAGE_NAME = "com.evlaria.ringdimmer";
    /**
     * Free-edition package name, built by appending a suffix to give com.evlaria.ringdimmer.free.
     */
    public static final String PACKAGE_NAME_FREE = PACKAGE_NAME + ".free";

    public static final String BUG_SENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";
    
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    public static final String LOGGING_TAG = "RingDimmer";
    public static final String LOGGING_URL = "http://www.logs.example/logging.php";

    /** Range of possible values of sound level in dB. */
    public static final int DB_MIN = 30;
    /**
     * The upper bound is derived from the lower one, which gives a span of 30 to 80 dB.
     */
    public static final int DB_MAX = DB_MIN + 50;

    public static final long INTERVAL_MIN = 1000L * 10; // 10 sec
    public static final long INTERVAL_MAX = 1000L * 60 * 4; // 4 min
    /**
     * Width of the interval range in ms: 240000 - 10000 = 230000.
     */
    public static final long INTERVAL_RANGE = INTERVAL_MAX - INTERVAL_MIN;

    /** Alarm intervals for different charging states (in ms). */
    public static final long INTERVAL_BATTERY_LOW = INTERVAL_MAX;
    /**
     * Low battery takes the longest interval and a connected power source the shortest, so alarms
     * fire least often when power is scarce.
     */
    public static final long INTERVAL_POWER_CONNECTED = INTERVAL_MIN;

    /** Specifies whether this version of the app expires. */
    public static final boolean IS_EXPIRING_BETA = false;
    /** Expiration date of the beta. */
    public static final Date EXPIRING_BETA_DATE = new Date((2012 - 1900), Calendar.MARCH, 15);

    /** Launch count threshold for the rating request; NEVER_SHOW disables it. */
    public static final int RATING_REQUEST_LAUNCH_THRESHOLD = 3;
    /**
     * Negative sentinel value that disables the rating request.
     */
    public static final int RATING_REQUEST_NEVER_SHOW = -1;

    /**
     * Key strings for stored settings; each value spells out its own constant name.
     */
    public static final class Settings {
        public static final String ACCURACY = "ACCURACY";
        public static final String MINIMUM_VOLUME = "MINIMUM_VOLUME";
        
        public static final String ENABLED = "ENABLED";
        public static final String ALARM_INTERVAL = "ALARM_INTERVAL";

        public static final String VOLUME_BOOST = "VOLUME_BOOST";
        
        public static final String SMART_VIBRATE = "SMART_VIBRATE";
        public static final String USER_VIBRATE_MODE = "USER_VIBRATE_MODE";
        public static final String USER_VIBRATE_TYPE_NOTIF = "USER_VIBRATE_TYPE_NOTIF";
        public static final String USER_VIBRATE_TYPE_RING = "USER_VIBRATE_TYPE_RING";
        
        public static final String NOTIFICATION = "NOTIFICATION";
        
        public static final String VERSION_CODE = "VERSION_CODE";
        public static final String LAUNCH_COUNT = "LAUNCH_COUNT";
        
        /**
         * Default fields reuse the key field names, but the two vibrate type keys and VERSION_CODE
         * have no default here.
         */
        public static final class Default {
            public static final boolean ENABLED = true;
            /**
             * Two minutes: 10000 ms * 12 = 120000 ms, which lies inside the 10 s to 4 min interval
             * range.
             */
            public static final long ALARM_INTERVAL = INTERVAL_MIN * 12;
            
            public static final boolean SMART_VIBRATE = true;
            public static final boolean USER_VIBRATE_MODE = true;
            
            public static final boolean NOTIFICATION = true;
            
            /** Volume boost in decibels. */
            public static final int VOLUME_BOOST = 0;
            public static final int ACCURACY = 50;
            public static final int MINIMUM_VOLUME = 1;
            
            /**
             * Starting launch count, before any launch has been recorded.
             */
            public static final int LAUNCH_COUNT = 0;
        }
    }
    
}
