/*
 * Stores and reads operation log entries in the database through one lazily created shared
 * instance. logOperation writes one entry holding the operation code, title, text and current
 * time. logsForOperation returns entries oldest first: every entry when the code is 0, or only
 * entries with the given code otherwise.
 */
package com.elsavo.photosync;

import com.elsavo.photosync.dao.db.DatabaseHelper;
import com.elsavo.photosync.dao.gen.Log;
import com.elsavo.photosync.dao.gen.LogDao;

import java.util.Date;
import java.util.List;

public class LogHelper {
    private static LogHelper instance;
    public static final String TAG = LogHelper.class.getSimpleName();
    /**
     * Operation codes stored with each entry. 0 is only meaningful as the "all" filter in
     * logsForOperation.
     */
    public static final long LOG_OPERATION_ALL = 0;
    public static final long LOG_OPERATION_GENERAL = 1;
    public static final long LOG_OPERATION_TRANSFER = 2;
    public static final long LOG_OPERATION_AUTOTRANSFER = 3;
    public static final long LOG_OPERATION_IMPORT = 4;
    public static final long LOG_OPERATION_ERROR = 5;
    
    private LogHelper() {
        
    }
    
    public static LogHelper sharedLogHelper() {
        if (instance == null) {
            instance = new LogHelper();
        }
        return instance;
    }

    public void logOperation(long operation, String title, String entry) {
        Log log;
        // A null title or entry is stored as an empty string, so stored entries never hold null
        // for these fields.
        if (entry == null)
            entry = "";
        if (title == null)
            title = "";
        
        log = new Log(null, entry, title, operation, new Date());
        
        DatabaseHelper.getInstance().getDaoSession().insert(log);
    }
    
    public List<Log> logsForOperation(long operation) {
        LogDao logDao = DatabaseHelper.getInstance().getDaoSession().getLogDao();
        List<Log> logs;

        // 0 equals LOG_OPERATION_ALL, so this branch skips the filter, and both branches sort by
        // log date ascending.
        if (operation == 0) {
            logs = logDao.queryBuilder().orderAsc(LogDao.Properties.Logdate).list();
        } else {
            logs = logDao.queryBuilder().where(LogDao.Properties.Operation.eq(operation)).orderAsc(LogDao.Properties.Logdate).list();
        }
        
        return logs;
    }
    
}
