/*
 * Factory that the API in ClientTelemetry uses to create a ClientTelemetryClient from the context,
 * looper, settings and connection callbacks it receives.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import apiclient.l_2;

final class ClientTelemetryClientBuilder extends f1.a_2.a_3 {
    @Override
    public final f1.a_2.f_2 d(Context context, Looper looper, h1.e_2 clientSettings, Object obj, g1.f_2 connectionCallbacks, l_2 onConnectionFailedListener) {
        f1.a_2.d_2.a_3 options = (f1.a_2.d_2.a_3)obj;
        return new ClientTelemetryClient(context, looper, clientSettings, connectionCallbacks, onConnectionFailedListener);
    }
}
