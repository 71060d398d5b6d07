/*
 * Downloads a JSON array of movies on a worker thread, shuffles it, and replaces the caller's list
 * with it when done. No progress is published, so the list changes once, in onPostExecute. A
 * failure leaves the list empty.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class RandomListTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	private ArrayList<Movie> items;
	private SimpleListener listener;
	// Filled off the UI thread, then copied into the caller's list in onPostExecute.
	private final ArrayList<Movie> loaded = new ArrayList<>();
	
	public RandomListTask(Context context, ArrayList<Movie> items, SimpleListener listener) {
		this.context = context;
		this.items = items;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		listener.onLoadStart();
	}

	@Override
	protected Void doInBackground(Void... params) {

		loaded.clear();
		AppUtils.warmUp(context);

		loadJsonList();

		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		items.clear();
		items.addAll(loaded);
		listener.onLoadFinished();
	}

	private void loadJsonList() {
		try {
			
            String result = HttpHelper.getInstance().getWithParams(AppConfig.randomListUrl, null, null);
            // A null or empty body leaves loaded empty, which then empties the caller's list.
            if (!AppUtils.isNullOrEmpty(result)) {
                JSONArray jsonEntries = new JSONArray(result);
                for (int i = 0; i < jsonEntries.length(); i++) {
                    try {
                        JSONObject jObj = jsonEntries.getJSONObject(i);

                        Movie movie = new Movie();
                        // The link goes into thumbnail and the cover into description.
                        movie.setOriginalTitle(jObj.getString("name"));
                        movie.setThumbnail(jObj.getString("link"));
                        movie.setDescription(jObj.getString("cover"));
                        // A missing key or unknown type skips only this entry.
                        movie.setSource(VideoSource.valueOf(jObj.getString("type")));
                    
                        loaded.add(movie);
                    } catch (Exception ignored) {
                    }
                }
                
                // Shuffles only after all entries are parsed, so each load gets a new random
                // order. An unparsable array throws before this point and leaves the list empty.
                Collections.shuffle(loaded);
            }

		} catch (Exception ignored) {
		}
	}
}
