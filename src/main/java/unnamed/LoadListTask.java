/*
 * Scrapes one listing page, whose URL is the first execute argument, and streams its entries into
 * the caller's list. The worker adds each parsed Movie to loaded under a lock and calls
 * publishProgress; onProgressUpdate drains loaded into the caller's list on the main thread and
 * notifies the listener after each drain.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LoadListTask extends AsyncTask<String, Void, Boolean> {
    private Context context;
    private ArrayList<Movie> movies;
    private StatusCallback listener;
    private final ArrayList<Movie> loaded = new ArrayList<>();

    public LoadListTask(Context context, ArrayList<Movie> movies, StatusCallback listener) {
        this.context = context;
        this.movies = movies;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Empties the caller's list on the main thread before any batch arrives, so it ends up
        // holding only this page's entries.
        movies.clear();

        listener.onComplete();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        AppUtils.warmUp(context);
        parseList(params[0]);

        // Returns true whether or not the page loaded, because parseList catches every Exception
        // itself.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        listener.onFailure();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        // Drains under the same lock the worker adds with; one call can move several entries
        // queued since the last update, and a later call may find loaded empty and add nothing,
        // yet it still notifies the listener.
        synchronized (loaded) {
            movies.addAll(loaded);
            loaded.clear();
        }

        listener.onCancel();
    }

    private void parseList(String url) {
        try {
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
                        // Same cleanup as in LoadHomeTask: "Tập 8" becomes " 8/??", "12/12 END"
                        // becomes "12/12 " and a bare "END" becomes "/??".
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
                synchronized (loaded) {
                    loaded.add(movie);
                }
                publishProgress();
            }
        } catch (Exception e) {
        }
    }
}
