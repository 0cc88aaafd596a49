// The example host: one page of the engine stand-in inside Robolectric. It plays a JSON list of
// steps on that page, prints every script callback as one JSON line, starts the activities that
// code starts as the system would, and hands their results back to whoever asked.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.hms.hmsscankit.RemoteView;
import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    // hwscanner: the camera, taps, screenshots, the clock and the log

    /**
     * {"camera": IMAGE, "rect": {x, y, w, h}}: the camera of the scanner view on top, while it
     * previews, sees one frame: the picture on white, in rect of the view (its pixels; the frame
     * fills the view, centred), else fitted to the whole frame. The frame goes through ShadowCamera.invokePreviewCallback.
     */
    public void step_camera(JSONObject step) throws Exception {
        RemoteView view = findView(top().getWindow().getDecorView(), RemoteView.class);
        Field field = RemoteView.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = view == null ? null : (Camera) field.get(view);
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
            float fit = Math.min(size.width / (float) image.getWidth(), size.height / (float) image.getHeight());
            to = new RectF(0, 0, image.getWidth() * fit, image.getHeight() * fit);
            to.offset((size.width - to.width()) / 2, (size.height - to.height()) / 2);
        }
        canvas.drawBitmap(image, null, to, new Paint(Paint.FILTER_BITMAP_FLAG));
        // NV21: the luminance of every pixel, then grey chroma.
        int[] pixels = new int[size.width * size.height];
        frame.getPixels(pixels, 0, size.width, 0, 0, size.width, size.height);
        byte[] nv21 = new byte[pixels.length * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            nv21[i] = (byte) ((299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000);
        }
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /** {"tap": ID_NAME}: clicks the view of that id (an app id, or "android:id/NAME") on top. */
    public void step_tap(JSONObject step) throws Exception {
        Activity top = top();
        int id = top.getResources().getIdentifier(step.getString("tap"), "id", top.getPackageName());
        top.getWindow().getDecorView().findViewById(id).performClick();
    }

    /** {"screenshot": FILE}: saves a PNG of the screen on top and prints its path. */
    public void step_screenshot(JSONObject step) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(step.getString("screenshot"));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(new JSONObject().put("screenshot", file.getPath()));
    }

    /** {"idle": MS}: the clock jumps on by MS (it stands still otherwise); what falls due runs. */
    public void step_idle(JSONObject step) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMillis(step.getLong("idle")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** {"logcat": TAG}: prints the log lines of that tag written since the last such step. */
    public void step_logcat(JSONObject step) throws Exception {
        String tag = step.getString("logcat");
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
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
}
