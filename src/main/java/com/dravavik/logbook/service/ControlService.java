/*
 * A Service whose onBind always throws UnsupportedOperationException, so any attempt to bind to it
 * fails; it overrides nothing else.
 */
package com.dravavik.logbook.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ControlService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
