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

import app.trip.report.TripReportBuilder;

import app.route.DateFilter;
import app.route.CrashHandler;
import app.route.FileOpener;
import app.route.AppSettings;
import app.route.StorageDirs;
import app.route.DistanceFormatter;

import app.export.dialogs.DiagramFilterDialog;

import categories.CategoryActionListener;

import app.trips.ImageFiles;
import app.route.AppPreferences;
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

import app.dialog.ConfirmDialog;
import app.dialog.MessageDialog;
import app.dialog.InfoDialogFragment;
import app.dialog.DateRangeDialog;
import app.dialog.ConfirmCheckDialogFragment;

public class MainActivity extends AppCompatActivity implements app.stopwatch.StopwatchFragment.Host,
        app.logbook.ui2.LogbookListFragment.TripProvider, refuel.ui.RefuelListFragment.Host, tracking.TrackingHost,
        lists.CarListDialog.Host, lists.UserListDialog.Host, SpeedFragment.SpeedDataSource,
        journeys.JourneyListFragment.Host, DateRangeDialog.OnRangeSetListener, CategoryActionListener,
        categories.CategoryChangeListener, app.refresh.Refreshable {
    /**
     * Created in onCreate; used for the upsell, trial-expired and geocoding purchase prompts and
     * set up there with billing.setup.
     */
    public purchase.BillingHelper billing;
    private Toolbar toolbar;
    /**
     * Built in onCreate from the active unit setting; every exporter, report and chart here
     * formats distances and speeds with this one instance.
     */
    private DistanceFormatter unitFormatter;
    private TripController tripController;
    /**
     * One dialog instance shared by all export tasks: each task shows it in onPreExecute and
     * dismisses it first thing after its background work.
     */
    private InfoDialogFragment progressDialog;
    /**
     * Absolute path of the file the camera is asked to write into. takePhoto sets it, onCreate
     * restores it from the bundle key _imagePath, and the 1313 result saves it on the image row
     * and then clears it.
     */
    private String imagePath;
    /**
     * Every use checks it for null before calling it.
     */
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private app.logbook.ui2.TripFilterFragment logbookFilterFragment;
    private refuel.ui.FilterFragment refuelFilterFragment;
    private app.stopwatch.StopwatchFilterFragment stopwatchFilterFragment;
    private app.ui.CategoryListFragment categoryListFragment;
    private journeys.JourneyListFragment journeyListFragment;
    /**
     * Exists only while the activity is resumed: onResume registers a new one and onPause
     * unregisters it and clears the field.
     */
    private TripStateReceiver tripStateReceiver;
    private journeys.JourneyFilterFragment journeyFilterFragment;
    private categorylist.CategoryFilterFragment categoryFilterFragment;
    private BottomNavigationView bottomNavigation;
    /**
     * Tab indices pushed by the bottom navigation and popped by onBackPressed: 0 stopwatch, 1
     * logbook, 2 refuels, 3 journeys, 4 categories. pushNavigation keeps at most five entries.
     */
    Stack navigationHistory;
    /**
     * Relative directory name handed to StorageDirs by exportCosts; set in onCreate.
     */
    protected String documentsDir;
    /**
     * Used as the photo bearing when the single location fix reports a bearing of exactly zero.
     */
    float lastBearing;
    /**
     * Each of these three and the journey and category fields is non-null only while its view is
     * the shown content, since removeContentFragments nulls them all before a show method sets
     * one.
     */
    app.logbook.ui2.LogbookPagerFragment logbookPagerFragment;
    refuel.ui.RefuelPagerFragment refuelPagerFragment;
    app.stopwatch.StopwatchFragment2 stopwatchPagerFragment;
    /**
     * Same value as the literal request code the location permission requests pass.
     */
    private final int locationPermissionRequestCode;
    /**
     * Request code of the category import app launch; onActivityResult passes a result with this
     * code to importContacts.
     */
    final int categoryImportRequestCode;
    /**
     * Null until onCreateOptionsMenu runs, which is why updatePhotoMenuItem checks it before use.
     */
    Menu optionsMenu;
    /**
     * True between onResume and onPause. exportTrips checks it so that its result dialog is not
     * shown while the activity is paused.
     */
    private boolean resumed;
    /**
     * Bundle key under which onSaveInstanceState stores the shown view's id.
     */
    final String currentFragmentKey;
    /**
     * Stays -1 unless onCreate finds the currentFragment key in the saved bundle; ids run from 1
     * (stopwatch) to 5 (categories).
     */
    long currentFragmentId;
    /**
     * True after a tab press, meaning the top history entry is the tab now shown, so onBackPressed
     * pops it before taking the previous one; each back press resets it to false.
     */
    boolean navigationPushed;

    /**
     * Groups the records by car for the exporter, which receives both the full list and the
     * per-car map; a record without a car appears only in the full list.
     */
    private void exportExcel(List list, File file) {
        app.export.ExcelExporter exporter = new app.export.ExcelExporter(this);
        Map recordsByCar = new HashMap<>();
        for (ITimeRecord record : (List<ITimeRecord>) list) {
            if (record.getCar() == null) {
                continue;
            }
            // The first record of each car creates that car's list; keys are matched by the car
            // objects' equals and hashCode, as HashMap requires.
            if (!recordsByCar.containsKey(record.getCar())) {
                recordsByCar.put(record.getCar(), new ArrayList<>());
            }
            ((List) recordsByCar.get(record.getCar())).add(record);
        }
        exporter.export(file, list, recordsByCar, true);
    }

    /**
     * Collects the active records in the filter's date range, writes every export format on a
     * background thread, stores the PDF's hash and then lists the written files in a result
     * dialog.
     */
    private void exportTrips(DateFilter filter) {
        LocalDate from = filter.startDate;
        LocalTime midnight = LocalTime.MIDNIGHT;
        LocalDateTime start = from.toLocalDateTime(midnight);
        // The end is midnight after filter.endDate, so trips on the last chosen day are included: a
        // range ending on day 10 queries up to day 11 at 00:00.
        LocalDateTime end = filter.endDate.toLocalDateTime(midnight).plusDays(1);
        List records = new ArrayList<>();
        // A record for which DiagramFilterDialog.matches returns true is skipped; only the others
        // are exported.
        for (ITimeRecord record : (List<ITimeRecord>) getRepository().getTimeRecordDao().findActiveBetween(start, end)) {
            if (DiagramFilterDialog.matches(record, filter)) {
                continue;
            }
            records.add(record);
        }
        // Fixed file names in the Export directory, so each export writes to the same paths as the
        // previous one.
        File dir = StorageDirs.getStorageDir("Export", this);
        File wisoXml = new File(dir, "WISO_Fahrten.xml");
        File wisoCsv = new File(dir, "WISO-Fahrtenbuch_einfach.csv");
        File excelFile = new File(dir, "TripTrackerExport.xls");
        File pdfFile = new File(dir, "TripTrackerExport.pdf");
        File kmlZip = new File(dir, "Kml.zip");
        File obdZip = new File(dir, "Obdii.zip");
        File csvFile = new File(dir, "TripTrackerExport.csv");
        // The two German-format files are written and listed only when the only_german string
        // resource reads exactly "true".
        boolean germanOnly = getString(com.dravavik.freelogbook.R.string.only_german).equals("true");
        // onPreExecute shows the progress dialog on the main thread, doInBackground runs the
        // writers, and onPostExecute dismisses the dialog; the raw AsyncTask methods forward to
        // the typed helpers exportInBackground and onExported.
        new AsyncTask() {
            protected void onExported(Void result) {
                MainActivity.this.progressDialog.dismiss();
                try {
                    if (false) {
                        throw (UnsupportedEncodingException) null;
                    }
                    // The finished PDF's hash is stored under its file name, which is how
                    // verifyDocument later recognises a document written here; a hashing failure
                    // is only printed and the listing still follows.
                    FileHash hash = new FileHash();
                    hash.setHash(app.trip.report.DocumentUploader.hashFile(pdfFile));
                    hash.setFileName(pdfFile.getName());
                    MainActivity.this.getRepository().getSummaryRepository().updateFileHash(hash);
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                // Everything after this shows UI, so it is skipped when the activity was paused
                // while the export ran.
                if (!MainActivity.this.resumed) {
                    return;
                }
                // This order is the order the result dialog lists; the German-format files are
                // added under the same germanOnly check that decided whether they were written.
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
                app.export.dialogs.ExportResultDialog.newInstance(files).show(MainActivity.this.getSupportFragmentManager(), "tag");
            }

            // Runs off the main thread; every writer gets the same filtered record list, and the
            // per-record exporters attach OBD data and waypoints to those shared objects.
            protected Void exportInBackground(Void... params) {
                MainActivity.this.exportExcel(records, excelFile);
                MainActivity.this.exportCsv(records, csvFile, filter);
                if (germanOnly) {
                    MainActivity.this.exportWiso(wisoXml, records, wisoCsv);
                }
                MainActivity.this.exportKml(kmlZip, records);
                MainActivity.this.exportObd(obdZip, records);
                // The report's range is the filter dates at midnight; unlike the query above, the
                // end is not moved one day forward.
                LocalTime dayStart;
                TripReportBuilder report = new TripReportBuilder(MainActivity.this.unitFormatter, MainActivity.this.getContext(),
                        pdfFile, filter.startDate.toLocalDateTime(dayStart = LocalTime.MIDNIGHT),
                        filter.endDate.toLocalDateTime(dayStart), new app.route.ExportOptions(), records);
                report.build();
                // The builder collects the report data first; the writer then renders that data
                // into the PDF file.
                new app.trip.report.ReportWriter(report.getData()).generate();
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
                MainActivity.this.progressDialog.show(MainActivity.this.getSupportFragmentManager(), "my_progressbar");
            }
        }.execute(new Void[0]);
    }

    /**
     * Returns the activity itself, so anonymous classes in this file can reach the context without
     * qualifying this.
     */
    private Context getContext() {
        return this;
    }

    /**
     * Picks the speed source by priority: the OBD log's speed while the Bluetooth service runs,
     * then the location tracker's current speed while it runs, otherwise an empty string. OBD
     * speed is an Integer and goes through formatObdSpeed, the tracker's speed is a Float and goes
     * through formatSpeed.
     */
    public static String getCurrentSpeedText(DistanceFormatter formatter, Context context) {
        if (OdbBluetoothService.running) {
            // The static log can be null even while the service runs, so it is checked before its
            // speed is read.
            Integer speed = OdbBluetoothService.currentOdbLog != null ? OdbBluetoothService.currentOdbLog.getSpeed() : null;
            if (speed != null) {
                return formatter.formatObdSpeed(speed, context);
            }
        }
        if (Build.VERSION.SDK_INT >= 26 && OdbBluetoothService.running) {
            Integer speed = OdbBluetoothService.currentOdbLog != null ? OdbBluetoothService.currentOdbLog.getSpeed() : null;
            if (speed != null) {
                return formatter.formatObdSpeed(speed, context);
            }
        }
        if (LocationTrackerService.running) {
            Float speed = LocationTrackerService.currentSpeed;
            if (speed != null) {
                return formatter.formatSpeed(speed, context);
            }
        }
        return "";
    }

    /**
     * Derives a zip entry name from the record's start time and appends 1, 2, ... until the name
     * is unused, then records it in usedNames. Example: three records starting in the same minute
     * get base, base plus "1" and base plus "2". The record's start must not be null.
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

    /**
     * Each hide helper compares the item at index with its own ids and hides it on a match;
     * onPrepareOptionsMenu calls the helpers for every index, so they hide all items belonging to
     * views that are not shown.
     */
    private void hideCategoryItems(Menu menu, int index) {
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_import_categories) {
            menu.getItem(index).setVisible(false);
        }
        if (menu.getItem(index).getItemId() == com.dravavik.freelogbook.R.id.action_frequentlyusedadresses) {
            menu.getItem(index).setVisible(false);
        }
    }

    /**
     * Hides nothing: the category view calls this instead of hideCategoryItems, so it keeps the
     * category import and frequently used addresses items.
     */
    private void hideExtraCategoryItems(Menu menu, int index) {}

    /**
     * Covers the logbook-only actions, among them info, gaps, fix missing data, verify, create,
     * search, charts, spreadsheet export and recycle bin.
     */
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

    /**
     * Covers the refuel-only actions: cost categories, price graph and cost export.
     */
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

    /**
     * Besides stopwatch actions such as photo, calendar and templates, this also hides cars,
     * users, speedometer, about, plugins, settings and journeys, so those entries remain only
     * while the stopwatch view is shown.
     */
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

    /**
     * Handles the result of the category import app. Each string of the Contacts list is split on
     * the %& separator into id, name, address, latitude and longitude parts with their prefixes
     * removed, and is filled into the job findCurrentJob returns. The titles are listed in a
     * confirmation dialog, and only on yes are jobs with new titles saved.
     */
    private void importContacts(Intent intent) {
        // onActivityResult passes the result intent without checking the result code, so a null
        // intent ends here with a no-data notice.
        if (intent == null) {
            ConfirmDialog.newInstance(com.dravavik.freelogbook.R.string.info, com.dravavik.freelogbook.R.string.no_data_received)
                    .show(getSupportFragmentManager(), "");
        } else {
            // Each entry needs at least five %&-separated parts; fewer make the index reads below
            // throw.
            List contacts = intent.getExtras().getStringArrayList("Contacts");
            StringBuilder builder = new StringBuilder();
            List jobs = new ArrayList<>();
            for (String contact : (List<String>) contacts) {
                IJob job = getRepository().getJobRepository().findCurrentJob();
                String[] parts = contact.split("%&");
                parts[0].replace("id:", "");
                job.setTitle(parts[1].replace("Name:", ""));
                job.setDepartureAdress(parts[2].replace("Address:", ""));
                String latitude = parts[3].replace("latitude:", "");
                String longitude = parts[4].replace("longitude:", "");
                // A coordinate string of exactly "0.0" is treated as unset and leaves the job's
                // coordinate untouched.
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
            ConfirmCheckDialogFragment dialog = ConfirmCheckDialogFragment.newTextInstance("Contacts",
                    "Do you really want to import the following contacts? \n\n" + builder.toString(), "yes", "no");
            dialog.show(getSupportFragmentManager(), "asdf");
            // Filled inside onYes and only then shown, after all new jobs are saved.
            List skippedTitles = new ArrayList<>();
            dialog.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                @Override
                public void onYes() {
                    // existingJobs is read once before the loop, so two imported entries that
                    // share a new title are both saved, while a title matching several stored jobs
                    // is added to the skipped list once per match.
                    List existingJobs = MainActivity.this.getRepository().getJobRepository().findAllJobs();
                    for (IJob newJob : (List<IJob>) jobs) {
                        int isNew = 1;
                        for (IJob existingJob : (List<IJob>) existingJobs) {
                            if (newJob.getTitle().equals(existingJob.getTitle())) {
                                skippedTitles.add(existingJob.getTitle());
                                isNew = 0;
                            }
                        }
                        if (isNew != 0) {
                            MainActivity.this.getRepository().getJobRepository().saveJob(newJob);
                        }
                    }
                    // The skipped titles are only known once the user has confirmed.
                    if (!skippedTitles.isEmpty()) {
                        StringBuilder skippedBuilder = new StringBuilder();
                        Iterator iterator = skippedTitles.iterator();
                        while (iterator.hasNext()) {
                            skippedBuilder.append((String) iterator.next() + "\n");
                        }
                        ConfirmCheckDialogFragment.newTextYesInstance("Contacts", "The following contacts have been skipped? \n\n" + skippedBuilder.toString(), "ok")
                                .show(getSupportFragmentManager(), "asdf");
                    }
                    // Reloads the tree of any shown category list so the newly saved entries
                    // appear.
                    MainActivity.this.refreshCategoryList();
                }

                @Override
                public void onNo() {}
            };
        }
    }

    /**
     * Decides whether the category import item launches that app or opens its store page.
     */
    private boolean isPackageInstalled(String packageName, Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Only whether the lookup throws matters.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Always returns true; exportCosts passes this value to the spreadsheet exporter.
     */
    private boolean isFullVersion() {
        return true;
    }

    /**
     * Writes one spreadsheet per record into a zip: the record's OBD logs are attached to it, the
     * exporter writes into a memory buffer, and the buffer's bytes become an entry named by
     * uniqueEntryName plus .xls. Any exception, from one record or from the stream, is printed and
     * ends the loop for the remaining records.
     */
    private void exportObd(File file, List list) {
        try {
            FileOutputStream fileStream = new FileOutputStream(file);
            ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(fileStream));
            ArrayList usedNames = new ArrayList<>();
            for (ITimeRecord record : (List<ITimeRecord>) list) {
                String name = uniqueEntryName(usedNames, record);
                // setObdData changes the record objects themselves, which are the same objects the
                // other export formats receive.
                record.setObdData(getRepository().getOdbLogRepository().findRelatedRecords(record));
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                new excel.ObdExcelExporter().write(buffer, record, unitFormatter);
                buffer.flush();
                // putNextEntry, write and closeEntry must run in this order for each record, since
                // a zip stream writes one entry at a time.
                zipStream.putNextEntry(new ZipEntry(name + ".xls"));
                zipStream.write(buffer.toByteArray());
                zipStream.closeEntry();
            }
            zipStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a file whose name has a stored hash, as written after each PDF export, goes on to
     * DocumentUploader.submitDocument; any other file gets an error dialog and nothing more. The
     * uploader gets a hash store backed by the summary repository for reading and updating hashes.
     */
    private void verifyDocument(File file) {
        if (getRepository().getSummaryRepository().findFileHash(file.getName()) == null) {
            ConfirmCheckDialogFragment.newTextYesInstance("Error", "This document is not created by TripTracker", "ok").show(getSupportFragmentManager(), "YesNoDialogFragment");
            return;
        }
        app.trip.report.DocumentUploader verifier = new app.trip.report.DocumentUploader(this, progressDialog, getSupportFragmentManager());
        verifier.reportWriter = new app.trip.report.DocumentUploader.HashStore() {
            @Override
            public void storeHash(String fileName, byte[] hashBytes) {
                FileHash hash = new FileHash();
                hash.setHash(hashBytes);
                hash.setFileName(fileName);
                MainActivity.this.getRepository().getSummaryRepository().updateFileHash(hash);
            }

            @Override
            public app.trip.report.DocumentUploader.StoredHash findHash(String fileName) {
                return MainActivity.this.getRepository().getSummaryRepository().findFileHash(fileName);
            }
        };
        verifier.submitDocument(file);
    }

    /**
     * Does nothing; the trip controller listener calls it on every trip event.
     */
    private void updateTrackingViews() {}

    /**
     * Makes each shown item list reload after a cost category is added, changed or deleted.
     */
    private void refreshCostCategoryDialogs() {
        for (Fragment fragment : (List<Fragment>) getSupportFragmentManager().getFragments()) {
            if (fragment instanceof app.ui2.ItemListFragment) {
                ((app.ui2.ItemListFragment) fragment).refreshItems();
            }
        }
    }

    /**
     * Does nothing; the trip controller listener calls it on every trip event.
     */
    private void updateWidgets() {}

    /**
     * Removes every fragment of the five content types, pagers and their pages alike, each in its
     * own transaction, and nulls the matching fields, so the next show method adds into an empty
     * container and onPrepareOptionsMenu sees only the new view. commit only schedules the
     * removals, and the show method's add is queued after them. Filter panes are not removed here;
     * each show method replaces the filter pane.
     */
    private void removeContentFragments() {
        for (Fragment fragment : (List<Fragment>) findFragments(refuel.ui.RefuelPagerFragment.class)) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        for (Fragment fragment : (List<Fragment>) findFragments(refuel.ui.RefuelListFragment.class)) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        refuelPagerFragment = null;
        for (Fragment fragment : (List<Fragment>) findFragments(app.stopwatch.StopwatchFragment2.class)) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        for (Fragment fragment : (List<Fragment>) findFragments(app.stopwatch.StopwatchFragment.class)) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        stopwatchPagerFragment = null;
        for (Fragment fragment : (List<Fragment>) findFragments(app.logbook.ui2.LogbookPagerFragment.class)) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        for (Fragment fragment : (List<Fragment>) findFragments(app.logbook.ui2.LogbookListFragment.class)) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        logbookPagerFragment = null;
        for (Fragment fragment : (List<Fragment>) findFragments(app.ui.CategoryListFragment.class)) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        categoryListFragment = null;
        for (Fragment fragment : (List<Fragment>) findFragments(journeys.JourneyListFragment.class)) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        journeyListFragment = null;
    }

    /**
     * Each show method follows one order: clear the content, add the new content fragment to
     * nav_host_fragment, replace the filter pane, and invalidate the options menu so
     * onPrepareOptionsMenu hides items for the new field.
     */
    private void showCategories() {
        setToolbarTitle(getResources().getString(com.dravavik.freelogbook.R.string.categories));
        setToolbarSubtitle(null);
        removeContentFragments();
        categoryListFragment = new app.ui.CategoryListFragment();
        getSupportFragmentManager().beginTransaction().add(com.dravavik.freelogbook.R.id.nav_host_fragment, categoryListFragment).commit();
        categoryFilterFragment = new categorylist.CategoryFilterFragment();
        getSupportFragmentManager().beginTransaction().replace(com.dravavik.freelogbook.R.id.filter_fragment, categoryFilterFragment).commit();
        invalidateOptionsMenu();
    }

    /**
     * Without the journeys feature only the upsell is shown and the current view stays as it is.
     */
    private void showJourneys() {
        if (!((features.FeatureFlags) getApplication()).isJourneysEnabled()) {
            billing.showJourneysUpsell();
            return;
        }
        setToolbarTitle(getResources().getString(com.dravavik.freelogbook.R.string.journeys));
        setToolbarSubtitle(null);
        removeContentFragments();
        journeyListFragment = new journeys.JourneyListFragment();
        getSupportFragmentManager().beginTransaction().add(com.dravavik.freelogbook.R.id.nav_host_fragment, journeyListFragment).commit();
        journeyFilterFragment = new journeys.JourneyFilterFragment();
        getSupportFragmentManager().beginTransaction().replace(com.dravavik.freelogbook.R.id.filter_fragment, journeyFilterFragment).commit();
        invalidateOptionsMenu();
    }

    /**
     * Unlike categories and journeys, the logbook, refuel and stopwatch views leave the toolbar
     * title and subtitle as they are.
     */
    private void showLogbook() {
        removeContentFragments();
        logbookPagerFragment = new app.logbook.ui2.LogbookPagerFragment();
        getSupportFragmentManager().beginTransaction().add(com.dravavik.freelogbook.R.id.nav_host_fragment, logbookPagerFragment).commit();
        logbookFilterFragment = new app.logbook.ui2.TripFilterFragment();
        getSupportFragmentManager().beginTransaction().replace(com.dravavik.freelogbook.R.id.filter_fragment, logbookFilterFragment).commit();
        invalidateOptionsMenu();
    }

    private void showRefuels() {
        removeContentFragments();
        refuelPagerFragment = new refuel.ui.RefuelPagerFragment();
        getSupportFragmentManager().beginTransaction().add(com.dravavik.freelogbook.R.id.nav_host_fragment, refuelPagerFragment).commit();
        refuelFilterFragment = new refuel.ui.FilterFragment();
        getSupportFragmentManager().beginTransaction().replace(com.dravavik.freelogbook.R.id.filter_fragment, refuelFilterFragment).commit();
        invalidateOptionsMenu();
    }

    /**
     * getAccentColor returns a color resource id, which getColor resolves before it is set;
     * Window.setStatusBarColor exists from API 21, hence the check.
     */
    private void applyStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(app.theme.AppTheme.getInstance(this).getAccentColor().intValue()));
        }
    }

    private void showStopwatch() {
        removeContentFragments();
        stopwatchPagerFragment = new app.stopwatch.StopwatchFragment2();
        getSupportFragmentManager().beginTransaction().add(com.dravavik.freelogbook.R.id.nav_host_fragment, stopwatchPagerFragment).commit();
        stopwatchFilterFragment = new app.stopwatch.StopwatchFilterFragment();
        getSupportFragmentManager().beginTransaction().replace(com.dravavik.freelogbook.R.id.filter_fragment, stopwatchFilterFragment).commit();
        invalidateOptionsMenu();
    }

    /**
     * Empty hook that onCreate runs right after super.onCreate.
     */
    private void beforeCreate() {}

    // Remembers the last five tabs for back navigation
    private void pushNavigation(int tab) {
        // The new tab goes on top; beyond five entries the oldest, at the bottom, is dropped.
        // Example: history 0,1,2,3,4 plus tab 2 gives 1,2,3,4,2.
        navigationHistory.add(tab);
        if (navigationHistory.size() > 5) {
            navigationHistory.removeElementAt(0);
        }
    }

    /**
     * Same lookup as isPackageInstalled; flag 1 is the value of PackageManager.GET_ACTIVITIES.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, 1);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Skips when an IntroDialog is already attached, since onResumeFragments calls this on every
     * resume until the licence is accepted.
     */
    private void showIntroIfNeeded() {
        List fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : (List<Fragment>) fragments) {
                if (fragment instanceof exportdialogs.IntroDialog) {
                    return;
                }
            }
        }
        exportdialogs.IntroDialog.newInstance().show(getSupportFragmentManager(), "");
    }

    /**
     * From API 29 background location is requested together with fine and coarse location; from 16
     * to 28 only fine and coarse; below 16 nothing is requested. Answers arrive in
     * onRequestPermissionsResult with code 665.
     */
    private void requestLocationPermissions() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 29) {
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION",
                    "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 665);
        } else if (sdk >= 16) {
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"},
                    665);
        }
    }

    /**
     * The free build warns when the pro package is installed and the pro build warns when the free
     * package is installed. Both dialogs share one suppression setting, which confirming stores as
     * the state of the dialog's check box.
     */
    private void warnIfOtherVersionInstalled() {
        if (!app.LogbookApplication.proVersion && isAppInstalled("com.dravavik.logbook") && !AppSettings.isOtherVersionDialogSuppressed(getContext())) {
            ConfirmCheckDialogFragment dialog = ConfirmCheckDialogFragment.newResYesInstance(com.dravavik.freelogbook.R.string.warning,
                    com.dravavik.freelogbook.R.string.pro_version_also_installed,
                    com.dravavik.freelogbook.R.string.bt_Ok);
            dialog.setCheckListener(new ConfirmCheckDialogFragment.ConfirmCheckListener() {
                @Override
                public void onYes(boolean checked) {
                    AppSettings.setOtherVersionDialogSuppressed(MainActivity.this.getContext(), checked);
                }

                @Override
                public void onNo(boolean checked) {}
            });
            dialog.show(getSupportFragmentManager(), "ProAlsoInstalledInfoDialogFragment");
        }
        if (app.LogbookApplication.proVersion && isAppInstalled("com.dravavik.freelogbook") && !AppSettings.isOtherVersionDialogSuppressed(getContext())) {
            ConfirmCheckDialogFragment dialog = ConfirmCheckDialogFragment.newResYesInstance(com.dravavik.freelogbook.R.string.warning,
                    com.dravavik.freelogbook.R.string.free_version_also_installed,
                    com.dravavik.freelogbook.R.string.bt_Ok);
            dialog.setCheckListener(new ConfirmCheckDialogFragment.ConfirmCheckListener() {
                @Override
                public void onYes(boolean checked) {
                    AppSettings.setOtherVersionDialogSuppressed(MainActivity.this.getContext(), checked);
                }

                @Override
                public void onNo(boolean checked) {}
            });
            dialog.show(getSupportFragmentManager(), "FreeAlsoInstalledInfoDialogFragment");
        }
    }

    /**
     * Shows the logbook_info text in a plain info dialog.
     */
    private void showLogbookInfo() {
        ConfirmDialog.newInstanceFromText("Info", getString(com.dravavik.freelogbook.R.string.logbook_info)).show(getSupportFragmentManager(), "Udate notes");
    }

    /**
     * Builds DDMMYYYY_HHMM with day, month, hour and minute padded to two digits and the year
     * unpadded. Example: day 5, month 3, hour 8, minute 7 gives 0503, then the year, then _0807.
     * The builder itself is returned, so callers call toString.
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
     * Writes a report on the given records to Documents/<fileName>.pdf on a background thread,
     * stores the PDF's hash and opens it. With completeHistory, each record's history is gathered
     * by primary key and RelatedTripReportBuilder is used instead of the plain builder.
     */
    private void exportPdf(app.route.ExportOptions options, List records, app.adapter.Period2 period) {
        File dir = StorageDirs.getStorageDir("Documents", this);
        // Null when the storage directory is not available; the user gets the not-mounted dialog
        // and nothing is written.
        if (dir == null) {
            ConfirmCheckDialogFragment.newResYesInstance(com.dravavik.freelogbook.R.string.external_storage_not_mounted_title,
                    com.dravavik.freelogbook.R.string.external_storage_not_mounted_message,
                    com.dravavik.freelogbook.R.string.bt_Ok).show(getSupportFragmentManager(), "YesNoDialogFragment");
            return;
        }
        File pdfFile = new File(dir, options.fileName + ".pdf");
        new AsyncTask() {
            // Records without a type are always dropped. Business, private, ToOffice and FromOffice
            // records are kept only while their option is on (includeToWork and includeFromWork for
            // the two commute types). Any other type is always kept.
            private List filterByType(List list, app.route.ExportOptions exportOptions) {
                List filtered = new ArrayList<>();
                for (ITimeRecord record : (List<ITimeRecord>) list) {
                    if (record.getRecordType() != null
                            && (record.getRecordType().getCode() != RecordType.Bussiness.getCode() || exportOptions.includeBusiness)
                            && (record.getRecordType().getCode() != RecordType.Private.getCode() || exportOptions.includePrivate)
                            && (record.getRecordType().getCode() != RecordType.ToOffice.getCode() || exportOptions.includeToWork)
                            && (record.getRecordType().getCode() != RecordType.FromOffice.getCode() || exportOptions.includeFromWork)) {
                        filtered.add(record);
                    }
                }
                return filtered;
            }

            // Dismisses the progress, stores the hash that verifyDocument later looks up, and
            // opens the PDF without checking the resumed flag.
            protected void onExported(Void result) {
                MainActivity.this.progressDialog.dismiss();
                try {
                    if (false) {
                        throw (UnsupportedEncodingException) null;
                    }
                    FileHash hash = new FileHash();
                    hash.setHash(app.trip.report.DocumentUploader.hashFile(pdfFile));
                    hash.setFileName(pdfFile.getName());
                    MainActivity.this.getRepository().getSummaryRepository().updateFileHash(hash);
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                FileOpener.openPdf(pdfFile, MainActivity.this.getContext());
            }

            protected Void exportInBackground(Void... params) {
                TripReportBuilder report;
                if (options.completeHistory) {
                    // Histories are collected for every record passed in, including records
                    // filterByType drops below.
                    Map histories = new HashMap<>();
                    for (ITimeRecord record : (List<ITimeRecord>) records) {
                        histories.put(record.getPrimeKey(), record.getHistory());
                    }
                    report = new app.trip.report.RelatedTripReportBuilder(MainActivity.this.unitFormatter, MainActivity.this.getContext(), pdfFile, period,
                            options.periodStart, options, filterByType(records, options), histories);
                } else {
                    report = new TripReportBuilder(MainActivity.this.unitFormatter, MainActivity.this.getContext(), pdfFile, period,
                            options.periodStart, options, filterByType(records, options));
                }
                // printChart has to be copied into the report data before build so the builder can
                // use it as the simple layout flag.
                report.getData().simpleLayout = options.printChart;
                report.build();
                new app.trip.report.ReportWriter(report.getData()).generate();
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
                MainActivity.this.progressDialog.show(MainActivity.this.getSupportFragmentManager(), "my_progressbar");
            }
        }.execute(new Void[0]);
    }

    /**
     * Writes the German-format XML and CSV files from the same record list.
     */
    private void exportWiso(File xmlFile, List list, File csvFile) {
        new app.export.XmlExporter(xmlFile, unitFormatter).writeXml(list);
        new app.export.CsvExporter2(csvFile, unitFormatter, this).writeCsv(list);
    }

    /**
     * Does nothing; onResumeFragments calls it when the licence is accepted but always-on tracking
     * is not enabled.
     */
    private void onTrackingSetupMissing(boolean show) {}

    /**
     * Writes one KML file per record into a zip: the record's stored waypoints are attached to it,
     * KmlExporter renders them, and the text becomes an entry named by uniqueEntryName plus .kml.
     * Any exception is printed and ends the loop for the remaining records.
     */
    private void exportKml(File file, List list) {
        try {
            FileOutputStream fileStream = new FileOutputStream(file);
            ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(fileStream));
            ArrayList usedNames = new ArrayList<>();
            for (ITimeRecord record : (List<ITimeRecord>) list) {
                String name = uniqueEntryName(usedNames, record);
                app.export.KmlExporter kmlExporter = new app.export.KmlExporter();
                record.setWayPoints(getRepository().getTimeWayRepository().findWays(record));
                StringWriter writer = kmlExporter.buildKml(record);
                zipStream.putNextEntry(new ZipEntry(name + ".kml"));
                // getBytes without a charset uses the platform default, which is UTF-8 on Android.
                zipStream.write(writer.toString().getBytes());
                zipStream.closeEntry();
            }
            zipStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Groups records by car the same way as exportExcel; the CSV exporter also gets the filter's
     * title and description.
     */
    private void exportCsv(List list, File file, DateFilter filter) {
        app.export.CsvExporter exporter = new app.export.CsvExporter(this, filter.title, filter.description);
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
        Iterator iterator = getSupportFragmentManager().getFragments().iterator();
        refuel.ui.FilterFragment filterFragment;
        // Takes the first refuel FilterFragment among the attached fragments, or null when none is
        // attached.
        while (true) {
            if (!iterator.hasNext()) {
                filterFragment = null;
                break;
            }
            Fragment fragment = (Fragment) iterator.next();
            if (fragment instanceof refuel.ui.FilterFragment) {
                filterFragment = (refuel.ui.FilterFragment) fragment;
                break;
            }
        }
        LocalDateTime start = refuelPagerFragment.getPageDate(page);
        Float totalCost = 0.0F;
        boolean descending = false;
        List entries;
        if (filterFragment != null) {
            // Spinner position 0, 1 or 2 becomes period 1, 2 or 3, meaning a week, a month or a
            // year; any other period leaves end equal to start. Example: position 1 gives period 2
            // and end one month after start.
            int period = filterFragment.swipeSpinner.getSelectedItemPosition() + 1;
            LocalDateTime end = period != 1 ? period != 2 ? period != 3 ? start : start.plusYears(1) : start.plusMonths(1)
                    : start.plusWeeks(1);
            // Sort position 0 keeps ascending order; any other position sorts descending.
            if (filterFragment.sortSpinner.getSelectedItemPosition() != 0) {
                descending = true;
            }
            // This DateFilter only carries values: includedDays receives the chosen category ids
            // and excludedDays holds car ids, which stays empty here.
            DateFilter filter = new DateFilter();
            filter.startDate = start.toLocalDate();
            filter.endDate = end.toLocalDate();
            filter.excludedDays = new HashSet<>();
            List refuels;
            List expenses;
            if (filterFragment.carSpinner.getSelectedItemPosition() > 0) {
                car.Car2 selectedCar = (car.Car2) filterFragment.carSpinner.getSelectedItem();
                // The queries get the day before the period's end date; example: a week starting
                // on day 1 ends on day 8, so days 1 to 7 are queried.
                refuels = getRepository().getTimeDao().findBetweenFor(filter.startDate, filter.endDate.minusDays(1), selectedCar.getPrimeKey());
                expenses = getRepository().getItemDao().findBetweenFor(filter.startDate, filter.endDate.minusDays(1), selectedCar.getPrimeKey());
            } else {
                refuels = getRepository().getTimeDao().findBetween(filter.startDate, filter.endDate.minusDays(1));
                expenses = getRepository().getItemDao().findBetween(filter.startDate, filter.endDate.minusDays(1));
            }
            // The category chooser keeps the selected category ids as the tag of its edit field; a
            // null tag means no category filter.
            if (filterFragment.categoryEdit.getTag() != null) {
                filter.includedDays = (Set) filterFragment.categoryEdit.getTag();
            }
            entries = new ArrayList<>(refuels.size() + expenses.size());
            Iterator refuelIterator = refuels.iterator();
            while (refuelIterator.hasNext()) {
                app.data2.Expense2 entry = (app.data2.FuelExpense) refuelIterator.next();
                // A refuel without a category is kept even while a category filter is set.
                if (entry.getCategoryId() != null) {
                    Set categoryIds = filter.includedDays;
                    if (categoryIds != null && !categoryIds.contains(entry.getCategoryId())) {
                        continue;
                    }
                }
                // Costs are summed as Float; an entry with no cost is still listed but adds
                // nothing.
                if (entry.getCost() != null) {
                    totalCost = totalCost + entry.getCost();
                }
                entries.add(entry);
            }
            Iterator expenseIterator = expenses.iterator();
            while (expenseIterator.hasNext()) {
                app.data2.Expense2 entry = (app.data2.Expense) expenseIterator.next();
                Set categoryIds = filter.includedDays;
                // filter.excludedDays was just created empty, so the car condition never skips an
                // expense on this path.
                if (categoryIds != null && !categoryIds.contains(entry.getCategoryId())
                        || entry.getCarId() != null && filter.excludedDays.contains(entry.getCarId())) {
                    continue;
                }
                if (entry.getCost() != null) {
                    totalCost = totalCost + entry.getCost();
                }
                entries.add(entry);
            }
            // The comparator flag is true for ascending order, as the path without a filter pane
            // passes true.
            Collections.sort(entries, new app.sort.TimeComparator(!descending));
        } else {
            // Without a filter pane the page spans one week, is not filtered and is sorted
            // ascending.
            LocalDateTime end = start.plusWeeks(1);
            DateFilter filter = new DateFilter();
            filter.startDate = start.toLocalDate();
            filter.endDate = end.toLocalDate();
            List refuels = getRepository().getTimeDao().findBetween(filter.startDate, filter.endDate.minusDays(1));
            List expenses = getRepository().getItemDao().findBetween(filter.startDate, filter.endDate.minusDays(1));
            entries = new ArrayList<>(refuels.size() + expenses.size());
            Iterator refuelIterator = refuels.iterator();
            while (refuelIterator.hasNext()) {
                app.data2.Expense2 entry = (app.data2.FuelExpense) refuelIterator.next();
                if (entry.getCost() != null) {
                    totalCost = totalCost + entry.getCost();
                }
                entries.add(entry);
            }
            Iterator expenseIterator = expenses.iterator();
            while (expenseIterator.hasNext()) {
                app.data2.Expense2 entry = (app.data2.Expense) expenseIterator.next();
                if (entry.getCost() != null) {
                    totalCost = totalCost + entry.getCost();
                }
                entries.add(entry);
            }
            Collections.sort(entries, new app.sort.TimeComparator(true));
        }
        List categoryList = getRepository().getNoteDao().findAll();
        Map categoriesById = new HashMap<>();
        for (app.data2.ListItem category : (List<app.data2.ListItem>) categoryList) {
            categoriesById.put(category.getPrimeKey(), category);
        }
        // The refuel pseudo-category is read by FACKE_CATEGORY_ID and put into the map even when
        // the lookup returns null, so refuel entries resolve their category under that key.
        app.data2.ListItem refuelCategory = getRepository().getNoteDao().findByKey(com.dravavik.logbook.entities.Refuel.FACKE_CATEGORY_ID);
        categoriesById.put(com.dravavik.logbook.entities.Refuel.FACKE_CATEGORY_ID, refuelCategory);
        // getSettings().listAll() returns the cars, the same source getCars uses.
        List carList = getRepository().getSettings().listAll();
        Map carsById = new HashMap<>();
        for (car.Car2 car : (List<car.Car2>) carList) {
            carsById.put(car.getPrimeKey(), car);
        }
        data.RefuelPageData pageData = new data.RefuelPageData();
        pageData.entries = entries;
        pageData.cars = carsById;
        pageData.categories = categoriesById;
        pageData.totalCost = totalCost;
        return pageData;
    }

    /**
     * Shows the trial-expired prompt and returns false only when the app is not unlimited and no
     * trial is active; otherwise returns true.
     */
    public boolean checkTrial() {
        if (!((features.FeatureFlags) getApplication()).isUnlimited() && !TrialCheck.isActive(getContext())) {
            billing.showTrialExpired();
            return false;
        }
        return true;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        try {
            if (!AppPreferences.isTripLicenceAccepted(this)) {
                showIntroIfNeeded();
            } else if (!AppPreferences.isAlwaysEnabled(this)) {
                onTrackingSetupMissing(true);
            }
            warnIfOtherVersionInstalled();
            if (!AppSettings.isPowerSaveIgnored(getContext())) {
                PowerManager powerManager = (PowerManager) getSystemService("power");
                // PowerManager.isPowerSaveMode exists from API 21, hence the version check before
                // it.
                if (Build.VERSION.SDK_INT >= 21 && powerManager.isPowerSaveMode()) {
                    MessageDialog dialog = MessageDialog.newInstance(com.dravavik.freelogbook.R.string.warning,
                            com.dravavik.freelogbook.R.string.warn_about_power_save_mode);
                    dialog.listener = new MessageDialog.MessageListener() {
                        @Override
                        public void onConfirm(boolean checked) {
                            // The dialog's check box decides whether the power-save warning stays
                            // suppressed on later resumes.
                            AppSettings.setPowerSaveIgnored(MainActivity.this.getContext(), checked);
                        }
                    };
                    dialog.show(getSupportFragmentManager(), "InformWithCheckDialogFragment");
                }
            }
            if (AppPreferences.isNotAllPermissionsGrantedForBackgroundTracking(this)) {
                // The flag is cleared before the dialog is shown, so the prompt appears once for
                // each time the flag is set.
                AppPreferences.setNotAllPermissionsGrantedForBackgroundTracking(this, false);
                ConfirmCheckDialogFragment dialog = ConfirmCheckDialogFragment.newResInstance(com.dravavik.freelogbook.R.string.warning,
                        com.dravavik.freelogbook.R.string.missiong_permission_for_stopwatch,
                        com.dravavik.freelogbook.R.string.dialog_yes, com.dravavik.freelogbook.R.string.no);
                dialog.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                    @Override
                    public void onYes() {
                        // On yes the same permissions as requestLocationPermissions are requested,
                        // with background location listed last here.
                        int sdk = Build.VERSION.SDK_INT;
                        if (sdk >= 29) {
                            androidx.core.app.ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{"android.permission.ACCESS_FINE_LOCATION",
                                    "android.permission.ACCESS_COARSE_LOCATION",
                                    "android.permission.ACCESS_BACKGROUND_LOCATION"}, 665);
                        } else if (sdk >= 16) {
                            androidx.core.app.ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{"android.permission.ACCESS_FINE_LOCATION",
                                    "android.permission.ACCESS_COARSE_LOCATION"}, 665);
                        }
                    }

                    @Override
                    public void onNo() {}
                };
                dialog.show(getSupportFragmentManager(), "BackgroundPermissionInfo");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The application decides which start screen checkAccount opens.
     */
    protected Intent getStartIntent() {
        return ((features.FeatureFlags) getApplication()).getStartIntent();
    }

    @Override
    public boolean isRecording() {
        // Delegates to the trip controller that onCreate creates.
        return tripController.isRecording();
    }

    public repository.DataAccess getRepository() {
        // The data-access session belongs to the application object, so it outlives this activity
        // and is shared with its other screens.
        return ((app.LogbookApplication) getApplication()).getSession();
    }

    @Override
    public void refreshLogbook() {
        for (Fragment fragment : (List<Fragment>) getSupportFragmentManager().getFragments()) {
            if (fragment instanceof app.logbook.ui2.LogbookPagerFragment) {
                ((app.logbook.ui2.LogbookPagerFragment) fragment).reloadSettings();
            }
        }
    }

    /**
     * Refreshable host of the logbook dialogs (gaps, fix missing data): passes the refresh on to
     * the refreshable fragments, as BaseTripActivity does, and reloads the logbook.
     */
    @Override
    public void refreshChildFragments() {
        for (Fragment fragment : (List<Fragment>) getSupportFragmentManager().getFragments()) {
            if (fragment instanceof app.refresh.Refreshable) {
                ((app.refresh.Refreshable) fragment).refreshChildFragments();
            }
        }
        refreshLogbook();
    }

    /**
     * Keeps the entries of getSupportFragmentManager().getFragments() that are instances of type, subclasses included.
     */
    public List findFragments(Class type) {
        List fragments = new ArrayList<>();
        for (Fragment fragment : (List<Fragment>) getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                fragments.add(fragment);
            }
        }
        return fragments;
    }

    @Override
    public void onJourneyClicked(app.data2.Schedule journey) {
        Intent intent = new Intent(this, JourneyDetailActivity.class);
        intent.putExtra("JOURNEY_ID", journey.getPrimeKey());
        startActivity(intent);
    }

    @Override
    public void onUserClicked(car.CarSummary user) {
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("primeKey", user.getPrimeKey());
        startActivity(intent);
    }

    @Override
    public boolean isTrackingAllowed() {
        return true;
    }

    @Override
    public void onCategoryAdded(app.data2.ListItem category) {
        refreshCostCategoryDialogs();
    }

    @Override
    public void onAddUser() {
        // Starts the user screen without a primeKey extra, unlike onUserClicked.
        startActivity(new Intent(this, UserActivity.class));
    }

    protected boolean checkAccount() {
        // Without a chosen theme, the start screen opens with this activity's class and package, so
        // it can return here, and this activity finishes. If starting it fails, the code falls
        // through to applying the theme and returns false.
        if (AppSettings.getAppTheme(this) == null) {
            try {
                Intent intent = getStartIntent();
                intent.putExtra("ACTIVITY", getClass().getName());
                intent.putExtra("PACKAGE", getApplicationContext().getPackageName());
                startActivity(intent);
                finish();
                return true;
            } catch (Exception e) {}
        }
        // onCreate calls checkAccount before setContentView, so the theme applied here is in place
        // when the layout is inflated.
        app.theme.AppTheme.applyTheme(this);
        return false;
    }

    @Override
    public void onCategoryChanged(app.data2.ListItem category) {
        refreshCostCategoryDialogs();
    }

    /**
     * Makes each shown category list rebuild its tree, for example after contacts are imported.
     */
    public void refreshCategoryList() {
        for (Fragment fragment : (List<Fragment>) getSupportFragmentManager().getFragments()) {
            if (fragment instanceof app.ui.CategoryListFragment) {
                ((app.ui.CategoryListFragment) fragment).reloadTree();
            }
        }
    }

    /**
     * Makes each shown journey list reload its entries.
     */
    public void refreshJourneys() {
        for (Fragment fragment : (List<Fragment>) getSupportFragmentManager().getFragments()) {
            if (fragment instanceof journeys.JourneyListFragment) {
                ((journeys.JourneyListFragment) fragment).refresh();
            }
        }
    }

    /**
     * Makes each refuel pager reload through changePeriod.
     */
    public void refreshRefuels() {
        for (Fragment fragment : (List<Fragment>) getSupportFragmentManager().getFragments()) {
            if (fragment instanceof refuel.ui.RefuelPagerFragment) {
                ((refuel.ui.RefuelPagerFragment) fragment).changePeriod();
            }
        }
    }

    @Override
    public void onDeleteCategory(app.data2.ListItem category) {
        ConfirmCheckDialogFragment dialog = ConfirmCheckDialogFragment.newResInstance(com.dravavik.freelogbook.R.string.warning,
                com.dravavik.freelogbook.R.string.dialogDelete_message, com.dravavik.freelogbook.R.string.bt_Ok,
                com.dravavik.freelogbook.R.string.bt_Cancel);
        dialog.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
            @Override
            public void onYes() {
                MainActivity.this.getRepository().getNoteDao().delete(category);
                for (Fragment fragment : (List<Fragment>) MainActivity.this.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof app.base.ItemActionListener) {
                        ((app.base.ItemActionListener) fragment).onItemRemoved(category);
                    }
                }
            }

            @Override
            public void onNo() {}
        };
        dialog.show(getSupportFragmentManager(), "YesNoDialogFragment");
    }

    @Override
    public void onAddCategory() {
        // Opens the item editor without a key, which creates a new category; onEditCategory passes
        // the category's key instead.
        app.ui2.EditItemFragment.newInstance().show(getSupportFragmentManager(), "CategoryDialogFragment");
    }

    /**
     * Sets the take-photo item's visibility directly and then invalidates the menu, which makes
     * onPrepareOptionsMenu set that item's visibility again from the current record. Before the
     * menu exists, as in onCreate, only the invalidate has an effect.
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
        return getRepository().getSettings().listAll();
    }

    @Override
    public void onCarClicked(car.Car2 car) {
        // The car screen receives the car's primary key as the primeKey extra; onAddCar starts it
        // without one.
        Intent intent = new Intent(this, CarActivity.class);
        intent.putExtra("primeKey", car.getPrimeKey());
        startActivity(intent);
    }

    /**
     * The home button in the toolbar is what the drawer toggle built in onCreate uses to open the
     * drawer.
     */
    protected void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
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
        // Delegates to the trip controller, whose listener then refreshes the logbook.
        tripController.toggleRecording();
    }

    @Override
    public void onCategoryDeleted(app.data2.ListItem category) {
        refreshCostCategoryDialogs();
    }

    public void setToolbarSubtitle(String subtitle) {
        toolbar.setSubtitle(subtitle);
    }

    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    @Override
    public void onEditCategory(app.data2.ListItem category) {
        // Opens the item editor for this category's key, the same dialog tag onAddCategory uses.
        app.ui2.EditItemFragment.newInstanceForKey(category.getPrimeKey()).show(getSupportFragmentManager(), "CategoryDialogFragment");
    }

    public void showCalendar() {
        startActivity(new Intent(this, CalendarActivity.class));
    }

    @Override
    public List getUsers() {
        // Users come from getSettingsRepository().getAll(), a different source than the cars in
        // getCars.
        return getRepository().getSettingsRepository().getAll();
    }

    public void showCarList() {
        lists.CarListDialog.newInstance().show(getSupportFragmentManager(), "tag");
    }

    @Override
    public app.tracking3.TripTracker getSpeedData() {
        ITimeRecord record = getRepository().getImageRepository().getCurrentRecord();
        // The tracker is created with the country name of the current locale, in English.
        String displayCountry = getResources().getConfiguration().locale.getDisplayCountry(java.util.Locale.ENGLISH);
        app.tracking3.TripTracker chartData = new app.tracking3.TripTracker(displayCountry);
        if (record == null) {
            return chartData;
        }
        try {
            record.setObdData(getRepository().getOdbLogRepository().findRelatedRecords(record));
            if (record.getObdData() != null && !record.getObdData().isEmpty()) {
                chartData.loadLogs(getRepository().getOdbLogRepository().findRelatedRecords(record));
            } else {
                record.setWayPoints(getRepository().getTimeWayRepository().findWays(record));
                if (record.getWayPoints() != null && !record.getWayPoints().isEmpty()) {
                    for (TimeWay way : record.getWayPoints()) {
                        // Waypoints without a speed are skipped, so they add no sample to the
                        // chart.
                        if (way.getSpeed() != null) {
                            chartData.addSample(way.getSpeed() * chartData.units.getSpeedFactor(), way.getTime(), way.getLatitude(), way.getLongitude());
                        }
                    }
                }
            }
            // markGaps runs after either source has been loaded, before the data is returned.
            chartData.markGaps();
        } catch (Exception e) {}
        return chartData;
    }

    /**
     * Lists the PDFs in Documents. A sign request first shows a certificate info dialog until that
     * dialog has been confirmed with its box checked; both answers then go on to verifyDocument.
     */
    public void showDocuments() {
        app.export.dialogs.PdfListFragment documentList = app.export.dialogs.PdfListFragment.newInstance("Documents", com.dravavik.freelogbook.R.string.pdf_list_popup_title,
                com.dravavik.freelogbook.R.string.pdf_list_popup_nofiles, true);
        documentList.actionListener = new app.export.dialogs.PdfListFragment.DocumentActionListener() {
            @Override
            public void onSignRequested(File file) {
                if (!AppSettings.isCertInfoRead(MainActivity.this.getContext())) {
                    String title = MainActivity.this.getString(com.dravavik.freelogbook.R.string.info);
                    String message = MainActivity.this.getString(com.dravavik.freelogbook.R.string.Sign_cert_info);
                    String url = MainActivity.this.getString(com.dravavik.freelogbook.R.string.signature_info_url);
                    ConfirmCheckDialogFragment dialog = ConfirmCheckDialogFragment.newHtmlInstance(title,
                            "<p>" + message.replace("**url**", "<br><a href=\"" + url + "\">" + url + "</a>")
                            + "</p>", MainActivity.this.getString(com.dravavik.freelogbook.R.string.bt_Ok));
                    dialog.setCheckListener(new ConfirmCheckDialogFragment.ConfirmCheckListener() {
                        @Override
                        public void onYes(boolean checked) {
                            AppSettings.setCertInfoRead(MainActivity.this.getContext(), checked);
                            MainActivity.this.verifyDocument(file);
                        }

                        @Override
                        public void onNo(boolean checked) {
                            MainActivity.this.verifyDocument(file);
                        }
                    });
                    dialog.show(MainActivity.this.getSupportFragmentManager(), "");
                    return;
                }
                MainActivity.this.verifyDocument(file);
            }

            @Override
            public void onDocumentDeleted(File file) {}
        };
        documentList.show(getSupportFragmentManager(), "DocumentListFragment");
    }

    @Override
    public app.trips.PeriodSummary getTrips(int page, boolean withDetails) {
        Iterator iterator = getSupportFragmentManager().getFragments().iterator();
        app.logbook.ui2.TripFilterFragment filterFragment;
        while (true) {
            if (!iterator.hasNext()) {
                filterFragment = null;
                break;
            }
            Fragment fragment = (Fragment) iterator.next();
            if (fragment instanceof app.logbook.ui2.TripFilterFragment) {
                filterFragment = (app.logbook.ui2.TripFilterFragment) fragment;
                break;
            }
        }
        LocalDateTime start = logbookPagerFragment.getDateAt(page);
        Duration duration = new Duration(0L);
        int distance = 0;
        boolean ascending = true;
        List records;
        if (filterFragment == null) {
            LocalDateTime end = start.plusWeeks(1);
            records = getRepository().getTimeRecordDao().findFiltered(start, end, null, null, null, Boolean.FALSE, withDetails);
        } else {
            // Same mapping as the refuel page: position 0, 1 or 2 means a week, a month or a year,
            // and any other value leaves end equal to start.
            int period = filterFragment.swipeTypeSpinner.getSelectedItemPosition() + 1;
            LocalDateTime end = period != 1 ? period != 2 ? period != 3 ? start : start.plusYears(1) : start.plusMonths(1)
                    : start.plusWeeks(1);
            // Here sort position 0 means descending, passed on as sortAscending false; the refuel
            // page treats position 0 as ascending.
            if (filterFragment.sortSpinner.getSelectedItemPosition() == 0) {
                ascending = false;
            }
            Long carId;
            Long userId;
            repository.TimeRecordDao recordDao;
            Boolean sortAscending;
            // Spinner position 0 stands for all cars or all drivers; the four branches differ only
            // in which of carId and userId they set.
            if (filterFragment.carSpinner.getSelectedItemPosition() > 0 && filterFragment.driverSpinner.getSelectedItemPosition() > 0) {
                car.Car2 selectedCar = (car.Car2) filterFragment.carSpinner.getSelectedItem();
                car.CarSummary selectedUser = (car.CarSummary) filterFragment.driverSpinner.getSelectedItem();
                recordDao = getRepository().getTimeRecordDao();
                carId = selectedCar.getPrimeKey();
                userId = selectedUser.getPrimeKey();
                sortAscending = ascending;
            } else if (filterFragment.carSpinner.getSelectedItemPosition() > 0) {
                car.Car2 selectedCar = (car.Car2) filterFragment.carSpinner.getSelectedItem();
                recordDao = getRepository().getTimeRecordDao();
                carId = selectedCar.getPrimeKey();
                sortAscending = ascending;
                userId = null;
            } else if (filterFragment.driverSpinner.getSelectedItemPosition() > 0) {
                car.CarSummary selectedUser = (car.CarSummary) filterFragment.driverSpinner.getSelectedItem();
                recordDao = getRepository().getTimeRecordDao();
                userId = selectedUser.getPrimeKey();
                sortAscending = ascending;
                carId = null;
            } else {
                recordDao = getRepository().getTimeRecordDao();
                sortAscending = ascending;
                carId = null;
                userId = null;
            }
            records = recordDao.findFiltered(start, end, carId, userId, null, sortAscending, withDetails);
            if (filterFragment.categoryEdit.getTag() != null) {
                Set categoryIds = (Set) filterFragment.categoryEdit.getTag();
                List filtered = new ArrayList<>();
                for (ITimeRecord record : (List<ITimeRecord>) records) {
                    // With a category filter set, records without a category are dropped as well.
                    if (record.getCategoryId() == null || !categoryIds.contains(record.getCategoryId())) {
                        continue;
                    }
                    filtered.add(record);
                }
                records = filtered;
            }
            for (ITimeRecord record : (List<ITimeRecord>) records) {
                if (record.getDistance() != null) {
                    // Each distance is truncated to int before it is added; example: 12.7 and 3.6
                    // add up to 15.
                    distance += record.getDistance().intValue();
                }
                // Gap records and records missing a start or end add no duration. Both times are
                // read as UTC, so the span is the plain wall-clock difference; example: 08:00 to
                // 09:30 adds 90 minutes.
                if (!record.getIsGab() && record.getStart() != null && record.getEnd() != null) {
                    DateTimeZone zone;
                    duration = duration.plus(new Duration(record.getStart().toDateTime(zone = DateTimeZone.UTC),
                            record.getEnd().toDateTime(zone)));
                }
            }
        }
        return new app.trips.PeriodSummary(records, distance, duration.toPeriod());
    }

    /**
     * Opens the user list dialog, whose clicks come back through onUserClicked and onAddUser.
     */
    public void showUserList() {
        lists.UserListDialog.newInstance().show(getSupportFragmentManager(), "UserListDialogFragment");
    }

    public void showHelp() {
        // The help screen gets the app name as its TITLE extra.
        Intent intent = new Intent(this, TripTrackerHelpActivity.class);
        intent.putExtra("TITLE", getString(com.dravavik.freelogbook.R.string.app_name));
        startActivity(intent);
    }

    /**
     * Runs two independent checks on every resume. On API 31 and up, if any car has an OBD device
     * or a Bluetooth trigger, the Bluetooth connect permission is requested or a toast reports it
     * is missing. Then, only while asking again is allowed, location permissions are explained in
     * a dialog and requested on yes.
     */
    protected void checkPermissions() {
        int usesBluetooth = 0;
        for (car.Car2 car : (List<car.Car2>) getRepository().getSettings().listAll()) {
            if (car.getObdDeviceInfo() != null) {
                usesBluetooth = 1;
            }
            if (car.getBtInfo() != null) {
                usesBluetooth = 1;
            }
        }
        if (usesBluetooth != 0 && Build.VERSION.SDK_INT >= 31
                && androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
            // The stored string is what onRequestPermissionsResult saved for BLUETOOTH_CONNECT:
            // null before any answer, so the request is made; "false" after a denial, so only the
            // toast is shown.
            String granted = AppPreferences.getBluetoothPermissionNotGranted(this);
            if (granted == null) {
                androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_CONNECT"}, 677);
            } else if (!Boolean.parseBoolean(granted)) {
                Toast.makeText(this,
                        "You are using either Bluetooth trigger or a Bluetootn OBDII Adapter but havent granted accessing Bluetooth",
                        Toast.LENGTH_SHORT).show();
            }
        }
        // Once the user has checked the box on a location prompt, this returns before any location
        // check.
        if (!AppPreferences.isAskForPermissionAgain(this)) {
            return;
        }
        int sdk = Build.VERSION.SDK_INT;
        ConfirmCheckDialogFragment dialog;
        ConfirmCheckDialogFragment.ConfirmCheckListener listener;
        // On API 30 and up background location is requested on its own: with fine and coarse
        // granted only background is asked for, otherwise fine and coarse are asked for first.
        if (sdk >= 30) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                dialog = ConfirmCheckDialogFragment.newHtmlInstance("Permissions",
                        "" + getResources()
                        .getString(com.dravavik.freelogbook.R.string.triptracker_permission_explanation), "Ok");
                // show only queues the dialog, so the listener assigned at the end of the method
                // is in place before the user can answer.
                dialog.show(getSupportFragmentManager(), "PermissionDialog");
                listener = new ConfirmCheckDialogFragment.ConfirmCheckListener() {
                    @Override
                    public void onYes(boolean checked) {
                        // A checked box means the user does not want to be asked again, so the
                        // negated value is stored.
                        AppPreferences.setAskForPermissionAgain(!checked, MainActivity.this);
                        androidx.core.app.ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 665);
                    }

                    @Override
                    public void onNo(boolean checked) {}
                };
            } else {
                dialog = ConfirmCheckDialogFragment.newHtmlInstance("Permissions",
                        "" + getResources()
                        .getString(com.dravavik.freelogbook.R.string.triptracker_permission_explanation), "Ok");
                dialog.show(getSupportFragmentManager(), "PermissionDialog");
                listener = new ConfirmCheckDialogFragment.ConfirmCheckListener() {
                    @Override
                    public void onYes(boolean checked) {
                        AppPreferences.setAskForPermissionAgain(!checked, MainActivity.this);
                        androidx.core.app.ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{"android.permission.ACCESS_FINE_LOCATION",
                                "android.permission.ACCESS_COARSE_LOCATION"}, 665);
                    }

                    @Override
                    public void onNo(boolean checked) {}
                };
            }
        } else if (sdk >= 29) {
            // On API 29 all three permissions must already be granted to skip; otherwise
            // requestLocationPermissions asks for all three at once.
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                return;
            }
            dialog = ConfirmCheckDialogFragment.newHtmlInstance("Permissions",
                    ""
                    + getResources().getString(com.dravavik.freelogbook.R.string.triptracker_permission_explanation),
                    "Ok");
            dialog.show(getSupportFragmentManager(), "PermissionDialog");
            listener = new ConfirmCheckDialogFragment.ConfirmCheckListener() {
                @Override
                public void onYes(boolean checked) {
                    AppPreferences.setAskForPermissionAgain(!checked, MainActivity.this);
                    MainActivity.this.requestLocationPermissions();
                }

                @Override
                public void onNo(boolean checked) {}
            };
        } else {
            // Below API 16 this returns without prompting.
            if (sdk < 16 || androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                return;
            }
            dialog = ConfirmCheckDialogFragment.newHtmlInstance("Permissions",
                    ""
                    + getResources().getString(com.dravavik.freelogbook.R.string.triptracker_permission_explanation),
                    "Ok");
            dialog.show(getSupportFragmentManager(), "PermissionDialog");
            listener = new ConfirmCheckDialogFragment.ConfirmCheckListener() {
                @Override
                public void onYes(boolean checked) {
                    AppPreferences.setAskForPermissionAgain(!checked, MainActivity.this);
                    MainActivity.this.requestLocationPermissions();
                }

                @Override
                public void onNo(boolean checked) {}
            };
        }
        // Attaches the listener of whichever branch built the dialog; each branch that reaches
        // here has set both.
        dialog.checkListener = listener;
    }

    public void showLiveMap() {
        // Opens the live map screen.
        startActivity(new Intent(getContext(), MapLiveActivity.class));
    }

    @Override
    public void onRangeSet(LocalDateTime start, LocalDateTime end) {
        // Receives the range chosen in the create dialog and adds a trip for it through the trip
        // controller.
        tripController.addTrip(start, end);
    }

    public void showSpeedometer() {
        startActivity(new Intent(this, SpeedometerActivity.class));
    }

    /**
     * Names the PDF after the shown period (week number, month name or year), lets the user set
     * export options, then exports either the current page's day trips or, with complete history,
     * that page reloaded with details. Requires the logbook view and its filter pane, since both
     * are used below without null checks.
     */
    public void exportLogbookPdf() {
        if (!((features.FeatureFlags) getApplication()).isExportEnabled()) {
            billing.showExportUpsell();
            return;
        }
        app.logbook.ui2.LogbookPagerFragment pager = logbookPagerFragment;
        String noName = null;
        app.logbook.ui2.TripFilterFragment filterFragment = null;
        // Stops at the first trip filter pane found, since pager is already set before the loop.
        for (Fragment fragment : (List<Fragment>) getSupportFragmentManager().getFragments()) {
            if (fragment instanceof app.logbook.ui2.TripFilterFragment) {
                filterFragment = (app.logbook.ui2.TripFilterFragment) fragment;
            }
            if (filterFragment != null && pager != null) {
                break;
            }
        }
        app.logbook.ui2.LogbookListFragment currentPage = pager.getCurrentFragment();
        LocalDateTime periodStart = pager.getCurrentDate();
        app.adapter.Period2 period = app.adapter.Period2.fromIndex(filterFragment.swipeTypeSpinner.getSelectedItemPosition() + 1);
        if (!isFullVersion() && !((features.FeatureFlags) getApplication()).isExportEnabled()) {
            billing.showExportUpsell();
            return;
        }
        // Year takes precedence over month and month over week; any other period gets a null name.
        // Example: a month period gives the pdf_file_month string followed by the month's name.
        String weekName = period.equals(app.adapter.Period2.Week)
                ? getString(com.dravavik.freelogbook.R.string.pdf_file_week) + pager.getCurrentDate().getWeekOfWeekyear() : noName;
        String monthName = period.equals(app.adapter.Period2.Month)
                ? getString(com.dravavik.freelogbook.R.string.pdf_file_month) + pager.getCurrentDate().monthOfYear().getAsText()
                : weekName;
        app.export.dialogs.ExportPropertiesDialog dialog = app.export.dialogs.ExportPropertiesDialog.newInstance(period.equals(app.adapter.Period2.Year)
                ? getString(com.dravavik.freelogbook.R.string.pdf_file_year) + pager.getCurrentDate().getYear() : monthName);
        dialog.show(getSupportFragmentManager(), "ExportPropertiesFragment");
        dialog.listener = new app.export.dialogs.ExportPropertiesDialog.ExportListener() {
            @Override
            public void onExport(app.route.ExportOptions options) {
                // periodStart was taken when the dialog opened, so the export uses that date even
                // if the pager moved meanwhile.
                options.periodStart = periodStart;
                // With complete history getTrips reloads the current page with details; otherwise
                // the page's already loaded day trips are used.
                List records = (options.completeHistory ? MainActivity.this.getTrips(pager.getCurrentFragment().getPosition(), true) : currentPage.dayTrips).items;
                MainActivity.this.exportPdf(options, records, period);
            }

            @Override
            public boolean fileExists(String name) {
                // Always answers false.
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
        // Finishes this activity after starting settings, so leaving settings does not come back
        // to this instance.
        startActivity(new Intent(this, SettingsActivity.class));
        finish();
    }

    /**
     * Creates the target image file, remembers its path and asks a camera app to write there
     * through a FileProvider content URI, since file URIs may not be passed to other apps from API
     * 24. The result arrives in onActivityResult with code 1313.
     */
    public void takePhoto() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        try {
            File file = ImageFiles.createImageFile(this);
            if (file == null) {
                Toast.makeText(this,
                        "Could not start Camera. This could be because external storage is not mounted, or is not available",
                        Toast.LENGTH_LONG).show();
            } else {
                imagePath = file.getAbsolutePath();
                // "output" is the value of MediaStore.EXTRA_OUTPUT, which tells the camera app
                // where to store the full-size picture.
                intent.putExtra("output",
                        FileProvider.getUriForFile(getContext(),
                        getContext().getResources().getString(com.dravavik.freelogbook.R.string.fileProvider), file));
                startActivityForResult(intent, 1313);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this,
                    "Could not start Camera. This could be because external storage is not mounted, or is not available",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Exports refuels and expenses in the filter's range as two PDFs, a spreadsheet and, when its
     * export succeeds, a German-format XML file. Open-ended bounds default to 999 days before and
     * after today. The XML is written on the calling thread before the background task starts, and
     * its result decides whether the file is listed.
     */
    public void exportCosts(DateFilter filter) {
        if (filter.getStartDate() == null) {
            filter.startDate = new LocalDate().minusDays(999);
        }
        if (filter.getEndDate() == null) {
            filter.endDate = new LocalDate().plusDays(999);
        }
        List refuels = getRepository().getTimeDao().findBetween(filter.startDate, filter.endDate);
        List expenses = getRepository().getItemDao().findBetween(filter.startDate, filter.endDate);
        List allEntries = new ArrayList<>(refuels.size() + expenses.size());
        // Refuels go into both lists: allEntries feeds the expense report, the spreadsheet and the
        // XML, refuelEntries the fuel report.
        List refuelEntries = new ArrayList<>();
        Iterator refuelIterator = refuels.iterator();
        while (refuelIterator.hasNext()) {
            app.data2.Expense2 entry = (app.data2.FuelExpense) refuelIterator.next();
            // Here both sets exclude: an entry is skipped when its car is in excludedDays or its
            // category is in includedDays, so the filter must provide both sets, not null.
            if (entry.getCarId() != null && filter.excludedDays.contains(entry.getCarId())
                    || entry.getCategoryId() != null && filter.includedDays.contains(entry.getCategoryId())) {
                continue;
            }
            allEntries.add(entry);
            refuelEntries.add(entry);
        }
        Iterator expenseIterator = expenses.iterator();
        while (expenseIterator.hasNext()) {
            app.data2.Expense2 entry = (app.data2.Expense) expenseIterator.next();
            if (entry.getCategoryId() != null && filter.includedDays.contains(entry.getCategoryId())
                    || entry.getCarId() != null && filter.excludedDays.contains(entry.getCarId())) {
                continue;
            }
            allEntries.add(entry);
        }
        Collections.sort(allEntries, new app.sort.TimeComparator());
        Collections.sort(refuelEntries, new app.sort.TimeComparator());
        List categoryList = getRepository().getNoteDao().findAll();
        Map categoriesById = new HashMap<>();
        for (app.data2.ListItem category : (List<app.data2.ListItem>) categoryList) {
            categoriesById.put(category.getPrimeKey(), category);
        }
        // Unlike loadRefuelPage, the refuel pseudo-category is built in memory with colour, title
        // and themed icon rather than read from the store.
        app.data2.ListItem refuelCategory = getRepository().getNoteDao().createNew();
        refuelCategory.setPrimeKey(com.dravavik.logbook.entities.Refuel.FACKE_CATEGORY_ID);
        refuelCategory.setColor(getResources().getColor(com.dravavik.freelogbook.R.color.blue));
        refuelCategory.setTitle(getString(com.dravavik.freelogbook.R.string.refuel));
        refuelCategory.setIcon(app.route.ThemeAttrs.getThemeResourceId(this, com.dravavik.freelogbook.R.attr.cat_tank));
        categoriesById.put(com.dravavik.logbook.entities.Refuel.FACKE_CATEGORY_ID, refuelCategory);
        List carList = getRepository().getSettings().listAll();
        Map carsById = new HashMap<>();
        for (car.Car2 car : (List<car.Car2>) carList) {
            carsById.put(car.getPrimeKey(), car);
        }
        // Uses the directory set in onCreate; null means storage is not available and nothing is
        // written.
        File dir = StorageDirs.getStorageDir(documentsDir, this);
        if (dir == null) {
            ConfirmCheckDialogFragment.newResYesInstance(com.dravavik.freelogbook.R.string.external_storage_not_mounted_title,
                    com.dravavik.freelogbook.R.string.external_storage_not_mounted_message,
                    com.dravavik.freelogbook.R.string.bt_Ok).show(getSupportFragmentManager(), "YesNoDialogFragment");
            return;
        }
        String refuelsTitle = getString(com.dravavik.freelogbook.R.string.Refuels);
        String expensesTitle = getString(com.dravavik.freelogbook.R.string.Expenses);
        File refuelPdf = new File(dir, refuelsTitle + ".pdf");
        File expensePdf = new File(dir, expensesTitle + ".pdf");
        File expenseXls = new File(dir, expensesTitle + ".xls");
        File wisoXml = new File(dir, "WISO_Belege.xml");
        // Written synchronously, before the background task below.
        final boolean wisoWritten = new export.XmlExporter(unitFormatter).export(allEntries, wisoXml);
        report.TripReport expenseReport = new report.TripReport(this, filter.startDate, filter.endDate, expensePdf, allEntries,
                unitFormatter, getRepository().getItemDao(), getRepository().getSettings(), getRepository().getNoteDao(), true);
        app.report.FuelReport refuelReport = new app.report.FuelReport(this, filter.startDate, filter.endDate, refuelPdf, refuelEntries,
                unitFormatter, getRepository().getTimeDao(), getRepository().getSettings(), true);
        report.TripReportWriter expenseTask = new report.TripReportWriter(expenseReport);
        app.report.PdfReportWriter refuelTask = new app.report.PdfReportWriter(refuelReport);
        app.export2.SpreadsheetExporter excelExporter = new app.export2.SpreadsheetExporter(this);
        // The PDFs and the spreadsheet are written off the main thread; the result dialog then
        // lists the files in the order added.
        new AsyncTask() {
            protected void onExported(Void result) {
                MainActivity.this.progressDialog.dismiss();
                List files = new ArrayList<>();
                files.add(refuelPdf);
                files.add(expensePdf);
                files.add(expenseXls);
                if (wisoWritten) {
                    files.add(wisoXml);
                }
                app.export.dialogs.ExportResultDialog.newInstance(files).show(MainActivity.this.getSupportFragmentManager(), "ExportResultDialogFragment");
            }

            protected Void exportInBackground(Void... params) {
                expenseTask.generatePdf();
                refuelTask.generatePdf();
                excelExporter.exportToFile(expenseXls, refuelEntries, allEntries, MainActivity.this.isFullVersion());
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
                MainActivity.this.progressDialog.show(MainActivity.this.getSupportFragmentManager(), "my_progressbar");
            }
        }.execute(new Void[0]);
    }

    /**
     * Field defaults: the request codes, no menu yet, not resumed, no restored view id, and
     * navigationPushed true.
     */
    public MainActivity() {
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
        if (1313 == requestCode && resultCode == RESULT_OK) {
            List fragments = getSupportFragmentManager().getFragments();
            long recordId = app.route.AppPreferences.getRecordingTimerecordId(this);
            // -1 means no recording is active, and then no image row is saved.
            if (recordId != -1L) {
                ITimeImage image = new TimeImage();
                image.setTimeRecordId(recordId);
                image.setImageUrl(imagePath);
                getRepository().saveImage(image);
                LocationManager locationManager = (LocationManager) getSystemService("location");
                if (locationManager.isProviderEnabled("gps")
                        && androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                        && androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    // With a null looper the single update is delivered on the calling thread's
                    // looper, here the main thread.
                    locationManager.requestSingleUpdate(criteria, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            image.setLatitude(location.getLatitude());
                            image.setLongitude(location.getLongitude());
                            image.setGpsTime(location.getTime());
                            image.setSpeed(location.getSpeed());
                            ITimeImage target;
                            float bearing;
                            // A bearing of exactly 0 counts as none and is replaced by
                            // lastBearing.
                            if (location.getBearing() == 0.0F) {
                                target = image;
                                bearing = MainActivity.this.lastBearing;
                            } else {
                                target = image;
                                bearing = location.getBearing();
                            }
                            target.setBearing(bearing);
                            // The same image object is saved a second time to store the location
                            // fields.
                            MainActivity.this.getRepository().saveImage(image);
                            // The recording id is read again because the recording may have
                            // changed between the photo and the fix.
                            long activeRecordId = app.route.AppPreferences.getRecordingTimerecordId(MainActivity.this);
                            if (activeRecordId != -1L) {
                                TimeWay way = new TimeWay(location.getLatitude(), location.getLongitude(),
                                        location.getSpeed(), location.getAltitude(), location.getTime());
                                way.setTimeRecordId(activeRecordId);
                                MainActivity.this.getRepository().getTimeWayRepository().saveTimeWay(way);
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
                // The listener keeps its own reference to the image, so the path can be cleared
                // right after the request.
                imagePath = null;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1234) {
            importContacts(intent);
        }
    }

    @Override
    public void onBackPressed() {
        if (navigationHistory.size() > 0) {
            Integer tab = (Integer) navigationHistory.pop();
            if (navigationPushed && !navigationHistory.empty()) {
                tab = (Integer) navigationHistory.pop();
            }
            if (tab != null) {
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
                // Restores a pending photo path when the saved bundle carries one, so a camera
                // result that arrives after recreation can still be saved.
                if (bundle.containsKey("_imagePath")) {
                    imagePath = bundle.getString("_imagePath");
                }
                if (bundle.containsKey("currentFragment")) {
                    currentFragmentId = bundle.getLong("currentFragment");
                }
            }
            // The menu does not exist yet at this point, so this only invalidates it.
            updatePhotoMenuItem(getRepository().getImageRepository().getCurrentRecord() != null);
            documentsDir = "RefuelTracker/Documents";
            checkAccount();
            setContentView(com.dravavik.freelogbook.R.layout.activity_main);
            setSupportActionBar(toolbar = (Toolbar) findViewById(com.dravavik.freelogbook.R.id.my_awesome_toolbar));
            setupActionBar();
            DrawerLayout layout = drawerLayout = (DrawerLayout) findViewById(com.dravavik.freelogbook.R.id.my_drawer_layout);
            androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, layout, toolbar,
                    com.dravavik.freelogbook.R.string.navigation_drawer_open,
                    com.dravavik.freelogbook.R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();
            applyStatusBarColor();
            unitFormatter = new DistanceFormatter(AppSettings.getActiveUnit(getContext()));
            progressDialog = InfoDialogFragment.newInstance();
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
            if (view != null) {
                // Each tab press sets navigationPushed and pushes the tab's index before showing
                // the view; the indices match those onBackPressed switches on.
                view.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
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
                // Layouts without the bottom navigation provide five buttons instead; these show
                // views without adding to the history.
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
            // The OBD alarm is scheduled only when some car is triggered by its OBDII device and
            // Bluetooth is enabled, and is cancelled otherwise; a null default adapter means the
            // device has no Bluetooth, which also cancels it.
            try {
                Iterator iterator = getRepository().getSettings().listAll().iterator();
                int obdTrigger = 0;
                while (iterator.hasNext()) {
                    if (((car.Car2) iterator.next()).getTriggerByObdiiDevice()) {
                        obdTrigger = 1;
                    }
                }
                if (obdTrigger != 0) {
                    CrashHandler.log(getClass().toString() + " at least one car has OBDII Adapter as trigger");
                    BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (defaultAdapter == null) {
                        CrashHandler.log(getClass().toString() + " BluetoothAdapter is null");
                        alarms.ObdAlarm.cancel(this);
                    } else if (defaultAdapter.isEnabled()) {
                        // Starts the search for the adapter unless the service already runs.
                        if (!OdbBluetoothService.running) {
                            OdbBluetoothService.startTryToFind(this);
                        }
                        CrashHandler.log(getClass().toString() + " BluetoothAdapter is Enabled. Start Alarm");
                        alarms.ObdAlarm.schedule(this);
                    } else {
                        CrashHandler.log(getClass().toString() + " BluetoothAdapter is Disabled. Remove Alarm");
                        alarms.ObdAlarm.cancel(this);
                    }
                } else {
                    alarms.ObdAlarm.cancel(this);
                }
                // The clipboard alarm is always scheduled; the subscription alarm only for premium
                // users.
                alarms.ClipboardAlarm.schedule(this);
                if (((features.FeatureFlags) getApplication()).isPremium()) {
                    alarms.SubscriptionAlarm.schedule(this);
                }
            } catch (Exception exception) {
                Log.e("myTTTTTAAAAGGG", CrashHandler.stackTraceToString(exception));
                // On failure the user can open data management to make a backup, or close, which
                // rethrows the original exception from the dialog's click handler.
                ConfirmCheckDialogFragment dialog = ConfirmCheckDialogFragment.newTextInstance("Exception!", exception.getMessage(), "Create Backup", "Close");
                dialog.setCheckListener(new ConfirmCheckDialogFragment.ConfirmCheckListener() {
                    @Override
                    public void onYes(boolean checked) {
                        Intent intent = new Intent(MainActivity.this, DataManagementActivity.class);
                        MainActivity.this.startActivity(intent);
                    }

                    @Override
                    public void onNo(boolean checked) {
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
                dialog.show(getSupportFragmentManager(), "YesNoDialogFragment");
            }
            try {
                // Billing setup errors are logged, and shown as a toast only in debuggable builds.
                billing.setup(null);
            } catch (Exception e) {
                if (app.LogbookApplication.debuggable) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                CrashHandler.logException(e);
            }
            // The check runs off the main thread; the warning appears only when hasLaterTrack
            // returns true, and confirming with the box checked stops later checks.
            if (AppPreferences.isShowGpsFileWarning(this)) {
                new app.route.BackgroundTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        return checkGpsFiles((Void[]) params);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        showGpsFileWarning((Boolean) result);
                    }

                    protected Boolean checkGpsFiles(Void... params) {
                        try {
                            return app.tracking.GpsTrackFile.hasLaterTrack(MainActivity.this.getRepository().getTimeRecordDao());
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Boolean.FALSE;
                        }
                    }

                    protected void showGpsFileWarning(Boolean tooManyFiles) {
                        if (tooManyFiles) {
                            ConfirmDialog infoDialog = ConfirmDialog.newInstance(com.dravavik.freelogbook.R.string.warning,
                                    com.dravavik.freelogbook.R.string.warn_about_too_much_gps_files);
                            infoDialog.setListener(new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onConfirm(boolean checked) {
                                    AppPreferences.setShowGpsFileWarning(MainActivity.this, !checked);
                                }
                            });
                            infoDialog.show(MainActivity.this.getSupportFragmentManager(), "ToManyGpsFiles");
                        }
                        super.onPostExecute(tooManyFiles);
                    }
                }.execute(new Void[0]);
            }
            // When started from the clipboard alarm, the logbook is shown and the extra's count
            // replaces **count** in the notice; -1 stands in when the extra cannot be read as an
            // int.
            if (getIntent() != null && getIntent().hasExtra(ClipboardAlarmReceiver.checkTripsInfoKey)) {
                CrashHandler.log("onCreate had ClipboardAlarmReceiver.checkTripsInfoKey");
                Integer count = getIntent().getIntExtra(ClipboardAlarmReceiver.checkTripsInfoKey, -1);
                showLogbook();
                ConfirmDialog infoDialog = ConfirmDialog.newInstanceFromText("Info",
                        getString(com.dravavik.freelogbook.R.string.info_clipboard_has_items_message_outdated)
                        .replace("**count**", count.toString()));
                infoDialog.setListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(boolean checked) {}
                });
                infoDialog.show(getSupportFragmentManager(), "info_clipboard_has_items_message_outdated");
            } else {
                CrashHandler.log("onCreate NOT had our ClipboardAlarmReceiver.checkTripsInfoKey");
                // On a start with no content field set, the stopwatch is shown and entered as tab
                // 0 so the first back press has a history entry.
                if (stopwatchPagerFragment == null && logbookPagerFragment == null && refuelPagerFragment == null && journeyListFragment == null && categoryListFragment == null) {
                    navigationHistory.add(0);
                    showStopwatch();
                }
            }
        } catch (Exception e) {
            CrashHandler.logException(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.dravavik.freelogbook.R.menu.main_book, menu);
        optionsMenu = menu;
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        CrashHandler.log(getIntent() != null && getIntent().hasExtra(ClipboardAlarmReceiver.checkTripsInfoKey)
                ? "onNewIntent had ClipboardAlarmReceiver.checkTripsInfoKey"
                : "onNewIntent NOT Had ClipboardAlarmReceiver.checkTripsInfoKey");
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        androidx.appcompat.app.ActionBarDrawerToggle toggle = drawerToggle;
        if (toggle != null && toggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_logbook_info) {
            showLogbookInfo();
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_cost_categories) {
            app.ui2.ItemListFragment.newInstance().show(getSupportFragmentManager(), "CategoryListDialogFragment");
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
            // Cost export needs the export feature; the chosen DateFilter goes to exportCosts.
            if (!((features.FeatureFlags) getApplication()).isExportEnabled()) {
                billing.showExportUpsell();
                return true;
            }
            app.ui2.FilterFragment filterDialog = app.ui2.FilterFragment.newInstance();
            filterDialog.listener = new app.ui2.FilterFragment.OnFilterChangedListener() {
                @Override
                public void onFilterChanged(DateFilter filter) {
                    MainActivity.this.exportCosts(filter);
                }
            };
            filterDialog.show(getSupportFragmentManager(), "FilterDialogFragment");
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_can) {
            startActivity(new Intent(this, CanActivity.class));
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_templates) {
            // Templates open as a full activity or as a dialog depending on the clipboard activity
            // preference.
            if (AppPreferences.isClipboardActivity(this)) {
                startActivity(new Intent(this, ClipboardActivity.class));
            } else {
                app.logbook.ui.ClipboardDialog.newInstance().show(getSupportFragmentManager(), "ClipboardDialogFragment");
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
            app.logbook.ui.FixMissingDataDialog.newInstance().show(getSupportFragmentManager(), "FixMissingDataDialogFragment");
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_search) {
            app.logbook.ui.SearchDialog searchDialog = app.logbook.ui.SearchDialog.newInstance();
            searchDialog.listener = new app.logbook.ui.SearchDialog.SearchListener() {
                @Override
                public void onSearch(String field, String text) {
                    app.logbook.ui.TimeListDialog.newDescriptionInstance(field, text).show(MainActivity.this.getSupportFragmentManager(), "TimeListDialogFragment");
                }
            };
            searchDialog.show(getSupportFragmentManager(), "SearchDialogFragment");
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_gabs) {
            app.logbook.ui.GabDialog.newInstance().show(getSupportFragmentManager(), "GabDialogFragment");
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_verify) {
            startActivity(new Intent(this, VerfifyActivity.class));
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_excel) {
            // Trip export needs the export feature; the chosen DateFilter goes to exportTrips.
            if (!((features.FeatureFlags) getApplication()).isExportEnabled()) {
                billing.showExportUpsell();
                return true;
            }
            DiagramFilterDialog filterDialog = DiagramFilterDialog.newInstance(null);
            filterDialog.listener = new DiagramFilterDialog.DiagramFilterListener() {
                @Override
                public void onFilter(DateFilter filter) {
                    MainActivity.this.exportTrips(filter);
                }
            };
            filterDialog.show(getSupportFragmentManager(), "FilterDialogFragment");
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
            // Launches the import app's main activity with the current theme key and waits for a
            // result with code 1234; when that app is missing, a view intent for its store page is
            // started instead.
            if (isPackageInstalled("com.example.categoryimport", this)) {
                ComponentName name = new ComponentName("com.example.categoryimport",
                        "com.example.categoryimport.MainActivity");
                Intent intent = new Intent();
                intent.setComponent(name);
                intent.putExtra("theme", app.theme.AppTheme.getInstance(this).getThemeKey());
                startActivityForResult(intent, 1234);
            } else {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("market://details?id=com.example.categoryimport"));
                startActivity(intent);
            }
            return true;
        }
        // The remaining menu items open what the stopwatch filter pane and the journeys tab open.
        // Create asks for a time range today and adds that trip (onRangeSet).
        if (itemId == com.dravavik.freelogbook.R.id.action_cars) {
            showCarList();
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_users) {
            showUserList();
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_tacho) {
            showSpeedometer();
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_plugins) {
            showPlugins();
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_knowntartets) {
            startActivity(new Intent(this, CategoryListActivity.class));
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_journeys) {
            // With bottom navigation, selecting the item fires its listener, which pushes the
            // history entry and shows journeys; otherwise journeys are shown directly.
            if (bottomNavigation != null) {
                bottomNavigation.setSelectedItemId(com.dravavik.freelogbook.R.id.action_journeys);
            } else {
                showJourneys();
            }
            return true;
        }
        if (itemId == com.dravavik.freelogbook.R.id.action_create) {
            DateRangeDialog rangeDialog = DateRangeDialog.newInstance(null, null);
            rangeDialog.listener = this;
            // DateRangeDialog is a platform dialog fragment.
            rangeDialog.show(getFragmentManager(), "DateRangeDialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        resumed = false;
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
        // Syncing after onPostCreate lets the toggle match the drawer state restored with the
        // views.
        androidx.appcompat.app.ActionBarDrawerToggle toggle = drawerToggle;
        if (toggle != null) {
            toggle.syncState();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ITimeRecord record = getRepository().getImageRepository().getCurrentRecord();
        int index = 0;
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
        // Only the BLUETOOTH_CONNECT answer is stored, so checkPermissions does not ask again. All
        // other location results are ignored here.
        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                // grantResults is indexed in step with permissions.
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (permission.equals("android.permission.BLUETOOTH_CONNECT")) {
                    AppPreferences.setBluetoothPermissionNotGranted(granted, getApplicationContext());
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        try {
            if (!((app.LogbookApplication) getApplication()).isSyncEnabled() && AppSettings.isGeocodingNotOwnedPromptShown(this)) {
                Integer count = AppSettings.getGeocodingFree(this);
                String message = getString(com.dravavik.freelogbook.R.string.no_geocoding)
                        .replace("**count**", count.toString());
                ConfirmCheckDialogFragment dialog = ConfirmCheckDialogFragment.newTextInstance(getString(com.dravavik.freelogbook.R.string.info), message,
                        getString(com.dravavik.freelogbook.R.string.buy),
                        getString(com.dravavik.freelogbook.R.string.close));
                dialog.checkListener = new ConfirmCheckDialogFragment.ConfirmCheckListener() {
                    @Override
                    public void onYes(boolean checked) {
                        // The check box decides whether the geocoding prompt is shown again,
                        // whichever button was pressed.
                        AppSettings.setShowGeocodingNotOwnedAgain(MainActivity.this, !checked);
                        MainActivity.this.billing.buyGeocoding();
                    }

                    @Override
                    public void onNo(boolean checked) {
                        AppSettings.setShowGeocodingNotOwnedAgain(MainActivity.this, !checked);
                    }
                };
                dialog.show(getSupportFragmentManager(), "info_geocoding");
            }
            List cars = getRepository().getSettings().listAll();
            List users = getRepository().getSettingsRepository().getAll();
            // Without at least one car and one user the activity hands over to setup and finishes;
            // none of the later steps run.
            if (cars.isEmpty() || users.isEmpty()) {
                startActivity(new Intent(this, SetupActivity.class));
                finish();
                return;
            }
            checkPermissions();
            if (bottomNavigation != null) {
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 24) {
                    // The badge number is the size of findByDeleted(true); Math.toIntExact needs
                    // API 24, hence the version check.
                    List openRecords = getRepository().getTimeRecordDao().findByDeleted(true);
                    if (openRecords != null) {
                        int size = openRecords.size();
                        int itemId = bottomNavigation.getMenu().getItem(1).getItemId();
                        com.google.android.material.badge.BadgeDrawable badge = bottomNavigation.getOrCreateBadge(itemId);
                        badge.setVisible(true);
                        if (sdk >= 24) {
                            badge.setNumber(Math.toIntExact(size));
                        }
                    }
                }
            }
            tripStateReceiver = new TripStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dravavik.logbook.receiver.ACTION_STARTED");
            filter.addAction("com.dravavik.logbook.receiver.ACTION_STOPED");
            filter.addCategory("android.intent.category.DEFAULT");
            // From API 33 a receiver registered at run time must say whether other apps may reach
            // it (API 34 and up throws otherwise); the broadcasts come from this app only.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(tripStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(tripStateReceiver, filter);
            }
            TripController controller = tripController;
            // Resumes the controller only after the receiver is registered.
            if (controller != null) {
                controller.resume();
            }
        } catch (Exception e) {
            CrashHandler.logException(e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle, PersistableBundle persistentState) {
        long stopwatchId = stopwatchPagerFragment != null ? 1L : -1L;
        long logbookId = logbookPagerFragment != null ? 2L : stopwatchId;
        long refuelId = refuelPagerFragment != null ? 3L : logbookId;
        long journeyId = journeyListFragment != null ? 4L : refuelId;
        long fragmentId = categoryListFragment != null ? 5L : journeyId;
        super.onSaveInstanceState(bundle, persistentState);
        bundle.putLong("currentFragment", fragmentId);
    }

    /**
     * Receives the trip started and stopped broadcasts registered in onResume: it refreshes the
     * state of stopwatch fragments, recomputes the photo menu item from the current record, then
     * refreshes the tabs of stopwatch pagers.
     */
    public class TripStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dravavik.logbook.receiver.ACTION_STARTED".equals(action)
                    || "com.dravavik.logbook.receiver.ACTION_STOPED".equals(action)) {
                for (Fragment fragment : (List<Fragment>) MainActivity.this.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof app.stopwatch.StopwatchFragment) {
                        ((app.stopwatch.StopwatchFragment) fragment).refreshState();
                    }
                }
                boolean recordRunning = MainActivity.this.getRepository().getImageRepository().getCurrentRecord() != null;
                MainActivity.this.updatePhotoMenuItem(recordRunning);
                for (Fragment fragment : (List<Fragment>) MainActivity.this.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof app.stopwatch.StopwatchFragment2) {
                        ((app.stopwatch.StopwatchFragment2) fragment).refreshTabs();
                    }
                }
            }
        }
    }
}
