/*
 * Help screen: it supplies BaseInfoActivity with the "Help" folder name, the PDF file-name and URL
 * string resources, and a large icon, and the base class does the rest.
 */
package com.dravavik.logbook;

import android.os.Bundle;

import app.backup.BaseInfoActivity;

import com.dravavik.freelogbook.R;

public class TripTrackerHelpActivity extends BaseInfoActivity {

    @Override
    protected String getFolderName() {
        return "Help";
    }

    @Override
    protected int getFileNameRes() {
        return R.string.help_pdfUri;
    }

    @Override
    protected int getUrlRes() {
        return R.string.help_pdfUrl;
    }

    @Override
    protected int getImageRes() {
        return R.drawable.iconlarge_black;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
