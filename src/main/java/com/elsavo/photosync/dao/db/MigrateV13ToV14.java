/*
 * Upgrades a version-13 schema to 14 by adding one column each to PHOTO_SYNC_SERVICE,
 * SERVICE_CONFIGURATION and RECEIVED.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Adds the transfer client, the file filter and the service info of received files
 */
public class MigrateV13ToV14 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        // This must precede the ALTERs. It throws on a null database or a version below 1, and it
        // brings an older database to version 13.
        super.prepareMigration(db, oldVersion);

        db.execSQL("ALTER TABLE PHOTO_SYNC_SERVICE ADD COLUMN TRANSFER_CLIENT TEXT NOT NULL default('')");
        // FILTER is nullable, and existing configurations get 0.
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN FILTER INTEGER default(0)");
        db.execSQL("ALTER TABLE RECEIVED ADD COLUMN SERVICE_INFO TEXT NOT NULL default('')");

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV12ToV13();
    }

    @Override
    public int getMigratedVersion() {
        return 14;
    }

    @Override
    public int getTargetVersion() {
        return 13;
    }

}
