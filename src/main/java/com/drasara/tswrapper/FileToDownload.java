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
     * The row of the file in manifest_entry, if there was one
     */
    public ContentValues dbData;

    /**
     * Whether the file was in manifest_entry already
     */
    public boolean dbEntryExist;

    public FileToDownload(JSONObject serverEntryData, ContentValues dbData, boolean dbEntryExist) {
        this.entry = serverEntryData;
        this.dbData = dbData;
        this.dbEntryExist = dbEntryExist;
    }
}
