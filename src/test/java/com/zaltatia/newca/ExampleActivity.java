/*
 * Runs a game's start sequence when the activity is created: the tracker is set up with the
 * activity, pointed at the test URLs, given the app name and version, then sends tracking and a
 * login.
 */
package com.zaltatia.newca;

import android.app.Activity;
import android.os.Bundle;

import com.zaltatia.tracker.GSNTracker;

/**
 * The host game's part: what a game does at start.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GSNTracker.initTracker(this);
        GSNTracker.changeLocalURL(GSNTracker.LOCAL_TEST);
        GSNTracker.setAppInfo("newca", BuildConfig.VERSION_NAME);
        GSNTracker.sendTracking();
        GSNTracker.login("1001", "GG", "", "Example Player");
    }
}
