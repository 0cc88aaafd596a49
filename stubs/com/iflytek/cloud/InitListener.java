// Stand-in for the cloud speech SDK (com.iflytek.cloud, not served): told when an engine is ready (0).
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
