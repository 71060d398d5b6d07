// Site stand-in (stubs/, see README): stands in for the AH anime site (lists, search, title and
// episode pages, watch page), in the markup of LoadHomeTask, MixedFilmLoadTask, VideoListLoader,
// SingleSourceLoadTask, PagedMoviesTask, MovieSearchTask.searchAh and DetailAHActivity.
package sitestub;

import java.util.List;

import sitestub.Catalogue.Title;

class AhSite extends Site {

    AhSite() {
        super("ah", "AH");
    }

    @Override
    String other(Req r) {
        String p = r.path;
        if (p.equals("phim-moi-cap-nhap")) {
            return list(titles(), r.page());
        } else if (p.equals("phim-bo") || p.equals("phim-le")) {
            return list(Catalogue.where(titles(), "type", p.equals("phim-le") ? "movie" : "series"), r.page());
        } else if (p.equals("tim-kiem")) {
            return list(Catalogue.search(titles(), r.query("q")), r.page());
        } else if (p.startsWith("phim-phat-hanh/")) {
            return list(Catalogue.where(titles(), "year", seg(p, 1)), r.page());
        }
        return null;
    }

    /**
     * Root paths: the episode pages DetailAHActivity builds as AppConfig.baseUrl + "/phim/" + href,
     * and the genre, year and country lists that VideoListLoader reads as "url?page=N".
     */
    @Override
    String rootPage(Req r) {
        String[] list = rootList(r);
        if (list != null && list[1] == null) {
            return list(Catalogue.where(titles(), "root", list[0]), r.page());
        }
        return r.path.startsWith("phim/") ? page(r) : null;
    }

    private String list(List<Title> titles, int page) {
        return html("AH", "", "<div id='ah-container'><div class='ah-row-film'>" + cards(titles, page) + "</div></div>");
    }

    @Override
    String card(Title t) {
        return "<div class='ah-col-film'><div class='ah-pad-film'><a href='" + titleUrl(t) + "'><span class='number-ep-film'>"
                + badge(t) + "</span><img src='" + img(t) + "'><span class='name-film'>" + esc(t.name) + "</span></a></div></div>";
    }

    @Override
    String detail(Title t, int episode) {
        StringBuilder episodes = new StringBuilder();
        for (int k = 1; k <= t.servers.get(0).episodes; k++) {
            // relative: the detail screen prefixes AppConfig.baseUrl + "/phim/"
            episodes.append("<a href='").append(t.slug).append("/tap-").append(k).append(".html'")
                    .append(k == episode ? " class='active'>" : ">").append(k).append("</a>");
        }
        return html(t.name, "", "<div id='ah-pif'><div class='ah-pif-fname'><a href='" + titleUrl(t) + "'>" + esc(t.name)
                + "</a></div><div class='ah-pif-fdetails'><ul><li>Năm phát hành: " + t.year + "</li><li>Thời lượng: "
                + badge(t) + " tập</li><li>Thể loại: " + esc(Catalogue.get().genreNames(t)) + "</li></ul></div>"
                + "<div class='ah-pif-fcontent'><p>" + esc(t.description) + "</p></div><a class='button-one' href='"
                + watchUrl(t, 0, episode) + "'>Xem phim</a><div class='ah-pif-relation'>" + episodes + "</div></div>");
    }

    @Override
    String watch(Title t, int server, int episode) {
        return AhiaSite.watchPage(this, t, server, episode);
    }
}
