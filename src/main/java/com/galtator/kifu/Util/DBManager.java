/*
 * Holds one process-wide SQLite connection. getInstance builds the single manager from the
 * application context. getDb opens the named database file read-write on first use or after a
 * close, and closeDb closes it and clears the field so the next getDb reopens it.
 */
package com.galtator.kifu.Util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * DBManager
 * ---------
 * SQLite 数据库管理单例
 *
 * 功能：
 * 1. 管理全局唯一的 SQLiteDatabase 实例，避免重复打开数据库。
 * 2. 提供统一的 getDb() 和 closeDb() 方法供上层类调用。
 *
 * 设计要点：
 * - getInstance() 与 getDb() 使用 synchronized 保证线程安全。
 * - 采用应用上下文（ApplicationContext）防止泄露 Activity。
 * - 仅在连接不存在或已关闭时打开数据库，其余情况直接复用连接。
 */

public class DBManager {

    private static DBManager instance;          // 单例实例
    private SQLiteDatabase db;                  // 唯一共享数据库连接
    private Context appContext;                 // 应用上下文（防止内存泄露）

    /**
     * 私有构造函数
     */
    private DBManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * 获取单例对象（同步方法，首次调用时创建实例）。
     */
    public static synchronized DBManager getInstance(Context context) {
        if (instance == null) {
            instance = new DBManager(context);
        }
        return instance;
    }

    /**
     * 获取唯一数据库连接。
     * - 若连接不存在或已关闭，且数据库文件存在，则重新打开；
     * - 使用 SQLiteDatabase.OPEN_READWRITE | NO_LOCALIZED_COLLATORS 打开。
     */
    public synchronized SQLiteDatabase getDb(String dictName) {
        // The name is only looked at when no open connection exists, so while one is open every
        // dictName gets that same connection back.
        if (db == null || !db.isOpen()) {
            File dbPath = appContext.getDatabasePath(dictName);
            if (dbPath.exists()) {
                db = SQLiteDatabase.openDatabase(
                        dbPath.getPath(),
                        null,
                        SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS
                );
            }
        }
        // Still null if the file was never found under the app's database directory, because
        // nothing here creates it.
        return db;
    }

    /**
     * 关闭数据库连接。
     */
    public synchronized void closeDb() {
        if (db != null && db.isOpen()) {
            db.close();
            // Clearing the field makes the next getDb call open a new connection.
            db = null;
        }
    }
}
