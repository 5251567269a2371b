/*
 * Starts the trace service's work as soon as a bind succeeds, by casting the received binder to
 * TraceServiceBinder. Disconnection is ignored.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.sync.TraceServiceBinder;

public final class SyncServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        TraceServiceBinder binder = (TraceServiceBinder) service;
        binder.service.startWork();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
