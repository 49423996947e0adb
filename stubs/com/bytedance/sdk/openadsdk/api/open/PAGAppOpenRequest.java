// Stand-in for the Pangle SDK: an app-open load request; keeps the timeout the adapter sets (ms).
package com.bytedance.sdk.openadsdk.api.open;

public class PAGAppOpenRequest {
    public int timeout;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
