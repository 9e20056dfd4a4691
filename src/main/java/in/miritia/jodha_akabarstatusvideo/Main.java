package in.miritia.jodha_akabarstatusvideo;

/**
 * What the home screen shares with the video page: where the videos and the category lists are
 * served, and the category being browsed.
 */
public class Main
{
    public static String VIDEO_PATH = "http://localhost:8765/videos/";
    public static String Passurl = "http://localhost:8765/videolist.php";
    /**
     * The video page reads this static, so it is set before that page starts.
     */
    public static String bycatid = "";
}
