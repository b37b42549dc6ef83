// Stand-in for ExoMedia's VideoView: the platform VideoView does the playing.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class VideoView extends android.widget.VideoView {
    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        setOnPreparedListener(listener == null ? null : (MediaPlayer.OnPreparedListener) mp -> listener.onPrepared());
    }
}
