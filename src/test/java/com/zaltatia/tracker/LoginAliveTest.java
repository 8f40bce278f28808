/*
 * Checks that a confirmed login starts a repeating ALIVE log carrying the login's name and id,
 * that setEnableAlive(false) stops it, and that setting up the tracker again stops the loop left
 * by the earlier login.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LoginAliveTest extends TrackerTestBase {

    /** Starts with a 100 ms alive interval and logs in, until the login and one alive log are sent. */
    void loginUntilAlive() throws Exception {
        start();
        GSNTracker.setTimeAliveInterval(100);
        GSNTracker.login("42", "GG", "", "n 1");
        // Up to 100 steps of 30 ms give the 100 ms alive timer room to fire after the login reply.
        for (int i = 0; i < 100 && requests.size() < 2; i++) step();
    }

    @Test
    public void loginReplyStartsAliveUntilDisabled() throws Exception {
        loginUntilAlive();
        List<Request> sent = new ArrayList<>(requests);
        Request login = sent.get(0);
        assertEquals("LOGIN", login.get("actiontype"));
        // The account JSON is compared as text, so its key order is part of what the test expects.
        assertEquals("{\"AccountID\":\"42\",\"AccountType\":\"GG\",\"OpenAccount\":\"\",\"ZingName\":\"n 1\"}", login.get("accountinfo"));
        assertSignedWithPartner(login);

        Request alive = sent.get(1);
        assertEquals("ALIVE", alive.get("actiontype"));
        assertEquals("n 1", alive.get("ZingName"));
        assertEquals("42", alive.get("ZingID"));
        // The ALIVE signature leaves out uniqueid: md5 of partnerid, appname, the last six
        // characters of actiontime and ALIVE.
        assertEquals(md5(alive.raw.get("partnerid") + alive.raw.get("appname") + last6(alive.raw.get("actiontime")) + "ALIVE"), alive.raw.get("sig"));

        GSNTracker.setEnableAlive(false);
        // The first ten steps let any alive log already under way arrive before the count is
        // taken.
        for (int i = 0; i < 10; i++) step();
        int count = requests.size();
        for (int i = 0; i < 10; i++) step();
        assertEquals(count, requests.size());
    }

    @Test
    public void initAgainAfterLoginStopsTheOldAliveLoop() throws Exception {
        loginUntilAlive();
        assertEquals("ALIVE", requests.get(1).get("actiontype"));

        start();
        GSNTracker.login("42", "GG", "", "n 1");
        for (int i = 0; i < 10; i++) step();
        // After the second login has settled, ten more steps must bring no request, which the test
        // takes as the old 100 ms loop having stopped.
        requests.clear();
        for (int i = 0; i < 10; i++) step();
        assertEquals(0, requests.size());
    }
}
