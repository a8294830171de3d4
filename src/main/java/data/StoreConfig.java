package data;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * What BillingHelper needs from the store: the licence key and the product ids. No licence key is
 * shipped with this build; the product ids are the SKUs that app.misc.BillingManager queries.
 */
public abstract class StoreConfig {

    /** One-time purchases ("inapp"). */
    private static final String[] PRODUCT_IDS = {"documents", "journeys", "obdii", "fix_missing_data"};

    /** Subscriptions ("subs"). */
    private static final String[] SUBSCRIPTION_IDS = {"geocoding_subscription", "online_services"};

    /**
     * The key of the Application (AppConfig.getKey), which is none in this build.
     */
    public static String getLicenseKey(Context context) {
        return ((app.backup.AppConfig) context.getApplicationContext()).getKey();
    }

    public static List<String> getProductIds(Context context) {
        return Arrays.asList(PRODUCT_IDS);
    }

    public static List<String> getSubscriptionIds(Context context) {
        return Arrays.asList(SUBSCRIPTION_IDS);
    }
}
