package app.model;

import android.content.Context;

import app.backup.AppConfig;

/**
 * Access to strings provided for the application.
 */
public abstract class Credentials {

  /**
   * Retrieve the key provided by the application.
   *
   * @param CONTEXT A context whose application context provides the key
   * @return The application's key as a {@link String}
   */
  public final static String getApiKey(final Context CONTEXT) {

    return ((AppConfig)CONTEXT.getApplicationContext()).getKey();
  }

  /** Returns a fixed string; the context is not used. */
  public final static String getPayload(final Context CONTEXT) {

    return "PreferencesUtility.getPayLoad(context)";
  }




    /** Returns a fixed string; the context is not used. */
    public final static String getEmail(final Context CONTEXT) {

        return "mu.getEmail()";
    }


}
