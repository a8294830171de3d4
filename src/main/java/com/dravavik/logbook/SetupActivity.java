/*
 * Drives first-run setup. On each resume it reads the stored cars and users: with neither it shows
 * the create-car panel, with cars but no users the create-user panel, and with both it moves to
 * MainActivity. Location permission results are kept in permissionsGranted, which onPause clears,
 * so a denial seen in onRequestPermissionsResult reaches the next onResume. That onResume offers
 * to ask again. A SyncHelper is attached on resume and released on pause; a finished sync re-runs
 * the view check. Activity results refresh sync credentials, can start a sync, and can import a
 * backup in the background with a result dialog.
 */
package com.dravavik.logbook;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavik.freelogbook.R;

import app.theme.AppTheme;

import app.route.AppPreferences;
import app.route.BackgroundTask;
import app.route.StorageDirs;

import app.backup.AppConfig;
import app.backup.ResultCodes;

import documents.ImportSource;

import app.dialog.BaseFragment;
import app.dialog.ConfirmCheckDialogFragment;
import app.dialog.ConfirmDialog;
import app.dialog.InfoDialogFragment;
import app.dialog.SyncDialogFragment;

import app.trip.BaseTripActivity;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * Guides the user through granting location permissions and creating the first car and driver.
 */
public class SetupActivity extends BaseTripActivity implements
      SyncDialogFragment.SyncListener {

	/**
	 * Created in onCreate; attach and release follow onResume and onPause. The null checks cover
	 * calls that arrive before creation.
	 */
	SyncHelper presenter;

	/**
	 * Must equal the literal 665 passed in requestLocationPermissions, or the switch in
	 * onRequestPermissionsResult never matches.
	 */
	private final int permissionRequestCode = 665;
	private final int requestCount = 2;

	public boolean initialized = false;
	/**
	 * Created once in onCreate and reused for each import.
	 */
	private InfoDialogFragment progressDialog;

    private LinearLayout permissionsLayout;
    private LinearLayout createCarLayout;
    private LinearLayout createUserLayout;

	/**
	 * Three states: null means no result since the last pause, true means all granted, false means
	 * at least one denied.
	 */
	Boolean permissionsGranted = null;

	int pendingCount = 0;

	Handler handler = new Handler();

    /**
     * True only between onResume and onPause. It stops the denial dialog being shown while the
     * activity is not resumed.
     */
    private boolean resumed = false;

	/**
	 * Delegates to SyncHelper; presenter must be set, which onCreate does.
	 */
	@Override
	public boolean isReady() {
		return presenter.isReady();
	}


	@Override
	protected int getLayoutResId() {
		return R.layout.activity_setup;
	}

	@Override
	public void onRetry() {
		presenter.onRetry();

	}

	Runnable idleTask = new Runnable() {

		@Override
		public void run() {
		}
	};

	/**
	 * On API 29 and later, background location is requested together with fine and coarse
	 * location. Earlier versions only ask for fine and coarse.
	 */
	private void requestLocationPermissions() {
        if (Build.VERSION.SDK_INT >= 29) {
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 665);
        } else
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The JELLY_BEAN branch covers every older supported version. Below it, nothing is
            // requested and no result callback follows.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 665);
        }
	}

	/**
	 * The progress dialog is shown on the main thread before the task starts and dismissed in
	 * showImportResult.
	 */
	private void importBackup(final ImportSource source) {
		progressDialog.show(getSupportFragmentManager(), "tag");

		new BackgroundTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				return parseInBackground((ImportSource[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				showImportResult((ImportResult) result);
			}

			// Only the first source is parsed; execute always passes a one-element array.
			protected ImportResult parseInBackground(ImportSource... params) {
				return parseBackup(params[0]);
			}

			protected void showImportResult(ImportResult result) {
				super.onPostExecute(result);

				progressDialog.dismiss();
				BaseFragment dialog;
				// Null message means success. The string "incompatible" gets its own dialog, and
				// any other message is appended to a generic error text.
				if(result.message != null) {
					if(result.message.equals("incompatible")) {
						dialog = ConfirmCheckDialogFragment.newTextYesInstance(
								"Incompatible!",
								"This backup is incompatible with currently installed version",
								"ok");
					} else {
						// The message is appended right after the period with no space, for
						// example "Can't import the selected file.bad zip".
						dialog = ConfirmCheckDialogFragment.newTextYesInstance("Error", "Can't import the selected file." + result.message, "ok");
					}
				} else {
					// Success leads to MainActivity only when the user confirms the dialog,
					// through goToMain.
					dialog =  ConfirmDialog.newInstance(
							R.string.import_successfull_title,
							R.string.import_successfull_message);
					((ConfirmDialog)dialog).setListener(new ConfirmDialog.ConfirmListener() {
						@Override
						public void onConfirm(boolean checked) {
							goToMain();
						}
					});
					((ConfirmDialog)dialog).checked = true;
				}
				// Both outcome types share one tag, so only one result dialog is expected at a
				// time.
				dialog.show(getSupportFragmentManager(), "YesNoDialogFragment");
			}
		}.execute(new ImportSource[]{source});
	}

	ImportResult parseBackup(ImportSource source) { return new ImportResult(); }

	/**
	 * Non-static inner class, so each instance holds a reference to the activity.
	 */
	class ImportResult {
		public String message = null;
		public Integer errorCode = null;
	}

	/**
	 * Credentials are reloaded after every returning activity, whatever the request code, so edits
	 * made in another screen are picked up here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(presenter != null) {
			presenter.setCredentials(AppPreferences.getSyncCredentials(this));
		}

		// Keyed on the result code, not the request code, so any child screen can ask for a sync
		// by returning SYNC_REQUESTED.
		if(resultCode == ResultCodes.SYNC_REQUESTED) {
			if(presenter != null) {
				presenter.requestSync();
			}
		}
		// Request code 2233 with a returned data Intent holds the document Uri to import. A
		// cancelled pick gives null data and is ignored.
		if (requestCode == 2233 && data != null) {
			ImportSource source = ImportSource.create(this, data.getData());
			importBackup(source);
		}
	}

	/**
	 * The file name is fixed, so each backup in the configured directory overwrites the previous
	 * one.
	 */
	public static File getBackupFile(AppConfig config, Context context) {
		File dir = StorageDirs.getStorageDir(config.getBackupDirectory(), context);
		return new File(dir, "backup_forPRO" + ".zip");
	}

	void backup() {
	}

	/**
	 * Called from onResume, after a granted permission result and after a finished sync, so it
	 * always reflects the current stored data.
	 */
	private void updateViewState() {
        TextView title = (TextView) findViewById(R.id.tvCreateCarTitle);
        title.setText(R.string.welcome_to_triptracker);
        hideHomeButton();
		// Until the licence is accepted, the toolbar is shown with a blank title and checkAppState
		// is run.
		if(!AppPreferences.isTripLicenceAccepted(this)) {
			toolbar.setVisibility(View.VISIBLE);
            toolbar.setTitle(" ");
			checkAppState();
		}

        List cars;
        cars = getComponent().getSettings().listAll();
        List users;
        users = getComponent().getSettingsRepository().getAll();

		// With at least one car and one user, setup is done and MainActivity replaces this screen.
		if(!cars.isEmpty() && (!users.isEmpty())) {
            goToMain();
        }

        // Each panel state hides the permissions panel. When both lists are non-empty,
        // visibilities are left as they are.
        if(cars.isEmpty()) {
            permissionsLayout.setVisibility(View.GONE);
            createCarLayout.setVisibility(View.VISIBLE);
            createUserLayout.setVisibility(View.GONE);
        } else if((cars.size() != 0) && users.isEmpty()) {
            // Cars exist but no user yet: only the create-user panel is shown.
            permissionsLayout.setVisibility(View.GONE);
            createCarLayout.setVisibility(View.GONE);
            createUserLayout.setVisibility(View.VISIBLE);
        }
	}

    /**
     * finish keeps Back on the main screen from returning to setup.
     */
    private void goToMain() {
        Intent i = new Intent(SetupActivity.this, MainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        progressDialog = InfoDialogFragment.newInstance();
		// Uses the helper field from BaseTripActivity, so super.onCreate must run first.
		presenter = new SyncHelper(this, this.helper);

		presenter.callback = new SyncHelper.SyncCallback() {
			@Override
			public void onSyncMessage(String message) {

			}

			// A completed sync may have brought cars and users, so the panels are re-evaluated and
			// may move on to MainActivity.
			@Override
			public void onSyncDone() {
				updateViewState();
			}

			// A sync error clears both the stored and the in-memory credentials, so the next sync
			// needs new ones.
			@Override
			public void onSyncError(String message) {
				AppPreferences.setSyncCredentials(SetupActivity.this, null);
				presenter.setCredentials(null);
			}
		};

        // The three panels take turns: updateViewState shows at most one of them.
        permissionsLayout = (LinearLayout) findViewById(R.id.llPermissions);
        createCarLayout = (LinearLayout) findViewById(R.id.llCreateCar);
        createUserLayout = (LinearLayout) findViewById(R.id.llCreateUser);

        // The explanation string is parsed as HTML, so markup inside the resource is rendered.
        TextView tvPermissionsExplain = (TextView) findViewById(R.id.tvPermissions);
        tvPermissionsExplain.setText(
                Html.fromHtml(
                        "" + getResources().getString(R.string.triptracker_permission_explanation)));

        // The three action links use the theme's accent colour so they read as tappable.
        TextView tvGrantPermission = (TextView) findViewById(R.id.tvGrantPermissions);
        tvGrantPermission.setTextColor(getResources().getColor(AppTheme.getInstance(this).getAccentColor()));

        TextView tvCreateCar = (TextView) findViewById(R.id.tvCreateCar);
        tvCreateCar.setTextColor(getResources().getColor(AppTheme.getInstance(this).getAccentColor()));

        TextView tvCreateUser = (TextView) findViewById(R.id.tvCreateUser);
        tvCreateUser.setTextColor(getResources().getColor(AppTheme.getInstance(this).getAccentColor()));

        // Only requests the permissions; the result arrives in onRequestPermissionsResult.
        tvGrantPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocationPermissions();
            }
        });

        // The car and user screens are started without a result; onResume runs updateViewState on
        // return and notices the new records.
        tvCreateCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SetupActivity.this, CarActivity.class);
                startActivity(intent);
            }
        });

        tvCreateUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SetupActivity.this, UserActivity.class);
                startActivity(intent);
            }
        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.setup_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Backup is the only item handled here.
		if (id == R.id.action_backup) {
			backup();
		}
		return false;
	}

	@Override
	protected void onPause() {
        // Set before super.onPause so a dialog cannot be shown once pausing has begun.
        resumed = false;
		super.onPause();
		// Clearing here makes a denial dialog depend only on the result delivered after this
		// pause.
		permissionsGranted = null;
		if (presenter != null) {
			presenter.release();
		}
	}

	/**
	 * For example, results [GRANTED, DENIED] set permissionsGranted to false and return; the
	 * following onResume then shows the retry dialog.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case permissionRequestCode: {
				// An empty result array, as on a cancelled request, skips the check, leaves
				// permissionsGranted unchanged and goes straight to updateViewState.
				if (grantResults.length > 0) {
					// if any permission is denied, the user is told in onResume and can grant them again
					permissionsGranted = true;
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							permissionsGranted = false;
						}
					}
					if(!permissionsGranted) return;
				}
                // Only reached when every permission was granted or the array was empty.
                updateViewState();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Set before the dialog check below, so the dialog can be shown during this resume.
        resumed = true;
        toolbar.setTitle(" ");
		// The presenter is attached before updateViewState, so sync callbacks work from this point
		// on.
		if (presenter != null) {
			presenter.attach();
		}
        updateViewState();

        // Only an explicit denial since the last pause shows the dialog; null, meaning no recent
        // result, does not.
        if(permissionsGranted != null && !permissionsGranted) {
            final ConfirmCheckDialogFragment fragment=ConfirmCheckDialogFragment.newResYesInstance(R.string.error,
                    R.string.not_all_permissions_granted, R.string.bt_Ok);
            fragment.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                @Override
                public void onYes() {
                    requestLocationPermissions();
                }

                @Override
                public void onNo() {

                }
            };
            // Showing the fragment only while resumed avoids committing a fragment transaction
            // after the state has been saved.
            if (resumed) {
                fragment.show(getSupportFragmentManager(), "NotAllPermissions");
            }
        }
	}

	/**
	 * Forwards the chosen date range to SyncHelper.
	 */
	@Override
	public void onDatesChosen(LocalDateTime from, LocalDateTime to) {
		presenter.onDatesChosen(from, to);
	}
}
