// Stand-in for Facebook Login (served; sign-in services are not run here): an access token; the stand-in's token,
// "facebook:<email>:<name>", names its account.
package com.facebook;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /** The app clears the token on sign-out; nothing here reads a current token. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
    }
}
