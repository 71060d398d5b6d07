// Site stand-in (stubs/, see README): stands in for the AVN anime site (lists, search, ranking,
// title page, watch page), in the markup of LoadHomeTask, LoadRankingTask, RankingTask,
// MixedFilmLoadTask, VideoListLoader, SingleSourceLoadTask, PagedMoviesTask,
// MovieSearchTask.searchWidgetPosts and DetailAVNActivity.
package sitestub;

import java.util.List;

import sitestub.Catalogue.Title;

class AvnSite extends Site {

    AvnSite() {
        super("avn", "AVN");
    }

    @Override
    String other(Req r) {
        String p = r.path;
        if (p.startsWith("danh-sach/xem-nhieu-")) {
            return list(Catalogue.byViews(titles()), trang(p));
        } else if (p.startsWith("danh-sach/phim-bo/") || p.startsWith("danh-sach/phim-le/")) {
            return list(Catalogue.where(titles(), "type", seg(p, 1).equals("phim-le") ? "movie" : "series"), trang(p));
        } else if (p.startsWith("tag/")) {
            return list(Catalogue.where(titles(), "tag", seg(p, 1)), trang(p));
        } else if (p.startsWith("tim-kiem/")) {
            return list(Catalogue.search(titles(), seg(p, 1).replaceAll("\\.html$", "")), 1);
        }
        return null;
    }

    /** Root paths: the genre, year and country lists as VideoListLoader's widget loader cuts them. */
    @Override
    String rootPage(Req r) {
        String[] list = rootList(r);
        return list == null || list[1] == null ? null : list(Catalogue.where(titles(), "rootcut", list[0]), num(list[1], 1));
    }

    private String list(List<Title> titles, int page) {
        return html("AVN", "", "<div id='content'>" + cards(titles, page) + "</div>");
    }

    @Override
    String card(Title t) {
        return "<div class='widget-post'><a href='" + titleUrl(t) + "'><img src='" + img(t) + "'><span class='status'>Tập "
                + badge(t) + "</span></a><div class='tenphim-hinhanh'><a href='" + titleUrl(t) + "'><h2>" + esc(t.name)
                + "</h2></a></div></div>";
    }

    @Override
    String detail(Title t, int episode) {
        StringBuilder related = new StringBuilder();
        for (Title o : related(t)) {
            related.append(card(o));
        }
        return html(t.name, "", "<div class='movie-info'><h1>" + esc(t.name) + "</h1><a class='btn-red' href='"
                + watchUrl(t, 0, 1) + "'>Xem phim</a>" + info("Năm phát hành:", "" + t.year) + info("Số tập anime:", badge(t))
                + info("Thể loại:", Catalogue.get().genreNames(t)) + "</div><div id='description-clip'><div class='message'>"
                + esc(t.description) + "</div></div><div class='movie-info-block'>" + related + "</div>");
    }

    private static String info(String label, String value) {
        return "<p><span class='info-phimcms'>" + label + "</span> <span class='info-phimcms-2'>" + esc(value) + "</span></p>";
    }

    @Override
    String watch(Title t, int server, int episode) {
        return AhiaSite.watchPage(this, t, server, episode);
    }
}
