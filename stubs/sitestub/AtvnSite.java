// Site stand-in (stubs/, see README): stands in for the ATVN anime site (lists, search, upcoming,
// CSRF-guarded ranking, title page, watch page), in the markup of LoadHomeTask, LoadRankingTask,
// RankingTask, MixedFilmLoadTask, VideoListLoader, SingleSourceLoadTask, PagedMoviesTask,
// UpcomingMoviesTask, MovieSearchTask.searchFilmList, DetailATVNActivity and PlayATVNActivity.
package sitestub;

import java.util.List;
import java.util.UUID;

import sitestub.Catalogue.Title;

class AtvnSite extends Site {

    /** The CSRF token the pages give; the ranking POST is answered only with it. */
    private final String token = UUID.randomUUID().toString().replace("-", "");

    AtvnSite() {
        this("atvn", "ATVN");
    }

    /** A site whose title and watch pages are this site's markup (ABT's watch pages). */
    AtvnSite(String prefix, String source) {
        super(prefix, source);
    }

    @Override
    String other(Req r) {
        String p = r.path;
        if (p.equals("nhom/anime.html")) {
            return list(titles(), r.page());
        } else if (p.equals("nhom/phim-sap-chieu.html")) {
            return list(Catalogue.where(titles(), "upcoming", "true"), r.page());
        } else if (p.equals("danh-sach/movies.html")) {
            return list(Catalogue.where(titles(), "type", "movie"), r.page());
        } else if (p.startsWith("the-loai/")) {
            return list(Catalogue.where(titles(), "genre", seg(p, 1).replaceAll("\\.html$", "")), r.page());
        } else if (p.startsWith("tim-kiem/")) {
            return list(Catalogue.search(titles(), seg(p, 1).replaceAll("\\.html$", "")), r.page());
        } else if (p.equals("bang-xep-hang.html")) {
            r.ex.getResponseHeaders().add("Set-Cookie", "XSRF-TOKEN=" + token + "; Path=/");
            return html("ATVN", "<meta name='csrf-token' content='" + token + "'>", "<div id='rank'></div>");
        } else if (p.equals("ajax/rank") && r.post()) {
            if (!token.equals(r.header("X-CSRF-TOKEN"))) {
                r.status = 419;
                return "";
            }
            StringBuilder sb = new StringBuilder("<ul class='rank-film-list'>");
            List<Title> ranked = Catalogue.byViews(titles());
            int from = (Math.max(num(r.form.get("page"), 1), 1) - 1) * PAGE_SIZE;
            for (int i = from; i < ranked.size() && i < from + PAGE_SIZE; i++) {
                Title t = ranked.get(i);
                sb.append("<li class='item'><a href='").append(titleUrl(t)).append("'><img src='").append(img(t)).append("'><h3>")
                        .append(esc(t.name)).append("</h3></a><div class='time'>Số tập: ").append(badge(t))
                        .append("</div><div class='film_deatail'>Năm: ").append(t.year).append("</div></li>");
            }
            return sb + "</ul>";
        }
        return null;
    }

    /** Root paths: the season lists, AppConfig.baseUrl + "/tim-kiem/q1%202019.html", are this site's search. */
    @Override
    String rootPage(Req r) {
        return r.path.startsWith("tim-kiem/") ? other(r) : null;
    }

    private String list(List<Title> titles, int page) {
        return html("ATVN", "", "<div class='film-list'>" + cards(titles, page) + "</div>");
    }

    @Override
    String card(Title t) {
        return "<div class='film_item'><a href='" + titleUrl(t) + "'><img src='" + img(t) + "'></a><div class='mode'><span class='time'>"
                + badge(t) + " tập</span><span class='year'>" + t.year + "</span></div><div class='noidung'><h3 class='tooltip_title'>"
                + esc(t.name) + "</h3><div class='tooltip_content'>" + esc(t.description) + "</div></div></div>";
    }

    @Override
    String detail(Title t, int episode) {
        StringBuilder episodes = new StringBuilder();
        for (int k = 1; k <= t.servers.get(0).episodes; k++) {
            episodes.append(k == episode ? "<li class='current'>" : "<li>").append("<a href='").append(watchUrl(t, 0, k)).append("'>")
                    .append(k).append("</a></li>");
        }
        return html(t.name, "", "<div class='film-info-page'><div class='div-more-info'><div class='name'><span class='name-vi'>"
                + esc(t.name) + "</span></div><ul class='more-info'><li>Năm phát sóng: " + t.year + "</li><li>Số tập: " + badge(t)
                + "</li><li>Thể loại: " + esc(Catalogue.get().genreNames(t)) + "</li></ul></div><a class='play-now' href='"
                + watchUrl(t, 0, 1) + "'>Xem phim</a><div class='content'><p>" + esc(t.description)
                + "</p></div><ul class='related_film'>" + episodes + "</ul></div>");
    }

    /**
     * The servers with their episodes, and the episode's sources as the inline JSON that the
     * player falls back to (its POST by episode id goes to a hidden URL and never comes here).
     */
    @Override
    String watch(Title t, int server, int episode) {
        StringBuilder sb = new StringBuilder("<ul class='listep'>");
        for (int i = 0; i < t.servers.size(); i++) {
            sb.append("<li><span class='svname'>").append(esc(t.servers.get(i).name)).append("</span>");
            for (int k = 1; k <= t.servers.get(i).episodes; k++) {
                sb.append("<a class='tapphim' id='ep_").append(i * 1000 + k).append("' href='").append(watchUrl(t, i, k)).append("'>")
                        .append(k).append("</a>");
            }
            sb.append("</li>");
        }
        return html(t.name, "<meta name='csrf-token' content='" + token + "'>", sb + "</ul><div id='player'></div><script>"
                + "jwplayer('player').setup({sources: " + GSON.toJson(sources(t, server, episode)) + ", width: '100%'});</script>");
    }
}
