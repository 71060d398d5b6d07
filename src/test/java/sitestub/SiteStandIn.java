package sitestub;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import unnamed.Movie;

/**
 * Test support. As a JUnit listener (set in the pom's surefire configuration) it starts the site
 * stand-in (stubs/sitestub) on a free port before any test runs and points the app at it, since
 * unnamed.AppConfig reads the "animetv.host" property once, whichever test loads it first.
 */
public class SiteStandIn extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        System.setProperty("animetv.host", "http://localhost:" + SiteServer.start(0));
    }

    /** Runs the main looper until the condition holds, as background loads post back to it. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lays the list out in full, taps each item's clickId view and returns the "video" extras. */
    public static List<Intent> openEach(Activity activity, RecyclerView list, int clickId) {
        list.measure(0, 0);
        list.layout(0, 0, 4000, 20000);
        List<Intent> opened = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).findViewById(clickId).performClick();
            opened.add(Shadows.shadowOf(activity).getNextStartedActivity());
        }
        return opened;
    }

    public static Movie movie(Intent intent) {
        return (Movie) intent.getSerializableExtra("video");
    }
}
