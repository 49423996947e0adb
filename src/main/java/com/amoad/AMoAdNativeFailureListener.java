/*
 * Called when the template view has no child tagged with the ad type.
 */
package com.amoad;

import android.view.View;

public interface AMoAdNativeFailureListener {
    void onFailure(String sid, String tag, View templateView);
}
