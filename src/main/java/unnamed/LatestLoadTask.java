/*
 * Fetches a JSON array from AppConfig.latestUrl on a background thread, turns each object into a
 * Movie and shows the list growing as entries parse. The worker fills its own list, loaded, and
 * after each add publishes a fresh copy through the volatile snapshot field. onProgressUpdate
 * copies that snapshot into the caller's list on the UI thread, and onPostExecute puts the final
 * loaded list there before calling onLoadFinished.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LatestLoadTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private ArrayList<Movie> films;
    private ArrayList<Movie> loaded;
    /**
     * No copy is changed after it is published, so the UI thread can read it while the worker
     * keeps adding.
     */
    private volatile ArrayList<Movie> snapshot;
    private LoadCallback callback;

    public LatestLoadTask(Context mContext, ArrayList<Movie> mFilms, LoadCallback mCallback) {
        this.context = mContext;
        this.films = mFilms;
        this.callback = mCallback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Copying keeps the worker off films, which only the UI-thread callbacks change.
        loaded = new ArrayList<>(films);
        callback.onLoadStart();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The task's own list is cleared before the request, so a failed or empty response leaves
        // the caller's list empty once the task ends.
        loaded.clear();
        try {
            AppUtils.warmUp(context);
            String s = HttpHelper.getInstance().getWithParams(AppConfig.latestUrl, (HashMap) null, (HashMap) null);
            if (!AppUtils.isNullOrEmpty(s)) {
                JSONArray jsonArray = new JSONArray(s);
                JSONObject object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A missing key or an unknown "type" throws and skips only that entry, which
                    // is never added.
                    try {
                        object = jsonArray.getJSONObject(i);
                        Movie movie = new Movie();
                        movie.setOriginalTitle(object.getString("name"));
                        // Keys map to fields by position, not by name: "cover" fills the
                        // description and "link" fills the thumbnail.
                        movie.setDescription(object.getString("cover"));
                        movie.setThumbnail(object.getString("link"));
                        movie.setStatus(object.getString("year"));
                        movie.setSource(VideoSource.valueOf(object.getString("type")));
                        addLoaded(movie);
                        publishProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        ArrayList<Movie> latest = snapshot;
        if (latest != null) {
            films.clear();
            films.addAll(latest);
        }
        callback.onItemLoaded();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        films.clear();
        films.addAll(loaded);
        callback.onLoadFinished();
    }

    private void addLoaded(Movie movie) {
        // Only the worker thread calls this, and it alone changes loaded until onPostExecute reads
        // it.
        loaded.add(movie);
        snapshot = new ArrayList<>(loaded);
    }
}
