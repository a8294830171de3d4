/*
 * Binder interface with a single call that hands telemetry data to the service.
 */
package telemetry;

import android.os.IInterface;

import h1.s_2;

public interface ClientTelemetryService extends IInterface {
    void log(s_2 telemetryData) ;
}
