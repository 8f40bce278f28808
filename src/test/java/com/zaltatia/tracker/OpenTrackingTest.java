/*
 * Checks what sendTracking sends at launch: INSTALL, again on each launch until a reply with
 * Result 1, then ACTIVE, each carrying the partner, app and version settings. It also checks how
 * clearCache acts with and without test mode, and that changeLocalURL switches the host. The URL
 * test reads the tracker's log lines instead of recorded requests.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class OpenTrackingTest extends TrackerTestBase {

    @Test
    public void sendsInstallUntilAConfirmedReplyThenActiveWithTheAppSettings() throws Exception {
        start();
        GSNTracker.setPartnerID("P1");
        GSNTracker.setNativeVersion("n7");
        GSNTracker.setJSVersion("j8");
        // A Result of 0 leaves the install unconfirmed, so the next launch must send INSTALL
        // again.
        result = 0;
        GSNTracker.sendTracking();
        Request first = await(1).get(0);
        assertEquals("INSTALL", first.get("actiontype"));
        assertEquals("P1", first.get("partnerid"));
        assertEquals("app", first.get("appname"));
        assertEquals("1.0", first.get("appVersion"));
        assertEquals("Android", first.get("appOS"));
        assertEquals("n7", first.get("NativeVersion"));
        assertSignedWithPartner(first);

        result = 1;
        GSNTracker.sendTracking();
        assertEquals("INSTALL", await(2).get(1).get("actiontype"));

        // After the confirmed install the third launch sends ACTIVE, which carries the JS version.
        GSNTracker.sendTracking();
        Request active = await(3).get(2);
        assertEquals("ACTIVE", active.get("actiontype"));
        assertEquals("j8", active.get("JSVersion"));
        assertSignedWithPartner(active);
    }

    @Test
    public void clearCacheMakesTheNextLaunchAnInstallOnlyInTestMode() throws Exception {
        start();
        GSNTracker.sendTracking();
        await(1);

        GSNTracker.setTestSDK(false);
        // Outside test mode clearCache must keep the install record, so the next launch still
        // sends ACTIVE.
        GSNTracker.clearCache();
        GSNTracker.sendTracking();
        assertEquals("ACTIVE", await(2).get(1).get("actiontype"));

        GSNTracker.setTestSDK(true);
        GSNTracker.clearCache();
        GSNTracker.sendTracking();
        assertEquals("INSTALL", await(3).get(2).get("actiontype"));
    }

    @Test
    public void changeLocalURLPointsEventsAtTheRegion() throws Exception {
        // The URL check relies on log lines, so the tracker's tag is made loggable at every level
        // first.
        ShadowLog.setLoggable(GSNTracker.GSNTRACKER_TAG, Log.VERBOSE);
        start();
        GSNTracker.changeLocalURL(GSNTracker.LOCAL_SEA);
        GSNTracker.sendTracking();
        // Only the logged request line is checked, so the test does not need the region host to
        // answer.
        String sent = "TrackerService INSTALL:https://trackingsea.tracker.example/TrackClickInstall/log_directclient.php?partnerid=";
        long end = System.currentTimeMillis() + 5000;
        while (!logged(sent) && System.currentTimeMillis() < end) step();
        assertTrue(logged(sent));
        assertTrue(logged("changeLocalURL 2 : https://trackingsea.tracker.example/"));
    }

    /**
     * Matching by prefix lets the logged URL go on with query values that change from run to run.
     */
    static boolean logged(String start) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(GSNTracker.SDK_VERSION);
        for (ShadowLog.LogItem item : logs) {
            if (item.msg.startsWith(start)) return true;
        }
        return false;
    }
}
