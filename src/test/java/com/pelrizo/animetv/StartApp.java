/*
 * Follows the app's screens from the launcher intent onward. It builds each activity from its
 * intent, runs three seconds of the main looper, and takes the next intent that activity started,
 * until an activity starts nothing more. It then waits until both loading bars on the last screen
 * are gone, lays the window out at 1080 by 2280, prints every visible non-empty text depth first
 * and draws the window into a PNG.
 */
package com.pelrizo.animetv;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;
import static sitestub.SiteStandIn.waitFor;

/**
 * The README's start command (mvn test -Dtest=StartApp; not part of the test run): launches the
 * app through its launcher intent against the site stand-in, follows the screens it opens, lets
 * the Home tab load, prints the texts on screen and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        // Stops at the first screen that starts no activity with a component, and that screen is
        // kept as the result.
        while (intent != null) {
            System.out.println("start: " + intent.getComponent().getClassName());
            // The class is loaded by name from the intent's component. asSubclass throws if the
            // class is not an Activity.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Three seconds of looper time let delayed posts run, such as a splash timer, before
            // the next intent is read.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            intent = shadowOf(screen).getNextStartedActivity();
            // the storage permission request is no screen of the app's
            while (intent != null && intent.getComponent() == null) {
                intent = shadowOf(screen).getNextStartedActivity();
            }
        }
        // A final copy, so the lambda below can capture it.
        final Activity main = screen;
        waitFor(() -> main.findViewById(com.pelrizo.group.animetv.R.id.pbLoading).getVisibility() == View.GONE
                && main.findViewById(com.pelrizo.group.animetv.R.id.pbLoadingTopChart).getVisibility() == View.GONE);
        View root = main.getWindow().getDecorView();
        // Without an exact measure and layout, the views would have no size and would draw
        // nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2280);
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start.png");
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: target/start.png");
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so only labels with content are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
