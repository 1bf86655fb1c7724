/*
 * Application subclass that routes notification intents to this package's own activity class.
 */
package com.evlaria.ringdimmer.app;

public class RingDimmerApplication extends com.evlaria.ringdimmer.lib.app.RingDimmerApplication {

    @Override
    public Class<?> getNotificationIntentClass() {
        return RingDimmerActivity.class;
    }
}
