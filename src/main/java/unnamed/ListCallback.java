package unnamed;

/**
 * Progress of the home tab's new-updates and top-chart loads.
 */
public interface ListCallback {
    void onHomeStart();
    void onHomeProgress();
    void onHomeLoaded();
    void onRankingStart();
    void onRankingLoaded();
}
