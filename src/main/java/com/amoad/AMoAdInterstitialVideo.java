/*
 * Manages full-screen video ads, one shared instance per sid and tag. load builds a vertical
 * layout holding the video view and a button. It queues a bind in the response store and then
 * requests the zone's ad; the bind result sets loaded and container. show clears loaded, publishes
 * the instance in the static showing field and starts AMoAdInterstitialVideoActivity. That
 * activity reads showing, displays container and calls closed when it finishes. Events from the
 * video view and the button reach the Listener without a null check, so a listener must be set
 * before load or show.
 */
package com.amoad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/** A full-screen video ad per sid and tag: load fetches and prepares it, show plays it in its own activity. */
public final class AMoAdInterstitialVideo implements AMoAdNativeMainVideoView.Listener {
    public interface Listener {
        void onLoad(AMoAdInterstitialVideo amoadInterstitialVideo, AdResult result);

        void onStart(AMoAdInterstitialVideo amoadInterstitialVideo);

        void onShown(AMoAdInterstitialVideo amoadInterstitialVideo);

        void onClick(AMoAdInterstitialVideo amoadInterstitialVideo);

        void onComplete(AMoAdInterstitialVideo amoadInterstitialVideo);

        void onFailed(AMoAdInterstitialVideo amoadInterstitialVideo);

        void onDismissed(AMoAdInterstitialVideo amoadInterstitialVideo);
    }

    /** The tag of the video view that the ad is bound to. */
    private static final String VIDEO_TAG = "AMoAdInterstitialVideo";
    /**
     * Keyed by sid and tag joined with a newline. Entries are never removed here, so each pair
     * keeps one object for the life of the process.
     */
    private static final Map<String, AMoAdInterstitialVideo> instances = new HashMap<>();
    /** The video that the activity started by show() plays. */
    static AMoAdInterstitialVideo showing;

    private final String sid;
    private Listener listener;
    private boolean loaded;
    /**
     * Read by the activity: when true, back closes the screen even before playback ends.
     */
    boolean cancellable;
    /** Set when playback ended, so the screen may be closed. */
    boolean ended;
    /**
     * The layout built by load, assigned when the bind result arrives; the activity uses it as its
     * content view.
     */
    ViewGroup container;
    /**
     * Set by the activity in onCreate and cleared in closed; dismiss finishes it when present.
     */
    Activity screen;

    private AMoAdInterstitialVideo(String sid) {
        this.sid = sid;
    }

    public static synchronized AMoAdInterstitialVideo sharedInstance(Context context, String sid, String tag) {
        // Example: sid "a" and tag "b" give the key "a\nb". The tag only separates instances,
        // because loading always binds with VIDEO_TAG.
        final String key = sid + "\n" + tag;
        AMoAdInterstitialVideo video = instances.get(key);
        if (video == null) {
            instances.put(key, video = new AMoAdInterstitialVideo(sid));
        }
        return video;
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void load(final Context context) {
        final AdRequest request = new AdRequest(context, sid, VIDEO_TAG);
        final AMoAdNativeMainVideoView adView = new AMoAdNativeMainVideoView(context);
        adView.setTag(VIDEO_TAG);
        adView.setListener(this);
        final Button button = new Button(context);
        button.setText("Learn more");
        // The listener is read when the button is tapped, not when load runs.
        button.setOnClickListener(v -> listener.onClick(this));
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(button);
        // Touches on the video are forwarded to the button, so tapping the video also reports
        // onClick.
        adView.setOnTouchListener(new AdRequest.TouchForwarder(button));
        // Sizes the button from the video view's size once layout is done.
        button.getViewTreeObserver().addOnGlobalLayoutListener(
                new AdRequest.ButtonSizeListener(request, new WeakReference<>(adView), new WeakReference<>(button)));
        final NativeListenerAdapter adapter = new AdRequest.OnReceiveAdapter(request, (zoneId, result) -> {
            // Empty or Failure leaves loaded false, so a later show reports onFailed instead of
            // opening the screen.
            loaded = result.result == AMoAdNativeListener.Result.Success;
            container = layout;
            listener.onLoad(this, AdResult.valueOf(result.result.name()));
        }, layout);
        final AdResponseStore store = AdResponseStore.getInstance(context);
        // await is registered before fetch, so the bind is already queued when the request goes
        // out.
        store.await(new PendingRequest(store, sid, () -> NativeAdUtils.bindNativeView(
                context, sid, VIDEO_TAG, new WeakReference<>(layout), null, adapter, null, request.analytics)));
        store.fetch(sid);
    }

    public void show(Context context) {
        if (!loaded) {
            listener.onFailed(this);
            return;
        }
        // Cleared so that each load is shown once; a second show without a new load reports
        // onFailed.
        loaded = false;
        ended = false;
        // The activity finds this instance only through this static field, which it reads in
        // onCreate.
        showing = this;
        // NEW_TASK allows the start from a context that is not an activity, such as the
        // application.
        context.startActivity(new Intent(context, AMoAdInterstitialVideoActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void dismiss(Context context) {
        if (screen != null) {
            screen.finish();
        }
    }

    /**
     * Called by the activity's onDestroy when it is finishing. It clears both links before
     * notifying the listener.
     */
    void closed() {
        screen = null;
        showing = null;
        listener.onDismissed(this);
    }

    @Override
    public void onStart(AMoAdNativeMainVideoView view) {
        // The video view's start is reported as both onStart and onShown, in that order.
        listener.onStart(this);
        listener.onShown(this);
    }

    @Override
    public void onComplete(AMoAdNativeMainVideoView view) {
        // Setting ended lets the back button close the screen after completion or failure.
        ended = true;
        listener.onComplete(this);
    }

    @Override
    public void onFailed(AMoAdNativeMainVideoView view) {
        ended = true;
        listener.onFailed(this);
    }
}
