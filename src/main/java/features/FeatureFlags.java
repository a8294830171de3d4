package features;

import android.content.Intent;

/**
 * The feature checks of the Application (app.LogbookApplication implements it). Each answer comes
 * from what the billing client recorded as bought; nothing is unlocked otherwise.
 */
public interface FeatureFlags {

    /** The journeys plugin is bought. */
    boolean isJourneysEnabled();

    /** The export ("documents") plugin is bought. */
    boolean isExportEnabled();

    /** The licence has no trial limit (the pro version). */
    boolean isUnlimited();

    /** The online services subscription is bought. */
    boolean isPremium();

    /** The screen shown before the main screen while no theme is chosen yet. */
    Intent getStartIntent();
}
