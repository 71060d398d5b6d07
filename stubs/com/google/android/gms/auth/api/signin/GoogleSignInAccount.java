// Stand-in for Google Sign-In (served; sign-in services are not run here): a signed-in Google account; its id token,
// "google:<email>:<name>", names it.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;

    public GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
