/*
 * Stand-in for the tracking server behind GSNTracker's URLs, which can't be had here. It runs with
 * the JDK alone, `java stubs/TrackerServer.java 8080`, and listens on 127.0.0.1. Each request's
 * sig is recomputed by the rule the client used for that endpoint and action; the answer is
 * {"Result":1} when it matches and {"Result":0} when it does not, and one line is printed a request.
 * GSNTracker's run points its LOCAL_TEST URLs here with -Dgsntracker.test.host=http://127.0.0.1:8080.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class TrackerServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", TrackerServer::handle);
        server.start();
        System.out.println("TrackerServer listening on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String data = exchange.getRequestURI().getRawQuery();
        try (InputStream in = exchange.getRequestBody()) {
            if (exchange.getRequestMethod().equals("POST")) data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        // The raw values are what the client put in its keys: it appends partner, app and the
        // already encoded device fields as they are, and encodes only BulkJSON after signing it.
        Map<String, String> raw = new HashMap<>();
        for (String pair : data == null ? new String[0] : data.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) raw.put(pair.substring(0, index), pair.substring(index + 1));
        }

        String path = exchange.getRequestURI().getPath();
        String action = raw.getOrDefault("actiontype", "");
        String time = last6(raw.getOrDefault("actiontime", ""));
        String key;
        String payload = "";
        if (exchange.getRequestMethod().equals("POST")) {
            action = "BULK";
            payload = decode(raw.get("BulkJSON"));
            key = value(raw, "partnerid") + value(raw, "appname") + value(raw, "uniqueid") + last6(value(raw, "AAIDorIDFV")) + payload;
        } else if (path.endsWith("/log_direct_debug.php")) {
            key = value(raw, "appname") + value(raw, "uniqueid") + time + action;
        } else if (action.equals("ALIVE")) {
            key = value(raw, "partnerid") + value(raw, "appname") + time + action;
        } else {
            key = value(raw, "partnerid") + value(raw, "appname") + value(raw, "uniqueid") + time + action;
        }
        if (raw.containsKey("sourceinfo")) payload = decode(raw.get("sourceinfo"));
        if (raw.containsKey("accountinfo")) payload = decode(raw.get("accountinfo"));

        boolean match = md5(key).equals(raw.get("sig"));
        System.out.println(action + " partnerid=" + decode(raw.get("partnerid")) + " appname=" + decode(raw.get("appname"))
                + (match ? " sig match" : " sig MISMATCH") + (payload.isEmpty() ? "" : " " + payload));

        byte[] reply = ("{\"Result\":" + (match ? 1 : 0) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    static String value(Map<String, String> raw, String key) {
        return raw.getOrDefault(key, "");
    }

    static String decode(String value) {
        return value == null ? "" : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    static String last6(String text) {
        return text.substring(Math.max(0, text.length() - 6));
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception ex) {
            return "md5_error_encrypt";
        }
    }
}
