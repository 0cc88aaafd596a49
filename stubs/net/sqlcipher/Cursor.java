// Stand-in for SQLCipher for Android's cursor (net.sqlcipher; its native code does not load on
// the JVM): the rows of a query, read whole from the JDBC result.
package net.sqlcipher;

import android.database.MatrixCursor;

public class Cursor extends MatrixCursor {

    public Cursor(String[] columnNames) {
        super(columnNames);
    }
}
