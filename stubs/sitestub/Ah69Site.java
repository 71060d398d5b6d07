// Site stand-in (stubs/, see README): stands in for the AH69 anime site (lists, search, title page,
// watch page), in the markup of MixedFilmLoadTask, PagedMoviesTask, MovieSearchTask.searchPostWidgets
// and DetailAH69AActivity; its player is AVN's, which is AHiA's, so its watch page is AHiA's.
package sitestub;

import java.util.List;

import sitestub.Catalogue.Title;

class Ah69Site extends Site {

    Ah69Site() {
        super("ah69", "AH69");
    }

    @Override
    String other(Req r) {
        String p = r.path;
        if (p.equals("anime-moi-cap-nhat.html")) {
            return list(titles(), 1);
        } else if (p.startsWith("phim-bo/") || p.startsWith("phim-le/")) {
            return list(Catalogue.where(titles(), "type", p.startsWith("phim-le/") ? "movie" : "series"), trang(p));
        } else if (p.startsWith("tim-kiem/")) {
            return list(Catalogue.search(titles(), seg(p, 1)), 1);
        }
        return null;
    }

    private String list(List<Title> titles, int page) {
        return html("AH69", "", "<div id='content'><div class='post'>" + cards(titles, page) + "</div></div>");
    }

    @Override
    String card(Title t) {
        return card(t, titleUrl(t));
    }

    /** A list item; the title pages list related titles with a link relative to the site. */
    private String card(Title t, String href) {
        return "<div class='widget-post'><a href='" + href + "'><img class='post-thumb' data-original='" + img(t)
                + "'><span class='status'>Tập " + badge(t) + "</span></a><div class='tenphim_hinhanh'><h2>" + esc(t.name)
                + "</h2></div></div>";
    }

    @Override
    String detail(Title t, int episode) {
        String[][] info = {{"Trạng thái:", "Tập " + badge(t)}, {"Lượt xem:", "" + t.views}, {"Mùa:", t.season + " " + t.year},
                {"Thể loại:", Catalogue.get().genreNames(t)}, {"Loại:", t.type.equals("movie") ? "Phim lẻ" : "Phim bộ"}, {"Năm phát hành:", "" + t.year},
                {"Số tập:", badge(t)}};
        StringBuilder sb = new StringBuilder("<div class='movie-info'><h1>").append(esc(t.name))
                .append("</h1><div class='movie-button'><a class='btn-red' href='").append(watchUrl(t, 0, 1)).append("'>Xem phim</a></div>");
        for (String[] line : info) {
            sb.append("<p><span class='info-phimcms'>").append(line[0]).append("</span> <span class='info-phimcms-2'>").append(esc(line[1]))
                    .append("</span></p>");
        }
        sb.append("</div><div id='description-clip'><div class='message'>").append(esc(t.description))
                .append("</div></div><div class='movie-info-block'>");
        for (Title o : related(t)) {
            sb.append(card(o, "/phim/" + o.slug + "/"));
        }
        return html(t.name, "", sb + "</div>");
    }

    @Override
    String watch(Title t, int server, int episode) {
        return AhiaSite.watchPage(this, t, server, episode);
    }
}
