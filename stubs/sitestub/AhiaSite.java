// Site stand-in (stubs/, see README): stands in for the AHiA anime site (lists, search, title page,
// watch page), in the markup of MixedFilmLoadTask, PagedMoviesTask, MovieSearchTask.searchLoopContent,
// DetailAHiAActivity and PlayAHiAActivity. Its watch page is also AH's, AVN's, AH69's, ACLIP's and
// ATIN's, whose players are AHiA's.
package sitestub;

import java.util.List;

import sitestub.Catalogue.Title;

class AhiaSite extends Site {

    AhiaSite() {
        super("ahia", "AHiA");
    }

    @Override
    String other(Req r) {
        if (r.path.isEmpty() && r.query.containsKey("s")) {
            return list(Catalogue.search(titles(), r.query("s")), 1);
        }
        String[] m = match("anime-moi/(?:page/(\\d+)/)?", r.path);
        return m == null ? null : list(titles(), num(m[1], 1));
    }

    private String list(List<Title> titles, int page) {
        return html("AHiA", "", "<div id='content'><div class='loop-content'><div class='nag'>" + cards(titles, page) + "</div></div></div>");
    }

    @Override
    String card(Title t) {
        return "<div class='item item-post'><div class='thumb'><a class='clip-link' href='" + titleUrl(t) + "'><img src='" + img(t)
                + "'></a></div><div class='data'><h2 class='entry-title'>" + esc(t.name) + "</h2><span class='thoiluong'>Tập "
                + badge(t) + "</span></div></div>";
    }

    @Override
    String detail(Title t, int episode) {
        String[] info = {"Trạng thái: Tập " + badge(t), "Loại: " + (t.type.equals("movie") ? "Phim lẻ" : "Phim bộ"), "Mùa: " + t.season + " " + t.year,
                "Thể loại: " + Catalogue.get().genreNames(t), "Lượt xem: " + t.views, "Thời lượng: " + t.episodes + " tập",
                "Năm phát hành: " + t.year};
        StringBuilder sb = new StringBuilder("<div id='page-info'><div class='info'><div class='poster'><img src='").append(img(t))
                .append("'><a class='btn' href='").append(watchUrl(t, 0, 1)).append("'>Xem phim</a></div><div class='col2'><h1>")
                .append(esc(t.name)).append("</h1><dl>");
        for (String line : info) {
            sb.append("<dd>").append(esc(line)).append("</dd>");
        }
        sb.append("</dl></div><div class='related-posts'><div class='section-content'>");
        for (Title o : related(t)) {
            sb.append(card(o));
        }
        return html(t.name, "", sb + "</div></div></div></div><div id='details'><div class='entry-content'><p>" + esc(t.description)
                + "</p></div></div>");
    }

    @Override
    String watch(Title t, int server, int episode) {
        return watchPage(this, t, server, episode);
    }

    /**
     * The watch page that AHiA's player reads, for each site whose player is AHiA's: the servers
     * ("#serverlist .server .label") with their episodes ("ul.episodelist li a"), each linking to
     * its own watch page, which is also the episode page the player then fetches for the video
     * files ("sources: [{file, label}],tracks").
     */
    static String watchPage(Site site, Title t, int server, int episode) {
        StringBuilder sb = new StringBuilder("<div id='serverlist'>");
        for (int i = 0; i < t.servers.size(); i++) {
            sb.append("<div class='server'><span class='label'>").append(esc(t.servers.get(i).name)).append(":</span><ul class='episodelist'>");
            for (int k = 1; k <= t.servers.get(i).episodes; k++) {
                sb.append("<li><a href='").append(site.watchUrl(t, i, k)).append(i == server && k == episode ? "' class='active'>" : "'>")
                        .append(k).append("</a></li>");
            }
            sb.append("</ul></div>");
        }
        return html(t.name, "", sb + "</div><div id='player'></div><script>jwplayer('player').setup({sources: "
                + GSON.toJson(sources(t, server, episode)) + ",tracks: []});</script>");
    }
}
