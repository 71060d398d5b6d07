/*
 * Scrapes one page of video listings from five web sources with Jsoup on a background thread and
 * merges them into a caller-owned list. onPreExecute copies the caller's list into loaded and
 * signals the start. The background step adds each parsed Movie through addLoaded, which also
 * publishes a fresh copy in snapshot. Each publishProgress makes onProgressUpdate replace the
 * caller's list with that copy on the UI thread, and onPostExecute finally replaces it with
 * loaded. A page below 2 starts empty and is shuffled, while later pages append in order;
 * SiteConfig.startPage only picks the source that loads first.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pelrizo.animetv.activities.AnimeGenreActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class VideoListLoader extends AsyncTask<String, Void, Boolean> {
    private Context context;
    private LoadCallback callback;
    private ArrayList<Movie> videos;
    /**
     * Page number sent to the sources. Values below 2 mean a fresh first page that clears earlier
     * results.
     */
    private int page = 1;
    /**
     * Base URL used by loadAhSource and loadWidgetSource. The other loaders build their URLs from
     * AppConfig and the selected genre.
     */
    private String url;
    /**
     * Working list filled on the background thread. It starts as a copy of the caller's list, so
     * later pages append to earlier results.
     */
    private ArrayList<Movie> loaded;
    /**
     * Copy of loaded taken after each addition. volatile makes the newest reference visible to the
     * UI thread without locking, and no copy is changed after it is assigned here.
     */
    private volatile ArrayList<Movie> snapshot;

    public VideoListLoader(Context context, ArrayList<Movie> videos, LoadCallback callback, int page, String url) {
        super();
        this.context = context;
        this.callback = callback;
        this.videos = videos;
        this.page = page;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The copy is made here on the UI thread, so the background step never reads the caller's
        // list.
        loaded = new ArrayList<>(videos);
        this.callback.onLoadStart();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return loadAllSources(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The final result is always the full loaded list, even if some progress updates were
        // merged or arrived late.
        videos.clear();
        videos.addAll(loaded);
        onLoadFinished(result);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        // Read once into a local, so a snapshot published meanwhile cannot swap the list mid-copy.
        // It stays null until the first item is added, and then only the callback runs.
        ArrayList<Movie> latest = snapshot;
        if (latest != null) {
            videos.clear();
            videos.addAll(latest);
        }
        onUpdateProgress(values);
    }

    /**
     * Each loader catches its own exceptions, so a failing source adds nothing and the others
     * still run, and the method returns true. On a first page the shuffle after the lead source
     * mixes only its items, and the final shuffle mixes everything, so the lead source's items do
     * not stay in front.
     */
    protected Boolean loadAllSources(String... params) {
        if(this.page < 2) {
            loaded.clear();
        }

        // Values 1 to 4 choose the first source, and any other value starts with the tray source.
        // Every branch calls all five loaders once.
        switch (SiteConfig.startPage) {
            case 1:
                loadAhSource();
                if(this.page < 2 ) Collections.shuffle(loaded);

                loadMovieListSource();
                loadWidgetSource();
                loadFilmListSource();
                loadTraySource();
                break;
            case 2:
                loadFilmListSource();
                if(this.page < 2) Collections.shuffle(loaded);

                loadAhSource();
                loadMovieListSource();
                loadWidgetSource();
                loadTraySource();
                break;
            case 3:
                loadMovieListSource();
                if(this.page < 2) Collections.shuffle(loaded);

                loadWidgetSource();
                loadTraySource();
                loadAhSource();
                loadFilmListSource();
                break;
            case 4:
                loadWidgetSource();
                if(this.page < 2) Collections.shuffle(loaded);

                loadAhSource();
                loadMovieListSource();
                loadFilmListSource();
                loadTraySource();
                break;
            default:
                loadTraySource();
                if(this.page < 2) Collections.shuffle(loaded);

                loadAhSource();
                loadWidgetSource();
                loadFilmListSource();
                loadMovieListSource();
                break;
        }

        // Later pages skip both shuffles, so new items follow the existing ones in site order.
        if(this.page < 2 ) Collections.shuffle(loaded);

        return true;
    }

    protected void onUpdateProgress(Void... values) {
        // The base hook is empty. The callback tells the UI that the caller's list has just been
        // refreshed.
        super.onProgressUpdate(values);
        this.callback.onItemLoaded();
    }

    protected void onLoadFinished(Boolean result) {
        super.onPostExecute(result);
        this.callback.onLoadFinished();
    }

    /**
     * Runs on the background thread for each parsed entry. The UI reads the copy, because loaded
     * itself keeps changing.
     */
    private void addLoaded(Movie movie) {
        loaded.add(movie);
        snapshot = new ArrayList<>(loaded);
    }

    private void loadAhSource() {
        try{
            // Appends "?page=N", e.g. page 3 gives url + "?page=3", and sends the configured
            // request headers, which only this source does.
            Document doc = Jsoup.connect(url + "?page=" + page).headers(SiteConfig.requestHeaders).get();
            Elements elems = doc.select("#ah-container .ah-col-film");

            if (elems != null && elems.size() > 0) {
                for (Element item : elems) {
                    Movie movie = new Movie();
                    // The last link in each card is used. A card without any link is not added.
                    Element a = item.getElementsByTag("a").last();
                    if(a != null) {
                        movie.setThumbnail(a.attr("href"));

                        Element img = a.getElementsByTag("img").last();
                        // Thumbnail holds the card's link, description the image URL, genre the
                        // episode text and originalTitle the name.
                        if(img != null) movie.setDescription(img.attr("src"));

                        Element timeElem = item.selectFirst(".number-ep-film");
                        if(timeElem != null) movie.setGenre(timeElem.text());

                        Element titleElem = item.selectFirst(".name-film");
                        if(titleElem != null) movie.setOriginalTitle(titleElem.text());

                        movie.setSource(VideoSource.AH);
                        addLoaded(movie);
                        publishProgress();
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    private void loadTraySource() {
        try{
            // Takes the genre slug at AnimeGenreActivity.selectedGenre, so an index outside
            // genreSlugsVi2 throws and the catch skips this source. No page number is added to
            // this URL.
            Document doc = Jsoup.connect(AppConfig.avgUrl + "/anime/" + SiteConfig.genreSlugsVi2[AnimeGenreActivity.selectedGenre]).get();
            Elements elems = doc.select("section.tray .tray-item");

            if (elems != null && elems.size() > 0) {
                for (Element item : elems) {
                    Movie movie = new Movie();

                    // Unlike loadAhSource, an item without a link is still added, with only its
                    // source set.
                    Element div = item.select("a").first();
                    if(div != null) {
                        String desc = div.attr("href");
                        // A relative link gets the site base prefixed, e.g. "/x" becomes avgUrl +
                        // "/x". Links starting with "http" are kept as they are.
                        if(!desc.startsWith("http")) desc = AppConfig.avgUrl + desc;
                        movie.setThumbnail(desc);

                        Element img = div.select("img").first();
                        if(img != null) {
                            movie.setDescription(img.attr("src"));
                            // data-src, when present, overrides the src value set just above.
                            if(img.hasAttr("data-src")) {
                                movie.setDescription(img.attr("data-src"));
                            }
                        }

                        Element titleElem = div.select(".tray-item-description .tray-item-title").first();
                        if(titleElem != null) movie.setOriginalTitle(titleElem.text());

                        Element tapMoi = div.select(".tray-film-update").first();
                        if(tapMoi != null) {
                            String text = tapMoi.text();
                            // The match and the replacements ignore case. Without a "/", "Tập 5"
                            // becomes " 5/??"; with one, the word is removed.
                            if(text.toLowerCase().contains("tập")) {
                                if(!text.contains("/")) text = text.replaceAll("(?iu)tập", "") + "/??";
                                else text = text.replaceAll("(?iu)tập", "");
                            }

                            movie.setGenre(text);
                        }
                    }

                    movie.setSource(VideoSource.AVG);
                    addLoaded(movie);
                    publishProgress();
                }
            }
        } catch (Exception e) {}
    }

    private void loadFilmListSource() {
        try{
            // Builds a genre page URL ending in ".html", then adds "?page=N". This local url
            // shadows the field.
            String url = AppConfig.atvnUrl + "/the-loai/" + SiteConfig.genreSlugsVi2[AnimeGenreActivity.selectedGenre] + ".html";
            Document doc = Jsoup.connect(url + "?page=" + page).get();
            Elements elems = doc.select("div.film-list div.film_item");

            if (elems != null && elems.size() > 0) {
                for (Element item : elems) {
                    Movie movie = new Movie();

                    Element linkItem = item.select("a").first();
                    if(linkItem != null) {
                        movie.setThumbnail(linkItem.attr("href"));
                        Element img = linkItem.getElementsByTag("img").first();
                        if (img != null) movie.setDescription(img.attr("src"));
                    }

                    Element divMode = item.select("div.mode span.time").first();
                    if(divMode != null) {
                        movie.setGenre(divMode.text());
                    }

                    Element year = item.select("div.mode span.year").first();
                    if(year != null) {
                        // This source also fills status from the year span and year from the
                        // tooltip text.
                        movie.setStatus(year.text());
                    }

                    Element titleElem = item.select("div.noidung h3.tooltip_title").first();
                    if(titleElem != null) movie.setOriginalTitle(titleElem.text());

                    Element desElem = item.select("div.noidung div.tooltip_content").first();
                    if(desElem != null) movie.setYear(desElem.text());

                    movie.setSource(VideoSource.ATVN);
                    addLoaded(movie);
                    publishProgress();
                }
            }
        } catch (Exception e) {}
    }

    private void loadMovieListSource() {
        try{
            String url = AppConfig.avsUrl + "/the-loai/" + SiteConfig.genreSlugsVi2[AnimeGenreActivity.selectedGenre] + "/";
            // Pages are addressed as "trang-N.html" under the genre path, e.g. page 2 gives url +
            // "trang-2.html".
            Document doc = Jsoup.connect(url + "trang-" + page + ".html").get();
            Elements elems = doc.select("div.TpRwCont main section ul.MovieList li.TPostMv");

            if (elems != null && elems.size() > 0) {
                for (Element item : elems) {
                    Movie movie = new Movie();

                    Element linkItem = item.select("a").first();
                    if(linkItem != null) {
                        movie.setThumbnail(linkItem.attr("href"));
                        Element img = linkItem.getElementsByTag("img").first();
                        if (img != null) movie.setDescription(img.attr("src"));

                        Element divMode = linkItem.select("span.mli-eps").first();
                        if(divMode != null) {
                            String text = divMode.text();
                            // These replacements are case-sensitive, unlike loadTraySource. E.g.
                            // "Tập 12 END" becomes " 12 /??", while "Tập 3/12" becomes " 3/12".
                            if(text.contains("Tập")) text = text.replace("Tập", "");
                            if(text.contains("END")) text = text.replace("END", "");
                            if(!text.contains("/")) text = text + "/??";
                            movie.setGenre(text);
                        }

                        Element titleElem = linkItem.select("h2.Title").first();
                        if(titleElem != null) movie.setOriginalTitle(titleElem.text());
                    }

                    movie.setSource(VideoSource.AVS);
                    addLoaded(movie);
                    publishProgress();
                }
            }
        } catch (Exception e) {
            // Only this source logs its exception, and the other loaders swallow theirs without
            // output.
            Log.e("Pelrizo", "ERROR: " + e.toString());
        }
    }

    private void loadWidgetSource() {
        try{
            // Replaces everything from the last "-" in url with the page number, e.g.
            // ".../abc-1.html" and page 2 give ".../abc2.html". A url without "-" makes substring
            // throw, and the catch skips this source.
            String link = url.substring(0, url.lastIndexOf("-")) + page + ".html";
            Document doc = Jsoup.connect(link).get();
            Elements elems = doc.select("#content .widget-post");

            // No size check is needed, because an empty Elements just skips the loop.
            for (Element item : elems) {
                Movie movie = new Movie();

                Element div = item.selectFirst("a");
                if(div != null) {
                    movie.setThumbnail(div.attr("href"));
                    Element img = div.getElementsByTag("img").first();
                    if (img != null) movie.setDescription(img.attr("src"));

                    Element tapMoi = div.selectFirst("span.status");
                    if(tapMoi != null) {
                        movie.setGenre(tapMoi.text());
                    }
                }

                // The title is searched in the whole card rather than inside the link, so it is
                // set even when the card has no link.
                Element titleElem = item.selectFirst("div.tenphim-hinhanh a h2");
                if(titleElem != null) movie.setOriginalTitle(titleElem.text());

                movie.setSource(VideoSource.AVN);
                addLoaded(movie);
                publishProgress();
            }
        } catch (Exception e) {}
    }
}
