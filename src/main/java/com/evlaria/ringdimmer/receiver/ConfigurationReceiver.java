package com.evlaria.ringdimmer.receiver;

// Extends library implementation.
public class ConfigurationReceiver extends com.evlaria.ringdimmer.lib.receiver.ConfigurationReceiver {

}
