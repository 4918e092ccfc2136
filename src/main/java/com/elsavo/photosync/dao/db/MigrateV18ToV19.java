/*
 * Upgrades a version-18 schema to 19 by creating two tables through their DAO createTable methods.
 * No existing table is altered.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

import com.elsavo.photosync.dao.gen.CustomFilenamesDao;
import com.elsavo.photosync.dao.gen.CustomSubfolderDao;

/**
 * Creates the custom subfolder and file name tables
 */
public class MigrateV18ToV19 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);

        // Passing true makes each CREATE use IF NOT EXISTS, so an existing table does not cause a
        // failure.
        CustomSubfolderDao.createTable(db, true);
        CustomFilenamesDao.createTable(db, true);

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV17ToV18();
    }

    @Override
    public int getMigratedVersion() {
        return 19;
    }

    @Override
    public int getTargetVersion() {
        return 18;
    }

}
