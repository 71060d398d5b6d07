/*
 * Callbacks to open a Movie, one of them also passing a View.
 */
package unnamed;

import android.view.View;

public interface MenuListener {
    void onItemOpen(Movie movie);
    void onItemOpenWithView(Movie movie, View view);
}
