package app.misc;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;

import app.route.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import y0.e_2;
import y0.f_2;

@SuppressWarnings( "unused")
public class BillingManager {

	com.android.billingclient.api.a_2 billingClient;
	private e_2 purchaseListener =
		new e_2() {
			@Override
			public void a( final d_2 billingResult, final List purchases) {
				if (billingResult.a() ==  0 &&  purchases != null) {
					for ( final Object purchaseObj : purchases) {
						final Purchase purchase = (Purchase) purchaseObj;
					}
				} else {
					billingResult.a();
				}
			}
		};
	private List subscriptionItems;
	List ownedItems;
	private String accountId;
	private boolean billingReady = false;
	AppCompatActivity activity;

	public BillingManager(AppCompatActivity activity,
		String accountId,
		String sku_geocoding_subscription,
		String sku_online_services
	) {
		this.activity = activity;
		this.accountId = accountId;
		this.billingClient =
			com.android.billingclient.api.a_2.c( activity)
				.c( purchaseListener)
				.b()
				.a();


	}

	private void acknowledgePurchase( final Purchase purchase, y0.b_2 listener) {
		if ( !purchase.f()) {
			final y0.a_2 params =
				y0.a_2.b()
					.b( purchase.c())
					.a();
			billingClient.a( params, listener);
		}
	}

	private void purchaseSku(List skuDetailsList, String id)
	{
		if(skuDetailsList == null) {
			Toast.makeText(getActivity(), "Unable to query invetory", Toast.LENGTH_LONG).show();
			return;
		}

		for ( final Object skuDetailsObj : skuDetailsList) {
			final SkuDetails skuDetails = (SkuDetails) skuDetailsObj;
			if (skuDetails.c().equals( id)) {

				final c_2 purchaseParams =
					c_2.a().b( skuDetails).a();
				// launch the billing flow
				billingClient.b( getActivity(), purchaseParams).a();
				refreshPurchases(null);
			}
		}
	}

	private Activity getActivity() {
		return activity;
	}

	private boolean hasSku( final Purchase purchase, final String id) {
		if (purchase.e() != null) {
			for ( final Object skuObj : purchase.e()) {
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

	private void refreshPurchases(final PurchasesCallback callback) {

		List<String> skuList = new ArrayList<>();
		skuList.add("documents");
		skuList.add("journeys");
		skuList.add("obdii");
		skuList.add("fix_missing_data");

		com.android.billingclient.api.e_2.a_2 params = com.android.billingclient.api.e_2.c();
		params.b(skuList).c("inapp");

		final y0.b_2 listener =
			new y0.b_2() {
				@Override
				public void a( final d_2 billingResult) {
					Toast.makeText( getActivity(), "Acknowleged", Toast.LENGTH_LONG).show();
				}
			};

	billingClient.e(
			params.a(),
			new f_2() {
				@Override
				public void a(
						d_2 billingResult,
						List skuDetailsList) {
					if ((ownedItems = skuDetailsList) != null) {
						if (callback != null) {
							callback.onPurchasesLoaded( ownedItems, subscriptionItems);
						}
					}

				}
			}
		);


		List<String> subscriptionList = new ArrayList<>();
		subscriptionList.add("geocoding_subscription");
		subscriptionList.add("online_services");

		com.android.billingclient.api.e_2.a_2 subscriptionParams = com.android.billingclient.api.e_2.c();
		subscriptionParams.b(subscriptionList).c("subs");

		billingClient.e(
			subscriptionParams.a(),
			new f_2() {
				@Override
				public void a(
						d_2 billingResult,
						List skuDetailsList) {
					if ((subscriptionItems = skuDetailsList) != null) {
						if (callback != null) {
							callback.onPurchasesLoaded( ownedItems, subscriptionItems);
						}
					}

				}
			}
		);


		billingClient.d(
			"inapp",
			new y0.d_2() {

				@Override
				public void a(final d_2 billingResult, final List purchases) {
					for ( final Object purchase1 : purchases) {
						final Purchase purchase = (Purchase) purchase1;
						if (hasSku( purchase, "documents")) {
							if (purchase.b() ==  1) {
								AppPreferences.setDocumentsItem( true, getActivity());
							}
						}
						if (hasSku( purchase, "journeys")) {
							if (purchase.b() ==  1) {
								AppPreferences.setHasJourneys( true, getActivity());
								acknowledgePurchase( purchase, listener);
							}
						}
						if (hasSku( purchase, "obdii")) {
							if (purchase.b() ==  1) {
								AppPreferences.setHasObdiiItem( true, getActivity());
								acknowledgePurchase( purchase, listener);
							}
						}
						if (hasSku( purchase, "fix_missing_data")) {
							if (purchase.b() ==  1) {
								AppPreferences.setHasFixMissingDataPlugin( true, getActivity());
								acknowledgePurchase( purchase, listener);
							}
						}
					}
				}
			}
		);

		billingClient.d(
			"subs",
			new y0.d_2() {

				@Override
				public void a(final d_2 billingResult2, final List purchases) {
					for ( final Object purchase1 : purchases) {
						final Purchase purchase = (Purchase) purchase1;
						if (hasSku( purchase, "online_services")) {
							if (purchase.b() ==  1) {
								AppPreferences.setSyncBought( true, getActivity());
								acknowledgePurchase( purchase, listener);
							} else {
								AppPreferences.setSyncBought( false, getActivity());
							}
						}
						if (hasSku( purchase, "geocoding_subscription")) {
							if (purchase.b() ==  1) {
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

	public void connect(final PurchasesCallback callback) {
		billingClient.f(
			new y0.c_2() {
				@Override
				public void a( final d_2 billingResult) {
					if (billingResult.a() == 0) {

							billingReady = true;
							refreshPurchases(callback);

					}
				}

				@Override public void b() {

				}
			}
		);
	}

	public interface PurchasesCallback {

		void onPurchasesLoaded( final List inventory,  List subscriptions);
	}
}
