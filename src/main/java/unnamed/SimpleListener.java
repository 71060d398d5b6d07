package unnamed;

/**
 * Start and end of a load that reports no progress in between.
 */
public interface SimpleListener {
    void onLoadStart();
    void onLoadFinished();
}
