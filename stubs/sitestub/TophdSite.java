// Site stand-in (stubs/, see README): stands in for the TOPHD anime site (lists, search, title
// page, watch page and the player endpoint), in the markup of LoadHomeTask, MixedFilmLoadTask,
// PagedMoviesTask, MovieSearchTask.searchMovieListHtml, DetailATopHDActivity and
// PlayATopHDActivity. A second instance stands in for HH247, whose title and watch pages have
// TOPHD's markup (DetailHH247Activity, PlayHH247Activity).
package sitestub;

import java.util.List;

import sitestub.Catalogue.Title;

class TophdSite extends Site {

    TophdSite() {
        this("tophd", "TOPHD");
    }

    TophdSite(String prefix, String source) {
        super(prefix, source);
    }

    @Override
    String other(Req r) {
        String p = r.path;
        if (p.equals("danh-sach/phim-moi.html")) {
            return list(titles(), 1);
        } else if (p.startsWith("danh-sach/phim-bo/") || p.startsWith("danh-sach/phim-le/")) {
            return list(Catalogue.where(titles(), "type", seg(p, 1).equals("phim-le") ? "movie" : "series"), trang(p));
        } else if (p.startsWith("tim-kiem/")) {
            return list(Catalogue.search(titles(), seg(p, 1).replaceAll("\\.html$", "")), 1);
        }
        return null;
    }

    /**
     * Root path: the player's POST to AppConfig.baseUrl + "ajax/player", form id=data-id
     * ("<prefix>.<slug>.<server>"), ep=data-ep, answered with the player script's
     * "sources: [{file, label}]" when the id is this site's.
     */
    @Override
    String rootPage(Req r) {
        String[] m = r.path.equals("ajax/player") && r.post() ? match("([^.]+)\\.([^.]+)\\.(\\d+)", "" + r.form.get("id")) : null;
        Title t = m == null || !m[1].equals(prefix) ? null : title(m[2]);
        int server = m == null ? 0 : num(m[3], 0), episode = num(r.form.get("ep"), 0);
        if (t == null || !t.has(server, episode)) {
            return null;
        }
        return "jwplayer('player').setup({sources: " + GSON.toJson(sources(t, server, episode)) + ", width: '100%'});";
    }

    private String list(List<Title> titles, int page) {
        return html(prefix.toUpperCase(), "", "<div class='TpRwCont'><main><section><ul class='MovieList'>" + cards(titles, page) + "</ul></section></main></div>");
    }

    @Override
    String card(Title t) {
        return "<li class='TPostMv'><article><a href='" + titleUrl(t) + "'><div class='Image'><figure><img src='" + img(t)
                + "'></figure><span class='mli-eps'>Tập " + badge(t) + "</span></div><h2 class='Title'>" + esc(t.name)
                + "</h2></a></article></li>";
    }

    @Override
    String detail(Title t, int episode) {
        StringBuilder sb = new StringBuilder("<div class='TpRwCont'><main><article class='TPost'><div class='Image'><figure><img src='")
                .append(img(t)).append("'></figure><a class='watch_button_more' href='").append(watchUrl(t, 0, episode))
                .append("'>Xem phim</a></div><h1 class='Title'>").append(esc(t.name)).append("</h1><div class='Description'>")
                .append(esc(t.description)).append("</div><footer><p class='Info'><span class='Date'>").append(t.year)
                .append("</span></p></footer><div id='MvTb-Info'><div class='mvici-left'><ul class='InfoList'>");
        for (String line : new String[]{"Thể loại: " + Catalogue.get().genreNames(t), "Thời lượng: " + badge(t) + " tập"}) {
            sb.append("<li class='AAIco-adjust'>").append(esc(line)).append("</li>");
        }
        sb.append("</ul></div></div><div class='SeasonList'>");
        for (int k = 1; k <= t.servers.get(0).episodes; k++) {
            sb.append("<a href='").append(watchUrl(t, 0, k)).append(k == episode ? "' class='active'>" : "'>").append(k).append("</a>");
        }
        sb.append("</div></article></main></div><div class='MovieListRelated'><div class='owl-wrapper-outer'>");
        for (Title o : related(t)) {
            sb.append("<div class='owl-item'>").append(card(o)).append("</div>");
        }
        return html(t.name, "", sb + "</div></div>");
    }

    @Override
    String watch(Title t, int server, int episode) {
        StringBuilder sb = new StringBuilder("<div id='list-server'>");
        for (int i = 0; i < t.servers.size(); i++) {
            sb.append("<div class='server'><span class='server-name'>").append(esc(t.servers.get(i).name))
                    .append(":</span><ul class='list-episode'>");
            for (int k = 1; k <= t.servers.get(i).episodes; k++) {
                sb.append("<li class='episode'><a href='").append(watchUrl(t, i, k)).append("' data-id='").append(prefix).append('.')
                        .append(t.slug).append('.').append(i).append("' data-ep='").append(k)
                        .append(i == server && k == episode ? "' class='active'>" : "'>").append(k).append("</a></li>");
            }
            sb.append("</ul></div>");
        }
        return html(t.name, "", sb + "</div><div id='player'></div>");
    }
}
