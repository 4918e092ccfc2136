/*
 * Raises the schema from version 9 to 10 by adding a TARGET_FOLDER text column to
 * SERVICE_CONFIGURATION.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Add configurable setting for target folder
 */
public class MigrateV9ToV10 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);

        // The NOT NULL column needs a non-null default before SQLite will add it to a table that
        // has rows, so each existing row gets ''.
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN TARGET_FOLDER TEXT NOT NULL default('')");

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV8ToV9();
    }

    @Override
    public int getMigratedVersion() {
        return 10;
    }

    @Override
    public int getTargetVersion() {
        return 9;
    }

}
