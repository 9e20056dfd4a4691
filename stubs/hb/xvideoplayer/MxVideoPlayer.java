/*
 * Replacement for the hb.xvideoplayer player, which is not served: a player is Android's own
 * VideoView, and releaseAllVideos() stops the one that plays.
 */
package hb.xvideoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class MxVideoPlayer extends VideoView
{
    static MxVideoPlayer playing;

    public MxVideoPlayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public static void releaseAllVideos()
    {
        if (playing != null)
        {
            playing.stopPlayback();
            playing = null;
        }
    }
}
