/*
 * Loads the saved history, a JSON array of strings kept under the "history" preference, into the
 * caller's list on a background thread, newest first. The callback's onPlay runs before the read
 * and onPause2 runs after it.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class HistoryLoadTask extends AsyncTask<Void, Void, Void> {
    private Activity activity;
    private ArrayList<String> history;
    private PlaybackListener callback;
    private SharedPreferences preferences;

    public HistoryLoadTask(Activity mActivity, ArrayList<String> mHistory, PlaybackListener mCallback, SharedPreferences mPreferences) {
        this.activity = mActivity;
        this.history = mHistory;
        this.callback = mCallback;
        this.preferences = mPreferences;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onPlay();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A missing key gives "[]", which adds nothing.
        String _history = preferences.getString("history", "[]");
        try {
            JSONArray jsonArray = new JSONArray(_history.replaceAll("\\\"", "\""));
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // The list is not cleared first, and the reverse covers all of it: stored
                    // ["a","b"] read into an empty list ends as ["b","a"].
                    history.add(jsonArray.getString(i));
                }
                // Newest entries first
                Collections.reverse(history);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        callback.onPause2();
    }
}
