/*
 * Plays an ad video in a full-size VideoSurfaceView. setVideo prepares a MediaPlayer
 * asynchronously. Playback goes through play, which is called both when preparation finishes and
 * when the view is attached. It starts only once both have happened, and at most once per view.
 * Completion, surface errors and a bad data source are reported to the listener if one is set.
 */
package com.amoad;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.io.IOException;

/** Hosts an ad's main video: it plays once the video is prepared and the view is on screen. */
public class AMoAdNativeMainVideoView extends FrameLayout {
    public interface Listener {
        void onStart(AMoAdNativeMainVideoView view);

        void onComplete(AMoAdNativeMainVideoView view);

        void onFailed(AMoAdNativeMainVideoView view);
    }

    private final VideoSurfaceView surface;
    private Listener listener;
    private String url;
    private boolean prepared;
    private boolean started;

    public AMoAdNativeMainVideoView(Context context) {
        super(context);
        surface = new VideoSurfaceView(context);
        surface.callback = new VideoSurfaceView.PlaybackCallback() {
            @Override
            public void onSurfaceReady() {}

            @Override
            public void onSurfaceDestroyed() {}

            @Override
            public void onPlaybackComplete() {
                if (listener != null) {
                    listener.onComplete(AMoAdNativeMainVideoView.this);
                }
            }

            @Override
            public void onPlaybackError() {
                failed();
            }
        };
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    void setVideo(String url) {
        // Binding the same URL again does nothing, so a repeated bind never prepares a second
        // player.
        if (url.equals(this.url)) {
            return;
        }
        this.url = url;
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(url);
        } catch (IOException e) {
            failed();
            return;
        }
        // Runs when preparation completes. prepared is set before play, so being attached is the
        // only condition left.
        player.setOnPreparedListener(mp -> {
            surface.setMediaPlayer(mp);
            prepared = true;
            play();
        });
        player.prepareAsync();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        play();
    }

    private void play() {
        // Example: if the view is attached first, the attach call does nothing and the prepared
        // callback starts playback; in the reverse order, the attach call starts it. started stops
        // a later reattach from starting it again.
        if (prepared && !started && isAttachedToWindow()) {
            started = true;
            surface.start();
            if (listener != null) {
                listener.onStart(this);
            }
        }
    }

    private void failed() {
        if (listener != null) {
            listener.onFailed(this);
        }
    }
}
