// Stand-in for Google Sign-In (served; sign-in services are not run here): the device has no Google account unless a test puts
// one there; no sign-in screen answers here, so signInResultIntent() makes the answer it gives.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final String ACTION_SIGN_IN = "stubs.google.SIGN_IN";
    public static final Object GOOGLE_SIGN_IN_API = new Object();
    public static final SignInApi GoogleSignInApi = new SignInApi();
    private static final String EXTRA_ID_TOKEN = "idToken";
    private static String accountIdToken;

    private Auth() {
    }

    /** For tests: puts a Google account on the device, or takes it off when email is null. */
    public static void setTestAccount(String email, String displayName) {
        accountIdToken = email == null ? null
                : "google:" + email + ":" + (displayName == null ? "" : displayName);
    }

    /** For tests: the result the sign-in screen returns, with the device's account if it has one. */
    public static Intent signInResultIntent() {
        Intent data = new Intent();
        if (accountIdToken != null) {
            data.putExtra(EXTRA_ID_TOKEN, accountIdToken);
        }
        return data;
    }

    public static class SignInApi {
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<Status>(Status.RESULT_SUCCESS);
        }

        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
            if (idToken == null) {
                return new GoogleSignInResult(null, new Status(12501, "Sign-in cancelled: no account chosen"));
            }
            return new GoogleSignInResult(new GoogleSignInAccount(idToken), Status.RESULT_SUCCESS);
        }
    }
}
