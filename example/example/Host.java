// The example host: one page of the engine stand-in inside Robolectric. It plays a JSON list of
// steps on that page, prints every script callback as one JSON line, starts the activities that
// code starts as the system would, and hands their results back to whoever asked.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.dorrobex.flyvoice.FlyVoice;
import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
    private final List<Started> started = new ArrayList<>();

    public Host() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new UZWebView(activity);
        activity.setContentView(page.getWindowLayout());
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
        page.close();
        settle(0);
    }

    /**
     * One step: {"module": CLASS, "method": NAME, "params": {...}} calls jsmethod_NAME (or
     * jsmethod_NAME_sync, whose result is printed); any other step {"KEY": ...} runs the
     * device step step_KEY. Then the page settles, waiting up to "wait" ms for callbacks.
     */
    public void step(JSONObject step) throws Exception {
        int before = lineCount();
        if (step.has("module")) {
            String method = step.getString("method");
            Object result = page.call(Class.forName(step.getString("module")), method,
                    step.optJSONObject("params"));
            if (method.endsWith("_sync")) {
                print(new JSONObject().put("method", method).put("result", String.valueOf(result)));
            }
        } else {
            String key = step.keys().next();
            Method device = getClass().getMethod("step_" + key, JSONObject.class);
            device.invoke(this, step);
        }
        settle(step.optLong("wait", 1000), before);
    }

    public void settle(long waitMs) throws Exception {
        settle(waitMs, lineCount());
    }

    /** Runs the main looper and the started activities until quiet, or for at most waitMs. */
    private void settle(long waitMs, int before) throws Exception {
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
                systemRequests.add(new Started(null, top(), request.requestCode, intent));
                print(new JSONObject().put("system", intent.toString()));
                continue;
            }
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity parent = top();
            started.add(new Started(Robolectric.buildActivity(cls, intent).setup(), parent,
                    request.requestCode, intent));
        }
        for (Started s : new ArrayList<>(started)) {
            Activity child = s.controller.get();
            if (child.isFinishing()) {
                changed = true;
                started.remove(s);
                ShadowActivity shadow = shadowOf(child);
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

    /** {"screenshot": PATH}: lays out the page's window at the screen's size and draws it into a PNG. */
    public void step_screenshot(JSONObject step) throws Exception {
        View window = page.getWindowLayout();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        window.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, screen.widthPixels, screen.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File(page.makeRealPath(step.getString("screenshot")));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(new JSONObject().put("screenshot", file.getPath()).put("width", bitmap.getWidth()).put("height", bitmap.getHeight()));
    }
}
