/*
 * Callback for a click on an Episode at a list position.
 */
package unnamed;

public interface ItemClickListener {
    void onItemClick(Episode episode, int position);
}
