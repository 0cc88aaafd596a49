// Stand-in for the scan kit's OnResultCallback (no registry serves the kit): what a RemoteView recognised.
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
