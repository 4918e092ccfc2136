/*
 * Upgrades a version-16 schema to 17. It adds REMOTE_FOLDER_BROWSER_FRAGMENT to PHOTO_SYNC_SERVICE
 * and creates four tables through the DAO createTable methods, which are the same calls
 * DaoMaster.createAllTables uses.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

import com.elsavo.photosync.dao.gen.AutoTransferDao;
import com.elsavo.photosync.dao.gen.AutoTransferQueueDao;
import com.elsavo.photosync.dao.gen.LocationDao;
import com.elsavo.photosync.dao.gen.PhotoSyncRemoteCacheDao;

/**
 * Adds the remote folder browser and creates the remote cache, auto-transfer, location and queue tables
 */
public class MigrateV16ToV17 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);

        db.execSQL("ALTER TABLE PHOTO_SYNC_SERVICE ADD COLUMN REMOTE_FOLDER_BROWSER_FRAGMENT TEXT NOT NULL default('')");
        // Passing true adds IF NOT EXISTS, so a table that is already present is skipped instead
        // of failing. AutoTransferQueueDao also creates its two indexes under the same clause.
        PhotoSyncRemoteCacheDao.createTable(db, true);
        AutoTransferDao.createTable(db, true);
        LocationDao.createTable(db, true);
        AutoTransferQueueDao.createTable(db, true);

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV15ToV16();
    }

    @Override
    public int getMigratedVersion() {
        return 17;
    }

    @Override
    public int getTargetVersion() {
        return 16;
    }

}
