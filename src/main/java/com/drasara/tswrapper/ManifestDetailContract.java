/*
 * Holds names for the manifest_detail table; the private constructor stops instances, and the
 * nested class gets _ID and _COUNT from BaseColumns.
 */
package com.drasara.tswrapper;

import android.provider.BaseColumns;

/**
 * The manifest_detail table: the details of the saved manifest
 */
public final class ManifestDetailContract {

    private ManifestDetailContract() {}

    public static abstract class ManifestDetail implements BaseColumns {
        /**
         * The column that may be set null when a row is inserted
         */
        public static final String COLUMN_NAME_NULLABLE = "last_updated_ISO";
    }
}
