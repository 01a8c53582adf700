package wwk.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

/**
 * Holds at most one open database; every query and execute method needs a prior successful
 * openOrCreateDatabase.
 */
public class SqliteUtil {
    private SQLiteDatabase sqliteDatabase;

    /**
     * check database is exists
     * 
     * @param context Context
     * @param path the path for database location.
     * @return
     */
    public boolean isDatabaseExists(Context context, String path) {
        File f = context.getDatabasePath(path);
        return f.exists();
    }

    /**
     * open or create database
     *
     * @param context Context
     * @param path the path for database location.
     */
    public boolean openOrCreateDatabase(Context context, String path) {
        // A database that is already open is kept as is, even if path differs, and false tells the
        // caller nothing new was opened.
        if (sqliteDatabase != null && sqliteDatabase.isOpen()) {
            Log.d("database path", sqliteDatabase.getPath());
            return false;
        }
        // MODE_PRIVATE keeps the file accessible only to this app.
        sqliteDatabase = context.openOrCreateDatabase(path, Context.MODE_PRIVATE, null);

        return true;
    }

    /**
     * delete database
     * 
     * @param context Context
     * @param path the path for database location.
     * 
     * @return
     */
    public boolean deleteDatabase(Context context, String path) {
        return context.deleteDatabase(path);
    }

    /**
     * execute sql
     * 
     * @param sql
     * @return true if execute successfully, else false
     */
    public boolean executeSql(String sql) {
        // SQLException is swallowed, so callers only see false and never the reason.
        boolean rc = false;
        try {
            sqliteDatabase.execSQL(sql);
            rc = true;
        } catch (SQLException e) {
        }
        return rc;
    }

    /**
     * execute sql whose ? placeholders take bindArgs, in order
     * 
     * @param sql
     * @param bindArgs
     * @return true if execute successfully, else false
     */
    public boolean executeSql(String sql, Object[] bindArgs) {
        boolean rc = false;
        try {
            sqliteDatabase.execSQL(sql, bindArgs);
            rc = true;
        } catch (SQLException e) {
        }
        return rc;
    }

    /**
     * get last_insert_rowid
     * 
     * @param tableName
     * @return
     */
    public int lastInsertRowId(String tableName) {
        int id = -1;
        // The table only supplies rows: one row per table row comes back and the first is read, so
        // an empty table gives -1.
        String sql = String.format("select last_insert_rowid() from %s", tableName);
        Cursor cursor = sqliteDatabase.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }
        cursor.close();
        return id;
    }

    /**
     * execute sql and return cursor
     * 
     * @param table
     * @param columns
     * @param selection
     * @param selectionArgs
     * @param groupBy
     * @param having
     * @param orderBy
     * @return
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy) {
        return sqliteDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * @param sql  Cursor
     * @return
     */
    public Cursor query(String sql) {
        return sqliteDatabase.rawQuery(sql, null);
    }

    /**
     * close database
     */
    public void close() {
        // Nulling the field lets openOrCreateDatabase reopen later; a second close does nothing.
        if (sqliteDatabase != null) {
            sqliteDatabase.close();
            sqliteDatabase = null;
        }
    }
}
