/*
 * SurfaceView that shows a MediaPlayer's video, keeps the player attached to whichever surface
 * currently exists and reports surface and playback events through an optional PlaybackCallback.
 * The holder callback tracks surface creation and destruction, setMediaPlayer swaps players and
 * wires their listeners, and onMeasure sizes the view to the video's aspect ratio. An integer
 * state follows player replacement, start, pause, completion and errors, and isPlaying reads it.
 * Volume follows the public volume field unless muted.
 */
package com.amoad;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

class VideoSurfaceView extends SurfaceView {
    private static final String TAG = VideoSurfaceView.class.getSimpleName();

    /**
     * 再生状態
     */
    private static final class PlaybackState {
        /**
         * The values are ordered so that one comparison in pause covers every state up to
         * ReadyToPlay: error, no player and ready.
         */
        static final int PlaybackError = -1;
        static final int NoPlayer = 0;
        static final int ReadyToPlay = 2;
        static final int PlaybackStarted = 3;
        static final int PlaybackPaused = 4;
        static final int PlaybackCompleted = 5;
    }

    private int videoWidth;
    private int videoHeight;
    /**
     * start, seekTo and pause call it without a null check, so they need a player set through
     * setMediaPlayer first.
     */
    public MediaPlayer mediaPlayer;
    private int playbackState = PlaybackState.NoPlayer;
    /**
     * Null until surfaceCreated and again after surfaceDestroyed; setMediaPlayer passes it as is,
     * so a player attached before the surface exists gets a null display until surfaceCreated sets
     * one.
     */
    private SurfaceHolder surfaceHolder;
    public PlaybackCallback callback;
    private boolean mute;
    /**
     * Applied only by updateVolume; assigning it alone does not reach the player.
     */
    public float volume;
    public boolean cropToFill = false;

    public static interface PlaybackCallback {
        void onSurfaceReady();
        void onSurfaceDestroyed();
        void onPlaybackComplete();
        void onPlaybackError();
    }

    public VideoSurfaceView(Context context) {
        super(context);

        getHolder().addCallback(holderCallback);
        // Push-buffer type is needed for video output on older platform versions; newer versions
        // set it automatically and ignore this call.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * 再生完了を検知する
     */
    private final MediaPlayer.OnCompletionListener completeListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer mp) {
            setState(PlaybackState.PlaybackCompleted);
            if (callback != null) {
                // 再生が終了したことをハンドラに通知
                callback.onPlaybackComplete();
            }
        }
    };

    /**
     * 再生エラーを検知する
     */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            setState(PlaybackState.PlaybackError);
            if (callback != null) {
                // 再生が失敗したことを通知
                callback.onPlaybackError();
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    private final SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {
        @Override
        public final void surfaceCreated(SurfaceHolder holder) {
            // サーフェス生成を検知し,同時にホルダを更新
            VideoSurfaceView.this.surfaceHolder = holder;
            // プレイヤーにサーフェスを適用
            if (mediaPlayer != null) {
                // Attaches the new surface to a player that was set while no surface existed.
                mediaPlayer.setDisplay(holder);
            }
            // プレイヤーの用意ができたことをハンドラに通知
            if (callback != null) {
                callback.onSurfaceReady();
            }
        }

        @Override
        public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

        @Override
        public final void surfaceDestroyed(SurfaceHolder holder) {
            // サーフェス廃棄を検知し,同時にホルダを削除
            VideoSurfaceView.this.surfaceHolder = null;
            // プレイヤーのサーフェスを削除
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }
            // サーフェスの開放をハンドラに通知
            if (callback != null) {
                callback.onSurfaceDestroyed();
            }
        }
    };


    public final void start() {
        mediaPlayer.start();
        // 再生開始状態に更新
        setState(PlaybackState.PlaybackStarted);
    }

    public final void seekTo(int milliSeconds) {
        mediaPlayer.seekTo(milliSeconds);
    }

    public final void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

        // A zero dimension, as MediaPlayer reports before it knows the video size, leaves the
        // holder's size unchanged, while the stored values still feed onMeasure.
        if ((videoWidth != 0) && (videoHeight != 0)) {
            getHolder().setFixedSize(this.videoWidth, this.videoHeight);
        }
    }

    public final void setMediaPlayer(MediaPlayer mp) {
        // Passing the current player again returns early, so its listeners and state are not
        // reset; passing null detaches the current player and leaves none.
        if ((mp != null) && mp.equals(mediaPlayer)) {
            return;
        }
        if (mediaPlayer != null) {
            // 現在のプレイヤーを更新する前に廃棄する.
            setState(PlaybackState.NoPlayer);

            // 再生イベントリスナを一度削除
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setDisplay(null);

            // 再生を削除
            mediaPlayer.pause();
            mediaPlayer = null;
        }

        if (mp != null) {
            // 新しいプレイヤー設定
            mediaPlayer = mp;
            mediaPlayer.setOnCompletionListener(completeListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setDisplay(surfaceHolder);

            // 再生準備完了
            setState(PlaybackState.ReadyToPlay);
            // 動画サイズを反映
            setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
        }
    }


    public final void setMuted(boolean mute) {
        this.mute = mute;
        updateVolume();
    }


    public final void pause() {
        // 読み込まれたが再生されていない場合は,再生
        if (playbackState <= PlaybackState.ReadyToPlay) {
            mediaPlayer.start();
        }
        mediaPlayer.pause();
        setState(PlaybackState.PlaybackPaused);
    }


    public final void updateVolume() {
        if (mediaPlayer != null) {
            if (mute) {
                mediaPlayer.setVolume(0, 0);
            } else {
                mediaPlayer.setVolume(volume, volume);
            }
        }
    }

    /**
     * Only stores the new value; no other action is tied to a transition.
     */
    private void setState(int state) {
        // 状態遷移を検知する
        if (playbackState != state) {
            playbackState = state;
        }
    }

    public final long getCurrentPosition() {
        // Zero without a player; the int position from MediaPlayer is widened to long.
        return (mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : 0;
    }

    public final long getDuration() {
        return (mediaPlayer != null) ? mediaPlayer.getDuration() : 0;
    }

    public final boolean isPlaying() {
        // Also true in the ready, paused and completed states, since only error and no-player are
        // excluded.
        return (mediaPlayer != null) && !(
                (playbackState == PlaybackState.PlaybackError) || (playbackState == PlaybackState.NoPlayer)
        );
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Sizes are compared by cross-multiplying to avoid float division. Example: a 1920x1080
        // video in a 1000x1000 space without cropToFill takes the first branch, giving width =
        // 1000 and height = 1080*1000/1920 = 562.
        if (videoWidth > 0 && videoHeight > 0) {
            // 動画のアスペクト比を保つ
            if ((!cropToFill && (videoWidth * height) > (width * videoHeight))
                    || ( cropToFill && (videoWidth * height) < (width * videoHeight))) {
                // Fit mode with a video relatively wider than the space, or crop mode with one
                // relatively narrower, keeps the full width and derives the height. Otherwise the
                // full height is kept and the width derived, and in crop mode the derived side
                // exceeds the measured space.
                height = (videoHeight * width) / videoWidth;
            } else {
                width = (videoWidth * height) / videoHeight;
            }
        }

        setMeasuredDimension(width, height);
    }
}
