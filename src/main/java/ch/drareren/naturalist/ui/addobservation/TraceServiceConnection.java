/*
 * Links a DateTimeFormIsPreviousActivity to a bound trace service: when the binding delivers its
 * binder, the service object inside it is given a reference to this activity. The binder must be a
 * TraceServiceBinder, or the cast fails. Dying or null bindings go only to the interface defaults,
 * and a disconnect leaves the service's activity field unchanged.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.sync.TraceServiceBinder;
import ch.drareren.naturalist.service.TraceServiceLMTimer;

public final class TraceServiceConnection implements ServiceConnection {
    public final DateTimeFormIsPreviousActivity activity;

    public TraceServiceConnection(DateTimeFormIsPreviousActivity activity) {
        this.activity = activity;
    }

    @Override // android.content.ServiceConnection
    public final void onBindingDied(ComponentName componentName) {
        ServiceConnection.super.onBindingDied(componentName);
    }

    @Override // android.content.ServiceConnection
    public final void onNullBinding(ComponentName componentName) {
        ServiceConnection.super.onNullBinding(componentName);
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        TraceServiceLMTimer traceServiceLMTimer = ((TraceServiceBinder) iBinder).service;
        traceServiceLMTimer.activity = this.activity;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
    }
}
