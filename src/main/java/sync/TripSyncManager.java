/*
 * Runs a two-way sync of trips and categories between the local database and a REST server.
 * syncChanges asks the server for its last change time, downloads trips over a window when that
 * time differs from the stored one, and then uploads local trips from the last four days.
 * Downloads merge by remote id and version counter: missing local rows are created and older ones
 * overwritten. Uploads POST records that have no remote id and PUT dirty ones. Missing cars,
 * drivers, categories and journeys are fetched on demand by their sync helpers, and every progress
 * message also sleeps the calling thread two seconds.
 */
package sync;

import repository.DataAccess;

import android.content.Context;

import http.HttpHelper;
import json.JsonMapper;
import app.retry.StorageException;
import app.route.CrashHandler;
import app.route.DistanceFormatter;
import app.sync.CarSync;
import app.sync.CostCategorySync;
import app.sync.DriverSync;
import app.sync.ExpenseSync;
import app.sync.JourneySync;
import app.sync.RefuelSync;
import app.sync.SyncBase;
import app.route.AppPreferences;
import app.trips.RecordIdPrefs;

import car.Car2;
import car.CarSummary;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.Journey;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.TripCategory;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.net.DTOs.CategoryData;
import com.dravavik.logbook.net.DTOs.CategoryDataList;
import com.dravavik.logbook.net.DTOs.ChangeData;
import com.dravavik.logbook.net.DTOs.TripData;
import com.dravavik.logbook.net.DTOs.TripStruct;
import com.dravavik.logbook.net.DTOs.TripStructList;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;

public class TripSyncManager {
    final RefuelSync fileSync;
    final ExpenseSync jobSync;
    final CarSync carSync;
    final DriverSync driverSync;
    final CostCategorySync tagSync;
    /**
     * Default English texts. The constructor replaces every one of them with a string resource
     * except updateTripMessage, which keeps this value.
     */
    public String uploadTripMessage = "Uploading trip";
    public String updateTripMessage = "Updating trip";
    public String importCategoriesMessage = "Importing categories";
    public String uploadCategoryMessage = "Uploading category";
    public String updateCategoryMessage = "Updating category";
    public String importTripsMessage = "Importing trips";
    /**
     * Public flag for callers to stop a running sync; no method in this class sets it.
     */
    public boolean cancelled;
    private String baseUrl;
    private Context context;
    /**
     * Basic credentials built from userName and password, rebuilt at the start of each syncRecord
     * call.
     */
    private String authHeader;
    /**
     * Optional. notifyProgress skips it when null but still sleeps.
     */
    public TripSyncManager.ProgressListener progressListener;
    private String password;
    private String userName;
    private final DistanceFormatter apiClient;
    final JourneySync journeySync;
    private DataAccess dataAccess;

    /**
     * Context must be non-null, because string resources and the active unit are read from it
     * here.
     */
    public TripSyncManager(DataAccess dataAccess, final Context context, String baseUrl, String userName, String password) {
        this.baseUrl = baseUrl;
        this.userName = userName;
        this.password = password;
        // The header is Basic plus the Base64 of name:password in the platform's default charset.
        // NO_WRAP keeps line breaks out of the header value. For user a and password b the encoded
        // part is YTpi.
        authHeader = "Basic " + android.util.Base64.encodeToString(String.format("%s:%s", userName, password).getBytes(), android.util.Base64.NO_WRAP);
        this.context = context;
        this.dataAccess = dataAccess;
        // Sends sub-sync messages through notifyProgress, so each of them also triggers the
        // two-second pause.
        SyncBase.SyncListener syncListener = new SyncBase.SyncListener() {
            @Override
            public void onMessage(String msg) {
                notifyProgress(msg);
            }
        };
        // Each helper receives this DataAccess and base URL. The calls below later pass them the
        // user name and password.
        carSync = new CarSync(context, this.dataAccess, this.baseUrl);
        driverSync = new DriverSync(context, this.dataAccess, this.baseUrl);
        tagSync = new CostCategorySync(context, this.dataAccess, this.baseUrl);
        fileSync = new RefuelSync(context, this.dataAccess, this.baseUrl);
        jobSync = new ExpenseSync(context, this.dataAccess, this.baseUrl);
        journeySync = new JourneySync(context, this.dataAccess, this.baseUrl);
        // Only the car, driver and tag helpers get syncListener, so only their messages reach
        // progressListener.
        carSync.listener = syncListener;
        driverSync.listener = syncListener;
        tagSync.listener = syncListener;
        uploadTripMessage = context.getString(R.string.uploading_trip);
        importTripsMessage = context.getString(R.string.importing_trips);
        importCategoriesMessage = context.getString(R.string.importing_categories);
        uploadCategoryMessage = context.getString(R.string.uploading_category);
        updateCategoryMessage = context.getString(R.string.updating_category);
        apiClient = new DistanceFormatter(AppPreferences.getActiveUnit(this
                .context));
    }

    /**
     * Walks the server category tree depth first, creating categories that have no local match by
     * remote id. A local category is overwritten when the server Version is newer than the version
     * recorded at the last sync. Parents are merged before their children, so a child's parent
     * remote id already maps to a local key when the child is reached.
     */
    private void mergeCategories(CategoryDataList categoryData) {
        for (CategoryData data : categoryData) {
            TripCategory localCategory = (TripCategory) dataAccess.getJobRepository().findJobByRemoteId(data.Id);
            // If a Parent matches no local job, the converted parent id is left as conversion set
            // it.
            TripCategory localParent = (TripCategory) dataAccess.getJobRepository().findJobByRemoteId(data.Parent);
            if (localCategory == null) {
                TripCategory newCategory = CategoryData.convert(data);
                if (localParent != null) {
                    newCategory.setParentId(localParent.getPrimeKey());
                }
                newCategory.setRemoteId(data.Id);
                // Recording the category's own version as the synced version makes
                // uploadCategories skip it in its update pass.
                newCategory.setDataVersionSinceLastSync(newCategory.getVersion());
                dataAccess.getWarningRepository().getTripCategoryDao().create(newCategory);
            } else {
                // For example, server Version 5 against a last synced 4 overwrites the row,
                // keeping the local key and remote id. Equal or lower server versions leave local
                // edits for the upload pass.
                if (data.Version > localCategory.getDataVersionSinceLastSync()) {
                    TripCategory updatedCategory = CategoryData.convert(data);
                    updatedCategory.setPrimeKey(localCategory.getPrimeKey());
                    updatedCategory.setRemoteId(localCategory.getRemoteId());
                    updatedCategory.setDataVersionSinceLastSync(updatedCategory.getVersion());
                    if (localParent != null) {
                        updatedCategory.setParentId(localParent.getPrimeKey());
                    }
                    dataAccess.getWarningRepository().getTripCategoryDao().update(updatedCategory);
                }
            }
            // The for-each loop needs each node's Children to be a list, empty for a leaf.
            mergeCategories(data.Children);
        }
    }

    /**
     * Applies a trip, then each newer version it links to, oldest first. A chain of n versions
     * uses n nested calls.
     */
    private void applyTripChain(TripData trip) throws StorageException, IOException, URISyntaxException, http.HttpException {
        applyTrip(trip);
        TripData newerVersion = trip.NewerVersion;
        if (newerVersion != null) {
            applyTripChain(newerVersion);
        }
    }

    /**
     * Merges one server trip into the local store by remote id. An unknown trip is built with its
     * relatives resolved and then inserted. A known one is changed only when the server Version is
     * above the version seen at the last sync.
     */
    private void applyTrip(TripData trip) throws StorageException, IOException, URISyntaxException, http.HttpException {
        TimeRecord localTrip = (TimeRecord) dataAccess.getTimeRecordDao().findByRemoteId(trip.Id);
        if (localTrip == null) {
            localTrip = buildTimeRecord(trip);
            // buildTimeRecord returns null when the driver or car can't be found even after
            // syncing them. The trip is then skipped without an error.
            if (localTrip == null) return;
            // The key is cleared before create so the record is inserted as a new row.
            localTrip.setPrimeKey(null);
            dataAccess.getWarningRepository().getTimeRecordDao().create(localTrip);
            // With no reference, the trip heads its own chain, so its reference key becomes its
            // new local key. That key exists only after create, which is why a second update
            // follows. The key is also noted as imported in RecordIdPrefs.
            if (localTrip._referenceId == null) {
                localTrip._referenceId = localTrip.getPrimeKey();
                dataAccess.getWarningRepository().getTimeRecordDao().update(localTrip);
                RecordIdPrefs.addImported(localTrip.getPrimeKey(), context);
            }
        } else {
            // For example, server 7 against last synced 6 applies the change, while 6 against 6
            // leaves the row alone.
            if (trip.Version > localTrip.getDataVersionSinceLastSync()) {
                // Only a trip carrying TripId is rebuilt in full. Otherwise just the flags and
                // version below change on the existing row.
                if (trip.TripId != null) {
                    TimeRecord updated = buildTimeRecord(trip);
                    // A rebuilt record whose relatives can't be resolved abandons the whole
                    // update, flags included.
                    if (updated == null) return;
                    // Keeping the local key makes update overwrite the existing row.
                    updated.setPrimeKey(localTrip.getPrimeKey());
                    localTrip = updated;
                }
                localTrip.setIsActive(trip.Active);
                localTrip.setIsDeleted(trip.IsDeleted);
                localTrip.setCompleteDeleted(trip.CompleteDeleted);
                localTrip.setVersion(trip.Version);
                localTrip.setDataVersionSinceLastSync(trip.Version);
                dataAccess.getWarningRepository().getTimeRecordDao().update(localTrip);
            }
        }
    }

    /**
     * Each message adds a two-second sleep on the calling thread, whether or not a listener is
     * set.
     */
    private void notifyProgress(String message) {
        if (progressListener != null) {
            progressListener.onProgress(message);
        }
        pauseBetweenRequests();
    }

    /**
     * Converts a server trip to a local record and maps each server id to a local key. Driver and
     * car are required: a missing one runs its sync helper once, and if it is still not found the
     * method returns null. Category and journey are optional: when one is unknown and its id is
     * nonzero, its sync runs once and the link is set only if the retry finds it. Reference and
     * previous-version links resolve only against trips already stored.
     */
    private TimeRecord buildTimeRecord(TripData trip) throws StorageException, IOException, URISyntaxException, http.HttpException {
        TimeRecord localTrip;
        localTrip = TripData.convert(trip);
        localTrip.setRemoteId(trip.Id);
        // A DriverId of 0 skips the driver lookup, leaving whatever user id conversion set.
        if (trip.DriverId != 0) {
            CarSummary foundUser = dataAccess.getSettingsRepository().findByRemoteId
                    (trip.DriverId);
            if (foundUser == null) {
                driverSync.sync(userName, password);
                foundUser = dataAccess.getSettingsRepository().findByRemoteId(trip
                        .DriverId);
            }
            if (foundUser != null) {
                localTrip.setUserId(foundUser.getPrimeKey());
            } else {
                return null;
            }
        }
        // Unlike the driver, the car has no zero guard. The trip is dropped unless a car is found
        // for CarId, possibly after one carSync.
        Car2 foundCar = dataAccess.getSettings().findById(trip.CarId);
        if (foundCar == null) {
            carSync.sync(userName, password);
            foundCar = dataAccess.getSettings().findById(trip.CarId);
            if (foundCar == null) return null;
        }
        localTrip.setCarId(foundCar.getPrimeKey());
        TripCategory tripCategory = (TripCategory) dataAccess.getJobRepository().findJobByRemoteId(trip.CategoryId);
        if (tripCategory == null) {
            // syncCategories downloads and uploads the whole category tree, so one unknown
            // category id costs a full category round trip.
            if (trip.CategoryId != 0) {
                syncCategories(userName, password);
                tripCategory = (TripCategory) dataAccess.getJobRepository().findJobByRemoteId(trip.CategoryId);
                if (tripCategory != null) {
                    localTrip.setCategoryId(tripCategory.getPrimeKey());
                }
            }
        } else {
            localTrip.setCategoryId(tripCategory.getPrimeKey());
        }
        Journey journey = (Journey) dataAccess.getTripDao().findByRemoteId(trip.JourneyId);
        if (journey == null) {
            if (trip.JourneyId != 0) {
                journeySync.sync(userName, password);
                journey = (Journey) dataAccess.getTripDao().findByRemoteId(trip.JourneyId);
                if (journey != null) {
                    localTrip.setJourneyId(journey.getPrimeKey());
                }
            }
        } else {
            localTrip.setJourneyId(journey.getPrimeKey());
        }
        // The server reference maps to the referenced record's own reference key, not its prime
        // key, so the new record joins the same chain. If the referenced trip isn't stored yet,
        // the link is cleared.
        ITimeRecord reference = dataAccess.getTimeRecordDao().findByRemoteId(trip.ReferenceId);
        if (reference != null) {
            localTrip.setReferenceId(reference.getReferenceId());
        } else {
            localTrip.setReferenceId(null);
        }
        // Unlike the reference, an unmatched previous version leaves the field as conversion set
        // it.
        if (trip.PreviousVersionId != null) {
            ITimeRecord previous = dataAccess.getTimeRecordDao().findByRemoteId(trip
                    .PreviousVersionId);
            if (previous != null) {
                localTrip.setPresiousVersionId(previous.getPrimeKey());
            }
        }
        // Setting both version fields to the server's value marks the record as in step with the
        // server.
        localTrip.setVersion(trip.Version);
        localTrip.setDataVersionSinceLastSync(trip.Version);
        return localTrip;
    }

    /**
     * Fixed two-second throttle. An interrupt is logged and the sync continues, with the thread's
     * interrupt flag cleared by the throw.
     */
    private void pauseBetweenRequests() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes local category changes in two passes over the same list, recursing into children in
     * each pass. The first pass POSTs every category without a remote id and stores the returned
     * id and version. The second pass PUTs those whose version is above the last synced one.
     * baseUrl here is the category endpoint passed in by syncCategories.
     */
    private void uploadCategories(String baseUrl, JsonMapper gson, List categories) throws
            IOException, http.HttpException {
        // Unchecked cast: the list must hold TripCategory objects, or the loop throws
        // ClassCastException.
        for (TripCategory category : (List<TripCategory>) categories) {
            if (category.getRemoteId() == null) {
                String message = uploadCategoryMessage + category.toString();
                notifyProgress(message);
                TripCategory localParent = null;
                if (category.getParentId() != null) {
                    // The parent is read from the database rather than the in-memory tree. That
                    // way it carries the remote id stored moments earlier in this pass, since
                    // parents are visited before their children.
                    localParent = dataAccess.getWarningRepository().getTripCategoryDao().queryForId(category.getParentId());
                }
                CategoryData data = CategoryData.convert(category);
                if (localParent != null) {
                    data.Parent = localParent.getRemoteId();
                }
                HttpURLConnection connection = HttpHelper.createPostConnection(baseUrl, data, authHeader);
                HttpHelper.checkResponse(connection);
                CategoryData dto = gson.fromJson(HttpHelper.readResponse(connection).toString
                        (), CategoryData.class);
                category.setRemoteId(dto.Id);
                // The second pass compares the local version with this server version to decide
                // whether to PUT.
                category.setDataVersionSinceLastSync(dto.Version);
                dataAccess.getWarningRepository().getTripCategoryDao().update(category);
            }
            if (!category.Children.isEmpty()) {
                uploadCategories(baseUrl, gson, category.Children);
            }
        }
        for (TripCategory category : (List<TripCategory>) categories) {
            // The empty branch is the skip case. No version, or a local version of 3 against a
            // synced 3 or 4, means nothing is sent; only 4 against 3 goes to the server.
            if (category.getVersion() == null || category.getVersion().compareTo(category
                    .getDataVersionSinceLastSync()) <= 0) {
            } else {
                String message = updateCategoryMessage + category.toString();
                notifyProgress(message);
                CategoryData data = CategoryData.convert(category);
                data.Id = category.getRemoteId();
                TripCategory localParent = null;
                if (category.getParentId() != null) {
                    localParent = dataAccess.getWarningRepository().getTripCategoryDao().queryForId(category.getParentId());
                }
                if (localParent != null) {
                    data.Parent = localParent.getRemoteId();
                }
                // The PUT goes to the same category endpoint, with the server id in data.Id rather
                // than the URL.
                HttpURLConnection connection = HttpHelper.createPutConnection(baseUrl, data, authHeader);
                HttpHelper.checkResponse(connection);
                CategoryData dto = gson.fromJson(HttpHelper.readResponse(connection).toString
                        (), CategoryData.class);
                // The category is marked in step using its own version, not a field from the
                // reply.
                category.setDataVersionSinceLastSync(category.getVersion());
                dataAccess.getWarningRepository().getTripCategoryDao().update(category);
            }
            if (!category.Children.isEmpty()) {
                uploadCategories(baseUrl, gson, category.Children);
            }
        }
    }

    /**
     * Uploads local trips in a time range, group by group. Each map key is synced before the
     * records listed under it. The third query argument comes from
     * AppPreferences.getRecordingTimerecordId.
     */
    public void syncTripsInRange(LocalDateTime timeFrom, LocalDateTime timeTo) throws StorageException, IOException, URISyntaxException, http.HttpException {
        Map<TimeRecord, List> categories = dataAccess.getTimeRecordDao().findGroupedByCategory
                (timeFrom, timeTo, AppPreferences.getRecordingTimerecordId(context));
        for (Map.Entry<TimeRecord, List> record : categories.entrySet()) {
            // Checked only at the start of each group, so a group that has begun finishes all its
            // records.
            if (cancelled) return;
            syncRecord(record.getKey());
            List trips = record.getValue();
            for (ITimeRecord trip : (List<ITimeRecord>) trips) {
                TimeRecord localRecord = (TimeRecord) trip;
                syncRecord(localRecord);
            }
        }
    }

    /**
     * Asks the DataChanges endpoint for the server's last change, and an Id of -1 skips
     * downloading. Otherwise, when the server time differs from the stored one, it downloads trips
     * from two days before the stored time until a day ahead and stores the new server time. The
     * last four days of local trips are uploaded in every case.
     */
    public void syncChanges() throws StorageException, IOException, URISyntaxException, http.HttpException {
        String url = baseUrl + "DataChanges";
        HttpURLConnection connection = HttpHelper.createGetConnection(url, authHeader);
        HttpHelper.checkResponse(connection);
        StringBuilder builder = HttpHelper.readResponse(connection);
        JsonMapper gson = new JsonMapper();
        ChangeData update = gson.fromJson(builder.toString(), ChangeData.class);
        if (update.Id != -1) {
            LocalDateTime serverTime = TripData.convertStringToLocalDateTime(update.LastChange);
            LocalDateTime lastServerTime = AppPreferences.getLastServerTime(context);
            // With no stored time, the window starts two days ago and downloadTrips then subtracts
            // two more. The download therefore reaches back four days.
            if (lastServerTime == null) {
                lastServerTime = LocalDateTime.now().minusDays(2);
            }
            // Only equality is tested, so a server time earlier than the stored one also triggers
            // a download.
            if (!serverTime.equals(lastServerTime)) {
                downloadTrips(userName, password, lastServerTime.minusDays(2), LocalDateTime.now
                        ().plusDays(1));
                // Stored only after downloadTrips returns. If that throws, the old time stays and
                // the next run downloads again.
                AppPreferences.setLastServerTime(serverTime, context);
            }
        }
        syncTripsInRange(LocalDateTime.now().minusDays(4), LocalDateTime.now());
    }

    /**
     * Merging runs before uploading, so categories just created from the server already have
     * remote ids and aren't POSTed back.
     */
    public void syncCategories(String userName, String password) throws IOException, http.HttpException {
        notifyProgress(importCategoriesMessage);
        // This local baseUrl shadows the field and is the endpoint handed to uploadCategories.
        String baseUrl = this.baseUrl + "Category";
        HttpURLConnection connection = HttpHelper.createGetConnection(baseUrl, authHeader);
        HttpHelper.checkResponse(connection);
        StringBuilder builder = HttpHelper.readResponse(connection);
        JsonMapper gson = new JsonMapper();
        CategoryDataList categoryData = gson.fromJson(builder.toString(), CategoryDataList.class);
        mergeCategories(categoryData);
        uploadCategories(baseUrl, gson, dataAccess.getWarningRepository().getTripCategoryDao().queryForAll());
    }

    /**
     * Fetches server trips for the window, sent as start and end query parameters, and applies
     * each one. When a trip has a newer version, the whole chain is applied. Otherwise the trips
     * it references are applied after it.
     */
    public void downloadTrips(String userName, String password, LocalDateTime timeFrom, LocalDateTime timeTo) throws StorageException, IOException, URISyntaxException, http.HttpException {
        String url = baseUrl + "Trip?start=" + TripData.convertToMyTimeFormat(timeFrom) + "&end=" + TripData.convertToMyTimeFormat(timeTo);
        HttpURLConnection connection = HttpHelper.createGetConnection(url, authHeader);
        HttpHelper.checkResponse(connection);
        StringBuilder builder = HttpHelper.readResponse(connection);
        JsonMapper gson = new JsonMapper();
        TripStructList trips = gson.fromJson(builder.toString(), TripStructList.class);
        // The connection is closed once the body is read, before the local merge.
        connection.disconnect();
        // The progress message and its two-second pause come once per download, not once per trip.
        notifyProgress(importTripsMessage);
        for (TripStruct trip : trips) {
            applyTrip(trip.Trip);
            TripData newerVersion = trip.Trip.NewerVersion;
            if (newerVersion != null) {
                applyTripChain(newerVersion);
            } else {
                // References are applied only for a trip without a newer version.
                for (TripData reference : trip.References) {
                    applyTrip(reference);
                }
            }
        }
    }

    /**
     * Uploads one local record. A car, driver, category or journey that lacks a remote id is
     * synced first. A record without a remote id is POSTed and takes the returned id and version.
     * A record that has one is PUT only when dirty, and the method returns early without a PUT
     * when the car can't be loaded or there is no user id.
     */
    public void syncRecord(TimeRecord record) throws StorageException, IOException,
            URISyntaxException, http.HttpException {
        // Rebuilt on each call from the current userName and password fields, in the constructor's
        // format.
        authHeader = "Basic " + android.util.Base64.encodeToString(String.format("%s:%s", userName, password).getBytes(), android.util.Base64.NO_WRAP);
        CrashHandler.log("startSync");
        // The loaded car, driver, category and journey predate these syncs, so each synced one is
        // read again for the remote id it received.
        if (record.getCar() != null && record.getCar().getRemoteId() == null) {
            this.carSync.sync(userName, password);
            record.setCar(dataAccess.getSettings().loadById(record.getCarId()));
        }
        // getUser() is called whenever a user id is set, so the user relation must load for any
        // record with a user id.
        if (record.getUserId() != null && record.getUser().getRemoteId() == null) {
            this.driverSync.sync(userName, password);
            record.setUser(dataAccess.getSettingsRepository().findByKey(record.getUserId()));
        }
        if (record.getCategory() != null && record.getCategory().getRemoteId() == null) {
            syncCategories(userName, password);
            record.setCategory(dataAccess.getJobRepository().findJobById(record.getCategoryId()));
        }
        if (record.getJourney() != null && ((Journey) record.getJourney()).getRemoteId() == null) {
            this.journeySync.sync(userName, password);
            record.setJourney(dataAccess.getTripDao().findById(record.getJourneyId()));
        }
        if (record.getRemoteId() == null) {
            // The record found by the reference key supplies the server reference id. If none is
            // found, the reference is sent as null.
            ITimeRecord referenceImp = dataAccess.getTimeRecordDao().findByReference(record.getReferenceId());
            TripData trip = TripData.convert(record);
            if (referenceImp != null) {
                trip.ReferenceId = referenceImp.getRemoteId();
            } else {
                trip.ReferenceId = null;
            }
            if (record.getPreviousVersionId() != null) {
                ITimeRecord previousImp = dataAccess.getTimeRecordDao().findByPreviousVersionId(record.getPreviousVersionId());
                if (previousImp != null) {
                    trip.PreviousVersionId = previousImp.getRemoteId();
                }
            }
            // Relative ids are replaced by remote ids, so a relative still lacking one after its
            // sync is sent as null.
            if (record.getCar() != null) {
                trip.CarId = record.getCar().getRemoteId();
            }
            if (record.getUser() != null) {
                trip.DriverId = record.getUser().getRemoteId();
            }
            if (record.getJourney() != null) {
                trip.JourneyId = ((Journey) record.getJourney()).getRemoteId();
            }
            if (record.getCategory() != null) {
                trip.CategoryId = record.getCategory().getRemoteId();
            }
            HttpURLConnection connection = HttpHelper.createPostConnection(baseUrl + "Trip", trip, authHeader);
            HttpHelper.checkResponse(connection);
            StringBuilder result = HttpHelper.readResponse(connection);
            JsonMapper gson = new JsonMapper();
            TripData tripData = gson.fromJson(result.toString(), TripData.class);
            // Storing the server id and version means a later run no longer POSTs this record.
            record.setRemoteId(tripData.Id);
            record.setDataVersionSinceLastSync(tripData.Version);
            dataAccess.getWarningRepository().getTimeRecordDao().update(record);
            // A record that is its own reference, the head of its chain, is noted as uploaded in
            // RecordIdPrefs. _referenceId must be non-null here.
            if (record._referenceId.equals(record.getPrimeKey()) && record.getRemoteId() != null) {
                RecordIdPrefs.addUploaded(record.getPrimeKey(), context);
            }
        } else if (record.isDirty()) {
            ITimeRecord referenceImp = dataAccess.getTimeRecordDao().findByReference(record
                    .getReferenceId());
            TripData trip = TripData.convert(record);
            if (referenceImp != null) {
                trip.ReferenceId = referenceImp.getRemoteId();
            } else {
                trip.ReferenceId = null;
            }
            // Unlike the POST branch, this branch reloads car and driver by key instead of using
            // the loaded relations.
            Car car = (Car) dataAccess.getSettings().loadById(record.getCarId());
            if (car == null) {
                CrashHandler.log("Sync null fail on car");
                return;
            }
            trip.CarId = car.getRemoteId();
            // A record with no user id is never PUT and gets no log line.
            if (record.getUserId() == null) {
                return;
            }
            AppUser driver = (AppUser) dataAccess.getSettingsRepository().findByKey(record.getUserId());
            if (driver != null) {
                trip.DriverId = driver.getRemoteId();
                // The journey and category found by id must exist, since their remote ids are read
                // without a null check.
                if (record.getJourneyId() != null) {
                    Journey journey = (Journey) dataAccess.getTripDao().findById(record.getJourneyId());
                    trip.JourneyId = journey.getRemoteId();
                }
                if (record.getCategoryId() != null) {
                    TripCategory category = (TripCategory) dataAccess.getJobRepository().findJobById(record.getCategoryId());
                    trip.CategoryId = category.getRemoteId();
                }
                // The server id travels in the body, and the PUT uses the same Trip endpoint as
                // the POST.
                trip.Id = record.getRemoteId();
                HttpURLConnection connection = HttpHelper.createPutConnection(baseUrl + "Trip", trip, authHeader);
                HttpHelper.checkResponse(connection);
                StringBuilder result = HttpHelper.readResponse(connection);
                JsonMapper gson = new JsonMapper();
                TripData tripData = gson.fromJson(result.toString(), TripData.class);
                // Only the synced version is taken from the reply.
                record.setDataVersionSinceLastSync(tripData.Version);
                dataAccess.getWarningRepository().getTimeRecordDao().update(record);
            } else {
                CrashHandler.log("Sync null fail on driver");
            }
        }
    }

    /**
     * Receives each progress text on the thread running the sync, just before the two-second
     * pause.
     */
    public interface ProgressListener {
        void onProgress(String message);
    }
}
