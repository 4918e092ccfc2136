/*
 * Raises the schema from version 22 to 23 by creating the TRANSFER table, the last step
 * UpgradeHelper runs, and getPreviousMigration points back to the 21-to-22 step.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Creates the TRANSFER table
 */
public class MigrateV22ToV23 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);

        // Every column except _id, TSTAMP and FILESIZE is NOT NULL with no default, so each insert
        // must supply PATHFROM, SERVICE_FROM_ID, PATHTO, SERVICE_TO_ID, SUCCESS and MSG.
        db.execSQL(
                "CREATE TABLE " +
                "'TRANSFER' (" +
                "'_id' INTEGER PRIMARY KEY ," +
                "'PATHFROM' TEXT NOT NULL ," +
                "'SERVICE_FROM_ID' INTEGER NOT NULL ," +
                "'PATHTO' TEXT NOT NULL ," +
                "'SERVICE_TO_ID' INTEGER NOT NULL ," +
                "'TSTAMP' INTEGER," +
                "'FILESIZE' INTEGER," +
                "'SUCCESS' INTEGER NOT NULL ," +
                "'MSG' TEXT NOT NULL " +
                ");");

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV21ToV22();
    }

    @Override
    public int getMigratedVersion() {
        return 23;
    }

    @Override
    public int getTargetVersion() {
        return 22;
    }

}
