/*
 * Opens the database through the generated DaoMaster helper and, when Android asks for an upgrade,
 * runs the Migrate steps in ascending order. onUpgrade picks its starting step from newVersion and
 * lets the switch fall through. Each step from that one up to MigrateV22ToV23 then runs on the
 * same db, and every one receives the unchanged oldVersion.
 */
package com.elsavo.photosync.dao.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elsavo.photosync.dao.gen.DaoMaster;

public class UpgradeHelper extends DaoMaster.OpenHelper {

    public UpgradeHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The entry point is chosen by newVersion. For newVersion 21 the V20ToV21, V21ToV22 and
        // V22ToV23 steps run in that order, while newVersion 23 runs only V22ToV23. The value each
        // applyMigration returns is discarded.
        switch (newVersion) {

            // each case falls through to the following migrations up to the latest one
            case 2: new MigrateV1ToV2().applyMigration(db, oldVersion);
            case 3: new MigrateV2ToV3().applyMigration(db, oldVersion);
            case 4: new MigrateV3ToV4().applyMigration(db, oldVersion);
            case 5: new MigrateV4ToV5().applyMigration(db, oldVersion);
            case 6: new MigrateV5ToV6().applyMigration(db, oldVersion);
            case 7: new MigrateV6ToV7().applyMigration(db, oldVersion);
            case 8: new MigrateV7ToV8().applyMigration(db, oldVersion);
            case 9: new MigrateV8ToV9().applyMigration(db, oldVersion);
            case 10: new MigrateV9ToV10().applyMigration(db, oldVersion);
            case 11: new MigrateV10ToV11().applyMigration(db, oldVersion);
            case 12: new MigrateV11ToV12().applyMigration(db, oldVersion);
            case 13: new MigrateV12ToV13().applyMigration(db, oldVersion);
            case 14: new MigrateV13ToV14().applyMigration(db, oldVersion);
            case 15: new MigrateV14ToV15().applyMigration(db, oldVersion);
            case 16: new MigrateV15ToV16().applyMigration(db, oldVersion);
            case 17: new MigrateV16ToV17().applyMigration(db, oldVersion);
            case 18: new MigrateV17ToV18().applyMigration(db, oldVersion);
            case 19: new MigrateV18ToV19().applyMigration(db, oldVersion);
            case 20: new MigrateV19ToV20().applyMigration(db, oldVersion);
            case 21: new MigrateV20ToV21().applyMigration(db, oldVersion);
            case 22: new MigrateV21ToV22().applyMigration(db, oldVersion);
            case 23: new MigrateV22ToV23().applyMigration(db, oldVersion);
                // Only the step for 23 stops the fall-through, so a new step must go above this
                // break.
                break;
            // A newVersion below 2 or above 23 matches no case and leaves the schema untouched.
            default:
                break;
        }

    }

}
