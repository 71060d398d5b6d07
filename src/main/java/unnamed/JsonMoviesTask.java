/*
 * Loads a movie list from one JSON URL on a worker thread and mirrors it into the caller's list.
 * Entries are collected in a worker-side list. After each entry a fresh copy is published through
 * a volatile field, and the UI-thread progress callback copies it into the shown list. When the
 * task ends, the shown list is replaced with everything collected, so a failed download leaves it
 * empty.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonMoviesTask extends AsyncTask<String, Void, Boolean> {

	private Context context; 
	private LoadCallback listener;
	private ArrayList<Movie> items;
	private ArrayList<Movie> loaded;
	/**
	 * A copy is made after each add and read by onProgressUpdate on the UI thread, so that
	 * callback does not iterate the list the worker is still appending to.
	 */
	private volatile ArrayList<Movie> snapshot;
	
	public JsonMoviesTask(Context context, ArrayList<Movie> items, LoadCallback listener) {
		this.context = context;
		this.items = items;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		loaded = new ArrayList<>(items);
		listener.onLoadStart();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		
		loaded.clear();
		AppUtils.warmUp(context);
		
		try {
			
			String url = AppConfig.moviesJsonUrl;
			String content = HttpHelper.getInstance().getWithParams(url, null, null);
			if (content != null) {
				
	            // An unparsable body throws to the outer catch, so nothing is added and the result
	            // is still true.
	            JSONArray jsonEntries = new JSONArray(content);
	            for (int i = 0; i < jsonEntries.length(); i++) {
	                try {
	                    JSONObject jObj = jsonEntries.getJSONObject(i);
	
	                    Movie movie = new Movie();
	                    movie.setOriginalTitle(jObj.getString("name"));
	                    movie.setDescription(jObj.getString("cover"));
	                    movie.setThumbnail(jObj.getString("link"));
	                    movie.setStatus(jObj.getString("year"));
	                    // A missing key or unknown type skips only this entry.
	                    movie.setSource(VideoSource.valueOf(jObj.getString("type")));
	                    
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

		return true;
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
		ArrayList<Movie> latest = snapshot;
		if (latest != null) {
			items.clear();
			items.addAll(latest);
		}
		listener.onItemLoaded();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		items.clear();
		items.addAll(loaded);
		listener.onLoadFinished();
	}

	private void addLoaded(Movie movie) {
		loaded.add(movie);
		snapshot = new ArrayList<>(loaded);
	}
}
