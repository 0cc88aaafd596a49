/*
 * Robolectric tests for the HWScannerModule run through a Host. call() sends a module method with
 * its JSON params and step() sends any other Host instruction, each with a 300 ms wait. showCode()
 * puts the example QR picture in front of the camera at a given rectangle. The tests read the
 * callbacks for each method and their eventType, the Android views, the vibrator shadow and the
 * hwscanner log tag. With these they check the default scanner, both customized scanners (scan
 * box, pause after a scan, torch, close, hide and show), code generation, picture decoding and the
 * test method.
 */
package com.dorrobex.hwscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;

import com.huawei.hms.ml.scan.HmsScan;

import example.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HWScannerModuleTest {
    private static final String QR = "example/hwscanner_qr.png";
    /**
     * The text the example QR picture is expected to hold.
     */
    private static final String TEXT = "https://example.com/ticket/42";
    /**
     * The scan box inside VIEW; only codes shown inside it are reported.
     */
    private static final String BOX = "{\"x\": 60, \"y\": 80, \"w\": 200, \"h\": 200}";
    /**
     * Shared params: the scanner view covers 320x420 from the top-left corner, with BOX as its
     * region of interest.
     */
    private static final String VIEW = "\"rect\": {\"x\": 0, \"y\": 0, \"w\": 320, \"h\": 420}, \"rectOfInterest\": " + BOX;

    private final Host h = new Host();

    private void call(String method, String params) throws Exception {
        h.step(new JSONObject("{\"module\": \"com.dorrobex.hwscanner.HWScannerModule\", \"method\": \"" + method
                + "\", \"params\": " + params + ", \"wait\": 300}"));
    }

    private void step(String step) throws Exception {
        h.step(new JSONObject(step).put("wait", 300));
    }

    private void showCode(String rect) throws Exception {
        step("{\"camera\": \"" + QR + "\", \"rect\": " + rect + "}");
    }

    private List<JSONObject> events(String method) {
        return h.callbacks(method);
    }

    private String event(String method, int i) throws Exception {
        return events(method).get(i).getJSONObject("ret").getString("eventType");
    }

    @Test
    public void defaultScannerReturnsTheCodeSeenAndCancelReturnsNothing() throws Exception {
        call("defaultScanner", "{}");
        step("{\"camera\": \"" + QR + "\"}");
        assertEquals(TEXT, events("defaultScanner").get(0).getJSONObject("ret").getString("result"));

        // A second defaultScanner closed with its close button adds no callback, and the top
        // activity is h.activity again.
        call("defaultScanner", "{}");
        step("{\"tap\": \"android:id/closeButton\"}");
        assertEquals(1, events("defaultScanner").size());
        assertEquals(h.activity, h.top());
    }

    @Test
    public void customizedScannerNewScansPausesTogglesTorchAndCloses() throws Exception {
        call("customizedScannerNew", "{" + VIEW + ", \"isShowClose\": true, \"isShowLight\": true,"   // no "scanLine"
                + " \"closeButton\": {\"size\": 40, \"left\": 20, \"top\": 30},"
                + " \"sound\": \"fs://beep.mp3\", \"scanUIStyle\": 1}");
        // The close button sits where closeButton says: left 20, top 30, 40 px wide.
        View close = h.activity.findViewById(R.id.hwscanner_close);
        assertEquals(20, close.getLeft());
        assertEquals(30, close.getTop());
        assertEquals(40, close.getWidth());
        assertEquals(View.VISIBLE, h.activity.findViewById(R.id.hwscanner_flush_layout).getVisibility());

        showCode("{\"x\": 0, \"y\": 300, \"w\": 100, \"h\": 100}");   // outside the scan box
        assertEquals(0, events("customizedScannerNew").size());
        showCode(BOX);
        assertEquals(TEXT, events("customizedScannerNew").get(0).getJSONObject("ret").getString("result"));
        assertTrue(ShadowLog.getLogsForTag("hwscanner").stream().anyMatch(l -> l.msg.endsWith("/fs/beep.mp3")));
        // customizedScannerNew does not vibrate on a scan, while customizedScanner vibrates for
        // 200 ms.
        assertEquals(0, shadowOf((Vibrator) h.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        showCode(BOX);                                // paused for 3 s
        assertEquals(1, events("customizedScannerNew").size());
        // After 3000 ms idle, codes are accepted again, so the second callback is a scan event.
        step("{\"idle\": 3000}");
        showCode(BOX);
        assertEquals("scan", event("customizedScannerNew", 1));

        step("{\"tap\": \"hwscanner_flush_btn\"}");
        assertEquals("torchOn", event("customizedScannerNew", 2));
        ImageView torch = h.activity.findViewById(R.id.hwscanner_flush_btn);
        assertEquals(R.drawable.hwscanner_flashlight_on, shadowOf(torch.getDrawable()).getCreatedFromResId());
        call("switchLight", "{\"status\": \"on\"}");  // already on: nothing
        call("switchLight", "{\"status\": \"off\"}");
        assertEquals("torchOff", event("customizedScannerNew", 3));
        assertEquals(R.drawable.hwscanner_flashlight_off, shadowOf(torch.getDrawable()).getCreatedFromResId());
        // Four callbacks so far: two scans, torchOn and torchOff; the repeated "on" added none.
        assertEquals(4, events("customizedScannerNew").size());

        step("{\"tap\": \"hwscanner_close\"}");
        assertEquals("close", event("customizedScannerNew", 4));
        // Closing removes the scanner views, so the rim view can no longer be found.
        assertNull(h.activity.findViewById(R.id.rim));
    }

    @Test
    public void customizedScannerSendsScanEventsAndVibrates() throws Exception {
        call("customizedScanner", "{" + VIEW + "}");
        showCode(BOX);
        assertEquals("scan", event("customizedScanner", 0));
        assertEquals(200, shadowOf((Vibrator) h.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        h.page.close();                               // the page closes while the scanner pauses
        // Passes if the 3 s pause ending after the page has closed throws nothing.
        step("{\"idle\": 3000}");
    }

    /** The old view plays its sound and switches the light too; the next scanner closes it. */
    @Test
    public void customizedScannerPlaysItsSoundSwitchesTheLightAndIsReplacedByTheNext() throws Exception {
        call("customizedScanner", "{" + VIEW + ", \"sound\": \"fs://beep.mp3\"}");
        int shown = h.page.getWindowLayout().getChildCount();
        showCode(BOX);
        assertEquals("scan", event("customizedScanner", 0));
        assertTrue(ShadowLog.getLogsForTag("hwscanner").stream().anyMatch(l -> l.msg.endsWith("/fs/beep.mp3")));
        call("switchLight", "{\"status\": \"on\"}");
        assertEquals("torchOn", event("customizedScanner", 1));
        call("customizedScannerNew", "{" + VIEW + "}");
        // The window keeps the child count it had with the first scanner, so the new view replaces
        // the old rather than stacking on it.
        assertEquals(shown, h.page.getWindowLayout().getChildCount());
        call("closeCustomizedScanner", "{}");
    }

    @Test
    public void hideShowAndCloseTheCustomizedScanner() throws Exception {
        call("customizedScannerNew", "{" + VIEW + ", \"scanLine\": {}}");
        View rim = h.activity.findViewById(R.id.rim);
        call("hideCustomizedScanner", "{}");
        // Hide and show act on the rim's parent view, switching it between INVISIBLE and VISIBLE.
        assertEquals(View.INVISIBLE, ((View) rim.getParent()).getVisibility());
        call("showCustomizedScanner", "{}");
        assertEquals(View.VISIBLE, ((View) rim.getParent()).getVisibility());
        call("closeCustomizedScanner", "{}");
        assertNull(h.activity.findViewById(R.id.rim));
        // After close, a code shown in the box produces no callback.
        showCode(BOX);
        assertEquals(0, events("customizedScannerNew").size());
    }

    @Test
    public void encodeContentSavesAPictureThatDecodesBack() throws Exception {
        call("encodeContent", "{\"content\": \"hello 扫码\", \"formatType\": \"QR_CODE\", \"size\": {\"w\": 240, \"h\": 240},"
                + " \"backgroundColor\": \"#fff8e1\", \"bitmapColor\": \"#1a237e\", \"margin\": 2}");
        String path = events("encodeContent").get(0).getJSONObject("ret").getString("imagePath");
        assertEquals(240, BitmapFactory.decodeFile(path).getWidth());
        // With a margin of 2, the corner pixel is the background colour #fff8e1 at full alpha.
        assertEquals(0xfffff8e1, BitmapFactory.decodeFile(path).getPixel(0, 0));
        // Decoding the saved picture gives the content back, including its non-ASCII text.
        call("scanPictureDirect", "{\"imagePath\": \"" + path + "\"}");
        assertEquals("hello 扫码", events("scanPictureDirect").get(0).getJSONObject("ret").getString("result"));

        call("encodeContent", "{\"content\": \"any\"}");   // ALL is no one type: nothing is made
        // The error names the ALL_SCAN_TYPE value that a missing formatType stands for.
        assertEquals("not one scan type: " + HmsScan.ALL_SCAN_TYPE, events("encodeContent").get(1).getJSONObject("err").getString("msg"));
    }

    @Test
    public void scanPictureDirectDecodesOrSaysWhy() throws Exception {
        call("scanPictureDirect", "{\"imagePath\": \"" + QR + "\"}");
        call("scanPictureDirect", "{\"imagePath\": \"example/none.png\"}");
        call("scanPictureDirect", "{\"imagePath\": \"src/main/res/drawable/hwscanner_flashlight_on.png\"}");
        call("scanPictureDirect", "{\"imagePath\": \"" + QR + "\", \"formatType\": \"CODE_128\"}");
        // One line per call, in order: a readable QR, a missing file ("no image"), a picture with
        // no code, and a QR read as CODE_128 (both "scan error").
        List<JSONObject> lines = events("scanPictureDirect");
        assertEquals(TEXT, lines.get(0).getJSONObject("ret").getString("result"));
        assertEquals("no image", lines.get(1).getJSONObject("err").getString("msg"));
        assertEquals("scan error", lines.get(2).getJSONObject("err").getString("msg"));
        assertEquals("scan error", lines.get(3).getJSONObject("err").getString("msg"));
        assertFalse(lines.get(3).getJSONObject("ret").getBoolean("status"));
    }

    @Test
    public void testOnlyLogs() throws Exception {
        call("test", "{}");
        // The test method sends no reply line; it only writes its marker to the hwscanner log.
        assertTrue(h.lines.isEmpty());
        assertEquals("=================test==============", ShadowLog.getLogsForTag("hwscanner").get(0).msg);
    }
}
