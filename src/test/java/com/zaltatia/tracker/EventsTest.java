/*
 * Checks the event calls that go straight to the server: installGame and activeGame with another
 * game's ids, JS error diagnostics, screen, step and custom logs, and batched bulk logs. Each test
 * starts the tracker, makes its calls, then waits with await for the expected number of recorded
 * requests and reads their decoded fields and signatures.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class EventsTest extends TrackerTestBase {

    @Test
    public void otherGameEventsCarryTheirOwnIds() throws Exception {
        start();
        // The test expects INSTALL to carry the partner, app name and version given here, not
        // those set by setAppInfo in start.
        GSNTracker.installGame("P2", "G2", "9");
        Request install = await(1).get(0);
        assertEquals("INSTALL", install.get("actiontype"));
        assertEquals("P2", install.get("partnerid"));
        assertEquals("G2", install.get("appname"));
        assertEquals("9", install.get("appVersion"));
        assertSignedWithPartner(install);

        GSNTracker.activeGame("A3", "2");
        Request active = await(2).get(1);
        assertEquals("ACTIVE", active.get("actiontype"));
        assertEquals("A3", active.get("appname"));
    }

    @Test
    public void diagnosticsGoToTheDebugEndpointOnlyWhileLogIsOn() throws Exception {
        start();
        GSNTracker.logJSError("a.js", "7", "x|y\nz", "5");
        // With logging off the error must send nothing, and await(0) fails if any request arrives
        // during its wait.
        await(0);

        GSNTracker.setEnableLog(true);
        GSNTracker.logJSError("a.js", "7", "x|y\nz", "5");
        Request error = await(1).get(0);
        assertTrue(error.path.endsWith("/log_direct_debug.php"));
        assertEquals("JS_ERROR", error.get("actiontype"));
        // The message is expected with its pipe and newline removed, so x|y\nz arrives as xyz.
        assertEquals("xyz", error.get("ErrorMessage"));
        assertEquals("a.js", error.get("FileName"));
        // The debug endpoint's signature leaves out partnerid: it is md5 of appname, uniqueid, the
        // last six characters of actiontime and the action.
        assertEquals(md5(error.raw.get("appname") + error.raw.get("uniqueid") + last6(error.raw.get("actiontime")) + "JS_ERROR"), error.raw.get("sig"));
    }

    @Test
    public void directEventsCarryTheirFieldsAndThePreviousScreen() throws Exception {
        start();
        GSNTracker.setEnableLog(true);
        GSNTracker.logScreenView("home", "");
        // Waiting for the first screen view lets the shop view report home as its LastScreen, with
        // a TimeLastScreen of zero or more.
        await(1);
        GSNTracker.logScreenView("shop", "e1");
        GSNTracker.logGameStep("tutorial", "START", "ok", "12", "x");
        GSNTracker.logCustom("buy", "gem");
        // Arrival order is not relied on; find picks each request by one of its field values.
        List<Request> sent = await(4);
        for (Request request : sent) {
            assertTrue(request.path.endsWith("/log_directstep.php"));
            assertSignedWithPartner(request);
        }
        Request shop = find(sent, "ScreenName", "shop");
        assertEquals("home", shop.get("LastScreen"));
        assertTrue(Long.parseLong(shop.get("TimeLastScreen")) >= 0);
        Request step = find(sent, "actiontype", "GAME_STEP");
        assertEquals("tutorial", step.get("StepName"));
        assertEquals("12", step.get("Duration"));
        assertEquals("gem", find(sent, "LogName", "buy").get("ExtraData"));
    }

    @Test
    public void bulkLogsAddedTogetherArriveAsOneSignedPost() throws Exception {
        start();
        // The non-ASCII text in ExtraData has to come through the JSON and the form encoding
        // unchanged.
        GSNTracker.addLogStepStart("p1", "portal", "step1", "START", "ok", "5", "x é");
        GSNTracker.addLogStepPortalList("p1", "rc", "portal", "pkg", "END", "fail", "6", "y");
        GSNTracker.addBulkLog("{\"Custom\":\"z\"}");
        // All three adds fall within one bulk interval, so BulkLogMgr sends them as a single POST
        // whose BulkJSON is a three-element array in add order.
        Request post = await(1).get(0);
        assertEquals("POST", post.method);
        JSONArray logs = new JSONArray(post.get("BulkJSON"));
        assertEquals(3, logs.length());
        JSONObject start = logs.getJSONObject(0);
        assertEquals(GSNTracker.ACTION_STEP_START, start.getString("Action"));
        assertEquals("step1", start.getString("PackageName"));
        // addLogStepStart takes no report code, so the test expects that field as an empty string.
        assertEquals("", start.getString("ReportCode"));
        assertEquals("x é", start.getString("ExtraData"));
        JSONObject portal = logs.getJSONObject(1);
        assertEquals(GSNTracker.ACTION_STEP_PORTAL, portal.getString("Action"));
        assertEquals("rc", portal.getString("ReportCode"));
        assertEquals("pkg", portal.getString("PackageName"));
        assertEquals("fail", portal.getString("StepStatus"));
        assertEquals("z", logs.getJSONObject(2).getString("Custom"));
        // The bulk signature ends with the decoded BulkJSON instead of time and action, and uses
        // only the last six characters of the advertising id.
        assertEquals(md5(post.raw.get("partnerid") + post.raw.get("appname") + post.raw.get("uniqueid")
                + last6(post.raw.get("AAIDorIDFV")) + post.get("BulkJSON")), post.raw.get("sig"));
    }
}
