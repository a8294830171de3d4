/*
 * Connects an activity's sync UI to SyncService. requestSync chooses between credential setup, the
 * sync dialog and an upgrade purchase. onDatesChosen, called from the dialog, starts the service
 * with dates, credentials and server URL, then binds to it. Once bound, the service's listener
 * calls run on the UI thread and go to the optional SyncCallback, the first SyncDialogFragment
 * found, and each Refreshable fragment. attach reads stored credentials and rebinds to a sync that
 * is already running, reopening the dialog if it is not shown; release undoes the binding, with
 * the bound flag keeping bind and unbind paired.
 */
package com.dravavik.logbook;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.service.SyncService;

import app.backup.AppConfig;
import app.dialog.SyncDialogFragment;
import app.misc.BillingManager;
import app.refresh.Refreshable;
import app.route.AppPreferences;
import app.route.SyncCredentials;

import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * Acts as the SyncDialogFragment's listener: the dialog calls isReady, onRetry and onDatesChosen
 * here.
 */
public class SyncHelper implements SyncDialogFragment.SyncListener{
    public AppCompatActivity activity;
    BillingManager upgradeHandler;

    /**
     * Optional hooks for the host; each use checks callback for null first, so leaving it unset
     * only drops these notifications. onSyncMessage receives service error text and onSyncError
     * receives authentication failure text.
     */
    public interface SyncCallback{
        public void onSyncMessage(String msg);
        public void onSyncDone();
        public void onSyncError(String msg);
    }

    public SyncCallback callback;

    /**
     * Set by attach or setCredentials and read by requestSync; null there sends the user to
     * SyncSetup instead of opening the dialog.
     */
    protected SyncCredentials credentials;
    /**
     * True after a successful bindService; bindSyncService skips binding and unbindSyncService
     * only unbinds while it is set.
     */
    private boolean bound = false;
    private SyncService syncService;

    public SyncHelper (AppCompatActivity activity, BillingManager upgradeHandler){
        this.activity = activity;
        this.upgradeHandler = upgradeHandler;
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to SyncService: cast the IBinder and get the service instance
            SyncService.LocalBinder binder = (SyncService.LocalBinder) service;
            syncService = binder.getService();
            // Replaces the service's listener with one tied to this helper's activity. Each
            // callback posts its work with runOnUiThread so fragment lookup and view updates
            // happen on the main thread, and only the first SyncDialogFragment in the fragment
            // list is updated.
            syncService.listener = new SyncService.SyncListener() {
                @Override
                public void onProgress(final String msg) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List fragments = getActivity().getSupportFragmentManager().getFragments();
                            for (Object fragment: fragments) {
                                if (fragment instanceof SyncDialogFragment) {
                                    ((SyncDialogFragment) fragment).setProgressMessage(msg);
                                    break;
                                }
                            }
                        }
                    });
                }

                @Override
                public void onSuccess() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Success notifies the callback first, then switches the dialog with
                            // showContent and refreshes the other fragments.
                            if (callback != null) callback.onSyncDone();
                            List fragments = getActivity().getSupportFragmentManager().getFragments();
                            for (Object fragment: fragments) {
                                if (fragment instanceof SyncDialogFragment) {
                                    ((SyncDialogFragment) fragment).showContent();
                                    break;
                                }
                            }
                            refreshFragments();
                        }
                    });
                }

                @Override
                public void onError(final String msg) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) callback.onSyncMessage(msg);
                            List fragments = getActivity().getSupportFragmentManager().getFragments();
                            for (Object fragment: fragments) {
                                if (fragment instanceof SyncDialogFragment) {
                                    ((SyncDialogFragment) fragment).showResult(msg);
                                    break;
                                }
                            }
                            refreshFragments();
                        }
                    });
                }

                @Override
                public void onAuthFailure(final String msg) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Authentication failures go to callback.onSyncError, while plain
                            // errors above go to onSyncMessage; both show the text in the dialog
                            // and refresh fragments.
                            if (callback != null) callback.onSyncError(msg);
                            List fragments = getActivity().getSupportFragmentManager().getFragments();
                            for (Object fragment: fragments) {
                                if (fragment instanceof SyncDialogFragment) {
                                    ((SyncDialogFragment) fragment).showResult(msg);
                                    break;
                                }
                            }
                            refreshFragments();
                        }
                    });
                }
            };
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the service reference is cleared; bound keeps its value, so a later release
            // still calls unbindService.
            syncService = null;
        }
    };

    private void bindSyncService() {
        // Bind flags of 0 omit BIND_AUTO_CREATE, so this attaches only to a sync that
        // SyncService.running reports as active and does not create the service.
        if (!bound && SyncService.running) {
            Intent intent = new Intent(getActivity(), SyncService.class);
            bound = getActivity().bindService(intent, connection, 0);
            boolean found = false;
            List fragments = getActivity().getSupportFragmentManager().getFragments();
            for (Object fragment: fragments) {
                if (fragment instanceof SyncDialogFragment) {
                    found = true;
                    break;
                }
            }
            // When no sync dialog is showing, it is reopened with the stored credentials so
            // progress has somewhere to appear; with none stored, nothing is shown.
            if (!found) {
                SyncCredentials credentials = AppPreferences.getSyncCredentials(getActivity());
                if (credentials!= null) showSyncDialog(credentials);
            }
        }
    }

    private void refreshFragments(){
        final List fragments = getActivity().getSupportFragmentManager().getFragments();
        // Guards against a null fragment list before iterating.
        if(fragments == null) return;
        for (Object f : fragments){
            if (f instanceof Refreshable){
                final Refreshable refreshable = (Refreshable) f;
                // When already on the UI thread, as from the service callbacks above,
                // runOnUiThread runs each refresh at once.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshable.refresh();
                    }
                });

            }
        }
    }

    /**
     * Unbinds only when a bind was made. The dialog reaches its host through the activity,
     * so it holds no listener that would need detaching.
     */
    private void unbindSyncService(){
        if (bound && connection != null) {
            getActivity().unbindService(connection);
            bound = false;
        }
    }

    @Override
    public boolean isReady() {
        // Reports the service's static running flag, not whether this helper is bound.
        return SyncService.running;
    }

    public AppCompatActivity getActivity(){return activity;}

    public void release() {
        unbindSyncService();
    }

    @Override
    public void onRetry() {
        // Sends the service an intent with STOP set to true through startService.
        Intent intent = new Intent(getActivity(),SyncService.class);
        intent.putExtra("STOP", true);
        getActivity().startService(intent);
    }

    public void attach(){
        // Credentials are re-read from preferences on each attach, so values saved since the last
        // attach are used by the next requestSync.
        credentials = AppPreferences.getSyncCredentials(getActivity());
        bindSyncService();
    }

    public void setCredentials(SyncCredentials syncCredentials){
        this.credentials = syncCredentials;
    }

    protected void showSyncDialog(SyncCredentials syncCredentials){
        SyncDialogFragment.newInstance(syncCredentials.getEmail(), "www.sync-service.example").show(getActivity().getSupportFragmentManager(), "SYNC_DIALOG");
    }

    public void requestSync() {
        // Three outcomes: with no credentials SyncSetup opens for a result with request code 9901,
        // a premium app opens the sync dialog, and otherwise BillingManager starts the purchase
        // flow.
        if (credentials == null){
            Intent intent = new Intent(getActivity(),SyncSetup.class);
            getActivity().startActivityForResult(intent, 9901);
        }else {
            if( ((AppConfig) getActivity().getApplication()).isPremium()){
            showSyncDialog(credentials);
            }else {
                upgradeHandler.buyOnlineServices();
            }
        }
    }

    @Override
    public void onDatesChosen(LocalDateTime startDate, LocalDateTime endDate){
        // Credentials come from preferences again rather than the credentials field, and both
        // dates travel as their toString text.
        SyncCredentials syncCredentials = AppPreferences.getSyncCredentials(getActivity());
        Intent intent = new Intent(getActivity(), SyncService.class); // Build the intent for the service
        intent.putExtra("START_DATE", startDate.toString());
        intent.putExtra("END_DATE", endDate.toString());

        intent.putExtra("EMAIL", syncCredentials.getEmail());
        // Uses the stored sync URL, falling back to the server_url string resource.
        intent.putExtra("SERVER_URL", AppPreferences.getSyncUrl(getActivity(), getActivity().getString(R.string.server_url)));
        intent.putExtra("PASSWORD", syncCredentials.getPassword());
        // From Android O on, a service started while the app may be in the background must be
        // started with startForegroundService.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            getActivity().startForegroundService(intent);
        }else{
            getActivity().startService(intent);
        }
        Intent localIntent = new Intent(getActivity(), SyncService.class); // Build the intent for the service
        // Binds after starting so progress reaches this helper.
        bound = getActivity().bindService(localIntent, connection, 0);
    }
}
