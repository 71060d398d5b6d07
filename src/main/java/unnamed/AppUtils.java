/*
 * Static helpers used across the app's screens. They set the theme and system bars from saved
 * preferences, check network, permissions and storage, format counts, sizes and durations, and
 * parse a player feed into quality-to-link pairs. Listed items are routed by their source value to
 * a matching detail or player screen, and opening a player may also show an interstitial,
 * throttled through the shared SiteConfig.lastCheckTime. Banner ads form a fallback chain: a
 * failed AdMob banner hands the same layout to a Facebook banner, which hands it to a StartApp
 * banner, and each step clears the layout first.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.pelrizo.animetv.detail.DetailA4UActivity;
import com.pelrizo.animetv.detail.DetailABTActivity;
import com.pelrizo.animetv.detail.DetailAH69AActivity;
import com.pelrizo.animetv.detail.DetailAHActivity;
import com.pelrizo.animetv.detail.DetailAHDActivity;
import com.pelrizo.animetv.detail.DetailAHiAActivity;
import com.pelrizo.animetv.detail.DetailATVNActivity;
import com.pelrizo.animetv.detail.DetailATopHDActivity;
import com.pelrizo.animetv.detail.DetailAVNActivity;
import com.pelrizo.animetv.detail.DetailAVNNActivity;
import com.pelrizo.animetv.detail.DetailAVSActivity;
import com.pelrizo.animetv.detail.DetailHH247Activity;
import com.pelrizo.animetv.detail.InfoAZINGActivity;
import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.animetv.watchings.PlayA4UActivity;
import com.pelrizo.animetv.watchings.PlayABTActivity;
import com.pelrizo.animetv.watchings.PlayACLIPActivity;
import com.pelrizo.animetv.watchings.PlayAH69Activity;
import com.pelrizo.animetv.watchings.PlayAHActivity;
import com.pelrizo.animetv.watchings.PlayAHDActivity;
import com.pelrizo.animetv.watchings.PlayAHiAActivity;
import com.pelrizo.animetv.watchings.PlayATVNActivity;
import com.pelrizo.animetv.watchings.PlayATopHDActivity;
import com.pelrizo.animetv.watchings.PlayAVGActivity;
import com.pelrizo.animetv.watchings.PlayAVNActivity;
import com.pelrizo.animetv.watchings.PlayAVNNActivity;
import com.pelrizo.animetv.watchings.PlayAVSActivity;
import com.pelrizo.animetv.watchings.PlayAZINGActivity;
import com.pelrizo.animetv.watchings.PlayHH247Activity;
import com.pelrizo.animetv.watchings.PlayTinAimeActivity;
import com.pelrizo.group.animetv.R;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;

import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AppUtils {

    /**
     * Holds the platform's name for the public downloads folder, not a full path; callers resolve
     * it against storage themselves.
     */
    public static final String downloadDirectory = Environment.DIRECTORY_DOWNLOADS;
    /**
     * Process-wide list shared by every caller; entries stay until removed or the process ends.
     */
    public static ArrayList<DownloadEntry> queue = new ArrayList<>();
    public static String decodedText = AppUtils.decodeBase64("");
    /**
     * Desktop browser identity string, so that requests built with it look like they come from a
     * desktop browser.
     */
    public static String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/71.0.3578.98 Safari/537.36";
    public static String cdnBaseUrl = "https://cdn.example";
    /**
     * Process-wide list of subtitle entries, shared the same way as queue.
     */
    public static ArrayList<Subtitle> entries = new ArrayList<>();
    /**
     * Starts false as a static default, and stays set until the process restarts.
     */
    public static boolean splashAdShown;

    /**
     * Process-wide movie list that screens can fill and read between one another.
     */
    public static ArrayList<Movie> videos = new ArrayList<>();

    /**
     * Resolves the theme from the "display_mode" preference into SiteConfig.themeIndex and, on
     * Lollipop and later, draws the window background behind clear status and navigation bars.
     * Only index 1 picks the night drawable, so any other stored value, such as 0 or an unknown
     * number, gets the day look.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyDisplayMode(Activity context) {

        SharedPreferences prefs = context.getSharedPreferences("Anime365", Context.MODE_PRIVATE);

        int mode = prefs.getInt("display_mode", 0);
        // Mode 2 follows the time of day
        if (mode == 2)
            SiteConfig.themeIndex = AppUtils.getNightMode();
        else
            SiteConfig.themeIndex = mode;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = context.getWindow();
            int resId = SiteConfig.themeIndex == 1 ? R.drawable.bg_status_bar_night : R.drawable.bg_status_day;
            Drawable background = context.getResources().getDrawable(resId);
            // This flag must be set for the bar colours to apply; with both bars transparent, the
            // day or night background drawable shows through them.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(context.getResources().getColor(android.R.color.transparent));
            window.setNavigationBarColor(context.getResources().getColor(android.R.color.transparent));
            window.setBackgroundDrawable(background);
        }
    }

    /**
     * Returns false when the context is null, when no connectivity service is returned, when there
     * is no active network, or when any exception is thrown, so callers never see an exception.
     */
    public static boolean isNetworkAvailable(Context activity) {
        try {
            if (activity != null) {
                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    return networkInfo != null && networkInfo.isConnected();
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Hides the soft keyboard through the field's window token; if the field is not attached to a
     * window, the token is null and the call has nothing to act on.
     */
    public static void hideKeyboard(EditText edtMessage, Context activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(edtMessage.getWindowToken(), 0);
    }

    /**
     * Returns false at the first permission that is not granted. It returns true when context or
     * permissions is null, when the array is empty, or when a check throws, so true does not prove
     * that every permission was checked.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            try {
                for (String permission : permissions) {
                    if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    public static void warmUp(final Context context) {
    }

    /**
     * Counts calendar day boundaries crossed in UTC, not full 24-hour periods. For example, an
     * install at 23:00 UTC checked at 01:00 UTC the next day gives 1. It returns 0 if the package
     * lookup fails.
     */
    public static long getDaysSinceInstall(Context context) {
        try {
            // 86400000 is the number of milliseconds in a day; integer division truncates each
            // timestamp to its day number since the epoch.
            long installDay = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).firstInstallTime / 86400000L;
            long aDay = System.currentTimeMillis() / 86400000L;
            return aDay - installDay;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only storage (MEDIA_MOUNTED_READ_ONLY) returns false.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Abbreviates a count to its leading digit group plus a localized suffix, so 1234 becomes "1"
     * plus the thousand string and 1234567 becomes "1" plus the million string. Counts below 1000
     * come back as plain digits. The Activity is used only to read the suffix strings.
     */
    public static String formatCount(long count, Activity activity) {
        String result;
        String value = String.valueOf(count);
        StringBuilder sb = new StringBuilder(value);
        sb.reverse();
        int count1 = 0;
        // Works on the reversed digits so that dots fall every three places from the right. count1
        // moves the insert index past dots already added. Example: "7654321" becomes "765.4321" at
        // i=3, then "765.432.1" at i=6 (index 7), which reverses to "1.234.567".
        for (int i = 0; i < sb.length(); i++) {
            if (i > 0 && i % 3 == 0) {
                if (i + count1 < sb.length()) {
                    sb.insert(i + count1, ".");
                    count1++;
                }
            }
        }
        sb.reverse();
        result = sb.toString();

        // Each cut removes the trailing groups with their dots, which is 12, 8 or 4 characters for
        // three, two or one group. Example: "1.234.567" has length 9, minus 8 leaves "1".
        if (count >= 1000000000) {
            result = result.substring(0, result.length() - 12) + " " + activity.getResources().getString(R.string.count_billion);
        } else if (count >= 1000000) {
            result = result.substring(0, result.length() - 8) + " " + activity.getResources().getString(R.string.count_million);
        } else if (count >= 1000) {
            result = result.substring(0, result.length() - 4) + " " + activity.getResources().getString(R.string.count_thousand);
        }
        return result;
    }

    /**
     * Opens the screen for an item's source and passes the item as the "video" extra. ACLIP, ATIN
     * and AVG skip the detail page and go straight to their player screens. The view is shared
     * under the transition name "previewImage", so the target screen must give its image that same
     * name for the animation to match.
     */
    public static void openDetail(Activity activity, Movie data, View previewImage) {
        Intent intent = new Intent();
        switch (data.getSource()) {
            case A4U:
                intent = new Intent(activity, DetailA4UActivity.class);
                intent.putExtra("video", data);
                break;
            case ABT:
                intent = new Intent(activity, DetailABTActivity.class);
                intent.putExtra("video", data);
                break;
            case AZING:
                intent = new Intent(activity, InfoAZINGActivity.class);
                intent.putExtra("video", data);
                break;
            case ACLIP:
                intent = new Intent(activity, PlayACLIPActivity.class);
                intent.putExtra("video", data);
                // The feed item's link, kept in the thumbnail field, is its watch page
                intent.putExtra("link", data.getThumbnail());
                break;
            case ATVN:
                intent = new Intent(activity, DetailATVNActivity.class);
                intent.putExtra("video", data);
                break;
            case AVN:
                intent = new Intent(activity, DetailAVNActivity.class);
                intent.putExtra("video", data);
                break;
            case AHD:
                intent = new Intent(activity, DetailAHDActivity.class);
                intent.putExtra("video", data);
                break;
            case AHiA:
                intent = new Intent(activity, DetailAHiAActivity.class);
                intent.putExtra("video", data);
                break;
            case AH:
                intent = new Intent(activity, DetailAHActivity.class);
                intent.putExtra("video", data);
                break;
            case AH69:
                intent = new Intent(activity, DetailAH69AActivity.class);
                intent.putExtra("video", data);
                break;
            case AVS:
                intent = new Intent(activity, DetailAVSActivity.class);
                intent.putExtra("video", data);
                break;
            case AVG:
                intent = new Intent(activity, PlayAVGActivity.class);
                intent.putExtra("video", data);
                break;
            case AVNN:
                intent = new Intent(activity, DetailAVNNActivity.class);
                intent.putExtra("video", data);
                break;
            case HH247:
                intent = new Intent(activity, DetailHH247Activity.class);
                intent.putExtra("video", data);
                break;
            case TOPHD:
                intent = new Intent(activity, DetailATopHDActivity.class);
                intent.putExtra("video", data);
                break;
            case ATIN:
                intent = new Intent(activity, PlayTinAimeActivity.class);
                intent.putExtra("video", data);
                // The feed item's link, kept in the thumbnail field, is its watch page
                intent.putExtra("link", data.getThumbnail());
                break;
            default:
                break;
        }
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, previewImage, "previewImage");
        // The options bundle overload of startActivity needs Jelly Bean, so older versions start
        // the screen without the shared-element transition.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            activity.startActivity(intent, options.toBundle());
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Starts the player screen for the item's source with the "video" item and the "link" URL,
     * then plays the enter and exit animations. Because overridePendingTransition must follow
     * startActivity, the animation call stays after the switch.
     */
    public static void openPlayer(Activity activity, Movie data, String url) {
        switch (data.getSource()) {
            case A4U:
                Intent i1 = new Intent(activity, PlayA4UActivity.class);
                i1.putExtra("video", data);
                i1.putExtra("link", url);
                activity.startActivity(i1);
                break;
            case ABT:
                Intent i2 = new Intent(activity, PlayABTActivity.class);
                i2.putExtra("video", data);
                i2.putExtra("link", url);
                activity.startActivity(i2);
                break;
            case ACLIP:
                Intent i3 = new Intent(activity, PlayACLIPActivity.class);
                i3.putExtra("video", data);
                i3.putExtra("link", url);
                activity.startActivity(i3);
                break;
            case ATVN:
                Intent i4 = new Intent(activity, PlayATVNActivity.class);
                i4.putExtra("video", data);
                i4.putExtra("link", url);
                activity.startActivity(i4);
                break;
            case AVN:
                Intent i5 = new Intent(activity, PlayAVNActivity.class);
                i5.putExtra("video", data);
                i5.putExtra("link", url);
                activity.startActivity(i5);
                break;
            case AHD:
                Intent i6 = new Intent(activity, PlayAHDActivity.class);
                i6.putExtra("video", data);
                i6.putExtra("link", url);
                activity.startActivity(i6);
                break;
            case AHiA:
                Intent i7 = new Intent(activity, PlayAHiAActivity.class);
                i7.putExtra("video", data);
                i7.putExtra("link", url);
                activity.startActivity(i7);
                break;
            case AH:
                Intent i9 = new Intent(activity, PlayAHActivity.class);
                i9.putExtra("video", data);
                i9.putExtra("link", url);
                activity.startActivity(i9);
                break;
            case AH69:
                Intent i8 = new Intent(activity, PlayAH69Activity.class);
                i8.putExtra("video", data);
                i8.putExtra("link", url);
                activity.startActivity(i8);
                break;
            case AVS:
                Intent i10 = new Intent(activity, PlayAVSActivity.class);
                i10.putExtra("video", data);
                i10.putExtra("link", url);
                activity.startActivity(i10);
                break;
            case AVG:
                Intent i11 = new Intent(activity, PlayAVGActivity.class);
                i11.putExtra("video", data);
                i11.putExtra("link", url);
                activity.startActivity(i11);
                break;
            case AVNN:
                Intent i12 = new Intent(activity, PlayAVNNActivity.class);
                i12.putExtra("video", data);
                i12.putExtra("link", url);
                activity.startActivity(i12);
                break;
            case AZING:
                Intent i13 = new Intent(activity, PlayAZINGActivity.class);
                i13.putExtra("video", data);
                i13.putExtra("link", url);
                activity.startActivity(i13);
                break;
            case HH247:
                Intent i14 = new Intent(activity, PlayHH247Activity.class);
                i14.putExtra("video", data);
                i14.putExtra("link", url);
                activity.startActivity(i14);
                break;
            case TOPHD:
                Intent i15 = new Intent(activity, PlayATopHDActivity.class);
                i15.putExtra("video", data);
                i15.putExtra("link", url);
                activity.startActivity(i15);
                break;
            case ATIN:
                Intent i16 = new Intent(activity, PlayTinAimeActivity.class);
                i16.putExtra("video", data);
                i16.putExtra("link", url);
                activity.startActivity(i16);
                break;
            default:
                break;
        }
        activity.overridePendingTransition(R.anim.enter, R.anim.exit);

        // Show an interstitial at most every 2 minutes, and only after the first day of use
        long count = (System.currentTimeMillis() - SiteConfig.lastCheckTime) / (60 * 1000);
        // count is whole minutes since the last interstitial. For example, 90 seconds gives 1, so
        // no ad is shown. getDaysSinceInstall must exceed 1, which means at least two UTC day
        // boundaries since install. The timestamp is reset before showing, so a rapid second call
        // within two minutes is skipped.
        if (count >= 2L && AppUtils.getDaysSinceInstall(activity) > 1L) {
            SiteConfig.lastCheckTime = System.currentTimeMillis();
            InterstitialManager.getInstance(activity).showInterstitial();
        }

    }

    /**
     * Picks a 1024-based unit from the base-1024 logarithm and prints up to one decimal. For
     * example, 1536 gives log1024 of about 1.06, which is group 1, and 1536 / 1024 prints as "1.5
     * KB". A size of zero or less returns "0B".
     */
    public static String formatFileSize(long size) {
        if (size <= 0) return "0B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroup = (int) (Math.log10(size) / Math.log10(1024));
        DecimalFormat df = new DecimalFormat("#,##0.#");
        return df.format(size / Math.pow(1024, digitGroup)) + " " + units[digitGroup];
    }

    /**
     * Turns milliseconds into "m:ss"-style text with two-digit minutes and seconds, and the hour
     * part appears only when it is non-zero. For example, 3725000 gives "1:02:05" and 65000 gives
     * "01:05".
     */
    public static String formatDuration(int duration) {
        String min;
        String sec;
        String hrs;
        // Converts to whole seconds first, so leftover milliseconds are dropped rather than
        // rounded.
        duration /= 1000;
        int hours = duration / 3600;
        duration %= 3600;
        int minutes = duration / 60;
        if (minutes < 10) min = "0" + minutes;
        else min = "" + minutes;
        int seconds = (duration % 60);
        if (seconds < 10) sec = "0" + seconds;
        else sec = "" + seconds;
        if (hours == 0) hrs = "";
        else hrs = "" + hours + ":";
        return hrs + min + ":" + sec;
    }

    /**
     * Reads a JW Player-style RSS feed: the first "channel" element under the root, then the first
     * "item" inside it, whose "jwplayer:source" children add label-to-file entries to the map
     * passed in. Insertion order follows the feed. A repeated label replaces the earlier link but
     * keeps its original position. Any parse error is only printed, so the map may be left partly
     * filled.
     */
    public static void parseSources(String sources, LinkedHashMap<String, String> linkedHashMap){
        // instance of a DocumentBuilderFactory
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // refuse DTDs and entity expansion from the untrusted feed
            try {
                // Not every parser supports this feature and may throw; the error is ignored so
                // that parsing still goes ahead with entity expansion turned off.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            dbf.setExpandEntityReferences(false);
            // use factory to get an instance of document builder
            DocumentBuilder db = dbf.newDocumentBuilder();
            // create instance of DOM
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(sources));
            // parse the content and get the dom object
            Document dom = db.parse(is);
            Element docEle = dom.getDocumentElement();
            // Only direct children are walked at each level, not the whole tree, so nested
            // elements with the same names are not searched.
            NodeList nl = docEle.getChildNodes();
            int len = nl.getLength();
            if (len > 0) {
                Element channel = null;
                for (int i = 0; i < nl.getLength(); i++) {
                    Node node = nl.item(i);
                    if (node instanceof Element) {
                        channel = (Element) node;
                        if (channel.getTagName().equals("channel")) {
                            break;
                        }
                    }
                }
                if (channel != null){
                    NodeList channelChild = channel.getChildNodes();
                    Element item = null;
                    for (int i = 0; i < channelChild.getLength(); i++) {
                        Node node = channelChild.item(i);
                        if (node instanceof Element) {
                            item = (Element) node;
                            if (item.getTagName().equals("item")) {
                                break;
                            }
                        }
                    }
                    if (item != null){
                        NodeList itemChild = item.getChildNodes();
                        for (int i = 0; i < itemChild.getLength(); i++) {
                            Node node = itemChild.item(i);
                            if (node instanceof Element) {
                                Element source = (Element) node;
                                // The factory is not set to be namespace aware, so the tag name is
                                // matched literally as the prefixed text "jwplayer:source".
                                if (source.getTagName().equals("jwplayer:source")) {
                                    String link = source.getAttribute("file");
                                    String res = source.getAttribute("label");
                                    if (link != null && !link.startsWith("http"))
                                        link = "http:" + link;
                                    // getAttribute returns an empty string, not null, when an
                                    // attribute is missing, so a source without a label is stored
                                    // under the key "".
                                    linkedHashMap.put(res, link);
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * First step of the top banner chain. When ads are enabled it loads an AdMob banner into the
     * layout and shows the layout once the ad loads. A load failure passes the same layout on to
     * showFacebookBanner. When ads are disabled the layout is hidden.
     */
    public static void showAdmobBanner(final Activity activity, final LinearLayout layout) {
        if (SiteConfig.isEnabled) {
            final AdView adView = new AdView(activity);
            adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
            adView.setAdUnitId(activity.getResources().getString(R.string.admob_banner));
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            // Clearing first means that repeated calls, or a later fallback step, never stack more
            // than one banner in the layout.
            layout.removeAllViews();
            layout.addView(adView);
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {

                public void onAdFailedToLoad(int errorCode) {
                    AppUtils.logError("onError Admob");
                    AppUtils.showFacebookBanner(activity, layout);
                }

                public void onAdClosed() {
                }

                public void onAdLeftApplication() {
                }

                public void onAdOpened() {
                }

                public void onAdLoaded() {
                    layout.setVisibility(View.VISIBLE);
                }
            });
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Same flow as showAdmobBanner but with the bottom ad unit, and it falls back to
     * showFacebookBottomBanner without logging.
     */
    public static void showAdmobBottomBanner(final Activity activity, final LinearLayout layout) {
        if (SiteConfig.isEnabled) {
            final AdView adView = new AdView(activity);
            adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
            adView.setAdUnitId(activity.getResources().getString(R.string.admob_banner_bottom));
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            layout.removeAllViews();
            layout.addView(adView);
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {

                public void onAdFailedToLoad(int errorCode) {
                    AppUtils.showFacebookBottomBanner(activity, layout);
                }

                public void onAdClosed() {
                }

                public void onAdLeftApplication() {
                }

                public void onAdOpened() {
                }

                public void onAdLoaded() {
                    layout.setVisibility(View.VISIBLE);
                }
            });
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Last step of both banner chains. It does not check SiteConfig.isEnabled. On failure the
     * layout is hidden and no other network is tried.
     */
    public static void showStartAppBanner(final Activity activity, final LinearLayout layout) {
        Banner banner = new Banner(activity, new BannerListener() {
            @Override
            public void onReceiveAd(View arg0) {
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailedToReceiveAd(View arg0) {
                AppUtils.logError("onError StartApp");
                layout.setVisibility(View.GONE);
            }

            @Override
            public void onClick(View arg0) {
            }
        });
        layout.removeAllViews();
        layout.addView(banner);
    }

    /**
     * Second step of the top chain. It loads a 50dp Facebook banner into the cleared layout and
     * falls back to the StartApp banner on any error. The listener is attached before loadAd, so
     * no result can be missed.
     */
    public static void showFacebookBanner(final Activity activity, final LinearLayout layout) {
        if (SiteConfig.isEnabled) {
            final com.facebook.ads.AdView adView = new com.facebook.ads.AdView(activity,
                    activity.getResources().getString(R.string.fan_banner), com.facebook.ads.AdSize.BANNER_HEIGHT_50);

            layout.removeAllViews();
            layout.addView(adView);

            adView.setAdListener(new com.facebook.ads.AdListener() {

                @Override
                public void onError(Ad ad, AdError adError) {
                    AppUtils.logError("onError Facebbok: " + adError.getErrorMessage() + " | " + adError.getErrorCode());
                    AppUtils.showStartAppBanner(activity, layout);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    layout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });
            adView.loadAd();
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Same flow as showFacebookBanner for the bottom ad unit, ending the bottom chain at the
     * StartApp banner.
     */
    public static void showFacebookBottomBanner(final Activity activity, final LinearLayout layout) {
        if (SiteConfig.isEnabled) {
            final com.facebook.ads.AdView adView = new com.facebook.ads.AdView(activity,
                    activity.getResources().getString(R.string.fan_banner_bottom), com.facebook.ads.AdSize.BANNER_HEIGHT_50);

            layout.removeAllViews();
            layout.addView(adView);

            adView.setAdListener(new com.facebook.ads.AdListener() {

                @Override
                public void onError(Ad ad, AdError adError) {
                    AppUtils.showStartAppBanner(activity, layout);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    layout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });
            adView.loadAd();
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    public static void showToast(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * msgId is a string resource ID that Toast resolves itself.
     */
    public static void showToast(Activity activity, int msgId) {
        Toast.makeText(activity, msgId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Computes a SHA-1 digest ("SHA") of each signing certificate and Base64 encodes it. Flag 0 is
     * Base64.DEFAULT, which adds a trailing newline. Each result is passed to logError, and any
     * failure is written to the platform log.
     */
    public static void logSigningHash(Context context) {
        try {
            PackageInfo info;
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (android.content.pm.Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String something = new String(Base64.encode(md.digest(), 0));
                AppUtils.logError(something);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("name not found", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
    }

    /**
     * Returns 1 for hours 0 to 5 and 19 to 23, and 0 otherwise. Hour 18 still counts as day, so
     * 18:59 gives 0 and 19:00 gives 1. Any failure falls back to 0.
     */
    public static int getNightMode() {
        try {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            return ((hour < 6) || (hour > 18)) ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public static void logError(String error) {
        // Intentionally does nothing
    }

    /**
     * Decodes Base64 text as UTF-8 and returns "" on any exception, so callers cannot tell bad
     * input apart from an empty result.
     */
    public static String decodeBase64(String encoded) {
        try {
            return new String(Base64.decode(encoded, Base64.DEFAULT), "utf-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns false for null or empty input and otherwise tests for a digit anywhere. Because
     * matches() must cover the whole string and "." skips line terminators, a string that holds a
     * line break does not match.
     */
    public static boolean containsDigit(String s) {
        boolean containsDigit = false;

        if (!isNullOrEmpty(s)) {
            Pattern p = Pattern.compile("(.)*(\\d)(.)*");
            Matcher m = p.matcher(s);
            containsDigit = m.matches();
        }
        return containsDigit;
    }

    /**
     * Shows the update prompt in the layout for the current theme. The update button opens the
     * app's store page and falls back to the web page when no store app handles the market URI.
     * Cancel just closes the dialog, and any error while building it is only logged.
     */
    public static void showUpdateDialog(final Context context) {
        try {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (SiteConfig.themeIndex == 1)
                dialog.setContentView(R.layout.dialog_update_version_night);
            else
                dialog.setContentView(R.layout.dialog_update_version);

            FontTextView tvUpdate = (FontTextView) dialog.findViewById(R.id.tvUpdate);
            FontTextView tvCancel = (FontTextView) dialog.findViewById(R.id.tvCancel);

            tvUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_HISTORY keeps the store page off the back stack, and NEW_DOCUMENT with
                    // MULTIPLE_TASK opens it as its own task.
                    Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {
                        context.startActivity(marketIntent);
                    } catch (ActivityNotFoundException ex) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                    dialog.dismiss();
                }
            });
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception ex) {
            Log.e("AppLog", "EXCEPTION: " + ex.toString());
        }
    }

    /**
     * Opens the store page for this package, with the same fallback to the web page when no store
     * app can handle the market URI.
     */
    public static void rateApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // A service has no task of its own, so the store page opens in a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // The fallback keeps NEW_TASK as well, so it also works from a context that has no
            // task of its own.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
