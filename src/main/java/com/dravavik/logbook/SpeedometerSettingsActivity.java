/*
 * Settings screen for the speedometer, built from an XML preference resource. Its standby-range
 * entry opens a date-range dialog and stores the chosen start and end, and back navigation returns
 * explicitly to SpeedometerActivity.
 */
package com.dravavik.logbook;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import app.dialog.DateRangeDialog;
import app.route.AppPreferences;

import com.dravavik.freelogbook.R;

import org.joda.time.LocalDateTime;

public class SpeedometerSettingsActivity extends PreferenceActivity {
	
	@Override
	public void onBackPressed() {
	    // Starts the speedometer screen and finishes this one instead of only popping back.
	    Intent intent = new Intent(this, SpeedometerActivity.class);
	    startActivity(intent);
	    finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.speedometer_preferences);
	       
	      
		Preference range=findPreference("OBDII_STANDBY_RANGE");
		range.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				 
				DateRangeDialog df=DateRangeDialog.newInstance(
						AppPreferences.getObdiiStandbyStart(SpeedometerSettingsActivity.this),
				        AppPreferences.getObdiiStandbyEnd(SpeedometerSettingsActivity.this));
			    df.listener=new DateRangeDialog.OnRangeSetListener() {
					
					@Override
					public void onRangeSet(LocalDateTime start, LocalDateTime end) {
						// If either end is missing, nothing is saved and the stored range stays as
						// it was.
						if(start!=null&&end!=null){
							// identical start and end clears the standby range
							if(start.equals(end)){
								// The assignment expression nulls the local end and passes null as
								// the start, so the next line also stores null as the end.
								AppPreferences.setObdiiStandbyStart(SpeedometerSettingsActivity.this, end=null);
							}else{
								AppPreferences.setObdiiStandbyStart(SpeedometerSettingsActivity.this, start);
							}
							AppPreferences.setObdiiStandbyEnd(SpeedometerSettingsActivity.this, end);
						}
					}
				};
				
				
			    df.show(SpeedometerSettingsActivity.this.getFragmentManager(), "TimeRangePicker_nonSupportLib");	
			    
				return true;
			}
		});
	}
}
