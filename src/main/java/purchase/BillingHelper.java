package purchase;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.dravavik.freelogbook.R;

import java.util.List;

import app.dialog.ConfirmCheckDialogFragment;
import app.misc.BillingManager;
import app.route.CrashHandler;

/**
 * The main screen's access to the store: connects the billing client (app.misc.BillingManager),
 * offers the plugins a locked feature needs and tells when the trial is over. Purchases are only
 * recorded by the billing client; this class unlocks nothing itself.
 */
public class BillingHelper {

    /** Package of the full version, offered when the trial of this free version is over. */
    static final String FULL_VERSION_PACKAGE = "com.dravavik.logbook";

    private final AppCompatActivity activity;
    private final BillingManager billingManager;

    public BillingHelper(AppCompatActivity activity, String licenseKey, List<String> productIds,
                         List<String> subscriptionIds) {
        this.activity = activity;
        this.billingManager = new BillingManager(activity, licenseKey,
                subscriptionIds.contains("geocoding_subscription") ? "geocoding_subscription" : null,
                subscriptionIds.contains("online_services") ? "online_services" : null);
    }

    /**
     * Connects to the store; once connected the purchases are read again and recorded, and the
     * callback (may be null) gets the products.
     */
    public void setup(BillingManager.PurchasesCallback callback) {
        billingManager.connect(callback);
    }

    /** Starts the purchase of one of the configured products or subscriptions. */
    public void buy(String sku) {
        if (sku.equals("documents")) billingManager.buyDocuments();
        if (sku.equals("journeys")) billingManager.buyJourneys();
        if (sku.equals("obdii")) billingManager.buyObdii();
        if (sku.equals("fix_missing_data")) billingManager.buyFixMissingData();
        if (sku.equals("geocoding_subscription")) billingManager.buyGeocodingSubscription();
        if (sku.equals("online_services")) billingManager.buyOnlineServices();
    }

    public void buyGeocoding() {
        buy("geocoding_subscription");
    }

    /** The journeys tab needs the journeys plugin: offers it. */
    public void showJourneysUpsell() {
        showOffer(R.string.billing_journeys_upsell, "journeys");
    }

    /** Exports need the export plugin ("documents"): offers it. */
    public void showExportUpsell() {
        showOffer(R.string.billing_export_upsell, "documents");
    }

    /** An offer that a screen keeps and shows when its locked feature is asked for. */
    public interface Prompt {
        void show();
    }

    /** The OBD-II screens need the OBD-II plugin: the offer of it. */
    public Prompt obdiiPrompt() {
        return () -> showOffer(R.string.billing_obdii_upsell, "obdii");
    }

    /** The trial of the free version is over: offers the full version in the store. */
    public void showTrialExpired() {
        ConfirmCheckDialogFragment dialog = ConfirmCheckDialogFragment.newResInstance(R.string.billing_trial_expired_title,
                R.string.billing_trial_expired, R.string.buy, R.string.close);
        dialog.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
            @Override
            public void onYes() {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + FULL_VERSION_PACKAGE)));
                } catch (ActivityNotFoundException e) {
                    CrashHandler.logException(e);
                }
            }

            @Override
            public void onNo() {
            }
        };
        dialog.show(activity.getSupportFragmentManager(), "TrialExpired");
    }

    private void showOffer(int message, final String sku) {
        ConfirmCheckDialogFragment dialog = ConfirmCheckDialogFragment.newResInstance(R.string.info,
                message, R.string.buy, R.string.close);
        dialog.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
            @Override
            public void onYes() {
                buy(sku);
            }

            @Override
            public void onNo() {
            }
        };
        dialog.show(activity.getSupportFragmentManager(), "BuyPlugin");
    }
}
