/*
 * Builds the home list by scraping up to three listing pages, chosen by SiteConfig.startPage, on a
 * background thread and turning each page entry into a Movie tagged with its source. Each loader
 * appends through addLoaded, which republishes a fresh copy in snapshot, and then calls
 * publishProgress so onProgressUpdate can show the growing list on the main thread. When every
 * loader has returned, the gathered list is shuffled and onPostExecute replaces the caller's list
 * with it. The caller's list is only touched on the main thread, and loaded is only touched by the
 * worker until the task ends.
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

public class LoadHomeTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    /**
     * Caller-owned list whose contents are replaced, never the reference, so the caller keeps
     * holding the same object throughout.
     */
    private ArrayList<Movie> movies;
    private ListCallback listener;
    /**
     * Worker-side accumulator, written only by doInBackground and its loaders and read by
     * onPostExecute once the background work has finished.
     */
    private ArrayList<Movie> loaded = new ArrayList<Movie>();
    /**
     * Copy of loaded taken after each add; volatile so the main thread reads the most recently
     * assigned copy, and since a copy is never changed after assignment it can be read while the
     * worker keeps adding to loaded.
     */
    private volatile ArrayList<Movie> snapshot;

    public LoadHomeTask(Context context, ArrayList<Movie> movies, ListCallback listener) {
        this.context = context;
        this.movies = movies;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the main thread before doInBackground starts, so the listener hears of the start
        // before any progress call.
        listener.onHomeStart();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Items are gathered in a worker-only list that is emptied before any fetch, so the caller
        // sees only this run's items. The shared list is refilled on the main thread.
        loaded.clear();

        // Any startPage other than 1 to 4, including 0 or a negative value, takes the default
        // branch. In every branch the first shuffle mixes only the first source's items, so
        // snapshots taken while the next two sources load show that source in random order; the
        // final shuffle then mixes all three.
        switch(SiteConfig.startPage) {
            case 1:
                loadUpdatedFilms();
                Collections.shuffle(loaded);
                loadLatestMovies();
                loadMostViewed();
                break;
            case 2:
                loadAnimeFilms();
                Collections.shuffle(loaded);
                loadUpdatedFilms();
                loadMostViewed();
                break;
            case 3:
                loadLatestMovies();
                Collections.shuffle(loaded);
                loadMostViewed();
                loadNewMovies();
                break;
            case 4:
                loadMostViewed();
                Collections.shuffle(loaded);
                loadAnimeFilms();
                loadUpdatedFilms();
                break;
            default:
                loadLatestEpisodes();
                Collections.shuffle(loaded);
                loadLatestMovies();
                loadNewMovies();
                break;
        }
        // Runs after the last add, so the last snapshot keeps the pre-shuffle order and only
        // onPostExecute, which reads loaded itself, gets this final order.
        Collections.shuffle(loaded);
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

        // Reads the volatile field once so the null check and the copy use the same list; snapshot
        // stays null until the first item is added.
        ArrayList<Movie> latest = snapshot;
        if (latest != null) {
            movies.clear();
            movies.addAll(latest);
        }
        listener.onHomeProgress();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Replaces the progress contents with the final shuffled list; if every page failed,
        // loaded is empty and the caller's list ends up empty.
        movies.clear();
        movies.addAll(loaded);
        listener.onHomeLoaded();
    }

    /**
     * Copies the whole list on every add, so 30 items cost 1+2+...+30 = 465 copied references; the
     * copy gives the main thread a list the worker never changes again.
     */
    private void addLoaded(Movie movie) {
        loaded.add(movie);
        snapshot = new ArrayList<Movie>(loaded);
    }

    /**
     * Skips an entry that has no link at all, unlike the other loaders, and takes the last link
     * and the last image inside it rather than the first. Any Exception, from the network or from
     * parsing, ends this source quietly, and items already added stay in loaded.
     */
    private void loadUpdatedFilms() {
        try {
            String url = AppConfig.ahDomain + "/phim-moi-cap-nhap";
            Document doc = Jsoup.connect(url).get();
            Elements listMovies = doc.select("#ah-container .ah-col-film");
            if (listMovies != null && listMovies.size() > 0) {
                for (Element info : listMovies) {
                    Movie movie = new Movie();
                    Element a = info.getElementsByTag("a").last();
                    if (a != null) {
                        movie.setThumbnail(a.attr("href"));
                        Element img = a.getElementsByTag("img").last();
                        if (img != null) {
                            movie.setDescription(img.attr("src"));
                        }
                        Element number = info.select(".number-ep-film").first();
                        if (number != null) {
                            movie.setGenre(number.text());
                        }
                        Element title = info.select(".name-film").first();
                        if (title != null) {
                            movie.setOriginalTitle(title.text());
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

    /**
     * Adds every film_item entry even when it has no link, leaving those fields unset; the time
     * span goes to genre, the year span to status and the tooltip text to year.
     */
    private void loadAnimeFilms() {
        try {
            String url = AppConfig.atvnDomain + "/nhom/anime.html";
            Document doc = Jsoup.connect(url).get();
            Elements listMovies = doc.select("div.film-list div.film_item");
            for (Element info : listMovies) {
                Movie movie = new Movie();
                Element a = info.selectFirst("a");
                if(a != null) {
                    movie.setThumbnail(a.attr("href"));
                    Element img = a.selectFirst("img");
                    if (img != null) {
                        movie.setDescription(img.attr("src"));
                    }
                }
                Element time = info.selectFirst("div.mode span.time");
                if (time != null) {
                    movie.setGenre(time.text());
                }
                Element year = info.selectFirst("div.mode span.year");
                if (year != null) {
                    movie.setStatus(year.text());
                }
                Element title = info.selectFirst("div.noidung h3.tooltip_title");
                if (title != null) {
                    movie.setOriginalTitle(title.text());
                }
                Element year2 = info.selectFirst("div.noidung div.tooltip_content");
                if (year2 != null) {
                    movie.setYear(year2.text());
                }
                movie.setSource(VideoSource.ATVN);
                addLoaded(movie);
                publishProgress();
            }
        } catch (Exception e) {            
        }
    }

    /**
     * The title is looked up in the entry rather than in the link, so an entry without a link
     * still gets its title and is still added.
     */
    private void loadMostViewed() {
        try {
            String url = AppConfig.avnDomain + "/danh-sach/xem-nhieu-trong-ngay";
            Document doc = Jsoup.connect(url).get();
            if(doc != null) {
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
                    addLoaded(movie);
                    publishProgress();
                }
            }
        } catch (Exception e) {            
        }
    }

    /**
     * The only home loader that rewrites links: an href not starting with "http" is prefixed with
     * avgUrl, so "/x" becomes avgUrl + "/x", while both "http" and "https" links are kept
     * unchanged.
     */
    private void loadLatestEpisodes() {
        try {
            String url = AppConfig.avgUrl + "/tap-moi-nhat";
            Document doc = Jsoup.connect(url).get();
            if(doc != null) {
                Elements listMovies = doc.select("section.tray .tray-item");
                for (Element info : listMovies) {
                    Movie movie = new Movie();
                    Element a = info.select("a").first();
                    if(a != null) {
                        String link = a.attr("href");
                        if(!link.startsWith("http")) {
                            link = AppConfig.avgUrl + link;
                        }
                        movie.setThumbnail(link);
                        Element img = a.select("img").first();
                        if (img != null) {
                            // thumbnail
                            movie.setDescription(img.attr("src"));
                            // lazy-loaded image, when present
                            if(img.hasAttr("data-src")) {
                                movie.setDescription(img.attr("data-src"));
                            }
                        }
                        Element eps = a.select(".tray-item-description .tray-item-title").first();
                        if (eps != null) {
                            movie.setOriginalTitle(eps.text());
                        }
                        Element number = a.select(".tray-film-update").first();
                        if (number != null) {
                            // the word is dropped in any case, and "/??" is appended without a total
                            String name = number.text();
                            // Example: "5/12 tập" becomes "5/12 " and "Tập 5" becomes " 5/??".
                            if(name.toLowerCase().contains("tập")) {
                                // The lowercase check and the case-insensitive Unicode regex both
                                // ignore case, so an upper-case form of the word is matched and
                                // removed too; text that lacks the word, such as "Full", is kept
                                // as is.
                                if(!name.contains("/")) {
                                    name = name.replaceAll("(?iu)tập", "") + "/??";
                                } else {
                                    name = name.replaceAll("(?iu)tập", "");
                                }
                            }
                            movie.setGenre(name);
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

    /**
     * Unlike loadLatestEpisodes, the episode text here is cleaned with case-sensitive plain
     * replacements and "/??" is appended whether or not the word was present.
     */
    private void loadLatestMovies() {
        try {
            String url = AppConfig.avsDomain + "/danh-sach/all/latest/all/all/all";

            Document doc = Jsoup.connect(url).get();
            Elements listMovies = doc.select(".TpRwCont ul.MovieList li.TPostMv");
            for (Element info : listMovies) {
                Movie movie = new Movie();
                Element a = info.select("a").first();
                if (a != null) {
                    movie.setThumbnail(a.attr("href"));
                    Element img = a.getElementsByTag("img").first();
                    if (img != null) {
                        movie.setDescription(img.attr("src"));
                    }
                    Element eps = a.select("span.mli-eps").first();
                    if (eps != null) {
                        // drop "Tập" and "END", append "/??" when no total is shown
                        String name = eps.text();
                        // Because "END" is removed before the slash check, "Tập 8" becomes "
                        // 8/??", "12/12 END" becomes "12/12 " and a bare "END" becomes "/??".
                        if(name.contains("Tập")) {
                            name = name.replace("Tập", "");
                        }
                        if(name.contains("END")) {
                            name = name.replace("END", "");
                        }
                        if(!name.contains("/")) {
                            name = name + "/??";
                        }
                        movie.setGenre(name);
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

    /**
     * Parses the same page structure and episode text as loadLatestMovies; the path has no leading
     * slash, so the URL relies on tophdDomain ending with "/".
     */
    private void loadNewMovies() {
        try {
            String url = AppConfig.tophdDomain + "danh-sach/phim-moi.html";
            Document doc = Jsoup.connect(url).get();
            Elements listMovies = doc.select(".TpRwCont ul.MovieList li.TPostMv");
            for (Element info : listMovies) {
                Movie movie = new Movie();
                Element a = info.select("a").first();
                if (a != null) {
                    movie.setThumbnail(a.attr("href"));
                    Element img = a.getElementsByTag("img").first();
                    if (img != null) {
                        movie.setDescription(img.attr("src"));
                    }
                    Element eps = a.select("span.mli-eps").first();
                    if (eps != null) {
                        // drop "Tập" and "END", append "/??" when no total is shown
                        String name = eps.text();
                        if(name.contains("Tập")) {
                            name = name.replace("Tập", "");
                        }
                        if(name.contains("END")) {
                            name = name.replace("END", "");
                        }
                        if(!name.contains("/")) {
                            name = name + "/??";
                        }
                        movie.setGenre(name);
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
}
