/*
 * Callbacks for native ad delivery. Result says whether an ad arrived, whether the zone had none
 * or whether the request failed; onClicked reports taps.
 */
package com.amoad;

import android.view.View;

public interface AMoAdNativeListener {
    enum Result { Success, Empty, Failure }

    void onReceived(String sid, String tag, View templateView, Result result);

    void onIconReceived(String sid, String tag, View templateView, Result result);

    void onImageReceived(String sid, String tag, View templateView, Result result);

    void onClicked(String sid, String tag, View templateView);
}
