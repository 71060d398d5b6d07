// Site stand-in (stubs/, see README): stands in for the AHD anime site (title page, watch page and
// the jwplayer playlist feed), in the markup of DetailAHDActivity and PlayAHDActivity.
package sitestub;

import java.util.Map;

import sitestub.Catalogue.Title;

class AhdSite extends Site {

    AhdSite() {
        super("ahd", "AHD");
    }

    /** The title's number on the sites that name titles by one (1-based catalogue position). */
    static int filmId(Title t) {
        return Catalogue.get().titles.indexOf(t) + 1;
    }

    /** The title of a film number that site carries, else null. */
    static Title film(Site site, String id) {
        int n = num(id, 0);
        return n < 1 || n > Catalogue.get().titles.size() ? null : site.title(Catalogue.get().titles.get(n - 1).slug);
    }

    /**
     * Watch pages are "xem-phim/<slug>-<film>/<server>-<episode>.html": the player takes the film
     * number after the last '-' of the parent path as the playlist's "size".
     */
    @Override
    String watchUrl(Title t, int server, int episode) {
        return base() + "xem-phim/" + t.slug + "-" + filmId(t) + "/" + server + "-" + episode + ".html";
    }

    @Override
    String page(Req r) {
        String[] m = match("xem-phim/[^/]+-(\\d+)/(\\d+)-(\\d+)\\.html", r.path);
        if (m == null) {
            return super.page(r);
        }
        Title t = film(this, m[1]);
        int server = num(m[2], 0), episode = num(m[3], 0);
        return t == null || !t.has(server, episode) ? null : watch(t, server, episode);
    }

    @Override
    String other(Req r) {
        return null;
    }

    /**
     * Root paths: the jwplayer RSS playlist, AppConfig.baseUrl + "/playlist/<film>/episode/<id>",
     * where id is the episode link's id (server * 1000 + episode).
     */
    @Override
    String rootPage(Req r) {
        String[] m = match("playlist/(\\d+)/episode/(\\d+)", r.path);
        Title t = m == null ? null : film(this, m[1]);
        int id = m == null ? 0 : num(m[2], 0);
        if (t == null || !t.has(id / 1000, id % 1000)) {
            return null;
        }
        StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><rss version='2.0' "
                + "xmlns:jwplayer='http://rss.jwpcdn.com/'><channel><title>" + esc(t.name) + "</title><item><title>"
                + (id % 1000) + "</title>");
        for (Map<String, String> s : sources(t, id / 1000, id % 1000)) {
            sb.append("<jwplayer:source file='").append(s.get("file")).append("' label='").append(s.get("label"))
                    .append("' type='video/mp4'/>");
        }
        r.type = "application/rss+xml; charset=utf-8";
        return sb + "</item></channel></rss>";
    }

    @Override
    String card(Title t) {
        return "<div class='item'><a class='poster' href='" + titleUrl(t) + "'><img src='" + img(t) + "'></a><span class='status'>Tập "
                + badge(t) + " Vietsub</span><a class='name' href='" + titleUrl(t) + "'>" + esc(t.name) + "</a></div>";
    }

    @Override
    String detail(Title t, int episode) {
        StringBuilder related = new StringBuilder();
        for (Title o : related(t)) {
            related.append(card(o));
        }
        return html(t.name, "", "<div class='info-film'><h1>" + esc(t.name) + "</h1><dl><dt>Năm phát hành:</dt><dd>" + t.year
                + "</dd><dt>Status:</dt><dd>" + badge(t) + "</dd><dt>Thể loại:</dt><dd>" + esc(Catalogue.get().genreNames(t))
                + "</dd></dl><div class='watch'><a href='" + watchUrl(t, 0, episode) + "'>Xem phim</a></div></div>"
                + "<div class='info-film-text'><div class='block-body'><p>" + esc(t.description) + "</p></div></div>"
                + "<div class='list-film'>" + related + "</div>");
    }

    @Override
    String watch(Title t, int server, int episode) {
        StringBuilder sb = new StringBuilder("<div class='servers'>");
        for (int i = 0; i < t.servers.size(); i++) {
            sb.append("<div class='server'><div class='name'>").append(esc(t.servers.get(i).name))
                    .append("</div><div class='episodes'><ul>");
            for (int k = 1; k <= t.servers.get(i).episodes; k++) {
                sb.append("<li><a href='").append(watchUrl(t, i, k)).append("' id='").append(i * 1000 + k)
                        .append(i == server && k == episode ? "' class='active'>" : "'>").append(k).append("</a></li>");
            }
            sb.append("</ul></div></div>");
        }
        return html(t.name, "", sb + "</div><div id='player'></div>");
    }
}
