/*
 * Tests MtlFileModule's file calls through a Host. Each test sends a module step built from JSON
 * text, answers any picker with a pickFiles step, and reads the ret or err of the callback lines.
 * The tests cover picked files with their sizes and contents, the count and total-size limits, and
 * cancel. They also cover copying a content Uri into the app's external files directory, the
 * failures of that copy, and reading a file type from a URL.
 */
package com.dorrobex.mtlfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import example.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MtlFileModuleTest {
    /**
     * This is the opening half of a step object. call appends the method and params and closes the
     * brace, so params must be complete JSON object text.
     */
    private static final String MODULE = "{\"module\": \"com.dorrobex.mtlfile.MtlFileModule\", ";

    private static JSONObject call(String method, String params) throws Exception {
        // The text is built by concatenation, so a method name containing a quote would break the
        // JSON.
        return new JSONObject(MODULE + "\"method\": \"" + method + "\", \"params\": " + params + "}");
    }

    @Test
    public void chooseLocalFiles() throws Exception {
        Host h = new Host();
        h.step(call("chooseLocalFiles", "{\"type\": \"application/pdf\", \"maxNumber\": 3}"));
        // A picked entry may give a size or text. b.txt's five-character text yields fileSize 5
        // and a file holding exactly those bytes.
        h.step(new JSONObject("{\"pickFiles\": [{\"name\": \"a.pdf\", \"size\": 2048}, {\"name\": \"b.txt\", \"text\": \"hello\"}]}"));
        JSONObject ret = h.callbacks("chooseLocalFiles").get(0).getJSONObject("ret");
        assertTrue(ret.getBoolean("status"));
        JSONObject b = ret.getJSONArray("localfiles").getJSONObject(1);
        assertEquals("a.pdf", ret.getJSONArray("localfiles").getJSONObject(0).getString("fileName"));
        assertEquals(2048, ret.getJSONArray("localfiles").getJSONObject(0).getLong("fileSize"));
        assertEquals("b.txt", b.getString("fileName"));
        assertEquals(5, b.getLong("fileSize"));
        assertEquals("hello", new String(Files.readAllBytes(new File(b.getString("filePath")).toPath()), StandardCharsets.UTF_8));
        // The host's own activity is back on top, so the picker screen has closed.
        assertSame(h.activity, h.top());
    }

    /** maxNumber outside 1..5 becomes 5; past the count or 50 MB the error carries the message; cancel answers nothing. */
    @Test
    public void chooseLocalFilesLimitsAndCancel() throws Exception {
        Host h = new Host();
        // maxNumber 9 is outside 1..5, so the limit becomes 5, and six picks give the count error.
        h.step(call("chooseLocalFiles", "{\"maxNumber\": 9}"));
        h.step(new JSONObject("{\"pickFiles\": [{\"name\": \"1\"}, {\"name\": \"2\"}, {\"name\": \"3\"}, {\"name\": \"4\"}, {\"name\": \"5\"}, {\"name\": \"6\"}]}"));
        h.step(call("chooseLocalFiles", "{\"maxNumber\": 2}"));
        // Two files of 30000000 bytes total 60000000 bytes, which is over the 50 MB limit. This
        // gives the size error even though two files is within maxNumber.
        h.step(new JSONObject("{\"pickFiles\": [{\"name\": \"v1.mp4\", \"size\": 30000000}, {\"name\": \"v2.mp4\", \"size\": 30000000}]}"));
        h.step(call("chooseLocalFiles", "{}"));
        // The cancelled pick sends no line, so only the two error lines exist.
        h.step(new JSONObject("{\"pickFiles\": \"cancel\", \"wait\": 300}"));
        List<JSONObject> lines = h.callbacks("chooseLocalFiles");
        assertEquals(2, lines.size());
        assertEquals("最多选5个文件!", lines.get(0).getJSONObject("err").getString("message"));
        assertEquals("总文件大小不能超过50M！", lines.get(1).getJSONObject("err").getString("message"));
        assertSame(h.activity, h.top());
    }

    @Test
    public void copyToInnerStorage() throws Exception {
        Host h = new Host();
        // Registers Host.Documents as a content provider, so the module can open doc.txt after it
        // is written into Documents.DIR below.
        Robolectric.setupContentProvider(Host.Documents.class, Host.Documents.AUTHORITY);
        Host.Documents.DIR.mkdirs();
        Files.write(new File(Host.Documents.DIR, "doc.txt").toPath(), "content".getBytes(StandardCharsets.UTF_8));
        h.step(call("copyToInnerStorage", "{\"url\": \"content://example.documents/doc.txt\"}"));
        JSONObject ret = h.callbacks("copyToInnerStorage").get(0).getJSONObject("ret");
        // The copy keeps the document's file name and lands in getExternalFilesDir(null).
        File copy = new File(h.activity.getExternalFilesDir(null), "doc.txt");
        assertEquals(copy.getPath(), ret.getString("path"));
        assertEquals("content", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    /** A document that cannot be read, or a Uri without a file name, answers an error, not a path. */
    @Test
    public void copyToInnerStorageReportsWhatItCannotCopy() throws Exception {
        Host h = new Host();
        Robolectric.setupContentProvider(Host.Documents.class, Host.Documents.AUTHORITY);
        h.step(call("copyToInnerStorage", "{\"url\": \"content://example.documents/missing.txt\"}"));
        h.step(call("copyToInnerStorage", "{\"url\": \"file:///sdcard/notes.txt\"}"));
        List<JSONObject> lines = h.callbacks("copyToInnerStorage");
        // Each failure answers exactly one line, and both carry the same copy failed message.
        assertEquals(2, lines.size());
        for (JSONObject line : lines) {
            assertEquals("copy failed", line.getJSONObject("err").getString("message"));
        }
    }

    @Test
    public void getFileType() throws Exception {
        Host h = new Host();
        // The file type is read from the URL's file-name extension, so photo.jpeg gives jpeg.
        h.step(call("getFileType", "{\"url\": \"https://example.com/files/photo.jpeg\"}"));
        assertEquals("jpeg", h.callbacks("getFileType").get(0).getJSONObject("ret").getString("fileType"));
    }
}
