package com.dravavik.logbook;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dravavik.fueltracker.RefuelPriceGraphActivity;
import com.dravavik.logbook.alarm.receivers.ClipboardAlarmReceiver;
import com.dravavik.logbook.entities.FileHash;
import com.dravavik.logbook.entities.TimeImage;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.IJob;
import com.dravavik.logbook.entities.interfaces.ITimeImage;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.fragments.SpeedFragment;
import com.dravavik.logbook.service.LocationTrackerService;
import com.dravavik.logbook.service.OdbBluetoothService;

import pdf.TripPdfReport;

import app.route.DateFilter;
import util.Logger;
import app.route.FileOpener;
import util.AppSettings;
import app.route.StorageDirs;
import util.UnitFormatter;

import exportdialogs.ExportFilterDialog;

import categories.CategoryActionListener;

import app.trips.ImageFiles;
import common.TrackerSettings;
import common.TrialCheck;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

import dialogs.InfoDialog;
import dialogs.InfoWithCheckDialog;
import dialogs.ProgressDialogFragment;
import dialogs.DateRangeDialog;
import app.dialog.ConfirmDialog;

/**
 * Main screen that hosts five content screens (stopwatch, logbook, refuels, journeys, categories)
 * with their filter panes. It also holds the options menu, the exports, and the permission and
 * licence prompts.
 */
public class MainActivity extends AppCompatActivity implements app.stopwatch.StopwatchFragment.Host,
        triplog.LogbookPageFragment.Host, refuel.ui.RefuelListFragment.Host, tracking.TrackingHost,
        lists.CarListDialog.Host, lists.UserListDialog.Host, SpeedFragment.SpeedDataSource,
        journeys.JourneyListFragment.Host, DateRangeDialog.Listener, CategoryActionListener,
        categories.CategoryChangeListener {
    public purchase.BillingHelper billing;
    private Toolbar toolbar;
    private UnitFormatter unitFormatter;
    private TripController tripController;
    private ProgressDialogFragment progressDialog;
    private String imagePath;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private triplog.LogbookFilterFragment logbookFilterFragment;
    private refuel.RefuelFilterFragment refuelFilterFragment;
    private app.stopwatch.StopwatchFilterFragment stopwatchFilterFragment;
    private app.ui.CategoryListFragment categoryListFragment;
    private journeys.JourneyListFragment journeyListFragment;
    private TripStateReceiver tripStateReceiver;
    private journeys.JourneyFilterFragment journeyFilterFragment;
    private categorylist.CategoryFilterFragment categoryFilterFragment;
    private BottomNavigationView bottomNavigation;
    /**
     * Holds tab codes 0 to 4 in press order.
     */
    Stack navigationHistory;
    protected String documentsDir;
    /**
     * Bearing used for photos whose GPS fix reports exactly 0.
     */
    float lastBearing;
    /**
     * At most one of these screen fields is non-null; null means that screen is not shown.
     */
    app.logbook.ui2.LogbookPagerFragment logbookPagerFragment;
    refuel.ui.RefuelPagerFragment refuelPagerFragment;
    stopwatch.StopwatchPagerFragment stopwatchPagerFragment;
    private final int locationPermissionRequestCode;
    final int categoryImportRequestCode;
    Menu optionsMenu;
    /**
     * True only between onResume and onPause.
     */
    private boolean resumed;
    final String currentFragmentKey;
    long currentFragmentId;
    boolean navigationPushed;

    /**
     * Records without a car are left out of the per-car map but stay in the full list handed to
     * the exporter.
     */
    private void exportExcel(List list, File file) {
        app.export.ExcelExporter exporter = new app.export.ExcelExporter(this);
        Map recordsByCar = new HashMap<>();
        for (ITimeRecord record : (List<ITimeRecord>) list) {
            if (record.getCar() == null) {
                continue;
            }
            if (!recordsByCar.containsKey(record.getCar())) {
                recordsByCar.put(record.getCar(), new ArrayList<>());
            }
            ((List) recordsByCar.get(record.getCar())).add(record);
        }
        exporter.export(file, list, recordsByCar, true);
    }

    /**
     * Exports the filtered trips in every format into the Export directory in one background task,
     * then lists the files.
     */
    private void exportTrips(DateFilter filter) {
        LocalDate from = filter.from;
        LocalTime midnight = LocalTime.MIDNIGHT;
        LocalDateTime start = from.toLocalDateTime(midnight);
        // The end is midnight after filter.to, so trips on the last chosen day are included: a
        // range ending on day 10 queries up to day 11 at 00:00.
        LocalDateTime end = filter.to.toLocalDateTime(midnight).plusDays(1);
        List records = new ArrayList<>();
        for (ITimeRecord record : (List<ITimeRecord>) getRepository().getTimeRecords().getBetween(start, end)) {
            if (ExportFilterDialog.isExcluded(record, filter)) {
                continue;
            }
            records.add(record);
        }
        File dir = StorageDirs.getDirectory("Export", this);
        File wisoXml = new File(dir, "WISO_Fahrten.xml");
        File wisoCsv = new File(dir, "WISO-Fahrtenbuch_einfach.csv");
        File excelFile = new File(dir, "TripTrackerExport.xls");
        File pdfFile = new File(dir, "TripTrackerExport.pdf");
        File kmlZip = new File(dir, "Kml.zip");
        File obdZip = new File(dir, "Obdii.zip");
        File csvFile = new File(dir, "TripTrackerExport.csv");
        // The two WISO files are produced and listed only when the only_german string resource
        // reads "true".
        boolean germanOnly = getString(com.dravavik.freelogbook.R.string.only_german).equals("true");
        new AsyncTask() {
            protected void onExported(Void result) {
                MainActivity.this.progressDialog.f2();
                try {
                    if (false) {
                        throw (UnsupportedEncodingException) null;
                    }
                    FileHash hash = new FileHash();
                    // The PDF's hash is saved under its file name so verifyDocument can recognise
                    // the document later. Failures only print the stack trace.
                    hash.setHash(pdf.DocumentVerifier.computeHash(pdfFile));
                    hash.setFileName(pdfFile.getName());
                    MainActivity.this.getRepository().getFileHashes().save(hash);
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                // The hash is stored even when the activity is no longer in front; only the result
                // dialog is skipped then. resumed is false between onPause and onResume.
                if (!MainActivity.this.resumed) {
                    return;
                }
                List files = new ArrayList<>();
                files.add(excelFile);
                files.add(pdfFile);
                files.add(csvFile);
                if (germanOnly) {
                    files.add(wisoXml);
                    files.add(wisoCsv);
                }
                files.add(kmlZip);
                files.add(obdZip);
                app.export.dialogs.ExportResultDialog.newInstance(files).show(MainActivity.this.x0(), "tag");
            }

            protected Void exportInBackground(Void... params) {
                // All formats are written in this one background call, in this order. The PDF
                // comes last, and its hash is computed afterwards in onExported.
                MainActivity.this.exportExcel(records, excelFile);
                MainActivity.this.exportCsv(records, csvFile, filter);
                if (germanOnly) {
                    MainActivity.this.exportWiso(wisoXml, records, wisoCsv);
                }
                MainActivity.this.exportKml(kmlZip, records);
                MainActivity.this.exportObd(obdZip, records);
                LocalTime dayStart;
                TripPdfReport report = new TripPdfReport(MainActivity.this.unitFormatter, MainActivity.this.getContext(),
                        pdfFile, filter.from.toLocalDateTime(dayStart = LocalTime.MIDNIGHT),
                        filter.to.toLocalDateTime(dayStart), new app.route.ExportOptions(), records);
                report.build();
                new pdf.PdfFileWriter(report.getDocument()).write();
                return null;
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return exportInBackground((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onExported((Void) result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                MainActivity.this.progressDialog.show(MainActivity.this.x0(), "my_progressbar");
            }
        }.execute(new Void[0]);
    }

    private Context getContext() {
        return this;
    }

    /**
     * A running OBD service's speed is preferred over GPS speed. The empty string means no running
     * service has a speed value yet.
     */
    public static String getCurrentSpeedText(UnitFormatter formatter, Context context) {
        if (OdbBluetoothService.isRunning) {
            Integer speed = OdbBluetoothService.currentSpeed;
            if (speed != null) {
                return formatter.formatObdSpeed(speed, context);
            }
        }
        if (Build.VERSION.SDK_INT >= 26 && OdbBluetoothService.isRunning) {
            Integer speed = OdbBluetoothService.currentSpeed;
            if (speed != null) {
                return formatter.formatObdSpeed(speed, context);
            }
        }
        if (LocationTrackerService.isRunning) {
            Float speed = LocationTrackerService.currentSpeed;
            if (speed != null) {
                return formatter.formatSpeed(speed, context);
            }
        }
        return "";
    }

    /**
     * Returns the record's start as formatFileTimestamp gives it, unique within usedNames, and
     * adds the result to usedNames. Records starting in the same minute get a counter appended
     * without a separator: 05032021_0907, then 05032021_09071, then 05032021_09072. One usedNames
     * list must be shared across a whole archive so entry names do not collide inside it.
     */
    private String uniqueEntryName(List usedNames, ITimeRecord record) {
        String baseName = formatFileTimestamp(record.getStart()).toString();
        Integer counter = 1;
        String name = baseName;
        while (usedNames.contains(name)) {
            name = baseName + counter.toString();
            counter = counter.intValue() + 1;
        }
        usedNames.add(name);
        return name;
    }

    private void hideCategoryItems(Menu menu, int index) {
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_import_categories) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_frequentlyusedadresses) {
            menu.getItem(index).setVisible(false);
        }
    }

    private void hideExtraCategoryItems(Menu menu, int index) {}

    private void hideLogbookItems(Menu menu, int index) {
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_fix_missing_data) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_logbook_info) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_gabs) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_fix_missing_data) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_verify) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_create) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_search) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_charts) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_excel) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_recyclebin) {
            menu.getItem(index).setVisible(false);
        }
    }

    private void hideRefuelItems(Menu menu, int index) {
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_cost_categories) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_refuelgraph) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_refuel_export) {
            menu.getItem(index).setVisible(false);
        }
    }

    private void hideStopwatchItems(Menu menu, int index) {
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_takephoto) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_calendar) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_templates) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_knowntartets) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_journeys) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_cars) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_users) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_tacho) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_about) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_plugins) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_settings) {
            menu.getItem(index).setVisible(false);
        }
    }

    private void importContacts(Intent intent) {
        // Reached with a null intent when the import app returns no data.
        if (intent == null) {
            InfoDialog.newInstance(com.dravavik.freelogbook.R.string.info, com.dravavik.freelogbook.R.string.no_data_received)
                    .show(x0(), "");
        } else {
            List contacts = intent.getExtras().getStringArrayList("Contacts");
            StringBuilder builder = new StringBuilder();
            List jobs = new ArrayList<>();
            for (String contact : (List<String>) contacts) {
                IJob job = getRepository().getJobs().create();
                // Each contact is one string of fields split on "%&". Field 1 is the name, 2 the
                // address, 3 the latitude and 4 the longitude, each with its label prefix
                // stripped. A contact with fewer than five fields throws.
                String[] parts = contact.split("%&");
                parts[0].replace("id:", "");
                job.setTitle(parts[1].replace("Name:", ""));
                job.setDepartureAdress(parts[2].replace("Address:", ""));
                String latitude = parts[3].replace("latitude:", "");
                String longitude = parts[4].replace("longitude:", "");
                // A coordinate of exactly "0.0" is treated as absent and left unset on the job.
                if (!latitude.equals("0.0")) {
                    job.setDepartureLatitude(Double.parseDouble(latitude));
                }
                if (!longitude.equals("0.0")) {
                    job.setDepartureLongitude(Double.parseDouble(longitude));
                }
                jobs.add(job);
                builder.append(job.getTitle());
                builder.append("\n");
            }
            ConfirmDialog dialog = ConfirmDialog.newTextInstance("Contacts",
                    "Do you really want to import the following contacts? \n\n" + builder.toString(), "yes", "no");
            dialog.show(x0(), "asdf");
            List skippedTitles = new ArrayList<>();
            dialog.listener = new ConfirmDialog.Listener() {
                @Override
                public void onPositive() {
                    List existingJobs = MainActivity.this.getRepository().getJobs().getAll();
                    for (IJob newJob : (List<IJob>) jobs) {
                        int isNew = 1;
                        for (IJob existingJob : (List<IJob>) existingJobs) {
                            // A contact whose title equals an existing job's title is not
                            // inserted. The comparison is exact and case-sensitive.
                            if (newJob.getTitle().equals(existingJob.getTitle())) {
                                skippedTitles.add(existingJob.getTitle());
                                isNew = 0;
                            }
                        }
                        if (isNew != 0) {
                            MainActivity.this.getRepository().getJobs().insert(newJob);
                        }
                    }
                    MainActivity.this.refreshCategoryList();
                }

                @Override
                public void onNegative() {}
            };
            if (!skippedTitles.isEmpty()) {
                StringBuilder skippedBuilder = new StringBuilder();
                Iterator iterator = skippedTitles.iterator();
                while (iterator.hasNext()) {
                    skippedBuilder.append((String) iterator.next() + "\n");
                }
                ConfirmDialog.newTextMessageInstance("Contacts", "The following contacts have been skipped? \n\n" + skippedBuilder.toString(), "ok")
                        .show(x0(), "asdf");
            }
        }
    }

    private boolean isPackageInstalled(String packageName, Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Flag 1 is PackageManager.GET_ACTIVITIES. Only whether the lookup throws matters.
            packageManager.getPackageInfo(packageName, 1);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private boolean isFullVersion() {
        return true;
    }

    /**
     * Writes one .xls entry per record into a zip, loading the record's OBD data into it first.
     * Any exception stops this archive and is only printed.
     */
    private void exportObd(File file, List list) {
        try {
            FileOutputStream fileStream = new FileOutputStream(file);
            ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(fileStream));
            ArrayList usedNames = new ArrayList<>();
            for (ITimeRecord record : (List<ITimeRecord>) list) {
                String name = uniqueEntryName(usedNames, record);
                record.setObdData(getRepository().getObdData().getForRecord(record));
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                new obd.ObdExcelExporter().write(buffer, record, unitFormatter);
                buffer.flush();
                zipStream.putNextEntry(new ZipEntry(name + ".xls"));
                zipStream.write(buffer.toByteArray());
                zipStream.closeEntry();
            }
            zipStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void verifyDocument(File file) {
        // Only documents whose file name has a stored hash are checked. Those hashes are saved
        // when a PDF export finishes, or through saveHash below.
        if (getRepository().getFileHashes().findByFileName(file.getName()) == null) {
            ConfirmDialog.newTextMessageInstance("Error", "This document is not created by TripTracker", "ok").show(x0(), "YesNoDialogFragment");
            return;
        }
        pdf.DocumentVerifier verifier = new pdf.DocumentVerifier(this, progressDialog, x0());
        verifier.callback = new pdf.DocumentVerifier.Callback() {
            @Override
            public void saveHash(String fileName, byte[] hashBytes) {
                FileHash hash = new FileHash();
                hash.setHash(hashBytes);
                hash.setFileName(fileName);
                MainActivity.this.getRepository().getFileHashes().save(hash);
            }

            @Override
            public pdf.DocumentVerifier.HashRecord findHash(String fileName) {
                return MainActivity.this.getRepository().getFileHashes().findByFileName(fileName);
            }
        };
        verifier.verify(file);
    }

    private void updateTrackingViews() {}

    private void refreshCostCategoryDialogs() {
        for (Fragment fragment : (List<Fragment>) x0().r0()) {
            if (fragment instanceof costs.CostCategoryListDialog) {
                ((costs.CostCategoryListDialog) fragment).refresh();
            }
        }
    }

    private void updateWidgets() {}

    /**
     * Goes over the fragments of every content type and nulls each screen field.
     * onPrepareOptionsMenu, onSaveInstanceState and the onCreate default read these fields to tell
     * which screen is current. Filter panes are not handled here; each show method puts its own
     * into filter_fragment.
     */
    private void removeContentFragments() {
        for (Fragment fragment : (List<Fragment>) findFragments(refuel.ui.RefuelPagerFragment.class)) {
            x0().l().p(fragment).i();
        }
        for (Fragment fragment : (List<Fragment>) findFragments(refuel.ui.RefuelListFragment.class)) {
            x0().l().p(fragment).i();
        }
        refuelPagerFragment = null;
        for (Fragment fragment : (List<Fragment>) findFragments(stopwatch.StopwatchPagerFragment.class)) {
            x0().l().p(fragment).i();
        }
        for (Fragment fragment : (List<Fragment>) findFragments(app.stopwatch.StopwatchFragment.class)) {
            x0().l().p(fragment).i();
        }
        stopwatchPagerFragment = null;
        for (Fragment fragment : (List<Fragment>) findFragments(app.logbook.ui2.LogbookPagerFragment.class)) {
            x0().l().p(fragment).i();
        }
        for (Fragment fragment : (List<Fragment>) findFragments(triplog.LogbookPageFragment.class)) {
            x0().l().p(fragment).i();
        }
        logbookPagerFragment = null;
        for (Fragment fragment : (List<Fragment>) findFragments(app.ui.CategoryListFragment.class)) {
            x0().l().p(fragment).i();
        }
        categoryListFragment = null;
        for (Fragment fragment : (List<Fragment>) findFragments(journeys.JourneyListFragment.class)) {
            x0().l().p(fragment).i();
        }
        journeyListFragment = null;
    }

    /**
     * Like the other show methods, it first clears all screens, then sets one screen field and
     * invalidates the menu so onPrepareOptionsMenu hides the other screens' items.
     */
    private void showCategories() {
        setToolbarTitle(getResources().getString(com.dravavik.freelogbook.R.string.categories));
        setToolbarSubtitle(null);
        removeContentFragments();
        categoryListFragment = new app.ui.CategoryListFragment();
        x0().l().b(com.dravavik.freelogbook.R.id.nav_host_fragment, categoryListFragment).i();
        categoryFilterFragment = new categorylist.CategoryFilterFragment();
        x0().l().q(com.dravavik.freelogbook.R.id.filter_fragment, categoryFilterFragment).i();
        invalidateOptionsMenu();
    }

    private void showJourneys() {
        // Without the journeys feature only the upsell is shown, and the current screen stays.
        if (!((features.FeatureFlags) getApplication()).isJourneysEnabled()) {
            billing.showJourneysUpsell();
            return;
        }
        setToolbarTitle(getResources().getString(com.dravavik.freelogbook.R.string.journeys));
        setToolbarSubtitle(null);
        removeContentFragments();
        journeyListFragment = new journeys.JourneyListFragment();
        x0().l().b(com.dravavik.freelogbook.R.id.nav_host_fragment, journeyListFragment).i();
        journeyFilterFragment = new journeys.JourneyFilterFragment();
        x0().l().q(com.dravavik.freelogbook.R.id.filter_fragment, journeyFilterFragment).i();
        invalidateOptionsMenu();
    }

    private void showLogbook() {
        removeContentFragments();
        logbookPagerFragment = new app.logbook.ui2.LogbookPagerFragment();
        x0().l().b(com.dravavik.freelogbook.R.id.nav_host_fragment, logbookPagerFragment).i();
        logbookFilterFragment = new triplog.LogbookFilterFragment();
        x0().l().q(com.dravavik.freelogbook.R.id.filter_fragment, logbookFilterFragment).i();
        invalidateOptionsMenu();
    }

    private void showRefuels() {
        removeContentFragments();
        refuelPagerFragment = new refuel.ui.RefuelPagerFragment();
        x0().l().b(com.dravavik.freelogbook.R.id.nav_host_fragment, refuelPagerFragment).i();
        refuelFilterFragment = new refuel.RefuelFilterFragment();
        x0().l().q(com.dravavik.freelogbook.R.id.filter_fragment, refuelFilterFragment).i();
        invalidateOptionsMenu();
    }

    private void applyStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(theme.ThemeManager.getTheme(this).getStatusBarColor().intValue()));
        }
    }

    private void showStopwatch() {
        removeContentFragments();
        stopwatchPagerFragment = new stopwatch.StopwatchPagerFragment();
        x0().l().b(com.dravavik.freelogbook.R.id.nav_host_fragment, stopwatchPagerFragment).i();
        stopwatchFilterFragment = new app.stopwatch.StopwatchFilterFragment();
        x0().l().q(com.dravavik.freelogbook.R.id.filter_fragment, stopwatchFilterFragment).i();
        invalidateOptionsMenu();
    }

    private void beforeCreate() {}

    // Remembers the last five tabs for back navigation
    private void pushNavigation(int tab) {
        navigationHistory.add(tab);
        if (navigationHistory.size() > 5) {
            navigationHistory.removeElementAt(0);
        }
    }

    private boolean isAppInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, 1);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void showIntroIfNeeded() {
        List fragments = x0().r0();
        if (fragments != null) {
            for (Fragment fragment : (List<Fragment>) fragments) {
                if (fragment instanceof exportdialogs.IntroDialog) {
                    return;
                }
            }
        }
        exportdialogs.IntroDialog.newInstance().show(x0(), "");
    }

    /**
     * Request code 665 equals locationPermissionRequestCode. From API 29 background location is
     * requested together with the foreground permissions.
     */
    private void requestLocationPermissions() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 29) {
            u.c_2.k(this,
                    new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION",
                    "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 665);
        } else if (sdk >= 16) {
            u.c_2.k(this,
                    new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"},
                    665);
        }
    }

    private void warnIfOtherVersionInstalled() {
        // The free build warns when the pro package is installed, and the pro build warns when the
        // free one is. The check box choice is saved so the warning can stop.
        if (!app.LogbookApplication.proVersion && isAppInstalled("com.dravavik.logbook") && AppSettings.shouldWarnAboutOtherVersion(getContext())) {
            ConfirmDialog dialog = ConfirmDialog.newMessageInstance(com.dravavik.freelogbook.R.string.warning,
                    com.dravavik.freelogbook.R.string.pro_version_also_installed,
                    com.dravavik.freelogbook.R.string.bt_Ok);
            dialog.setCheckListener(new ConfirmDialog.CheckListener() {
                @Override
                public void onPositive(boolean checked) {
                    AppSettings.saveOtherVersionWarningChoice(MainActivity.this.getContext(), checked);
                }

                @Override
                public void onNegative(boolean checked) {}
            });
            dialog.show(x0(), "ProAlsoInstalledInfoDialogFragment");
        }
        if (app.LogbookApplication.proVersion && isAppInstalled("com.dravavik.freelogbook") && AppSettings.shouldWarnAboutOtherVersion(getContext())) {
            ConfirmDialog dialog = ConfirmDialog.newMessageInstance(com.dravavik.freelogbook.R.string.warning,
                    com.dravavik.freelogbook.R.string.free_version_also_installed,
                    com.dravavik.freelogbook.R.string.bt_Ok);
            dialog.setCheckListener(new ConfirmDialog.CheckListener() {
                @Override
                public void onPositive(boolean checked) {
                    AppSettings.saveOtherVersionWarningChoice(MainActivity.this.getContext(), checked);
                }

                @Override
                public void onNegative(boolean checked) {}
            });
            dialog.show(x0(), "FreeAlsoInstalledInfoDialogFragment");
        }
    }

    private void showLogbookInfo() {
        InfoDialog.newTextInstance("Info", getString(com.dravavik.freelogbook.R.string.logbook_info)).show(x0(), "Udate notes");
    }

    /**
     * Builds ddMMyyyy_HHmm, padding day, month, hour and minute to two digits but not the year.
     * Day 5, month 3, year 2021 at 9:07 gives 05032021_0907.
     */
    public static StringBuilder formatFileTimestamp(LocalDateTime time) {
        StringBuilder builder = new StringBuilder();
        if (time.getDayOfMonth() < 10) {
            builder.append("0");
        }
        builder.append(time.getDayOfMonth());
        if (time.getMonthOfYear() < 10) {
            builder.append("0");
        }
        builder.append(time.getMonthOfYear());
        builder.append(time.getYear());
        builder.append("_");
        if (time.getHourOfDay() < 10) {
            builder.append("0");
        }
        builder.append(time.getHourOfDay());
        if (time.getMinuteOfHour() < 10) {
            builder.append("0");
        }
        return builder.append(time.getMinuteOfHour());
    }

    /**
     * Writes the logbook PDF into Documents and opens it. If the directory is missing, only the
     * storage notice is shown.
     */
    private void exportPdf(app.route.ExportOptions options, List records, periods.Period period) {
        File dir = StorageDirs.getDirectory("Documents", this);
        if (dir == null) {
            ConfirmDialog.newMessageInstance(com.dravavik.freelogbook.R.string.external_storage_not_mounted_title,
                    com.dravavik.freelogbook.R.string.external_storage_not_mounted_message,
                    com.dravavik.freelogbook.R.string.bt_Ok).show(x0(), "YesNoDialogFragment");
            return;
        }
        File pdfFile = new File(dir, options.fileName + ".pdf");
        new AsyncTask() {
            // Records without a type are always dropped. Business, private and commute records are
            // kept only while their option is on, and includeCommute covers both ToOffice and
            // FromOffice. Any other type is always kept.
            private List filterByType(List list, app.route.ExportOptions exportOptions) {
                List filtered = new ArrayList<>();
                for (ITimeRecord record : (List<ITimeRecord>) list) {
                    if (record.getRecordType() != null
                            && (record.getRecordType().getCode() != RecordType.Bussiness.getCode() || exportOptions.includeBusiness)
                            && (record.getRecordType().getCode() != RecordType.Private.getCode() || exportOptions.includePrivate)
                            && (record.getRecordType().getCode() != RecordType.ToOffice.getCode() || exportOptions.includeCommute)
                            && (record.getRecordType().getCode() != RecordType.FromOffice.getCode() || exportOptions.includeCommute)) {
                        filtered.add(record);
                    }
                }
                return filtered;
            }

            // The hash is stored before the file is opened, so a later verification of this PDF
            // finds it by name. Hash failures are only printed.
            protected void onExported(Void result) {
                MainActivity.this.progressDialog.f2();
                try {
                    if (false) {
                        throw (UnsupportedEncodingException) null;
                    }
                    FileHash hash = new FileHash();
                    hash.setHash(pdf.DocumentVerifier.computeHash(pdfFile));
                    hash.setFileName(pdfFile.getName());
                    MainActivity.this.getRepository().getFileHashes().save(hash);
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                FileOpener.open(pdfFile, MainActivity.this.getContext());
            }

            protected Void exportInBackground(Void... params) {
                pdf.PdfReport report;
                // With history, each record's history is keyed by its prime key. The report gets
                // the type-filtered list, while histories holds entries for every record passed
                // in.
                if (options.withHistory) {
                    Map histories = new HashMap<>();
                    for (ITimeRecord record : (List<ITimeRecord>) records) {
                        histories.put(record.getPrimeKey(), record.getHistory());
                    }
                    report = new pdf.TripHistoryPdfReport(MainActivity.this.unitFormatter, MainActivity.this.getContext(), pdfFile, period,
                            options.periodStart, options, filterByType(records, options), histories);
                } else {
                    report = new TripPdfReport(MainActivity.this.unitFormatter, MainActivity.this.getContext(), pdfFile, period,
                            options.periodStart, options, filterByType(records, options));
                }
                report.getDocument().remarks = options.remarks;
                report.build();
                new pdf.PdfFileWriter(report.getDocument()).write();
                return null;
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return exportInBackground((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onExported((Void) result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                MainActivity.this.progressDialog.show(MainActivity.this.x0(), "my_progressbar");
            }
        }.execute(new Void[0]);
    }

    private void exportWiso(File xmlFile, List list, File csvFile) {
        new exporters.WisoXmlExporter(xmlFile, unitFormatter).export(list);
        new exporters.WisoCsvExporter(csvFile, unitFormatter, this).export(list);
    }

    private void onTrackingSetupMissing(boolean show) {}

    /**
     * Writes one .kml entry per record into a zip, loading the record's way points into it first.
     * Any exception stops this archive and is only printed.
     */
    private void exportKml(File file, List list) {
        try {
            FileOutputStream fileStream = new FileOutputStream(file);
            ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(fileStream));
            ArrayList usedNames = new ArrayList<>();
            for (ITimeRecord record : (List<ITimeRecord>) list) {
                String name = uniqueEntryName(usedNames, record);
                app.export.KmlExporter kmlExporter = new app.export.KmlExporter();
                record.setWayPoints(getRepository().getWayPoints().getForRecord(record));
                StringWriter writer = kmlExporter.toKml(record);
                zipStream.putNextEntry(new ZipEntry(name + ".kml"));
                zipStream.write(writer.toString().getBytes());
                zipStream.closeEntry();
            }
            zipStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same grouping as exportExcel. The field separator and text qualifier come from the filter.
     */
    private void exportCsv(List list, File file, DateFilter filter) {
        app.export.CsvExporter exporter = new app.export.CsvExporter(this, filter.fieldSeparator, filter.textQualifier);
        Map recordsByCar = new HashMap<>();
        for (ITimeRecord record : (List<ITimeRecord>) list) {
            if (record.getCar() == null) {
                continue;
            }
            if (!recordsByCar.containsKey(record.getCar())) {
                recordsByCar.put(record.getCar(), new ArrayList<>());
            }
            ((List) recordsByCar.get(record.getCar())).add(record);
        }
        exporter.export(file, list, recordsByCar, true);
    }

    @Override
    public data.RefuelPageData loadRefuelPage(int page) {
        Iterator iterator = x0().r0().iterator();
        refuel.RefuelFilterFragment filterFragment;
        while (true) {
            if (!iterator.hasNext()) {
                filterFragment = null;
                break;
            }
            Fragment fragment = (Fragment) iterator.next();
            if (fragment instanceof refuel.RefuelFilterFragment) {
                filterFragment = (refuel.RefuelFilterFragment) fragment;
                break;
            }
        }
        LocalDateTime start = refuelPagerFragment.getPageStart(page);
        Float totalCost = 0.0F;
        boolean descending = false;
        List entries;
        if (filterFragment != null) {
            int period = filterFragment.periodSpinner.getSelectedItemPosition() + 1;
            // The spinner position plus one gives 1 for a week, 2 for a month and 3 for a year.
            // Any other value makes end equal start. end is the next page's start, so the queries
            // below use to minus one day as the inclusive last day. A week page starting on day 1
            // covers days 1 to 7, not 1 to 8.
            LocalDateTime end = period != 1 ? period != 2 ? period != 3 ? start : start.plusYears(1) : start.plusMonths(1)
                    : start.plusWeeks(1);
            if (filterFragment.sortSpinner.getSelectedItemPosition() != 0) {
                descending = true;
            }
            DateFilter filter = new DateFilter();
            filter.from = start.toLocalDate();
            filter.to = end.toLocalDate();
            filter.carIds = new HashSet<>();
            List refuels;
            List expenses;
            if (filterFragment.carSpinner.getSelectedItemPosition() > 0) {
                model.Car selectedCar = (model.Car) filterFragment.carSpinner.getSelectedItem();
                refuels = getRepository().getRefuels().getForCar(filter.from, filter.to.minusDays(1), selectedCar.getPrimeKey());
                expenses = getRepository().getExpenses().getForCar(filter.from, filter.to.minusDays(1), selectedCar.getPrimeKey());
            } else {
                refuels = getRepository().getRefuels().getBetween(filter.from, filter.to.minusDays(1));
                expenses = getRepository().getExpenses().getBetween(filter.from, filter.to.minusDays(1));
            }
            // A tag on the category button is the set of chosen category ids. A refuel without a
            // category always passes. An expense passes only if the set contains its category id,
            // so an expense without a category is dropped unless the set holds null.
            if (filterFragment.categoryButton.getTag() != null) {
                filter.categoryIds = (Set) filterFragment.categoryButton.getTag();
            }
            entries = new ArrayList<>(refuels.size() + expenses.size());
            Iterator refuelIterator = refuels.iterator();
            while (refuelIterator.hasNext()) {
                finance.CostEntry entry = (finance.Refuel) refuelIterator.next();
                if (entry.getCategoryId() != null) {
                    Set categoryIds = filter.categoryIds;
                    if (categoryIds != null && !categoryIds.contains(entry.getCategoryId())) {
                        continue;
                    }
                }
                if (entry.getCost() != null) {
                    totalCost = totalCost + entry.getCost();
                }
                entries.add(entry);
            }
            Iterator expenseIterator = expenses.iterator();
            while (expenseIterator.hasNext()) {
                finance.CostEntry entry = (app.data2.Expense) expenseIterator.next();
                Set categoryIds = filter.categoryIds;
                // filter.carIds was just created empty, so the car condition never skips an
                // expense on this path.
                if (categoryIds != null && !categoryIds.contains(entry.getCategoryId())
                        || entry.getCarId() != null && filter.carIds.contains(entry.getCarId())) {
                    continue;
                }
                if (entry.getCost() != null) {
                    totalCost = totalCost + entry.getCost();
                }
                entries.add(entry);
            }
            Collections.sort(entries, new sorting.CostEntryComparator(descending));
        } else {
            // Without a filter pane the page is one week, sorted with descending false, and no car
            // or category limit applies.
            LocalDateTime end = start.plusWeeks(1);
            DateFilter filter = new DateFilter();
            filter.from = start.toLocalDate();
            filter.to = end.toLocalDate();
            List refuels = getRepository().getRefuels().getBetween(filter.from, filter.to.minusDays(1));
            List expenses = getRepository().getExpenses().getBetween(filter.from, filter.to.minusDays(1));
            entries = new ArrayList<>(refuels.size() + expenses.size());
            Iterator refuelIterator = refuels.iterator();
            while (refuelIterator.hasNext()) {
                finance.CostEntry entry = (finance.Refuel) refuelIterator.next();
                if (entry.getCost() != null) {
                    totalCost = totalCost + entry.getCost();
                }
                entries.add(entry);
            }
            Iterator expenseIterator = expenses.iterator();
            while (expenseIterator.hasNext()) {
                finance.CostEntry entry = (app.data2.Expense) expenseIterator.next();
                if (entry.getCost() != null) {
                    totalCost = totalCost + entry.getCost();
                }
                entries.add(entry);
            }
            Collections.sort(entries, new sorting.CostEntryComparator(false));
        }
        List categoryList = getRepository().getCategories().getAll();
        Map categoriesById = new HashMap<>();
        for (finance.Category category : (List<finance.Category>) categoryList) {
            categoriesById.put(category.getPrimeKey(), category);
        }
        // 1234567890 is the key of the built-in refuel category
        finance.Category refuelCategory = getRepository().getCategories().getById(1234567890L);
        categoriesById.put(1234567890L, refuelCategory);
        List carList = getRepository().getCars().getAll();
        Map carsById = new HashMap<>();
        for (model.Car car : (List<model.Car>) carList) {
            carsById.put(car.getPrimeKey(), car);
        }
        data.RefuelPageData pageData = new data.RefuelPageData();
        pageData.entries = entries;
        pageData.cars = carsById;
        pageData.categories = categoriesById;
        pageData.totalCost = totalCost;
        return pageData;
    }

    public boolean checkTrial() {
        // Passes with an unlimited licence or an active trial. Otherwise it shows the expired
        // notice and returns false.
        if (!((features.FeatureFlags) getApplication()).isUnlimited() && !TrialCheck.isActive(getContext())) {
            billing.showTrialExpired();
            return false;
        }
        return true;
    }

    @Override
    protected void D0() {
        super.D0();
        try {
            // Order matters here: the intro comes first, and the tracking setup hook runs only
            // once the intro is accepted. Any failure in this block is printed and ignored.
            if (!TrackerSettings.isIntroAccepted(this)) {
                showIntroIfNeeded();
            } else if (!TrackerSettings.isTrackingConfigured(this)) {
                onTrackingSetupMissing(true);
            }
            warnIfOtherVersionInstalled();
            // The power save warning appears only on API 21 and up while power save mode is on. It
            // repeats until its check box choice is saved as dismissed.
            if (!AppSettings.isPowerSaveWarningDismissed(getContext())) {
                PowerManager powerManager = (PowerManager) getSystemService("power");
                if (Build.VERSION.SDK_INT >= 21 && powerManager.isPowerSaveMode()) {
                    InfoWithCheckDialog dialog = InfoWithCheckDialog.newInstance(com.dravavik.freelogbook.R.string.warning,
                            com.dravavik.freelogbook.R.string.warn_about_power_save_mode);
                    dialog.listener = new InfoWithCheckDialog.Listener() {
                        @Override
                        public void onClosed(boolean checked) {
                            AppSettings.savePowerSaveWarningChoice(MainActivity.this.getContext(), checked);
                        }
                    };
                    dialog.show(x0(), "InformWithCheckDialogFragment");
                }
            }
            if (TrackerSettings.isBackgroundPermissionInfoPending(this)) {
                // The pending flag is cleared before the dialog is shown, so the notice appears
                // once even if it is closed without an answer.
                TrackerSettings.setBackgroundPermissionInfoPending(this, false);
                ConfirmDialog dialog = ConfirmDialog.newInstance(com.dravavik.freelogbook.R.string.warning,
                        com.dravavik.freelogbook.R.string.missiong_permission_for_stopwatch,
                        com.dravavik.freelogbook.R.string.dialog_yes, com.dravavik.freelogbook.R.string.no);
                dialog.listener = new ConfirmDialog.Listener() {
                    @Override
                    public void onPositive() {
                        int sdk = Build.VERSION.SDK_INT;
                        if (sdk >= 29) {
                            u.c_2.k(MainActivity.this,
                                    new String[]{"android.permission.ACCESS_FINE_LOCATION",
                                    "android.permission.ACCESS_COARSE_LOCATION",
                                    "android.permission.ACCESS_BACKGROUND_LOCATION"}, 665);
                        } else if (sdk >= 16) {
                            u.c_2.k(MainActivity.this,
                                    new String[]{"android.permission.ACCESS_FINE_LOCATION",
                                    "android.permission.ACCESS_COARSE_LOCATION"}, 665);
                        }
                    }

                    @Override
                    public void onNegative() {}
                };
                dialog.show(x0(), "BackgroundPermissionInfo");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected Intent getStartIntent() {
        return ((features.FeatureFlags) getApplication()).getStartIntent();
    }

    @Override
    public boolean isRecording() {
        return tripController.isRecording();
    }

    public dao.Repository getRepository() {
        return ((app.LogbookApplication) getApplication()).getRepository();
    }

    @Override
    public void refreshLogbook() {
        for (Fragment fragment : (List<Fragment>) x0().r0()) {
            if (fragment instanceof app.logbook.ui2.LogbookPagerFragment) {
                ((app.logbook.ui2.LogbookPagerFragment) fragment).refresh();
            }
        }
    }

    /**
     * Keeps the entries of x0().r0() that are instances of type, subclasses included.
     */
    public List findFragments(Class type) {
        List fragments = new ArrayList<>();
        for (Fragment fragment : (List<Fragment>) x0().r0()) {
            if (type.isInstance(fragment)) {
                fragments.add(fragment);
            }
        }
        return fragments;
    }

    @Override
    public void onJourneyClicked(finance.Journey journey) {
        Intent intent = new Intent(this, JourneyDetailActivity.class);
        intent.putExtra("JOURNEY_ID", journey.getPrimeKey());
        startActivity(intent);
    }

    @Override
    public void onUserClicked(model.User user) {
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("primeKey", user.getPrimeKey());
        startActivity(intent);
    }

    @Override
    public boolean isTrackingAllowed() {
        return true;
    }

    @Override
    public void onCategoryAdded(finance.Category category) {
        refreshCostCategoryDialogs();
    }

    @Override
    public void onAddUser() {
        startActivity(new Intent(this, UserActivity.class));
    }

    protected boolean checkAccount() {
        // Without an account, the start screen opens with this activity's class and package, so it
        // can return here, and this activity finishes. If starting it fails, the code falls
        // through to applying the theme and returns false.
        if (AppSettings.getAccount(this) == null) {
            try {
                Intent intent = getStartIntent();
                intent.putExtra("ACTIVITY", getClass().getName());
                intent.putExtra("PACKAGE", getApplicationContext().getPackageName());
                startActivity(intent);
                finish();
                return true;
            } catch (Exception e) {}
        }
        theme.ThemeManager.apply(this);
        return false;
    }

    @Override
    public void onCategoryChanged(finance.Category category) {
        refreshCostCategoryDialogs();
    }

    public void refreshCategoryList() {
        for (Fragment fragment : (List<Fragment>) x0().r0()) {
            if (fragment instanceof app.ui.CategoryListFragment) {
                ((app.ui.CategoryListFragment) fragment).refresh();
            }
        }
    }

    public void refreshJourneys() {
        for (Fragment fragment : (List<Fragment>) x0().r0()) {
            if (fragment instanceof journeys.JourneyListFragment) {
                ((journeys.JourneyListFragment) fragment).refresh();
            }
        }
    }

    public void refreshRefuels() {
        for (Fragment fragment : (List<Fragment>) x0().r0()) {
            if (fragment instanceof refuel.ui.RefuelPagerFragment) {
                ((refuel.ui.RefuelPagerFragment) fragment).refresh();
            }
        }
    }

    @Override
    public void onDeleteCategory(finance.Category category) {
        ConfirmDialog dialog = ConfirmDialog.newInstance(com.dravavik.freelogbook.R.string.warning,
                com.dravavik.freelogbook.R.string.dialogDelete_message, com.dravavik.freelogbook.R.string.bt_Ok,
                com.dravavik.freelogbook.R.string.bt_Cancel);
        dialog.listener = new ConfirmDialog.Listener() {
            @Override
            public void onPositive() {
                MainActivity.this.getRepository().getCategories().delete(category);
                for (Fragment fragment : (List<Fragment>) MainActivity.this.x0().r0()) {
                    if (fragment instanceof categories.CategoryChangeListener) {
                        ((categories.CategoryChangeListener) fragment).onCategoryDeleted(category);
                    }
                }
            }

            @Override
            public void onNegative() {}
        };
        dialog.show(x0(), "YesNoDialogFragment");
    }

    @Override
    public void onAddCategory() {
        costs.CategoryDialog.newInstance().show(x0(), "CategoryDialogFragment");
    }

    /**
     * Sets the photo item's visibility from recordRunning, then invalidates the menu.
     * onPrepareOptionsMenu then runs again and sets the item from the active record.
     */
    public void updatePhotoMenuItem(boolean recordRunning) {
        int index = 0;
        if (recordRunning) {
            if (optionsMenu != null) {
                for (int i = 0; i < optionsMenu.size(); i++) {
                    if (optionsMenu.getItem(i).getItemId() == com.dravavik.freelogbook.R.id.action_takephoto) {
                        optionsMenu.getItem(i).setVisible(false);
                    }
                }
            }
        } else if (optionsMenu != null) {
            for (; index < optionsMenu.size(); index++) {
                if (optionsMenu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_takephoto) {
                    optionsMenu.getItem(index).setVisible(true);
                }
            }
        }
        invalidateOptionsMenu();
    }

    @Override
    public List getCars() {
        return getRepository().getCars().getAll();
    }

    @Override
    public void onCarClicked(model.Car car) {
        Intent intent = new Intent(this, CarActivity.class);
        intent.putExtra("primeKey", car.getPrimeKey());
        startActivity(intent);
    }

    protected void setupActionBar() {
        G0().s(true);
        G0().v(true);
    }

    @Override
    public void onAddJourney() {
        startActivity(new Intent(this, JourneyDetailActivity.class));
    }

    @Override
    public void onAddCar() {
        startActivity(new Intent(this, CarActivity.class));
    }

    @Override
    public void toggleRecording() {
        tripController.toggleRecording();
    }

    @Override
    public void onCategoryDeleted(finance.Category category) {
        refreshCostCategoryDialogs();
    }

    public void setToolbarSubtitle(String subtitle) {
        toolbar.setSubtitle(subtitle);
    }

    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    @Override
    public void onEditCategory(finance.Category category) {
        costs.CategoryDialog.newEditInstance(category.getPrimeKey()).show(x0(), "CategoryDialogFragment");
    }

    public void showCalendar() {
        startActivity(new Intent(this, CalendarActivity.class));
    }

    @Override
    public List getUsers() {
        return getRepository().getUsers().getAll();
    }

    public void showCarList() {
        lists.CarListDialog.newInstance().show(x0(), "tag");
    }

    @Override
    public speedchart.SpeedChartData getSpeedData() {
        ITimeRecord record = getRepository().getActiveRecords().getActive();
        String displayCountry = getResources().getConfiguration().locale.getDisplayCountry();
        speedchart.SpeedChartData chartData = new speedchart.SpeedChartData(displayCountry);
        // With no active record, empty chart data for the display country is returned.
        if (record == null) {
            return chartData;
        }
        try {
            record.setObdData(getRepository().getObdData().getForRecord(record));
            // OBD data take precedence; way points are used only when the record has none. GPS
            // speeds are scaled by the chart's unit factor. Any exception is swallowed, and
            // whatever was added so far is returned.
            if (record.getObdData() != null && !record.getObdData().isEmpty()) {
                chartData.setObdData(getRepository().getObdData().getForRecord(record));
            } else {
                record.setWayPoints(getRepository().getWayPoints().getForRecord(record));
                if (record.getWayPoints() != null && !record.getWayPoints().isEmpty()) {
                    for (TimeWay way : record.getWayPoints()) {
                        if (way.getSpeed() != null) {
                            chartData.addSpeed(way.getSpeed() * chartData.unit.getFactor(), way.getTime(), way.getLatitude(), way.getLongitude());
                        }
                    }
                }
            }
            chartData.calculate();
        } catch (Exception e) {}
        return chartData;
    }

    public void showDocuments() {
        exportdialogs.DocumentListDialog documentList = exportdialogs.DocumentListDialog.newInstance("Documents", com.dravavik.freelogbook.R.string.pdf_list_popup_title,
                com.dravavik.freelogbook.R.string.pdf_list_popup_nofiles, true);
        documentList.listener = new exportdialogs.DocumentListDialog.Listener() {
            @Override
            public void onFileSelected(File file) {
                // Until it is dismissed, the signature notice is shown before each verification.
                // Both buttons go on to verifyDocument, but only Ok saves the check box. **url**
                // in the text is replaced by the link as HTML.
                if (!AppSettings.isSignatureInfoDismissed(MainActivity.this.getContext())) {
                    String title = MainActivity.this.getString(com.dravavik.freelogbook.R.string.info);
                    String message = MainActivity.this.getString(com.dravavik.freelogbook.R.string.Sign_cert_info);
                    String url = MainActivity.this.getString(com.dravavik.freelogbook.R.string.signature_info_url);
                    ConfirmDialog dialog = ConfirmDialog.newFormattedMessageInstance(title,
                            "<p>" + message.replace("**url**", "<br><a href=\"" + url + "\">" + url + "</a>")
                            + "</p>", MainActivity.this.getString(com.dravavik.freelogbook.R.string.bt_Ok));
                    dialog.setCheckListener(new ConfirmDialog.CheckListener() {
                        @Override
                        public void onPositive(boolean checked) {
                            AppSettings.saveSignatureInfoChoice(MainActivity.this.getContext(), checked);
                            MainActivity.this.verifyDocument(file);
                        }

                        @Override
                        public void onNegative(boolean checked) {
                            MainActivity.this.verifyDocument(file);
                        }
                    });
                    dialog.show(MainActivity.this.x0(), "");
                    return;
                }
                MainActivity.this.verifyDocument(file);
            }

            @Override
            public void onFileLongPressed(File file) {}
        };
        documentList.show(x0(), "DocumentListFragment");
    }

    /**
     * Builds one logbook page from the filter pane's spinners. The page start comes from
     * logbookPagerFragment, which must be set.
     */
    @Override
    public common.LogbookPage loadLogbookPage(int page, boolean withDetails) {
        Iterator iterator = x0().r0().iterator();
        triplog.LogbookFilterFragment filterFragment;
        while (true) {
            if (!iterator.hasNext()) {
                filterFragment = null;
                break;
            }
            Fragment fragment = (Fragment) iterator.next();
            if (fragment instanceof triplog.LogbookFilterFragment) {
                filterFragment = (triplog.LogbookFilterFragment) fragment;
                break;
            }
        }
        LocalDateTime start = logbookPagerFragment.getPageStart(page);
        Duration duration = new Duration(0L);
        int distance = 0;
        boolean ascending = true;
        List records;
        if (filterFragment == null) {
            LocalDateTime end = start.plusWeeks(1);
            // Without a filter pane a page is one week with no car, user or category limit,
            // queried with Boolean.FALSE for the sort.
            records = getRepository().getTimeRecords().query(start, end, null, null, null, Boolean.FALSE, withDetails);
        } else {
            int period = filterFragment.periodSpinner.getSelectedItemPosition() + 1;
            LocalDateTime end = period != 1 ? period != 2 ? period != 3 ? start : start.plusYears(1) : start.plusMonths(1)
                    : start.plusWeeks(1);
            // Sort position 0 means newest first; any other position sorts ascending.
            if (filterFragment.sortSpinner.getSelectedItemPosition() == 0) {
                ascending = false;
            }
            Long carId;
            Long userId;
            repository.TimeRecordDao recordDao;
            Boolean sortAscending;
            // Position 0 of the car and user spinners means no limit. A later position limits the
            // query to that car's or user's key.
            if (filterFragment.carSpinner.getSelectedItemPosition() > 0 && filterFragment.userSpinner.getSelectedItemPosition() > 0) {
                model.Car selectedCar = (model.Car) filterFragment.carSpinner.getSelectedItem();
                model.User selectedUser = (model.User) filterFragment.userSpinner.getSelectedItem();
                recordDao = getRepository().getTimeRecords();
                carId = selectedCar.getPrimeKey();
                userId = selectedUser.getPrimeKey();
                sortAscending = ascending;
            } else if (filterFragment.carSpinner.getSelectedItemPosition() > 0) {
                model.Car selectedCar = (model.Car) filterFragment.carSpinner.getSelectedItem();
                recordDao = getRepository().getTimeRecords();
                carId = selectedCar.getPrimeKey();
                sortAscending = ascending;
                userId = null;
            } else if (filterFragment.userSpinner.getSelectedItemPosition() > 0) {
                model.User selectedUser = (model.User) filterFragment.userSpinner.getSelectedItem();
                recordDao = getRepository().getTimeRecords();
                userId = selectedUser.getPrimeKey();
                sortAscending = ascending;
                carId = null;
            } else {
                recordDao = getRepository().getTimeRecords();
                sortAscending = ascending;
                carId = null;
                userId = null;
            }
            records = recordDao.query(start, end, carId, userId, null, sortAscending, withDetails);
            if (filterFragment.categoryButton.getTag() != null) {
                Set categoryIds = (Set) filterFragment.categoryButton.getTag();
                List filtered = new ArrayList<>();
                for (ITimeRecord record : (List<ITimeRecord>) records) {
                    // With a category set, records without a category are dropped as well.
                    if (record.getCategoryId() == null || !categoryIds.contains(record.getCategoryId())) {
                        continue;
                    }
                    filtered.add(record);
                }
                records = filtered;
            }
            // Totals are only summed when a filter pane exists; without one the page reports zero
            // distance and zero duration. Distance is added per record as an int, dropping any
            // fractional part.
            for (ITimeRecord record : (List<ITimeRecord>) records) {
                if (record.getDistance() != null) {
                    distance += record.getDistance().intValue();
                }
                // Gaps, and records without both a start and an end, add no time. The span is
                // taken in UTC so a local clock change cannot alter it: 08:00 to 09:30 adds 90
                // minutes.
                if (!record.getIsGab() && record.getStart() != null && record.getEnd() != null) {
                    DateTimeZone zone;
                    duration = duration.plus(new Duration(record.getStart().toDateTime(zone = DateTimeZone.UTC),
                            record.getEnd().toDateTime(zone)));
                }
            }
        }
        return new common.LogbookPage(records, distance, duration.toPeriod());
    }

    public void showUserList() {
        lists.UserListDialog.newInstance().show(x0(), "UserListDialogFragment");
    }

    public void showHelp() {
        Intent intent = new Intent(this, TripTrackerHelpActivity.class);
        intent.putExtra("TITLE", getString(com.dravavik.freelogbook.R.string.app_name));
        startActivity(intent);
    }

    protected void checkPermissions() {
        // Bluetooth counts as used if any car has either OBD device info or Bluetooth trigger
        // info.
        int usesBluetooth = 0;
        for (model.Car car : (List<model.Car>) getRepository().getCars().getAll()) {
            if (car.getObdDeviceInfo() != null) {
                usesBluetooth = 1;
            }
            if (car.getBtInfo() != null) {
                usesBluetooth = 1;
            }
        }
        // BLUETOOTH_CONNECT is a runtime permission from API 31, and it matters only when some car
        // has an OBD device or Bluetooth trigger info. The stored answer decides what happens:
        // with none yet, the permission is requested; with a stored false, only a toast is shown.
        if (usesBluetooth != 0 && Build.VERSION.SDK_INT >= 31
                && androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != 0) {
            String granted = TrackerSettings.getBluetoothPermissionGranted(this);
            if (granted == null) {
                u.c_2.k(this, new String[]{"android.permission.BLUETOOTH_CONNECT"}, 677);
            } else if (!Boolean.parseBoolean(granted)) {
                Toast.makeText(this,
                        "You are using either Bluetooth trigger or a Bluetootn OBDII Adapter but havent granted accessing Bluetooth",
                        0).show();
            }
        }
        // The location explanation appears only while it is enabled. Ticking its check box and
        // pressing Ok turns it off.
        if (!TrackerSettings.isPermissionInfoEnabled(this)) {
            return;
        }
        int sdk = Build.VERSION.SDK_INT;
        ConfirmDialog dialog;
        ConfirmDialog.CheckListener listener;
        // From API 30, background location has to be requested on its own after the foreground
        // permissions. So fine and coarse are requested first, and background only once both are
        // held.
        if (sdk >= 30) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0
                    && androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0) {
                    return;
                }
                dialog = ConfirmDialog.newFormattedMessageInstance("Permissions",
                        "" + getResources()
                        .getString(com.dravavik.freelogbook.R.string.triptracker_permission_explanation), "Ok");
                dialog.show(x0(), "PermissionDialog");
                listener = new ConfirmDialog.CheckListener() {
                    @Override
                    public void onPositive(boolean checked) {
                        TrackerSettings.setPermissionInfoEnabled(!checked, MainActivity.this);
                        u.c_2.k(MainActivity.this, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 665);
                    }

                    @Override
                    public void onNegative(boolean checked) {}
                };
            } else {
                dialog = ConfirmDialog.newFormattedMessageInstance("Permissions",
                        "" + getResources()
                        .getString(com.dravavik.freelogbook.R.string.triptracker_permission_explanation), "Ok");
                dialog.show(x0(), "PermissionDialog");
                listener = new ConfirmDialog.CheckListener() {
                    @Override
                    public void onPositive(boolean checked) {
                        TrackerSettings.setPermissionInfoEnabled(!checked, MainActivity.this);
                        u.c_2.k(MainActivity.this,
                                new String[]{"android.permission.ACCESS_FINE_LOCATION",
                                "android.permission.ACCESS_COARSE_LOCATION"}, 665);
                    }

                    @Override
                    public void onNegative(boolean checked) {}
                };
            }
        } else if (sdk >= 29) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0
                    && androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0
                    && androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0) {
                return;
            }
            dialog = ConfirmDialog.newFormattedMessageInstance("Permissions",
                    ""
                    + getResources().getString(com.dravavik.freelogbook.R.string.triptracker_permission_explanation),
                    "Ok");
            dialog.show(x0(), "PermissionDialog");
            listener = new ConfirmDialog.CheckListener() {
                @Override
                public void onPositive(boolean checked) {
                    TrackerSettings.setPermissionInfoEnabled(!checked, MainActivity.this);
                    MainActivity.this.requestLocationPermissions();
                }

                @Override
                public void onNegative(boolean checked) {}
            };
        } else {
            // Below API 16 no runtime request is made.
            if (sdk < 16 || androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0
                    && androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                return;
            }
            dialog = ConfirmDialog.newFormattedMessageInstance("Permissions",
                    ""
                    + getResources().getString(com.dravavik.freelogbook.R.string.triptracker_permission_explanation),
                    "Ok");
            dialog.show(x0(), "PermissionDialog");
            listener = new ConfirmDialog.CheckListener() {
                @Override
                public void onPositive(boolean checked) {
                    TrackerSettings.setPermissionInfoEnabled(!checked, MainActivity.this);
                    MainActivity.this.requestLocationPermissions();
                }

                @Override
                public void onNegative(boolean checked) {}
            };
        }
        dialog.checkListener = listener;
    }

    public void showLiveMap() {
        startActivity(new Intent(getContext(), MapLiveActivity.class));
    }

    @Override
    public void addTrip(LocalDateTime start, LocalDateTime end) {
        tripController.addTrip(start, end);
    }

    public void showSpeedometer() {
        startActivity(new Intent(this, SpeedometerActivity.class));
    }

    public void exportLogbookPdf() {
        if (!((features.FeatureFlags) getApplication()).isExportEnabled()) {
            billing.showExportUpsell();
            return;
        }
        // The pager and the logbook filter pane must both exist. The export uses the page and
        // period currently shown.
        app.logbook.ui2.LogbookPagerFragment pager = logbookPagerFragment;
        String noName = null;
        triplog.LogbookFilterFragment filterFragment = null;
        for (Fragment fragment : (List<Fragment>) x0().r0()) {
            if (fragment instanceof triplog.LogbookFilterFragment) {
                filterFragment = (triplog.LogbookFilterFragment) fragment;
            }
            if (filterFragment != null && pager != null) {
                break;
            }
        }
        triplog.LogbookPageFragment currentPage = pager.getCurrentPage();
        LocalDateTime periodStart = pager.getCurrentStart();
        periods.Period period = periods.Period.fromPosition(filterFragment.periodSpinner.getSelectedItemPosition() + 1);
        if (!isFullVersion() && !((features.FeatureFlags) getApplication()).isExportEnabled()) {
            billing.showExportUpsell();
            return;
        }
        // The suggested file name follows the period: the week prefix plus the week-of-weekyear
        // number, the month prefix plus the month name, or the year prefix plus the year. Any
        // other period gives null.
        String weekName = period.equals(periods.Period.Week)
                ? getString(com.dravavik.freelogbook.R.string.pdf_file_week) + pager.getCurrentStart().getWeekOfWeekyear() : noName;
        String monthName = period.equals(periods.Period.Month)
                ? getString(com.dravavik.freelogbook.R.string.pdf_file_month) + pager.getCurrentStart().monthOfYear().getAsText()
                : weekName;
        app.export.dialogs.ExportPropertiesDialog dialog = app.export.dialogs.ExportPropertiesDialog.newInstance(period.equals(periods.Period.Year)
                ? getString(com.dravavik.freelogbook.R.string.pdf_file_year) + pager.getCurrentStart().getYear() : monthName);
        dialog.show(x0(), "ExportPropertiesFragment");
        dialog.listener = new app.export.dialogs.ExportPropertiesDialog.Listener() {
            @Override
            public void onExport(app.route.ExportOptions options) {
                options.periodStart = periodStart;
                // With history, the current page is reloaded with details. Otherwise the records
                // already shown on the page are exported. periodStart is captured when the dialog
                // opens, not when export is pressed.
                List records = (options.withHistory ? MainActivity.this.loadLogbookPage(pager.getCurrentPage().getPosition(), true) : currentPage.pageData).records;
                MainActivity.this.exportPdf(options, records, period);
            }

            @Override
            public boolean onNameChanged(String name) {
                return false;
            }

            @Override
            public void cancel() {}
        };
    }

    public void showPlugins() {
        startActivity(new Intent(this, PluginsActivity.class));
    }

    public void showSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
        finish();
    }

    public void takePhoto() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        try {
            File file = ImageFiles.createImageFile(this);
            if (file == null) {
                Toast.makeText(this,
                        "Could not start Camera. This could be because external storage is not mounted, or is not available",
                        1).show();
            } else {
                // imagePath is kept so onActivityResult with code 1313 can attach the picture. A
                // null file means no image file could be made, and only a toast is shown.
                imagePath = file.getAbsolutePath();
                intent.putExtra("output",
                        FileProvider.getUriForFile(getContext(),
                        getContext().getResources().getString(com.dravavik.freelogbook.R.string.fileProvider), file));
                startActivityForResult(intent, 1313);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void exportCosts(DateFilter filter) {
        // An open end of the range defaults to 999 days before or after today.
        if (filter.getFrom() == null) {
            filter.from = new LocalDate().minusDays(999);
        }
        if (filter.getTo() == null) {
            filter.to = new LocalDate().plusDays(999);
        }
        List refuels = getRepository().getRefuels().getBetween(filter.from, filter.to);
        List expenses = getRepository().getExpenses().getBetween(filter.from, filter.to);
        List allEntries = new ArrayList<>(refuels.size() + expenses.size());
        List refuelEntries = new ArrayList<>();
        Iterator refuelIterator = refuels.iterator();
        while (refuelIterator.hasNext()) {
            finance.CostEntry entry = (finance.Refuel) refuelIterator.next();
            // carIds and categoryIds list what to leave out: an entry is skipped if its car or its
            // category is in them. Both sets must be non-null. Refuels go into both allEntries and
            // refuelEntries; expenses go only into allEntries.
            if (entry.getCarId() != null && filter.carIds.contains(entry.getCarId())
                    || entry.getCategoryId() != null && filter.categoryIds.contains(entry.getCategoryId())) {
                continue;
            }
            allEntries.add(entry);
            refuelEntries.add(entry);
        }
        Iterator expenseIterator = expenses.iterator();
        while (expenseIterator.hasNext()) {
            finance.CostEntry entry = (app.data2.Expense) expenseIterator.next();
            if (entry.getCategoryId() != null && filter.categoryIds.contains(entry.getCategoryId())
                    || entry.getCarId() != null && filter.carIds.contains(entry.getCarId())) {
                continue;
            }
            allEntries.add(entry);
        }
        Collections.sort(allEntries, new sorting.CostEntryComparator());
        Collections.sort(refuelEntries, new sorting.CostEntryComparator());
        List categoryList = getRepository().getCategories().getAll();
        Map categoriesById = new HashMap<>();
        for (finance.Category category : (List<finance.Category>) categoryList) {
            categoriesById.put(category.getPrimeKey(), category);
        }
        // This refuel category is built in memory under the same key as the built-in one, with
        // title, colour and icon from resources, so the reports can resolve that key. Here it is
        // only put into categoriesById.
        finance.Category refuelCategory = getRepository().getCategories().create();
        refuelCategory.setPrimeKey(1234567890L);
        refuelCategory.setColor(getResources().getColor(com.dravavik.freelogbook.R.color.blue));
        refuelCategory.setTitle(getString(com.dravavik.freelogbook.R.string.refuel));
        refuelCategory.setIcon(app.route.ThemeAttrs.resolveResource(this, com.dravavik.freelogbook.R.attr.cat_tank));
        categoriesById.put(1234567890L, refuelCategory);
        List carList = getRepository().getCars().getAll();
        Map carsById = new HashMap<>();
        for (model.Car car : (List<model.Car>) carList) {
            carsById.put(car.getPrimeKey(), car);
        }
        File dir = StorageDirs.getDirectory(documentsDir, this);
        if (dir == null) {
            ConfirmDialog.newMessageInstance(com.dravavik.freelogbook.R.string.external_storage_not_mounted_title,
                    com.dravavik.freelogbook.R.string.external_storage_not_mounted_message,
                    com.dravavik.freelogbook.R.string.bt_Ok).show(x0(), "YesNoDialogFragment");
            return;
        }
        String refuelsTitle = getString(com.dravavik.freelogbook.R.string.Refuels);
        String expensesTitle = getString(com.dravavik.freelogbook.R.string.Expenses);
        File refuelPdf = new File(dir, refuelsTitle + ".pdf");
        File expensePdf = new File(dir, expensesTitle + ".pdf");
        File expenseXls = new File(dir, expensesTitle + ".xls");
        File wisoXml = new File(dir, "WISO_Belege.xml");
        // The WISO receipt file is written on the calling thread before the background task
        // starts. The two PDFs and the Excel file are produced in the background.
        new wiso.WisoReceiptExporter(unitFormatter).export(allEntries, wisoXml);
        expensereport.ExpensePdfReport expenseReport = new expensereport.ExpensePdfReport(this, filter.from, filter.to, expensePdf, allEntries,
                unitFormatter, getRepository().getExpenses(), getRepository().getCars(), getRepository().getCategories(), true);
        refuelreport.RefuelPdfReport refuelReport = new refuelreport.RefuelPdfReport(this, filter.from, filter.to, refuelPdf, refuelEntries,
                unitFormatter, getRepository().getRefuels(), getRepository().getCars(), true);
        expensereport.ExpenseReportTask expenseTask = new expensereport.ExpenseReportTask(expenseReport);
        refuelreport.RefuelReportTask refuelTask = new refuelreport.RefuelReportTask(refuelReport);
        excel.ExpenseExcelExporter excelExporter = new excel.ExpenseExcelExporter(this);
        new AsyncTask() {
            protected void onExported(Void result) {
                MainActivity.this.progressDialog.f2();
                List files = new ArrayList<>();
                files.add(refuelPdf);
                files.add(expensePdf);
                files.add(expenseXls);
                files.add(wisoXml);
                dialogs.ExportedFilesDialog.newInstance(files).show(MainActivity.this.x0(), "ExportResultDialogFragment");
            }

            protected Void exportInBackground(Void... params) {
                expenseTask.run();
                refuelTask.run();
                excelExporter.export(expenseXls, refuels, allEntries, MainActivity.this.isFullVersion());
                return null;
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return exportInBackground((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onExported((Void) result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                MainActivity.this.progressDialog.show(MainActivity.this.x0(), "my_progressbar");
            }
        }.execute(new Void[0]);
    }

    public MainActivity() {
        // 665 is the location permission request code and 1234 the category import code.
        // currentFragmentId -1 means no saved screen. navigationPushed starts true, so the first
        // back treats the seeded stopwatch entry as the current tab.
        locationPermissionRequestCode = 665;
        categoryImportRequestCode = 1234;
        optionsMenu = null;
        resumed = false;
        currentFragmentKey = "currentFragment";
        currentFragmentId = -1L;
        navigationPushed = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (1313 == requestCode) {
            List fragments = x0().r0();
            long recordId = TrackerSettings.getActiveRecordId(this);
            // A photo is stored only while a record is active; -1 means none. It is saved at once
            // without a position, then saved again if a GPS fix arrives.
            if (recordId != -1L) {
                ITimeImage image = new TimeImage();
                image.setTimeRecordId(recordId);
                image.setImageUrl(imagePath);
                getRepository().saveImage(image);
                LocationManager locationManager = (LocationManager) getSystemService("location");
                if (locationManager.isProviderEnabled("gps")) {
                    // 1 is Criteria.ACCURACY_FINE.
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(1);
                    if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0
                            || androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                        return;
                    }
                    locationManager.requestSingleUpdate(criteria, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            image.setLatitude(location.getLatitude());
                            image.setLongitude(location.getLongitude());
                            image.setGpsTime(location.getTime());
                            image.setSpeed(location.getSpeed());
                            ITimeImage target;
                            float bearing;
                            // A bearing of exactly 0 is treated as unknown and replaced by
                            // lastBearing.
                            if (location.getBearing() == 0.0F) {
                                target = image;
                                bearing = MainActivity.this.lastBearing;
                            } else {
                                target = image;
                                bearing = location.getBearing();
                            }
                            target.setBearing(bearing);
                            MainActivity.this.getRepository().saveImage(image);
                            long activeRecordId = TrackerSettings.getActiveRecordId(MainActivity.this);
                            // If a record is still active when the fix arrives, the fix is also
                            // stored as a way point of that record. This is read again here, so it
                            // can differ from the record the photo was saved for.
                            if (activeRecordId != -1L) {
                                TimeWay way = new TimeWay(location.getLatitude(), location.getLongitude(),
                                        location.getSpeed(), location.getAltitude(), location.getTime());
                                way.setTimeRecordId(activeRecordId);
                                MainActivity.this.getRepository().getWayPoints().insert(way);
                            }
                        }

                        @Override
                        public void onProviderDisabled(String provider) {}

                        @Override
                        public void onProviderEnabled(String provider) {}

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {}
                    }, null);
                }
                for (Fragment fragment : (List<Fragment>) fragments) {}
                imagePath = null;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
        // 1234 is categoryImportRequestCode. The import app's result goes to importContacts even
        // when no intent comes back.
        if (requestCode == 1234) {
            importContacts(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Each tab press pushes its code and sets navigationPushed, so the top of
        // navigationHistory is the tab now shown, and a second pop is needed to reach the previous
        // tab. After a back step the shown tab is no longer on the stack, so navigationPushed is
        // cleared and the next back pops only once. Example: start seeds [0], then logbook and
        // refuels give [0,1,2]. Back pops 2, then 1, and shows the logbook, leaving [0]. The next
        // back pops 0 and shows the stopwatch. With the history empty, back is passed on.
        if (navigationHistory.size() > 0) {
            Integer tab = (Integer) navigationHistory.pop();
            if (navigationPushed && !navigationHistory.empty()) {
                tab = (Integer) navigationHistory.pop();
            }
            if (tab != null) {
                // These tab codes must match the pushNavigation calls in onCreate: 0 stopwatch, 1
                // logbook, 2 refuels, 3 journeys, 4 categories. Any other code shows nothing new.
                if (tab.intValue() == 0) {
                    showStopwatch();
                }
                if (tab.intValue() == 1) {
                    showLogbook();
                }
                if (tab.intValue() == 2) {
                    showRefuels();
                }
                if (tab.intValue() == 3) {
                    showJourneys();
                }
                if (tab.intValue() == 4) {
                    showCategories();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
        navigationPushed = false;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        androidx.appcompat.app.ActionBarDrawerToggle toggle = drawerToggle;
        if (toggle != null) {
            toggle.onConfigurationChanged(configuration);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        beforeCreate();
        try {
            navigationHistory = new Stack<>();
            if (bundle != null) {
                if (bundle.containsKey("_imagePath")) {
                    imagePath = bundle.getString("_imagePath");
                }
                if (bundle.containsKey("currentFragment")) {
                    currentFragmentId = bundle.getLong("currentFragment");
                }
            }
            // This runs before the menu exists, so optionsMenu is still null and only
            // invalidateOptionsMenu takes effect.
            updatePhotoMenuItem(getRepository().getActiveRecords().getActive() != null);
            documentsDir = "RefuelTracker/Documents";
            checkAccount();
            // setContentView must come before the findViewById calls below.
            setContentView(com.dravavik.freelogbook.R.layout.activity_main);
            setSupportActionBar(toolbar = (Toolbar) findViewById(com.dravavik.freelogbook.R.id.my_awesome_toolbar));
            setupActionBar();
            DrawerLayout layout = drawerLayout = (DrawerLayout) findViewById(com.dravavik.freelogbook.R.id.my_drawer_layout);
            androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, layout, toolbar,
                    com.dravavik.freelogbook.R.string.navigation_drawer_open,
                    com.dravavik.freelogbook.R.string.navigation_drawer_close);
            drawerLayout.a(toggle);
            toggle.l();
            applyStatusBarColor();
            unitFormatter = new UnitFormatter(AppSettings.getUnitSystem(getContext()));
            progressDialog = ProgressDialogFragment.newInstance();
            (tripController = new TripController(this, billing)).listener = new TripController.Listener() {
                @Override
                public void onTripStarted(String message) {
                    MainActivity.this.updateTrackingViews();
                    MainActivity.this.updateWidgets();
                    MainActivity.this.refreshLogbook();
                }

                @Override
                public void onTripStopped() {
                    MainActivity.this.updateTrackingViews();
                    MainActivity.this.updateWidgets();
                    MainActivity.this.refreshLogbook();
                }

                @Override
                public void onTripSaved(String message) {
                    MainActivity.this.updateTrackingViews();
                    MainActivity.this.updateWidgets();
                    MainActivity.this.refreshLogbook();
                }
            };
            billing = new purchase.BillingHelper(this, data.StoreConfig.getLicenseKey(this), data.StoreConfig.getProductIds(this), data.StoreConfig.getSubscriptionIds(this));
            BottomNavigationView view = (BottomNavigationView) findViewById(com.dravavik.freelogbook.R.id.bnBottmNavigation);
            bottomNavigation = view;
            // A layout with bottom navigation records each tab press in navigationHistory. A
            // layout with the five image buttons switches screens without touching the history.
            if (view != null) {
                view.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // Marks the top of navigationHistory as the tab about to be shown, for
                        // onBackPressed.
                        MainActivity.this.navigationPushed = true;
                        switch (item.getItemId()) {
                            case com.dravavik.freelogbook.R.id.action_categories:
                                MainActivity.this.pushNavigation(4);
                                MainActivity.this.showCategories();
                                break;
                            case com.dravavik.freelogbook.R.id.action_clipboard:
                                MainActivity.this.pushNavigation(0);
                                MainActivity.this.showStopwatch();
                                break;
                            case com.dravavik.freelogbook.R.id.action_fueltracker:
                                MainActivity.this.pushNavigation(2);
                                MainActivity.this.showRefuels();
                                break;
                            case com.dravavik.freelogbook.R.id.action_journeys:
                                MainActivity.this.pushNavigation(3);
                                MainActivity.this.showJourneys();
                                break;
                            case com.dravavik.freelogbook.R.id.action_logbook:
                                MainActivity.this.pushNavigation(1);
                                MainActivity.this.showLogbook();
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });
            } else {
                View stopwatchButton = (ImageButton) findViewById(com.dravavik.freelogbook.R.id.btStopwatch);
                View logbookButton = (ImageButton) findViewById(com.dravavik.freelogbook.R.id.btLogbook);
                View refuelButton = (ImageButton) findViewById(com.dravavik.freelogbook.R.id.btRefuel);
                View journeyButton = (ImageButton) findViewById(com.dravavik.freelogbook.R.id.btJourney);
                View categoriesButton = (ImageButton) findViewById(com.dravavik.freelogbook.R.id.btCategories);
                stopwatchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity.this.showStopwatch();
                    }
                });
                logbookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity.this.showLogbook();
                    }
                });
                refuelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity.this.showRefuels();
                    }
                });
                journeyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity.this.showJourneys();
                    }
                });
                categoriesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity.this.showCategories();
                    }
                });
            }
            try {
                Iterator iterator = getRepository().getCars().getAll().iterator();
                int obdTrigger = 0;
                while (iterator.hasNext()) {
                    if (((model.Car) iterator.next()).getTriggerByObdiiDevice()) {
                        obdTrigger = 1;
                    }
                }
                // The OBD service and alarm run only when some car is triggered by an OBD adapter
                // and Bluetooth is on. No adapter, or Bluetooth off, cancels the alarm.
                if (obdTrigger != 0) {
                    Logger.log(getClass().toString() + " at least one car has OBDII Adapter as trigger");
                    BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (defaultAdapter == null) {
                        Logger.log(getClass().toString() + " BluetoothAdapter is null");
                        alarms.ObdAlarm.cancel(this);
                    } else if (defaultAdapter.isEnabled()) {
                        if (!OdbBluetoothService.isRunning) {
                            OdbBluetoothService.start(this);
                        }
                        Logger.log(getClass().toString() + " BluetoothAdapter is Enabled. Start Alarm");
                        alarms.ObdAlarm.schedule(this);
                    } else {
                        Logger.log(getClass().toString() + " BluetoothAdapter is Disabled. Remove Alarm");
                        alarms.ObdAlarm.cancel(this);
                    }
                } else {
                    alarms.ObdAlarm.cancel(this);
                }
                // The clipboard alarm is always scheduled; the subscription alarm only for
                // premium.
                alarms.ClipboardAlarm.schedule(this);
                if (((features.FeatureFlags) getApplication()).isPremium()) {
                    alarms.SubscriptionAlarm.schedule(this);
                }
            } catch (Exception exception) {
                Log.e("myTTTTTAAAAGGG", Logger.getStackTrace(exception));
                // On failure the user can open data management to make a backup. Close rethrows
                // the original exception from the dialog callback, so it ends up uncaught.
                ConfirmDialog dialog = ConfirmDialog.newTextInstance("Exception!", exception.getMessage(), "Create Backup", "Close");
                dialog.setCheckListener(new ConfirmDialog.CheckListener() {
                    @Override
                    public void onPositive(boolean checked) {
                        Intent intent = new Intent(MainActivity.this, DataManagementActivity.class);
                        MainActivity.this.startActivity(intent);
                    }

                    @Override
                    public void onNegative(boolean checked) {
                        try {
                            throw exception;
                        } catch (Throwable thrown) {
                            throw sneakyThrow(thrown);
                        }
                    }

                    // Rethrows a checked exception without declaring it
                    private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                        throw (T) thrown;
                    }
                });
                dialog.show(x0(), "YesNoDialogFragment");
            }
            try {
                billing.setup(null);
            } catch (Exception e) {
                if (app.LogbookApplication.debug) {
                    Toast.makeText(this, e.getMessage(), 1).show();
                }
                Logger.logException(e);
            }
            // The GPS file check runs in the background. Ticking the warning's check box turns
            // further checks off.
            if (TrackerSettings.isGpsFileCheckEnabled(this)) {
                new app.trips.BackgroundTask() {
                    @Override
                    protected Object runInBackground(Object[] params) {
                        return checkGpsFiles((Void[]) params);
                    }

                    @Override
                    protected void onFinished(Object result) {
                        showGpsFileWarning((Boolean) result);
                    }

                    protected Boolean checkGpsFiles(Void... params) {
                        try {
                            return maintenance.GpsFileCheck.hasTooManyFiles(MainActivity.this.getRepository().getTimeRecords());
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Boolean.FALSE;
                        }
                    }

                    protected void showGpsFileWarning(Boolean tooManyFiles) {
                        if (tooManyFiles) {
                            InfoDialog infoDialog = InfoDialog.newInstance(com.dravavik.freelogbook.R.string.warning,
                                    com.dravavik.freelogbook.R.string.warn_about_too_much_gps_files);
                            infoDialog.setListener(new InfoDialog.Listener() {
                                @Override
                                public void onClosed(boolean checked) {
                                    TrackerSettings.setGpsFileCheckEnabled(MainActivity.this, !checked);
                                }
                            });
                            infoDialog.show(MainActivity.this.x0(), "ToManyGpsFiles");
                        }
                        super.onFinished(tooManyFiles);
                    }
                }.start(new Void[0]);
            }
            if (getIntent() != null && getIntent().hasExtra(ClipboardAlarmReceiver.CHECK_TRIPS_INFO)) {
                Logger.log("onCreate had ClipboardAlarmReceiver.CHECK_TRIPS_INFO");
                // The count is -1 when the extra holds no int.
                Integer count = getIntent().getIntExtra(ClipboardAlarmReceiver.CHECK_TRIPS_INFO, -1);
                showLogbook();
                // **count** is replaced by the number of trips passed in the intent.
                InfoDialog infoDialog = InfoDialog.newTextInstance("Info",
                        getString(com.dravavik.freelogbook.R.string.info_clipboard_has_items_message_outdated)
                        .replace("**count**", count.toString()));
                infoDialog.setListener(new InfoDialog.Listener() {
                    @Override
                    public void onClosed(boolean checked) {}
                });
                infoDialog.show(x0(), "info_clipboard_has_items_message_outdated");
            } else {
                Logger.log("onCreate NOT had our ClipboardAlarmReceiver.CHECK_TRIPS_INFO");
                // On a fresh start no screen field is set, so the stopwatch is shown and its tab
                // code is seeded for back navigation.
                if (stopwatchPagerFragment == null && logbookPagerFragment == null && refuelPagerFragment == null && journeyListFragment == null && categoryListFragment == null) {
                    navigationHistory.add(0);
                    showStopwatch();
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.dravavik.freelogbook.R.menu.main_book, menu);
        // optionsMenu stays null until here. updatePhotoMenuItem and onPrepareOptionsMenu read it.
        optionsMenu = menu;
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.log(getIntent() != null && getIntent().hasExtra(ClipboardAlarmReceiver.CHECK_TRIPS_INFO)
                ? "onNewIntent had ClipboardAlarmReceiver.CHECK_TRIPS_INFO"
                : "onNewIntent NOT Had ClipboardAlarmReceiver.CHECK_TRIPS_INFO");
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        androidx.appcompat.app.ActionBarDrawerToggle toggle = drawerToggle;
        // When a drawer toggle is set, it gets the item first.
        if (toggle != null && toggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_logbook_info) {
            showLogbookInfo();
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_cost_categories) {
            costs.CostCategoryListDialog.newInstance().show(x0(), "CategoryListDialogFragment");
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_refuelgraph) {
            startActivity(new Intent(this, RefuelPriceGraphActivity.class));
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_takephoto) {
            takePhoto();
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_refuel_export) {
            // Cost export requires the export feature. The chosen filter goes to exportCosts.
            if (!((features.FeatureFlags) getApplication()).isExportEnabled()) {
                billing.showExportUpsell();
                return true;
            }
            costs.CostExportFilterDialog filterDialog = costs.CostExportFilterDialog.newInstance();
            filterDialog.listener = new costs.CostExportFilterDialog.Listener() {
                @Override
                public void onFilterSelected(DateFilter filter) {
                    MainActivity.this.exportCosts(filter);
                }
            };
            filterDialog.show(x0(), "FilterDialogFragment");
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_can) {
            startActivity(new Intent(this, CanActivity.class));
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_templates) {
            if (TrackerSettings.useClipboardActivity(this)) {
                startActivity(new Intent(this, ClipboardActivity.class));
            } else {
                app.logbook.ui.ClipboardDialog.newInstance().show(x0(), "ClipboardDialogFragment");
            }
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_about) {
            showHelp();
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_settings) {
            showSettings();
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_fix_missing_data) {
            exportdialogs.FixMissingDataDialog.newInstance().show(x0(), "FixMissingDataDialogFragment");
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_search) {
            app.logbook.ui.SearchDialog searchDialog = app.logbook.ui.SearchDialog.newInstance();
            searchDialog.listener = new app.logbook.ui.SearchDialog.Listener() {
                @Override
                public void onSearch(String field, String text) {
                    app.logbook.ui.TimeListDialog.newInstance(field, text).show(MainActivity.this.x0(), "TimeListDialogFragment");
                }
            };
            searchDialog.show(x0(), "SearchDialogFragment");
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_gabs) {
            tools.GapDialog.newInstance().show(x0(), "GabDialogFragment");
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_verify) {
            startActivity(new Intent(this, VerfifyActivity.class));
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_excel) {
            if (!((features.FeatureFlags) getApplication()).isExportEnabled()) {
                billing.showExportUpsell();
                return true;
            }
            ExportFilterDialog filterDialog = ExportFilterDialog.newInstance(null);
            filterDialog.listener = new ExportFilterDialog.Listener() {
                @Override
                public void onFilterSelected(DateFilter filter) {
                    MainActivity.this.exportTrips(filter);
                }
            };
            filterDialog.show(x0(), "FilterDialogFragment");
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_charts) {
            startActivity(new Intent(this, StatsActivity.class));
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_calendar) {
            showCalendar();
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_recyclebin) {
            startActivity(new Intent(this, RecycleBinActivity.class));
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_frequentlyusedadresses) {
            startActivity(new Intent(this, AddressStatisticActivity.class));
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_import_categories) {
            // If the import app is installed, it is started with the current theme and answers
            // with code 1234. Otherwise its store page is opened.
            if (isPackageInstalled("com.example.categoryimport", this)) {
                ComponentName name = new ComponentName("com.example.categoryimport",
                        "com.example.categoryimport.MainActivity");
                Intent intent = new Intent();
                intent.setComponent(name);
                intent.putExtra("theme", theme.ThemeManager.getTheme(this).getThemeId());
                startActivityForResult(intent, 1234);
            } else {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("market://details?id=com.example.categoryimport"));
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // With resumed false, exportTrips skips its result dialog while the activity is paused.
        resumed = false;
        // Clearing the field after unregistering prevents a second unregister, including after an
        // onResume that returned early.
        TripStateReceiver receiver = tripStateReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
            tripStateReceiver = null;
        }
        TripController controller = tripController;
        if (controller != null) {
            controller.pause();
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        androidx.appcompat.app.ActionBarDrawerToggle toggle = drawerToggle;
        if (toggle != null) {
            toggle.l();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ITimeRecord record = getRepository().getActiveRecords().getActive();
        int index = 0;
        // Every item is made visible again first, except the photo item, which stays hidden while
        // no record is active. The blocks below then hide the items that belong to the other
        // screens.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item;
            if (optionsMenu.getItem(i).getItemId() == com.dravavik.freelogbook.R.id.action_takephoto) {
                item = optionsMenu.getItem(i);
                if (record == null) {
                    item.setVisible(false);
                    continue;
                }
            } else {
                item = menu.getItem(i);
            }
            item.setVisible(true);
        }
        // The show methods clear every screen field before setting one, so normally only one of
        // these blocks runs.
        if (stopwatchPagerFragment != null) {
            for (int i = 0; i < menu.size(); i++) {
                hideLogbookItems(menu, i);
                hideRefuelItems(menu, i);
                hideCategoryItems(menu, i);
            }
        }
        if (logbookPagerFragment != null) {
            for (int i = 0; i < menu.size(); i++) {
                hideStopwatchItems(menu, i);
                hideRefuelItems(menu, i);
                hideCategoryItems(menu, i);
            }
        }
        if (refuelPagerFragment != null) {
            for (int i = 0; i < menu.size(); i++) {
                hideStopwatchItems(menu, i);
                hideLogbookItems(menu, i);
                hideCategoryItems(menu, i);
            }
        }
        if (categoryListFragment != null) {
            for (int i = 0; i < menu.size(); i++) {
                hideStopwatchItems(menu, i);
                hideLogbookItems(menu, i);
                hideRefuelItems(menu, i);
                hideExtraCategoryItems(menu, i);
            }
        }
        if (journeyListFragment != null) {
            for (; index < menu.size(); index++) {
                hideStopwatchItems(menu, index);
                hideLogbookItems(menu, index);
                hideRefuelItems(menu, index);
                hideCategoryItems(menu, index);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the BLUETOOTH_CONNECT answer is stored, so checkPermissions does not ask again. A
        // grant result of 0 is PackageManager.PERMISSION_GRANTED. All other location results are
        // ignored here.
        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                boolean granted = grantResults[i] == 0;
                if (permission.equals("android.permission.BLUETOOTH_CONNECT")) {
                    TrackerSettings.setBluetoothPermissionGranted(granted, getApplicationContext());
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        try {
            // The geocoding notice appears only while geocoding is unavailable and the notice is
            // still enabled.
            if (!((app.LogbookApplication) getApplication()).hasGeocoding() && AppSettings.isGeocodingInfoEnabled(this)) {
                Integer count = AppSettings.getGeocodingCount(this);
                // **count** is replaced by the stored geocoding count. Both buttons save the check
                // box so the notice can stop, and the first also starts the purchase.
                String message = getString(com.dravavik.freelogbook.R.string.no_geocoding)
                        .replace("**count**", count.toString());
                ConfirmDialog dialog = ConfirmDialog.newTextInstance(getString(com.dravavik.freelogbook.R.string.info), message,
                        getString(com.dravavik.freelogbook.R.string.buy),
                        getString(com.dravavik.freelogbook.R.string.close));
                dialog.checkListener = new ConfirmDialog.CheckListener() {
                    @Override
                    public void onPositive(boolean checked) {
                        AppSettings.setGeocodingInfoEnabled(MainActivity.this, !checked);
                        MainActivity.this.billing.buyGeocoding();
                    }

                    @Override
                    public void onNegative(boolean checked) {
                        AppSettings.setGeocodingInfoEnabled(MainActivity.this, !checked);
                    }
                };
                dialog.show(x0(), "info_geocoding");
            }
            List cars = getRepository().getCars().getAll();
            List users = getRepository().getUsers().getAll();
            // Without at least one car and one user, the setup screen replaces this activity.
            // Returning here also skips registering the receiver.
            if (cars.isEmpty() || users.isEmpty()) {
                startActivity(new Intent(this, SetupActivity.class));
                finish();
                return;
            }
            checkPermissions();
            if (bottomNavigation != null) {
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 24) {
                    // On API 24 and up, the size of openRecords goes to the second item of the
                    // bottom navigation menu.
                    List openRecords = getRepository().getTimeRecords().getOpenRecords(true);
                    if (openRecords != null) {
                        int size = openRecords.size();
                        int itemId = bottomNavigation.getMenu().getItem(1).getItemId();
                        i2.a_2 badge = bottomNavigation.f(itemId);
                        badge.C(true);
                        if (sdk >= 24) {
                            badge.y(Math.toIntExact(size));
                        }
                    }
                }
            }
            // A new receiver is registered on every resume and removed in onPause, so trip start
            // and stop broadcasts reach this screen only while it is in front.
            tripStateReceiver = new TripStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dravavik.logbook.receiver.ACTION_STARTED");
            filter.addAction("com.dravavik.logbook.receiver.ACTION_STOPED");
            filter.addCategory("android.intent.category.DEFAULT");
            registerReceiver(tripStateReceiver, filter);
            TripController controller = tripController;
            if (controller != null) {
                controller.resume();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle, PersistableBundle persistentState) {
        // These codes, 1 to 5, are not the tab codes kept in navigationHistory. Each later line
        // overrides the earlier ones, so if several screen fields were set, the precedence is
        // categories, journeys, refuels, logbook, stopwatch. -1 means no screen is shown.
        long stopwatchId = stopwatchPagerFragment != null ? 1L : -1L;
        long logbookId = logbookPagerFragment != null ? 2L : stopwatchId;
        long refuelId = refuelPagerFragment != null ? 3L : logbookId;
        long journeyId = journeyListFragment != null ? 4L : refuelId;
        long fragmentId = categoryListFragment != null ? 5L : journeyId;
        super.onSaveInstanceState(bundle, persistentState);
        bundle.putLong("currentFragment", fragmentId);
    }

    /**
     * Refreshes the stopwatch views and the photo menu item when a trip starts or stops. The
     * action strings must match the filter built in onResume.
     */
    public class TripStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dravavik.logbook.receiver.ACTION_STARTED".equals(action)
                    || "com.dravavik.logbook.receiver.ACTION_STOPED".equals(action)) {
                for (Fragment fragment : (List<Fragment>) MainActivity.this.x0().r0()) {
                    if (fragment instanceof app.stopwatch.StopwatchFragment) {
                        ((app.stopwatch.StopwatchFragment) fragment).refreshState();
                    }
                }
                boolean recordRunning = MainActivity.this.getRepository().getActiveRecords().getActive() != null;
                MainActivity.this.updatePhotoMenuItem(recordRunning);
                for (Fragment fragment : (List<Fragment>) MainActivity.this.x0().r0()) {
                    if (fragment instanceof stopwatch.StopwatchPagerFragment) {
                        ((stopwatch.StopwatchPagerFragment) fragment).refresh();
                    }
                }
            }
        }
    }
}
