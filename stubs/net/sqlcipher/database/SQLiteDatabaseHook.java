// Stand-in for SQLCipher for Android (net.sqlcipher; its native code does not load on the JVM):
// called around keying a database as it opens.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
