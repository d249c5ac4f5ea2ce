/*
 * Holds names for the manifest_entry table; the private constructor stops instances, and the
 * nested class gets _ID and _COUNT from BaseColumns.
 */
package com.drasara.tswrapper;

import android.provider.BaseColumns;

/**
 * The manifest_entry table: one row per file of the manifest
 */
public final class ManifestEntryContract {

    private ManifestEntryContract() {}

    public static abstract class ManifestEntry implements BaseColumns {
        /**
         * The column that may be set null when a row is inserted
         */
        public static final String COLUMN_NAME_NULLABLE = "md5";
    }
}
