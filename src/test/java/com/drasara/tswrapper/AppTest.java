/*
 * Base for the tests: each test gets a loopback HTTP server and a freshly launched MainActivity
 * with its TSWrapper plugin. The server answers from the served map, counts down the failures map,
 * logs every path in requests and can hold file downloads on a latch. The helpers call plugin
 * actions as Cordova's bridge does, build manifests whose files the server serves, and idle the
 * main looper while waiting, because the plugin's callbacks and page loads land there.
 */
package com.drasara.tswrapper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.drasara.dansville.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity as the app does, and serves manifests and files on this machine
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    HttpServer server;
    String baseUrl;

    /** path -> body the server answers */
    final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /** path -> how many more requests of it answer 500 */
    final Map<String, Integer> failures = new ConcurrentHashMap<>();
    /** the paths requested, in order */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** when set, file downloads wait for it before answering */
    volatile CountDownLatch hold;

    MainActivity activity;
    TSWrapper plugin;

    @Before
    public void startServerAndApp() throws Exception {
        // Port 0 lets the system pick a free port, read back below into baseUrl.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets held file requests wait on the latch side by side without blocking
        // the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The path is logged before any latch wait, so a held request already counts in
            // requests.
            requests.add(path);
            try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
                // The volatile field is read once, so one request sees one latch even if a test
                // swaps it.
                CountDownLatch latch = hold;
                if (latch != null && path.startsWith("/files/")) {
                    latch.await();
                }
                byte[] body = served.get(path);
                // merge stores -1 for a path with no entry, so it is never failed; with 1 set, the
                // first request leaves 0 and answers 500, the next leaves -1 and is served.
                // Integer.MAX_VALUE makes every request fail.
                if (failures.merge(path, -1, Integer::sum) >= 0) {
                    exchange.sendResponseHeaders(500, -1);
                } else if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body);
                }
            } catch (InterruptedException e) {
                exchange.sendResponseHeaders(503, -1);
            }
        });
        server.start();
        baseUrl = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        launch();
    }

    @After
    public void stopServer() {
        // Releases handler threads still held on the latch, since stop(0) does not wait for them.
        if (hold != null) {
            hold.countDown();
        }
        server.stop(0);
    }

    /** launches MainActivity and takes the TSWrapper that Cordova made from config.xml */
    void launch() {
        // setup() takes the activity through creation to resume, so Cordova has loaded its plugins
        // from config.xml before the lookup by name.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugin = (TSWrapper) engineView().getCordovaWebView().getPluginManager().getPlugin("TSWrapper");
    }

    CordovaWebViewEngine.EngineView engineView() {
        // The cast assumes Cordova put its engine view first in the content view.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (CordovaWebViewEngine.EngineView) content.getChildAt(0);
    }

    String loadedUrl() {
        // Runs the posted loads first, so the shadow reports the latest URL.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) engineView()).getLastLoadedUrl();
    }

    /** calls an action as Cordova's bridge does; answers the first result, its message parsed when JSON */
    JSONObject exec(String action, Object... args) throws Exception {
        final PluginResult[] answer = new PluginResult[1];
        // Only the first result is kept, so later results sent on the same context cannot replace
        // it; the lock covers results sent from other threads.
        CallbackContext callbackContext = new CallbackContext("test", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                synchronized (answer) {
                    if (answer[0] == null) {
                        answer[0] = result;
                    }
                }
            }
        };
        assertTrue(plugin.execute(action, new JSONArray(args), callbackContext));
        waitFor(() -> {
            synchronized (answer) {
                return answer[0] != null;
            }
        });
        PluginResult result = answer[0];
        // A non-OK result becomes {"error": message}, and an OK message must be JSON object text
        // or the parse throws.
        if (result.getStatus() != PluginResult.Status.OK.ordinal()) {
            return new JSONObject().put("error", result.getStrMessage());
        }
        return new JSONObject(result.getStrMessage());
    }

    /** idles the main looper, where download callbacks come back, until the condition holds */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails with "timed out" after 15 seconds, polling every 10 ms with the main looper idled
        // before each check.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** a file entry of the manifest; its body is served under /files/ */
    JSONObject file(String name, String bundleKeys, int lastUpdated, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        served.put("/files/" + name, bytes);
        StringBuilder md5 = new StringBuilder();
        // Lower-case hex MD5 of the UTF-8 body, two digits per byte.
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            md5.append(String.format("%02x", b));
        }
        // The seconds of last_updated_ISO are lastUpdated mod 60, so 100 gives 40.
        return new JSONObject()
            .put("name", name)
            .put("bundle_keys", bundleKeys)
            .put("last_updated", lastUpdated)
            .put("last_updated_ISO", "2026-01-01T00:00:" + lastUpdated % 60 + "Z")
            .put("md5", md5.toString())
            .put("size", bytes.length);
    }

    JSONObject bundle(String key, JSONObject... files) throws Exception {
        return new JSONObject().put("key", key).put("files", new JSONArray(files));
    }

    /** serves tsmanifest.json and tsmanifest-timestamp.json; version 1 takes files, 2 and more bundles */
    void serveManifest(int version, int lastUpdated, JSONObject... items) throws Exception {
        // manifest_version is sent as a string, and the timestamp file repeats last_updated so the
        // unforced checks can compare it.
        JSONObject manifest = new JSONObject()
            .put("base_url", baseUrl + "/files/")
            .put("manifest_version", String.valueOf(version))
            .put("last_updated", lastUpdated)
            .put("last_updated_ISO", "2026-01-01T00:00:00Z")
            .put(version >= 2 ? "bundles" : "files", new JSONArray(items));
        served.put("/tsmanifest.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
        served.put("/tsmanifest-timestamp.json",
            new JSONObject().put("last_updated", lastUpdated).toString().getBytes(StandardCharsets.UTF_8));
    }

    JSONObject checkForUpdate(boolean force) throws Exception {
        // Sets the URL before every check, so a relaunched plugin also gets it.
        exec("setManifestUrl", baseUrl + "/tsmanifest.json");
        return exec("checkForUpdate", force);
    }

    /** how many requests asked for the path */
    long hits(String path) {
        return requests.stream().filter(path::equals).count();
    }

    /** the names of the files queued to download */
    List<String> queuedNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (FileToDownload queued : plugin.filesForDownload) {
            names.add(queued.entry.getString("name"));
        }
        return names;
    }

    /** a column of the file's row in manifest_entry, or null when it has none */
    String entryColumn(String name, String column) {
        ManifestEntryDbHelper helper = new ManifestEntryDbHelper(activity);
        try (Cursor cursor = helper.getReadableDatabase().query("manifest_entry", new String[] {column},
                "name = ?", new String[] {name}, null, null, null)) {
            // getString answers integer columns as text, so last_updated 100 reads as "100".
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            helper.close();
        }
    }

    /** starts the download and waits until every queued file is done */
    void downloadAll(boolean restart) throws Exception {
        exec("startDownload", restart);
        // Waits on the plugin's own counters rather than on the server's requests.
        waitFor(() -> plugin.numberDone >= plugin.numberQueued);
    }
}
