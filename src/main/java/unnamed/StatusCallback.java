/*
 * The three outcomes a caller can report: completed, failed or cancelled.
 */
package unnamed;

public interface StatusCallback {
    void onComplete();

    void onFailure();

    void onCancel();
}
