// The example host: one page of the engine stand-in inside Robolectric. It plays a JSON list of
// steps on that page, prints every script callback as one JSON line, starts the activities that
// code starts as the system would, and hands their results back to whoever asked.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.WebResourceResponse;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import com.deepe.sdk.WebShare;
import com.dorrobex.flyvoice.FlyVoice;
import com.iflytek.cloud.GrammarListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SynthesizerListener;
import com.huawei.hms.hmsscankit.RemoteView;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ThirdManager;

import galnovex.ai.xiaoyoulibrary.speech.AudioManager;
import galnovex.ai.xiaoyoulibrary.speech.JsonParser;
import galnovex.ai.xiaoyoulibrary.speech.SpeechService;
import galnovex.ai.xiaoyoulibrary.speech.XfWakeuperListener;
import galnovex.ai.xiaoyoulibrary.speech.callback.SpeechCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import de.sciss.jump3r.lowlevel.LameDecoder;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

public class Host {
    /** An activity started from the page or from another activity, and who waits for its result. */
    public static class Started {
        public final ActivityController<? extends Activity> controller;
        public final Activity parent;
        public final int requestCode;
        public final Intent intent;

        Started(ActivityController<? extends Activity> controller, Activity parent, int requestCode, Intent intent) {
            this.controller = controller;
            this.parent = parent;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    public final Activity activity;
    public final UZWebView page;
    /** Every line printed, in order: callbacks, sync results, what the steps show. */
    public final List<JSONObject> lines = new ArrayList<>();
    /** Intents for the system (no component of this app), with who asked: a device step answers them. */
    public final List<Started> systemRequests = new ArrayList<>();
    /**
     * Kept in start order, so the last one is the activity on top. Finished ones are removed while
     * settling.
     */
    private final List<Started> started = new ArrayList<>();

    public Host() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new UZWebView(activity);
        activity.setContentView(page.getWindowLayout());
        // Null fields are put as JSONObject.NULL because org.json drops a key put with null, and
        // callbacks() only keeps lines that have "ret".
        page.setCallback((context, ret, err, keep) -> {
            JSONObject line = new JSONObject();
            try {
                line.put("method", context.getMethod());
                line.put("ret", ret == null ? JSONObject.NULL : ret);
                line.put("err", err == null ? JSONObject.NULL : err);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            print(line);
        });
    }

    /**
     * Synchronized because listeners and recording threads print while steps run. Every line is
     * kept in order and echoed to stdout.
     */
    public synchronized void print(JSONObject line) {
        lines.add(line);
        System.out.println(line);
    }

    private synchronized int lineCount() {
        return lines.size();
    }

    /** The lines printed for a method's callbacks, in order. */
    public synchronized List<JSONObject> callbacks(String method) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject line : lines) {
            if (method.equals(line.optString("method")) && line.has("ret")) {
                found.add(line);
            }
        }
        return found;
    }

    public void play(JSONArray steps) throws Exception {
        for (int i = 0; i < steps.length(); i++) {
            step(steps.getJSONObject(i));
        }
        // Closing the page runs every module's onClean. The zero wait still idles once, so what
        // closing posts runs before playing ends.
        page.close();
        settle(0);
    }

    /**
     * One step: {"module": CLASS, "method": NAME, "params": {...}} calls jsmethod_NAME (or
     * jsmethod_NAME_sync, whose result is printed); any other step {"KEY": ...} runs the
     * device step step_KEY. Then the page settles, waiting up to "wait" ms for callbacks.
     */
    public void step(JSONObject step) throws Exception {
        // Counted before the call, so lines printed during the call count as this step's output
        // when settling.
        int before = lineCount();
        if (step.has("module")) {
            String method = step.getString("method");
            Object result = page.call(Class.forName(step.getString("module")), method,
                    step.optJSONObject("params"));
            // The result goes through String.valueOf, so a null return prints as the string
            // "null".
            if (method.endsWith("_sync")) {
                print(new JSONObject().put("method", method).put("result", String.valueOf(result)));
            }
        } else {
            // Only the first key names the device step; the other keys are its parameters. The
            // method must be public, or getMethod finds none.
            String key = step.keys().next();
            Method device = getClass().getMethod("step_" + key, JSONObject.class);
            device.invoke(this, step);
        }
        // Without "wait" the step settles for at most 1000 ms.
        settle(step.optLong("wait", 1000), before);
    }

    public void settle(long waitMs) throws Exception {
        settle(waitMs, lineCount());
    }

    /** Runs the main looper and the started activities until quiet, or for at most waitMs. */
    private void settle(long waitMs, int before) throws Exception {
        // Settling ends early once the step has printed a line and 200 ms pass with no new line
        // and no activity started or finished. A step that prints nothing always runs the full
        // waitMs. The do-while idles at least once, even when waitMs is 0.
        long end = System.currentTimeMillis() + waitMs;
        long quietSince = System.currentTimeMillis();
        int seen = lineCount();
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (startAndFinishActivities()) {
                quietSince = System.currentTimeMillis();
            }
            if (lineCount() != seen) {
                seen = lineCount();
                quietSince = System.currentTimeMillis();
            }
            if (seen > before && System.currentTimeMillis() - quietSince > 200) {
                return;
            }
            // Real sleeps let threads outside the main looper deliver their callbacks.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Starts what was asked for (by the activity on top), and returns the results of finished activities. */
    private boolean startAndFinishActivities() throws Exception {
        boolean changed = false;
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            changed = true;
            Intent intent = request.intent;
            if (intent.getComponent() == null) {
                // A request with no component is for the system. It waits in systemRequests until
                // a device step answers it for the activity on top.
                systemRequests.add(new Started(null, top(), request.requestCode, intent));
                print(new JSONObject().put("system", intent.toString()));
                continue;
            }
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // The parent is whichever activity is on top when the request is drained, taken as the
            // one that asked.
            Activity parent = top();
            started.add(new Started(Robolectric.buildActivity(cls, intent).setup(), parent,
                    request.requestCode, intent));
        }
        // A copy is walked because finished activities are removed from started inside the loop.
        for (Started s : new ArrayList<>(started)) {
            Activity child = s.controller.get();
            if (child.isFinishing()) {
                changed = true;
                started.remove(s);
                ShadowActivity shadow = shadowOf(child);
                // A negative request code asked for no result, so none is handed back. The
                // activity is still torn down.
                if (s.requestCode >= 0) {
                    answer(s.parent, s.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                }
                s.controller.pause().stop().destroy();
            }
        }
        return changed;
    }

    /** Hands an activity result to whoever asked: a module of the page, or an activity. */
    public void answer(Activity parent, int requestCode, int resultCode, Intent data) {
        // Results for the page's own activity go to the page, which hands them to its modules.
        if (parent == activity) {
            page.onActivityResult(requestCode, resultCode, data);
        } else {
            shadowOf(parent).callOnActivityResult(requestCode, resultCode, data);
        }
    }

    /** The activity on top: the last one started, else the page's. */
    public Activity top() {
        return started.isEmpty() ? activity : started.get(started.size() - 1).controller.get();
    }

    // yonbuilder: the engine loads a module, the page requests resources, the page's settings, preferences

    /** {"load": CLASS}: the page makes its instance of a module; its class loads as at the engine's start. */
    public void step_load(JSONObject step) throws Exception {
        page.module(Class.forName(step.getString("load")));
    }

    /** {"request": URL, "iframe": BOOL}: the page requests a resource; prints what is served, null if left to the web view. */
    public void step_request(JSONObject step) throws Exception {
        String url = step.getString("request");
        // The call receives the negation of "iframe": true when "iframe" is false or absent.
        WebResourceResponse response = page.request(url, !step.optBoolean("iframe"));
        print(new JSONObject().put("request", url).put("iframe", step.optBoolean("iframe")).put("served",
                response == null ? JSONObject.NULL : new String(response.getData().readAllBytes(), StandardCharsets.UTF_8)));
    }

    /** {"page": ...}: prints the page's user agent, the publish host and the names of the scripts added to pages. */
    public void step_page(JSONObject step) throws Exception {
        String host = WebShare.getPublishHost();
        print(new JSONObject().put("userAgent", page.getSettings().getUserAgentString())
                .put("publishHost", host == null ? JSONObject.NULL : host)
                .put("scripts", new JSONArray(ThirdManager.scripts().keySet())));
    }

    /** {"prefs": NAME}: prints the app's preferences of that name. */
    public void step_prefs(JSONObject step) throws Exception {
        print(new JSONObject().put("prefs", new JSONObject(activity.getSharedPreferences(step.getString("prefs"), 0).getAll())));
    }

    // Device steps for the media picker (mediapicker): the gallery, the camera, the system's video
    // capture, taps and screenshots.
    private Gallery gallery;

    /** {"gallery": FILE}: puts a picture into the gallery; a video with "duration" (ms), "width", "height". */
    public void step_gallery(JSONObject step) throws Exception {
        if (gallery == null) {
            gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        }
        // Having "duration" makes the file a video. "width" and "height" are then needed too,
        // since registerVideo reads all three with getString.
        File file = gallery.add(new File(step.getString("gallery")), step.has("duration"));
        if (step.has("duration")) {
            registerVideo(file.getPath(), step);
        }
        print(new JSONObject().put("gallery", file.getPath()));
    }

    /** {"cameraImage": FILE}: shows the image to the camera that the top activity holds, as one preview frame. */
    public void step_cameraImage(JSONObject step) throws Exception {
        Camera camera = null;
        // The last declared Camera field of the top activity's own class wins. Superclass fields
        // are not searched.
        for (Field field : top().getClass().getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                camera = (Camera) field.get(top());
            }
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap image = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(step.getString("cameraImage")),
                size.width, size.height, true);
        int w = size.width, h = size.height;
        int[] argb = new int[w * h];
        image.getPixels(argb, 0, w, 0, 0, w, h);
        // NV21 holds w*h luminance bytes, then one interleaved V,U pair per 2x2 block: 1.5 bytes
        // per pixel. At 640x480 that is 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            int r = Color.red(argb[i]), g = Color.green(argb[i]), b = Color.blue(argb[i]);
            nv21[i] = (byte) Math.round(0.299f * r + 0.587f * g + 0.114f * b);
            // Chroma comes from the top-left pixel of each 2x2 block (even row, even column).
            // Example: with w = 4 and h = 2, i = 2 is row 0, column 2, so its pair starts at 8 + 0
            // + 2 = 10.
            if ((i / w) % 2 == 0 && i % 2 == 0) {
                int uv = w * h + (i / w / 2) * w + i % w;
                // V goes first at uv and U at uv + 1, the NV21 order. Both are offset by 128, so
                // grey gives 128.
                nv21[uv] = (byte) Math.round(128 + 0.5f * r - 0.4187f * g - 0.0813f * b);
                nv21[uv + 1] = (byte) Math.round(128 - 0.1687f * r - 0.3313f * g + 0.5f * b);
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /**
     * {"videoCapture": FILE, "duration": MS, "width": W, "height": H}: answers the system's video
     * capture: the file written where it asked (EXTRA_OUTPUT), its metadata registered.
     */
    public void step_videoCapture(JSONObject step) throws Exception {
        Started request = null;
        // If there are several video capture requests, the last one wins; the others stay queued.
        for (Started s : systemRequests) {
            if (MediaStore.ACTION_VIDEO_CAPTURE.equals(s.intent.getAction())) {
                request = s;
            }
        }
        systemRequests.remove(request);
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The clip is written at the path of the EXTRA_OUTPUT Uri, replacing what is there.
        Files.copy(new File(step.getString("videoCapture")).toPath(), new File(output.getPath()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        registerVideo(output.getPath(), step);
        answer(request.parent, request.requestCode, Activity.RESULT_OK, new Intent().setData(output));
    }

    private static void registerVideo(String path, JSONObject step) throws JSONException {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, step.getString("duration"));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, step.getString("width"));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, step.getString("height"));
    }

    /** {"tap": NAME}: taps the view of that id name, else with that text, in the shown dialog or the top activity. */
    public void step_tap(JSONObject step) throws Exception {
        String name = step.getString("tap");
        View root = shownWindow();
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        // The id name is tried first. If no such id exists, or its view is not in this window, the
        // first view in tree order with exactly that text is taken.
        View view = id != 0 ? root.findViewById(id) : null;
        view = view != null ? view : withText(root, name);
        // A view that is not clickable passes the tap to its nearest clickable ancestor.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View withText(View view, String text) {
        // contentEquals compares the characters, so styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** {"screenshot": FILE.png}: a PNG of the shown dialog, else of the top activity. */
    public void step_screenshot(JSONObject step) throws Exception {
        View root = shownWindow();
        // The root's current size is used, so it must already be laid out. PNG is lossless and
        // ignores the quality value.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File(step.getString("screenshot"));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(new JSONObject().put("screenshot", file.getPath()));
    }

    private View shownWindow() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog no longer counts; the top activity is shot instead.
        return (dialog != null && dialog.isShowing() ? dialog.getWindow() : top().getWindow()).getDecorView();
    }

    // mtlfile: the system's document picker

    /**
     * {"pickFiles": [{"name": N, "size": BYTES} or {"name": N, "text": T}, ...]} answers the last
     * system request with those files, made in the device's Download folder and handed on as
     * content:// Uris of Documents; {"pickFiles": "cancel"} cancels it.
     */
    public void step_pickFiles(JSONObject step) throws Exception {
        // The last system request is answered, whatever its action.
        Started request = systemRequests.remove(systemRequests.size() - 1);
        JSONArray files = step.optJSONArray("pickFiles");
        // Any value of "pickFiles" that is not an array, such as "cancel", cancels with no data.
        if (files == null) {
            answer(request.parent, request.requestCode, Activity.RESULT_CANCELED, null);
            return;
        }
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        Documents.DIR.mkdirs();
        ClipData clip = null;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            // The file is truncated, gets the text (empty if absent), then is padded with zeros or
            // cut to "size". Example: text "ab" with size 5 gives "ab" and three zero bytes; with
            // no size it is 2 bytes.
            try (RandomAccessFile out = new RandomAccessFile(new File(Documents.DIR, file.getString("name")), "rw")) {
                out.setLength(0);
                out.write(file.optString("text").getBytes(StandardCharsets.UTF_8));
                out.setLength(file.optLong("size", out.length()));
            }
            // The name is encoded into one path segment, and Documents reads it back decoded
            // through getLastPathSegment.
            Uri uri = Uri.parse("content://" + Documents.AUTHORITY + "/" + Uri.encode(file.getString("name")));
            // The first Uri creates the clip and the rest are added to it. An empty list therefore
            // answers RESULT_OK with no clip data.
            if (clip == null) {
                clip = ClipData.newRawUri(null, uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        answer(request.parent, request.requestCode, Activity.RESULT_OK, picked);
    }

    /** The picker's documents: the files of the Download folder, with their names and sizes. */
    public static class Documents extends ContentProvider {
        public static final String AUTHORITY = "example.documents";
        public static final File DIR = new File(Environment.getExternalStorageDirectory(), "Download");

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Always exactly one row, even for a file that does not exist; its size then reads as
            // 0.
            File file = new File(DIR, uri.getLastPathSegment());
            String[] columns = projection != null ? projection
                    : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Columns other than name and size are null.
                row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName()
                        : OpenableColumns.SIZE.equals(columns[i]) ? (Object) file.length() : null;
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(DIR, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Guessed from the name's extension. Unknown names get application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
            return type != null ? type : "application/octet-stream";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
    // ---- speech library (galnovex.ai.xiaoyoulibrary.speech): called as its callers would ----

    /** Bytes that the microphone hears next (UTF-8 text); silence (zeros) after them. */
    private final ConcurrentLinkedQueue<Byte> microphone = new ConcurrentLinkedQueue<>();
    private final HashMap<String, String> rplBuffer = new HashMap<>();

    /** {"grant": PERMISSION}: the user grants a runtime permission. */
    public void step_grant(JSONObject step) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(step.getString("grant"));
    }

    /**
     * {"speak": TEXT, "pause": MS}: someone says TEXT into the microphone, then is silent for MS; with
     * "file": the take is saved there (under the cache folder) instead.
     */
    public void step_speak(JSONObject step) throws Exception {
        byte[] audio = step.getString("speak").getBytes(StandardCharsets.UTF_8);
        // With "file" the text is only saved, and the microphone queue is left as it is.
        if (step.has("file")) {
            try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), step.getString("file")))) {
                out.write(audio);
            }
        } else {
            for (byte b : audio) {
                microphone.add(b);
            }
            // Each read takes queued bytes in order, fills the rest with zeros, and always reports
            // the full size. The recording therefore never runs dry.
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    for (int i = offset; i < offset + size; i++) {
                        Byte b = microphone.poll();
                        data[i] = b == null ? 0 : b;
                    }
                    return size;
                }
            });
            // Real time, so the library's threads hear the silence after the text.
            Thread.sleep(step.optLong("pause"));
        }
    }

    /**
     * {"speech": CALL, ...}: one call on SpeechService, AudioManager or JsonParser, as the library's callers
     * make it (then "pause" ms); it and its listeners print {"method": CALL, "ret": {...}, "err": {code, msg}}.
     */
    public void step_speech(JSONObject step) throws Exception {
        SpeechService speech = SpeechService.getInstance();
        String call = step.getString("speech");
        // A missing "key" or "text" is null, and no "key" chooses the forms of startListening and
        // startSpeech without one.
        String key = step.optString("key", null);
        String text = step.optString("text", null);
        // "bos" and "eos" are passed on as strings; without them, "3000" and "1000".
        String bos = step.optString("bos", "3000");
        String eos = step.optString("eos", "1000");
        switch (call) {
            case "init":
                JSONArray list = step.getJSONArray("words");
                String[] words = new String[list.length()];
                for (int i = 0; i < words.length; i++) {
                    words[i] = list.getString(i);
                }
                if (step.optBoolean("callback")) {
                    speech.init(activity, key, words, speechCallback());
                } else {
                    speech.init(activity, key, words);
                }
                // Prints only whether the library kept a callback, since the callback itself does
                // nothing.
                speechLine(call, null, "callback", speech.getCallback() != null);
                break;
            case "startListening": // the four forms: with or without "key", with or without a "listener"
                boolean listener = step.optBoolean("listener");
                if (key != null && listener) {
                    speech.startListening(activity, key, text, synthesizerListener(call));
                } else if (key != null) {
                    speech.startListening(activity, key, text);
                } else if (listener) {
                    speech.startListening(activity, text, synthesizerListener(call));
                } else {
                    speech.startListening(activity, text);
                }
                break;
            case "stopListening": speech.stopListening(); break;
            case "isSpeaking": speechLine(call, null, "speaking", speech.isSpeaking()); break;
            case "startSpeech":
                if (key != null) {
                    speech.startSpeech(activity, bos, eos, key, recognizerListener(call));
                } else {
                    speech.startSpeech(activity, bos, eos, recognizerListener(call));
                }
                break;
            case "stopSpeech": speech.stopSpeech(); break;
            case "cancelSpeech": speech.cancelSpeech(); break;
            case "startRecognize": // "file" (under the cache folder) or "base64" audio
                boolean base64 = step.has("base64");
                speech.startRecognize(activity, base64 ? step.getString("base64")
                        : new File(activity.getCacheDir(), step.getString("file")).getPath(), base64, recognizerListener(call));
                break;
            case "startWakeUp": speech.startWakeUp(activity, wakeuperListener(call)); break;
            case "reStartWakeUp": speech.reStartWakeUp(); break;
            case "stopWakeUp": speech.stopWakeUp(activity); break;
            case "setWakeUpGrammar":
                GrammarListener grammar = (id, error) -> speechLine(call, error, "event", "onBuildFinish", "grammarId", id);
                // This AudioManager is the speech library's, not android.media's. Without "key" a
                // fixed string is passed.
                AudioManager.getInstance(activity, bos, eos, step.optString("key", "YOUR_APP_ID")).setWakeUpGrammar(activity, grammar);
                break;
            case "readFile": speechLine(call, null, "text", AudioManager.readFile(activity, step.getString("file"), "utf-8")); break;
            case "parseIatResult": speechLine(call, null, "text", JsonParser.parseIatResult(text)); break;
            case "parseGrammarResult": speechLine(call, null, "result", JsonParser.parseGrammarResult(text)); break;
            case "parseLocalGrammarResult": speechLine(call, null, "result", JsonParser.parseLocalGrammarResult(text)); break;
            case "parseTransResult": speechLine(call, null, "text", JsonParser.parseTransResult(text, key)); break;
            case "removePunctuationMark": speechLine(call, null, "text", JsonParser.removePunctuationMark(text)); break;
            case "printResult": // a dynamic-correction ("rpl") result: replaces the sn range, or "apd" appends
                // rplBuffer outlives the call, so successive printResult steps build on the same
                // buffer.
                speechLine(call, null, "text", JsonParser.printResult(null, rplBuffer, text,
                        step.optString("range"), step.getString("pgs"), step.getString("sn")));
                break;
            default: throw new IllegalArgumentException("no speech call " + call);
        }
        Thread.sleep(step.optLong("pause"));
    }

    private void speechLine(String method, SpeechError error, Object... ret) {
        try {
            JSONObject r = new JSONObject();
            for (int i = 0; i < ret.length; i += 2) {
                // ret is read as key, value pairs, so its length must be even. A null value is
                // kept as JSON null.
                r.put((String) ret[i], ret[i + 1] == null ? JSONObject.NULL : ret[i + 1]);
            }
            print(new JSONObject().put("method", method).put("ret", r).put("err", error == null ? JSONObject.NULL
                    : new JSONObject().put("code", error.getErrorCode()).put("msg", error.getErrorDescription())));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private RecognizerListener recognizerListener(String method) {
        // One buffer per listener, so "all" gathers every result that listener has had so far.
        StringBuffer all = new StringBuffer();
        return new RecognizerListener() {
            public void onVolumeChanged(int volume, byte[] data) {
                // Zero volumes are not printed. Each printed line restarts settle's quiet timer,
                // so printing silence would keep a step from settling.
                if (volume > 0) {
                    speechLine(method, null, "event", "onVolumeChanged", "volume", volume);
                }
            }
            public void onBeginOfSpeech() { speechLine(method, null, "event", "onBeginOfSpeech"); }
            public void onEndOfSpeech() { speechLine(method, null, "event", "onEndOfSpeech"); }
            public void onResult(RecognizerResult result, boolean isLast) {
                String text = JsonParser.printResult(result);
                speechLine(method, null, "event", "onResult", "text", text, "isLast", isLast,
                        "all", JsonParser.printResult(result, all, text));
            }
            public void onError(SpeechError error) { speechLine(method, error, "event", "onError"); }
            public void onEvent(int eventType, int arg1, int arg2, android.os.Bundle obj) {}
        };
    }

    private SynthesizerListener synthesizerListener(String method) {
        return new SynthesizerListener() {
            public void onSpeakBegin() { speechLine(method, null, "event", "onSpeakBegin"); }
            public void onCompleted(SpeechError error) { speechLine(method, error, "event", "onCompleted"); }
        };
    }

    private XfWakeuperListener wakeuperListener(String method) {
        return new XfWakeuperListener() {
            public void onBeginOfSpeech() { speechLine(method, null, "event", "onBeginOfSpeech"); }
            public void onResult(JSONObject json) { speechLine(method, null, "event", "onResult", "result", json); }
            public void onError(SpeechError error) { speechLine(method, error, "event", "onError"); }
            public void onEvent(int code, String text) { speechLine(method, null, "event", "onEvent", "code", code, "text", text); }
        };
    }

    /** The library only hands this back (getCallback); the host's activity would call it. */
    private SpeechCallback speechCallback() {
        return new SpeechCallback() {
            public void onActivityCreate() {}
            public void onActivityFinish() {}
            public void onResult(String msg) {}
            public void onError(String error) {}
        };
    }

    // flyvoice

    /** Bytes in one frame of a registered audio track (the decoder's buffer size). */
    private static final int FRAME = 4;

    /**
     * {"audioFile": PATH, "text": "...", "track": true}: writes the text into the file (empty if none)
     * and, unless track is false, registers the file's bytes as its one audio track, read in frames of
     * FRAME bytes and decoded by a pass-through decoder, so the device's media decoder hands the
     * bytes on as PCM.
     */
    public void step_audioFile(JSONObject step) throws Exception {
        File file = new File(page.makeRealPath(step.getString("audioFile")));
        file.getParentFile().mkdirs();
        byte[] bytes = step.optString("text").getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        boolean track = step.optBoolean("track", true);
        if (track) {
            // The track is declared as 16 kHz mono MPEG audio. The decoder registered for that
            // type copies each 4-byte input frame to its output unchanged, so the file's bytes
            // come out as the PCM. It is registered again on every call.
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 16000, 1);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, bytes);
            ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG,
                    new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> out.put(in)));
        }
        print(new JSONObject().put("audioFile", file.getPath()).put("bytes", bytes.length).put("track", track));
    }

    /** {"base64DecodeToFile": BASE64}: the module's decoder; prints the file and its text. */
    public void step_base64DecodeToFile(JSONObject step) throws Exception {
        FlyVoice module = (FlyVoice) page.module(FlyVoice.class);
        String path = module.base64DecodeToFile(activity, step.getString("base64DecodeToFile"));
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        print(new JSONObject().put("base64DecodeToFile", path).put("text", text));
    }

    // hwscanner: the scanner view's camera, the clock and the log (taps and screenshots: above)

    /**
     * {"camera": IMAGE, "rect": {x, y, w, h}}: the camera of the scanner view on top, while it
     * previews, sees one frame: the picture on white, in rect of the view (its pixels; the frame
     * fills the view, centred), else fitted to the whole frame, through ShadowCamera.invokePreviewCallback.
     */
    public void step_camera(JSONObject step) throws Exception {
        RemoteView view = findView(top().getWindow().getDecorView(), RemoteView.class);
        Field field = RemoteView.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = view == null ? null : (Camera) field.get(view);
        // When no scanner view is on top, it has no camera, or the camera is not previewing, no
        // frame is shown and nothing is printed.
        if (camera == null || !shadowOf(camera).isPreviewing()) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap image = BitmapFactory.decodeFile(step.getString("camera"));
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.WHITE);
        JSONObject r = step.optJSONObject("rect");
        RectF to;
        if (r != null) {
            // The frame fills the view, centred and scaled alike on both sides.
            float scale = Math.max(view.getWidth() / (float) size.width, view.getHeight() / (float) size.height);
            float dx = (view.getWidth() - size.width * scale) / 2;
            float dy = (view.getHeight() - size.height * scale) / 2;
            to = new RectF((r.getInt("x") - dx) / scale, (r.getInt("y") - dy) / scale,
                    (r.getInt("x") + r.getInt("w") - dx) / scale, (r.getInt("y") + r.getInt("h") - dy) / scale);
        } else {
            // Without rect the whole image is fitted and centred. Example: 200x100 into 640x480
            // gives fit 3.2, so 640x320 moved down by 80.
            float fit = Math.min(size.width / (float) image.getWidth(), size.height / (float) image.getHeight());
            to = new RectF(0, 0, image.getWidth() * fit, image.getHeight() * fit);
            to.offset((size.width - to.width()) / 2, (size.height - to.height()) / 2);
        }
        canvas.drawBitmap(image, null, to, new Paint(Paint.FILTER_BITMAP_FLAG));
        // NV21: the luminance of every pixel, then grey chroma.
        int[] pixels = new int[size.width * size.height];
        frame.getPixels(pixels, 0, size.width, 0, 0, size.width, size.height);
        byte[] nv21 = new byte[pixels.length * 3 / 2];
        // 128 everywhere is neutral chroma, so only the luminance written below carries the
        // picture.
        Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Integer weights summing to 1000 keep luminance within 0..255; white gives 255.
            nv21[i] = (byte) ((299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000);
        }
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /** {"idle": MS}: the clock jumps on by MS (it stands still otherwise); what falls due runs. */
    public void step_idle(JSONObject step) throws Exception {
        // Advancing the clock alone runs nothing; the idle runs what fell due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(step.getLong("idle")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** {"logcat": TAG}: prints the log lines of that tag written since the last such step. */
    public void step_logcat(JSONObject step) throws Exception {
        String tag = step.getString("logcat");
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        // ShadowLog keeps every line of the run, so only lines after the count last seen for this
        // tag are printed.
        for (ShadowLog.LogItem item : items.subList(logcatSeen.getOrDefault(tag, 0), items.size())) {
            print(new JSONObject().put("logcat", tag).put("msg", item.msg));
        }
        logcatSeen.put(tag, items.size());
    }

    private final Map<String, Integer> logcatSeen = new HashMap<>();

    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- actionrecorder: a finger on views, time passing, the microphone, the player, views shown ----

    private float[] finger;
    private long fingerDown;
    private int toastsSeen;
    private boolean devicesReady;
    private final Map<AudioRecord, Microphone> microphones = new ConcurrentHashMap<>();

    /**
     * {"hold": TARGET}: a finger goes down on the target and stays: a view shown in the window,
     * named by its id, content description or text (the top one), or a point [x, y] in dp.
     */
    public void step_hold(JSONObject step) throws Exception {
        if (!devicesReady) {
            // A hold before any tone step still installs the microphone and the player, with a 440
            // Hz tone lasting 0 seconds: silence from the start.
            tone(440, 0);
        }
        // Toasts are counted now, so release prints only a toast shown during this gesture.
        toastsSeen = ShadowToast.shownToastCount();
        finger = locate(step.get("hold"));
        // Down, move and up share this down time, so they form one gesture.
        fingerDown = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN);
    }

    /** {"release": TARGET}: the finger slides to the target and lifts there; a toast shown is printed. */
    public void step_release(JSONObject step) throws Exception {
        // The finger moves to the new target before lifting, so releasing on another view drags
        // onto it.
        finger = locate(step.get("release"));
        touch(MotionEvent.ACTION_MOVE);
        touch(MotionEvent.ACTION_UP);
        if (ShadowToast.shownToastCount() > toastsSeen) {
            print(new JSONObject().put("toast", ShadowToast.getTextOfLatestToast()));
        }
    }

    /** {"pass": MS}: the device's time (the main looper's clock) passes, in steps of 100 ms that also take real time. */
    public void step_pass(JSONObject step) throws Exception {
        // Each slice both sleeps for real and moves the looper's clock, so threads and posted work
        // keep pace. Example: 250 ms passes as 100, 100 and 50.
        for (long left = step.getLong("pass"); left > 0; left -= 100) {
            Thread.sleep(Math.min(100, left));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
        }
    }

    /** {"tone": {"hz": HZ, "seconds": S}}: from the start of each recording the microphone hears the tone for S seconds of device time, then silence. */
    public void step_tone(JSONObject step) throws Exception {
        JSONObject tone = step.getJSONObject("tone");
        tone(tone.getDouble("hz"), tone.getDouble("seconds"));
    }

    /** {"views": true}: prints the named views shown in the window (":selected" if so). */
    public void step_views(JSONObject step) throws Exception {
        JSONArray views = new JSONArray();
        for (View view : shown(activity.getWindow().getDecorView(), new ArrayList<>())) {
            String name = name(view);
            if (name != null) {
                views.put(view.isSelected() ? name + ":selected" : name);
            }
        }
        print(new JSONObject().put("views", views));
    }

    /** {"listen": PATH or "bytes" (the last take sent)}: prints how long the MP3 lasts and how loud it is (mean amplitude). */
    public void step_listen(JSONObject step) throws Exception {
        String path = takePath(step.getString("listen"));
        int[] frames = mp3Frames(path);
        long sum = 0;
        PrintStream out = System.out;
        // The decoder writes to stdout. It is muted so only JSON lines reach the output, and
        // restored even on failure.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        try {
            LameDecoder decoder = new LameDecoder(path);
            // Room for four bytes per sample of a frame, but only the first samples-per-frame
            // 16-bit values are read.
            ByteBuffer pcm = ByteBuffer.allocate(frames[1] * 4);
            for (int f = 0; f < frames[0]; f++) {
                // Cleared for each frame so a short decode does not reuse the previous frame's
                // samples.
                Arrays.fill(pcm.array(), (byte) 0);
                decoder.decode(pcm, true);
                for (int i = 0; i < frames[1]; i++) {
                    // Little-endian 16-bit: the low byte is masked, and the high byte is
                    // sign-extended by the shift.
                    sum += Math.abs((short) ((pcm.get(2 * i) & 255) | (pcm.get(2 * i + 1) << 8)));
                }
            }
            decoder.close();
        } finally {
            System.setOut(out);
        }
        print(new JSONObject().put("listen", path).put("seconds", mp3Millis(path) / 1000.0)
                .put("level", frames[0] == 0 ? 0 : sum / ((long) frames[0] * frames[1])));
    }

    /** {"base64": PATH or "bytes"}: the file as actionrecorder's Utils.encodeBase64File gives it. */
    public void step_base64(JSONObject step) throws Exception {
        String path = takePath(step.getString("base64"));
        String base64 = com.dorrobex.actionrecorder.Utils.encodeBase64File(path);
        // Only the first 24 characters are printed, with whether the text decodes back to the
        // file's bytes.
        print(new JSONObject().put("base64", path).put("chars", base64.length())
                .put("head", base64.substring(0, Math.min(24, base64.length())))
                .put("decodes_to_file", Arrays.equals(Base64.decode(base64, Base64.DEFAULT),
                        Files.readAllBytes(Paths.get(path)))));
    }

    /** {"files": ENGINE_PATH, "add": [NAMES]}: makes the named empty files in that folder, then prints what it holds. */
    public void step_files(JSONObject step) throws Exception {
        File folder = new File(page.makeRealPath(step.getString("files")));
        JSONArray add = step.optJSONArray("add");
        for (int i = 0; add != null && i < add.length(); i++) {
            folder.mkdirs();
            new FileOutputStream(new File(folder, add.getString(i))).close();
        }
        // A folder that does not exist, with nothing to add, lists as empty. Names are sorted so
        // the output is stable.
        String[] names = folder.exists() ? folder.list() : new String[0];
        Arrays.sort(names);
        print(new JSONObject().put("files", step.getString("files")).put("names", new JSONArray(names)));
    }

    /** {"closepage": true}: the page closes now, and every module's onClean runs. */
    public void step_closepage(JSONObject step) throws Exception {
        page.close();
    }

    /** The microphone hears the tone, and the player learns each MP3's length from its frames. */
    private void tone(double hz, double seconds) {
        devicesReady = true;
        // Earlier recordings start over with the new tone.
        microphones.clear();
        // One Microphone per AudioRecord, so each recording keeps its own start time and sample
        // count.
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record,
                r -> new Microphone(r, hz, seconds)));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // The player's source is read as a Uri from DataSource's private "dataSource"
                // field. A source that cannot be read gives no media info.
                Field field = DataSource.class.getDeclaredField("dataSource");
                field.setAccessible(true);
                return new ShadowMediaPlayer.MediaInfo(mp3Millis(Uri.parse((String) field.get(source)).getPath()), 0);
            } catch (ReflectiveOperationException | IOException e) {
                return null;
            }
        });
    }

    /**
     * A microphone that hears a tone, then silence, and gives its samples as the device's clock
     * (the main looper's) passes; once the recording stops it gives no more.
     */
    private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * The device time this microphone was made. Sample n falls due n / rate seconds after it.
         */
        private final long start = SystemClock.uptimeMillis();
        private final AudioRecord record;
        private final double hz;
        private final double toneSamples;
        private long heard;

        Microphone(AudioRecord record, double hz, double seconds) {
            this.record = record;
            this.hz = hz;
            // Tone length in samples: 0.5 s at 16000 Hz is 8000 samples.
            this.toneSamples = seconds * record.getSampleRate();
        }

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            int rate = record.getSampleRate();
            // Whole 16-bit samples only, so an odd size drops its last byte.
            int bytes = size & ~1;
            // Blocks until the device clock reaches the time of the last sample asked for.
            // Example: at 16000 Hz, with heard 0, 3200 bytes (1600 samples) wait until start + 100
            // ms. A recording that stops meanwhile gets 0 bytes.
            while (SystemClock.uptimeMillis() < start + (heard + bytes / 2) * 1000 / rate) {
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    return 0;
                }
                LockSupport.parkNanos(5_000_000);
            }
            for (int i = 0; i < bytes; i += 2, heard++) {
                // Amplitude 8000; from toneSamples on, samples are silence. Each is written low
                // byte first.
                short sample = (short) (heard < toneSamples ? 8000 * Math.sin(2 * Math.PI * hz * heard / rate) : 0);
                buffer[offset + i] = (byte) sample;
                buffer[offset + i + 1] = (byte) (sample >> 8);
            }
            return bytes;
        }
    }

    /** The frame count, samples per frame and sample rate of an MP3 (Layer III), read from its frame headers. */
    static int[] mp3Frames(String path) throws IOException {
        byte[] data = Files.readAllBytes(Paths.get(path));
        int[] kbps1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] kbps2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int frames = 0;
        int samples = 1152;
        int rate = 0;
        for (int i = 0; i + 4 <= data.length; ) {
            // Only the first three header bytes are needed: the sync, version, bitrate, rate and
            // padding bits all lie in them.
            int header = ((data[i] & 255) << 24) | ((data[i + 1] & 255) << 16) | ((data[i + 2] & 255) << 8);
            int version = (header >> 19) & 3;
            int bitrate = (header >> 12) & 15;
            int rateIndex = (header >> 10) & 3;
            // All eleven sync bits must be set. Free (0) and bad (15) bitrates and the reserved
            // rate 3 are not frames, so the scan moves on one byte.
            if ((header & 0xFFE00000) != 0xFFE00000 || bitrate == 0 || bitrate == 15 || rateIndex == 3) {
                i++;
                continue;
            }
            // Version 3 (MPEG-1) keeps the base rates, version 2 halves them, and the others
            // quarter them.
            rate = new int[]{44100, 48000, 32000}[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            samples = version == 3 ? 1152 : 576;
            // A frame is samples/8 x bitrate / rate bytes, plus one if the padding bit is set.
            // Example: MPEG-1 at index 9 (128 kbps) and 44100 Hz gives 144 x 128000 / 44100 = 417,
            // or 418 padded.
            i += samples / 8 * (version == 3 ? kbps1 : kbps2)[bitrate] * 1000 / rate + ((header >> 9) & 1);
            frames++;
        }
        // With no frame found, frames and rate are 0 and samples stays 1152.
        return new int[]{frames, samples, rate};
    }

    /** How long an MP3 (Layer III) lasts, in ms. */
    static int mp3Millis(String path) throws IOException {
        int[] frames = mp3Frames(path);
        // Widened to long before multiplying. Example: 100 frames x 1152 x 1000 / 44100 = 2612 ms.
        // A rate of 0 gives 0.
        return frames[2] == 0 ? 0 : (int) ((long) frames[0] * frames[1] * 1000 / frames[2]);
    }

    /** The finger's point in the window: the centre of the named view shown on top, or [x, y] in dp. */
    private float[] locate(Object target) {
        float density = activity.getResources().getDisplayMetrics().density;
        if (target instanceof JSONArray) {
            JSONArray point = (JSONArray) target;
            // dp become pixels: at density 2, [10, 20] is (20, 40).
            return new float[]{(float) point.optDouble(0) * density, (float) point.optDouble(1) * density};
        }
        // Pending layout and posts run first, so views just shown are found at their positions.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = shown(activity.getWindow().getDecorView(), new ArrayList<>());
        // The search starts from the last drawn view, so the view on top wins when several match.
        for (int i = views.size() - 1; i >= 0; i--) {
            View view = views.get(i);
            if (target.equals(name(view)) || view instanceof TextView && target.equals(((TextView) view).getText().toString())) {
                int[] at = new int[2];
                view.getLocationInWindow(at);
                return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
            }
        }
        throw new IllegalArgumentException("no view shown: " + target);
    }

    private void touch(int action) {
        MotionEvent event = MotionEvent.obtain(fingerDown, SystemClock.uptimeMillis(), action, finger[0], finger[1], 0);
        // The event goes to the page's activity window, not to a started activity.
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The views shown, in drawing order. */
    private static List<View> shown(View view, List<View> found) {
        // A view that is not shown hides its whole subtree.
        if (view.isShown()) {
            found.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** A view's name: its app id's name, else its content description. */
    private String name(View view) {
        // Only ids in the app's own package (top byte 0x7f) are looked up by name. Other ids, such
        // as generated ones, fall back to the content description.
        if (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f) {
            return activity.getResources().getResourceEntryName(view.getId());
        }
        return view.getContentDescription() == null ? null : view.getContentDescription().toString();
    }

    /** An engine path, or "bytes": the file of the last callback that sent bytes. */
    private String takePath(String path) {
        // Only "bytes" searches: the latest line whose ret has "bytes" gives that path as is. With
        // no such line, or any other value, the path goes through makeRealPath.
        for (int i = lines.size() - 1; "bytes".equals(path) && i >= 0; i--) {
            JSONObject ret = lines.get(i).optJSONObject("ret");
            if (ret != null && ret.has("bytes")) {
                return ret.optString("bytes");
            }
        }
        return page.makeRealPath(path);
    }
}
