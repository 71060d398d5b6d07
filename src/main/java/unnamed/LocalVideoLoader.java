/*
 * Rebuilds a caller-owned list of Movie entries from the downloaded files on disk, off the main
 * thread, and reports start and end to a LifecycleListener. onPreExecute signals the start on the
 * UI thread. loadLocalVideos clears and refills the list in the background, and finishLoading
 * signals completion back on the UI thread. The list is changed from the background thread between
 * those two callbacks.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocalVideoLoader extends AsyncTask<Void, Void, Boolean> {
    private Activity activity;
    private LifecycleListener callback;
    private ArrayList<Movie> videos;

    public LocalVideoLoader(Activity context, ArrayList<Movie> videos, LifecycleListener callback) {
        super();
        this.activity = context;
        this.callback = callback;
        this.videos = videos;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.callback.onLoadingStarted();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return loadLocalVideos(voids);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finishLoading(result);
    }

    /**
     * Each existing file becomes one Movie: name without ".mp4" as title, path as thumbnail and
     * description, formatted size as genre, and last-modified milliseconds as text in url. The
     * sort and DownloadedVideoAdapter both parse that url back into a number. Any exception stops
     * the loop and leaves the list with what was added so far, unsorted. The method returns true
     * either way.
     */
    protected Boolean loadLocalVideos(Void... voids) {
        videos.clear();

        try {
            File[] filenames = AnimeStorage.getInstance(activity).listDownloadedFiles();
            int fileCount = filenames.length;

            for (int i = 0; i < fileCount; i++) {
                if (filenames[i].exists()) {
                    Movie movie = new Movie();
                    // replace removes every ".mp4" in the name, not only a trailing one.
                    movie.setOriginalTitle(filenames[i].getName().replace(".mp4", ""));
                    movie.setThumbnail(filenames[i].getPath());
                    movie.setGenre(AppUtils.formatFileSize(filenames[i].length()));
                    movie.setDescription(filenames[i].getPath());
                    movie.setUrl("" + filenames[i].lastModified());
                    videos.add(movie);
                }
            }

            Collections.sort(videos, new Comparator<Object>() {
                @Override
                public int compare(Object a, Object b) {
                    return compareByDateDesc((Movie) a, (Movie) b);
                }

                // Newest first
                int compareByDateDesc(Movie a, Movie b) {
                    // Larger timestamps sort first, e.g. 2000 comes before 1000.
                    if (Long.parseLong(a.getUrl()) > Long.parseLong(b.getUrl())) {
                        return -1;
                    } else if (Long.parseLong(a.getUrl()) < Long.parseLong(b.getUrl())) {
                        return  1;
                    }
                    return 0;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    protected void finishLoading(Boolean result) {
        // AsyncTask's own onPostExecute is empty. The listener then runs on the UI thread.
        super.onPostExecute(result);
        this.callback.onLoadingFinished();
    }
}
