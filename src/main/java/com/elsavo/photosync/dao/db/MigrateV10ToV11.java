/*
 * Upgrades a version-10 schema to 11 by adding SEND_PROVIDER to PHOTO_SYNC_SERVICE. For an older
 * database, prepareMigration first runs MigrateV9ToV10.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Adds the send provider class name to the services
 */
public class MigrateV10ToV11 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);

        // SQLite requires a non-null default when an added column is NOT NULL. Existing services
        // get the empty string.
        db.execSQL("ALTER TABLE PHOTO_SYNC_SERVICE ADD COLUMN SEND_PROVIDER TEXT NOT NULL default('')");

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV9ToV10();
    }

    @Override
    public int getMigratedVersion() {
        return 11;
    }

    @Override
    public int getTargetVersion() {
        return 10;
    }

}
