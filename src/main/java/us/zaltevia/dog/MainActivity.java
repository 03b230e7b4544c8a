/*
 * Runs the app's main screen, which shows the saved settings and starts or stops MainService, with
 * ads from the StartApp SDK. onCreate sets up fonts and click handlers, then house() fills four
 * promo slots with bundled icons for listed apps that are not installed. house() then starts a
 * chain of AsyncTasks. DownloadDataFromInternet reads four package names and image URLs from a
 * JSON document into shared lists, and on success DownloadImagesFromInternet fetches the bitmaps,
 * after which changeIcons swaps the slots to the downloaded entries no sooner than about five
 * seconds after runTime. onResume stops MainService each time this screen returns to the
 * foreground.
 */
package us.zaltevia.dog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.startapp.android.publish.ads.splash.SplashConfig;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * App id passed to StartAppSDK.init in onCreate.
     */
    public static final String StartApp = "YOUR_STARTAPP_APP_ID";
    public static final String AppNext = "YOUR_APPNEXT_PLACEMENT_ID";
    /**
     * Address of the JSON document fetched by DownloadDataFromInternet; it must hold the keys
     * named in PREFS_PACKAGES and PREFS_IMAGES.
     */
    public static String URL = "http://promo.example/apps/house/house.txt";
    /**
     * Package names of promoted apps; entry i pairs with imgs[i], so both arrays must keep the
     * same length and order.
     */
    public static final String[] packs = {"us.zaltevia.catonscreen",
            "us.zaltevia.aquariumonscreen","us.zaltevia.drinksmokeonscreen",
            "us.zaltevia.monkeyonscreen","us.zaltevia.virtualcigarette",
            "us.zaltevia.scorpioonscreen", "us.zaltevia.fakecall", "us.zaltevia.virtualbeer"};

    /**
     * Bundled icon for the package at the same index in packs.
     */
    public static final int[] imgs = {R.drawable.cat,
            R.drawable.aquarium,R.drawable.party,
            R.drawable.monkey,R.drawable.cigarette,
            R.drawable.scorpion, R.drawable.fakecall, R.drawable.beer};

    /**
     * JSON keys for the four remote package names; key i pairs with PREFS_IMAGES[i] and ends up in
     * slot imgsViews[i].
     */
    public static final String[] PREFS_PACKAGES = {"pack1","pack2",
            "pack3","pack4"};
    public static final String[] PREFS_IMAGES = {"image1","image2","image3",
            "image4"};


    /**
     * Holds the settings summary that onResume rebuilds.
     */
    TextView info;
    /**
     * context and activity alias this so anonymous listeners and runnables can reach the activity.
     */
    Context context = this;
    SharedPreferences prefs;
    private LinearLayout adLayout;
    private Animation animation, animation2;
    /**
     * The four promo slots; house() fills at most four of them, and changeIcons pads its list to
     * four.
     */
    private ImageView[] imgsViews = new ImageView[4];
    /**
     * Parallel to imgsNotInstalled while house() runs; changeIcons later replaces this list with
     * downloaded package names plus "" placeholders.
     */
    private ArrayList<String> packsNotInstalled = new ArrayList<String>();
    private ArrayList<Integer> imgsNotInstalled = new ArrayList<Integer>();
    private Activity activity = this;
    /**
     * Filled in doInBackground on a worker thread and read later on the main thread by the image
     * task and changeIcons; index i of packages, packagesImagesURL and packagesDrawables refer to
     * the same app.
     */
    public List<String> packages = new ArrayList<String>();
    public List<Bitmap> packagesDrawables = new ArrayList<Bitmap>();
    public List<Bitmap> packagesDrawablesNotInstalled = new ArrayList<Bitmap>();
    public List<String> packagesImagesURL = new ArrayList<String>();
    /**
     * Set in house() just before the download chain starts; DownloadImagesFromInternet compares it
     * with the clock to delay the icon swap.
     */
    public long runTime;

    /**
     * Fallback used when a Play Store intent fails, and the action behind dialog buttons and
     * placeholder slots.
     */
    private void ads() {
        StartAppAd.showAd(this);
    }

    @Override
    public void onBackPressed() {
        // Lets the ad SDK react to the back press before the activity's default handling runs.
        StartAppAd.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // Builds a three-line summary from the "time", "transparency" and "hide" preferences. For
        // example, time 10, transparency 1 and hide false give "Will appear after 10 seconds",
        // "Medium transparency" and "With icon on notification bar". A transparency value outside
        // 0 to 2 contributes an empty line.
        String delayLine, transparencyLine, iconLine;
        if (prefs.getInt("time", 0) == 0) {
            delayLine = "Will appear immediately\n";
        } else {
            delayLine = "Will appear after "
                    + prefs.getInt("time", 0) + " seconds\n";
        }

        if (prefs.getInt("transparency", 0) == 0) {
            transparencyLine = "Without transparency\n";
        } else if (prefs.getInt("transparency", 0) == 1) {
            transparencyLine = "Medium transparency\n";
        } else if (prefs.getInt("transparency", 0) == 2) {
            transparencyLine = "High transparency\n";
        } else {
            transparencyLine = "";
        }

        if (prefs.getBoolean("hide", false)) {
            iconLine = "Without icon on notification bar";
        } else {
            iconLine = "With icon on notification bar";
        }

        info.setText(delayLine + transparencyLine + iconLine);

        // Stops MainService whenever the screen is shown again; any exception from the call is
        // ignored.
        try {
            Intent i = new Intent(context, MainService.class);
            stopService(i);
        } catch (Exception e) {
        }

        super.onResume();
    }

    /**
     * Posts notification id 0, so each call replaces the previous one. The two branches differ
     * only in the icon, R.drawable.empty when "hide" is set. Tapping the notification or its
     * action reopens MainActivity, whose onResume then stops MainService. Catching Error as well
     * as Exception covers NoSuchMethodError where the builder methods are absent on the running
     * platform.
     */
    @SuppressLint("NewApi")
    public void sendNotification() {


        try {
            if(!prefs.getBoolean("hide", false)) {

                Intent intent = new Intent(this, MainActivity.class);
                // The request code is the current time truncated to int, so each call gets its own
                // PendingIntent.
                PendingIntent pIntent = PendingIntent.getActivity(this,
                        (int) System.currentTimeMillis(), intent, 0);

                Notification n = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Remove animation")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(pIntent).setAutoCancel(true)
                    .addAction(R.drawable.ic_launcher, "Remove it", pIntent).build();


                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                notificationManager.notify(0, n);
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                PendingIntent pIntent = PendingIntent.getActivity(this,
                        (int) System.currentTimeMillis(), intent, 0);

                Notification n = new Notification.Builder(this)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("Remove animation")
                        .setSmallIcon(R.drawable.empty)
                        .setContentIntent(pIntent).setAutoCancel(true)
                        .addAction(R.drawable.empty, "Remove it", pIntent).build();


                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                notificationManager.notify(0, n);
            }
        } catch (Exception e) {

        } catch (Error e) {

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show Activity fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before setContentView, which is why these window calls
        // come first.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The SDK is initialised before the splash ad, which receives savedInstanceState.
        StartAppSDK.init(this, StartApp, true);
        StartAppAd.showSplash(this, savedInstanceState,
                new SplashConfig()
                        .setTheme(SplashConfig.Theme.DEEP_BLUE)
        );

        setContentView(R.layout.activity);

        // The preference file is named after the package; keys read here are time, transparency,
        // hide, shown and rated.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // Loads font.otf from assets once and applies it to all five text views.
        Typeface type = Typeface.createFromAsset(getAssets(), "font.otf");
        TextView show = (TextView) findViewById(R.id.textView1);
        show.setTypeface(type);
        info = (TextView) findViewById(R.id.info);
        info.setTypeface(type);
        TextView show2 = (TextView) findViewById(R.id.textView2);
        show2.setTypeface(type);
        TextView show3 = (TextView) findViewById(R.id.textView3);
        show3.setTypeface(type);
        TextView show4 = (TextView) findViewById(R.id.textView4);
        show4.setTypeface(type);

        show.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Flips "shown" on every click, so the rating dialog appears on every second
                // click. The first click reads false, runs the animation and stores true, and the
                // second reads true, shows the dialog and stores false. Once "rated" is set, the
                // dialog no longer appears.
                boolean wasShown = prefs.getBoolean("shown", false);
                prefs.edit().putBoolean("shown", !wasShown).commit();


                if(prefs.getBoolean("rated", false)) {
                    wasShown = false;
                }

                if (wasShown) {
                    new AlertDialog.Builder(context)
                            .setMessage("We put a lot of work designing this app. Can you help us in development and rate it on Google Play?")
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            try {

                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                                                startActivity(intent);

                                            } catch (Exception e) {
                                                ads();
                                            }
                                            prefs.edit().putBoolean("rated", true)
                                                    .commit();
                                        }
                                    })
                            .setNegativeButton(android.R.string.no,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Declining the rating still runs the animation.
                                            runAnimation();

                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }
                else {
                    runAnimation();
                }

            }

            // Posts the notification, then starts MainService either at once or after "time"
            // seconds, and sends the user to the home screen. With time 10 the start is posted
            // 10000 ms later on the main looper, so it still fires after this activity goes to the
            // background.
            private void runAnimation() {
                sendNotification();
                try {

                    int runAft = prefs.getInt("time", 0);
                    Handler handler = new Handler();

                    if (runAft > 0) {

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(context, MainService.class);
                                startService(i);
                            }
                        }, runAft * 1000);

                    } else {
                        Intent i = new Intent(context, MainService.class);
                        startService(i);
                    }

                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);

                } catch (Exception e) {
                    // Any exception while scheduling the service or launching the home screen ends
                    // in this dialog, whose button shows an ad.
                    new AlertDialog.Builder(context)
                            .setTitle("Wrong input")
                            .setMessage(
                                    "Please enter correct number in seconds")
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            ads();
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            }
        });

        show2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Opens SettingsActivity.
                Intent i = new Intent(getApplicationContext(),
                        SettingsActivity.class);
                startActivity(i);

            }
        });

        show3.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Shows the about text; confirming it shows an ad.
                new AlertDialog.Builder(context)
                        .setTitle("About app")
                        .setMessage(
                                "App will display realistic animation of a sweet dog.\n\nHow to make a joke?\n1. Set time when the animation will appear, e.g. after 10 seconds\n2. Ask your friend to hold your phone for a while\n3. After 10 seconds animation will appear on the screen! Your victim will be shocked!")
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        ads();
                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });

        // Runs last, after the content view exists, because house() looks up the slot views.
        house();
    }

    /**
     * Loads both animations, binds the four slots, and keeps the apps from packs that are not
     * installed, in array order, showing the first four. For example, if the cat and monkey apps
     * are installed, slots 0 to 3 show aquarium, party, cigarette and scorpion, while fakecall and
     * beer are left out. The layout animation starts only when at least one app is missing, and
     * unused slots keep their layout visibility.
     */
    private void house() {

        animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.animation);
        animation2 = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.animation2);
        adLayout = (LinearLayout) findViewById(R.id.adLayout);
        imgsViews[0] = (ImageView) findViewById(R.id.ad1);
        imgsViews[1] = (ImageView) findViewById(R.id.ad2);
        imgsViews[2] = (ImageView) findViewById(R.id.ad3);
        imgsViews[3] = (ImageView) findViewById(R.id.ad4);


        for (int i = 0; i < packs.length; i++) {
            if(!isAppInstalled(packs[i])){
                packsNotInstalled.add(packs[i]);
                imgsNotInstalled.add(imgs[i]);
            }
        }

        for(int i = 0; i < packsNotInstalled.size(); i++) {
            if(i == 0) {
                adLayout.startAnimation(animation);
            }
            if(i < imgsViews.length) {
                // Final copy of the index so the click listener can capture it.
                final int k = i;
                imgsViews[i].setVisibility(View.VISIBLE);
                imgsViews[i].setImageResource(imgsNotInstalled.get(i));
                // An empty package name is treated as a placeholder that shows an ad instead of a
                // store page.
                if(packsNotInstalled.get(k).equals("")) {
                    imgsViews[i].setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            ads();

                        }
                    });
                } else {
                    imgsViews[i].setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {

                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The field is read at click time, so after changeIcons reassigns
                                // packsNotInstalled, this listener opens the package now at index
                                // k of the new list.
                                intent.setData(Uri.parse("market://details?id=" + packsNotInstalled.get(k)));
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                ads();
                            }
                        }
                    });
                }
            }
        }

        // Records the start time before launching the JSON download.
        runTime = System.currentTimeMillis();
        new DownloadDataFromInternet().execute("");
    }

    /**
     * Reports whether the package is installed by asking PackageManager for its ApplicationInfo.
     * NameNotFoundException means the package is absent, while any other exception propagates to
     * the caller.
     */
    private boolean isAppInstalled(String packageName) {
        boolean installed = false;
        try {
            activity.getPackageManager().getApplicationInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Rebuilds the slot lists from the downloaded data. It keeps the packages that are not
     * installed, along with the bitmaps at the same index, and pads the list to four with "" and
     * null. After animation2 starts, it waits 1400 ms, then hides every slot and refills them. For
     * example, if downloaded apps 1 and 3 are installed, the list becomes p2, p4, "", "", so slots
     * 2 and 3 show the surprise image and open an ad.
     */
    private void changeIcons() {
        try {
            packsNotInstalled.clear();
            imgsNotInstalled.clear();
            packsNotInstalled = new ArrayList<String>();
            imgsNotInstalled = new ArrayList<Integer>();
            for (int i = 0; i < packages.size(); i++) {
                if(!isAppInstalled(packages.get(i))){
                    packsNotInstalled.add(packages.get(i));
                    packagesDrawablesNotInstalled.add(packagesDrawables.get(i));
                }
            }

            // Fill the remaining slots with placeholder entries
            for(int i = packsNotInstalled.size(); i < 4; i++) {
                packsNotInstalled.add("");
                packagesDrawablesNotInstalled.add(null);
            }

            // Padding guarantees at least four entries, so this branch runs whenever no exception
            // occurred earlier.
            if(packsNotInstalled.size() > 0) {

                adLayout.startAnimation(animation2);
                Handler handler = new Handler();
                // The hide-and-refill runs 1400 ms after animation2 starts on adLayout.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Slots keep their space while they are hidden.
                        imgsViews[0].setVisibility(View.INVISIBLE);
                        imgsViews[1].setVisibility(View.INVISIBLE);
                        imgsViews[2].setVisibility(View.INVISIBLE);
                        imgsViews[3].setVisibility(View.INVISIBLE);

                        // Skips touching views once the activity is finishing, because the delayed
                        // runnable may fire after the user leaves.
                        if(activity.isFinishing()) {

                        } else {
                            // Each slot has its own try, so an entry past the fourth slot throws
                            // and is skipped without affecting earlier slots.
                            for(int i = 0; i < packsNotInstalled.size(); i++) {
                                try {
                                    imgsViews[i].setVisibility(View.VISIBLE);
                                    // Zero width with weight 1 makes the visible slots share the
                                    // row's width equally.
                                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                                    imgsViews[i].setLayoutParams(layout);
                                    // The entry animation starts once, when the last slot has been
                                    // set.
                                    if(i == (packsNotInstalled.size() - 1))
                                        adLayout.startAnimation(animation);
                                    if(i < imgsViews.length) {
                                        if(packsNotInstalled.get(i).equals("")) {
                                            imgsViews[i].setImageResource(R.drawable.surprise);
                                            imgsViews[i].setOnClickListener(new OnClickListener() {

                                                @Override
                                                public void onClick(View arg0) {
                                                    ads();

                                                }
                                            });
                                        } else {
                                            final int k = i;
                                            // The bitmap may be null if its download failed, which
                                            // leaves the slot without an image but still
                                            // clickable.
                                            imgsViews[i].setImageBitmap(packagesDrawablesNotInstalled
                                                    .get(i));

                                            imgsViews[i].setOnClickListener(new OnClickListener() {

                                                @Override
                                                public void onClick(View arg0) {
                                                    try {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                                        intent.setData(Uri.parse("market://details?id=" + packsNotInstalled.get(k)));
                                                        activity.startActivity(intent);
                                                    } catch (Exception e) {
                                                        ads();
                                                    }
                                                }
                                            });
                                        }
                                    }

                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                }, 1400);
            }
        } catch (Exception e) {
            //We want to avoid crash
        }
    }

    /**
     * Blocking download that must run off the main thread, as it does from
     * DownloadImagesFromInternet. Returns null on IOException, on an Error such as
     * OutOfMemoryError, or when BitmapFactory cannot decode the stream.
     */
    public Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
        } catch (Error e) {

        }
        return myBitmap;
    }

    /**
     * Background fetch of the promo list; on success it starts DownloadImagesFromInternet.
     */
    private class DownloadDataFromInternet extends
            AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... args) {
            JsonParser jParser = new JsonParser();

            JSONObject result = jParser.getJSONFromUrl(URL);

            // Replaces the shared list so that earlier contents are dropped before new names are
            // added.
            packages.clear();
            packages = new ArrayList<String>();

            if(result != null) {

                try {

                    // Each of the four entries needs a non-empty package name and image URL. The
                    // first missing key, which makes getString throw, or the first empty value
                    // returns false, so no images are downloaded. Entries added before the failure
                    // stay in the lists.
                    for(int i = 0; i < PREFS_PACKAGES.length; i++) {

                        String value = result.getString(PREFS_PACKAGES[i]);

                        if(value != null && !value.equals("")) {
                            packages.add(value);
                        } else {
                            return false;
                        }

                        value = result.getString(PREFS_IMAGES[i]);

                        if(value != null && !value.equals(""))
                            packagesImagesURL.add(value);
                        else
                            return false;

                    }
                    return true;
                } catch (JSONException e) {
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; skips the image download when the activity is finishing.
            if(result && !activity.isFinishing()) {

                new DownloadImagesFromInternet().execute("");
            }
            super.onPostExecute(result);
        }
    }

    class DownloadImagesFromInternet extends
            AsyncTask<String, String, String> {

        /**
         * One bitmap per JSON entry; the length of four matches PREFS_PACKAGES.
         */
        Bitmap[] images = new Bitmap[4];

        @Override
        protected String doInBackground(String... f_url) {

                // Relies on the data task having added four URLs and packages. For apps already
                // installed, the slot stays null and nothing is downloaded.
                for(int i = 0; i < images.length; i++) {
                    String url = packagesImagesURL.get(i);
                    if(!url.equals("")) { //Image exists
                        if(!isAppInstalled(packages.get(i)))
                            images[i] = getBitmapFromURL(url);
                        else
                            images[i] = null;
                    }
                }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Copies the four bitmaps in order, so packagesDrawables[i] matches packages[i] as
                // changeIcons expects. The size is four here, so the check below reduces to
                // whether the activity is finishing.
                packagesDrawables.clear();
                packagesDrawables = new ArrayList<Bitmap>();
                for(int i = 0; i < images.length; i++) {
                    packagesDrawables.add(images[i]);
                }
                if(packagesDrawables.size() > 0 && !activity.isFinishing()) {

                    // If more than 5 s have passed since runTime, icons swap immediately;
                    // otherwise they swap after a fixed 4000 ms. Images arriving 2 s after runTime
                    // swap at about 6 s, and at 4.9 s they swap at about 8.9 s.
                    if(runTime < (System.currentTimeMillis() - 5000)) {
                        changeIcons();
                    } else {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                changeIcons();
                            }
                        }, 4000);
                    }
                }
            } catch (Exception e) {
                //We want to avoid crash
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Its fields are static, so every instance and call shares the same stream, raw text and
     * parsed object.
     */
    static class JsonParser {

        static InputStream is = null;
        static JSONObject jObj = null;
        static String json = "";

        /**
         * Sends a POST with no body and reads the response as ISO-8859-1, joining lines without
         * separators. Because is, json and jObj are static and only overwritten on success, a
         * failed request returns the object from the last successful call, or null if there was
         * none.
         */
        public JSONObject getJSONFromUrl(String url) {

            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();

            } catch (Exception e) {

            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        is, "iso-8859-1"), 8);

                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
                json = sb.toString();
            } catch (Exception e) {
                try {
                    // Closing is attempted after a read failure; when is is still null this throws
                    // and is ignored.
                    is.close();
                } catch (Exception e2) {
                }
            }

            // Parsing JSON
            try {
                jObj = new JSONObject(json);
            } catch (JSONException e) {
            }

            return jObj;
        }
    }

}
