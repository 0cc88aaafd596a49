/*
 * Gives JavaScript access to encrypted SQLite databases by name, in paired async and _sync forms
 * for open, close, transaction, execute and select. Open calls create the file through
 * BaseMoudle.createDatabase and register the handle in the static dbs map, keyed by the caller's
 * name. Every other call looks that name up and fails when it is absent. Async variants answer
 * through MouleUtil success or error callbacks. The _sync variants return a ModuleResult: a
 * boolean, or a JSONArray of row objects for selects. Because the maps are static, handles are
 * shared by all module instances and outlive any one of them.
 */
package com.dorrobex.sqlcipherlibrary;

import android.text.TextUtils;
import android.util.Log;

import com.dorrobex.sqlcipherlibrary.utils.utils.LogUtil;
import com.dorrobex.sqlcipherlibrary.utils.utils.MouleUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UZSqlcipherMoudle extends BaseMoudle {
    /**
     * Static registry of open handles by caller-chosen name. An entry stays until a close call
     * removes it, and a successful reopen of the same name closes and replaces the old handle.
     */
    public static Map<String, SQLiteDatabase> dbs = new HashMap<String, SQLiteDatabase>();
    /**
     * Kept in step with dbs: written on each successful open and removed on each close.
     */
    public static Map<String, String> dbPassWord = new HashMap<String, String>();

    public UZSqlcipherMoudle(UZWebView webView) {
        super(webView);

    }

    public void jsmethod_openDatabase(UZModuleContext moduleContext) {
        String name = moduleContext.optString("name");
        // With no path argument, UZUtility's external cache directory is the default.
        String path = moduleContext.optString("path",UZUtility.getExternalCacheDir());
        String passWord = moduleContext.optString("passWord");
        // An empty or missing password is rejected before any file or directory work happens.
        if (TextUtils.isEmpty(passWord)) {
            MouleUtil.error(moduleContext, "need passWord");
            return;
        }
        Log.i("asher","path = "+path);


        // A directory path gets "<name>.db" appended
        if (path.endsWith("/")) {
            // Example: path "/sdcard/db/" with name "notes" becomes "/sdcard/db/notes.db". A path
            // without a trailing slash is used as the file path as given.
            path = path + name + ".db";
        }

        // The File below is built from the path makeRealPath returns, not from the raw argument.
        String dbPath = makeRealPath(path);

        File databaseFile = new File(dbPath);
        // Missing parent directories are created first, because opening the database cannot create
        // the file in a directory that does not exist.
        File dir = new File(databaseFile.getParentFile().getAbsolutePath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Null here means the open failed, for example a wrong password. That leads to the
        // empty-message error below and leaves any entry already registered under this name
        // untouched.
        SQLiteDatabase database = createDatabase(databaseFile, passWord);
        if(database != null) {

            // put returns the handle previously registered under this name, and closing it keeps a
            // reopen from leaving the old connection open. Example: opening "notes" twice closes
            // the first handle and keeps the second.
            SQLiteDatabase previous = dbs.put(name, database);
            if (previous != null) {
                previous.close();
            }
            dbPassWord.put(name, passWord);
            LogUtil.logd("name====" + name);
            LogUtil.logd("database====" + database);
            MouleUtil.succes(moduleContext);
        }else{
            MouleUtil.error(moduleContext, "");
        }


    }


    public void jsmethod_closeDatabase(UZModuleContext moduleContext) {
        String name = moduleContext.optString("name");
        // Linear scan using TextUtils.equals. The removal is followed by an immediate return, so
        // iteration never continues after the map changes.
        for (String dbName : dbs.keySet()) {
            if (TextUtils.equals(dbName, name)) {
                dbs.get(dbName).close();
                dbs.remove(dbName);
                dbPassWord.remove(dbName);
                MouleUtil.succes(moduleContext);
                return;
            }
        }
        MouleUtil.error(moduleContext, "db has no open");
    }

    /**
     * Maps the operation string onto SQLCipher transaction calls on the named handle. "begin"
     * starts a transaction, "commit" marks it successful and then ends it so changes are kept, and
     * "rollback" ends it without the mark so they are discarded. An unknown operation reports an
     * error without touching the database.
     */
    public void jsmethod_transaction(UZModuleContext moduleContext) {
        String name = moduleContext.optString("name");
        String operation = moduleContext.optString("operation");

        for (String dbName : dbs.keySet()) {
            if (TextUtils.equals(name, dbName)) {
                switch (operation) {
                    case "begin":
                        dbs.get(dbName).beginTransaction();
                        break;
                    case "commit":
                        // The successful mark must come before endTransaction; without it, ending
                        // the transaction rolls the changes back.
                        dbs.get(dbName).setTransactionSuccessful();
                        dbs.get(dbName).endTransaction();
                        break;
                    case "rollback":
                        dbs.get(dbName).endTransaction();
                        break;
                    default:
                        MouleUtil.error(moduleContext, "error operation");
                        return;
                }
                MouleUtil.succes(moduleContext);
                return;
            }
        }
        MouleUtil.error(moduleContext, "db has no open");

    }

    /**
     * Runs one statement that returns no rows. Any exception is caught and its message sent as the
     * error, so a bad statement does not propagate out of this method.
     */
    public void jsmethod_executeSql(UZModuleContext moduleContext) {
        String name = moduleContext.optString("name");
        String sql = moduleContext.optString("sql");
        for (String dbName : dbs.keySet()) {
            if (TextUtils.equals(dbName, name)) {
                try {
                    SQLiteDatabase database = dbs.get(name);
                    if (database != null) {
                        database.execSQL(sql);
                        MouleUtil.succes(moduleContext);
                    } else {
                        MouleUtil.error(moduleContext, "get SQLiteDatabase error");
                    }


                } catch (Exception e) {
                    MouleUtil.error(moduleContext, e.getMessage());
                }

                // Returning after the first match keeps the fallback "db has no open" error from
                // being sent as a second callback.
                return;
            }
        }
        MouleUtil.error(moduleContext, "db has no open");
    }

    /**
     * Rows are built and sent by queryCallback, which also closes the cursor. A failure here
     * reports e.toString() rather than just the message.
     */
    public void jsmethod_selectSql(UZModuleContext moduleContext) {
        String name = moduleContext.optString("name");
        String sql = moduleContext.optString("sql");
        for (String dbName : dbs.keySet()) {
            if (TextUtils.equals(dbName, name)) {
                try {
                    SQLiteDatabase database = dbs.get(name);
                    if (database != null) {
                        queryCallback(moduleContext, database.rawQuery(sql, null));
                    } else {
                        MouleUtil.error(moduleContext, "get SQLiteDatabase error");
                    }
                } catch (Exception e) {
                    MouleUtil.error(moduleContext, e.toString());
                }

                return;
            }
        }
        MouleUtil.error(moduleContext, "db has no open");

    }

    /**
     * Turns every row into a JSON object keyed by column name and sends the whole array as {data:
     * [...]}. Values are read with getString, so numbers arrive as strings. Example: a row with id
     * 1 and title "a" becomes {"id":"1","title":"a"}. A NULL column gives null from getString, and
     * JSONObject.put with null drops that key, so the column is absent from that row.
     */
    private void queryCallback(UZModuleContext moduleContext, Cursor cursor) {

        JSONArray jsonArray = new JSONArray();
        // moveToFirst is false for an empty result, so zero rows yields {data: []} without
        // entering the loop.
        if (cursor.moveToFirst()) {
            do {
                JSONObject object = new JSONObject();
                int columnCount = cursor.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    String columnName = cursor.getColumnName(i);
                    String columnValue = cursor.getString(i);
                    try {
                        object.put(columnName, columnValue);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                jsonArray.put(object);
            } while (cursor.moveToNext());
        }
        // The cursor is closed here once all rows are copied; callers hand it over and do not
        // close it themselves.
        cursor.close();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("data", jsonArray);
        MouleUtil.succes(moduleContext, map, true);
    }

    /**
     * Same row-to-JSON conversion as queryCallback, but the array is returned to the _sync select
     * instead of being sent. The moduleContext argument is not read.
     */
    private JSONArray queryCallbackSync(UZModuleContext moduleContext, Cursor cursor) {

        JSONArray jsonArray = new JSONArray();
        if (cursor.moveToFirst()) {
            do {
                JSONObject object = new JSONObject();
                int columnCount = cursor.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    String columnName = cursor.getColumnName(i);
                    String columnValue = cursor.getString(i);
                    try {
                        object.put(columnName, columnValue);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                jsonArray.put(object);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return jsonArray;
    }


    /**
     * Synchronous twin of jsmethod_openDatabase with the same path and replacement rules. It
     * returns ModuleResult(true) or ModuleResult(false), and still sends an error callback when
     * the password is missing.
     */
    public ModuleResult jsmethod_openDatabaseSyn_sync(UZModuleContext moduleContext) {
        String name = moduleContext.optString("name");
        String path = moduleContext.optString("path",UZUtility.getExternalCacheDir());
        String passWord = moduleContext.optString("passWord");
        if (TextUtils.isEmpty(passWord)) {
            MouleUtil.error(moduleContext, "need passWord");
            return new ModuleResult(false);
        }

        Log.i("asher","path = "+path);

        // A directory path gets "<name>.db" appended
        if (path.endsWith("/")) {
            path = path + name + ".db";
        }
        String dbPath = makeRealPath(path);

        File databaseFile = new File(dbPath);
        File dir = new File(databaseFile.getParentFile().getAbsolutePath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        SQLiteDatabase database = createDatabase(databaseFile, passWord);
        if(database != null) {
            SQLiteDatabase previous = dbs.put(name, database);
            if (previous != null) {
                previous.close();
            }
            dbPassWord.put(name, passWord);
            return new ModuleResult(true);
        }else{
            return new ModuleResult(false);
        }

    }


    /**
     * Closes and unregisters the named handle and returns true, or returns false when no handle is
     * registered under that name.
     */
    public ModuleResult jsmethod_closeDatabaseSyn_sync(UZModuleContext moduleContext) {
        String name = moduleContext.optString("name");
        for (String dbName : dbs.keySet()) {
            if (TextUtils.equals(dbName, name)) {
                dbs.get(dbName).close();
                dbs.remove(dbName);
                dbPassWord.remove(dbName);
                return new ModuleResult(true);
            }
        }
        return new ModuleResult(false);
    }

    /**
     * Same operation mapping as jsmethod_transaction. An unknown operation and an unopened name
     * both return false, so the result alone does not tell them apart.
     */
    public ModuleResult jsmethod_transactionSyn_sync(UZModuleContext moduleContext) {
        String name = moduleContext.optString("name");
        String operation = moduleContext.optString("operation");

        for (String dbName : dbs.keySet()) {
            if (TextUtils.equals(name, dbName)) {
                switch (operation) {
                    case "begin":
                        dbs.get(dbName).beginTransaction();
                        break;
                    case "commit":
                        dbs.get(dbName).setTransactionSuccessful();
                        dbs.get(dbName).endTransaction();
                        break;
                    case "rollback":
                        dbs.get(dbName).endTransaction();
                        break;
                    default:
                        return new ModuleResult(false);
                }
                return new ModuleResult(true);
            }
        }
        return new ModuleResult(false);
    }

    /**
     * Any exception from execSQL becomes false, and the error text is not passed back.
     */
    public ModuleResult jsmethod_executeSqlSyn_sync(UZModuleContext moduleContext) {
        String name = moduleContext.optString("name");
        String sql = moduleContext.optString("sql");
        for (String dbName : dbs.keySet()) {
            if (TextUtils.equals(dbName, name)) {
                try {
                    SQLiteDatabase database = dbs.get(name);
                    if (database != null) {
                        database.execSQL(sql);
                        return new ModuleResult(true);
                    } else {
                        return new ModuleResult(false);
                    }


                } catch (Exception e) {
                    return new ModuleResult(false);
                }
            }
        }
        return new ModuleResult(false);
    }

    /**
     * Every path returns a JSONArray: the query rows on success, or an empty array after an error
     * callback. Callers must tell an empty result from a failure by that callback.
     */
    public ModuleResult jsmethod_selectSqlSyn_sync(UZModuleContext moduleContext) {
        String name = moduleContext.optString("name");
        String sql = moduleContext.optString("sql");
        for (String dbName : dbs.keySet()) {
            if (TextUtils.equals(dbName, name)) {
                try {
                    SQLiteDatabase database = dbs.get(name);
                    if (database != null) {
                        JSONArray jsonArray = queryCallbackSync(moduleContext, database.rawQuery(sql, null));
                        return new ModuleResult(jsonArray);
                    } else {
                        MouleUtil.error(moduleContext, "get SQLiteDatabase error");
                    }
                } catch (Exception e) {
                    MouleUtil.error(moduleContext, e.toString());
                }

                // Reached after a null handle or a caught exception, once the error callback has
                // been sent.
                return new ModuleResult(new JSONArray());
            }
        }
        MouleUtil.error(moduleContext, "db has no open");
        return new ModuleResult(new JSONArray());
    }

}
