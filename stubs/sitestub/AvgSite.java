// Site stand-in (stubs/, see README): stands in for the AVG anime site (lists, search page, title
// and episode pages), in the markup of LoadHomeTask, MixedFilmLoadTask, PagedMoviesTask,
// VideoListLoader, MovieSearchTask.searchTrayItems and PlayAVGActivity. Its JSON APIs (search,
// episode lists, sources) sit behind hidden addresses, so it serves what the code reads without them.
package sitestub;

import java.util.List;

import sitestub.Catalogue.Title;

class AvgSite extends Site {

    /** Episodes per season range on a title page. */
    private static final int SEASON_SIZE = 10;

    AvgSite() {
        super("avg", "AVG");
    }

    @Override
    String other(Req r) {
        String p = r.path;
        if (p.equals("tap-moi-nhat") || p.equals("anime")) {
            return list(titles());
        } else if (p.startsWith("anime/")) {
            return list(Catalogue.where(titles(), "genre", seg(p, 1)));
        } else if (p.startsWith("tim-kiem/")) {
            return list(Catalogue.search(titles(), seg(p, 1)));
        }
        return null;
    }

    /** One tray, unpaged: the loaders read each list address once. */
    private String list(List<Title> titles) {
        StringBuilder sb = new StringBuilder("<section class='tray'><div class='tray-content'>");
        for (Title t : titles) {
            sb.append(card(t));
        }
        return html("AVG", "", sb + "</div></section>");
    }

    @Override
    String card(Title t) {
        return "<div class='tray-item'><a href='" + titleUrl(t) + "'><img class='lazy' data-src='" + img(t)
                + "'><div class='tray-item-description'><div class='tray-item-title'>" + esc(t.name)
                + "</div></div><div class='tray-film-update'>" + badge(t) + " tập</div></a></div>";
    }

    /**
     * A title's page at one episode: the container with the season and episode ids, and the
     * season ranges of the first server's episodes.
     */
    @Override
    String detail(Title t, int episode) {
        int aired = t.servers.get(0).episodes;
        StringBuilder sb = new StringBuilder("<div class='container' data-id='" + t.slug + "' data-episode-id='" + t.slug + "-" + episode
                + "'><h1>" + esc(t.name) + "</h1><div class='season-list'>");
        for (int from = 1, n = 1; from <= aired; from += SEASON_SIZE, n++) {
            sb.append("<div class='season-item' data-id='").append(t.slug).append("-s").append(n).append("' data-begin='").append(from)
                    .append("' data-end='").append(Math.min(from + SEASON_SIZE - 1, aired)).append("'><span class='season-item-name'>Phần ")
                    .append(n).append("</span></div>");
        }
        return html(t.name, "", sb + "</div><p>" + esc(t.description) + "</p></div>");
    }

    /** The player reads no watch page: its sources come from the hidden API. */
    @Override
    String watch(Title t, int server, int episode) {
        return null;
    }
}
