/*
 * Starts the Cordova activity with crash reporting set up, shows the launch page from config.xml,
 * and can switch the web view to the index.html among the files the TSWrapper plugin downloaded.
 */
package com.drasara.dansville;

import android.os.Bundle;

import com.bugsnag.android.Bugsnag;
import com.drasara.tswrapper.TSWrapper;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // the plugin leaves breadcrumbs, so Bugsnag has to be started first
        Bugsnag.init(this);

        super.onCreate(savedInstanceState);

        // set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }

    /**
     * Loads the home page of the downloaded files
     */
    public void loadInternal() {
        loadUrl("file://" + getFilesDir().getAbsolutePath() + TSWrapper.getInternalPath() + "index.html");
    }
}
