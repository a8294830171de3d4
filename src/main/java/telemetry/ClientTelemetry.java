/*
 * Sends telemetry data to a bound remote service. The static API ties ClientTelemetryClientBuilder
 * to a client key, so the base class obtains ClientTelemetryClient instances from it. h builds a
 * call whose lambda casts the connected client to ClientTelemetryClient, casts the result of F()
 * to ClientTelemetryService, passes the data to log and completes with null.
 */
package telemetry;

import android.content.Context;

import apiclient.o_2;

import h1.s_2;
import h1.t_2;

/**
 * To log the telemetry data
 */
public final class ClientTelemetry extends f1.d_2 implements t_2 {
    private static final f1.a_2.g_2 CLIENT_KEY = new f1.a_2.g_2();
    private static final f1.a_2.a_3 CLIENT_BUILDER = new ClientTelemetryClientBuilder();
    private static final f1.a_2 API = new f1.a_2("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);


    public ClientTelemetry(Context context) {
        super(context, API, f1.a_2.d_2.a, f1.d_2.a_2.c);
    }

    @Override
    public final f2.d_2 h(s_2 telemetryData) {
        return b(o_2.a()
                .d(q1.d_2.a)
                .c(false)
                .b((client, completer) -> {
                    ClientTelemetryClient client2 = (ClientTelemetryClient) client;
                    ClientTelemetryService service = (ClientTelemetryService)client2.F();
                    service.log(telemetryData);
                    ((f2.e_2) completer).b(null);
                })
                .a());
    }
}
