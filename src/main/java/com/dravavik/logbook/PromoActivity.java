/*
 * Redeems a promo code typed by the user against the sync server. A button tap hides the form,
 * shows a progress bar and queries the PromoActive endpoint in the background. It then posts the
 * code to the UnlockCodes endpoint. A parsed reply marks the app unlocked and, depending on how
 * the screen was opened, shows a promo choice dialog or turns on the sync promo. A failed request
 * shows an error text.
 */
package com.dravavik.logbook;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.net.DTOs.PromoActive;
import com.dravavik.logbook.net.DTOs.UnlockCodes;

import app.route.AppPreferences;

import app.route.BackgroundTask;
import app.trips.PromoPreferences;

import app.promo.PromoChooseDialog;

import http.HttpHelper;

import json.JsonMapper;

import java.net.HttpURLConnection;

public class PromoActivity extends AppCompatActivity {

   EditText codeInput;
   TextView notifyText;
   ProgressBar progressBar;
   LinearLayout mainLayout;

    /**
     * Set in onCreate from the stored sync URL. It is used as a plain prefix, so it must end with
     * whatever separator the endpoint paths need.
     */
    private static String serverUrl;
    /**
     * True only when the starting intent carries from_server_settings=true. It decides what a
     * successful redemption unlocks.
     */
    private boolean fromServerSettings = false;

    private void checkPromoActive() {
        new BackgroundTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadActive((String[])params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onActiveLoaded((Boolean)result);
            }

            protected Boolean loadActive(String... params) {
                try {
                    // Plain GET with the endpoint name added to serverUrl. No request body.
                    HttpURLConnection con = HttpHelper.createGetConnection(serverUrl + "PromoActive", null);
                    HttpHelper.checkResponse(con);

                    StringBuilder json = HttpHelper.readResponse(con);

                    JsonMapper mapper = new JsonMapper();
                    PromoActive codes = mapper.fromJson(json.toString(), PromoActive.class);

                    // Any exception, such as network, HTTP status or JSON failure, ends in the
                    // catch below, so the task yields false rather than null.
                    return codes.Active;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }

            protected void onActiveLoaded(Boolean result) {
               // Chains the second request; it runs after the first task's onPostExecute, on the
               // main thread.
               redeemCode();
            }

        }.execute(new String[0]);
    }

    private void redeemCode() {
        // The code text is read from codeInput when execute is called on the main thread. The
        // background work only sees that copy.
        new BackgroundTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return sendCode((String[])params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onCodeResult((UnlockCodes)result);
            }

            protected UnlockCodes sendCode(String... params) {
                try {
                    UnlockCodes codes = new UnlockCodes();
                    // The server receives the text exactly as typed, with no trimming, so leading
                    // or trailing spaces are sent too.
                    codes.UnlockCode = params[0];

                    // The UnlockCodes object is posted as the request body to the UnlockCodes
                    // endpoint under serverUrl.
                    HttpURLConnection con = HttpHelper.createPostConnection(serverUrl + "UnlockCodes", codes, null);
                    HttpHelper.checkResponse(con);

                    StringBuilder json = HttpHelper.readResponse(con);

                    JsonMapper mapper = new JsonMapper();
                    codes = mapper.fromJson(json.toString(), UnlockCodes.class);

                    return codes;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Null is the only failure signal. onCodeResult treats any parsed reply, whatever
                // its fields, as success.
                return null;
            }

            protected void onCodeResult(UnlockCodes result) {
                // Progress is hidden on both outcomes. The form layout hidden by the click
                // listener is not shown again here.
                progressBar.setVisibility(View.GONE);
                notifyText.setVisibility(View.VISIBLE);
                if (result != null) {
                        // Persisting the unlock before the UI work means the flag is saved even if
                        // the dialog below cannot be shown.
                        AppPreferences.setUnlocked(PromoActivity.this, true);
                        notifyText.setText(getText(R.string.promo_activity_success));
                        notifyText.setTextColor(getResources().getColor(R.color.green));
                    // Opened from the plugins menu, the user picks which promo to apply. Opened
                    // from server settings, the sync promo is enabled directly.
                    if (!fromServerSettings) {
                        PromoChooseDialog promoChooseDialog = PromoChooseDialog.newInstance();
                        promoChooseDialog.show(getSupportFragmentManager(), "Choose_Promo");
                    } else {
                            PromoPreferences.setSyncPromo(true, PromoActivity.this);
                    }
                } else {
                    // Unlike the success text, no colour is set here, so the view keeps its
                    // previous or layout colour.
                    notifyText.setText(getText(R.string.promo_activity_error));
                }
            }
        }.execute(new String[]{codeInput.getText().toString()});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);
        // The server_url string resource is the default used when no sync URL has been saved.
        serverUrl = AppPreferences.getSyncUrl(this, getString(R.string.server_url));
        // hasExtra guards the read, so without the extra fromServerSettings keeps its initial
        // false.
        if(getIntent() != null && getIntent().hasExtra("from_server_settings")) {
            fromServerSettings = getIntent().getBooleanExtra("from_server_settings", false);
        }

        codeInput = findViewById(R.id.et_consume_code);
        notifyText = findViewById(R.id.tv_notify);
        progressBar=findViewById(R.id.pbMain);
        mainLayout = findViewById(R.id.llMain);

        Button b = findViewById(R.id.bt_consume_code);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new pair of requests. The layout is hidden first so a second
                // tap cannot reach the button while one is running.
                progressBar.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.GONE);
                checkPromoActive();
            }
        });


    }

}
