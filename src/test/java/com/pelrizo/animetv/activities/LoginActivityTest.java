/*
 * Robolectric tests of sign-in: email registration and login, password reset, and Google and
 * Facebook sign-in, driven through the screen's views with the type and click helpers. Email
 * accounts live in FirebaseAuth. The Google and Facebook paths take their account from
 * setTestAccount on Auth and LoginButton, which setUp clears along with the other static state. A
 * successful sign-in is checked through the finished screen's result code 1001,
 * SiteConfig.userAccount, and the entries written to the AnimeTVAccount shared preferences.
 */
package com.pelrizo.animetv.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.firebase.auth.FirebaseAuth;
import com.pelrizo.animetv.MainActivity;
import com.pelrizo.group.animetv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.AccountStore;
import unnamed.SiteConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The unknown-address cases of login and of password reset both show this same toast.
     */
    private static final String NO_ACCOUNT = "Tài khoản này không tồn tại. Vui lòng kiểm tra lại";

    @Before
    public void setUp() {
        // No cached account store, no user, the first theme, no Google or Facebook account to
        // return, and Firebase signed out, so no test starts with an earlier test's sign-in.
        AccountStore.instance = null;
        SiteConfig.userAccount = null;
        SiteConfig.themeIndex = 0;
        Auth.setTestAccount(null, null);
        LoginButton.setTestAccount(null, null);
        FirebaseAuth.getInstance().signOut();
    }

    private static LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void type(Object screen, int id, String text) {
        // Fields are either on the activity or in a dialog such as the reset dialog, so the lookup
        // goes through whichever the caller passed.
        View view = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id);
        ((EditText) view).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs the work the click queued, so toasts, errors and result
        // codes are in place when checked.
        ShadowLooper.idleMainLooper();
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // Gives null when the field shows no error.
        return error == null ? null : error.toString();
    }

    private static SharedPreferences account() {
        // The preferences file the screen saves credentials in. A null email read from it means
        // nothing was saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("AnimeTVAccount", Context.MODE_PRIVATE);
    }

    @Test
    public void registersThenSignsInOnlyWithItsPassword() {
        LoginActivity login = start();
        click(login, R.id.tvGoRegister);
        type(login, R.id.edtEmailRegister, "new@login.example");
        type(login, R.id.edtPasswordRegister, "secret1");
        click(login, R.id.tvRegisterAction);
        // Registering returns to the login panel with the email filled in but signs nobody in, so
        // userAccount stays null.
        assertEquals(login.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.lnLogin).getVisibility());
        assertEquals("new@login.example", ((EditText) login.findViewById(R.id.edtEmail)).getText().toString());
        assertNull(SiteConfig.userAccount);

        click(login, R.id.tvGoRegister);
        type(login, R.id.edtEmailRegister, "new@login.example");
        type(login, R.id.edtPasswordRegister, "other12");
        click(login, R.id.tvRegisterAction);
        // Registering the same email again fails with the address-in-use message, even with a
        // different password.
        assertEquals("Địa chỉ email đã được một tài khoản khác sử dụng. Vui lòng sử dụng email khác!", ShadowToast.getTextOfLatestToast());
        click(login, R.id.ivBack);

        // Registration may leave Firebase signed in, so signing out makes the login below depend
        // on the password alone.
        FirebaseAuth.getInstance().signOut();
        type(login, R.id.edtEmail, "new@login.example");
        type(login, R.id.edtPassword, "wrong12");
        click(login, R.id.tvLoginAction);
        assertEquals("Mật khẩu không chính xác. Xin kiểm tra lại", ShadowToast.getTextOfLatestToast());
        // The password field still holds the wrong one. An unknown address gives the no-account
        // toast, not the wrong-password one.
        type(login, R.id.edtEmail, "nobody@login.example");
        click(login, R.id.tvLoginAction);
        assertEquals(NO_ACCOUNT, ShadowToast.getTextOfLatestToast());
        // Neither failure closes the screen or saves credentials.
        assertFalse(login.isFinishing());
        assertNull(account().getString("email", null));

        type(login, R.id.edtEmail, "new@login.example");
        type(login, R.id.edtPassword, "secret1");
        click(login, R.id.tvLoginAction);
        // The right password finishes with 1001, saves email and password, and copies the email
        // and the Firebase uid into userAccount.
        assertTrue(login.isFinishing());
        assertEquals(1001, shadowOf(login).getResultCode());
        assertEquals("new@login.example", account().getString("email", null));
        assertEquals("secret1", account().getString("password", null));
        assertEquals("new@login.example", SiteConfig.userAccount.getEmail());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), SiteConfig.userAccount.getUid());
    }

    @Test
    public void emptyFieldsShortPasswordsAndNoNetworkStopBeforeSignIn() {
        LoginActivity login = start();
        // Both empty fields get the fill-in error from a single tap.
        click(login, R.id.tvLoginAction);
        assertEquals("Chưa điền thông tin", error(login, R.id.edtEmail));
        assertEquals("Chưa điền thông tin", error(login, R.id.edtPassword));

        click(login, R.id.tvGoRegister);
        // The address has no "@" and the password has five characters, so both fail before any
        // network call.
        type(login, R.id.edtEmailRegister, "short.login.example");
        type(login, R.id.edtPasswordRegister, "12345");
        click(login, R.id.tvRegisterAction);
        assertEquals(login.getString(R.string.invalid_email), error(login, R.id.edtEmailRegister));
        assertEquals(login.getString(R.string.least_six_char), error(login, R.id.edtPasswordRegister));
        // Validation failures show only field errors, with no toast and no dialog.
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Valid input with no network stops at the connection check.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(login, R.id.edtEmailRegister, "offline@login.example");
        type(login, R.id.edtPasswordRegister, "secret1");
        click(login, R.id.tvRegisterAction);
        assertEquals(login.getString(R.string.not_connection_internet), ShadowToast.getTextOfLatestToast());
        // The offline registration never created the account, so signing in with it fails.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword("offline@login.example", "secret1").isSuccessful());
    }

    @Test
    public void resetMailGoesOnlyToKnownAccounts() {
        // The known account is created directly in Firebase and signed out, so only the reset
        // dialog acts on it.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("known@reset.example", "secret1");
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = start();
        click(login, R.id.tvForgetPassword);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.edtEmail, "unknown@reset.example");
        dialog.findViewById(R.id.tvOK).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(NO_ACCOUNT, ShadowToast.getTextOfLatestToast());
        // An unknown address keeps the dialog open for another try.
        assertTrue(dialog.isShowing());

        type(dialog, R.id.edtEmail, "known@reset.example");
        dialog.findViewById(R.id.tvOK).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Chúng tôi đã gửi hướng dẫn reset mật khẩu vào email của bạn. Xin kiểm tra lại", ShadowToast.getTextOfLatestToast());
        // A known address sends the mail and closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void googleSignInNeedsAnAccountAndReturnsToTheProfileTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tvLogin).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, so bits set above them when a fragment starts the
        // request do not matter.
        assertEquals(1000, open.requestCode & 0xffff);
        // Built from the exact intent that main started, so LoginActivity's result can be handed
        // back to main below.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, open.intent).setup().get();

        click(login, R.id.loginGoogle);
        ShadowActivity.IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
        // A cancelled chooser with no Google account set fails with a toast and leaves the screen
        // open.
        shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_CANCELED, Auth.signInResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals("Đăng nhập không thành công. Vui lòng thử lại sau", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        Auth.setTestAccount("user@google.example", "Google User");
        click(login, R.id.loginGoogle);
        chooser = shadowOf(login).getNextStartedActivityForResult();
        // The chooser is started with request code 2468, and an OK result for it completes
        // sign-in.
        assertEquals(2468, chooser.requestCode);
        shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_OK, Auth.signInResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(login.isFinishing());
        assertEquals(1001, shadowOf(login).getResultCode());
        // The saved entry joins the provider, the email and the display name with colons.
        assertEquals("google:user@google.example:Google User", account().getString("google", null));

        // Handing LoginActivity's result code back as the result of main's request makes the
        // profile tab show the user's name and hide the login link.
        shadowOf(main).receiveResult(open.intent, shadowOf(login).getResultCode(), null);
        TextView name = (TextView) main.findViewById(R.id.tvNameUser);
        assertEquals("Google User", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tvLogin).getVisibility());
    }

    @Test
    public void facebookSignInNeedsAnAccount() {
        LoginActivity login = start();
        // With no Facebook account set, the tap fails with a toast and the screen stays open.
        click(login, R.id.loginFacebook);
        assertEquals("Đăng nhập thất bại. Xin thử lại sau", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        LoginButton.setTestAccount("user@facebook.example", "Face User");
        click(login, R.id.loginFacebook);
        assertTrue(login.isFinishing());
        assertEquals(1001, shadowOf(login).getResultCode());
        // Saved in the same provider:email:name form as the Google entry. userAccount takes the
        // Facebook display name.
        assertEquals("facebook:user@facebook.example:Face User", account().getString("facebook", null));
        assertEquals("Face User", SiteConfig.userAccount.getDisplayName());
    }
}
