package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.PromoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.promo.PromoChooseDialog;
import app.route.AppPreferences;

/** PromoActivity: a promo code is checked with the sync server. */
@RunWith(RobolectricTestRunner.class)
public class PromoActivityTest {

    /** Enters the code, sends it and waits for the answer; returns the screen. */
    private static PromoActivity redeem(String code) throws InterruptedException {
        PromoActivity promo = Robolectric.buildActivity(PromoActivity.class).setup().get();
        ((EditText) promo.findViewById(R.id.et_consume_code)).setText(code);
        promo.findViewById(R.id.bt_consume_code).performClick();
        TextView notify = promo.findViewById(R.id.tv_notify);
        long end = System.currentTimeMillis() + 30000;
        while (notify.getText().length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.GONE, promo.findViewById(R.id.pbMain).getVisibility());
        return promo;
    }

    @Test
    public void aCodeTheServerKnowsIsRedeemedAndAnotherIsRefused() throws Exception {
        try (SyncServerProcess server = new SyncServerProcess("--promo-code", "SPRING-2026")) {
            AppPreferences.setSyncUrl(server.url, SyncFixture.app());

            PromoActivity refused = redeem("WINTER-1999");
            assertEquals(refused.getString(R.string.promo_activity_error),
                    ((TextView) refused.findViewById(R.id.tv_notify)).getText().toString());
            assertNull(refused.getSupportFragmentManager().findFragmentByTag("Choose_Promo"));

            PromoActivity redeemed = redeem("SPRING-2026");
            assertEquals(redeemed.getString(R.string.promo_activity_success),
                    ((TextView) redeemed.findViewById(R.id.tv_notify)).getText().toString());
            assertNotNull((PromoChooseDialog) redeemed.getSupportFragmentManager().findFragmentByTag("Choose_Promo"));
        }
    }
}
