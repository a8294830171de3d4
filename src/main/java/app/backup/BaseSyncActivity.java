package app.backup;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.dravavik.freelogbook.R;

import app.route.AppPreferences;
import app.route.SyncCredentials;
import app.theme.AppTheme;

/**
 * Base of the sync account screen: the e-mail and password of the sync account are entered and
 * stored, and the screen then closes with ResultCodes.SYNC_REQUESTED so that the caller starts the
 * sync with them. The subclass adds the toolbar menu and clears the local sync data on request.
 */
public abstract class BaseSyncActivity extends AppCompatActivity {
    private EditText emailEdit;
    private EditText passwordEdit;

    /**
     * Forgets what the last syncs recorded locally, so the next sync sends everything again.
     */
    protected abstract void clearSyncData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppTheme.applyTheme(this);
        setContentView(R.layout.activity_sync_setup);

        emailEdit = findViewById(R.id.etSyncEmail);
        passwordEdit = findViewById(R.id.etSyncPassword);

        // Stored credentials are shown for editing.
        SyncCredentials stored = AppPreferences.getSyncCredentials(this);
        if (stored != null) {
            emailEdit.setText(stored.getEmail());
            passwordEdit.setText(stored.getPassword());
        }

        Button startButton = findViewById(R.id.btSyncStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storeCredentialsAndRequestSync();
            }
        });
    }

    /**
     * Both fields are required; an empty one is marked and nothing is stored.
     */
    private void storeCredentialsAndRequestSync() {
        String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (email.isEmpty()) {
            emailEdit.setError(getString(R.string.sync_email_required));
            return;
        }
        if (password.isEmpty()) {
            passwordEdit.setError(getString(R.string.sync_password_required));
            return;
        }

        SyncCredentials credentials = new SyncCredentials();
        credentials.setEmail(email);
        credentials.setPassword(password);
        AppPreferences.setSyncCredentials(this, credentials);

        setResult(ResultCodes.SYNC_REQUESTED);
        finish();
    }
}
