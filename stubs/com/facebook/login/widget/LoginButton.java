// Stand-in for Facebook Login's button (served; sign-in services are not run here): the device has no Facebook account unless a
// test sets one; a click then logs it in, else the login is cancelled as when the user backs out.
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {
    private static String accountToken;
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** For tests: puts a Facebook account on the device, or takes it off when email is null. */
    public static void setTestAccount(String email, String name) {
        accountToken = email == null ? null : "facebook:" + email + ":" + (name == null ? "" : name);
    }

    public void setReadPermissions(List<String> permissions) {
    }

    public void clearPermissions() {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        final FacebookCallback<LoginResult> target = callback;
        final String token = accountToken;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (token == null) {
                    target.onCancel();
                } else {
                    target.onSuccess(new LoginResult(new AccessToken(token)));
                }
            }
        });
        return true;
    }
}
