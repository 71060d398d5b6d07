/*
 * Tests the profile tab's account handling through MainActivity. Accounts are restored from the
 * "AnimeTVAccount" preferences, either from an email and password or from a stored provider token,
 * and an expired token is cleared. Logging out goes through the avatar. The tiles open their
 * screens, and the ad area stays hidden. setUp clears the static account holders and signs out of
 * FirebaseAuth, because these persist across tests in the process. restart() also drops
 * SiteConfig.userAccount, so each start must rebuild the account from preferences.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.pelrizo.animetv.MainActivity;
import com.pelrizo.animetv.activities.DownloadAnimeActivity;
import com.pelrizo.animetv.activities.FavoriteMovieActivity;
import com.pelrizo.animetv.activities.HistoryMovieActivity;
import com.pelrizo.animetv.activities.LoginActivity;
import com.pelrizo.animetv.activities.SettingActivity;
import com.pelrizo.group.animetv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These fields and the auth sign-in outlive a single test; without the reset one test's
        // account would carry into the next.
        AccountStore.instance = null;
        SiteConfig.userAccount = null;
        SiteConfig.themeIndex = 0;
        FirebaseAuth.getInstance().signOut();
    }

    private SharedPreferences account() {
        // The preferences file the app keeps the account in, holding an email and password or a
        // provider token.
        return app.getSharedPreferences("AnimeTVAccount", Context.MODE_PRIVATE);
    }

    /** Starts the app's main screen after a restart: nothing is signed in within the process. */
    private MainActivity restart() {
        SiteConfig.userAccount = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the main-looper work posted while restoring the account, so the checks see
        // its result.
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static String shownName(MainActivity main) {
        TextView name = (TextView) main.findViewById(R.id.tvNameUser);
        // Returns null when the name view is hidden, meaning nobody is shown as signed in.
        return name.getVisibility() == View.VISIBLE ? name.getText().toString() : null;
    }

    private static boolean loginPromptShown(MainActivity main) {
        View profile = null;
        // The prompt and spinner are looked up in the profile fragment's own view, not the whole
        // activity.
        for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProfileFragment) {
                profile = fragment.getView();
            }
        }
        // pbLoading is the id of the Home tab's spinner too
        return profile.findViewById(R.id.tvLogin).getVisibility() == View.VISIBLE
                && profile.findViewById(R.id.pbLoading).getVisibility() == View.GONE;
    }

    @Test
    public void restoresTheStoredAccountAndLogsOutFromTheAvatar() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("keep@profile.example", "secret1");
        account().edit().putString("email", "keep@profile.example").putString("password", "secret1").commit();
        MainActivity main = restart();
        // The shown name is the part of the stored email before the @.
        assertEquals("keep", shownName(main));
        assertEquals("keep@profile.example", SiteConfig.userAccount.getEmail());

        main.findViewById(R.id.ivAvatar).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the avatar's logout dialog clears the in-memory account, signs out of auth
        // and empties the account preferences.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Đăng xuất thành công", ShadowToast.getTextOfLatestToast());
        assertNull(SiteConfig.userAccount);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(account().getAll().isEmpty());

        main = restart();
        // After logout a restart finds no stored account, shows the login prompt, and the avatar
        // then opens LoginActivity.
        assertTrue(loginPromptShown(main));
        assertNull(shownName(main));
        main.findViewById(R.id.ivAvatar).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restoresFromAStoredTokenAndClearsAnExpiredOne() {
        // A stored token with no password is enough to restore the account and show its display
        // name.
        account().edit().putString("facebook", "facebook:fb@profile.example:Fb Viewer").commit();
        MainActivity main = restart();
        assertEquals("Fb Viewer", shownName(main));

        // A token that cannot be restored ends the session: a toast, emptied preferences, the
        // login prompt and no account.
        account().edit().clear().putString("google", "expired").commit();
        main = restart();
        assertEquals("Phiên làm việc hết hạn. Vui lòng đăng nhập lại", ShadowToast.getTextOfLatestToast());
        assertTrue(account().getAll().isEmpty());
        assertTrue(loginPromptShown(main));
        assertNull(SiteConfig.userAccount);
    }

    @Test
    public void tilesOpenTheirScreensAndTheAdNeverFills() {
        // Backdates the package's first install time by 3 x 86400000 ms, three days, before the
        // screen starts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - 3 * 86400000L;
        MainActivity main = restart();
        // tiles has five ids and screens four; the loop pairs the first four, and the fifth tile,
        // checked after it, opens a store link instead of a screen.
        int[] tiles = {R.id.lnFavorite, R.id.lnHistory, R.id.lnDownload, R.id.ivSetting, R.id.lnAppSkipAds};
        Class<?>[] screens = {FavoriteMovieActivity.class, HistoryMovieActivity.class, DownloadAnimeActivity.class, SettingActivity.class};
        // Drops the activity starts made while launching, so the first read below is the first
        // tile's.
        shadowOf(main).clearNextStartedActivities();
        for (int i = 0; i < screens.length; i++) {
            main.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        main.findViewById(R.id.lnAppSkipAds).performClick();
        assertEquals("market://details?id=com.example.skipads", shadowOf(main).getNextStartedActivity().getDataString());

        // The ad container stays hidden even though an ad view sits inside it.
        assertEquals(View.GONE, main.findViewById(R.id.frameAds).getVisibility());
        assertTrue(((ViewGroup) main.findViewById(R.id.lnAds)).getChildAt(0) instanceof com.facebook.ads.AdView);
    }
}
