/*
 * Checks the install-source calls: the listener hears each non-empty raw source, the SOURCE
 * request carries valid JSON, an unconfirmed source is sent again on the next start, and FB and GG
 * sources are remembered apart.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class SourceTest extends TrackerTestBase {

    @Test
    public void listenerGetsEachRawSourceAndInstallSendsValidJson() throws Exception {
        start();
        List<String> heard = new ArrayList<>();
        GSNTracker.setListener(heard::add);
        GSNTracker.install("store-a");
        GSNTracker.installSourceFB("fb-b");
        // The test expects an empty source to reach neither the listener nor the server, so three
        // calls give two sources.
        GSNTracker.install("");
        assertEquals(Arrays.asList("store-a", "fb-b"), heard);

        List<Request> sent = await(2);
        Request source = find(sent, "sourceinfo", "{\"Source\":\"store-a\"}");
        assertEquals("SOURCE", source.get("actiontype"));
        assertEquals("store-a", new JSONObject(source.get("sourceinfo")).getString("Source"));
        assertSignedWithPartner(source);
    }

    @Test
    public void pendingSourceIsResentUntilConfirmedThenNeverAgain() throws Exception {
        start();
        // A Result of 0 leaves this source unconfirmed.
        result = 0;
        GSNTracker.install("s1", "click", "app", "no");
        Request first = await(1).get(0);
        JSONObject payload = new JSONObject(first.get("sourceinfo"));
        assertEquals("s1", payload.getString("Source"));
        assertEquals("click", payload.getString("ReferrerClick"));

        result = 1;
        // Starting again with confirming replies resends the stored source alongside INSTALL,
        // three requests counting the first.
        start();
        GSNTracker.sendTracking();
        List<Request> sent = await(3);
        assertEquals(first.get("sourceinfo"), find(sent, "actiontype", "SOURCE").get("sourceinfo"));
        find(sent, "actiontype", "INSTALL");

        // Once confirmed, a new source on a later launch sends nothing, so ACTIVE is the only new
        // request.
        start();
        GSNTracker.sendTracking();
        GSNTracker.install("s2", "click", "app", "no");
        assertEquals("ACTIVE", await(4).get(3).get("actiontype"));
    }

    @Test
    public void facebookSourceIsKeptApartFromTheGoogleSource() throws Exception {
        start();
        GSNTracker.installSourceFB("fb1");
        Request facebook = await(1).get(0);
        assertEquals("SOURCE", facebook.get("actiontype"));
        assertEquals("FB", new JSONObject(facebook.get("sourceinfo")).getString("Type"));

        // The second FB source sends nothing while the GG source still goes out, showing the two
        // are kept apart.
        GSNTracker.installSourceFB("fb2");
        GSNTracker.installSource("g1");
        JSONObject google = new JSONObject(await(2).get(1).get("sourceinfo"));
        assertEquals("GG", google.getString("Type"));
        assertEquals("g1", google.getString("Source"));
    }
}
