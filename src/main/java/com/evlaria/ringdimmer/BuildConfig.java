package com.evlaria.ringdimmer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
