/*
 * Tests the YonBuilder module against a local HttpServer. Requests for non-zip paths get the JSON
 * text in answer with status answerStatus, and they record the mobileAuth header and the query in
 * asked. Any .zip path gets a one-entry zip holding tns/index.js. Each test loads the module into
 * a Host page and waits until the path of its preset TNS package is stored. It then checks the
 * user agent, the scripts served to the page, the saved domains, and how a newest-package answer
 * leads to downloading the package and keeping its id. hits counts requests per path, and tests
 * both wait on and check those counts.
 */
package com.galnovex.yonbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.deepe.sdk.WebShare;
import com.sun.net.httpserver.HttpServer;

import example.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class YonBuilderTest {
    /**
     * The asset prefix under which the page requests TNS files. served() with this prefix shows
     * which package copy the module answers with.
     */
    private static final String TNS = "file:///android_asset/widget/iuap-tns/ucf-wh/share/";
    /**
     * The script text the module is expected to inject into the page and to serve for mtl
     * requests.
     */
    private static final String MTL = "window.mtl = window.mtl || { from: \"app\" };\n";

    private HttpServer server;
    private String base;
    /**
     * The server handler writes these fields on server threads while the test thread reads them,
     * so the map is concurrent and the fields are volatile.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private volatile String answer;
    private volatile int answerStatus = 200;
    private volatile String asked;
    private byte[] zip;

    @Before
    public void serve() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("tns/index.js"));
            out.write("new".getBytes(StandardCharsets.UTF_8));
        }
        zip = bytes.toByteArray();
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every request is counted, zip or not.
            hits.merge(path, 1, Integer::sum);
            boolean isZip = path.endsWith(".zip");
            if (!isZip) {
                // Only non-zip requests set asked, so a later zip download cannot overwrite the
                // header and query a test checks.
                asked = exchange.getRequestHeaders().getFirst("mobileAuth") + " " + exchange.getRequestURI().getQuery();
            }
            // answer must be set before any non-zip request arrives, because the handler reads its
            // bytes.
            byte[] body = isZip ? zip : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(isZip ? 200 : answerStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The engine's global data lives as long as the test JVM: each test starts without it.
        WebShare.setGlobalData("yht_access_token", null);
        WebShare.setGlobalData("iuapApcomFile", null);
    }

    @After
    public void stop() {
        // Stopping releases the port after each test, and stop(0) does not wait for open
        // exchanges.
        server.stop(0);
    }

    /** A page that loaded the module, once its start-up (the preset TNS package) is done. */
    private Host load() throws Exception {
        Host h = new Host();
        // Waiting until TNS_ABS_PATH_KEY holds a value means the preset setup started by load has
        // finished before the test makes any requests.
        h.step(new JSONObject().put("load", YonBuilder.class.getName()).put("wait", 0));
        waitFor(() -> !TnsGzipUpdateManager.getPreString(h.activity, TnsGzipUpdateManager.TNS_ABS_PATH_KEY).isEmpty());
        return h;
    }

    private static void call(Host h, String method, String key, String value) throws Exception {
        h.step(new JSONObject().put("module", YonBuilder.class.getName()).put("method", method)
                .put("params", new JSONObject().put(key, value)).put("wait", 0));
    }

    /**
     * Asks the page to request url, either as an iframe or not, and returns what the module
     * served. A served value of JSONObject.NULL becomes null.
     */
    private static String served(Host h, String url, boolean iframe) throws Exception {
        h.step(new JSONObject().put("request", url).put("iframe", iframe).put("wait", 0));
        Object served = h.lines.get(h.lines.size() - 1).get("served");
        return served == JSONObject.NULL ? null : (String) served;
    }

    /**
     * Polls up to 500 times at 10 ms intervals, about five seconds in all. The final assertion
     * makes a timeout fail the test.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private String keptId(Host h) {
        return TnsGzipUpdateManager.getPreString(h.activity, "tns_zip_id");
    }

    /** Asks for the newest package; returns once the answer has been handled. */
    private void ask(Host h, String id, String errorCode, int status) throws Exception {
        // The zip URL is base/id.zip, so each id has its own download path and hits counts
        // downloads per id.
        answer = "{\"error_code\":\"" + errorCode + "\",\"data\":{\"id\":\"" + id + "\",\"zipdetailurl\":\""
                + base + "/" + id + ".zip\"}}";
        answerStatus = status;
        // Takes the count of get_newest requests before the call and waits for one more. The fixed
        // 500 ms sleep then gives the module time to handle the reply, since no signal for that is
        // observed.
        int before = hits.getOrDefault("/esn-resource/mobile/resource/get_newest", 0);
        call(h, "saveExclusiveDomain", "iuapApcomFile", base);
        waitFor(() -> hits.getOrDefault("/esn-resource/mobile/resource/get_newest", 0) > before);
        Thread.sleep(500);
    }

    @Test
    public void onLoadMarksUserAgentAndServesMtl() throws Exception {
        Host h = load();
        // After load, the user agent ends with APIAndroid, and the last script evaluated on the
        // page is MTL.
        assertTrue(h.page.getSettings().getUserAgentString().endsWith(" APIAndroid"));
        assertEquals(MTL, shadowOf(h.page).getLastEvaluatedJavascript());
        // The WorkBench init script is served with MTL placed ahead of its own text.
        assertEquals(MTL + "window.workBench = \"init\";\n",
                served(h, "file:///android_asset/widget/WorkBench/init.js", false));
        // mtl.js is not served to a plain request, while mtl.min.js with a query is served inside
        // an iframe. other.js is not served.
        assertNull(served(h, "http://127.0.0.1/js/mtl.js", false));
        assertEquals(MTL, served(h, "http://127.0.0.1/js/mtl.min.js?v=2", true));
        assertNull(served(h, "http://127.0.0.1/js/other.js", true));
    }

    @Test
    public void privateCloudServesUnzippedPreset() throws Exception {
        Host h = load();
        // Each test is a new app start (a new storage path), but the class loads once per test JVM.
        TnsGzipUpdateManager.initAsync(h.activity);
        // Waits until the stored TNS path lies under this start's storage path, which shows the
        // preset was unpacked there. index.js is then served from the preset even with ?v=1.
        String storage = TnsGzipUpdateManager.getStoragePath(h.activity, "");
        waitFor(() -> TnsGzipUpdateManager.getPreString(h.activity, TnsGzipUpdateManager.TNS_ABS_PATH_KEY).startsWith(storage));
        assertEquals("window.tns = { version: \"preset\" };\n", served(h, TNS + "index.js?v=1", false));
    }

    @Test
    public void setUserAgentAndSaveDomain() throws Exception {
        Host h = load();
        call(h, "setUserAgent", "userAgent", "MyApp/1.0");
        assertTrue(h.page.getSettings().getUserAgentString().endsWith(" APIAndroid MyApp/1.0"));
        call(h, "saveDomain", "domain", "https://app.example.com");
        // saveDomain stores the domain as the engine's publish host.
        assertEquals("https://app.example.com", WebShare.getPublishHost());
    }

    @Test
    public void exclusiveInfoUpdatesTnsPackage() throws Exception {
        Host h = load();
        // An id built from nanoTime differs from any id kept by earlier tests in the same JVM.
        String id = "tns-" + System.nanoTime();
        answer = "{\"error_code\":\"0\",\"data\":{\"id\":\"" + id + "\",\"zipdetailurl\":\"" + base + "/u.zip\"}}";
        call(h, "saveExclusiveYhtInfo", "yht_access_token", "token-1");
        // Saving the token alone sends no request, and the update starts only once the domain is
        // saved.
        assertTrue(hits.isEmpty());
        call(h, "saveExclusiveDomain", "iuapApcomFile", base);
        waitFor(() -> id.equals(keptId(h)));
        // asked joins the header value with the query the module builds: a fixed resource id and
        // version, the saved token, and a tag.
        assertEquals("YOUR_MOBILE_AUTH resourceid=iuap-tns.share-fe&version=1.0.0&yht_access_token=token-1&tag=v1", asked);
        // After the update, index.js is served from the downloaded package, whose content is new.
        assertEquals("new", served(h, TNS + "index.js", false));
        // The downloaded u.zip in the files directory is removed once the update is done.
        waitFor(() -> !new File(h.activity.getFilesDir(), "u.zip").exists());
    }

    @Test
    public void updateSkipsErrorSameIdAndFailedRequest() throws Exception {
        Host h = load();
        call(h, "saveExclusiveYhtInfo", "yht_access_token", "token-1");
        String id = "tns-" + System.nanoTime();
        // An error_code other than 0 and an HTTP 500 both stop before any download, so only
        // get_newest has been hit.
        ask(h, id + "-error", "1", 200);
        ask(h, id + "-failed", "0", 500);
        assertEquals(1, hits.size());
        ask(h, id, "0", 200);
        waitFor(() -> id.equals(keptId(h)));
        // Asking again with the kept id does not download again: that zip path keeps one hit, and
        // only two paths were ever requested.
        ask(h, id, "0", 200);
        assertEquals(1, (int) hits.get("/" + id + ".zip"));
        assertEquals(2, hits.size());
    }
}
