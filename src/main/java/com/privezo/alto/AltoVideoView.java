/*
 * A VideoView that notifies an optional listener after each call to start or pause, once the
 * playback call itself has run.
 */
package com.privezo.alto;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class AltoVideoView extends VideoView {
    private AltoVideoViewListener listener;

    public AltoVideoView(Context context) {
        super(context);
    }

    public AltoVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AltoVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only one listener is kept, and a new one replaces the old. Passing null stops the callbacks.
     */
    public void setListener(AltoVideoViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void pause() {
        super.pause();
        // The callback fires on every pause call, whether or not the player was actually playing.
        if (listener != null) {
            listener.onPause();
        }
    }

    @Override
    public void start() {
        super.start();
        if (listener != null) {
            listener.onPlay();
        }
    }

    public interface AltoVideoViewListener {
        void onPause();
        void onPlay();
    }
}
