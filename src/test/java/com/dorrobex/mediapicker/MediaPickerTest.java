/*
 * Drives the MediaPicker module through a Host by sending JSON steps: some name a module method
 * and its params, others feed camera or gallery images or tap labelled controls. Each test then
 * reads the JSON lines the module sent back for chooseImage, chooseVideo or previewImage. Helpers
 * build these steps, fetch one localIds entry of a callback, count near-white pixels in a region,
 * and find the first ImageView in a view tree. The tests cover a watermarked camera photo and its
 * thumbnail, the album's count limit, the source choice and its cancel, video metadata from both
 * sources, and a preview that opens at the chosen image.
 */
package com.dorrobex.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.previewlibrary.GPreviewActivity;

import example.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPickerTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own Host.
     */
    private final Host h = new Host();

    /**
     * Wraps the method and its params into one step addressed to MediaPicker. The params text is
     * parsed by JSONObject, which accepts the unquoted keys and single-quoted strings the tests
     * use.
     */
    private void call(String method, String params) throws Exception {
        h.step(new JSONObject().put("module", MediaPicker.class.getName()).put("method", method)
                .put("params", new JSONObject(params)).put("wait", 100));
    }

    private void step(String key, Object value) throws Exception {
        h.step(new JSONObject().put(key, value).put("wait", 100));
    }

    /**
     * Returns entry index of ret.localIds in the callback-th chooseImage line. It throws a
     * JSONException if that line has no ret, as an err line would, and an
     * IndexOutOfBoundsException if there are too few lines.
     */
    private JSONObject localId(int callback, int index) throws Exception {
        return h.callbacks("chooseImage").get(callback).getJSONObject("ret").getJSONArray("localIds").getJSONObject(index);
    }

    /** Pixels of a region that are white (the watermark's colour; the scene has none). */
    private static int white(Bitmap photo, int left, int top, int right, int bottom) {
        // The bounds are half-open, with right and bottom excluded. A pixel counts only when all
        // three channels are above 235, so light but tinted pixels of the scene are not counted.
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int c = photo.getPixel(x, y);
                n += Color.red(c) > 235 && Color.green(c) > 235 && Color.blue(c) > 235 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void cameraPhotoIsTheSceneWithTheWatermarkInItsCorner() throws Exception {
        // The test expects position 3 to put the text in the lower right. The checks below confirm
        // it: over 100 white pixels in x 320..640 and y 400..480, and none anywhere else.
        call("chooseImage", "{sourceType: ['camera'], returnThumbnail: true,"
                + " watermark: {text: 'WATERMARK', color: '#fff', position: 3, font: 40, alpha: 1}}");
        // The camera image is set before the labelled control is tapped, so the capture returns
        // scene.png's picture.
        step("cameraImage", "example/media/scene.png");
        step("tap", "拍照");

        JSONObject id = localId(0, 0);
        File file = new File(id.getString("filePath"));
        // The reported name and size are those of the new file on disk, not of the source
        // scene.png.
        assertEquals(file.getName(), id.getString("fileName"));
        assertEquals(file.length(), id.getLong("fileSize"));
        Bitmap photo = BitmapFactory.decodeFile(file.getPath());
        assertEquals(640, photo.getWidth());
        // The centre and corner samples still show the scene, so the watermark was drawn over the
        // photo and did not replace it.
        int centre = photo.getPixel(320, 240), corner = photo.getPixel(10, 10);
        assertTrue(Color.red(centre) > 220 && Color.blue(centre) < 70);   // the orange sun
        assertTrue(Color.blue(corner) > 190 && Color.red(corner) < 90);   // the blue sky
        assertTrue(white(photo, 320, 400, 640, 480) > 100);
        // These two regions together cover everything outside the lower-right strip, and their sum
        // must be zero white pixels.
        assertEquals(0, white(photo, 0, 0, 640, 400) + white(photo, 0, 400, 320, 480));
        Bitmap thumb = BitmapFactory.decodeFile(id.getString("thumbPath"));
        // The thumbnail is a separate 300 by 300 image, even though the photo is 640 wide.
        assertEquals(300, thumb.getWidth());
        assertEquals(300, thumb.getHeight());
    }

    @Test
    public void albumReturnsNoMoreThanCountPicksWithThumbnails() throws Exception {
        // Both images are in the gallery before the picker opens. With count 1, the second tap
        // must not add green.png, so only red.png comes back.
        step("gallery", "example/media/red.png");
        step("gallery", "example/media/green.png");
        call("chooseImage", "{sourceType: ['album'], count: 1, returnThumbnail: true}");
        step("tap", "red.png");
        step("tap", "green.png");
        step("tap", "完成");

        assertEquals(1, h.callbacks("chooseImage").get(0).getJSONObject("ret").getJSONArray("localIds").length());
        JSONObject id = localId(0, 0);
        assertEquals("red.png", id.getString("fileName"));
        // For an album pick, fileSize equals the length of the picked source file.
        assertEquals(new File("example/media/red.png").length(), id.getLong("fileSize"));
        assertEquals(300, BitmapFactory.decodeFile(id.getString("thumbPath")).getWidth());
    }

    @Test
    public void dialogOpensCameraThenAlbumAndCancelSendsNothing() throws Exception {
        // With empty params, the first labelled tap chooses the camera and the second takes the
        // photo. The next call's first tap chooses the album instead.
        step("gallery", "example/media/blue.png");
        call("chooseImage", "{}");
        step("tap", "拍照");
        step("cameraImage", "example/media/scene.png");
        step("tap", "拍照");
        call("chooseImage", "{}");
        step("tap", "相册");
        step("tap", "blue.png");
        step("tap", "完成");
        call("chooseImage", "{}");
        // Cancelling the third choice sends no callback, which is why exactly two chooseImage
        // lines are expected.
        step("tap", "取消");

        assertEquals(2, h.callbacks("chooseImage").size());
        // The camera result is named with .jpg, even though a .png was fed in.
        assertTrue(localId(0, 0).getString("fileName").endsWith(".jpg"));
        assertEquals("blue.png", localId(1, 0).getString("fileName"));   // not the photo again
        // The params carry no returnThumbnail, so the entry has no thumbPath key.
        assertEquals(false, localId(1, 0).has("thumbPath"));
    }

    @Test
    public void aCancelledPhotoIsNotReportedForTheAlbum() throws Exception {
        step("gallery", "example/media/blue.png");
        call("chooseImage", "{sourceType: ['camera']}");
        // Pressing back on the top activity abandons the capture. The album pick that follows must
        // report only blue.png, not a leftover photo.
        h.top().onBackPressed();
        h.settle(100);
        call("chooseImage", "{sourceType: ['album']}");
        step("tap", "blue.png");
        step("tap", "完成");
        assertEquals("blue.png", localId(0, 0).getString("fileName"));
    }

    @Test
    public void videoFromCameraAndAlbumCarryItsMetadata() throws Exception {
        // maxDuration reaches the system capture intent as EXTRA_DURATION_LIMIT, which the test
        // reads from the host's first recorded system request.
        call("chooseVideo", "{sourceType: ['camera'], maxDuration: 30}");
        Intent capture = h.systemRequests.get(0).intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        assertEquals(30, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        // Durations are fed in milliseconds and reported in whole seconds, cut down rather than
        // rounded: 15999 gives 15 and 8000 gives 8.
        h.step(new JSONObject("{videoCapture: 'example/media/clip.mp4', duration: 15999, width: 1280, height: 720}"));
        h.step(new JSONObject("{gallery: 'example/media/clip.mp4', duration: 8000, width: 640, height: 360}"));
        call("chooseVideo", "{sourceType: ['album']}");
        step("tap", "clip.mp4");
        step("tap", "完成");

        List<JSONObject> videos = h.callbacks("chooseVideo");
        JSONObject shot = videos.get(0).getJSONObject("ret");
        // The captured video's filePath is the path of the EXTRA_OUTPUT Uri the module placed in
        // the intent.
        assertEquals(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri.class).getPath(), shot.getString("filePath"));
        assertEquals(15, shot.getLong("duration"));
        assertEquals(24, shot.getLong("size"));
        assertEquals(1280, shot.getInt("width"));
        assertEquals(720, shot.getInt("height"));
        JSONObject picked = videos.get(1).getJSONObject("ret");
        // The album pick is reported under a Movies folder, not under the example path it was fed
        // from.
        assertTrue(picked.getString("filePath").endsWith("Movies/clip.mp4"));
        assertEquals(8, picked.getLong("duration"));
        assertEquals(640, picked.getInt("width"));
        assertEquals(360, picked.getInt("height"));
    }

    @Test
    public void previewOpensAtTheCurrentImage() throws Exception {
        // current names the second url, so the preview must open on green.png. The 300 settle lets
        // the preview activity start.
        call("previewImage", "{urls: ['example/media/red.png', 'example/media/green.png', 'example/media/blue.png'],"
                + " current: 'example/media/green.png'}");
        h.settle(300);

        assertTrue(h.callbacks("previewImage").get(0).getJSONObject("ret").getBoolean("status"));
        ImageView image = imageView(h.top().getWindow().getDecorView());
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(h.top().getClass(), GPreviewActivity.class);
        // A width of 90 and this green pixel identify green.png among the three images.
        assertEquals(90, shown.getWidth());
        assertEquals(Color.rgb(0x2e, 0x9e, 0x44), shown.getPixel(5, 5));
    }

    /**
     * Searches depth first, checking children before the view itself, and returns the first
     * ImageView found in child order. A view that is not a ViewGroup only tests itself.
     */
    private static ImageView imageView(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = imageView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof ImageView ? (ImageView) view : null;
    }
}
