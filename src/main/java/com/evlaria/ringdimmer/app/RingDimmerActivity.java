/*
 * Concrete app activity that inherits all of the library activity's behavior unchanged.
 */
package com.evlaria.ringdimmer.app;

public class RingDimmerActivity extends com.evlaria.ringdimmer.lib.app.RingDimmerActivity {
}
