package unnamed;

/**
 * Progress of a list load: started, one more item added, finished.
 */
public interface LoadCallback {
    void onLoadStart();
    void onItemLoaded();
    void onLoadFinished();
}
