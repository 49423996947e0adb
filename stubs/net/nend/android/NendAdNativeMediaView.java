// Stand-in for the Nend SDK: the view that plays a native video ad, shown as a placeholder. Once
// given its ad it plays it through: start, then complete.
package net.nend.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class NendAdNativeMediaView extends TextView {
    private NendAdNativeMediaViewListener listener;

    public NendAdNativeMediaView(Context context) {
        super(context);
        NendPlaceholder.style(this);
    }

    /**
     * The video is ignored here: any ad plays start, then complete, unlike Nend.
     */
    public void setMedia(NendAdNativeVideo video) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (listener != null) {
                listener.onStartPlay(this);
            }
        });
        handler.postDelayed(() -> {
            if (listener != null) {
                listener.onCompletePlay(this);
            }
        }, 50);
    }

    public void setMediaViewListener(NendAdNativeMediaViewListener listener) {
        this.listener = listener;
    }
}
