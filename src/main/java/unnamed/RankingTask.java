/*
 * Builds a ranking list for one type from three scraped sources on a worker thread, shuffling the
 * collected list after each source so entries from all of them are mixed. Only the first source
 * publishes progress copies. The other two append straight to the worker-side list, so their items
 * appear only when onPostExecute replaces the caller's list. The third source first reads a page
 * to get a CSRF token and the cookies Android's WebView cookie store holds for it, then posts the
 * type to a second URL.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RankingTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	private List<Movie> items;
	private LoadCallback listener;
	/**
	 * Inserted into the first source's URL path and sent as the type parameter to the third.
	 */
	private String type;
	private ArrayList<Movie> loaded;
	private volatile ArrayList<Movie> snapshot;
	
	public RankingTask(Context context, List<Movie> items, LoadCallback listener, String type) {
		this.context = context;
		this.items = items;
		this.listener = listener;
		this.type = type;
	}
	
	@Override
	protected void onPreExecute() {
		// The copy of items is emptied at the start of doInBackground, so every run starts from
		// nothing.
		super.onPreExecute();
		listener.onLoadStart();
		loaded = new ArrayList<>(items);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		loaded.clear();
		
		loadRanking();
		// After these shuffles, the last progress copy keeps the unshuffled first-source order;
		// the final order only shows in onPostExecute.
		Collections.shuffle(loaded);
		loadMostViewed();
		Collections.shuffle(loaded);
		loadRankingWithToken();
		Collections.shuffle(loaded);

		return null;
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
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		items.clear();
		items.addAll(loaded);
		listener.onLoadFinished();
	}
	
	private void addLoaded(Movie movie) {
		loaded.add(movie);
		snapshot = new ArrayList<>(loaded);
	}
	
	private void loadRankingWithToken() {
		try {
			
			String cookie, token;
			
			String url = AppConfig.rankingPageUrl;
			String ur2 = AppConfig.rankingListUrl;
			
			String html = HttpHelper.getInstance().getFromServer(url, null);
			if (AppUtils.isNullOrEmpty(html))
				return;
			
			Document document = Jsoup.parse(html);
			// Takes the first meta tag whose name starts with "csrf-token". Without one, this
			// source is skipped.
			Element s = document.select("meta[name^=\"csrf-token\"]").first();
			if (s == null) return;
			else {
				token = s.attr("content");
				// The cookie is read from Android's CookieManager for the page URL and sent with
				// the token on the POST.
				cookie = CookieManager.getInstance().getCookie(url);
			} 
			
			HashMap<String, String> headers = new HashMap<>();
			headers.put("Cookie", cookie);
			headers.put("X-CSRF-TOKEN", token);
			
			HashMap<String, String> params = new HashMap<>();
			params.put("type", type);
			// Only the first page of rankings is requested.
			params.put("page", "1");		
			html = HttpHelper.getInstance().postWithParams(ur2, headers, params);
			if (AppUtils.isNullOrEmpty(html))
				return;
			
			document = Jsoup.parse(html);
			if (document != null) {
				
				Elements items = document.select("ul.rank-film-list li.item");
			    for (Element item : items) {

					Movie movie = new Movie();
				    
			        Element a = item.getElementsByTag("a").first();
			        if (a != null) {
			        	movie.setThumbnail(a.attr("href"));
				        Element img = a.getElementsByTag("img").first();
				        if (img != null) {
				        	movie.setDescription(img.attr("src"));
				        }
				        Element h3 = a.getElementsByTag("h3").first();
				        if (h3 != null) {
				        	movie.setOriginalTitle(h3.text());
				        }    
			        }

			        Element time = item.select("div.time").first();
			        if (time != null) {
			        	String text = time.text();
			        	if (text != null) {
			        		// Keeps the text after the first colon, e.g. "x: 90" gives " 90". With
			        		// no colon, indexOf returns -1 and the whole text is kept.
			        		movie.setGenre(text.substring(text.indexOf(":") + 1));
			        	}
			        }

			        Element detail = item.select("div.film_deatail").first();
			        if (detail != null) {
			        	String text = detail.text();
			        	if (text != null) {
			        		movie.setYear(text.substring(text.indexOf(":") + 1));
			        	}
			        }
			        
			        movie.setSource(VideoSource.ATVN);
			        // Added without addLoaded or publishProgress, so these items are not shown
			        // until the task ends.
			        loaded.add(movie);
			    }	
			}

		} catch (Exception ignored) {
		}
	}

	private void loadMostViewed() {
		try {
			
			// Reads one fixed listing, which type does not affect.
			Document doc = Jsoup.connect(AppConfig.avnUrl + "/danh-sach/xem-nhieu-nhat").get();
			Elements items = doc.select("#content .widget-post");
		    for (Element item : items) {

				Movie movie = new Movie();
			    
			    Element a = item.select("a").first();
		        if (a != null) {
		        	movie.setThumbnail(a.attr("href"));
			        Element img = a.getElementsByTag("img").first();
			        if (img != null) {
			        	movie.setDescription(img.attr("src"));
			        }
			        
		        	Element s = a.select("span.status").first();
		        	if (s != null) {
			        	movie.setGenre(s.text());
			        }
		        }
		        
		        Element h2 = item.select("div.tenphim-hinhanh a h2").first();
		        if (h2 != null) {
		        	movie.setOriginalTitle(h2.text());
		        }
		        
		        movie.setSource(VideoSource.AVN);
		        loaded.add(movie);
		    }	
			
		} catch (Exception ignored) {
		}
	}
	
	private void loadRanking() {
		try {

			// Items are published one by one as they are parsed, so the shown list fills in page
			// order before the shuffles.
			Document doc = Jsoup.connect(AppConfig.avsUrl + "/bang-xep-hang/" + type +".html").get(); 
			Elements items = doc.select(".TpRwCont ul.bxh-movie-phimletv li.group");
		    for (Element item : items) {

				Movie movie = new Movie();
			    
			    Element a = item.select(".e-item a").first();
		        if (a != null) {
		        	movie.setThumbnail(a.attr("href"));
			        Element img = a.getElementsByTag("img").first();
			        if (img != null) {
			        	movie.setDescription(img.attr("src"));
			        }
		        }
		        
		        Element info = item.select(".e-item .txt-info").first();
		        if (info != null) {
		        	// The info text goes into year, and the title link's text into the original
		        	// title.
		        	movie.setYear(info.text());
		        }
		        
		        Element title = item.select(".e-item .title-item a").first();
		        if (title != null) {
		        	movie.setOriginalTitle(title.text());
		        }
		        
		        movie.setSource(VideoSource.AVS);
		        addLoaded(movie);
		        publishProgress();
		    }	

		} catch (Exception ignored) {
		}
	}
}
