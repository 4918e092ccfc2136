/*
 * Moves the schema from version 2 to 3 without any SQL: applyMigration only runs the base class
 * preparation and reports 3, which keeps the chain of steps unbroken for getPreviousMigration and
 * UpgradeHelper.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Version step without schema changes
 */
public class MigrateV2ToV3 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV1ToV2();
    }

    @Override
    public int getMigratedVersion() {
        return 3;
    }

    @Override
    public int getTargetVersion() {
        return 2;
    }

}
