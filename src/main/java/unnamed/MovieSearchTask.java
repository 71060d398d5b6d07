/*
 * Runs a keyword search across many movie sites on an AsyncTask worker and turns each result card
 * or API entry into a Movie tagged with a VideoSource. onPreExecute seeds the working list and
 * signals the callback, then doInBackground calls the site methods one after another in an order
 * picked by SiteConfig.startPage. Each method appends to the working list and publishes a fresh
 * copy through the volatile snapshot, and every onProgressUpdate copies that snapshot into the
 * caller's list. Failures stay inside each site method, so later sites still run, and
 * onPostExecute copies the final list across.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Searches several sites for one keyword on a background thread and gathers every match in its
 * own list, which is copied into the caller's list on the UI thread. Items appear in the order the
 * sites are searched, and each site's items keep its page order.
 */
public class MovieSearchTask extends AsyncTask<String, Void, Boolean> {

    private Context context;
    /**
     * Called only on the UI thread: onComplete once before any site is contacted, onFailure after
     * each published update, and onCancel once at the end. None of these calls checks for null, so
     * a callback must always be given.
     */
    private StatusCallback callback;
    /**
     * The caller's list is written only in the UI-thread steps and is never touched from
     * doInBackground.
     */
    private ArrayList<Movie> results;
    /**
     * Working list, filled on the worker thread by the site methods and read again on the UI
     * thread in onPostExecute.
     */
    private ArrayList<Movie> loaded;
    /**
     * Replaced as a whole after each addition, so the UI thread reads a finished list while the
     * worker keeps appending to loaded; null until the first item of the run.
     */
    private volatile ArrayList<Movie> snapshot;
    private int sourceIndex;

    /**
     * The results list is not replaced; this task clears and refills the caller's instance on the UI
     * thread.
     */
    public MovieSearchTask(Context context, ArrayList<Movie> results, StatusCallback callback, int sourceIndex) {
        this.context = context;
        this.results = results;
        this.callback = callback;
        this.sourceIndex = sourceIndex;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Makes loaded a separate list from the caller's. doInBackground clears it, so these
        // copied items don't survive into the results.
        loaded = new ArrayList<>(results);
        // This runs before the worker starts, so the callback fires before any network request.
        callback.onComplete();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Clearing first means a reused list never mixes in matches from an earlier keyword. The
        // caller's list keeps its old items until the first site adds an item, or until the end if
        // none does.
        loaded.clear();
        // The configured value decides which sites are searched first
        switch (SiteConfig.startPage){
            // Cases 1 to 4 run the same eight searches in different orders, and each site's items
            // land in loaded in call order.
            case 1:
                // Only params[0] is read, so execute needs at least one argument, and any further
                // ones are ignored.
                searchAh(params[0]);
                searchWidgetPosts(params[0]);
                searchMovieList(params[0]);
                searchFilmList(params[0]);
                searchLoopContent(params[0]);
                searchMovieListHtml(params[0]);
                searchPostWidgets(params[0]);
                searchJsonApi(params[0]);
                break;
            case 2:
                searchFilmList(params[0]);
                searchWidgetPosts(params[0]);
                searchAh(params[0]);
                searchMovieList(params[0]);
                searchLoopContent(params[0]);
                searchMovieListHtml(params[0]);
                searchPostWidgets(params[0]);
                searchJsonApi(params[0]);
                break;
            case 3:
                searchMovieList(params[0]);
                searchWidgetPosts(params[0]);
                searchLoopContent(params[0]);
                searchMovieListHtml(params[0]);
                searchPostWidgets(params[0]);
                searchJsonApi(params[0]);
                searchAh(params[0]);
                searchFilmList(params[0]);
                break;
            case 4:
                searchWidgetPosts(params[0]);
                searchAh(params[0]);
                searchFilmList(params[0]);
                searchMovieList(params[0]);
                searchLoopContent(params[0]);
                searchMovieListHtml(params[0]);
                searchPostWidgets(params[0]);
                searchJsonApi(params[0]);
                break;
            // Any other value drops searchAh, searchWidgetPosts and searchFilmList, adds
            // searchArticles, searchListMovie and searchContenedor, and starts with the JSON API.
            default:
                searchJsonApi(params[0]);
                searchMovieList(params[0]);
                searchLoopContent(params[0]);
                searchMovieListHtml(params[0]);
                searchPostWidgets(params[0]);
                searchArticles(params[0]);
                searchListMovie(params[0]);
                searchContenedor(params[0]);
                break;
        }

        // Always true, because each site method catches its own exceptions, so no failed site
        // reaches this point.
        return true;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        // The field is read once to get a stable reference. Updates are handled later on the UI
        // thread, so this copy may already hold items published after the one that queued the
        // update.
        ArrayList<Movie> latest = snapshot;
        if (latest != null) {
            results.clear();
            results.addAll(latest);
        }
        // Runs once per publishProgress call, which is once per scraped card or once per API
        // batch.
        callback.onFailure();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // The final copy comes from loaded, which holds the same items as the last snapshot once
        // the worker has finished.
        results.clear();
        results.addAll(loaded);
        // Last callback of the run, made after the caller's list holds every match.
        callback.onCancel();
    }

    private void addLoaded(Movie movie) {
        loaded.add(movie);
        // Each addition copies the whole list, so n items copy about n²/2 elements; three items
        // copy 1 + 2 + 3 = 6.
        snapshot = new ArrayList<>(loaded);
    }

    private void searchAh(String keyword) {
        // Any exception, such as a failed connection or a timeout, silently ends this site's
        // search. Cards added before it stay in loaded, and the next site in the switch still
        // runs.
        try {
            // The keyword is URL-encoded in the query, so spaces become '+', and only this
            // scraper sends SiteConfig.requestHeaders.
            Document document = Jsoup.connect(AppConfig.ahBaseUrl + "/tim-kiem?q=" + URLEncoder.encode(keyword, "UTF-8")).headers(SiteConfig.requestHeaders).get();
            Elements elements = document.select("#ah-container .ah-col-film");

            for (Element element : elements) {
                Movie movie = new Movie();

                // Takes the last anchor in the card and, below, its last image, rather than the
                // first ones.
                Element a = element.getElementsByTag("a").last();
                // The only site method that skips a card with no link: the status and title
                // lookups and the add sit inside this branch.
                if (a != null) {
                    // The href is stored with setThumbnail and the image address with
                    // setDescription, the same mapping the other site methods use.
                    movie.setThumbnail(a.attr("href"));

                    Element img = a.getElementsByTag("img").last();
                    if (img != null) {
                        movie.setDescription(img.attr("src"));
                    }

                    Element status = element.select(".number-ep-film").first();
                    if (status != null) {
                        movie.setGenre(status.text());
                    }

                    Element title = element.select(".name-film").first();
                    if (title != null) {
                        movie.setOriginalTitle(title.text());
                    }

                    movie.setSource(VideoSource.AH);
                    addLoaded(movie);
                    // One progress update per card, so the UI refreshes as each item arrives.
                    publishProgress();
                }
            }
        } catch (Exception e) {
        }
    }

    private void searchArticles(String keyword) {
        try {
            // Spaces become '-' and nothing else is encoded; "one piece" gives
            // "/tim-kiem/one-piece.html".
            String url = AppConfig.abtBaseUrl + "/tim-kiem/" + keyword.replaceAll(" ", "-") + ".html";
            Document document = Jsoup.connect(url).get();
            Elements elements = document.select("#main .article-col");

            for (Element element : elements) {
                Movie movie = new Movie();

                Element a = element.selectFirst(".featured-image a");
                if (a != null) {
                    movie.setThumbnail(a.attr("href"));
                    // The title comes from the link's title attribute, not from its text.
                    movie.setOriginalTitle(a.attr("title"));

                    Element img = a.getElementsByTag("img").first();
                    if (img != null) {
                        // The image path is resolved against the search page address.
                        movie.setDescription(img.absUrl("src"));
                    }
                }

                Element status = element.selectFirst(".featured-image span.icon-chapter");
                if (status != null) {
                    movie.setGenre(status.text());
                }

                // The card is added even when no link matched, leaving only the source and perhaps
                // the genre set.
                movie.setSource(VideoSource.ABT);
                addLoaded(movie);
                publishProgress();
            }
        } catch (Exception e) {
        }
    }

    private void searchListMovie(String keyword) {
        try {
            // "spider man" gives "/search/spider-man/", with a trailing slash and no other
            // encoding.
            String url = AppConfig.avnnBaseUrl + "/search/" + keyword.replaceAll(" ", "-") + "/";
            Document document = Jsoup.connect(url).get();
            Elements elements = document.select("#main .list_movie ul li");

            for (Element element : elements) {
                Movie movie = new Movie();

                Element img = element.select(".thumb img").first();
                if (img != null) {
                    // Reads data-original, not src, from the thumbnail image.
                    movie.setDescription(img.attr("data-original"));
                }

                Element a = element.select(".title a").first();
                if (a != null) {
                    // The root-relative link is appended to the site's base URL.
                    movie.setThumbnail(AppConfig.avnnBaseUrl + a.attr("href"));

                    Element title = element.select(".title a span").first();
                    if (title != null) {
                        movie.setOriginalTitle(title.text());
                    }
                }

                Element status = element.select(".information .episodes").first();
                if (status != null) {
                    movie.setGenre(status.text());
                }

                Element year = element.select(".information .year").first();
                if (year != null) {
                    // The year text is stored through setStatus.
                    movie.setStatus(year.text());
                }

                movie.setSource(VideoSource.AVNN);
                addLoaded(movie);
                publishProgress();
            }
        } catch (Exception e) {
        }
    }

    private void searchWidgetPosts(String keyword) {
        try {
            // Spaces become '+' by hand and other characters are sent as typed; "a b" gives
            // "/tim-kiem/a+b.html".
            Document document = Jsoup.connect(AppConfig.avnBaseUrl + "/tim-kiem/" + keyword.replaceAll(" ", "+") + ".html").get();
            Elements elements = document.select("#content .widget-post");

            for (Element element : elements) {
                Movie movie = new Movie();

                Element a = element.selectFirst("a");
                if (a != null) {
                    movie.setThumbnail(a.attr("href"));

                    Element img = a.getElementsByTag("img").first();
                    if (img != null) {
                        movie.setDescription(img.attr("src"));
                    }

                    // The status badge is looked up inside the link, so it is read only when a
                    // link exists.
                    Element status = a.selectFirst("span.status");
                    if (status != null) {
                        movie.setGenre(status.text());
                    }
                }

                // The title is read from the card itself, so it is set even when the link is
                // missing.
                Element title = element.selectFirst("div.tenphim-hinhanh a h2");
                if (title != null) {
                    movie.setOriginalTitle(title.text());
                }

                movie.setSource(VideoSource.AVN);
                addLoaded(movie);
                publishProgress();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reached only as the fallback from searchJsonApi and never directly from the switch.
     */
    private void searchTrayItems(String keyword) {
        try {
            // The keyword is appended unchanged, with no encoding or space replacement.
            Document document = Jsoup.connect(AppConfig.avgBaseUrl + "/tim-kiem/" + keyword).get();
            Elements elements = document.select("section.tray .tray-item");

            for (Element element : elements) {
                Movie movie = new Movie();

                Element a = element.select("a").first();
                if (a != null) {
                    String thumb = a.attr("href");
                    // "https" links also pass this check. A path such as "/phim/x" becomes
                    // AppConfig.avgUrl + "/phim/x".
                    if (!thumb.startsWith("http")) {
                        thumb = AppConfig.avgUrl + thumb;
                    }
                    movie.setThumbnail(thumb);

                    Element img = a.select("img").first();
                    if (img != null) {
                        movie.setDescription(img.attr("src"));

                        // When data-src is present it replaces src, even if its value is empty.
                        if (img.hasAttr("data-src")) {
                            movie.setDescription(img.attr("data-src"));
                        }
                    }

                    Element title = a.select(".tray-item-description .tray-item-title").first();
                    if (title != null) {
                        movie.setOriginalTitle(title.text());
                    }

                    Element heading = a.select(".tray-film-update").first();
                    if (heading != null) {
                        String episode = heading.text();

                        // The check and the replacements ignore case. Without a '/', "Tập 5"
                        // becomes " 5/??". With one, "tập 3/12" becomes " 3/12".
                        if (episode.toLowerCase().contains("tập")) {
                            if (!episode.contains("/")) {
                                episode = episode.replaceAll("(?iu)tập", "") + "/??";
                            } else {
                                episode = episode.replaceAll("(?iu)tập", "");
                            }
                        }

                        movie.setGenre(episode);
                    }
                }

                // Tagged AVG like the JSON path, so the caller sees the same source whichever path
                // ran.
                movie.setSource(VideoSource.AVG);
                addLoaded(movie);
                publishProgress();
            }
        } catch (Exception e) {
        }
    }

    // Falls back to scraping the search page when the API gives no usable data
    private void searchJsonApi(String keyword) {
        try {
            // The keyword is URL-encoded, and the result count is capped by
            // SiteConfig.pageSize.
            String url = AppConfig.avgSearchApiUrl + URLEncoder.encode(keyword, "UTF-8") + "&limit=" + SiteConfig.pageSize;
            // A null or empty response skips parsing and goes straight to scraping.
            String response = HttpHelper.getInstance().getWithParams(url, SiteConfig.jsonHeaders, null);

            if (!AppUtils.isNullOrEmpty(response)) {
                JSONObject jsonObject = new JSONObject(response);

                // A missing "data" key or an empty array also falls back to scraping the search
                // page.
                if (jsonObject.has("data")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                    if (jsonArray.length() > 0) {
                        // Entries go into a local list first, so a parse failure partway through
                        // adds nothing from the API to loaded.
                        ArrayList<Movie> found = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);

                            Movie movie = new Movie();
                            // The mapping is id to title, description to year, thumbnail to
                            // description and time to genre.
                            movie.setTitle(object.getString("id"));
                            movie.setOriginalTitle(object.getString("name"));
                            movie.setYear(object.getString("description"));
                            movie.setDescription(object.getString("thumbnail"));
                            movie.setGenre(object.getString("time"));
                            // A slug "x" gives AppConfig.avgUrl + "/x".
                            movie.setThumbnail(AppConfig.avgUrl + "/" + object.getString("slug"));

                            movie.setSource(VideoSource.AVG);
                            found.add(movie);
                        }
                        // The whole batch is appended and published once, unlike the scrapers,
                        // which publish per card.
                        loaded.addAll(found);
                        snapshot = new ArrayList<>(loaded);
                        publishProgress();
                    } else {
                        searchTrayItems(keyword);
                    }
                } else {
                    searchTrayItems(keyword);
                }
            } else {
                searchTrayItems(keyword);
            }
        } catch (Exception e) {
            // getString throws when an entry lacks a field. Entries parsed before that one are
            // discarded, and the scraped items are used instead.
            searchTrayItems(keyword);
        }
    }

    private void searchContenedor(String keyword) {
        try {
            // URLEncoder turns spaces into '+' and escapes the other reserved characters.
            Document document = Jsoup.connect(AppConfig.a4uBaseUrl + "/?s=" + URLEncoder.encode(keyword, "UTF-8")).get();
            Elements elements = document.select("#contenedor .contenido .box .box_item .peliculas .items .item");

            for (Element element : elements) {
                Movie movie = new Movie();

                Element a = element.selectFirst("a");
                if (a != null) {
                    movie.setThumbnail(a.attr("href"));

                    Element img = a.getElementsByTag("img").first();
                    if (img != null) {
                        movie.setDescription(img.attr("src"));
                    }

                    Element year = a.selectFirst(".fixyear");
                    if (year != null) {
                        // The .fixyear text is stored as the original title, and the imdb span
                        // below is stored as the genre.
                        movie.setOriginalTitle(year.text());
                    }

                    Element status = a.selectFirst("span.imdb");
                    if (status != null) {
                        movie.setGenre(status.text());
                    }
                }

                movie.setSource(VideoSource.A4U);
                addLoaded(movie);
                publishProgress();
            }
        } catch (Exception e) {
        }
    }

    private void searchFilmList(String keyword) {
        try {
            // Only spaces are escaped, so "a b" gives "/tim-kiem/a%20b.html".
            Document document = Jsoup.connect(AppConfig.atvnBaseUrl + "/tim-kiem/" + keyword.replaceAll(" ", "%20") + ".html").get();
            Elements elements = document.select("div.film-list div.film_item");

            for (Element element : elements) {
                Movie movie = new Movie();

                Element a = element.select("a").first();
                if (a != null) {
                    movie.setThumbnail(a.attr("href"));

                    Element img = a.getElementsByTag("img").first();
                    if (img != null) {
                        movie.setDescription(img.attr("src"));
                    }
                }

                Element episode = element.selectFirst("div.mode span.time");
                if (episode != null) {
                    // The time span is stored as the genre, the year span as the status, and the
                    // tooltip text as the year.
                    movie.setGenre(episode.text());
                }

                Element status = element.selectFirst("div.mode span.year");
                if (status != null) {
                    movie.setStatus(status.text());
                }

                Element title = element.selectFirst("div.noidung h3.tooltip_title");
                if (title != null) {
                    movie.setOriginalTitle(title.text());
                }

                Element year = element.selectFirst("div.noidung div.tooltip_content");
                if (year != null) {
                    movie.setYear(year.text());
                }

                movie.setSource(VideoSource.ATVN);
                addLoaded(movie);
                publishProgress();
            }
        } catch (Exception e) {
        }
    }

    private void searchMovieList(String keyword) {
        try {
            // Spaces become '+' and the path ends with a slash: "a b" gives "/tim-kiem/a+b/".
            Document document = Jsoup.connect(AppConfig.avsBaseUrl + "/tim-kiem/" + keyword.replaceAll(" ", "+") + "/").get();
            Elements elements = document.select(".TpRwCont ul.MovieList li.TPostMv");

            for (Element element : elements) {
                Movie movie = new Movie();

                Element a = element.select("a").first();
                if (a != null) {
                    movie.setThumbnail(a.attr("href"));

                    Element img = a.getElementsByTag("img").first();
                    if (img != null) {
                        movie.setDescription(img.attr("src"));
                    }

                    Element episode = a.select("span.mli-eps").first();
                    if (episode != null) {
                        String eps = episode.text();

                        // Only the exact-case "Tập" is removed here. "Tập 12 END" becomes " 12
                        // END", then " 12 ", then " 12 /??", while "3/12" stays as it is.
                        if (eps.contains("Tập")) {
                            eps = eps.replace("Tập", "");
                        }

                        if (eps.contains("END")) {
                            eps = eps.replace("END", "");
                        }

                        if (!eps.contains("/")) {
                            eps += "/??";
                        }

                        movie.setGenre(eps);
                    }

                    Element title = a.select("h2.Title").first();
                    if (title != null) {
                        movie.setOriginalTitle(title.text());
                    }
                }

                movie.setSource(VideoSource.AVS);
                addLoaded(movie);
                publishProgress();
            }
        } catch (Exception e) {
        }
    }

    private void searchLoopContent(String keyword) {
        try {
            // The URL-encoded query is appended straight after the base URL, with '+' for each space.
            Document document = Jsoup.connect(AppConfig.ahiaBaseUrl + "?s=" + URLEncoder.encode(keyword, "UTF-8")).get();
            // Each item below has the same card fields as the other scrapers, but the episode text
            // is not stripped of "END".
            Elements elements = document.select("#content .loop-content .nag .item");

            for (Element element : elements) {
                Movie movie = new Movie();

                Element a = element.selectFirst(".thumb a.clip-link");
                if (a != null) {
                    movie.setThumbnail(a.attr("href"));

                    Element img = a.selectFirst("img");
                    if (img != null) {
                        movie.setDescription(img.attr("src"));
                    }
                }

                Element title = element.selectFirst("div.data .entry-title");
                if (title != null) {
                    movie.setOriginalTitle(title.text());
                }

                Element status = element.selectFirst("div.data .thoiluong");
                if (status != null) {
                    String episode = status.text();

                    if (episode.contains("Tập")) {
                        episode = episode.replace("Tập", "");
                    }

                    // "Tập 8" becomes " 8" after removal and then " 8/??".
                    if (!episode.contains("/")) {
                        episode += "/??";
                    }

                    movie.setGenre(episode);
                }

                movie.setSource(VideoSource.AHiA);
                addLoaded(movie);
                publishProgress();
            }
        } catch (Exception e) {
        }
    }

    private void searchMovieListHtml(String keyword) {
        try {
            // A literal replace, not a regex: "a b" gives "/tim-kiem/a-b.html".
            Document document = Jsoup.connect(AppConfig.tophdBaseUrl + "/tim-kiem/" + keyword.replace(" ", "-") + ".html").get();
            // The same selectors and episode rules as searchMovieList, on a different base URL and
            // with a different VideoSource.
            Elements elements = document.select(".TpRwCont ul.MovieList li.TPostMv");

            for (Element element : elements) {
                Movie movie = new Movie();

                Element a = element.select("a").first();
                if (a != null) {
                    movie.setThumbnail(a.attr("href"));

                    Element img = a.getElementsByTag("img").first();
                    if (img != null) {
                        movie.setDescription(img.attr("src"));
                    }

                    Element episode = a.select("span.mli-eps").first();
                    if (episode != null) {
                        String eps = episode.text();

                        if (eps.contains("Tập")) {
                            eps = eps.replace("Tập", "");
                        }

                        if (eps.contains("END")) {
                            eps = eps.replace("END", "");
                        }

                        if (!eps.contains("/")) {
                            eps += "/??";
                        }

                        movie.setGenre(eps);
                    }

                    Element title = a.select("h2.Title").first();
                    if (title != null) {
                        movie.setOriginalTitle(title.text());
                    }
                }

                movie.setSource(VideoSource.TOPHD);
                addLoaded(movie);
                publishProgress();
            }
        } catch (Exception e) {
        }
    }

    private void searchPostWidgets(String keyword) {
        try {
            // There is no suffix after the keyword: "a b" gives "/tim-kiem/a+b".
            Document document = Jsoup.connect(AppConfig.ah69BaseUrl + "/tim-kiem/" + keyword.replace(" ", "+")).get();
            Elements elements = document.select("#content .post .widget-post");

            for (Element element : elements) {
                Movie movie = new Movie();

                Element a = element.select("a").first();
                if (a != null) {
                    movie.setThumbnail(a.attr("href"));

                    Element img = a.select("img").first();
                    if (img != null) {
                        String thumb = img.attr("src");
                        // data-original, when present, wins over src.
                        if (img.hasAttr("data-original")) {
                            thumb = img.attr("data-original");
                        }
                        movie.setDescription(thumb);
                    }

                    // The status span is searched across the whole card, but only when the card
                    // has a link.
                    Element episode = element.select("span.status").first();
                    if (episode != null) {
                        movie.setGenre(episode.text());
                    }
                }

                // The title is read from the card whether or not a link was found.
                Element title = element.select(".tenphim_hinhanh h2").first();
                if (title != null) {
                    movie.setOriginalTitle(title.text());
                }

                movie.setSource(VideoSource.AH69);
                addLoaded(movie);
                publishProgress();
            }
        } catch (Exception e) {
        }
    }
}
