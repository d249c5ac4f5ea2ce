/*
 * The update cycle through the plugin's actions: setManifestUrl and checkForUpdate fetch the
 * timestamp and the manifest and queue changed files, startDownload writes them under files/www
 * and records them in manifest_entry, and pause, resume, retries and progress run against the test
 * server. Several tests call launch() again mid-test to get a fresh plugin over the same saved
 * files and databases.
 */
package com.drasara.tswrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.JsonStream;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

/** The update cycle, from MainActivity's plugin */
public class UpdateTest extends AppTest {

    File www() {
        return new File(activity.getFilesDir(), "www");
    }

    String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void setManifestUrlIsUsedByTheNextCheck() throws Exception {
        // An empty URL answers an error; the later checkForUpdate sets a real one.
        assertEquals("Expected a url.", exec("setManifestUrl", "").getString("error"));
        serveManifest(4, 100, bundle("initial", file("a.js", "initial", 100, "a")));
        checkForUpdate(false);
        // An unforced first check reads the timestamp and then the manifest; setManifestUrl itself
        // makes no request.
        assertEquals(Arrays.asList("/tsmanifest-timestamp.json", "/tsmanifest.json"), requests);
    }

    @Test
    public void checkForUpdateQueuesNewFilesUntilTheyAreIn() throws Exception {
        serveManifest(4, 100, bundle("initial", file("a.js", "initial", 100, "alpha"), file("b.js", "initial", 100, "bravo!")));
        JSONObject answer = checkForUpdate(false);
        assertTrue(answer.getBoolean("needsUpdate"));
        // 11 bytes is "alpha" (5) plus "bravo!" (6).
        assertEquals(11, answer.getInt("bytesToRead"));

        downloadAll(false);
        // After the download the saved md5 and last_updated match the manifest, so nothing needs
        // updating.
        answer = checkForUpdate(true);
        assertFalse(answer.getBoolean("needsUpdate"));
        assertEquals(0, answer.getInt("bytesToRead"));
    }

    @Test
    public void theTimestampDecidesUnlessForcedAndAMissingManifestFails() throws Exception {
        // Nothing is served yet, so the 404 answers success 0 with this error.
        JSONObject answer = checkForUpdate(false);
        assertEquals(0, answer.getInt("success"));
        assertEquals("Unable to get manifest", answer.getString("error"));

        serveManifest(4, 100, bundle("initial", file("a.js", "initial", 100, "a")));
        requests.clear();
        // A forced check skips the timestamp and asks only for the manifest.
        assertTrue(checkForUpdate(true).getBoolean("needsUpdate"));
        assertEquals(Collections.singletonList("/tsmanifest.json"), requests);

        requests.clear();
        // The timestamp still says 100, as the forced check saw, so the manifest is not fetched
        // and no update is reported.
        assertFalse(checkForUpdate(false).getBoolean("needsUpdate"));
        assertEquals(Collections.singletonList("/tsmanifest-timestamp.json"), requests);
    }

    @Test
    public void version1FilesAndVersion2BundlesAreBothQueued() throws Exception {
        // Version 1 lists files directly, with empty bundle_keys.
        serveManifest(1, 100, file("a.js", "", 100, "a"));
        assertTrue(checkForUpdate(true).getBoolean("needsUpdate"));
        assertEquals(Collections.singletonList("a.js"), queuedNames());

        launch();
        serveManifest(2, 200, bundle("initial", file("b.js", "initial", 200, "b")));
        assertTrue(checkForUpdate(true).getBoolean("needsUpdate"));
        // Only b.js is queued after the relaunch; a.js is no longer in the manifest.
        assertEquals(Collections.singletonList("b.js"), queuedNames());
    }

    @Test
    public void movingToVersion4ClearsTheDatabase() throws Exception {
        serveManifest(3, 100, bundle("initial", file("old.js", "initial", 100, "old")));
        checkForUpdate(true);
        exec("downloadBundleRequest", "extra");
        // The check alone has written old.js's row, before any download.
        assertEquals("old.js", entryColumn("old.js", "name"));

        launch();
        serveManifest(4, 200, bundle("initial", file("new.js", "initial", 200, "new")));
        checkForUpdate(true);
        assertEquals(null, entryColumn("old.js", "name"));
        assertEquals("new.js", entryColumn("new.js", "name"));
        // Moving to version 4 drops the old rows and also the earlier request of "extra".
        assertEquals("initial", exec("getBundlesNeeded").getString("bundlesNeeded"));
    }

    @Test
    public void startDownloadWritesTheFilesAndLoadsTheDownloadedHome() throws Exception {
        JSONObject index = file("index.html", "initial", 100, "<p>home</p>");
        serveManifest(4, 100, bundle("initial", index, file("js/app.js", "initial", 100, "app()")));
        checkForUpdate(false);
        // true here makes the plugin load the downloaded home once the files are in, as loadedUrl
        // checks.
        downloadAll(true);

        assertEquals("<p>home</p>", read(new File(www(), "index.html")));
        assertEquals("app()", read(new File(www(), "js/app.js")));
        assertEquals(index.getString("md5"), entryColumn("index.html", "md5"));
        assertEquals("100", entryColumn("index.html", "last_updated"));
        assertEquals("file://" + www().getAbsolutePath() + "/index.html", loadedUrl());
    }

    @Test
    public void aFileOutsideWwwIsNotWritten() throws Exception {
        serveManifest(4, 100, bundle("initial", file("../x", "initial", 100, "x"), file("a.js", "initial", 100, "a")));
        checkForUpdate(false);
        exec("startDownload", false);
        // Waits for one done file rather than for numberQueued, since "../x" stays counted as
        // queued but never counts as done.
        waitFor(() -> plugin.numberDone == 1);

        assertEquals("a", read(new File(www(), "a.js")));
        // "../x" would resolve to files/x; it must not appear there.
        assertFalse(new File(activity.getFilesDir(), "x").exists());
        assertEquals(2, plugin.numberQueued);
    }

    @Test
    public void aFileThatFailsOnceIsRetriedAndLands() throws Exception {
        failures.put("/files/a.js", 1);
        serveManifest(4, 100, bundle("initial", file("a.js", "initial", 100, "alpha")));
        checkForUpdate(false);
        downloadAll(false);

        assertEquals("alpha", read(new File(www(), "a.js")));
        // One 500 and one successful retry make two requests.
        assertEquals(2, hits("/files/a.js"));
    }

    @Test
    public void aFileThatAlwaysFailsIsReportedToBugsnag() throws Exception {
        final com.bugsnag.android.Error[] reported = new com.bugsnag.android.Error[1];
        // Returning true lets the report go ahead after it is captured.
        Bugsnag.beforeNotify(error -> {
            reported[0] = error;
            return true;
        });
        failures.put("/files/bad.js", Integer.MAX_VALUE);
        serveManifest(4, 100, bundle("initial", file("bad.js", "initial", 100, "bad")));
        checkForUpdate(false);
        exec("startDownload", false);
        waitFor(() -> reported[0] != null);

        // The first try plus MAX_NUM_RETRIES retries.
        assertEquals(TSWrapper.MAX_NUM_RETRIES + 1, hits("/files/bad.js"));
        assertTrue(reported[0].getException() instanceof TSWrapper.FailedDownloadException);
        assertEquals("com.drasara.dansville", reported[0].getContext());
        StringWriter metaData = new StringWriter();
        // The metadata is written out as JSON to read the "Failed Downloads" tab, keyed by file
        // name.
        try (JsonStream stream = new JsonStream(metaData)) {
            reported[0].getMetaData().toStream(stream);
        }
        JSONObject failed = new JSONObject(metaData.toString()).getJSONObject("Failed Downloads");
        assertEquals("bad.js", failed.getJSONObject("bad.js").getString("filename"));
    }

    @Test
    public void pauseHoldsTheFilesNotYetBegunAndResumeBringsThemIn() throws Exception {
        // Two more files than the pool has threads, so two must wait in the queue.
        JSONObject[] files = new JSONObject[TSWrapper.NUM_DOWNLOADS + 2];
        for (int i = 0; i < files.length; i++) {
            files[i] = file("f" + i + ".js", "initial", 100, "file " + i);
        }
        serveManifest(4, 100, bundle("initial", files));
        checkForUpdate(false);
        hold = new CountDownLatch(1);
        exec("startDownload", false);
        // Two manifest requests plus one held request per pool thread: every thread is now busy.
        waitFor(() -> requests.size() == 2 + TSWrapper.NUM_DOWNLOADS);

        exec("pauseDownload");
        hold.countDown();
        waitFor(() -> plugin.numberDone == TSWrapper.NUM_DOWNLOADS);
        // Gives a wrongly released task time to start, then idles the looper so its result would
        // show.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(TSWrapper.NUM_DOWNLOADS, plugin.numberDone);
        // No request reached the server for the two files held by the pause.
        assertEquals(2 + TSWrapper.NUM_DOWNLOADS, requests.size());

        exec("resumeDownload");
        waitFor(() -> plugin.numberDone == files.length);
        assertEquals("file " + (files.length - 1), read(new File(www(), "f" + (files.length - 1) + ".js")));
    }

    @Test
    public void checkDownloadProgressCountsWhatWasDownloaded() throws Exception {
        serveManifest(4, 100, bundle("initial", file("a.js", "initial", 100, "alpha"), file("b.js", "initial", 100, "bravo!")));
        checkForUpdate(false);
        downloadAll(false);

        JSONObject progress = exec("checkDownloadProgress");
        assertEquals(11, progress.getLong("bytesRead"));
        assertEquals(11, progress.getInt("bytesToRead"));
        assertEquals(2, progress.getInt("numberFinished"));
        // Both counts are expected to be 2 once both files are in.
        assertEquals(2, progress.getInt("numberUnfinished"));
    }

    @Test
    public void reloadAppAndLoadFromDownloadedHomeLoadTheDownloadedIndex() throws Exception {
        String home = "file://" + www().getAbsolutePath() + "/index.html";
        exec("reloadApp");
        assertEquals(home, loadedUrl());

        // Goes back to the asset page first, so the next check proves loadFromDownloadedHome
        // changed the URL.
        activity.loadUrl("file:///android_asset/www/index.html");
        exec("loadFromDownloadedHome");
        assertEquals(home, loadedUrl());
    }
}
