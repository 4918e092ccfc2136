/*
 * Upgrades a version-1 schema to 2 by creating SERVICE_CONFIGURATION with its first set of
 * columns. Later steps extend this table with ADD COLUMN.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Creates the SERVICE_CONFIGURATION table
 */
public class MigrateV1ToV2 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);

        // The statement has no IF NOT EXISTS, so the database must not already hold this table.
        // Every column except _id is NOT NULL.
        db.execSQL(
                "CREATE TABLE " +
                "'SERVICE_CONFIGURATION' (" +
                "'_id' INTEGER PRIMARY KEY ," +
                "'TRANSFER_SIZE' INTEGER NOT NULL ," +
                "'TRANSFER_VIDEO' INTEGER NOT NULL ," +
                "'RESIZE_VIDEO' INTEGER NOT NULL ," +
                "'SUB_DIR_CREATE' INTEGER NOT NULL ," +
                "'SELECT_FOLDER' INTEGER NOT NULL ," +
                "'IS_CONFIGURED' INTEGER NOT NULL ," +
                "'ROTATE' INTEGER NOT NULL ," +
                "'FILENAME_TYPE' TEXT NOT NULL ," +
                "'VIEW_MODE' INTEGER NOT NULL ," +
                "'IDENTIFIER' TEXT NOT NULL ," +
                "'SERVICE_ID' INTEGER NOT NULL " +
                ");");

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        // This null is never reached through prepareMigration. A version below 1 throws before the
        // check, and version 1 is not below the target of 1.
        return null;
    }

    @Override
    public int getMigratedVersion() {
        return 2;
    }

    @Override
    public int getTargetVersion() {
        return 1;
    }

}
