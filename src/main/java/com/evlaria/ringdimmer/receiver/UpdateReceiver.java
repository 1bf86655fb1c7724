package com.evlaria.ringdimmer.receiver;

// Extends library implementation.
public class UpdateReceiver extends com.evlaria.ringdimmer.lib.receiver.UpdateReceiver {
    
}
