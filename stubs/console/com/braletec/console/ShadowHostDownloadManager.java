/*
 * The system's DownloadManager (Host plays it): Robolectric's own shadow, whose query cursor
 * answers the id column (_id) only as a number; Android's answers it as text too, as
 * SmartTmsMenu.clearTask reads it before each new download.
 */
package com.braletec.console;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowHostDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public String getString(int column) {
                return column == getColumnIndex(DownloadManager.COLUMN_ID) ? String.valueOf(getLong(column))
                        : super.getString(column);
            }
        };
    }
}
