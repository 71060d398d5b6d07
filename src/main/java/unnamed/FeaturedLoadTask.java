package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replaces the caller's list with the featured entries from a JSON array. The request is not
 * paged.
 */
public class FeaturedLoadTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private ArrayList<Movie> films;
    private ProgressCallback callback;

    public FeaturedLoadTask(Context context, ArrayList<Movie> films, ProgressCallback callback) {
        this.context = context;
        this.films = films;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onLoadStart();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The list is cleared before the request, so a failed or empty response leaves it empty.
        films.clear();
        try {
            StringUtils.init(context);
            String s = NetworkManager.getInstance().getWithParams(ServerUrls.featuredUrl, (HashMap) null, (HashMap) null);
            if (!StringUtils.isEmpty(s)) {
                JSONArray jsonArray = new JSONArray(s);
                JSONObject object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A missing key, a non-integer "time" or a "type" that names no MovieSource
                    // constant throws and ends the loop. Earlier entries stay. The failing entry
                    // is never added, because each movie is added only after all its fields are
                    // read.
                    object = jsonArray.getJSONObject(i);
                    Movie movie = new Movie();
                    movie.setName(object.getString("name"));
                    movie.setThumbnail(object.getString("thumb"));
                    movie.setLink(object.getString("link"));
                    movie.setYear(object.getString("year"));
                    // For example, "time": 24 is stored as the status "24".
                    movie.setStatus(String.valueOf(object.getInt("time")));
                    movie.setSource(MovieSource.valueOf(object.getString("type")));
                    films.add(movie);
                    publishProgress();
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
        callback.onItemLoaded();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        callback.onLoadFinish();
    }
}
