package in.miritia.jodha_akabarstatusvideo;

import static org.robolectric.Shadows.shadowOf;

import backend.BackendServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: serves the backend replacement, opens the video page as the home screen would, with
 * -Dcat, -Dvideourl and -Dvideotitle, and prints what the page shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowVideoPage
{
    @Test
    public void show() throws Exception
    {
        // Binds the host and port of Main.Passurl, so that port must be free on this machine.
        HttpServer server = BackendServer.start(Main.Passurl);
        try
        {
            // With no properties this opens category 1 on the title song.
            VideoPage page = VideoPageTest.open(System.getProperty("cat", "1"),
                    System.getProperty("videourl", "title_song.mp4"),
                    System.getProperty("videotitle", "Jodha Akbar Title Song"));
            System.out.println("Title:   " + page.tv_title.getText());
            System.out.println("Playing: " + shadowOf(page.videoplayer).getVideoURIString());
            System.out.println("More videos of category " + Main.bycatid + ":");
            for (VideoDataBean video : page.Pglist)
            {
                System.out.println("  " + video.getVideotitle() + "  (" + video.getVideourl() + ")");
            }
        }
        finally
        {
            // Stopped even when the page fails, so the port is free for the next run.
            server.stop(0);
        }
    }
}
