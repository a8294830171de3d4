/*
 * Base activity that other screens extend. onCreate checks AppSettings for a stored theme and, if
 * there is none, tries to launch the application's share intent tagged with this activity's class
 * and package. It then inflates the subclass layout, creates a BillingManager from Credentials,
 * installs the toolbar as action bar and tints the status bar. Subclasses supply getLayoutResId
 * and may call setupDrawer; until they do, drawerToggle stays null and the configuration, menu and
 * post-create hooks skip it. The application object must be both an AppConfig and a
 * TripApplication, since both casts appear here.
 */
package app.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.route.AppSettings;
import app.theme.AppTheme;
import app.backup.AppConfig;
import app.trip.TripApplication;
import app.misc.BillingManager;
import app.model.Credentials;
import repository.DataAccess;
import com.dravavik.freelogbook.R;

public abstract class BaseDrawerActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;
    private final int requestCode = 665;
    public BillingManager helper;

    protected abstract int getLayoutResId();

    /**
     * Casts the Application to AppConfig, so any other application class throws
     * ClassCastException; inside redirectToLoginIfNeeded such an exception is caught.
     */
    protected Intent createLaunchIntent() {
        AppConfig ac = (AppConfig) getApplication();
        return ac.createShareIntent();
    }

    public DataAccess getAppComponent() {
        return ((TripApplication) getApplication()).getSession();
    }

    protected boolean checkAppState() {
        AppConfig context = (AppConfig) getApplication();

        return context.isAccepted();
    }

    /**
     * Returns true only when no theme is stored and the launch intent starts without throwing, and
     * in that case this activity finishes. Otherwise the theme is applied and false is returned.
     */
    protected boolean redirectToLoginIfNeeded() {
        if (AppSettings.getAppTheme(this) == null) {
            boolean failed = true;
            try {
                Intent intent = createLaunchIntent();
                intent.putExtra("ACTIVITY", getClass().getName());
                intent.putExtra("PACKAGE", getApplicationContext().getPackageName());
                startActivity(intent);
                // Reached only if startActivity returned normally; an exception leaves failed
                // true, so the code falls through to theme setup instead of finishing.
                failed = false;
            } catch (Exception ex) {
            }
            if (!failed) {
                finish();
                return true;
            }
        }
        AppTheme.applyTheme(this);
        return false;
    }

    protected void hideHomeButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
    }

    /**
     * Needs R.id.my_drawer_layout in the subclass layout; onCreate does not call this.
     */
    protected void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.my_drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );

        drawerLayout.setDrawerListener(drawerToggle);
    }

    protected void showHomeButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    protected boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(configuration);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        redirectToLoginIfNeeded();
        setContentView(getLayoutResId());
        helper = new BillingManager(this, Credentials.getApiKey(this), Credentials.getEmail(this), Credentials.getPayload(this));

        checkAppState();
        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        showHomeButton();

        applyStatusBarColor();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        // Lets the drawer toggle consume the home item first, once setupDrawer has run.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Syncs the drawer indicator with the drawer state after the activity state is
            // restored.
            drawerToggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void applyStatusBarColor() {
        // setStatusBarColor exists from API 21; the accent value is resolved through getColor, so
        // it must be a color resource id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(AppTheme.getInstance(this).getAccentColor()));
        }
    }
}
