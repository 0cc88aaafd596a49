/*
 * Shows a recording panel over the current window, records one MP3 per press into external
 * storage, and returns that file's absolute path to the calling script context.
 * jsmethod_recordAudio builds the panel and wires its callbacks. onPress stores a new file and
 * recorder in the shared fields mp3OutFile and mp3Recorder, which the stop, send and audition
 * paths read later. rootView is set while the panel is shown and is cleared on each dismissal
 * path, so a repeat call while the panel is shown does nothing. The audition path adds a confirm
 * view on top of the panel that offers playback, send and cancel.
 */
package com.dorrobex.actionrecorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorrobex.audio.audio.AudioPlayManager;
import com.dorrobex.audio.audio.AudioRecordManager;
import com.dorrobex.audio.audio.IAudioPlayListener;
import com.dorrobex.audio.audio.IAudioRecordListener;
import com.czt.mp3recorder.MP3Recorder;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UIActionRecorder extends UZModule {

    /**
     * Full-window overlay that holds the panel and, once added, the confirm view; the check in
     * jsmethod_recordAudio uses it as the single-panel guard.
     */
    private RelativeLayout rootView;
    private MP3Recorder mp3Recorder;
    /**
     * Replaced on each press with a new timestamped file, so send and audition always use the most
     * recent press.
     */
    private File mp3OutFile;

    public UIActionRecorder(UZWebView webView) {
        super(webView);
        initRecorder();
    }

    /**
     * Sets up the shared AudioRecordManager with a 60 max voice duration and a null save path, but
     * the audio here is captured by MP3Recorder.
     */
    public void initRecorder() {
        AudioRecordManager.getInstance(context()).setMaxVoiceDuration(60);
        AudioRecordManager.getInstance(context()).setAudioSavePath(null);
    }

    public void jsmethod_recordAudio(final UZModuleContext uzContext) {
        if (rootView != null) {
            return;
        }

        rootView = new RelativeLayout(context());

        TalkComponent talkComponent = new TalkComponent(context());
        // The panel is 250dp high and pinned to the bottom of the overlay, and the confirm view
        // uses the same rules so it covers the panel exactly.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, UZUtility.dipToPix(250));
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        talkComponent.setLayoutParams(relativeParams);
        talkComponent.setBackgroundColor(Color.WHITE);
        Bitmap recordBtnBitmap = BitmapFactory.decodeResource(context().getResources(), R.drawable.uichattools_recordbtn);
        talkComponent.setRecordBtnBitmap(recordBtnBitmap);
        // The same bitmap serves as both the normal and the selected image.
        talkComponent.setSelectedBitmap(recordBtnBitmap);
        talkComponent.setOnTalkbackListener(new TalkComponent.OnTalkbackListener() {
            @Override
            public void onShortTime() {
                // The recorder exists only after a press, hence the null check.
                if (mp3Recorder != null) {
                    mp3Recorder.stop();
                }
                Toast.makeText(context(), "录音时间太短", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSend() {
                // The overlay is removed and rootView cleared before the callback, so another
                // recordAudio call can open a fresh panel.
                removeViewFromCurWindow(rootView);
                rootView = null;
                if (mp3Recorder != null) {
                    mp3Recorder.stop();
                }
                callback(uzContext, mp3OutFile.getAbsolutePath());
            }

            @Override
            public void onTimeout() {

            }

            @Override
            public void onPress() {

                // Recordings go in an "audio" folder under the external storage root, which is
                // created on first use.
                File outFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                        "audio");
                if (!outFolder.exists()) {
                    outFolder.mkdirs();
                }
                // Names follow ivr_<millis>.mp3, so presses in different milliseconds never share
                // a file.
                mp3OutFile = new File(outFolder, "ivr_" + System.currentTimeMillis() + ".mp3");
                // Each press drops the previous recorder object and starts over with a new one.
                mp3Recorder = new MP3Recorder(mp3OutFile);
                // If start fails, the panel goes back to idle and says so: nothing is recorded, so
                // nothing is sent.
                try {
                    mp3Recorder.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    talkComponent.reset();
                    Toast.makeText(context(), "录音失败", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancel() {
                // Cancel stops capture and returns the panel to idle but keeps the overlay open;
                // the file stays on disk.
                if (mp3Recorder != null) {
                    mp3Recorder.stop();
                }
                talkComponent.reset();
            }

            @Override
            public void onAudition() {
                // The confirm view is added before the recorder stops, and playback starts only
                // when the user taps audition.
                addConfirmView(uzContext);
                if (mp3Recorder != null) {
                    mp3Recorder.stop();
                }
            }

            @Override
            public void onAuditionCancel() {

            }

        });
        talkComponent.setPlayBtnBitmap(BitmapFactory.decodeResource(context().getResources(),
                R.drawable.uichattools_play_nofull));
        talkComponent.setDeleteBtnBitmap(BitmapFactory.decodeResource(context().getResources(),
                R.drawable.uichattools_rubbish));
        rootView.addView(talkComponent);


        RelativeLayout.LayoutParams rootViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Because the overlay fills the window, taps outside the panel land on rootView and reach
        // the listener below.
        insertViewToCurWindow(rootView, rootViewParams);

        // Tapping outside the panel dismisses it
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any audition playback is stopped before the overlay is dismissed, so audio does
                // not keep playing after the panel closes.
                AudioPlayManager.getInstance().stopPlay();
                removeViewFromCurWindow(rootView);
                rootView = null;
            }
        });

        // Each method of this listener is empty, so AudioRecordManager events change nothing in
        // this panel.
        AudioRecordManager.getInstance(context()).setAudioRecordListener(new IAudioRecordListener() {
            @Override
            public void initTipView() {
            }

            @Override
            public void setTimeoutTipView(int counter) {
            }

            @Override
            public void setRecordingTipView() {
            }

            @Override
            public void setCancelTipView() {
            }

            @Override
            public void setAudioShortTipView() {

            }

            @Override
            public void destroyTipView() {
            }

            @Override
            public void onStartRecord() {

            }

            @Override
            public void onFinish(Uri audioPath, String path, int duration) {
            }

            @Override
            public void onAudioDBChanged(int db) {
            }

        });
    }

    /**
     * Stacks the confirm view on the panel inside rootView, so it must only be called while the
     * panel is shown.
     */
    public void addConfirmView(final UZModuleContext uzContext) {

        final View confirmView = View.inflate(context(), R.layout.uichattools_confirm_view_layout, null);
        // Being clickable keeps taps on this view from reaching the overlay's dismiss listener
        // underneath.
        confirmView.setClickable(true);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, UZUtility.dipToPix(250));
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        confirmView.setLayoutParams(relativeParams);

        rootView.addView(confirmView);


        // The ids are looked up by name through UZResourcesIDFinder instead of through R.id.
        final ImageView auditionBtn = confirmView.findViewById(UZResourcesIDFinder.getResIdID("auditionBtn"));
        auditionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state doubles as the playing flag: selected means playing, so a tap
                // stops playback; otherwise a tap plays mp3OutFile and shows the pause icon.
                if (auditionBtn.isSelected()) {
                    auditionBtn.setSelected(false);
                    auditionBtn.setImageResource(R.drawable.uichattools_audition_play_icon);
                    AudioPlayManager.getInstance().stopPlay();
                } else {
                    auditionBtn.setSelected(true);
                    auditionBtn.setImageResource(R.drawable.uichattools_audition__pause_icon);

                    Uri uri = Uri.fromFile(mp3OutFile);
                    AudioPlayManager.getInstance().startPlay(context(), uri, new IAudioPlayListener() {
                        @Override
                        public void onStart(Uri playUri) {

                        }

                        @Override
                        public void onStop(Uri playUri) {
                            // When playback stops or completes the button reverts to play, so the
                            // next tap starts playback again.
                            auditionBtn.setSelected(false);
                            auditionBtn.setImageResource(R.drawable.uichattools_audition_play_icon);
                        }

                        @Override
                        public void onComplete(Uri playUri) {
                            auditionBtn.setSelected(false);
                            auditionBtn.setImageResource(R.drawable.uichattools_audition_play_icon);
                        }
                    });
                }

            }
        });
        Button sendBtn = confirmView.findViewById(UZResourcesIDFinder.getResIdID("sendBtn"));
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does what onSend does, except that it stops playback first and prints any
                // exception thrown by the callback.
                AudioPlayManager.getInstance().stopPlay();
                removeViewFromCurWindow(rootView);
                rootView = null;

                try {
                    callback(uzContext, mp3OutFile.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Button cancelBtn = confirmView.findViewById(UZResourcesIDFinder.getResIdID("cancelBtn"));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioPlayManager.getInstance().stopPlay();
                // Removes only the confirm view, which leaves the panel in place and keeps the
                // recorded file.
                rootView.removeView(confirmView);
            }
        });
    }

    /**
     * Puts the absolute file path, not the file contents, under the key "bytes" and reports
     * success with false as the second argument.
     */
    public void callback(UZModuleContext moduleContext, String path) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("bytes", path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, false);
    }


    @Override
    protected void onClean() {
        super.onClean();
        // Deletes the "audio" folder in the app cache directory; failures are printed and ignored
        // so the cleanup never throws.
        File cacheDir = context().getCacheDir();
        File file = new File(cacheDir.getAbsolutePath() + "/audio");
        try {
            FileUtils.deleteAllFiles(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
