/*
 * Keeps one process-wide tracker that wraps Context.bindService and unbindService, recording each
 * ServiceConnection in a concurrent map unless it is an UntrackedServiceConnection. bind refuses
 * services in a stopped package, registers the connection before binding and removes the entry
 * again when binding fails or throws. unbind looks the connection up, unbinds it and removes its
 * entry in every case. IllegalStateException, IllegalArgumentException and NoSuchElementException
 * from unbindService are swallowed, so unbinding a connection that is not bound does not throw.
 */
package app.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import internal.Preconditions;
import internal.UntrackedServiceConnection;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import util.PackageUtils;

public class ServiceConnectionTracker {
    private static final Object lock = new Object();
    private static volatile ServiceConnectionTracker instance;
    private ConcurrentHashMap<ServiceConnection, ServiceConnection> connections = new ConcurrentHashMap<>();

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first read see a fully
     * built instance, and the lock makes sure only one instance is created.
     */
    public static ServiceConnectionTracker getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ServiceConnectionTracker();
                }
            }
        }
        return (ServiceConnectionTracker) Preconditions.checkNotNull(instance);
    }

    private ServiceConnectionTracker() {
    }

    public void unbind(Context context, ServiceConnection serviceConnection) {
        // Tracked connections that are in the map go through it; untracked or unknown ones fall
        // through to the direct unbind below.
        if (needsTracking(serviceConnection) && connections.containsKey(serviceConnection)) {
            try {
                ServiceConnection conn = (ServiceConnection) connections.get(serviceConnection);
                try {
                    context.unbindService(conn);
                } catch (IllegalStateException | IllegalArgumentException | NoSuchElementException e) {

                }
            } finally {
                // Runs in finally, so the entry is dropped even if unbinding throws something not
                // caught above.
                connections.remove(serviceConnection);
            }
            return;
        }
        try {
            context.unbindService(serviceConnection);
        } catch (IllegalStateException | IllegalArgumentException | NoSuchElementException e) {

        }
    }


    public final boolean bind(Context context, String callerName, Intent service, ServiceConnection serviceConnection, int flags) {
        return bindInternal(context, callerName, service, serviceConnection, flags, true);
    }

    private final boolean bindInternal(Context context, String callerName, Intent service, ServiceConnection serviceConnection, int flags, boolean autoCreate) {
        ComponentName componentName = service.getComponent();
        // An intent without a component skips the stopped-package check and goes on to bind.
        if (componentName == null ? false : PackageUtils.isPackageStopped(context, componentName.getPackageName())) {
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
            return false;
        } else {
            boolean bound;
            if (needsTracking(serviceConnection)) {
                // putIfAbsent stores the connection as both key and value; if a different value is
                // already mapped, a duplicate is logged and the binding still goes ahead.
                ServiceConnection currentConnection = (ServiceConnection) this.connections.putIfAbsent(serviceConnection, serviceConnection);
                if (currentConnection != null && serviceConnection != currentConnection) {
                    Log.w("ConnectionTracker", String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.", new Object[]{serviceConnection, callerName, service.getAction()}));
                }

                try {
                    bound = context.bindService(service, serviceConnection, flags);
                } catch (Throwable e) {
                    // The two-argument remove deletes the entry only while it still maps to this
                    // same connection; the throwable is then rethrown unchanged.
                    this.connections.remove(serviceConnection, serviceConnection);
                    throw e;
                }

                // A bind that returns false also rolls back the registration, so the map only
                // holds connections that bound.
                if (!bound) {
                    this.connections.remove(serviceConnection, serviceConnection);
                }
            } else {
                bound = context.bindService(service, serviceConnection, flags);
            }

            return bound;
        }
    }

    private static boolean needsTracking(ServiceConnection serviceConnection) {
        return !(serviceConnection instanceof UntrackedServiceConnection);
    }
}
