// Stand-in for com.skyline.widget.dialog.ActionDialog (an action-sheet dialog, not served): a dialog
// at the bottom of the screen that lists the actions and, when set visible, a cancel item.
package com.skyline.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ActionDialog extends Dialog {

    public interface OnEventListener {
        void onActionItemClick(ActionDialog dialog, ActionItem item, int position);

        void onCancelItemClick(ActionDialog dialog);
    }

    public static class ActionItem {
        public final String text;

        ActionItem(String text) {
            this.text = text;
        }
    }

    private final List<ActionItem> items = new ArrayList<>();
    private boolean cancelVisible;
    private OnEventListener listener;

    public ActionDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setActions(String[] actions) {
        items.clear();
        for (String action : actions) {
            items.add(new ActionItem(action));
        }
    }

    public void setCancelVisible(boolean visible) {
        cancelVisible = visible;
    }

    public void setEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.LTGRAY);
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            list.addView(item(items.get(i).text, i == 0 ? 0 : 1, v -> {
                dismiss();
                if (listener != null) {
                    listener.onActionItemClick(this, items.get(position), position);
                }
            }));
        }
        if (cancelVisible) {
            list.addView(item("取消", 8, v -> {
                dismiss();
                if (listener != null) {
                    listener.onCancelItemClick(this);
                }
            }));
        }
        setContentView(list);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private View item(String text, int gapDp, View.OnClickListener onClick) {
        float density = getContext().getResources().getDisplayMetrics().density;
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(17);
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.WHITE);
        view.setMinHeight(Math.round(52 * density));
        view.setOnClickListener(onClick);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = Math.round(gapDp * density);
        view.setLayoutParams(params);
        return view;
    }
}
