/*
 * Gives each test a fresh Robolectric activity and one in-process HTTP server that records every
 * request. Tests call start to set up the tracker, then await or step to drive the main looper
 * while the tracker's calls reach the server, and check what was sent with find, md5, last6 and
 * assertSignedWithPartner. requests and result are static because the server's handler thread
 * reads and writes them across tests.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the tracker on a Robolectric activity against a server on 127.0.0.1 (the port of the
 * gsntracker.test.host property) that records each request and answers with the chosen Result.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestBase {

    /** One request: its method, path and the raw (still encoded) query or form values. */
    static class Request {
        String method;
        String path;
        Map<String, String> raw = new HashMap<>();

        /**
         * Decodes on each read; raw keeps the encoded text because the signatures are computed
         * over the values as sent.
         */
        String get(String key) throws Exception {
            return URLDecoder.decode(raw.get(key), "utf-8");
        }
    }

    /**
     * Created once and kept for all tests; its port comes from the gsntracker.test.host URL, the
     * host the LOCAL_TEST URLs use.
     */
    static HttpServer server;
    static final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * volatile so the server thread sees the Result the test thread last set.
     */
    static volatile int result;

    Activity activity;

    @Before
    public void createActivity() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(System.getProperty("gsntracker.test.host")).getPort()), 0);
            server.createContext("/", exchange -> {
                Request request = new Request();
                request.method = exchange.getRequestMethod();
                request.path = exchange.getRequestURI().getPath();
                String data = exchange.getRequestURI().getRawQuery();
                try (InputStream in = exchange.getRequestBody()) {
                    // POST values come from the body, GET values from the query string.
                    if (request.method.equals("POST")) data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                for (String pair : data == null ? new String[0] : data.split("&")) {
                    int index = pair.indexOf('=');
                    request.raw.put(pair.substring(0, index), pair.substring(index + 1));
                }
                byte[] reply = ("{\"Result\":" + result + "}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
                // The request is recorded only after its reply is written, so once await has
                // counted it the reply is on its way.
                requests.add(request);
            });
            server.start();
        }
        // Each test starts with no recorded requests and with replies that confirm.
        requests.clear();
        result = 1;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** What a game does at start. */
    void start() {
        GSNTracker.initTracker(activity);
        // LOCAL_TEST sends the events to the URLs this server answers.
        GSNTracker.changeLocalURL(GSNTracker.LOCAL_TEST);
        GSNTracker.setAppInfo("app", "1.0");
    }

    /**
     * Runs the main looper, its clock moving, until count requests have arrived (at most 5 s),
     * then a little longer so that their replies are handled. Returns a copy of all requests.
     */
    static List<Request> await(int count) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (requests.size() < count && System.currentTimeMillis() < end) step();
        // Ten more steps, about 300 ms, let replies be handled and let extra requests show up, so
        // the assertEquals also catches too many.
        for (int i = 0; i < 10; i++) step();
        assertEquals(count, requests.size());
        // The copy is made under the list's lock because the server thread may add while it is
        // being copied.
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    static void step() throws Exception {
        // idleFor moves the paused looper clock 30 ms, running posts that fall due, such as
        // BulkLogMgr's scan; the sleep gives the network work real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        Thread.sleep(30);
    }

    static Request find(List<Request> list, String key, String value) throws Exception {
        for (Request request : list) {
            // containsKey keeps get from decoding a value the request does not have.
            if (request.raw.containsKey(key) && value.equals(request.get(key))) return request;
        }
        throw new AssertionError("no request with " + key + "=" + value);
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // Two lower-case hex digits per byte, the form the sig values take.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static String last6(String text) {
        // Keeps the last six characters, or the whole text when shorter: 1700000123 gives 000123.
        return text.substring(Math.max(0, text.length() - 6));
    }

    /** The key of initSignature, initSignatureDirect and generateSignature, over the sent values. */
    static void assertSignedWithPartner(Request request) throws Exception {
        // The key joins partnerid, appname, uniqueid, the last six characters of actiontime and
        // actiontype, each in its raw sent form.
        assertEquals(md5(request.raw.get("partnerid") + request.raw.get("appname") + request.raw.get("uniqueid")
                + last6(request.raw.get("actiontime")) + request.raw.get("actiontype")), request.raw.get("sig"));
    }
}
