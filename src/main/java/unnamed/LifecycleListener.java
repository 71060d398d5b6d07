package unnamed;

/**
 * Start and stop notifications passed on from a host lifecycle.
 */
public interface LifecycleListener {
    void onStart();
    void onStop();
}
