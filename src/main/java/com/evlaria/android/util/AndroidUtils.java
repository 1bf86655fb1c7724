package com.evlaria.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class AndroidUtils {

    private AndroidUtils() {
    }

    /**
     * A release build is one that is not debuggable.
     */
    public static boolean isRelease(Context context) {
        // Any build with FLAG_DEBUGGABLE set counts as not a release, whatever it is called.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }
}
