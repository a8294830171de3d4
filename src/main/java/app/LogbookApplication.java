package app;

import app.route.AppPreferences;
import app.trip.TripApplication;

/**
 * The Application of the free logbook (package com.dravavik.freelogbook). What a feature needs is
 * decided by the purchases that the billing client recorded in the preferences; nothing else
 * unlocks them.
 */
public class LogbookApplication extends TripApplication implements features.FeatureFlags {
    /** This build is the free version; the full version is another package. */
    public static final boolean proVersion = false;

    /** Online services (sync, auto sync, re-download of a track) are bought. */
    @Override
    public boolean isPremium() {
        return AppPreferences.isSyncBought(this);
    }

    /** The geocoding subscription is bought. */
    @Override
    public boolean isSyncEnabled() {
        return AppPreferences.isGeocodingBought(this);
    }

    /** The "documents" plugin is bought. */
    @Override
    public boolean isTrackingEnabled() {
        return AppPreferences.isDocumentsItem(this);
    }

    /** The "journeys" plugin is bought. */
    @Override
    public boolean isFirstRun() {
        return AppPreferences.isJourneysEnabled(this);
    }

    /** The "obdii" plugin is bought. */
    @Override
    public boolean isDatabaseReady() {
        return AppPreferences.isObdiiItem(this);
    }

    /** The "fix_missing_data" plugin is bought. */
    @Override
    public boolean hasUnsavedChanges() {
        return AppPreferences.isMissingDataPluginFixed(this);
    }

    /** The user accepted the licence terms of the trip logbook. */
    @Override
    public boolean isAccepted() {
        return AppPreferences.isTripLicenceAccepted(this);
    }

    /** Downloading a trip's track again is part of the online services. */
    @Override
    public boolean hasResyncAccess() {
        return isPremium();
    }

    /** A database cleanup is running. */
    @Override
    public boolean isCleanupPending() {
        return com.dravavik.commons.service.DatabaseCleanupService.running;
    }

    /**
     * The licence key handed to the billing manager. None is shipped with this build, so nothing
     * can be verified or unlocked with it.
     */
    @Override
    public String getKey() {
        return null;
    }

    /** The journeys plugin is bought (the same purchase as isFirstRun). */
    @Override
    public boolean isJourneysEnabled() {
        return isFirstRun();
    }

    /** The export plugin ("documents") is bought (the same purchase as isTrackingEnabled). */
    @Override
    public boolean isExportEnabled() {
        return isTrackingEnabled();
    }

    /** Only the pro version has no trial limit; this free version runs on the trial. */
    @Override
    public boolean isUnlimited() {
        return proVersion;
    }

    /** The theme chooser (createShareIntent), shown first while no theme is chosen. */
    @Override
    public android.content.Intent getStartIntent() {
        return createShareIntent();
    }
}
