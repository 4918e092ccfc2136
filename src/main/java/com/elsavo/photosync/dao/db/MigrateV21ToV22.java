/*
 * Raises the schema from version 21 to 22 by adding the ERROR table and an index on its
 * MEDIASTORE_ID column, and getPreviousMigration links it back to the 20-to-21 step.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Creates the ERROR table
 */
public class MigrateV21ToV22 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);

        // In SQLite a column declared INTEGER PRIMARY KEY aliases the rowid, so an insert without
        // an _id gets one assigned, while FILESIZE and TRANSFERRED may hold NULL.
        db.execSQL(
                "CREATE TABLE " +
                "'ERROR' (" +
                "'_id' INTEGER PRIMARY KEY ," +
                "'MEDIASTORE_ID' INTEGER NOT NULL ," +
                "'CONFIGURATION_ID' INTEGER NOT NULL ," +
                "'FULLPATH' TEXT NOT NULL ," +
                "'FILESIZE' INTEGER," +
                "'TRANSFERRED' INTEGER" +
                ");");

        db.execSQL("CREATE INDEX IDX_ERROR_MEDIASTORE_ID ON ERROR (MEDIASTORE_ID);");

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV20ToV21();
    }

    @Override
    public int getMigratedVersion() {
        return 22;
    }

    @Override
    public int getTargetVersion() {
        return 21;
    }

}
