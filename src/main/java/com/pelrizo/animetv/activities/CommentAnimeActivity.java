/*
 * Shows a comment thread for the URL passed in the "url" extra by loading inline HTML into a
 * WebView; the HTML injects the Facebook JavaScript SDK and an fb-comments element that points at
 * that URL. onCreate reads the extras first, because loadComments needs commentUrl and the
 * matching baseUrl. An empty URL shows a toast and closes the screen. Windows the page opens are
 * built by PopupChromeClient as extra WebViews stacked in webviewFrame. When a popup reaches the
 * close_popup reload page, PageWebViewClient removes it and rebuilds the comments; both clients
 * share the popupWebView field.
 */
package com.pelrizo.animetv.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;

import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.SiteConfig;

public class CommentAnimeActivity extends AppCompatActivity {

    private ImageView backButton;
    private LinearLayout titleLayout;
    private FontTextView titleView;
    private ProgressBar progressBar;
    private ImageView refreshButton;
    private LinearLayout adsBanner;
    private WebView commentWebView;

    /**
     * Set only from the "url" extra; loadComments places it HTML-encoded in the plugin's data-href
     * attribute.
     */
    private String commentUrl;
    private Intent intent;
    /**
     * Default origin for the inline HTML. loadIntentExtras replaces it with the first configured
     * site URL that commentUrl contains.
     */
    private String baseUrl = "https://comments-host.example/";
    /**
     * Holds the most recently created popup; onPageFinished removes this one from webviewFrame
     * when the close_popup reload page is reached.
     */
    private WebView popupWebView;
    private FrameLayout webviewFrame;
    private RelativeLayout contentLayout;

    /**
     * Views are looked up before loadIntentExtras runs, because that method writes the title into
     * titleView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppUtils.applyDisplayMode(this);

        setContentView(R.layout.activity_fb_comments);

        adsBanner = (LinearLayout) findViewById(R.id.lnAdsBanner);
        backButton = (ImageView) findViewById(R.id.ivBack);
        titleView = (FontTextView) findViewById(R.id.tvTitle);
        commentWebView = (WebView) findViewById(R.id.commentsView);
        webviewFrame = (FrameLayout) findViewById(R.id.webview_frame);
        refreshButton = (ImageView) findViewById(R.id.ivRefresh);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        titleLayout = (LinearLayout) findViewById(R.id.lnTitle);
        contentLayout = (RelativeLayout) findViewById(R.id.rlContent);

        refreshButton.setVisibility(View.VISIBLE);
        loadIntentExtras();

        // With no URL there is nothing to show: the toast is posted, the activity finishes, and
        // the return skips the theme, listeners and ad banner.
        if (TextUtils.isEmpty(commentUrl)) {
            Toast.makeText(this, R.string.fb_chat_notify, Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {

            loadComments();
        }

        applyNightTheme();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads the current document, which for the inline HTML re-runs the SDK script
                // against the same baseUrl.
                commentWebView.reload();
            }
        });

        AppUtils.showAdmobBanner(this, adsBanner);
    }

    /**
     * themeIndex 1 selects the night colours; any other value keeps the layout's own colours.
     */
    private void applyNightTheme() {
        if (SiteConfig.themeIndex == 1) {
            webviewFrame.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            contentLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
        }
    }

    /**
     * Only delegates; the comments load once in onCreate and again after a popup closes.
     */
    @Override
    public void onResume() {

        super.onResume();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadComments() {

        // Both clients are set before any load, so the first page start and finish drive the
        // progress bar and any popup the plugin opens goes to onCreateWindow.
        commentWebView.setWebViewClient(new PageWebViewClient());
        commentWebView.setWebChromeClient(new PopupChromeClient());


        commentWebView.getSettings().setJavaScriptEnabled(true);
        commentWebView.getSettings().setAppCacheEnabled(true);
        commentWebView.getSettings().setDomStorageEnabled(true);
        // Allowing script-opened windows and multiple windows makes the WebView call
        // PopupChromeClient.onCreateWindow instead of replacing the comments page.
        commentWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        commentWebView.getSettings().setSupportMultipleWindows(true);
        commentWebView.getSettings().setSupportZoom(false);
        commentWebView.getSettings().setBuiltInZoomControls(false);

        CookieManager.getInstance().setAcceptCookie(true);

        // setMixedContentMode and setAcceptThirdPartyCookies exist only from API 21, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= 21) {
            commentWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(commentWebView, true);
        }

        // The script src starts with "//", so it takes the scheme of baseUrl (https for the
        // default). The id check stops a second insert of the same script. The plugin shows 10
        // posts, newest first. htmlEncode escapes quotes and ampersands, so a URL such as a"b&c
        // becomes a&quot;b&amp;c and cannot close the attribute.
        String htmlData =
                "<!doctype html>"
                        + " <html lang=\"en\"> "
                        + "<head></head>"
                        + " <body> "
                        + "<div id=\"fb-root\"></div> "
                        + "<script>(function(d, s, id) { "
                        + "var js, fjs = d.getElementsByTagName(s)[0]; "
                        + "if (d.getElementById(id)) return; "
                        + "js = d.createElement(s); js.id = id; "
                        + "js.src = \"//connect.facebook.net/vi_VN/sdk.js#xfbml=1&version=v3.0&appId=" + getResources().getString(R.string.facebook_app_id) + "&autoLogAppEvents=1\"; "
                        + "fjs.parentNode.insertBefore(js, fjs);"
                        + " }(document, 'script', 'facebook-jssdk'));</script>"
                        + " <div class=\"fb-comments\""
                        + " data-href=\"" + TextUtils.htmlEncode(commentUrl) + "\""
                        + " data-numposts=\"10\""
                        + " data-order-by=\"reverse_time\""
                        + "></div>"
                        + " </body>"
                        + " </html>";

        // loadDataWithBaseURL gives the inline document the origin baseUrl, which scheme-relative
        // links and cookies resolve against; the null history URL records no page in history.
        commentWebView.loadDataWithBaseURL(baseUrl, htmlData, "text/html", "UTF-8", null);
        // The minimum height is in pixels.
        commentWebView.setMinimumHeight(200);
    }

    /**
     * Reads "url" and "title" and picks baseUrl. Any exception is swallowed: if "url" is present
     * but null, contains throws, baseUrl keeps its default, the title is not set, and onCreate
     * then finishes on the empty URL.
     */
    public void loadIntentExtras() {

        try {
            intent = getIntent();

            if (intent != null) {

                if (intent.hasExtra("url")) {
                    commentUrl = intent.getStringExtra("url");

                    // Use the known site the comment URL belongs to as the page's base URL
                    if (commentUrl.contains(AppConfig.firstSiteUrl)) {
                        // The chain stops at the first match, so a URL that contains two
                        // configured site strings takes the earlier one; no match keeps the
                        // default baseUrl.
                        baseUrl = AppConfig.firstSiteUrl;
                    } else if (commentUrl.contains(AppConfig.secondSiteUrl)) {
                        baseUrl = AppConfig.secondSiteUrl;
                    } else if (commentUrl.contains(AppConfig.thirdSiteUrl)) {
                        baseUrl = AppConfig.thirdSiteUrl;
                    } else if (commentUrl.contains(AppConfig.fourthSiteUrl)) {
                        baseUrl = AppConfig.fourthSiteUrl;
                    } else if (commentUrl.contains(AppConfig.fifthSiteUrl)) {
                        baseUrl = AppConfig.fifthSiteUrl;
                    } else if (commentUrl.contains(AppConfig.sixthSiteUrl)) {
                        baseUrl = AppConfig.sixthSiteUrl;
                    } else if (commentUrl.contains(AppConfig.seventhSiteUrl)) {
                        baseUrl = AppConfig.seventhSiteUrl;
                    } else if (commentUrl.contains(AppConfig.eighthSiteUrl)) {
                        baseUrl = AppConfig.eighthSiteUrl;
                    } else if (commentUrl.contains(AppConfig.ninthSiteUrl)) {
                        baseUrl = AppConfig.ninthSiteUrl;
                    } else if (commentUrl.contains(AppConfig.tenthSiteUrl)) {
                        baseUrl = AppConfig.tenthSiteUrl;
                    } else if (commentUrl.contains(AppConfig.eleventhSiteUrl)) {
                        baseUrl = AppConfig.eleventhSiteUrl;
                    } else if (commentUrl.contains(AppConfig.twelfthSiteUrl)) {
                        baseUrl = AppConfig.twelfthSiteUrl;
                    } else if (commentUrl.contains(AppConfig.thirteenthSiteUrl)) {
                        baseUrl = AppConfig.thirteenthSiteUrl;
                    } else if (commentUrl.contains(AppConfig.fourteenthSiteUrl)) {
                        baseUrl = AppConfig.fourteenthSiteUrl;
                    } else if (commentUrl.contains(AppConfig.fifteenthSiteUrl)) {
                        baseUrl = AppConfig.fifteenthSiteUrl;
                    } else if (commentUrl.contains(AppConfig.sixteenthSiteUrl)) {
                        baseUrl = AppConfig.sixteenthSiteUrl;
                    } else if (commentUrl.contains(AppConfig.seventeenthSiteUrl)) {
                        baseUrl = AppConfig.seventeenthSiteUrl;
                    }
                }

                if (intent.hasExtra("title")) {
                    titleView.setText(intent.getStringExtra("title"));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shared by the comments WebView and every popup WebView, so progress and the close_popup
     * check apply to both.
     */
    class PageWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            try {

                Uri uri = Uri.parse(url);

                if (uri != null) {

                    String host = uri.getHost();
                    return host != null && !host.equals("m.facebook.com");
                }
            } catch (Exception e) {

            }

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            Uri.parse(url).getHost();

            // Hidden on every finished page, including pages inside popups.
            progressBar.setVisibility(View.GONE);

            // The close_popup reload page ends a popup flow. After 600 ms the popup is removed
            // from the frame and loadComments rebuilds the plugin, so it loads fresh.
            if (url.contains("/plugins/close_popup.php?reload")) {

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        webviewFrame.removeView(popupWebView);

                        loadComments();
                    }
                }, 600);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
            // Shown on every page start, from the main view or any popup.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // Only hides the progress bar.
            progressBar.setVisibility(View.GONE);
        }
    }

    class PopupChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

            // Returning true marks every page console message as handled.
            return true;
        }

        /**
         * Does nothing; popups leave the frame only through the close_popup path in
         * onPageFinished.
         */
        @Override
        public void onCloseWindow(WebView window) {

        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            // The popup uses the application context and fills webviewFrame on top of the comments
            // view. It reuses PageWebViewClient, and this same chrome client so nested windows are
            // handled the same way.
            popupWebView = new WebView(getApplicationContext());
            popupWebView.setVerticalScrollBarEnabled(false);
            popupWebView.setHorizontalScrollBarEnabled(false);
            popupWebView.setWebViewClient(new PageWebViewClient());
            popupWebView.setWebChromeClient(this);
            popupWebView.getSettings().setJavaScriptEnabled(true);
            popupWebView.getSettings().setDomStorageEnabled(true);
            popupWebView.getSettings().setSupportZoom(false);
            popupWebView.getSettings().setBuiltInZoomControls(false);
            popupWebView.getSettings().setSupportMultipleWindows(true);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                    (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            popupWebView.setLayoutParams(layoutParams);
            webviewFrame.addView(popupWebView);
            // The WebViewTransport in resultMsg.obj hands the new WebView to the page that asked
            // for the window. sendToTarget completes the request, and returning true reports that
            // a window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popupWebView);
            resultMsg.sendToTarget();

            return true;
        }
    }

}
