package com.bugsense.trace;

import android.content.Context;

/**
 * Stand-in for the BugSense crash-report client, which no package registry serves. It only lets
 * the application's setup call run and sends nothing.
 */
public final class BugSenseHandler {

    private BugSenseHandler() {
    }

    public static void setup(Context context, String apiKey) {
    }
}
