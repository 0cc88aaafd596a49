/*
 * Exercises UZSqlcipherMoudle's encrypted database calls through a Host, and treats the last
 * recorded line after each step as that call's answer. The async methods answer with ret.status or
 * err.msg, while the _sync forms answer with a result string. A database is addressed by name and
 * stored in a db folder under the app's files directory, and a name must be opened before it can
 * be executed against, selected from, used in a transaction or closed. The tests cover encryption
 * on disk, wrong passwords, sync results, commit and rollback, and the error messages.
 */
package com.dorrobex.sqlcipherlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import example.Host;

@RunWith(RobolectricTestRunner.class)
public class UZSqlcipherMoudleTest {
    private final Host host = new Host();

    /**
     * The last recorded line is taken as the answer, which assumes the call has answered by the
     * time step returns with wait 0. If a call sent nothing, this would return the previous line.
     */
    private JSONObject call(String method, String params) throws Exception {
        host.step(new JSONObject().put("module", UZSqlcipherMoudle.class.getName()).put("method", method)
                .put("params", new JSONObject(params)).put("wait", 0));
        List<JSONObject> lines = host.lines;
        return lines.get(lines.size() - 1);
    }

    private String dir() {
        // The trailing slash matters, because the test reads dir() + a.db as the file stored for
        // name a.
        return host.activity.getFilesDir().getAbsolutePath() + "/db/";
    }

    @Test
    public void openExecuteSelectAndCloseAnEncryptedDatabase() throws Exception {
        JSONObject open = call("openDatabase", "{name: 'a', path: '" + dir() + "', passWord: 'pw1'}");
        assertTrue(open.getJSONObject("ret").getBoolean("status"));
        call("executeSql", "{name: 'a', sql: 'CREATE TABLE t (v TEXT)'}");
        assertTrue(call("executeSql", "{name: 'a', sql: \"INSERT INTO t VALUES ('x')\"}")
                .getJSONObject("ret").getBoolean("status"));
        JSONObject select = call("selectSql", "{name: 'a', sql: 'SELECT v FROM t'}");
        assertEquals("x", select.getJSONObject("ret").getJSONArray("data").getJSONObject(0).getString("v"));
        assertTrue(call("closeDatabase", "{name: 'a'}").getJSONObject("ret").getBoolean("status"));

        // A plain SQLite file begins with the text SQLite format. Reading the first 15 bytes as
        // ISO-8859-1 maps each byte to one character, so the check shows the file is encrypted.
        byte[] head = Files.readAllBytes(new File(dir() + "a.db").toPath());
        assertFalse(new String(head, 0, 15, "ISO-8859-1").startsWith("SQLite format"));
        // A wrong password must fail to open, and the right one must still open afterwards.
        assertFalse(call("openDatabase", "{name: 'a', path: '" + dir() + "', passWord: 'wrong'}")
                .getJSONObject("ret").getBoolean("status"));
        assertTrue(call("openDatabase", "{name: 'a', path: '" + dir() + "', passWord: 'pw1'}")
                .getJSONObject("ret").getBoolean("status"));
        call("closeDatabase", "{name: 'a'}");
    }

    @Test
    public void syncFormsReturnTheirResults() throws Exception {
        String db = "{name: 's', path: '" + dir() + "', passWord: 'pw'}";
        // The sync forms return booleans as the strings true and false, and return selects as JSON
        // array text.
        assertEquals("true", call("openDatabaseSyn_sync", db).getString("result"));
        assertEquals("true", call("executeSqlSyn_sync", "{name: 's', sql: 'CREATE TABLE t (v)'}").getString("result"));
        assertEquals("true", call("transactionSyn_sync", "{name: 's', operation: 'begin'}").getString("result"));
        call("executeSqlSyn_sync", "{name: 's', sql: 'INSERT INTO t VALUES (7)'}");
        call("transactionSyn_sync", "{name: 's', operation: 'commit'}");
        call("closeDatabaseSyn_sync", "{name: 's'}");
        call("openDatabaseSyn_sync", db);
        // The column has no declared type, yet the inserted integer 7 comes back as the string 7.
        assertEquals("[{\"v\":\"7\"}]", call("selectSqlSyn_sync", "{name: 's', sql: 'SELECT v FROM t'}").getString("result"));
        // An unknown transaction operation answers false.
        assertEquals("false", call("transactionSyn_sync", "{name: 's', operation: 'other'}").getString("result"));
        assertEquals("false", call("executeSqlSyn_sync", "{name: 's', sql: 'NOT SQL'}").getString("result"));
        assertEquals("true", call("closeDatabaseSyn_sync", "{name: 's'}").getString("result"));
        // The second close finds no open database, so it answers false.
        assertEquals("false", call("closeDatabaseSyn_sync", "{name: 's'}").getString("result"));
    }

    @Test
    public void transactionsCommitOrRollBack() throws Exception {
        call("openDatabase", "{name: 't', path: '" + dir() + "', passWord: 'pw'}");
        call("executeSql", "{name: 't', sql: 'CREATE TABLE t (v)'}");
        call("transaction", "{name: 't', operation: 'begin'}");
        call("executeSql", "{name: 't', sql: 'INSERT INTO t VALUES (1)'}");
        // Rollback undoes the insert made since begin, so the select that follows finds an empty
        // table.
        assertTrue(call("transaction", "{name: 't', operation: 'rollback'}").getJSONObject("ret").getBoolean("status"));
        assertEquals(0, call("selectSql", "{name: 't', sql: 'SELECT v FROM t'}").getJSONObject("ret").getJSONArray("data").length());
        call("transaction", "{name: 't', operation: 'begin'}");
        call("executeSql", "{name: 't', sql: 'INSERT INTO t VALUES (2)'}");
        assertTrue(call("transaction", "{name: 't', operation: 'commit'}").getJSONObject("ret").getBoolean("status"));
        call("closeDatabase", "{name: 't'}");
        // After reopening, only the committed insert of 2 remains: exactly one row.
        call("openDatabase", "{name: 't', path: '" + dir() + "', passWord: 'pw'}");
        assertEquals(1, call("selectSql", "{name: 't', sql: 'SELECT v FROM t'}").getJSONObject("ret").getJSONArray("data").length());
        JSONObject bad = call("transaction", "{name: 't', operation: 'other'}");
        // The async form reports an unknown operation in err.msg.
        assertEquals("error operation", bad.getJSONObject("err").getString("msg"));
        call("closeDatabase", "{name: 't'}");
    }

    @Test
    public void errorsReachTheCallback() throws Exception {
        // Without passWord, open fails with need passWord, and the sync form answers false.
        assertEquals("need passWord", call("openDatabase", "{name: 'n'}").getJSONObject("err").getString("msg"));
        assertEquals("false", call("openDatabaseSyn_sync", "{name: 'n'}").getString("result"));
        // One params object serves all four methods, carrying both sql and operation so each
        // method can reach its open check. The name none was never opened.
        for (String method : new String[]{"executeSql", "selectSql", "transaction", "closeDatabase"}) {
            JSONObject line = call(method, "{name: 'none', sql: 'SELECT 1', operation: 'begin'}");
            assertEquals(method, "db has no open", line.getJSONObject("err").getString("msg"));
        }
        call("openDatabase", "{name: 'e', path: '" + dir() + "', passWord: 'pw'}");
        // A bad statement answers with both ret.status false and an err whose msg holds SQLite's
        // syntax error text.
        JSONObject bad = call("executeSql", "{name: 'e', sql: 'NOT SQL'}");
        assertFalse(bad.getJSONObject("ret").getBoolean("status"));
        assertTrue(bad.getJSONObject("err").getString("msg").contains("syntax error"));
        call("closeDatabase", "{name: 'e'}");
    }
}
