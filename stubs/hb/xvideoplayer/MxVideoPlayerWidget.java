/*
 * Replacement for the hb.xvideoplayer player widget, which is not served: plays a URL through
 * Android's own VideoView.
 */
package hb.xvideoplayer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

public class MxVideoPlayerWidget extends MxVideoPlayer
{
    public MxVideoPlayerWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void startPlay(String url, int screen, String title)
    {
        setVideoURI(Uri.parse(url));
        start();
        playing = this;
    }
}
