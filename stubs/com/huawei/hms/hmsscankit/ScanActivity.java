// Stand-in for the scan kit's full-screen scan screen (no registry serves the kit): a RemoteView
// over the whole screen and a cancel button (id android:id/closeButton). The first code seen
// finishes it with RESULT_OK and the HmsScan under "SCAN_RESULT"; cancel or back finishes it
// with RESULT_CANCELED.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import com.huawei.hms.ml.scan.HmsScan;

public class ScanActivity extends Activity {
    static final String SCAN_TYPES = "scanTypes";
    private RemoteView remoteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remoteView = new RemoteView.Builder().setContext(this)
                .setFormat(getIntent().getIntExtra(SCAN_TYPES, HmsScan.ALL_SCAN_TYPE)).build();
        remoteView.setOnResultCallback(result -> {
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", result[0]));
            finish();
        });
        remoteView.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(remoteView);
        Button cancel = new Button(this);
        cancel.setId(android.R.id.closeButton);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> finish());
        layout.addView(cancel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        remoteView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        remoteView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        remoteView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        remoteView.onDestroy();
    }
}
