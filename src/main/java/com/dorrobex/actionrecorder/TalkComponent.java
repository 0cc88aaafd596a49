package com.dorrobex.actionrecorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrobex.audio.audio.AudioRecordManager;
import com.uzmap.pkg.uzkit.UZUtility;

/**
 * The press-to-talk panel: hold the record button to talk, release to send; slide onto the play
 * button to audition the take, or onto the delete button to drop it. While held, the button
 * shows the seconds talked and the play and delete buttons appear.
 */
public class TalkComponent extends RelativeLayout implements Component {

    /**
     * What the panel tells its owner about a press of the record button.
     */
    public interface OnTalkbackListener {

        void onPress();

        /** Released under a second after the press. */
        void onShortTime();

        void onSend();

        /** The take reached the recorder's longest duration; the press then ends where it is. */
        void onTimeout();

        /** Released on the delete button. */
        void onCancel();

        /** Released on the play button. */
        void onAudition();

        /** Slid off the play button again. */
        void onAuditionCancel();
    }

    /**
     * In milliseconds; a press released sooner counts as too short.
     */
    private static final long SHORT_TIME = 1000;
    private static final String HOLD_TIP = "按住说话";

    private final TextView recordBtn;
    private final TextView playBtn;
    private final TextView deleteBtn;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Bitmap recordBtnBitmap;
    private Bitmap selectedBitmap;
    private OnTalkbackListener listener;
    private boolean pressed;
    private boolean onPlay;
    private long pressTime;
    private float lastX;
    private float lastY;

    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            // Whole seconds shown as minutes and seconds, so 75 seconds reads "1:15".
            long seconds = (SystemClock.uptimeMillis() - pressTime) / 1000;
            recordBtn.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
            if (seconds >= AudioRecordManager.getInstance(getContext()).getMaxVoiceDuration()) {
                // release follows, so the owner hears onTimeout and then one outcome chosen by
                // where the finger last was. reset in release stops the timer, so nothing is
                // posted again.
                listener.onTimeout();
                release();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public TalkComponent(Context context) {
        super(context);
        recordBtn = addButton("录音", HOLD_TIP, CENTER_IN_PARENT);
        playBtn = addButton("试听", "试听", ALIGN_PARENT_LEFT);
        deleteBtn = addButton("删除", "删除", ALIGN_PARENT_RIGHT);
        reset();
    }

    private TextView addButton(String description, String text, int rule) {
        TextView button = new TextView(getContext());
        button.setContentDescription(description);
        button.setText(text);
        button.setTextColor(Color.DKGRAY);
        button.setGravity(Gravity.CENTER);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(rule);
        params.addRule(CENTER_VERTICAL);
        params.leftMargin = params.rightMargin = UZUtility.dipToPix(36);
        addView(button, params);
        return button;
    }

    public void setRecordBtnBitmap(Bitmap bitmap) {
        recordBtnBitmap = bitmap;
        // The icon follows the press state, so setting a bitmap mid-press shows the right one.
        setIcon(recordBtn, pressed ? selectedBitmap : recordBtnBitmap);
    }

    public void setSelectedBitmap(Bitmap bitmap) {
        selectedBitmap = bitmap;
        setIcon(recordBtn, pressed ? selectedBitmap : recordBtnBitmap);
    }

    public void setPlayBtnBitmap(Bitmap bitmap) {
        setIcon(playBtn, bitmap);
    }

    public void setDeleteBtnBitmap(Bitmap bitmap) {
        setIcon(deleteBtn, bitmap);
    }

    private void setIcon(TextView button, Bitmap bitmap) {
        button.setCompoundDrawablesWithIntrinsicBounds(null,
                bitmap == null ? null : new BitmapDrawable(getResources(), bitmap), null, null);
    }

    public void setOnTalkbackListener(OnTalkbackListener listener) {
        this.listener = listener;
    }

    @Override
    public void startTimer() {
        handler.removeCallbacks(timer);
        // The first tick comes one second after the press, so the button reads "0:00" for that
        // second.
        handler.postDelayed(timer, 1000);
    }

    /**
     * Back to idle: timer stopped, the record button unpressed, the play and delete buttons hidden.
     */
    public void reset() {
        handler.removeCallbacks(timer);
        pressed = false;
        onPlay = false;
        recordBtn.setText(HOLD_TIP);
        setIcon(recordBtn, recordBtnBitmap);
        // Clears any highlight scale left from the last press.
        for (View side : new View[]{playBtn, deleteBtn}) {
            side.setVisibility(INVISIBLE);
            side.setScaleX(1f);
            side.setScaleY(1f);
        }
    }

    /**
     * Takes every touch on the panel, so that only touches outside it reach the owner.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        lastX = event.getX();
        lastY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A second down during a press is ignored. A down off the record button starts
                // nothing, but the touch is still taken. A listener must be set before the first
                // press.
                if (!pressed && isOn(recordBtn)) {
                    pressed = true;
                    pressTime = SystemClock.uptimeMillis();
                    setIcon(recordBtn, selectedBitmap);
                    recordBtn.setText("0:00");
                    playBtn.setVisibility(VISIBLE);
                    deleteBtn.setVisibility(VISIBLE);
                    startTimer();
                    listener.onPress();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressed) {
                    boolean nowOnPlay = isOn(playBtn);
                    highlight(playBtn, nowOnPlay);
                    highlight(deleteBtn, isOn(deleteBtn));
                    // onAuditionCancel fires only on the move off the play button, not on every
                    // move outside it.
                    if (onPlay && !nowOnPlay) {
                        listener.onAuditionCancel();
                    }
                    onPlay = nowOnPlay;
                }
                break;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture ends like a release at the last position seen.
            case MotionEvent.ACTION_CANCEL:
                if (pressed) {
                    release();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Ends the press where the finger is now.
     */
    private void release() {
        // The outcome is read before reset and reported after it, so the panel is idle when the
        // listener runs. Delete wins over play, and play over the short-time check.
        boolean shortTime = SystemClock.uptimeMillis() - pressTime < SHORT_TIME;
        boolean play = isOn(playBtn);
        boolean delete = isOn(deleteBtn);
        reset();
        if (delete) {
            listener.onCancel();
        } else if (play) {
            listener.onAudition();
        } else if (shortTime) {
            listener.onShortTime();
        } else {
            listener.onSend();
        }
    }

    private boolean isOn(View view) {
        // The buttons are direct children, so their bounds share the touch's coordinates. Scaling
        // does not move these bounds, so a highlight never widens the hit area.
        return lastX >= view.getLeft() && lastX < view.getRight()
                && lastY >= view.getTop() && lastY < view.getBottom();
    }

    private void highlight(View view, boolean on) {
        view.setScaleX(on ? 1.25f : 1f);
        view.setScaleY(on ? 1.25f : 1f);
    }
}
