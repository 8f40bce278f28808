/*
 * Starts ExampleActivity under Robolectric and polls the tracker's log output until both the
 * INSTALL and the LOGIN reply show a Result of 1, failing after ten seconds. The server answering
 * the LOCAL_TEST URLs has to be running before the test starts.
 */
package com.zaltatia.newca;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.zaltatia.tracker.GSNTracker;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts ExampleActivity against the tracking server stand-in (stubs/TrackerServer.java) and
 * waits for the INSTALL and LOGIN replies. Not in the default test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void gameStartsAndTheServerAcceptsItsEvents() throws Exception {
        ShadowLog.setLoggable(GSNTracker.GSNTRACKER_TAG, Log.VERBOSE);
        Robolectric.buildActivity(ExampleActivity.class).setup();

        long end = System.currentTimeMillis() + 10000;
        while (!(replied("INSTALL") && replied("LOGIN")) && System.currentTimeMillis() < end) {
            // Each pass moves the main looper's clock 50 ms so delayed posts run, then sleeps 50
            // ms of real time so the replies can arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(replied("INSTALL"));
        assertTrue(replied("LOGIN"));
    }

    static boolean replied(String action) {
        // Replies are read from entries tagged SDK_VERSION, not GSNTRACKER_TAG, and the message
        // must match exactly, so a reply of {"Result":0} for a signature that did not match never
        // counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GSNTracker.SDK_VERSION)) {
            if (item.msg.equals("onResponseService with action " + action + " : {\"Result\":1}")) return true;
        }
        return false;
    }
}
