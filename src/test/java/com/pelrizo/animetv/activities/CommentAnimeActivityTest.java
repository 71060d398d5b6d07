/*
 * Robolectric tests of CommentAnimeActivity. The first test gets its intent the way the app does:
 * it opens a detail screen for a listed AVS movie and taps its comment button. It then checks the
 * title and the page loaded into the WebView. The second test checks that an intent whose url is
 * missing or empty closes the screen with a toast and loads no page.
 */
package com.pelrizo.animetv.activities;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelrizo.animetv.detail.DetailAVSActivity;
import com.pelrizo.animetv.detail.DetailHomeSitesTest;
import com.pelrizo.group.animetv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import unnamed.AppConfig;
import unnamed.Movie;
import unnamed.VideoSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The comments screen, opened from a detail screen's comment button. */
@RunWith(RobolectricTestRunner.class)
public class CommentAnimeActivityTest {

    /**
     * The WebView that receives the comments page through loadDataWithBaseURL.
     */
    private static WebView webView(Activity comments) {
        return (WebView) comments.findViewById(R.id.commentsView);
    }

    @Test
    public void commentsPageIsBuiltForTheTitleOnItsSiteBase() throws Exception {
        Movie movie = DetailHomeSitesTest.listed(VideoSource.AVS);
        Activity detail = DetailHomeSitesTest.open(movie, DetailAVSActivity.class);
        detail.findViewById(R.id.ivComment).performClick();
        // The intent that the comment button started, with the extras the comments screen reads.
        Intent intent = shadowOf(detail).getNextStartedActivity();

        CommentAnimeActivity comments = Robolectric.buildActivity(CommentAnimeActivity.class, intent).setup().get();
        assertFalse(comments.isFinishing());
        assertEquals(DetailHomeSitesTest.NAME, ((TextView) comments.findViewById(R.id.tvTitle)).getText().toString());
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView(comments)).getLastLoadDataWithBaseURL();
        // The page is loaded with the AVS domain as its base URL.
        assertEquals(AppConfig.avsDomain, page.baseUrl);
        // The data-href of the comments block is the movie's thumbnail value, quoted exactly.
        assertTrue(page.data.contains("class=\"fb-comments\" data-href=\"" + movie.getThumbnail() + "\""));
    }

    @Test
    public void aMissingOrEmptyUrlIsRefused() {
        Intent missing = new Intent(RuntimeEnvironment.getApplication(), CommentAnimeActivity.class);
        // Copies the empty intent and adds an empty url with a real title, so only the url decides
        // the outcome.
        Intent empty = new Intent(missing).putExtra("url", "").putExtra("title", DetailHomeSitesTest.NAME);
        for (Intent intent : new Intent[]{missing, empty}) {
            CommentAnimeActivity comments = Robolectric.buildActivity(CommentAnimeActivity.class, intent).setup().get();
            // Both intents must finish the activity, show the fb_chat_notify toast and load no
            // page.
            assertTrue(comments.isFinishing());
            assertEquals(comments.getString(R.string.fb_chat_notify), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(webView(comments)).getLastLoadDataWithBaseURL());
        }
    }
}
