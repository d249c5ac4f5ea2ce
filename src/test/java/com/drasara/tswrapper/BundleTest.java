/*
 * Bundle actions against the launched plugin: requesting a bundle adds its files to the next
 * check, getBundlesNeeded answers the kept string, and deleteBundle removes only the files and
 * rows that no remaining bundle lists. It also pins what the version, initial-content and
 * broadcast actions answer.
 */
package com.drasara.tswrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;

/** Bundles and the small actions, from MainActivity's plugin */
public class BundleTest extends AppTest {

    @Test
    public void downloadBundleRequestHasTheNextCheckQueueThatBundle() throws Exception {
        serveManifest(4, 100,
            bundle("initial", file("a.js", "initial", 100, "a")),
            bundle("extra", file("e.js", "extra", 100, "e")),
            bundle("other", file("o.js", "other", 100, "o")));
        // An empty key and a repeated key both answer errors, and only the first request of
        // "extra" succeeds.
        assertEquals("Expected a bundle_key.", exec("downloadBundleRequest", "").getString("error"));
        assertEquals(1, exec("downloadBundleRequest", "extra").getInt("success"));
        assertEquals("duplicate bundle key found", exec("downloadBundleRequest", "extra").getString("error"));

        checkForUpdate(false);
        // Files of "initial" and of the requested "extra" are queued, in manifest order; "other"
        // is not.
        assertEquals(Arrays.asList("a.js", "e.js"), queuedNames());
    }

    @Test
    public void getBundlesNeededAnswersTheStringAfterRequestsAndDeletions() throws Exception {
        exec("downloadBundleRequest", "extra");
        exec("downloadBundleRequest", "more");
        assertEquals("extra,more", exec("getBundlesNeeded").getString("bundlesNeeded"));

        exec("deleteBundle", "extra");
        // The tests pin the exact string, including the trailing comma left after a deletion.
        assertEquals("more,", exec("getBundlesNeeded").getString("bundlesNeeded"));
    }

    @Test
    public void deleteBundleDeletesTheFilesNoRemainingBundleNeeds() throws Exception {
        JSONObject shared = file("shared.js", "initial,extra", 100, "shared");
        serveManifest(4, 100,
            bundle("initial", file("a.js", "initial", 100, "a"), shared),
            bundle("extra", file("e.js", "extra", 100, "e"), shared));
        checkForUpdate(false);
        downloadAll(false);
        exec("downloadBundleRequest", "extra");
        // Forced, because the timestamp is still 100 and an unforced check would not read the
        // manifest again.
        checkForUpdate(true);
        downloadAll(false);
        File www = new File(activity.getFilesDir(), "www");
        assertTrue(new File(www, "e.js").exists());

        exec("deleteBundle", "extra");
        assertEquals("initial,", exec("getBundlesNeeded").getString("bundlesNeeded"));
        assertFalse(new File(www, "e.js").exists());
        assertEquals(null, entryColumn("e.js", "name"));
        // shared.js stays, file and row, because "initial" still lists it.
        assertTrue(new File(www, "shared.js").exists());
        assertEquals("shared.js", entryColumn("shared.js", "name"));
        assertTrue(new File(www, "a.js").exists());
    }

    @Test
    public void getWrapperVersionAnswers5() throws Exception {
        assertEquals(5, exec("getWrapperVersion").getInt("wrapperVersion"));
    }

    @Test
    public void hasInitialContentAnswersAsTheCodeGivesIt() throws Exception {
        assertEquals(0, exec("hasInitialContent").getInt("hasInitialContent"));
    }

    @Test
    public void sendBroadcastStrStartsTheSettingsScreen() throws Exception {
        exec("sendBroadcastStr", "settings");
        // The "settings" argument starts an activity with the system settings action.
        assertEquals("android.settings.SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
