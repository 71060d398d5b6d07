package unnamed;

/**
 * Start and end of a load.
 */
public interface LifecycleListener {
    void onLoadingStarted();
    void onLoadingFinished();
}
