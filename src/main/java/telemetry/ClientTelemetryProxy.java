/*
 * Binder proxy for ClientTelemetryService in another process: log writes the telemetry data into a
 * parcel with c_2.c and sends it through j with call code 1.
 */
package telemetry;

import android.os.IBinder;
import android.os.Parcel;

import h1.s_2;

import app.binder.c_2;

public final class ClientTelemetryProxy extends q1.b_2 implements ClientTelemetryService {

    ClientTelemetryProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }

    @Override
    public final void log(s_2 telemetryData) {
        Parcel parcel = c();
        c_2.c(parcel, telemetryData);
        j(1, parcel);
    }
}
