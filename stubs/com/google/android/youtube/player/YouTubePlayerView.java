// Stand-in for com.google.android.youtube.player.YouTubePlayerView of the YouTube Android Player
// API (served by no registry). It plays the YouTube service of a device that has it: initialize()
// hands the listener a player; loadVideo(id) then reports, one step per main-looper turn, loading,
// loaded, started and ended to the PlayerStateChangeListener set on it. A video id that is not a
// YouTube id (11 characters of letters, digits, '-' or '_'; also null or empty) is not playable:
// the player reports loading, then onError(NOT_PLAYABLE).
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new Player(), false);
    }

    private static class Player implements YouTubePlayer {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private PlayerStateChangeListener listener;

        @Override
        public void loadVideo(String videoId) {
            report(0, videoId, videoId != null && videoId.matches("[A-Za-z0-9_-]{11}"));
        }

        /** Posts report number step (0 loading, 1 loaded, 2 started, 3 ended) to the main looper. */
        private void report(final int step, final String videoId, final boolean playable) {
            handler.post(() -> {
                if (listener == null) return;
                if (step == 0) listener.onLoading();
                if (step == 0 && !playable) { listener.onError(ErrorReason.NOT_PLAYABLE); return; }
                if (step == 1) listener.onLoaded(videoId);
                if (step == 2) listener.onVideoStarted();
                if (step == 3) { listener.onVideoEnded(); return; }
                report(step + 1, videoId, playable);
            });
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }
    }
}
