package app;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import app.backup.ThemeChooserActivity;
import app.ids.ResIds;
import app.route.AppSettings;
import obd.Elm327;

/**
 * The program's start under Robolectric (run by the README's command, not by `mvn test`): the
 * stand-in sync server, place search and ELM327 adapter from stubs/ start on this machine and the
 * settings point at them, the adapter is paired over Bluetooth, the app store stand-in is installed
 * (billing stays unpaid), the Application starts, then the activity named by -Dactivity
 * (MainActivity by default) is created, started and resumed, and the texts and controls that its
 * screen shows are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        String name = System.getProperty("activity", "com.dravavik.logbook.MainActivity");
        if (!name.contains("."))
            name = "com.dravavik.logbook." + name;
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        Process sync = new ProcessBuilder("python3", "stubs/syncserver/syncserver.py", "--port", "0", "--quiet").start();
        Process places = new ProcessBuilder("python3", "stubs/places/placesserver.py", "--port", "0", "--quiet").start();
        int obdPort;
        try (ServerSocket free = new ServerSocket(0)) {
            obdPort = free.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process adapter = new ProcessBuilder(java, "stubs/elm327/Elm327StandIn.java", "--port", String.valueOf(obdPort), "--quiet").start();
        try {
            String url = new BufferedReader(new InputStreamReader(sync.getInputStream())).readLine().replaceFirst(".* ", "");
            AppSettings.setSyncUrl(url, RuntimeEnvironment.getApplication());
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("OBD_WIFI_IP", "127.0.0.1").putInt("OBD_WIFI_PORT", obdPort).commit();
            System.setProperty("places.url", new BufferedReader(new InputStreamReader(places.getInputStream())).readLine().replaceFirst(".* ", ""));
            // the adapter is also a paired Bluetooth device whose RFCOMM link goes to the stand-in
            new BufferedReader(new InputStreamReader(adapter.getInputStream())).readLine();
            Elm327.pair("OBDII", "00:11:22:33:44:55", obdPort);
            System.out.println("Sync server: " + url + "  place search: " + System.getProperty("places.url") + "  OBD adapter: 127.0.0.1:" + obdPort
                    + ", paired over Bluetooth as OBDII (00:11:22:33:44:55)");
            Screens.installStore();
            Activity activity = Robolectric.buildActivity(type).setup().get();
            ShadowLooper.idleMainLooper();
            // A screen that finishes at once hands over to the one it started (theme chooser,
            // first-run guide): show that one, as the device would. The theme chooser that another
            // screen opened is confirmed with its preselected theme, as the user does to go on.
            for (int hops = 0; hops < 5; hops++) {
                if (activity instanceof ThemeChooserActivity && activity.getIntent().hasExtra("ACTIVITY")) {
                    System.out.println(activity.getClass().getSimpleName() + ": the preselected theme is confirmed");
                    activity.findViewById(ResIds.themeButton).performClick();
                    ShadowLooper.idleMainLooper();
                }
                if (!activity.isFinishing())
                    break;
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null || next.getComponent() == null)
                    break;
                System.out.println(activity.getClass().getSimpleName() + " finished and opened " + next.getComponent().getClassName());
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                ShadowLooper.idleMainLooper();
            }
            System.out.println("Application: " + activity.getApplication().getClass().getName());
            System.out.println("Screen: " + activity.getClass().getName() + "  title: " + activity.getTitle());
            print(activity.getWindow().getDecorView(), "");
        } finally {
            sync.destroy();
            places.destroy();
            adapter.destroy();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException ignored) {
                // a view id made at run time has no name
            }
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0)
                line.append(" \"").append(text.getText()).append('"');
            else if (text.getHint() != null)
                line.append(" hint \"").append(text.getHint()).append('"');
        } else if (view.getContentDescription() != null) {
            line.append(" (").append(view.getContentDescription()).append(')');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i), indent + "  ");
        }
    }
}
