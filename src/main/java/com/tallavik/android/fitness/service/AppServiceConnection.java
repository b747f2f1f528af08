package com.tallavik.android.fitness.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * A connection to AppService. Work handed to bindToService runs once the service is connected,
 * or at once when it already is.
 */
public class AppServiceConnection implements ServiceConnection {
    private AppService service;
    private boolean bound;
    private final List<Runnable> pending = new ArrayList<>();

    /**
     * Binds if needed and runs onConnected with the service available. May be called from any
     * thread; queued work runs on the main thread when the connection comes up.
     */
    public void bindToService(Context context, Runnable onConnected) {
        synchronized (this) {
            if (service == null) {
                pending.add(onConnected);
                if (!bound) {
                    bound = context.bindService(new Intent(context, AppService.class), this, Context.BIND_AUTO_CREATE);
                }
                return;
            }
        }
        onConnected.run();
    }

    /**
     * The bound service, or null while not connected.
     */
    public synchronized AppService getService() {
        return service;
    }

    /**
     * Drops the binding and any work still waiting for it.
     */
    public void unbind(Context context) {
        synchronized (this) {
            if (!bound) {
                return;
            }
            bound = false;
            service = null;
            pending.clear();
        }
        context.unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        List<Runnable> ready;
        synchronized (this) {
            service = ((AppService.LocalBinder) binder).getService();
            ready = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable r : ready) {
            r.run();
        }
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
