/*
 * Builds a mixed list of movies by scraping eight listing pages from several sites with jsoup on a
 * background thread, and grows the caller's list as entries arrive. Each loader parses one page
 * layout into Movie objects and passes them to addLoaded, which appends to the worker's list and
 * publishes a fresh copy through the volatile snapshot. onProgressUpdate copies that copy into
 * films on the UI thread. SiteConfig.startPage changes only the loader order. For page 1 the list
 * starts empty and is shuffled, while later pages append to what films already held.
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

public class MixedFilmLoadTask extends AsyncTask<String, Void, Boolean> {
    private Context context;
    /**
     * The caller's list; it is changed only on the UI thread, in onProgressUpdate and
     * onPostExecute.
     */
    private ArrayList<Movie> films;
    private LoadCallback callback;
    /**
     * Page number from the caller; values below 2 count as the first page, and only some loaders
     * put it into their URL.
     */
    private int page;
    /**
     * The worker's own list; it starts as a copy of films and is changed only from doInBackground.
     */
    private ArrayList<Movie> loaded;
    /**
     * A new copy of loaded is stored after each add, so the UI thread reads a list the worker no
     * longer changes; volatile makes the latest copy visible to it.
     */
    private volatile ArrayList<Movie> snapshot;

    public MixedFilmLoadTask(Context mContext, ArrayList<Movie> mFilms, LoadCallback mCallback, int mPage) {
        this.context = mContext;
        this.films = mFilms;
        this.callback = mCallback;
        this.page = mPage;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onLoadStart();
        // For later pages this copy keeps what films already shows, so new entries are appended
        // after it.
        loaded = new ArrayList<>(films);
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // Page 0 or 1 drops the copied contents so the list holds only this load's results; page 2
        // and up keep them.
        if (page < 2) {
            loaded.clear();
        }
        // The configured start page decides which source is loaded first;
        // on the first page the results are shuffled.
        switch (SiteConfig.startPage) {
            // Every case runs all eight loaders once each, one after another; only their order,
            // and so which source shows up first, differs.
            case 1:
                loadAhNew();
                if (page < 2) {
                    // At this point loaded holds only the first loader's results, so only those
                    // are mixed before the next loaders append theirs; the next snapshot shows
                    // that order.
                    Collections.shuffle(loaded);
                }
                loadLatestMovies();
                loadTopViewed();
                loadTapMoi();
                loadAnimeMoi();
                loadPhimMoi();
                loadAnimeUpdate();
                loadAnimeGroup();
                break;
            case 2:
                loadAnimeGroup();
                if (page < 2) {
                    Collections.shuffle(loaded);
                }
                loadAhNew();
                loadTopViewed();
                loadTapMoi();
                loadLatestMovies();
                loadAnimeMoi();
                loadPhimMoi();
                loadAnimeUpdate();
                break;
            case 3:
                loadLatestMovies();
                if (page < 2) {
                    Collections.shuffle(loaded);
                }
                loadTopViewed();
                loadTapMoi();
                loadAnimeMoi();
                loadPhimMoi();
                loadAnimeUpdate();
                loadAhNew();
                loadAnimeGroup();
                break;
            case 4:
                loadTopViewed();
                if (page < 2) {
                    Collections.shuffle(loaded);
                }
                loadAhNew();
                loadAnimeGroup();
                loadTapMoi();
                loadLatestMovies();
                loadAnimeMoi();
                loadPhimMoi();
                loadAnimeUpdate();
                break;
            default:
                loadTapMoi();
                if (page < 2) {
                    Collections.shuffle(loaded);
                }
                loadAhNew();
                loadAnimeGroup();
                loadTopViewed();
                loadLatestMovies();
                loadAnimeMoi();
                loadPhimMoi();
                loadAnimeUpdate();
                break;
        }
        // The final shuffle mixes every source together on page 1, so the order left by the
        // earlier shuffle shows only in the progress updates; later pages keep fetch order.
        if (page < 2) {
            Collections.shuffle(loaded);
        }
        // Always true, because failures inside the loaders are caught there and never reach this
        // result.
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
        // films ends as exactly loaded, replacing whatever the last progress update copied in.
        films.clear();
        films.addAll(loaded);
        callback.onLoadFinished();
    }

    private void addLoaded(Movie movie) {
        // Only the worker thread calls this, and it alone changes loaded until onPostExecute.
        loaded.add(movie);
        snapshot = new ArrayList<>(loaded);
    }

    private void loadAhNew() {
        // Any exception, such as a network or parse failure, ends this loader quietly and keeps
        // the movies it already added; the next loader still runs.
        try {
            // Uses the page number and the shared SiteConfig.requestHeaders; page 3, for example,
            // requests "/phim-moi-cap-nhap?page=3" under AppConfig.ahUrl.
            Document doc = Jsoup.connect(AppConfig.ahUrl + "/phim-moi-cap-nhap?page=" + page)
                    .headers(SiteConfig.requestHeaders)
                    .get();
            // An empty match leaves loaded unchanged, so a page with a different layout adds
            // nothing from this source and raises no error.
            Elements elements = doc.select("#ah-container .ah-col-film");
            if (elements != null && elements.size() > 0) {
                for (Element element : elements) {
                    Movie movie = new Movie();
                    // The last anchor and its last image are used; an entry with no anchor is
                    // skipped entirely and never added.
                    Element e1 = element.getElementsByTag("a").last();
                    if (e1 != null) {
                        // In every loader here the thumbnail holds the page link and the
                        // description holds the image address.
                        movie.setThumbnail(e1.attr("href"));
                        Element img = e1.getElementsByTag("img").last();
                        if (img != null) {
                            movie.setDescription(img.attr("src"));
                        }
                        // The episode text and title come from the whole entry rather than the
                        // chosen anchor, but they are set only when an anchor exists.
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
                        // Each publishProgress queues one onProgressUpdate, which copies whatever
                        // snapshot is newest when it runs and may already include later movies.
                        publishProgress();
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    private void loadAnimeGroup() {
        try {
            // Requested without the shared headers; the page number goes into the query.
            Document doc = Jsoup.connect(AppConfig.atvnUrl + "/nhom/anime.html?page=" + page).get();
            Elements elements = doc.select("div.film-list div.film_item");
            for (Element element : elements) {
                Movie movie = new Movie();
                Element anchor = element.selectFirst("a");
                // Unlike loadAhNew, an entry with no anchor is still added, just without a link or
                // image.
                if (anchor != null) {
                    movie.setThumbnail(anchor.attr("href"));
                    Element image = anchor.selectFirst("img");
                    if (image != null) {
                        movie.setDescription(image.attr("src"));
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
                Element description = element.selectFirst("div.noidung div.tooltip_content");
                if (description != null) {
                    // The tooltip text is stored in the year field, and the year text is stored in
                    // status.
                    movie.setYear(description.text());
                }
                movie.setSource(VideoSource.ATVN);
                addLoaded(movie);
                publishProgress();
            }
        } catch (Exception e) {

        }
    }

    private void loadTopViewed() {
        try {
            // The page number goes into the path: page 2 requests
            // "/danh-sach/xem-nhieu-trong-ngay/trang-2.html".
            Document doc = Jsoup.connect(AppConfig.avnUrl + "/danh-sach/xem-nhieu-trong-ngay/trang-" + page + ".html")
                    .get();
            if (doc != null) {
                Elements elements = doc.select("#content .widget-post");
                for (Element entryElement : elements) {
                    Movie movie = new Movie();
                    Element e1 = entryElement.select("a").first();
                    if (e1 != null) {
                        movie.setThumbnail(e1.attr("href"));
                        Element e1img = e1.getElementsByTag("img").first();
                        if (e1img != null) {
                            movie.setDescription(e1img.attr("src"));
                        }
                        // Status text is looked up inside the anchor, so it stays unset when the
                        // anchor holds no span.status.
                        Element e1status = e1.select("span.status").first();
                        if (e1status != null) {
                            movie.setGenre(e1status.text());
                        }
                    }
                    // The title is read from the whole entry, so it is set even when the anchor is
                    // missing.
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

    private void loadTapMoi() {
        try {
            // This URL has no page number, so every page requests the same listing.
            Document doc = Jsoup.connect(AppConfig.avgUrl + "/tap-moi-nhat").get();
            if (doc != null) {
                Elements elements = doc.select("section.tray .tray-item");
                for (Element entryElement : elements) {
                    Movie movie = new Movie();
                    Element e1 = entryElement.select("a").first();
                    if (e1 != null) {
                        String href = e1.attr("href");
                        // Relative links are made absolute, so "/xem/abc" becomes AppConfig.avgUrl
                        // + "/xem/abc"; the startsWith("http") test also accepts https links.
                        if (!href.startsWith("http")) {
                            href = AppConfig.avgUrl + href;
                        }
                        movie.setThumbnail(href);
                        Element e1img = e1.select("img").first();
                        if (e1img != null) {
                            movie.setDescription(e1img.attr("src"));
                            // When data-src is present it replaces src, even if it is empty.
                            if (e1img.hasAttr("data-src")) {
                                movie.setDescription(e1img.attr("data-src"));
                            }
                        }
                        Element e1title = e1.select(".tray-item-description .tray-item-title").first();
                        if (e1title != null) {
                            movie.setOriginalTitle(e1title.text());
                        }
                        Element e1episode = e1.select(".tray-film-update").first();
                        if (e1episode != null) {
                            String ep = e1episode.text();
                            // Episode text without a total loses the word and gets "/??" appended
                            if (ep.toLowerCase().contains("tập")) {
                                // The test lowercases the text, and the (?iu) flags remove the
                                // word in any letter case, so "Tập 3/12" becomes " 3/12" with its
                                // leading space. Text without the word is kept as it is, with no
                                // "/??" added.
                                if (ep.contains("/")) {
                                    ep = ep.replaceAll("(?iu)tập", "");
                                } else {
                                    // For example, "Tập 5" becomes " 5/??".
                                    ep = ep.replaceAll("(?iu)tập", "") + "/??";
                                }
                            }
                            movie.setGenre(ep);
                        }
                    }
                    movie.setSource(VideoSource.AVG);
                    addLoaded(movie);
                    publishProgress();
                }
            }
        } catch (Exception e) {

        }
    }

    private void loadLatestMovies() {
        try {
            // No page number here either, so each page fetches the same listing.
            Document doc = Jsoup.connect(AppConfig.avsUrl + "/danh-sach/all/latest/all/all/all")
                    .get();
            Elements elements = doc.select(".TpRwCont ul.MovieList li.TPostMv");
            for (Element entryElement : elements) {
                Movie movie = new Movie();
                Element e1 = entryElement.select("a").first();
                if (e1 != null) {
                    movie.setThumbnail(e1.attr("href"));
                    Element e1img = e1.getElementsByTag("img").first();
                    if (e1img != null) {
                        movie.setDescription(e1img.attr("src"));
                    }

                    Element e2 = e1.select("span.mli-eps").first();
                    if (e2 != null) {
                        String episode = e2.text();
                        // These replaces are case-sensitive and drop every match: "Tập 12 END"
                        // becomes " 12 " and then " 12 /??".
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
                movie.setSource(VideoSource.AVS);
                addLoaded(movie);
                publishProgress();
            }
        } catch (Exception e) {

        }
    }

    private void loadAnimeMoi() {
        try {
            // The listing URL ignores the page number.
            Document doc = Jsoup.connect(AppConfig.ahiaUrl + "/anime-moi/")
                    .get();
            Elements elements = doc.select("#content .loop-content .nag .item");
            for (Element element : elements) {
                Movie movie = new Movie();
                Element anchor = element.selectFirst(".thumb a.clip-link");
                if (anchor != null) {
                    movie.setThumbnail(anchor.attr("href"));
                    Element image = anchor.selectFirst("img");
                    if (image != null) {
                        movie.setDescription(image.attr("src"));
                    }
                }
                Element title = element.selectFirst("div.data .entry-title");
                if (title != null) {
                    movie.setOriginalTitle(title.text());
                }
                Element status = element.selectFirst("div.data .thoiluong");
                if (status != null) {
                    String ep = status.text();
                    // Only "Tập" is removed here, not "END": "Tập 7" becomes " 7/??".
                    if (ep.contains("Tập")) {
                        ep = ep.replace("Tập", "");
                    }
                    if (!ep.contains("/")) {
                        ep += "/??";
                    }
                    movie.setGenre(ep);
                }
                movie.setSource(VideoSource.AHiA);
                addLoaded(movie);
                publishProgress();
            }
        } catch (Exception e) {

        }
    }

    private void loadPhimMoi() {
        try {
            // Same layout and episode handling as loadLatestMovies, but read from
            // AppConfig.tophdUrl and tagged TOPHD; the page number is not used.
            Document doc = Jsoup.connect(AppConfig.tophdUrl + "/danh-sach/phim-moi.html")
                    .get();
            Elements elements = doc.select(".TpRwCont ul.MovieList li.TPostMv");
            for (Element entryElement : elements) {
                Movie movie = new Movie();
                Element e1 = entryElement.select("a").first();
                if (e1 != null) {
                    movie.setThumbnail(e1.attr("href"));

                    Element e1img = e1.getElementsByTag("img").first();
                    if (e1img != null) {
                        movie.setDescription(e1img.attr("src"));
                    }

                    Element e2 = e1.select("span.mli-eps").first();
                    if (e2 != null) {
                        String episode = e2.text();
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
                movie.setSource(VideoSource.TOPHD);
                addLoaded(movie);
                publishProgress();
            }
        } catch (Exception e) {

        }
    }

    private void loadAnimeUpdate() {
        try {
            // Fixed URL with no page number.
            Document doc = Jsoup.connect(AppConfig.ah69Url + "/anime-moi-cap-nhat.html")
                    .get();
            Elements elements = doc.select("#content .post .widget-post");
            for (Element entryElement : elements) {
                Movie movie = new Movie();
                Element e1 = entryElement.select("a").first();
                if (e1 != null) {
                    movie.setThumbnail(e1.attr("href"));
                    Element e1img = e1.select("img").first();
                    if (e1img != null) {
                        String img = e1img.attr("src");
                        // When data-original is present it replaces src.
                        if (e1img.hasAttr("data-original")) {
                            img = e1img.attr("data-original");
                        }
                        movie.setDescription(img);
                    }
                    // Status is searched in the whole entry, but only when the entry has an
                    // anchor.
                    Element e1status = entryElement.select("span.status").first();
                    if (e1status != null) {
                        movie.setGenre(e1status.text());
                    }
                }
                // The title is read even without an anchor, so such entries are added with only a
                // title and a source.
                Element e2 = entryElement.select(".tenphim_hinhanh h2").first();
                if (e2 != null) {
                    movie.setOriginalTitle(e2.text());
                }
                movie.setSource(VideoSource.AH69);
                addLoaded(movie);
                publishProgress();
            }
        } catch (Exception e) {

        }
    }
}
