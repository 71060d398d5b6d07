// Site stand-in (stubs/, see README): stands in for the ABT anime site (search, title page), in the
// markup of MovieSearchTask.searchArticles and DetailABTActivity. Its watch pages are ATVN's markup,
// as its player is ATVN's (PlayABTActivity extends PlayATVNActivity), so it extends AtvnSite.
package sitestub;

import sitestub.Catalogue.Title;

class AbtSite extends AtvnSite {

    AbtSite() {
        super("abt", "ABT");
    }

    /** Search "tim-kiem/<kw-kw>.html". */
    @Override
    String other(Req r) {
        if (!r.path.startsWith("tim-kiem/")) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Title t : Catalogue.search(titles(), seg(r.path, 1).replaceAll("\\.html$", ""))) {
            sb.append(card(t));
        }
        return html("ABT", "", "<div id='main'><div class='row'>" + sb + "</div></div>");
    }

    @Override
    String rootPage(Req r) {
        return null;
    }

    @Override
    String card(Title t) {
        return "<div class='article-col'><div class='featured-image'><a href='" + titleUrl(t) + "' title='" + esc(t.name)
                + "'><img src='" + img(t) + "'><span class='icon-chapter'>" + badge(t) + "</span></a></div><h3>"
                + esc(t.name) + "</h3></div>";
    }

    @Override
    String detail(Title t, int episode) {
        return html(t.name, "", "<div class='div-more-info'><h1>" + esc(t.name) + "</h1><ul class='more-info'><li>Năm phát sóng: "
                + t.year + "</li><li>Số tập: " + badge(t) + "</li><li>Thể loại: " + esc(Catalogue.get().genreNames(t))
                + "</li></ul><a class='btn btn-danger' href='" + watchUrl(t, 0, episode) + "'>Xem phim</a></div>"
                + "<section class='article-content'><p>" + esc(t.description) + "</p></section>");
    }
}
