/*
 * Plays one video whose relative path arrives in the launching intent, and fills a two-column grid
 * with the videos returned by a POST request for the category id in Main.bycatid. Four controls
 * send the current video to downloadvideo. That method queues the file with DownloadManager, polls
 * its progress into a dialog from a timer, and waits for the completion broadcast with the
 * matching id before opening a share chooser limited to one app package. An interstitial ad is
 * requested at startup and shown after two seconds if it is ready by then. Both back paths release
 * all players before the activity ends.
 */
package in.miritia.jodha_akabarstatusvideo;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;

import hb.xvideoplayer.MxVideoPlayer;
import hb.xvideoplayer.MxVideoPlayerWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPage extends AppCompatActivity
{
    RecyclerView rv;
    /**
     * Filled in onCreate and used only to build the store link in the share text.
     */
    String appPackageName="";
    ImageView iv_back, iv_share;
    MainPageAdapter adapter;
    /**
     * Replaced with a fresh list by each loadResultView call; the response handler fills it and
     * hands it to a new adapter.
     */
    List<VideoDataBean> Pglist;
    Context context;
    MxVideoPlayerWidget videoplayer;
    TextView tv_title;
    /**
     * Loading indicator for the grid, hidden by both the success and the error callback;
     * downloadvideo's local ProgressDialog named pd hides this field inside that method.
     */
    LinearLayout pd;
    String TAG = "video page";
    ImageView whatsapp,instagram,facebook,download;
    /**
     * Main.VIDEO_PATH followed by the "videourl" extra; every download and share control passes
     * this same value, so all of them act on the video that is playing.
     */
    String livepath;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    LinearLayout ll_downloadfile;
    /**
     * Overwritten by each downloadvideo call; the receiver of a download reads its own copy rather
     * than this field.
     */
    String fileName;
    Long refvideoid;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Ads are initialized before addshow so the interstitial request runs after the SDK setup
        // call.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_page);
        MobileAds.initialize(this, getString(R.string.appid));
        addshow();

        appPackageName = getPackageName();


        iv_back = findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_share = findViewById(R.id.iv_share);
        iv_share.setVisibility(View.VISIBLE);
        iv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Shares a plain-text store link built from this app's package name, not the
                // video.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey check out my app at: https://play.google.com/store/apps/details?id=" + appPackageName);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        iv_back.setImageResource(R.drawable.ic_back);
        iv_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stops and frees the player before finishing, the same step onBackPressed takes
                // for the system back key.
                MxVideoPlayer.releaseAllVideos();
                finish();
            }
        });

        videoplayer = findViewById(R.id.video12);
        tv_title = findViewById(R.id.tv_title);
        whatsapp = findViewById(R.id.whatsapp12);
        instagram = findViewById(R.id.instagram12);
        facebook = findViewById(R.id.facebook12);
        download = findViewById(R.id.download12);
        pd = findViewById(R.id.pd12);
        ll_downloadfile = findViewById(R.id.ll_downloadfile);
        context = this;
        rv = findViewById(R.id.rv12);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        rv.setLayoutManager(layoutManager);
        rv.setNestedScrollingEnabled(false);
        // This grid manager replaces the linear one set just above, so the list is laid out in two
        // columns.
        final GridLayoutManager manager = new GridLayoutManager(VideoPage.this, 2);
        rv.setLayoutManager(manager);

        // Sent before playback starts; the adapter is attached only later, inside the response
        // callback.
        loadResultView();

        // One Animation instance is shared by all four icons.
        Animation a = AnimationUtils.loadAnimation(context, R.anim.zoomin);
        whatsapp.setAnimation(a);
        instagram.setAnimation(a);
        facebook.setAnimation(a);
        download.setAnimation(a);

        Intent intent = getIntent();

        if (intent != null)
        {
            String vurl = intent.getStringExtra("videourl");
            String vtitle = intent.getStringExtra("videotitle");
            // A missing "videourl" extra makes getStringExtra return null, and string
            // concatenation then appends the text "null" to the base path.
            livepath = Main.VIDEO_PATH + vurl;
            videoplayer.startPlay(livepath, 0, "");
            tv_title.setText(vtitle);
        }

        // Each share control downloads the file first; sharing only happens once that download's
        // completion broadcast arrives.
        whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadvideo(livepath,"whatsapp");
            }
        });
        instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadvideo(livepath,"insta");
            }
        });
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadvideo(livepath,"fb");
            }
        });



        ll_downloadfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                 // The empty key matches no share branch in the receiver, so this control only
                 // saves the file and closes the dialog.
                 downloadvideo(livepath,"");

            }
        });

    }



    /**
     * Posts the cat_id form field to Main.Passurl through the shared Volley queue. On success it
     * parses the "data" array into VideoDataBean objects and attaches a new MainPageAdapter; on a
     * network error it shows a toast. Both callbacks hide the loading indicator first.
     */
    private void loadResultView()
    {
        Pglist = new ArrayList<>();
        StringRequest strReq = new StringRequest(Request.Method.POST,Main.Passurl,
                new Response.Listener<String>()
                {


                    @Override
                    public void onResponse(String response)
                    {

                        Log.e(TAG, response.toString());
                        pd.setVisibility(View.GONE);
                        try
                        {
                            JSONObject jobj = new JSONObject(response);
                            if (Pglist.size() > 0)
                            {
                                Pglist.clear();
                            }

                            JSONArray jsonArray = jobj.getJSONArray("data");
                            Gson gson = new Gson();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each array element is turned back into JSON text so that Gson
                                // can map it onto VideoDataBean.
                                String videoJson = jsonArray.get(i).toString();

                                VideoDataBean videoData = gson.fromJson(videoJson, VideoDataBean.class);

                                Pglist.add(videoData);

                            }

                            adapter = new MainPageAdapter(rv,VideoPage.this,Pglist);
                            rv.setAdapter(adapter);

                        }
                        catch (JSONException e)
                        {
                            Log.e(TAG, "Error--" + e.getMessage());
                        }

                    }

                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e(TAG, "Error--" + error.getMessage());
                        pd.setVisibility(View.GONE);
                        Toast.makeText(VideoPage.this, "Could not load more videos", Toast.LENGTH_SHORT).show();

                    }
                }
        )

        {

            // For a POST, Volley sends this map as form-encoded body parameters, not as HTTP
            // headers.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("cat_id", Main.bycatid);

                return headers;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, Main.Passurl);
    }

    /**
     * Requests an interstitial and checks it once, 2000 ms later. If it has not finished loading
     * by then it is only logged and never shown on this screen. Of the listener callbacks, only
     * onAdLoaded does anything, showing a short toast.
     */
    public void addshow(){
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.init_add));

        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // Created on the main thread, so the delayed check and show run on the UI thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                if (mInterstitialAd.isLoaded())
                {

                    mInterstitialAd.show();


                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");



                }
            }



        }, 2000);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Toast.makeText(VideoPage.this, "Loading....", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Players are released before the default handling finishes the activity.
        MxVideoPlayer.releaseAllVideos();
        super.onBackPressed();

    }

    void startsharing(String url){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(url)));
        shareIntent.setPackage("com.whatsapp");
        startActivity(Intent.createChooser(shareIntent, "Share video"));
    }

    void startsharinghike(String url)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(url)));
        shareIntent.setPackage("com.bsb.hike");
        startActivity(Intent.createChooser(shareIntent, "Share video"));
    }

    void startsharinginsta(String url)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(url)));
        shareIntent.setPackage("com.instagram.android");
        startActivity(Intent.createChooser(shareIntent, "Share video"));
    }
    private void startsharingfacebook(String url) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(url)));
        shareIntent.setPackage("com.facebook.katana");
        startActivity(Intent.createChooser(shareIntent, "Share video"));
    }



    /**
     * Queues url into the public Downloads folder under a name taken from the shown title. It
     * starts a 10 ms polling timer that updates a progress dialog, and registers a one-off
     * receiver that dismisses the dialog and shares the file through the app chosen by the key.
     * Valid keys are "whatsapp", "insta", "fb" and "hike"; any other key only saves the file.
     */
    private void downloadvideo(String url, final String app)
    {

        // The dialog is local, and only the matching completion broadcast dismisses it; it stays
        // open if the timer stops because the download row has gone.
        final ProgressDialog pd = new ProgressDialog(VideoPage.this);
        pd.setMessage("Downloading ");
        pd.show();

        Uri uri = Uri.parse(url);
        final DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The file name is the shown title with spaces stripped plus ".mp4", e.g. "Jodha Song"
        // becomes "JodhaSong.mp4". The receiver rebuilds the path from this name, so both must
        // agree.
        fileName = tv_title.getText().toString();
        fileName = fileName.replaceAll(" ", "");
        fileName = fileName + ".mp4";
        request.setTitle(fileName);
        request.setDescription("Some descrition about file");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The download may use either Wi-Fi or mobile data.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        // refvideoid holds the id of the most recent enqueue. The progress timer and the
        // completion receiver of this download read local copies, so a second download can't
        // overwrite them.
        refvideoid = dm.enqueue(request);
        final long videoid = refvideoid;
        final String videofile = fileName;

        // Poll the download progress and show it in the dialog
        final Timer t = new Timer();
        // Starts at once and repeats every 10 ms until the download succeeds, fails or is
        // removed. TimerTask runs off the main thread, so the dialog text is changed through
        // runOnUiThread.
        t.schedule(new TimerTask() {
            public void run() {
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(videoid);
                Cursor cursor = dm.query(q);
                // No row for this id means the download no longer exists, so polling stops for
                // good.
                if (!cursor.moveToFirst())
                {
                    cursor.close();
                    t.cancel();
                    return;
                }
                long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // The status is read before the cursor is closed; the last successful or failed
                // poll still posts its final percentage.
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                cursor.close();
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED)
                {
                    t.cancel();
                }

                // Whole-number percentage of the download, e.g. 5,000,000 of 20,000,000 bytes
                // gives 5,000,000 * 100 / 20,000,000 = 25; 0 while the total size is unknown.
                final int dl_progress = bytes_total > 0 ? (int) (bytes_downloaded * 100 / bytes_total) : 0;


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pd.setMessage("Downloading  (" + dl_progress + "%)");

                    }
                });
            }
        }, 0, 10);

            // Each call registers its own receiver; with two downloads queued, each receiver
            // reacts only to its own id.
            registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent)
            {



                // The completion broadcast fires for every DownloadManager download on the device,
                // so only the one whose id matches this receiver's request is handled here.
                long myDownloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (myDownloadID == videoid)
                {
                    // Unregisters before doing the work, so this receiver handles its download
                    // exactly once.
                    unregisterReceiver(this);
                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                    // Must point to the same place as the destination set on the request: the
                    // public Downloads folder plus the file name.
                    String videoPath = path.toString() + "/" + videofile;
                    pd.dismiss();
                    // The key chosen in onCreate picks which package-restricted share runs; the
                    // empty key from the download row falls through every branch.
                    if (app.equals("whatsapp")) {
                        startsharing(videoPath);
                    } else if (app.equals("insta"))
                    {
                        startsharinginsta(videoPath);
                    } else if (app.equals("fb"))
                    {
                        startsharingfacebook(videoPath);
                    } else if (app.equals("hike"))
                    {
                         startsharinghike(videoPath);
                    }
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }


}
