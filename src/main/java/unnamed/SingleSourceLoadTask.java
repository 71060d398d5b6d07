/*
 * Fills the caller's list with one category's movies, scraped with jsoup from up to four listing
 * pages on a background thread. A list owned by the worker grows through addLoaded, and each add
 * publishes a fresh copy through the volatile snapshot for onProgressUpdate to show on the UI
 * thread. onPostExecute then puts the final list into films. SiteConfig.startPage picks the order
 * of the loaders, and page decides whether the list starts empty and gets shuffled.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Loads one category from several sites into the caller's list. url feeds loadFilmListPage and
 * loadByYear. index selects entries in SiteConfig.seasonTagPaths and SiteConfig.seasonPaths. An
 * out-of-range index is caught inside those two loaders, so they simply add nothing.
 */
public class SingleSourceLoadTask extends AsyncTask<String, Void, Boolean> {
    private Context context;
    private ArrayList<Movie> films;
    private LoadCallback callback;
    /**
     * Values below 2 mean the first page: the list starts empty and is shuffled; later pages
     * append to the current contents.
     */
    private int page;
    /**
     * Category URL; loadFilmListPage requests it with a page query, and loadByYear only scans it
     * for a year.
     */
    private String url;
    /**
     * Index into both SiteConfig.seasonTagPaths and SiteConfig.seasonPaths, so both arrays are
     * read at the same position.
     */
    private int index;
    private ArrayList<Movie> loaded;
    private volatile ArrayList<Movie> snapshot;

    public SingleSourceLoadTask(Context mContext, ArrayList<Movie> mFilms, LoadCallback mCallback, int mPage, String mUrl, int mIndex) {
        this.context = mContext;
        this.films = mFilms;
        this.callback = mCallback;
        this.page = mPage;
        this.url = mUrl;
        this.index = mIndex;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Copies the caller's list so that earlier pages survive when page is 2 or more.
        loaded = new ArrayList<>(films);
        callback.onLoadStart();
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        if (page < 2) {
            loaded.clear();
        }
        AppUtils.warmUp(context);
        // Every case except 3 runs the four loaders once each, in different orders; case 3 never
        // calls loadFilmListPage, so no ATVN entries are added with that setting.
        switch (SiteConfig.startPage) {
            case 1:
                loadByYear();
                // This shuffle mixes only the first loader's results, which shows in the progress
                // updates; the shuffle at the end reorders everything again.
                if (page < 2) {
                    Collections.shuffle(loaded);
                }
                loadTapMoiPage();
                loadFilmListPage();
                loadByCategory();
                break;
            case 2:
                loadFilmListPage();
                if (page < 2) {
                    Collections.shuffle(loaded);
                }
                loadTapMoiPage();
                loadByYear();
                loadByCategory();
                break;
            case 3:
                loadTapMoiPage();
                if (page < 2) {
                    Collections.shuffle(loaded);
                }
                loadByCategory();
                loadByYear();
                break;
            case 4:
                loadByCategory();
                if (page < 2) {
                    Collections.shuffle(loaded);
                }
                loadTapMoiPage();
                loadByYear();
                loadFilmListPage();
                break;
            default:
                loadByYear();
                if (page < 2) {
                    Collections.shuffle(loaded);
                }
                loadTapMoiPage();
                loadFilmListPage();
                loadByCategory();
                break;
        }
        // On page 1 the final order is random across all sources; later pages keep fetch order.
        if (page < 2) {
            Collections.shuffle(loaded);
        }
        return true;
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
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // The final list replaces whatever the last progress update showed.
        films.clear();
        films.addAll(loaded);
        callback.onLoadFinished();
    }

    private void addLoaded(Movie movie) {
        // Only the worker thread calls this, and no snapshot copy is changed after it is
        // published.
        loaded.add(movie);
        snapshot = new ArrayList<>(loaded);
    }

    private void loadFilmListPage() {
        try {
            // For url "x" and page 2 this requests "x?page=2"; a url that is not a valid address
            // makes the request throw, which is caught and adds nothing.
            Document doc = Jsoup.connect(url + "?page=" + page).get();

            Elements elements = doc.select("div.film-list div.film_item");
            if (elements != null && elements.size() > 0) {
                for (Element element : elements) {
                    Movie movie = new Movie();
                    // Entries without an anchor are still added, with no link or image.
                    Element e1 = element.select("a").first();
                    if (e1 != null) {
                        movie.setThumbnail(e1.attr("href"));
                        Element img = e1.getElementsByTag("img").first();
                        if (img != null) {
                            movie.setDescription(img.attr("src"));
                        }
                    }

                    Element time = element.selectFirst("div.mode span.time");
                    if (time != null) {
                        movie.setGenre(time.text());
                    }
                    Element year = element.selectFirst("div.mode span.year");
                    if (year != null) {
                        movie.setStatus(year.text());
                    }
                    Element title = element.selectFirst("div.noidung h3.tooltip_title");
                    if (title != null) {
                        movie.setOriginalTitle(title.text());
                    }
                    // Tooltip text goes into the year field, and the year text goes into status.
                    Element description = element.select("div.noidung div.tooltip_content").first();
                    if (description != null) {
                        movie.setYear(description.text());
                    }
                    movie.setSource(VideoSource.ATVN);
                    addLoaded(movie);
                    publishProgress();
                }
            }
        } catch (Exception e) {

        }
    }

    private void loadByYear() {
        try {
            // The release year is taken from the url, defaulting to 2019
            int currentYear = 2019;
            // Years are tested from 2019 downward and the first match wins: a url holding both
            // "2018" and "2015" gives 2018, and one holding only "2017" gives 2017.
            if (url.contains("2019")) {
                currentYear = 2019;
            } else if (url.contains("2018")) {
                currentYear = 2018;
            } else if (url.contains("2017")) {
                currentYear = 2017;
            } else if (url.contains("2016")) {
                currentYear = 2016;
            } else if (url.contains("2015")) {
                currentYear = 2015;
            } else if (url.contains("2014")) {
                currentYear = 2014;
            } else if (url.contains("2013")) {
                currentYear = 2013;
            } else if (url.contains("2012")) {
                currentYear = 2012;
            } else if (url.contains("2011")) {
                currentYear = 2011;
            } else if (url.contains("2010")) {
                currentYear = 2010;
            }
            // Sends the shared SiteConfig.requestHeaders; page 2 of 2017 requests
            // "/phim-phat-hanh/2017?page=2" under AppConfig.ahUrl.
            Document doc = Jsoup.connect(AppConfig.ahUrl + "/phim-phat-hanh/" + currentYear + "?page=" + page)
                    .headers(SiteConfig.requestHeaders)
                    .get();
            Elements elements = doc.select("#ah-container .ah-col-film");
            if (elements != null && elements.size() > 0) {
                for (Element element : elements) {
                    Movie movie = new Movie();
                    // The last anchor and its last image are used, and an entry with no anchor is
                    // skipped.
                    Element e1 = element.getElementsByTag("a").last();
                    if (e1 != null) {
                        movie.setThumbnail(e1.attr("href"));
                        Element img = e1.getElementsByTag("img").last();
                        if (img != null) {
                            movie.setDescription(img.attr("src"));
                        }
                        Element e2 = element.select(".number-ep-film").first();
                        if (e2 != null) {
                            movie.setGenre(e2.text());
                        }
                        Element e3 = element.select(".name-film").first();
                        if (e3 != null) {
                            movie.setOriginalTitle(e3.text());
                        }
                        movie.setSource(VideoSource.AH);
                        addLoaded(movie);
                        publishProgress();
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    private void loadByCategory() {
        try {
            // Every ".html" in the path is replaced, so "/tag/x.html" at page 3 becomes
            // "/tag/x/trang-3.html" under AppConfig.avnUrl; a path without ".html" gets no page
            // number.
            Document doc = Jsoup.connect(AppConfig.avnUrl + SiteConfig.seasonTagPaths[index].replace(".html", "/trang-" + page + ".html"))
                    .get();
            Elements elements = doc.select("#content .widget-post");
            if (elements != null && elements.size() > 0) {
                for (Element entryElement : elements) {
                    Movie movie = new Movie();
                    Element e1 = entryElement.select("a").first();
                    if (e1 != null) {
                        movie.setThumbnail(e1.attr("href"));
                        Element e1img = e1.getElementsByTag("img").first();
                        if (e1img != null) {
                            movie.setDescription(e1img.attr("src"));
                        }
                        // Status comes from inside the anchor, while the title below is read from
                        // the entry even when the anchor is missing.
                        Element e1status = e1.select("span.status").first();
                        if (e1status != null) {
                            movie.setGenre(e1status.text());
                        }
                    }
                    Element e2 = entryElement.select("div.tenphim-hinhanh a h2").first();
                    if (e2 != null) {
                        movie.setOriginalTitle(e2.text());
                    }
                    movie.setSource(VideoSource.AVN);
                    addLoaded(movie);
                    publishProgress();
                }
            }
        } catch (Exception e) {

        }
    }

    private void loadTapMoiPage() {
        try {
            // This local url hides the field of the same name only inside this method; the field
            // keeps the category URL.
            String url = AppConfig.avsUrl + SiteConfig.seasonPaths[index];
            // The path is joined straight to "trang-N.html" with nothing added between them, so
            // any separator has to come from the configured path.
            Document doc = Jsoup.connect(url + "trang-" + page + ".html")
                    .get();
            Elements elements = doc.select("div.TpRwCont main section ul.MovieList li.TPostMv");
            if (elements != null && elements.size() > 0) {
                for (Element element : elements) {
                    Movie movie = new Movie();
                    Element e1 = element.select("a").first();
                    if (e1 != null) {
                        movie.setThumbnail(e1.attr("href"));
                        Element img = e1.getElementsByTag("img").first();
                        if (img != null) {
                            movie.setDescription(img.attr("src"));
                        }

                        Element e2 = e1.select("span.mli-eps").first();
                        if (e2 != null) {
                            String episode = e2.text();
                            // Case-sensitive removal, then "/??" when there is no total: "Tập 4
                            // END" becomes " 4 /??".
                            if (episode.contains("Tập")) {
                                episode = episode.replace("Tập", "");
                            }
                            if (episode.contains("END")) {
                                episode = episode.replace("END", "");
                            }
                            if (!episode.contains("/")) {
                                episode += "/??";
                            }
                            movie.setGenre(episode);
                        }
                        Element e3 = e1.select("h2.Title").first();
                        if (e3 != null) {
                            movie.setOriginalTitle(e3.text());
                        }
                    }
                    // Every entry is tagged AVS, whether or not an anchor was found.
                    movie.setSource(VideoSource.AVS);
                    addLoaded(movie);
                    publishProgress();
                }
            }
        } catch (Exception e) {
            // Unlike the other loaders, a failure here is logged before the loader gives up,
            // keeping the movies added so far.
            Log.e("Pelrizo", "ERROR: " + e.toString());
        }
    }
}
