// Stand-in for the app store (Google Play's billing service), written for this project from what
// the billing client calls: it answers unpaid. The start and the tests install it on the Robolectric
// device (app.Screens.installStore among the tests).
package store;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.internal.play_billing.zzd;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The store's billing service as the billing client 4.0.0 reaches it on a device (its in-process
 * interface, under the library's minified name zzd): it knows the app's products and holds no
 * purchase for them, and it starts no purchase (BILLING_UNAVAILABLE). So billing answers unpaid.
 */
public final class PlayStoreStandIn extends Binder implements zzd {
    public static final String STORE = "com.android.vending";
    public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    public PlayStoreStandIn() {
        attachInterface(this, "com.android.vending.billing.IInAppBillingService");
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /** The product details of the requested ids, titled as the store lists them. */
    private static Bundle details(String type, Bundle request) {
        ArrayList<String> list = new ArrayList<>();
        for (String sku : request.getStringArrayList("ITEM_ID_LIST")) {
            try {
                list.add(new JSONObject().put("productId", sku).put("type", type)
                        .put("title", sku.replace('_', ' ') + " (Logbook)").put("description", "Plugin " + sku)
                        .put("price", "1,99 €").put("price_amount_micros", 1990000).put("price_currency_code", "EUR").toString());
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", list);
        return bundle;
    }

    private static Bundle noPurchases() {
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return bundle;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    // isBillingSupported, plain and with extra parameters: every API version and type
    @Override
    public int zza(int api, String packageName, String type) {
        return 0;
    }

    @Override
    public int zzb(int api, String packageName, String type) {
        return 0;
    }

    @Override
    public int zzc(int api, String packageName, String type, Bundle extra) {
        return 0;
    }

    // acknowledge and consume: there is nothing bought
    @Override
    public Bundle zzd(int api, String packageName, String token, Bundle extra) {
        return response(8);
    }

    @Override
    public Bundle zze(int api, String packageName, String token, Bundle extra) {
        return response(8);
    }

    // buy intents: no purchase can be made here
    @Override
    public Bundle zzf(int api, String packageName, String sku, String type, String payload) {
        return response(3);
    }

    @Override
    public Bundle zzg(int api, String packageName, String sku, String type, String payload, Bundle extra) {
        return response(3);
    }

    // purchase history, purchases (plain and with extra parameters): none
    @Override
    public Bundle zzh(int api, String packageName, String type, String token, Bundle extra) {
        return noPurchases();
    }

    @Override
    public Bundle zzi(int api, String packageName, String type, String token) {
        return noPurchases();
    }

    @Override
    public Bundle zzj(int api, String packageName, String type, String token, Bundle extra) {
        return noPurchases();
    }

    // product details, plain and with extra parameters
    @Override
    public Bundle zzk(int api, String packageName, String type, Bundle skus) {
        return details(type, skus);
    }

    @Override
    public Bundle zzl(int api, String packageName, String type, Bundle skus, Bundle extra) {
        return details(type, skus);
    }

    // subscription management intent: not offered
    @Override
    public Bundle zzm(int api, String packageName, String sku, String type, Bundle extra) {
        return response(3);
    }
}
