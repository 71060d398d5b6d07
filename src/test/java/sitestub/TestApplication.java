package sitestub;

import android.app.Application;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

/**
 * Test support: Robolectric does not install the manifest's content providers, and Picasso needs
 * its provider to have run, as it does on a device.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }
}
