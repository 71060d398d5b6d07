/*
 * Keeps the signed-in account's email, password and Facebook and Google tokens as strings in one
 * private SharedPreferences file, reached through a lazily created shared instance. Each setter
 * writes its key and saves at once with commit. Each getter returns null when its key was never
 * written or after clearAccount.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class AccountStore {

    private SharedPreferences prefs;
    /**
     * The editor is created once and reused by every setter, so each commit saves whatever has
     * been put since the last one.
     */
    private SharedPreferences.Editor prefsEditor;
    public static AccountStore instance;
    private String prefsName = "AnimeTVAccount";
    private String emailKey = "email";
    private String passwordKey = "password";
    private String facebookKey = "facebook";
    private String googleKey = "google";

    public AccountStore(Activity activity) {
        prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    /**
     * The first call's activity decides which preferences file is opened; later calls ignore their
     * argument and return the same object.
     */
    public static AccountStore getInstance(Activity activity) {
        if (instance == null)
            instance = new AccountStore(activity);
        return instance;
    }

    public void setEmail(String email) {
        prefsEditor.putString(emailKey, email);
        prefsEditor.commit();
    }

    public void setPassword(String password) {
        prefsEditor.putString(passwordKey, password);
        prefsEditor.commit();
    }

    public String getEmail() {
        return prefs.getString(emailKey, null);
    }

    public String getPassword() {
        return prefs.getString(passwordKey, null);
    }

    public void setFacebookToken(String token) {
        prefsEditor.putString(facebookKey, token);
        prefsEditor.commit();
    }

    public void setGoogleToken(String token) {
        prefsEditor.putString(googleKey, token);
        prefsEditor.commit();
    }

    public String getFacebookToken() {
        return prefs.getString(facebookKey, null);
    }

    public String getGoogleToken() {
        return prefs.getString(googleKey, null);
    }

    /**
     * clear() empties the whole preferences file, so all four getters return null afterwards.
     */
    public void clearAccount() {
        prefsEditor.clear();
        prefsEditor.commit();
    }

}
