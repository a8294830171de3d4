/*
 * Test screen that fills every TroubleCodesFragment with an OBD log on resume. The log belongs to
 * one fixed time record. It is shown at once, then pushed again twice after a 2-second background
 * wait each.
 */
package com.dravavik.logbook;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.trip.BaseTripActivity;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.OdbLog;
import com.dravavik.logbook.fragments.obd.speedometer.TroubleCodesFragment;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TroubleCodeTestActivity extends BaseTripActivity
        implements TroubleCodesFragment.ClearCodesListener {

    /**
     * Sleeps about 2 s on a background thread, then updates the fragment in onPostExecute on the
     * UI thread. The logs list must be non-empty, because its first element is used.
     */
    private void loadTroubleCodesDelayed(final TroubleCodesFragment fragment, final List logs)
    {
        new AsyncTask<Void, Void, Void>() {

           @Override
           protected Void doInBackground(Void ... params) {
               try {
                   Thread.sleep(2000);
               } catch (InterruptedException e) {
                   e.printStackTrace();
               }
               return null;
           }
           @Override
           protected void onPostExecute(Void result) {
               super.onPostExecute(result);
               fragment.updateWithLog((OdbLog) logs.get(0));
           }
        }.execute();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_trouble_codes_test;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for ( Fragment d : fragments){
            if (d instanceof TroubleCodesFragment){
                TroubleCodesFragment fragment = (TroubleCodesFragment)d;
                // Logs are looked up for the time record with id 1286, and only the first one is
                // displayed.
                List logs = getComponent().getOdbLogRepository().findRelatedRecords(getComponent().getTimeRecordDao().findRecordById(1286L));
                fragment.updateWithLog((OdbLog) logs.get(0));
                // Two separate delayed tasks are started, so the fragment receives the same log
                // twice more after the immediate update.
                loadTroubleCodesDelayed(fragment, logs);
                loadTroubleCodesDelayed(fragment, logs);
            }
        }
    }

    @Override
    public void onClearCodes() {

    }
}
