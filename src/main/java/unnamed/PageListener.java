/*
 * Callbacks reporting a page position when scrolled and when selected.
 */
package unnamed;

public interface PageListener {
    void onPageScrolled(int position);
    void onPageSelected(int position);
}
