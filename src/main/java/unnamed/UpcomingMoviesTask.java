/*
 * Loads upcoming movies from a JSON list and then a scraped page on a worker thread. A copy of the
 * collected list is published after each item, so the caller's list fills in as it goes. The JSON
 * entries are shuffled once all of them are in, before the scraped items are appended in page
 * order. onPostExecute then replaces the caller's list with the full result.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UpcomingMoviesTask extends AsyncTask<String, Void, Boolean> {
	
	private LoadCallback listener;
	private ArrayList<Movie> items;
	private Context context;
	private ArrayList<Movie> loaded;
	/**
	 * Copy of loaded renewed on each add; the UI thread reads only this copy.
	 */
	private volatile ArrayList<Movie> snapshot;
	
	public UpcomingMoviesTask(Context context, ArrayList<Movie> items, LoadCallback listener) {
		this.context = context;
		this.items = items;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		listener.onLoadStart();
		loaded = new ArrayList<>(items);
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		
		// Items are gathered in a worker-only list that is emptied before either source is read,
		// so a failed run leaves the shown list empty or partial. The shown list is refilled on
		// the UI thread.
		loaded.clear();
		
		try {
			
			Collections.shuffle(loaded);
			loadJsonList();
			// Shuffles just the JSON entries. The new order reaches progress updates once the
			// first scraped item triggers a new copy.
			Collections.shuffle(loaded);
			loadUpcoming();
		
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
	
	private void loadUpcoming() {
		try {
			
			// One fixed listing with no paging. Each item is added even without a link.
			Document doc = Jsoup.connect(AppConfig.atvnUrl + "/nhom/phim-sap-chieu.html").get(); 
			
			Elements items = doc.select("div.film-list div.film_item");
		    for (Element item : items) {

				Movie movie = new Movie();
			    
			    Element a = item.select("a").first();
		        if (a != null) {
		        	movie.setThumbnail(a.attr("href"));
			        Element img = a.getElementsByTag("img").first();
			        if (img != null) {
			        	movie.setDescription(img.attr("src"));
			        }
		        }
		        
		        Element time = item.selectFirst("div.mode span.time");
		        if (time != null) {
			        movie.setGenre(time.text());
		        }
		        
		        Element year = item.selectFirst("div.mode span.year");
		        if (year != null) {
			        // The year span goes into status and the tooltip text into year, as in the
			        // paged loader.
			        movie.setStatus(year.text());
		        }
		        
		        Element h3 = item.selectFirst("div.noidung h3.tooltip_title");
		        if (h3 != null) {
		        	movie.setOriginalTitle(h3.text());
		        }
		        
		        Element content = item.selectFirst("div.noidung div.tooltip_content");
		        if (content != null) {
		        	movie.setYear(content.text());
		        }
		        
		        movie.setSource(VideoSource.ATVN);
		        addLoaded(movie);
		        publishProgress();
		    }	
			
		} catch (Exception ignored) {
		}
	}
	
	private void loadJsonList() {
		try {
			
            String result = HttpHelper.getInstance().getWithParams(AppConfig.upcomingJsonUrl, null, null);
            // A null or empty body skips this source, and the scraped page is still loaded.
            if (!AppUtils.isNullOrEmpty(result)) {
                JSONArray jsonEntries = new JSONArray(result);
                for (int i = 0; i < jsonEntries.length(); i++) {
                    Movie movie = new Movie();
                    try {
                        JSONObject jObj = jsonEntries.getJSONObject(i);

                        movie.setOriginalTitle(jObj.getString("name"));
                        // This list uses the "thumb" key for the image and "chapter" for the
                        // genre, unlike the other JSON lists.
                        movie.setDescription(jObj.getString("thumb"));
                        movie.setThumbnail(jObj.getString("link"));
                        movie.setGenre(jObj.getString("chapter"));
                        // An unknown type or missing key throws here, which skips only this entry.
                        movie.setSource(VideoSource.valueOf(jObj.getString("type")));
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    
                    // Each parsed entry is published at once, so the shown list also grows during
                    // the JSON stage.
                    addLoaded(movie);
                    publishProgress();
                }
            }

		} catch (Exception ignored) {
		}
	}
}
