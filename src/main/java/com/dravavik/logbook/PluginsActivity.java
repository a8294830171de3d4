/*
 * Lists the store's purchasable add-ons and starts a purchase when one is tapped. Each time the
 * screen resumes, it shows a loading bar and checks connectivity. If online, it connects a new
 * BillingManager, merges the in-app and subscription details it returns, and passes them to
 * showPlugins. showPlugins turns each SkuDetails into a Plugin row, with an icon and an
 * owned/not-owned label taken from an application flag. Taps go back to the same BillingManager,
 * so showPlugins must only run after loadSkuDetails has assigned it.
 */
package com.dravavik.logbook;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.SkuDetails;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.Plugin;

import app.theme.AppTheme;

import app.route.AppPreferences;
import app.route.CrashHandler;
import app.route.NetworkChecker;

import app.list.PluginAdapter;

import app.dialog.ConfirmCheckDialogFragment;

import app.misc.BillingManager;

import app.model.Credentials;

import app.backup.AppConfig;

import app.trip.TripApplication;

import java.util.ArrayList;
import java.util.List;

public class PluginsActivity extends AppCompatActivity {

    /**
     * Hidden on each resume and shown again only after showPlugins has installed a new adapter.
     */
    ListView pluginsList;
    TextView emptyView;
    /**
     * Replaced on every online load, so a purchase always goes through the connection made by the
     * latest resume.
     */
    private BillingManager billingManager;

    ProgressBar loadingBar;

    /**
     * Window.setStatusBarColor exists only from API 21, so older devices keep the theme's default
     * status bar.
     */
    private void applyStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(AppTheme.getInstance(this).getAccentColor()));
        }
    }

    /**
     * The raw List is cast element by element to SkuDetails, so the list must hold only SkuDetails
     * objects or the loop throws ClassCastException.
     */
    private void showPlugins(List details) {
        // Ownership flags are read from the application object, so the application class must be
        // TripApplication.
        AppConfig app = (TripApplication) getApplication();
        final List<Plugin> plugins = new ArrayList<>();

        for (SkuDetails skuDetails : (List<SkuDetails>) details) {
            Plugin plugin = new Plugin();
            plugin.setTitle(skuDetails.getTitle());
            plugin.setText(skuDetails.getDescription());
            plugin.setPrice(skuDetails.getPrice());
            // Fallback label for any SKU that none of the six checks below recognises; such rows
            // also get no icon.
            plugin.set_inStock("Not in Stock");
            plugin.setSku(skuDetails.getSku());
            // Each known SKU maps to one application flag: documents to isTrackingEnabled,
            // journeys to isFirstRun, obdii to isDatabaseReady, fix_missing_data to
            // hasUnsavedChanges, online_services to isPremium and geocoding_subscription to
            // isSyncEnabled. A true flag shows the already-bought text.
            if(skuDetails.getSku().equals("documents")) {
                // The icon is stored as a theme attribute, not a drawable id, so the adapter has
                // to resolve it against the current theme.
                plugin.setIcon(R.attr.export_titel);
                if (app.isTrackingEnabled()) {
                    plugin.set_inStock(getResources().getString(R.string.already_bought));
                } else {
                    plugin.set_inStock(getResources().getString(R.string.not_bought));
                }
            }
            if(skuDetails.getSku().equals("journeys")) {
                plugin.setIcon(R.attr.title_journey);
                if (app.isFirstRun()) {
                    plugin.set_inStock(getResources().getString(R.string.already_bought));
                } else {
                    plugin.set_inStock(getResources().getString(R.string.not_bought));
                }
            }
            if(skuDetails.getSku().equals("obdii")) {
                plugin.setIcon(R.attr.obdii);
                if (app.isDatabaseReady()) {
                    plugin.set_inStock(getResources().getString(R.string.already_bought));
                } else {
                    plugin.set_inStock(getResources().getString(R.string.not_bought));
                }
            }
            if(skuDetails.getSku().equals("fix_missing_data")) {
                plugin.setIcon(R.attr.robot);
                if (app.hasUnsavedChanges()) {
                    plugin.set_inStock(getResources().getString(R.string.already_bought));
                } else {
                    plugin.set_inStock(getResources().getString(R.string.not_bought));
                }
            }
            if(skuDetails.getSku().equals("online_services")) {
                plugin.setIcon(R.attr.sync_titel);
                if (app.isPremium()) {
                    plugin.set_inStock(getResources().getString(R.string.already_bought));
                } else {
                    plugin.set_inStock(getResources().getString(R.string.not_bought));
                }
            }
            if(skuDetails.getSku().equals("geocoding_subscription")) {
                plugin.setIcon(R.attr.location);
                if (app.isSyncEnabled()) {
                    plugin.set_inStock(getResources().getString(R.string.already_bought));
                } else {
                    plugin.set_inStock(getResources().getString(R.string.not_bought));
                }
            }

            // Rows keep the order of the incoming list: in-app products first, then the
            // subscriptions that loadSkuDetails kept.
            plugins.add(plugin);
        }

        PluginAdapter adapter = new PluginAdapter(this, R.layout.plugin_listitem , plugins);
        pluginsList.setAdapter(adapter);

        // The listener is set after setAdapter, but it is only needed once the user taps a row.
        adapter.listener = new PluginAdapter.PluginListener() {
            @Override
            public void onPluginClicked(Plugin plugin) {
                // Dispatch uses the same six SKU strings as above. A tapped row with any other SKU
                // does nothing.
                if(plugin.getSku().equals("documents")) {
                    // billingManager is only null if no online load has happened yet, so the check
                    // keeps a tap from crashing in that case.
                    if (billingManager != null) {
                        billingManager.buyDocuments();
                    }
                }
                if(plugin.getSku().equals("fix_missing_data")) {
                    if (billingManager != null) {
                        billingManager.buyFixMissingData();
                    }
                }
                if(plugin.getSku().equals("journeys")) {
                    if (billingManager != null) {
                        billingManager.buyJourneys();
                    }
                }
                if(plugin.getSku().equals("obdii")) {
                    if (billingManager != null) {
                        billingManager.buyObdii();
                    }
                }
                if(plugin.getSku().equals("online_services")) {
                    if (billingManager != null) {
                        billingManager.buyOnlineServices();
                    }
                }
                if(plugin.getSku().equals("geocoding_subscription")) {
                    if (billingManager != null) {
                        billingManager.buyGeocodingSubscription();
                    }
                }
            }
        };
        // Swaps the loading bar for the list. The empty view stays hidden even when no SKUs came
        // back.
        pluginsList.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Re-entered from the retry dialog, so each Yes repeats the connectivity check from the start.
     */
    private void loadSkuDetails() {

        // On the offline path the loading bar set in onResume stays visible until a later attempt
        // succeeds.
        if(!NetworkChecker.isConnected(this)) {
            // offline: offer to try again
            final ConfirmCheckDialogFragment fragment=ConfirmCheckDialogFragment.newResInstance(R.string.no_internet_connection_title,
                    R.string.no_internet_connection_message, R.string.dialog_yes, R.string.dialog_cancel);
            fragment.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                @Override
                public void onYes() {
                    // Recursion runs at most once per tap, because the next offline check shows a
                    // new dialog and returns.
                    loadSkuDetails();
                }

                @Override
                public void onNo() {
                }

            };
            fragment.show(getSupportFragmentManager(), "YesNoDialogFragment");
            // Returning here skips creating a BillingManager, so billingManager keeps whatever
            // value it had before.
            return;
        }

        // Credentials are read again on every load, so changes made elsewhere take effect on the
        // next resume.
        billingManager = new BillingManager(this, Credentials.getApiKey(this), Credentials.getEmail(this), Credentials.getPayload(this));

        billingManager.connect(new BillingManager.PurchasesCallback() {
            @Override
            public void onPurchasesLoaded(List inapps, List subscriptions) {

                // Either list may be null; a null list simply adds nothing.
                List skuDetails = new ArrayList();
                if(inapps != null) skuDetails.addAll(inapps);

                // For example, a subscription titled "Online Services" lowercases to "online
                // services" and is dropped, while "Geocoding" is kept.
                if(subscriptions != null) {
                    for (SkuDetails sub : (List<SkuDetails>) subscriptions) {
                        // subscriptions whose title mentions "online" are not listed
                        if (sub.getTitle().toLowerCase().contains("online")) {
                            continue;
                        }
                        skuDetails.add(sub);
                    }
                }

                // showPlugins touches views directly, so the callback has to be delivered on the
                // main thread.
                showPlugins(skuDetails);
            }
        });
    }

    /**
     * Must run before super.onCreate so the theme is in place when the window and views are first
     * created.
     */
    protected boolean applyTheme() {
        AppTheme.applyTheme(this);
        return false;
    }

    /**
     * getSupportActionBar is only non-null after setSupportActionBar, which onCreate calls first.
     */
    protected void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugins);
        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        setupActionBar();
        applyStatusBarColor();
        pluginsList = findViewById(R.id.llPlugins);
        emptyView = findViewById(R.id.tvNoData);
        loadingBar = findViewById(R.id.pgLoading);
        // In debuggable builds every visit resets the geocoding state to not bought, 10 free
        // lookups, with both geocoding notices shown again.
        if(TripApplication.debuggable) {
            AppPreferences.setShowGeocodingNotOwnedAgain(this, true);
            AppPreferences.setGeocodingFree(10, this);
            AppPreferences.setGeocodingBought(false, this);
            AppPreferences.setHideGeocoderInfoInTripDetails(false, this);
            Toast.makeText(this, "WARn 2 me! Wringing geocoding owned", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.promo_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // PromoActivity is started without the from_server_settings extra, so a redeemed code
        // there leads to the promo choice dialog.
        if (id == R.id.action_promo) {
            Intent intent = new Intent(this, PromoActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrashHandler.log("PluginaActivity.onResume");
        // Hiding the list before reloading keeps stale rows from being tapped while the new SKU
        // details load.
        pluginsList.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        loadSkuDetails();
    }
}
