package in.miritia.jodha_akabarstatusvideo;

/**
 * One video of a category list, as an element of the "data" array of the reply.
 */
public class VideoDataBean
{
    String videotitle;
    /**
     * A file name that the video page resolves against Main.VIDEO_PATH.
     */
    String videourl;

    public String getVideotitle()
    {
        return videotitle;
    }

    public String getVideourl()
    {
        return videourl;
    }
}
