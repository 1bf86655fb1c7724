/*
 * App widget provider that reuses the library provider's behavior without changes.
 */
package com.evlaria.ringdimmer.appwidget;

public class RingDimmerAppWidgetProvider extends com.evlaria.ringdimmer.lib.appwidget.RingDimmerAppWidgetProvider {
}
