/*
 * Checks that launching MainActivity loads the config.xml launch page from the app's assets and
 * that Cordova registered TSWrapper.
 */
package com.drasara.tswrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The app starts, and Cordova registers TSWrapper from config.xml */
public class StartTest extends AppTest {

    @Test
    public void startsWithTheLaunchPageAndThePlugin() {
        assertNotNull(plugin);
        assertEquals("file:///android_asset/www/index.html", loadedUrl());
    }
}
