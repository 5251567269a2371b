/*
 * Binder that gives clients of the bound service a direct reference to the TraceServiceLMTimer it
 * wraps.
 */
package app.sync;

import android.os.Binder;

import ch.drareren.naturalist.service.TraceServiceLMTimer;

public final class TraceServiceBinder extends Binder {

    public final TraceServiceLMTimer service;

    public TraceServiceBinder(TraceServiceLMTimer timer) {
        this.service = timer;
    }
}
