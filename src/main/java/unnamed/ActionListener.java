/*
 * Callback pair for two actions on a Movie at a list position.
 */
package unnamed;

public interface ActionListener {
    void onPrimaryAction(Movie movie, int position);
    void onSecondaryAction(Movie movie, int position);
}
