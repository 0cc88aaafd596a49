// Stand-in for SQLCipher for Android (net.sqlcipher; its native code does not load on the JVM):
// an encrypted database, handed on to sqlite-jdbc's SQLite3MultipleCiphers with the SQLCipher
// scheme, so that the file is really encrypted with the password.
package net.sqlcipher.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import net.sqlcipher.Cursor;

import org.sqlite.mc.SQLiteMCSqlCipherConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

public class SQLiteDatabase {

    /** Makes cursors for queries; the stand-in always makes its own. */
    public interface CursorFactory {
    }

    private final Connection connection;
    private boolean transactionSuccessful;

    private SQLiteDatabase(Connection connection) {
        this.connection = connection;
    }

    /** The native libraries come with sqlite-jdbc and load on first use. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory,
                                                      SQLiteDatabaseHook hook) {
        try {
            Connection connection = SQLiteMCSqlCipherConfig.getV4Defaults().withKey(password).build()
                    .createConnection("jdbc:sqlite:" + path);
            SQLiteDatabase database = new SQLiteDatabase(connection);
            if (hook != null) {
                hook.preKey(database);
                hook.postKey(database);
            }
            try (Statement statement = connection.createStatement()) {
                // Reading the schema proves the key: a wrong password fails here.
                statement.executeQuery("SELECT count(*) FROM sqlite_master").close();
            } catch (java.sql.SQLException e) {
                connection.close();
                throw e;
            }
            return database;
        } catch (java.sql.SQLException e) {
            throw new SQLiteException("file is encrypted or is not a database: " + e.getMessage());
        }
    }

    public void execSQL(String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; selectionArgs != null && i < selectionArgs.length; i++) {
                statement.setString(i + 1, selectionArgs[i]);
            }
            try (ResultSet rows = statement.executeQuery()) {
                ResultSetMetaData meta = rows.getMetaData();
                String[] columns = new String[meta.getColumnCount()];
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = meta.getColumnLabel(i + 1);
                }
                Cursor cursor = new Cursor(columns);
                while (rows.next()) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        row[i] = rows.getObject(i + 1);
                    }
                    cursor.addRow(row);
                }
                return cursor;
            }
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void beginTransaction() {
        try {
            connection.setAutoCommit(false);
            transactionSuccessful = false;
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void setTransactionSuccessful() {
        transactionSuccessful = true;
    }

    /** Commits what the transaction did if it was marked successful, else rolls it back. */
    public void endTransaction() {
        try {
            if (transactionSuccessful) {
                connection.commit();
            } else {
                connection.rollback();
            }
            connection.setAutoCommit(true);
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void close() {
        try {
            connection.close();
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }
}
