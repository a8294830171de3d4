/*
 * Wraps the Play Billing client for a fixed set of one-time items and subscriptions. connect opens
 * the billing connection, and once setup reports response code 0, refreshPurchases fetches product
 * details for both kinds and records purchased items in AppPreferences. The fetched detail lists
 * are kept in ownedItems and subscriptionItems, which the buy methods search to launch a purchase
 * flow. Buy calls therefore only work after a refresh has filled those lists. All queries answer
 * asynchronously, and the callback gets both lists on the UI thread each time one list arrives.
 */
package app.misc;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;

import app.route.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

@SuppressWarnings( "unused")
public class BillingManager {

	com.android.billingclient.api.BillingClient billingClient;
	/**
	 * Receives results of launched purchase flows; stored purchase state is updated by
	 * refreshPurchases, which purchaseSku starts right after launching a flow.
	 */
	private PurchasesUpdatedListener purchaseListener =
		new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated( final BillingResult billingResult, final List purchases) {
				if (billingResult.getResponseCode() ==  0 &&  purchases != null) {
					for ( final Object purchaseObj : purchases) {
						final Purchase purchase = (Purchase) purchaseObj;
					}
				} else {
					billingResult.getResponseCode();
				}
			}
		};
	/**
	 * Product details from the "subs" query; null until that query succeeds.
	 */
	private List subscriptionItems;
	/**
	 * Product details from the "inapp" query, not owned purchases; null until that query succeeds.
	 */
	List ownedItems;
	private String accountId;
	private boolean billingReady = false;
	AppCompatActivity activity;

	/**
	 * Only builds the client with the purchase listener and pending purchases enabled; no
	 * connection is opened until connect is called.
	 */
	public BillingManager(AppCompatActivity activity,
		String accountId,
		String sku_geocoding_subscription,
		String sku_online_services
	) {
		this.activity = activity;
		this.accountId = accountId;
		this.billingClient =
			com.android.billingclient.api.BillingClient.newBuilder( activity)
				.setListener( purchaseListener)
				.enablePendingPurchases()
				.build();


	}

	/**
	 * Only purchases not yet acknowledged are sent, so repeated refreshes do not re-acknowledge
	 * the same token; the listener fires only when a request is sent.
	 */
	private void acknowledgePurchase( final Purchase purchase, com.android.billingclient.api.AcknowledgePurchaseResponseListener listener) {
		if ( !purchase.isAcknowledged()) {
			final com.android.billingclient.api.AcknowledgePurchaseParams params =
				com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder()
					.setPurchaseToken( purchase.getPurchaseToken())
					.build();
			billingClient.acknowledgePurchase( params, listener);
		}
	}

	/**
	 * Launches a purchase flow for each detail entry whose product id equals id. A null list,
	 * meaning that query has not succeeded yet, only shows a toast. Each launch is followed by a
	 * callback-free refresh, which runs before the user has finished the flow.
	 */
	private void purchaseSku(List skuDetailsList, String id)
	{
		if(skuDetailsList == null) {
			Toast.makeText(getActivity(), "Unable to query invetory", Toast.LENGTH_LONG).show();
			return;
		}

		for ( final Object skuDetailsObj : skuDetailsList) {
			final SkuDetails skuDetails = (SkuDetails) skuDetailsObj;
			if (skuDetails.getSku().equals( id)) {

				final BillingFlowParams purchaseParams =
					BillingFlowParams.newBuilder().setSkuDetails( skuDetails).build();
				// launch the billing flow
				billingClient.launchBillingFlow( getActivity(), purchaseParams).getResponseCode();
				refreshPurchases(null);
			}
		}
	}

	private Activity getActivity() {
		return activity;
	}

	/**
	 * Returns true only when one of the purchase's non-null product ids equals id; a purchase
	 * reporting no product list yields false.
	 */
	private boolean hasSku( final Purchase purchase, final String id) {
		if (purchase.getSkus() != null) {
			for ( final Object skuObj : purchase.getSkus()) {
				final String sku = (String) skuObj;
				if (sku != null) {
					if (sku.equals( id)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Fires four independent async queries: details for one-time items, details for subscriptions,
	 * then purchases of each kind. Answers may arrive in any order, so a callback can see one list
	 * still null or from an earlier refresh.
	 */
	private void refreshPurchases(final PurchasesCallback callback) {

		List<String> skuList = new ArrayList<>();
		skuList.add("documents");
		skuList.add("journeys");
		skuList.add("obdii");
		skuList.add("fix_missing_data");

		com.android.billingclient.api.SkuDetailsParams.Builder params = com.android.billingclient.api.SkuDetailsParams.newBuilder();
		// "inapp" selects one-time products; the subscription query below uses "subs".
		params.setSkusList(skuList).setType("inapp");

		final com.android.billingclient.api.AcknowledgePurchaseResponseListener listener =
			new com.android.billingclient.api.AcknowledgePurchaseResponseListener() {
				@Override
				public void onAcknowledgePurchaseResponse( final BillingResult billingResult) {
					Toast.makeText( getActivity(), "Acknowleged", Toast.LENGTH_LONG).show();
				}
			};

	billingClient.querySkuDetailsAsync(
			params.build(),
			new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(
						BillingResult billingResult,
						List skuDetailsList) {
					// The list is stored even when callback is null, so a refresh without a
					// callback still makes the buy methods usable.
					if ((ownedItems = skuDetailsList) != null) {
						if (callback != null) {
							// The billing client answers on its own threads: the lists are handed over on the UI thread.
							activity.runOnUiThread(
								new Runnable() {
									@Override
									public void run() {
										callback.onPurchasesLoaded( ownedItems, subscriptionItems);
									}
								});
						}
					}

				}
			}
		);


		List<String> subscriptionList = new ArrayList<>();
		subscriptionList.add("geocoding_subscription");
		subscriptionList.add("online_services");

		com.android.billingclient.api.SkuDetailsParams.Builder subscriptionParams = com.android.billingclient.api.SkuDetailsParams.newBuilder();
		subscriptionParams.setSkusList(subscriptionList).setType("subs");

		billingClient.querySkuDetailsAsync(
			subscriptionParams.build(),
			new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(
						BillingResult billingResult,
						List skuDetailsList) {
					if ((subscriptionItems = skuDetailsList) != null) {
						if (callback != null) {
							// The billing client answers on its own threads: the lists are handed over on the UI thread.
							activity.runOnUiThread(
								new Runnable() {
									@Override
									public void run() {
										callback.onPurchasesLoaded( ownedItems, subscriptionItems);
									}
								});
						}
					}

				}
			}
		);


		// Purchase state 1 is PURCHASED. For one-time items any other state, such as pending,
		// leaves the stored flag untouched.
		billingClient.queryPurchasesAsync(
			"inapp",
			new com.android.billingclient.api.PurchasesResponseListener() {

				@Override
				public void onQueryPurchasesResponse(final BillingResult billingResult, final List purchases) {
					for ( final Object purchase1 : purchases) {
						final Purchase purchase = (Purchase) purchase1;
						if (hasSku( purchase, "documents")) {
							if (purchase.getPurchaseState() ==  1) {
								AppPreferences.setDocumentsItem( true, getActivity());
							}
						}
						if (hasSku( purchase, "journeys")) {
							if (purchase.getPurchaseState() ==  1) {
								AppPreferences.setHasJourneys( true, getActivity());
								acknowledgePurchase( purchase, listener);
							}
						}
						if (hasSku( purchase, "obdii")) {
							if (purchase.getPurchaseState() ==  1) {
								AppPreferences.setHasObdiiItem( true, getActivity());
								acknowledgePurchase( purchase, listener);
							}
						}
						if (hasSku( purchase, "fix_missing_data")) {
							if (purchase.getPurchaseState() ==  1) {
								AppPreferences.setHasFixMissingDataPlugin( true, getActivity());
								acknowledgePurchase( purchase, listener);
							}
						}
					}
				}
			}
		);

		// For subscriptions a purchase in any state other than 1 clears the stored flag, while a
		// subscription missing from the list leaves its flag as it was.
		billingClient.queryPurchasesAsync(
			"subs",
			new com.android.billingclient.api.PurchasesResponseListener() {

				@Override
				public void onQueryPurchasesResponse(final BillingResult billingResult2, final List purchases) {
					for ( final Object purchase1 : purchases) {
						final Purchase purchase = (Purchase) purchase1;
						if (hasSku( purchase, "online_services")) {
							if (purchase.getPurchaseState() ==  1) {
								AppPreferences.setSyncBought( true, getActivity());
								acknowledgePurchase( purchase, listener);
							} else {
								AppPreferences.setSyncBought( false, getActivity());
							}
						}
						if (hasSku( purchase, "geocoding_subscription")) {
							if (purchase.getPurchaseState() ==  1) {
								AppPreferences.setGeocodingBought( true, getActivity());
								acknowledgePurchase( purchase, listener);
							} else {
								AppPreferences.setGeocodingBought( false, getActivity());
							}
						}
					}
				}
			}
		);


	}

	/**
	 * Each buy method searches the list matching its product kind: one-time items in ownedItems,
	 * subscriptions in subscriptionItems.
	 */
	public void buyDocuments() {
		purchaseSku(ownedItems, "documents");
	}

	public void buyGeocodingSubscription() {
		purchaseSku(subscriptionItems, "geocoding_subscription");
	}

	public void buyOnlineServices() {
		purchaseSku(subscriptionItems, "online_services");
	}

	public void buyFixMissingData() {
		purchaseSku(ownedItems, "fix_missing_data");
	}

	public void buyJourneys() {
		purchaseSku(ownedItems, "journeys");
	}

	public void buyObdii() {
		purchaseSku(ownedItems, "obdii");
	}

	/**
	 * Only a setup result of 0 (OK) marks billing ready and triggers the first refresh, whose
	 * lists reach callback. Other results and disconnects do nothing here.
	 */
	public void connect(final PurchasesCallback callback) {
		billingClient.startConnection(
			new com.android.billingclient.api.BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished( final BillingResult billingResult) {
					if (billingResult.getResponseCode() == 0) {

							billingReady = true;
							refreshPurchases(callback);

					}
				}

				@Override public void onBillingServiceDisconnected() {

				}
			}
		);
	}

	/**
	 * Called with both detail lists; either may still be null if its query has not succeeded.
	 */
	public interface PurchasesCallback {

		void onPurchasesLoaded( final List inventory,  List subscriptions);
	}
}
