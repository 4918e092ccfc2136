/*
 * Upgrades a version-20 schema to 21 by adding a FILESIZE column to RECEIVED. Any earlier steps
 * run first.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Adds the file size of received files
 */
public class MigrateV20ToV21 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);

        // The column has no default and no NOT NULL, so existing received rows hold NULL here.
        db.execSQL("ALTER TABLE RECEIVED ADD COLUMN FILESIZE INTEGER");

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV19ToV20();
    }

    @Override
    public int getMigratedVersion() {
        return 21;
    }

    @Override
    public int getTargetVersion() {
        return 20;
    }

}
