/*
 * Builds an information screen that shows the app's version and build, a logo from the subclass
 * and an optional title from the TITLE intent extra. When the subclass names a folder, a link
 * shows the URL resource: it turns bold while pressed, and a tap opens a PDF from that folder. If
 * the PDF is not there yet, it is downloaded from the URL to the same path behind a progress
 * dialog and then opened. Subclasses supply the folder, the image, and the file name and URL
 * resources.
 */
package app.backup;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.InfoDialogFragment;
import app.download.DownloadTask;
import app.ids.ResIds;
import app.route.FileOpener;
import app.route.StorageDirs;
import app.theme.AppTheme;

import java.io.File;
import com.dravavik.freelogbook.R;

public abstract class BaseInfoActivity extends AppCompatActivity {

    /**
     * Created at the end of onCreate; the link's click can only run after onCreate returns, so the
     * dialog is already set when openOrDownloadFile uses it.
     */
    private InfoDialogFragment progressFragment;

    private void applyStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(getResources().getColor(AppTheme.getInstance(this).getAccentColor()));
    }

    /**
     * Returning null makes onCreate skip the link and directory views, so no download action is
     * wired.
     */
    protected abstract String getFolderName();

    protected abstract int getImageRes();

    protected abstract int getFileNameRes();

    protected abstract int getUrlRes();

    /**
     * A null folder does nothing; a file already present is opened directly, and otherwise it is
     * downloaded to that same path, so later taps open the local copy.
     */
    private void openOrDownloadFile() {
        String fileName = getResources().getString(getFileNameRes());
        File dir = StorageDirs.getStorageDir(getFolderName(), this);
        if (dir != null) {
            File result = new File(dir, fileName);
            if (result.exists()) {
                FileOpener.openPdf(result, this);
            } else {
                String url = getResources().getString(getUrlRes());
                DownloadTask downloadTask = new DownloadTask(result.getPath(),url);
                downloadTask.callback = new DownloadTask.DownloadCallback() {
                    @Override
                    public void onDownloaded(String filePath) {
                        progressFragment.dismiss();
                        FileOpener.openPdf(new File(filePath), BaseInfoActivity.this);
                    }

                    @Override
                    public void onError() {
                        // On error only the dialog is dismissed; nothing is opened and no message
                        // is shown.
                        progressFragment.dismiss();
                    }
                };
                progressFragment.show(BaseInfoActivity.this.getSupportFragmentManager(), "my_progressbar");
                downloadTask.execute();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        AppTheme.applyTheme(BaseInfoActivity.this);
        applyStatusBarColor();
        setContentView(R.layout.layout_base_info);
        final TextView version = (TextView) findViewById(ResIds.versionText);
        final TextView info = (TextView) findViewById(ResIds.titleText);
        // The TITLE extra replaces the title text from the layout.
        if (getIntent() != null && getIntent().hasExtra("TITLE"))
            info.setText(getIntent().getStringExtra("TITLE"));
        ImageView imageView = (ImageView) findViewById(ResIds.logoImage);
        imageView.setImageResource(getImageRes());
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            final String versionOut = packageInfo.versionName;
            final int buildNr = packageInfo.versionCode;
            // Produces "<label> <versionName> Build: <versionCode>"; if the package lookup fails,
            // the text keeps its layout value.
            version.setText(new StringBuilder().append(getText(R.string.versionLabelRes))
                    .append(" " + versionOut + " Build: " + buildNr).toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (getFolderName() != null) {
            final TextView machines = (TextView) findViewById(ResIds.downloadLink);
            final TextView directory = (TextView) findViewById(ResIds.directoryText);
            machines.setVisibility(View.VISIBLE);
            directory.setVisibility(View.VISIBLE);
            machines.setText(getResources().getString(getUrlRes()));
            machines.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Bold while the finger is down or moving, normal on release or cancel;
                    // returning false lets the click listener still receive the tap.
                    if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                        machines.setTypeface(null, Typeface.BOLD);
                    } else {
                        machines.setTypeface(null, Typeface.NORMAL);
                    }
                    return false;
                }
            });
            machines.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openOrDownloadFile();
                }
            });
        }
        progressFragment = InfoDialogFragment.newInstance();
    }
}
