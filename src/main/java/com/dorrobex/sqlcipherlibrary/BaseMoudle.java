/*
 * Opens or creates SQLCipher-encrypted database files for module methods, and returns null instead
 * of throwing when an open fails. The constructor loads the native SQLCipher libraries, so
 * instances are ready to open files. Every open goes through wrapHook, so the shared keyHook runs
 * before any caller hook at both key stages.
 */
package com.dorrobex.sqlcipherlibrary;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class BaseMoudle extends UZModule {
    /**
     * Default hook used for every open. Both callbacks are empty, so for now it only gives
     * wrapHook a fixed first link in the chain.
     */
    SQLiteDatabaseHook keyHook = new SQLiteDatabaseHook() {
        @Override
        public void preKey(SQLiteDatabase sqLiteDatabase) {

        }

        @Override
        public void postKey(SQLiteDatabase sqLiteDatabase) {

        }
    };

    public BaseMoudle(UZWebView webView) {
        super(webView);
        // Native libraries must be loaded before any SQLiteDatabase call, so createDatabase can
        // rely on them being present.
        SQLiteDatabase.loadLibs(context());
    }


    public SQLiteDatabase createDatabase(File dbFile, String password) {

        // Passing no caller hook means only keyHook is applied.
        return createDatabase(dbFile, null, password);
    }

    public SQLiteDatabase createDatabase(File dbFile, SQLiteDatabaseHook hook, String password) {
        try {
            return SQLiteDatabase.openOrCreateDatabase(dbFile.getPath(), password, null, wrapHook(hook));
        } catch (Exception e) {
            // A wrong password or a file that is not a database: the caller reports the failure.
            return null;
        }
    }


    // Chains the default key hook with a caller-supplied hook, if any.
    private SQLiteDatabaseHook wrapHook(final SQLiteDatabaseHook hook) {
        SQLiteDatabaseHook databaseHook;
        if (hook == null) {
            databaseHook = keyHook;
        } else {
            // The order is fixed for both stages: keyHook first, then the caller's hook.
            databaseHook = new SQLiteDatabaseHook() {
                @Override
                public void preKey(SQLiteDatabase sqLiteDatabase) {
                    keyHook.preKey(sqLiteDatabase);
                    hook.preKey(sqLiteDatabase);
                }

                @Override
                public void postKey(SQLiteDatabase sqLiteDatabase) {
                    keyHook.postKey(sqLiteDatabase);
                    hook.postKey(sqLiteDatabase);
                }
            };
        }
        return databaseHook;
    }
}
