// Site stand-in (stubs/, see README): stands in for the A4U anime site (search, title page, watch
// pages), in the markup of MovieSearchTask.searchContenedor, DetailA4UActivity and PlayA4UActivity.
package sitestub;

import java.net.URLEncoder;

import sitestub.Catalogue.Title;

class A4uSite extends Site {

    A4uSite() {
        super("a4u", "A4U");
    }

    /** Search is the site root with "?s=<keyword>"; "player.html?url=<video>" is the player frame. */
    @Override
    String other(Req r) {
        if (r.path.equals("player.html") && r.query("url").startsWith(SiteServer.host())) {
            return html("A4U", "", "<video controls src='" + esc(r.query("url")) + "'></video>");
        } else if (!r.path.isEmpty() || r.query("s").isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Title t : Catalogue.search(titles(), r.query("s"))) {
            sb.append(card(t));
        }
        return html("A4U", "", "<div id='contenedor'><div class='contenido'><div class='box'><div class='box_item'>"
                + "<div class='peliculas'><div class='items'>" + sb + "</div></div></div></div></div></div>");
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    String card(Title t) {
        return "<div class='item'><a href='" + titleUrl(t) + "'><img src='" + img(t) + "'><span class='imdb'>" + badge(t)
                + "</span><span class='fixyear'>" + esc(t.name) + "</span></a></div>";
    }

    /** The episode links are the first server's watch pages; the play link is the last link of div.data. */
    @Override
    String detail(Title t, int episode) {
        StringBuilder episodes = new StringBuilder();
        for (int k = 1; k <= t.servers.get(0).episodes; k++) {
            episodes.append("<div class='list-post-anime'><a href='").append(watchUrl(t, 0, k)).append("'>Tập ").append(k)
                    .append("</a></div>");
        }
        return html(t.name, "", "<div class='data'><h1>" + esc(t.name) + "</h1><p class='meta_dd'>Năm SX " + t.year
                + "</p><p class='meta_dd'>Số Tập " + badge(t) + "</p><p class='meta_dd'>Thể Loại "
                + esc(Catalogue.get().genreNames(t)) + "</p><a class='play' href='" + watchUrl(t, 0, episode)
                + "'>Xem phim</a></div><div class='entry-content'><p>" + esc(t.description) + "</p></div>"
                + "<div class='anime-lien-quan'>" + episodes + "</div>");
    }

    /** The servers with their episodes, and the episode's video in the player iframe's "url=". */
    @Override
    String watch(Title t, int server, int episode) {
        StringBuilder sb = new StringBuilder("<div id='topplayer'><div id='mediaplayer'><iframe src='" + base() + "player.html?url="
                + encode(sources(t, server, episode).get(0).get("file")) + "'></iframe></div><div class='serverlist'>");
        for (int i = 0; i < t.servers.size(); i++) {
            sb.append("<div class='movie-part'><span class='server'>Server ").append(esc(t.servers.get(i).name))
                    .append("</span><div class='episodelist'>");
            for (int k = 1; k <= t.servers.get(i).episodes; k++) {
                sb.append("<a href='").append(watchUrl(t, i, k)).append("'>Tập ").append(k).append("</a>");
            }
            sb.append("</div></div>");
        }
        return html(t.name, "", sb + "</div></div>");
    }
}
