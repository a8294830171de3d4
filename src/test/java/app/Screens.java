package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import store.PlayStoreStandIn;

/**
 * What the tests of several screens and the start share: finding a list's row by its text,
 * waiting, started services, the app store stand-in.
 */
public final class Screens {

    private Screens() {
    }

    /** The row of the list that shows this text. */
    public static View row(ListView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (contains(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
            shown.add(texts(list.getChildAt(i)));
        }
        throw new AssertionError("the list shows no row " + text + " but " + shown);
    }

    /** Whether the view or one of its children is a visible TextView with exactly this text. */
    public static boolean contains(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.add(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** The next started service of the given class, skipping others. */
    public static Intent startedService(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Installs the app store stand-in (stubs/java/store) on the Robolectric device, so that
     * BillingClient.startConnection binds to it.
     */
    public static void installStore() {
        ServiceInfo service = new ServiceInfo();
        service.packageName = PlayStoreStandIn.STORE;
        service.name = PlayStoreStandIn.STORE + ".billing.InAppBillingService";
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = service;
        Intent bind = new Intent(PlayStoreStandIn.BIND).setPackage(PlayStoreStandIn.STORE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, resolve);
        ComponentName name = new ComponentName(PlayStoreStandIn.STORE, service.name);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(bind).setComponent(name), name, new PlayStoreStandIn());
    }

    /** Runs the main looper until the condition holds (work of background threads), at most 10 s. */
    public static boolean await(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
