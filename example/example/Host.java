// The example host: one page of the engine stand-in inside Robolectric. It plays a JSON list of
// steps on that page, prints every script callback as one JSON line, starts the activities that
// code starts as the system would, and hands their results back to whoever asked.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import de.sciss.jump3r.lowlevel.LameDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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

    // ---- actionrecorder: a finger on views, time passing, the microphone, the player, snapshots ----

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
            tone(440, 0);
        }
        toastsSeen = ShadowToast.shownToastCount();
        finger = locate(step.get("hold"));
        fingerDown = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN);
    }

    /** {"release": TARGET}: the finger slides to the target and lifts there; a toast shown is printed. */
    public void step_release(JSONObject step) throws Exception {
        finger = locate(step.get("release"));
        touch(MotionEvent.ACTION_MOVE);
        touch(MotionEvent.ACTION_UP);
        if (ShadowToast.shownToastCount() > toastsSeen) {
            print(new JSONObject().put("toast", ShadowToast.getTextOfLatestToast()));
        }
    }

    /** {"pass": MS}: the device's time (the main looper's clock) passes, in steps of 100 ms that also take real time. */
    public void step_pass(JSONObject step) throws Exception {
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

    /** {"snapshot": FILE}: the window drawn into a PNG; prints the file and the named views shown (":selected" if so). */
    public void step_snapshot(JSONObject step) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(step.getString("snapshot"));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JSONArray views = new JSONArray();
        for (View view : shown(root, new ArrayList<>())) {
            String name = name(view);
            if (name != null) {
                views.put(view.isSelected() ? name + ":selected" : name);
            }
        }
        print(new JSONObject().put("snapshot", step.getString("snapshot")).put("views", views));
    }

    /** {"listen": PATH or "bytes" (the last take sent)}: prints how long the MP3 lasts and how loud it is (mean amplitude). */
    public void step_listen(JSONObject step) throws Exception {
        String path = takePath(step.getString("listen"));
        int[] frames = mp3Frames(path);
        long sum = 0;
        PrintStream out = System.out;
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        try {
            LameDecoder decoder = new LameDecoder(path);
            ByteBuffer pcm = ByteBuffer.allocate(frames[1] * 4);
            for (int f = 0; f < frames[0]; f++) {
                Arrays.fill(pcm.array(), (byte) 0);
                decoder.decode(pcm, true);
                for (int i = 0; i < frames[1]; i++) {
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
        microphones.clear();
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record,
                r -> new Microphone(r, hz, seconds)));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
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
        private final long start = SystemClock.uptimeMillis();
        private final AudioRecord record;
        private final double hz;
        private final double toneSamples;
        private long heard;

        Microphone(AudioRecord record, double hz, double seconds) {
            this.record = record;
            this.hz = hz;
            this.toneSamples = seconds * record.getSampleRate();
        }

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            int rate = record.getSampleRate();
            int bytes = size & ~1;
            while (SystemClock.uptimeMillis() < start + (heard + bytes / 2) * 1000 / rate) {
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    return 0;
                }
                LockSupport.parkNanos(5_000_000);
            }
            for (int i = 0; i < bytes; i += 2, heard++) {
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
            int header = ((data[i] & 255) << 24) | ((data[i + 1] & 255) << 16) | ((data[i + 2] & 255) << 8);
            int version = (header >> 19) & 3;
            int bitrate = (header >> 12) & 15;
            int rateIndex = (header >> 10) & 3;
            if ((header & 0xFFE00000) != 0xFFE00000 || bitrate == 0 || bitrate == 15 || rateIndex == 3) {
                i++;
                continue;
            }
            rate = new int[]{44100, 48000, 32000}[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            samples = version == 3 ? 1152 : 576;
            i += samples / 8 * (version == 3 ? kbps1 : kbps2)[bitrate] * 1000 / rate + ((header >> 9) & 1);
            frames++;
        }
        return new int[]{frames, samples, rate};
    }

    /** How long an MP3 (Layer III) lasts, in ms. */
    static int mp3Millis(String path) throws IOException {
        int[] frames = mp3Frames(path);
        return frames[2] == 0 ? 0 : (int) ((long) frames[0] * frames[1] * 1000 / frames[2]);
    }

    /** The finger's point in the window: the centre of the named view shown on top, or [x, y] in dp. */
    private float[] locate(Object target) {
        float density = activity.getResources().getDisplayMetrics().density;
        if (target instanceof JSONArray) {
            JSONArray point = (JSONArray) target;
            return new float[]{(float) point.optDouble(0) * density, (float) point.optDouble(1) * density};
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = shown(activity.getWindow().getDecorView(), new ArrayList<>());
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
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The views shown, in drawing order. */
    private static List<View> shown(View view, List<View> found) {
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
        if (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f) {
            return activity.getResources().getResourceEntryName(view.getId());
        }
        return view.getContentDescription() == null ? null : view.getContentDescription().toString();
    }

    /** An engine path, or "bytes": the file of the last callback that sent bytes. */
    private String takePath(String path) {
        for (int i = lines.size() - 1; "bytes".equals(path) && i >= 0; i--) {
            JSONObject ret = lines.get(i).optJSONObject("ret");
            if (ret != null && ret.has("bytes")) {
                return ret.optString("bytes");
            }
        }
        return page.makeRealPath(path);
    }
}
