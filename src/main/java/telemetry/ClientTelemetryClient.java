/*
 * Client for the remote telemetry service, created by ClientTelemetryClientBuilder. It supplies
 * the interface descriptor and the start action used to reach the service, and turns the bound
 * IBinder into a ClientTelemetryService.
 */
package telemetry;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import e1.c_2;

public final class ClientTelemetryClient extends h1.h_2 {
    public ClientTelemetryClient(Context context, Looper looper, h1.e_2 clientSettings, g1.f_2 connectionCallbacks, g1.l_2 onConnectionFailedListener) {
        super(context, looper,  270, clientSettings, connectionCallbacks, onConnectionFailedListener);
    }

    @Override
    public final c_2[] A() {
        return q1.d_2.b;
    }

    @Override
    protected final String G() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String H() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean K() {
        return true;
    }

    @Override
    public final int j() {
        return 203390000;
    }

    @Override
    protected final IInterface x(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // Must match the descriptor returned by G() and the one ClientTelemetryProxy passes to its
        // base class.
        String name = "com.google.android.gms.common.internal.service.IClientTelemetryService";
        IInterface iInterface = iBinder.queryLocalInterface(name);

        // A null binder yields null. If queryLocalInterface returns a ClientTelemetryService, that
        // object is used directly; otherwise calls go through a ClientTelemetryProxy over the
        // binder.
        return iInterface instanceof ClientTelemetryService
                ? (ClientTelemetryService) iInterface
                : new ClientTelemetryProxy(iBinder);
    }
}
