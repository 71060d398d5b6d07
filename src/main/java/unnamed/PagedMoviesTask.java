/*
 * Builds one page of a movie list by scraping several web sources in turn on a worker thread. Each
 * source is parsed with Jsoup CSS selectors into Movie objects tagged with that source. The page
 * number and the single flag go into the source URLs, and a configured start page picks which five
 * sources run and in what order. Every parsed item is appended to a worker-side list and
 * republished as a copy, which onProgressUpdate copies into the caller's list; onPostExecute then
 * replaces the caller's list with the final collection. Each loader swallows its own errors, so
 * one failing source does not stop the others.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PagedMoviesTask extends AsyncTask<String, Void, Boolean> {

	private Context context;
	private LoadCallback listener;
	private ArrayList<Movie> items;
	/**
	 * page is inserted into each paged URL and decides whether earlier results are kept. single
	 * equal to 1 switches the loaders that check it to their alternate path.
	 */
	private int page, single;
	private ArrayList<Movie> loaded;
	/**
	 * Latest copy of loaded, replaced after each add. onProgressUpdate reads only this copy on the
	 * UI thread.
	 */
	private volatile ArrayList<Movie> snapshot;
	
	public PagedMoviesTask(Context context, ArrayList<Movie> items, LoadCallback listener, int page, int single) {
		this.context = context;
		this.items = items;
		this.listener = listener;
		this.page = page;
		this.single = single;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Starting from the shown items lets pages after the first append to what is already
		// listed.
		loaded = new ArrayList<>(items);
		listener.onLoadStart();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		
		// Page 0 or 1 starts a fresh list. For page 2 and up, the items copied in onPreExecute
		// stay and new ones are appended after them.
		if (page < 2) {
			loaded.clear();
		}
		
		AppUtils.warmUp(context);
		
		// the configured order decides which source is loaded first
		switch (SiteConfig.startPage) {
		case 1:
			loadMovieSeries();
			if (page < 2) {
				// On a first page, only the first source's items are shuffled here, before the
				// others are appended; everything is shuffled again at the end. The reorder
				// reaches progress updates only after the next add makes a new copy.
				Collections.shuffle(loaded);
			}
			loadAnimeLatest();
			loadWidgetPosts();
			loadAnimePage();
			loadAnimeTray();
			break;
		case 2:
			loadWidgetPosts();
			if (page < 2) {
				Collections.shuffle(loaded);
			}
			loadMovieSeries();
			loadAnimePage();
			loadAnimeLatest();
			loadAnimeTray();
			break;
		case 3:
			loadAnimeLatest();
			if (page < 2) {
				Collections.shuffle(loaded);
			}
			loadWidgetPosts();
			loadAnimeTray();
			loadMovieSeries();
			loadAnimePage();
			break;
		case 4:
			loadAnimePage();
			if (page < 2) {
				Collections.shuffle(loaded);
			}
			loadMovieSeries();
			loadWidgetPosts();
			loadAnimeLatest();
			loadAnimeTray();
			break;
		// Any value other than 1 to 4 uses a separate set of sources, three of which no numbered
		// case calls.
		default:
			loadAnimeTray();
			if (page < 2) {
				Collections.shuffle(loaded);
			}
			loadAnimeLatest();
			loadAnimeMoi();
			loadTopHd();
			loadAh69();
			break;
		}
		
		// For pages past the first no shuffle runs, so new items follow, in source order, after
		// the earlier pages.
		if (page < 2) {
			Collections.shuffle(loaded);
		}
		
		// Always true, since the loaders report no failure.
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Replaces the progress copies with the final list, which on a first page has also been
		// reshuffled.
		items.clear();
		items.addAll(loaded);
		listener.onLoadFinished();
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
	
	private void addLoaded(Movie movie) {
		loaded.add(movie);
		// For a fresh list, 40 adds make 40 copies of sizes 1 to 40. The UI thread only ever sees
		// one whole copy at a time.
		snapshot = new ArrayList<>(loaded);
	}
	
	private void loadMovieSeries() {
		try {
			
			// The page number is appended as a query parameter. single == 1 picks the other path;
			// any other value keeps this one.
			String url = AppConfig.ahUrl + "/phim-bo?page=" + page;
			if (single == 1) {
				url = AppConfig.ahUrl + "/phim-le?page=" + page;
			}
			
			// Only this loader sends the configured request headers.
			Document doc = Jsoup.connect(url).headers(SiteConfig.requestHeaders).get();
			Elements items = doc.select("#ah-container .ah-col-film");

			if (items != null && items.size() > 0) {
				for (Element item : items) {

			    	Movie movie = new Movie();
			    	
			        // The last link in each block is used. Blocks without a link are skipped and
			        // not added.
			        Element a = item.getElementsByTag("a").last();
			        if (a != null) {
			        	// The link's href is stored with setThumbnail and the image src with
			        	// setDescription, the same mapping every loader in this class uses.
			        	movie.setThumbnail(a.attr("href"));
			        	Element img = a.getElementsByTag("img").last();
			        	if (img != null) {
				        	movie.setDescription(img.attr("src"));
				        }
			        	
			        	Element s = item.select(".number-ep-film").first();
			        	if (s != null) {
				        	movie.setGenre(s.text());
				        }

			        	Element h2 = item.select(".name-film").first();
				        if (h2 != null) {
				        	movie.setOriginalTitle(h2.text());
				        }

				    	movie.setSource(VideoSource.AH);
				        addLoaded(movie);
				    	publishProgress();
			        }
			    }
			}
		
		} catch (Exception ignored) {
		}
	}
	
	private void loadAnimePage() {
		try {
			
			String url = AppConfig.atvnUrl + "nhom/anime.html?page=" + page;
			if (single == 1) {
				url = AppConfig.atvnUrl + "danh-sach/movies.html?page=" + page;
			}

			Document doc = Jsoup.connect(url).get(); 
			
			Elements items = doc.select("div.film-list div.film_item");
			if (items != null && items.size() > 0) {
			    for (Element item : items) {

			    	Movie movie = new Movie();
				    
				    // Unlike loadMovieSeries, an item without a link is still added, with only the
				    // fields whose elements were found.
				    Element a = item.selectFirst("a");
			        if (a != null) {
			        	movie.setThumbnail(a.attr("href"));
				        Element img = a.selectFirst("img");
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
				        movie.setStatus(year.text());
			        }
			        
			        Element h3 = item.selectFirst("div.noidung h3.tooltip_title");
			        if (h3 != null) {
			        	movie.setOriginalTitle(h3.text());
			        }
			        
			        Element content = item.selectFirst("div.noidung div.tooltip_content");
			        if (content != null) {
			        	// The tooltip text goes into year, while the year span above goes into
			        	// status.
			        	movie.setYear(content.text());
			        }
			        
			        movie.setSource(VideoSource.ATVN);
			        addLoaded(movie);
			        publishProgress();
			    }	
			}
			
		} catch (Exception ignored) {
		}
	}
	
	private void loadWidgetPosts() {
		try {
			
			String url = AppConfig.avnUrl + "/danh-sach/phim-bo/trang-" + page + ".html";
			if (single == 1) {
				url = AppConfig.avnUrl + "/danh-sach/phim-le/trang-" + page + ".html";
			}

			Document doc = Jsoup.connect(url).get();
			Elements films = doc.select("#content .widget-post");

			if (films != null && films.size() > 0) {
				for (Element film : films) {

			    	Movie movie = new Movie();
					
					// Items without a link are still added. Image and status are read only from
					// inside the first link.
					Element a = film.select("a").first();
					if (a != null) {
						movie.setThumbnail(a.attr("href"));
						Element img = a.getElementsByTag("img").first();
						if (img != null)
							movie.setDescription(img.attr("src"));
						Element s = a.select("span.status").first();
						if (s != null)
							movie.setGenre(s.text());
					}

					Element h2 = film.select("div.tenphim-hinhanh a h2").first();
					if (h2 != null) {
						movie.setOriginalTitle(h2.text());
					}
					
					movie.setSource(VideoSource.AVN);		
					addLoaded(movie);
			    	publishProgress();
				}
			}
			
		} catch (Exception ignored) {
		}
	}
	
	private void loadAnimeTray() {
		try {
			
			// This source ignores page and single and always reads the same listing.
			Document doc = Jsoup.connect(AppConfig.avgUrl + "/anime").get();
			Elements films = doc.select("section.tray .tray-item");

			if (films != null && films.size() > 0) {
				for (Element film : films) {

					Movie movie = new Movie();
					Element a = film.select("a").first();
					if (a != null) {
						String href = a.attr("href");
						// Any href not starting with "http" is treated as relative and prefixed
						// with the base URL, e.g. "/a/1" becomes base + "/a/1".
						if (!href.startsWith("http")) {
							href = AppConfig.avgUrl + href;
						}
						movie.setThumbnail(href);
						Element img = a.select("img").first();
						if (img != null) {
							movie.setDescription(img.attr("src"));
							// When present, data-src wins over src.
							if (img.hasAttr("data-src"))
								movie.setDescription(img.attr("data-src"));
						}
						Element title = a.select(".tray-item-description .tray-item-title").first();
						if (title != null) {
							movie.setOriginalTitle(title.text());
						}
						Element update = a.select(".tray-film-update").first();
						if (update != null) {
							String up = update.text();
							// The check and the replacements ignore case. "12 Tập" becomes
							// "12 /??", and "5/12 tập" and "5/12 Tập" become "5/12 ".
							if (up.toLowerCase().contains("tập")) {
								if (!up.contains("/")) {
									up = up.replaceAll("(?iu)tập", "") + "/??";
								} else {
									up = up.replaceAll("(?iu)tập", "");
								}
							}
							movie.setGenre(up);
						}
					}

					movie.setSource(VideoSource.AVG);		
					addLoaded(movie);
			    	publishProgress();
			    }
			} 
		
		} catch (Exception ignored) {}
	}
	
	private void loadAnimeLatest() {
		try {
			
			String url = AppConfig.avsUrl + "danh-sach/anime-bo/latest/all/all/all/trang-" + page +  ".html";
			if (single == 1) {
				url = AppConfig.avsUrl + "danh-sach/anime-le/latest/all/all/all/trang-" + page +  ".html";
			}

			Document doc = Jsoup.connect(url).get();
			Elements films = doc.select(".TpRwCont ul.MovieList li.TPostMv");

			if (films != null && films.size() > 0) {
				for (Element film : films) {

					Movie movie = new Movie();
					Element a = film.select("a").first();
					if (a != null) {
						movie.setThumbnail(a.attr("href"));
						Element img = a.getElementsByTag("img").first();
						if (img != null)
							movie.setDescription(img.attr("src"));
						Element s = a.select("span.mli-eps").first();
						if (s != null) {
							String sp = s.text();
							// Example: "Tập 12" becomes " 12" and then " 12/??", while "12/24 END"
							// keeps its slash and becomes "12/24 ". Unlike the tray loader, these
							// checks are case-sensitive.
							if (sp.contains("Tập")) {
								sp = sp.replace("Tập", "");
							}
							if (sp.contains("END")) {
								sp = sp.replace("END", "");
							}
							if (!sp.contains("/")) {
								sp = sp + "/??";
							}
							movie.setGenre(sp);
						}

						Element h2 = a.select("h2.Title").first();
						if (h2 != null) {
							movie.setOriginalTitle(h2.text());
						}
					}

					movie.setSource(VideoSource.AVS);		
					addLoaded(movie);
			    	publishProgress();
				}
			}

		} catch (Exception ignored) {
		}
	}
	
	private void loadAnimeMoi() {
		try {
			
			// This source has no single variant; only page changes the URL.
			String url = AppConfig.ahiaUrl + "anime-moi/page/" + page + "/";

			Document doc = Jsoup.connect(url).get();
			Elements films = doc.select("#content .loop-content .nag .item");

			if (films != null && films.size() > 0) {
				for (Element film : films) {

					Movie movie = new Movie();

					Element a = film.selectFirst(".thumb a.clip-link");
					if (a != null) {
						movie.setThumbnail(a.attr("href"));
						Element img = a.selectFirst("img");
						if (img != null)
							movie.setDescription(img.attr("src"));
					}

					Element h3 = film.selectFirst("div.data .entry-title");
					if (h3 != null)
						movie.setOriginalTitle(h3.text());

					Element s = film.selectFirst("div.data .thoiluong");
					if (s != null) {
						String sp = s.text();
						// Same clean-up as loadAnimeLatest, except that "END" is left in place.
						if (sp.contains("Tập")) {
							sp = sp.replace("Tập", "");
						}
						if (!sp.contains("/")) {
							sp = sp + "/??";
						}
						movie.setGenre(sp);
					}

					movie.setSource(VideoSource.AHiA);
					addLoaded(movie);
			    	publishProgress();
				}
			}

		} catch (Exception ignored) {
		}
	}
	
	private void loadTopHd() {
		try {
			
			// Same selectors and parsing as loadAnimeLatest, only with another base URL and source
			// tag.
			String url = AppConfig.tophdUrl + "danh-sach/phim-bo/trang-" + page + ".html";
			if (single == 1) {
				url = AppConfig.tophdUrl + "danh-sach/phim-le/trang-" + page + ".html";
			}
			
			Document doc = Jsoup.connect(url).get();
			Elements films = doc.select(".TpRwCont ul.MovieList li.TPostMv");

			if (films != null && films.size() > 0) {
				for (Element film : films) {

					Movie movie = new Movie();
					Element a = film.select("a").first();
					if (a != null) {
						movie.setThumbnail(a.attr("href"));
						Element img = a.getElementsByTag("img").first();
						if (img != null)
							movie.setDescription(img.attr("src"));
						Element s = a.select("span.mli-eps").first();
						if (s != null) {
							String sp = s.text();
							if (sp.contains("Tập")) {
								sp = sp.replace("Tập", "");
							}
							if (sp.contains("END")) {
								sp = sp.replace("END", "");
							}
							if (!sp.contains("/")) {
								sp = sp + "/??";
							}
							movie.setGenre(sp);
						}

						Element h2 = a.select("h2.Title").first();
						if (h2 != null) {
							movie.setOriginalTitle(h2.text());
						}
					}

					movie.setSource(VideoSource.TOPHD);		
					addLoaded(movie);
			    	publishProgress();
				}
			}
		
		} catch (Exception ignored) {
		}
	}
	
	private void loadAh69() {
		try {
			
			// Builds its URL from the same base as loadTopHd but on a different path, and parses a
			// different layout.
			String url = AppConfig.tophdUrl + "phim-bo/trang-" + page + ".html";
			if (single == 1) {
				url = AppConfig.tophdUrl + "phim-le/trang-" + page + ".html";
			}
			
			Document doc = Jsoup.connect(url).get();
			Elements films = doc.select("#content .post .widget-post");

			if (films != null && films.size() > 0) {
				for (Element film : films) {

					Movie movie = new Movie();
					Element a = film.select("a").first();
					if (a != null) {
						movie.setThumbnail(a.attr("href"));
						Element img = a.select("img").first();
						if (img != null) {
							String src = img.attr("src");
							// When present, data-original replaces src as the image address.
							if (img.hasAttr("data-original")) {
								src = img.attr("data-original");
							}
							movie.setDescription(src);
						}
						// Status is looked up in the whole item, not just inside the link, though
						// it is only stored when a link exists.
						Element s = film.select("span.status").first();
						if (s != null)
							movie.setGenre(s.text());
					}

					Element h2 = film.select(".tenphim_hinhanh h2").first();
					if (h2 != null) {
						movie.setOriginalTitle(h2.text());
					}

					movie.setSource(VideoSource.AH69);
					addLoaded(movie);
					publishProgress();
				}
			}
		
		} catch (Exception ignored) {
		}
	}
}
