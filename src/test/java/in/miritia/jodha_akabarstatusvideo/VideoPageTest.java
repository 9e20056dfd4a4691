/*
 * Drives VideoPage under Robolectric against a local HTTP backend that is started once for the
 * class at Main.Passurl. Each test opens the page through open, which sets the category and the
 * video extras and then waits for the list reply. The tests then check the player, the grid, the
 * share and back buttons, the interstitial, and the download and share flow. open writes
 * Main.bycatid and one test swaps Main.Passurl, so the tests share static state in Main.
 */
package in.miritia.jodha_akabarstatusvideo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import backend.BackendServer;

import com.google.android.gms.ads.InterstitialAd;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPageTest
{
    /**
     * Shared by all tests; the context that replyThatIsNotJson adds is never removed, so it stays
     * for later tests.
     */
    static HttpServer server;

    @BeforeClass
    public static void startBackend() throws IOException
    {
        // Binds to the host, port and path of Main.Passurl so the page's list POST reaches it;
        // this must run before any page is opened.
        server = BackendServer.start(Main.Passurl);
    }

    @AfterClass
    public static void stopBackend()
    {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    /** Opens the page on a video of category cat and waits (bounded) for the list's reply. */
    static VideoPage open(String cat, String videourl, String videotitle) throws InterruptedException
    {
        // Set before the activity is built so the category is already in place when the page posts
        // its list request.
        Main.bycatid = cat;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPage.class);
        intent.putExtra("videourl", videourl).putExtra("videotitle", videotitle);
        // setup() takes the activity through create, start, resume and visible, so loading the
        // list and starting the player are already under way.
        VideoPage page = Robolectric.buildActivity(VideoPage.class, intent).setup().get();
        // Polls until the loader is GONE, for at most 250 rounds of 20 ms, about 5 s. Volley
        // delivers the reply through the paused main looper, so each round idles that looper. On
        // timeout the page is still returned and the callers' asserts fail.
        for (int i = 0; i < 250 && page.pd.getVisibility() != View.GONE; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return page;
    }

    static VideoPage open() throws InterruptedException
    {
        // Category 1 with the title song, the defaults most tests share.
        return open("1", "title_song.mp4", "Jodha Akbar Title Song");
    }

    @Test
    public void opensTheVideoOfTheExtras() throws Exception
    {
        VideoPage page = open();
        assertEquals("Jodha Akbar Title Song", page.tv_title.getText().toString());
        // ShadowVideoView records the URI that was set and the last state reached through start or
        // stop.
        ShadowVideoView player = shadowOf(page.videoplayer);
        assertEquals(Main.VIDEO_PATH + "title_song.mp4", player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(2, ((GridLayoutManager) page.rv.getLayoutManager()).getSpanCount());
        assertTrue(shadowOf(page.whatsapp).getAnimations().get(0) instanceof ScaleAnimation);
    }

    @Test
    public void gridListsThePostedCategory() throws Exception
    {
        // Category 2 is expected to list two videos, with Akbar Entry first and akbar_sad.mp4
        // second.
        VideoPage page = open("2", "akbar_entry.mp4", "Akbar Entry");
        assertEquals(View.GONE, page.pd.getVisibility());
        assertEquals(2, page.adapter.getItemCount());
        assertEquals("Akbar Entry", page.Pglist.get(0).getVideotitle());
        assertEquals("akbar_sad.mp4", page.Pglist.get(1).getVideourl());
    }

    @Test
    public void replyThatIsNotJsonHidesLoaderAndLeavesListEmpty() throws Exception
    {
        // Kept so the finally block can restore the list URL for the tests that follow.
        String listUrl = Main.Passurl;
        server.createContext("/notjson", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                // A length of 0 sends a chunked body of any length; the HTML is not JSON, so
                // parsing the reply must fail.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write("<html>busy</html>".getBytes());
                exchange.close();
            }
        });
        // Turns /videos/ into /notjson on the same server, so the page posts to the context
        // registered above.
        Main.Passurl = Main.VIDEO_PATH.replace("/videos/", "/notjson");
        try
        {
            VideoPage page = open();
            assertEquals(View.GONE, page.pd.getVisibility());
            assertTrue(page.Pglist.isEmpty());
            assertNull(page.rv.getAdapter());
        }
        finally
        {
            Main.Passurl = listUrl;
        }
    }

    @Test
    public void tappingAGridItemOpensThatVideo() throws Exception
    {
        VideoPage page = open();
        // Robolectric does not lay views out on its own, so measuring and laying out at 480 by 800
        // creates the rows; child 1 is the second video of category 1.
        page.rv.measure(0, 0);
        page.rv.layout(0, 0, 480, 800);
        TextView item = (TextView) page.rv.getChildAt(1);
        assertEquals("Jodha Akbar Love Scene", item.getText().toString());
        item.performClick();
        // getNextStartedActivity pops the recorded intent, so each call returns the next one, or
        // null once none are left.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoPage.class.getName(), next.getComponent().getClassName());
        assertEquals("love_scene.mp4", next.getStringExtra("videourl"));
        assertEquals("Jodha Akbar Love Scene", next.getStringExtra("videotitle"));
    }

    @Test
    public void shareSendsThePlayStoreLinkOfThePackage() throws Exception
    {
        VideoPage page = open();
        page.iv_share.performClick();
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // Checked with endsWith because the shared text may carry a message before the store link.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=in.miritia.jodha_akabarstatusvideo"));
    }

    @Test
    public void bothBacksCloseThePageAndReleaseThePlayer() throws Exception
    {
        VideoPage page = open();
        page.iv_back.performClick();
        // The back arrow must release the player, which the shadow records as STOP.
        assertEquals(ShadowVideoView.STOP, shadowOf(page.videoplayer).getCurrentVideoState());
        assertTrue(page.isFinishing());

        page = open();
        page.onBackPressed();
        assertEquals(ShadowVideoView.STOP, shadowOf(page.videoplayer).getCurrentVideoState());
        assertTrue(page.isFinishing());
    }

    @Test
    public void interstitialLoadsWithToastAndShowsAfterTwoSeconds() throws Exception
    {
        VideoPage page = open();
        // open has already idled the looper, so the posted load has run and its toast is the
        // latest.
        assertEquals("Loading....", ShadowToast.getTextOfLatestToast());
        Field field = VideoPage.class.getDeclaredField("mInterstitialAd");
        field.setAccessible(true);
        InterstitialAd ad = (InterstitialAd) field.get(page);
        assertTrue(ad.isLoaded());
        // Advances the paused main looper by two seconds so the delayed show runs; showing uses
        // the ad up, so isLoaded turns false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ad.isLoaded());
    }

    /**
     * Sends the broadcast the download manager emits when a download ends, with its id under
     * extra_download_id, then idles so registered receivers run on the main thread.
     */
    static void complete(VideoPage page, long id)
    {
        page.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra("extra_download_id", id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String saved()
    {
        // The file name is expected to be the title with its spaces removed, so Jodha Akbar Title
        // Song becomes JodhaAkbarTitleSong.mp4 in the public Downloads directory.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/JodhaAkbarTitleSong.mp4";
    }

    @Test
    public void downloadSavesTheTitleIntoDownloadsShowsProgressAndSharesNothing() throws Exception
    {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Collects uncaught exceptions from background threads so a crash in the progress thread
        // fails the test instead of vanishing.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try
        {
            VideoPage page = open();
            // Comparing the live threads before and after the click finds the thread the download
            // starts to poll progress.
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            page.ll_downloadfile.performClick();
            Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
            timers.removeAll(before);
            DownloadManager dm = (DownloadManager) page.getSystemService(VideoPage.DOWNLOAD_SERVICE);
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(page.refvideoid));
            assertEquals(Uri.parse(page.livepath), request.getUri());
            assertEquals("JodhaAkbarTitleSong.mp4", request.getTitle().toString());
            assertEquals(Uri.fromFile(new File(saved())), request.getDestination());

            Dialog dialog = ShadowDialog.getLatestDialog();
            // 30,000,000 of 40,000,000 bytes is 75%, so the dialog should read "Downloading
            // (75%)" with two spaces; the loop waits up to about 2 s for the poller to update it.
            request.setTotalSize(40000000);
            request.setBytesSoFar(30000000);
            CharSequence shown = "";
            for (int i = 0; i < 100 && !shown.equals("Downloading  (75%)"); i++)
            {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                shown = shadowOf((ProgressDialog) dialog).getMessage().toString();
            }
            assertEquals("Downloading  (75%)", shown);

            // An id other than the page's must be ignored, so the dialog stays up.
            complete(page, page.refvideoid + 1);
            assertTrue(dialog.isShowing());
            // The status must be successful before completion for the page to treat the download
            // as done.
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            complete(page, page.refvideoid);
            assertFalse(dialog.isShowing());
            // A plain download must start no share.
            assertNull(shadowOf(page).getNextStartedActivity());
            Thread timer = timers.iterator().next();
            // After success the polling thread must end within a second, and the completion
            // receiver must be unregistered.
            timer.join(1000);
            assertFalse(timer.isAlive());
            assertFalse(shadowOf(page.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));

            // A second download removed from the manager must not crash the polling thread; the
            // 100 ms sleep gives it time to query the missing row.
            page.ll_downloadfile.performClick();
            dm.remove(page.refvideoid);
            Thread.sleep(100);
            assertEquals("[]", crashes.toString());
        }
        finally
        {
            // Restores the default handler so later tests do not collect into this list.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void downloadThenSharesWithTheChosenApp() throws Exception
    {
        String[] packages = {"com.whatsapp", "com.instagram.android", "com.facebook.katana"};
        for (int i = 0; i < 3; i++)
        {
            VideoPage page = open();
            // Clicks the whatsapp, instagram and facebook buttons in turn, each on a freshly
            // opened page.
            new View[] {page.whatsapp, page.instagram, page.facebook}[i].performClick();
            complete(page, page.refvideoid);
            Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(packages[i], share.getPackage());
            assertEquals(i == 0 ? "*/*" : "video/*", share.getType());
            assertEquals(Uri.fromFile(new File(saved())), share.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void twoSharesAtOnceEachShareTheirOwnDownload() throws Exception
    {
        VideoPage page = open();
        page.whatsapp.performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        long whatsappId = page.refvideoid;
        // Starts a second download before the first ends; completing the WhatsApp id must close
        // only the first dialog and share to WhatsApp.
        page.instagram.performClick();
        complete(page, whatsappId);
        assertFalse(first.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", share.getPackage());
        // Completing the latest id shares to Instagram, and no third activity may start.
        complete(page, page.refvideoid);
        share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.instagram.android", share.getPackage());
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
