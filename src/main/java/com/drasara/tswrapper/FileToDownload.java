/*
 * Wraps one manifest file entry that the wrapper queues for download; the tests read the names of
 * queued files back from these entries.
 */
package com.drasara.tswrapper;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * A file of the manifest that is queued to download
 */
public class FileToDownload {

    /**
     * The JSONObject of the file from the manifest
     */
    public JSONObject entry;

    /**
     * Keeps the manifest entry; the db row and whether it existed are not read by the wrapper
     */
    public FileToDownload(JSONObject serverEntryData, ContentValues dbData, boolean dbEntryExist) {
        this.entry = serverEntryData;
    }
}
