package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics client, which no package registry serves. It only lets the
 * settings screen's session calls run and sends nothing.
 */
public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
