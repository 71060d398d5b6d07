// Site stand-in (stubs/, see README): stands in for the AVNN anime site (search, title page, watch
// page, player endpoint), in the markup of MovieSearchTask.searchListMovie, DetailAVNNActivity and
// PlayAVNNActivity.
package sitestub;

import sitestub.Catalogue.Title;

class AvnnSite extends Site {

    AvnnSite() {
        super("avnn", "AVNN");
    }

    /** An episode's number: film * 10000 + server * 1000 + episode. */
    private static int episodeId(Title t, int server, int episode) {
        return AhdSite.filmId(t) * 10000 + server * 1000 + episode;
    }

    /** Watch pages, relative to the site: "xem-phim/<slug>/tap-<episode>-<episode id>". */
    private static String watchPath(Title t, int server, int episode) {
        return "xem-phim/" + t.slug + "/tap-" + episode + "-" + episodeId(t, server, episode);
    }

    @Override
    String watchUrl(Title t, int server, int episode) {
        return base() + watchPath(t, server, episode);
    }

    @Override
    String page(Req r) {
        String[] m = match("xem-phim/([^/]+)/tap-\\d+-(\\d+)", r.path);
        if (m == null) {
            return super.page(r);
        }
        Title t = title(m[1]);
        int id = num(m[2], 0);
        return t == null || AhdSite.filmId(t) != id / 10000 || !t.has(id / 1000 % 10, id % 1000) ? null
                : watch(t, id / 1000 % 10, id % 1000);
    }

    /**
     * Search "search/<kw-kw>/"; the player endpoint AppConfig.getPlayerQuery() + "<episode id>"
     * ("ajax/player?id=…&player=videojs"), whose source links carry the video after "url=";
     * and that link's page.
     */
    @Override
    String other(Req r) {
        if (r.path.startsWith("search/")) {
            StringBuilder sb = new StringBuilder();
            for (Title t : Catalogue.search(titles(), seg(r.path, 1))) {
                sb.append(card(t));
            }
            return html("AVNN", "", "<div id='main'><div class='list_movie'><ul>" + sb + "</ul></div></div>");
        } else if (r.path.equals("ajax/player")) {
            int id = num(r.query("id"), 0);
            Title t = AhdSite.film(this, String.valueOf(id / 10000));
            if (t == null || !t.has(id / 1000 % 10, id % 1000)) {
                return null;
            }
            String video = sources(t, id / 1000 % 10, id % 1000).get(0).get("file");
            return "<video id='player' class='video-js'><source src='" + base() + "player.html?url=" + A4uSite.encode(video)
                    + "' type='video/mp4'></video>";
        } else if (r.path.equals("player.html") && r.query("url").startsWith(SiteServer.host())) {
            return html("AVNN", "", "<video controls src='" + esc(r.query("url")) + "'></video>");
        }
        return null;
    }

    /** A list item; links are root-relative ("/phim/<slug>/"), posters lazy-loaded (data-original). */
    @Override
    String card(Title t) {
        return "<li class='item'><div class='thumb'><img src='' data-original='" + img(t) + "'></div><h3 class='title'><a href='/phim/"
                + t.slug + "/'><span class='title-vie'>" + esc(t.name) + "</span></a></h3><div class='information'>"
                + "<div class='episodes'>" + badge(t) + "</div><div class='year'>" + t.year + "</div></div></li>";
    }

    @Override
    String detail(Title t, int episode) {
        StringBuilder related = new StringBuilder();
        for (Title o : related(t)) {
            related.append(card(o));
        }
        return html(t.name, "", "<div class='movie-info'><h1>" + esc(t.name) + "</h1><p>Năm " + t.year + "</p><p>Thời lượng "
                + badge(t) + " tập</p><p>Thể loại " + esc(Catalogue.get().genreNames(t)) + "</p><div class='play'><a href='"
                + watchUrl(t, 0, episode) + "'>Xem phim</a></div></div><div class='movie-storyline'>" + esc(t.description)
                + "</div><div class='related'><div class='list_movie'><ul>" + related + "</ul></div></div>");
    }

    /** The servers with their episodes; the links are relative to the site (the player prefixes it). */
    @Override
    String watch(Title t, int server, int episode) {
        StringBuilder sb = new StringBuilder("<div id='main'><div id='tools-wrapper'><div id='_listep'>");
        for (int i = 0; i < t.servers.size(); i++) {
            sb.append("<div class='sv'><span class='svname'>").append(esc(t.servers.get(i).name)).append(":</span><div class='svep'>");
            for (int k = 1; k <= t.servers.get(i).episodes; k++) {
                sb.append("<a href='").append(watchPath(t, i, k)).append(i == server && k == episode ? "' class='active'>" : "'>")
                        .append(k).append("</a>");
            }
            sb.append("</div></div>");
        }
        return html(t.name, "", sb + "</div></div><div id='player'></div></div>");
    }
}
