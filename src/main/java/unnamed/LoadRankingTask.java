/*
 * Builds a ranking list from three sources on a background thread: a daily ranking page, a weekly
 * ranking fetched through a token-carrying POST, and a most-watched page. Every loader appends to
 * loaded, and onPostExecute copies the shuffled result into the caller's list in one step, so the
 * caller never sees a partial list. Each loader catches its own Exceptions, so one failing source
 * leaves the items of the others in place.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LoadRankingTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private ArrayList<Movie> movies;
    private ListCallback listener;
    // Filled off the UI thread, then copied into the caller's list in onPostExecute.
    private final ArrayList<Movie> loaded = new ArrayList<>();

    public LoadRankingTask(Context context, ArrayList<Movie> movies, ListCallback listener) {
        this.context = context;
        this.movies = movies;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the main thread before any fetch starts.
        listener.onRankingStart();
    }

    @Override
    protected Void doInBackground(Void... params) {
        loaded.clear();

        // daily ranking
        loadDailyRanking();

        // Shuffles only the daily items; the final shuffle after the other two loaders mixes all
        // sources, so the caller's list shows them interleaved.
        Collections.shuffle(loaded);

        // weekly ranking
        loadWeeklyRanking();

        // most watched movies
        loadMostWatched();

        Collections.shuffle(loaded);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Clears and refills instead of reassigning, so the caller's reference stays valid; if
        // every source failed the list ends up empty.
        movies.clear();
        movies.addAll(loaded);
        listener.onRankingLoaded();
    }

    /**
     * Looks up the link and the title separately, so an entry missing one still gets the other,
     * and every matched entry is added even when both are missing, with those fields left unset.
     */
    private void loadDailyRanking() {
        try {
            String url = AppConfig.avsDomain + "/bang-xep-hang/day.html";
            Document doc = Jsoup.connect(url).get();
            Elements listMovies = doc.select(".TpRwCont ul.bxh-movie-phimletv li.group");
            for (Element info : listMovies) {
                Movie movie = new Movie();
                Element a = info.select(".e-item a").first();
                if (a != null) {
                    movie.setThumbnail(a.attr("href"));
                    Element img = a.getElementsByTag("img").first();
                    if (img != null) {
                        movie.setDescription(img.attr("src"));
                    }
                }
                Element tieu_de = info.select(".e-item .txt-info").first();
                if (tieu_de != null) {
                    movie.setYear(tieu_de.text());
                }
                Element title = info.select(".e-item .title-item a").first();
                if (title != null) {
                    movie.setOriginalTitle(title.text());
                }
                movie.setSource(VideoSource.AVS);
                loaded.add(movie);
                publishProgress();
            }
        } catch(Exception e) {            
        }
    }

    /**
     * Fetches in two steps: a GET of the ranking page to read its csrf-token meta tag, then a POST
     * to the AJAX URL carrying that token and the WebView cookies stored for the page URL. An
     * empty page, a missing meta tag or an empty response each end the method with nothing added.
     */
    private void loadWeeklyRanking() {
        try {
            String url = AppConfig.atvnRankingPageUrl;
            String ajaxUrl = AppConfig.atvnRankingAjaxUrl;
            String content = HttpHelper.getInstance().getFromServer(url, null);
            if(!AppUtils.isNullOrEmpty(content)) {
                Document doc = Jsoup.parse(content);
                // The ^= selector matches any meta whose name starts with csrf-token, and only the
                // first match is used.
                Element data = doc.select("meta[name^=\"csrf-token\"]").first();
                if(data != null) {
                    String token = data.attr("content");
                    HashMap<String, String> header = new HashMap<>();
                    header.put("Cookie", CookieManager.getInstance().getCookie(url));
                    header.put("X-CSRF-TOKEN", token);
                    HashMap<String, String> params = new HashMap<>();
                    // Asks for the first page of the weekly list only, so later pages are never
                    // loaded.
                    params.put("type", "week");
                    params.put("page", "1");
                    String res = HttpHelper.getInstance().postWithParams(ajaxUrl, header, params);
                    if(!AppUtils.isNullOrEmpty(res)) {
                        doc = Jsoup.parse(res);
                        if(doc != null) {
                            Elements listMovies = doc.select("ul.rank-film-list li.item");
                            for (Element info : listMovies) {
                                Movie movie = new Movie();
                                Element a = info.getElementsByTag("a").first();
                                if(a != null) {
                                    movie.setThumbnail(a.attr("href"));
                                    Element img = a.getElementsByTag("img").first();
                                    if (img != null) {
                                        movie.setDescription(img.attr("src"));
                                    }
                                    Element title = a.getElementsByTag("h3").first();
                                    if(title != null) {
                                        movie.setOriginalTitle(title.text());
                                    }
                                }
                                Element time = info.select("div.time").first();
                                if (time != null) {
                                    String timeText = time.text();
                                    if(timeText != null) {
                                        // Keeps the text after the first colon, leading space
                                        // included, so "Label: 24" gives " 24"; with no colon,
                                        // indexOf returns -1, the +1 makes the start 0 and the
                                        // whole text is kept.
                                        movie.setGenre(timeText.substring(timeText.indexOf(":") + 1));
                                    }
                                }
                                Element year = info.select("div.film_deatail").first();
                                if (year != null) {
                                    String yearText = year.text();
                                    if(yearText != null) {
                                        movie.setYear(yearText.substring(yearText.indexOf(":") + 1));
                                    }
                                }

                                movie.setSource(VideoSource.ATVN);
                                // No publishProgress here, so these entries only reach the caller
                                // through onPostExecute.
                                loaded.add(movie);
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
        }
    }

    /**
     * Parses entries the same way as LoadHomeTask.loadMostViewed but on a different list path; the
     * title is read from the entry, so an entry without a link is still added with its title.
     */
    private void loadMostWatched() {
        try {
            String url = AppConfig.avnDomain + "/danh-sach/xem-nhieu-nhat";
            Document doc = Jsoup.connect(url).get();
            Elements listMovies = doc.select("#content .widget-post");
            for (Element info : listMovies) {
                Movie movie = new Movie();
                Element a = info.select("a").first();
                if(a != null) {
                    movie.setThumbnail(a.attr("href"));
                    Element img = a.getElementsByTag("img").first();
                    if (img != null) {
                        movie.setDescription(img.attr("src"));
                    }
                    Element eps = a.select("span.status").first();
                    if (eps != null) {
                        movie.setGenre(eps.text());
                    }
                }
                Element title = info.select("div.tenphim-hinhanh a h2").first();
                if (title != null) {
                    movie.setOriginalTitle(title.text());
                }
                movie.setSource(VideoSource.AVN);
                loaded.add(movie);
            }
        } catch (Exception e) {
        }
    }
}
