package controller;

import android.content.Context;

/**
 * Base of the controllers that drive app state (such as the trip recording) for the application
 * they were created with.
 */
public abstract class BaseController {

    protected final Context context;

    protected BaseController(Context context) {
        this.context = context;
    }
}
