/*
 * Named container of Episode objects. getEpisodes returns the stored list itself, so editing it
 * changes the group; it is null until setEpisodes runs.
 */
package unnamed;

import java.util.ArrayList;

public class EpisodeGroup {
    private String name;
    private ArrayList<Episode> episodes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Episode> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(ArrayList<Episode> episodes) {
        this.episodes = episodes;
    }
}
