/*
 * One application-wide manager binds native ads into the app's views and keeps a task per sid and
 * tag. renderAd binds at once when the store already holds the zone's response. Otherwise it
 * queues the bind in the store and records a PendingRequestTask, which the tracker replaces when
 * the bind finally runs. updateAd refreshes whichever task is recorded.
 */
package com.amoad;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/** Renders native ads into the app's views and holds one task per (sid, tag). Used on the main thread. */
public final class AMoAdNativeViewManager {
    private static AMoAdNativeViewManager instance;
    private final Context context;
    private final Map<String, BaseAdTask> tasks = new HashMap<>();

    private AMoAdNativeViewManager(Context context) {
        this.context = context;
    }

    public static synchronized AMoAdNativeViewManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton holds no activity.
            instance = new AMoAdNativeViewManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Fetches the zone's ad ahead of rendering. */
    public void prepareAd(String sid, boolean iconPreloading, boolean imagePreloading) {
        // Only starts the request; nothing is bound until renderAd runs.
        AdResponseStore.getInstance(context).fetch(sid);
    }

    /** Binds the ad to the view now if the zone's response is stored, else once it arrives. */
    public void renderAd(String sid, String tag, View templateView,
                         AMoAdNativeFailureListener failureListener, AMoAdNativeListener listener,
                         AMoAdNativeViewCoder coder, Analytics analytics) {
        final String key = sid + "\n" + tag;
        final NativeViewTracker tracker = new NativeViewTracker(context, sid, tag);
        final Runnable render = () -> {
            tasks.put(key, tracker);
            tracker.bind(templateView, failureListener, new NativeListenerAdapter(listener), coder, analytics);
        };
        final AdResponseStore store = AdResponseStore.getInstance(context);
        // Any stored response, even one without an ad, is enough to bind at once; bindNativeView
        // then reports Empty.
        if (store.getResponse(sid) != null) {
            render.run();
            return;
        }
        final PendingRequest pending = new PendingRequest(store, sid, render);
        store.await(pending);
        final PendingRequestTask task = new PendingRequestTask(context, sid, tag);
        // Held weakly so that the task does not keep the queued request alive.
        task.pendingRef = new WeakReference<>(pending);
        tasks.put(key, task);
    }

    public void updateAd(String sid, String tag) {
        final BaseAdTask task = tasks.get(sid + "\n" + tag);
        if (task != null) {
            task.refresh();
        }
    }
}
