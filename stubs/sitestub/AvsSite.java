// Site stand-in (stubs/, see README): stands in for the AVS anime site (lists, search, ranking,
// title page, watch page, player endpoint), in the markup of LoadHomeTask, LoadRankingTask,
// RankingTask, MixedFilmLoadTask, VideoListLoader, SingleSourceLoadTask, PagedMoviesTask,
// MovieSearchTask.searchMovieList, DetailAVSActivity and PlayAVSActivity.
package sitestub;

import java.util.HashMap;
import java.util.List;

import sitestub.Catalogue.Title;

class AvsSite extends Site {

    AvsSite() {
        super("avs", "AVS");
    }

    @Override
    String other(Req r) {
        String p = r.path;
        if (p.startsWith("danh-sach/")) {
            // danh-sach/<all|anime-bo|anime-le>/<order>/…[/trang-N.html]
            String kind = seg(p, 1);
            String type = kind.equals("anime-bo") ? "series" : kind.equals("anime-le") ? "movie" : null;
            return kind.equals("all") ? list(titles(), trang(p)) : type == null ? null : list(Catalogue.where(titles(), "type", type), trang(p));
        } else if (p.startsWith("the-loai/")) {
            return list(Catalogue.where(titles(), "genre", seg(p, 1)), trang(p));
        } else if (p.startsWith("season/")) {
            return list(Catalogue.where(titles(), "season", seg(p, 1)), trang(p));
        } else if (p.startsWith("tim-kiem/")) {
            return list(Catalogue.search(titles(), seg(p, 1)), 1);
        } else if (match("bang-xep-hang/(day|week|month|year)\\.html", p) != null) {
            StringBuilder sb = new StringBuilder();
            for (Title t : Catalogue.byViews(titles())) {
                sb.append("<li class='group'><div class='e-item'><a href='").append(titleUrl(t)).append("'><img src='").append(img(t))
                        .append("'></a><div class='title-item'><a href='").append(titleUrl(t)).append("'>").append(esc(t.name))
                        .append("</a></div><div class='txt-info'>").append(t.views).append(" lượt xem</div></div></li>");
            }
            return html("AVS", "", "<div class='TpRwCont'><ul class='bxh-movie-phimletv'>" + sb + "</ul></div>");
        } else if (p.equals("ajax/player") && r.post()) {
            return player(r);
        }
        return null;
    }

    private String list(List<Title> titles, int page) {
        return html("AVS", "", "<div class='TpRwCont'><main><section><ul class='MovieList'>" + cards(titles, page) + "</ul></section></main></div>");
    }

    @Override
    String card(Title t) {
        return "<li class='TPostMv'><article><a href='" + titleUrl(t) + "'><div class='Image'><figure><img src='" + img(t)
                + "'></figure><span class='mli-eps'><span class='mli-eps'>Tập " + badge(t) + "</span></span></div><h2 class='Title'>"
                + esc(t.name) + "</h2></a></article></li>";
    }

    @Override
    String detail(Title t, int episode) {
        String[] info = {"Trạng thái: Tập " + badge(t), "Năm: " + t.year, "Thể loại: " + Catalogue.get().genreNames(t),
                "Mùa: " + t.season + " " + t.year, "Lượt xem: " + t.views, "Loại: " + t.type, "Thời lượng: " + t.episodes + " tập"};
        StringBuilder sb = new StringBuilder("<div class='TpRwCont'><main><article class='TPost'><div class='Image'><figure><img src='")
                .append(img(t)).append("'></figure><a class='watch_button_more' href='").append(watchUrl(t, 0, 1))
                .append("'>Xem phim</a></div><h1 class='Title'>").append(esc(t.name)).append("</h1><div class='Description'>")
                .append(esc(t.description)).append("</div><footer><p class='Info'><span class='Date'>").append(t.year)
                .append("</span></p></footer><div id='MvTb-Info'><ul class='InfoList'>");
        for (String line : info) {
            sb.append("<li class='AAIco-adjust'>").append(esc(line)).append("</li>");
        }
        sb.append("</ul></div><div class='SeasonList'><div class='season_item'>");
        for (int k = 1; k <= t.servers.get(0).episodes; k++) {
            sb.append("<a href='").append(watchUrl(t, 0, k)).append(k == episode ? "' class='active'>" : "'>").append(k).append("</a>");
        }
        sb.append("</div></div></article><div class='Wdgt'><ul class='MovieListRelated'>");
        for (Title o : related(t)) {
            sb.append(card(o));
        }
        return html(t.name, "", sb + "</ul></div></main></div>");
    }

    @Override
    String watch(Title t, int server, int episode) {
        StringBuilder sb = new StringBuilder("<div id='list-server'>");
        for (int i = 0; i < t.servers.size(); i++) {
            sb.append("<div class='server'><span class='server-name'>").append(esc(t.servers.get(i).name))
                    .append(":</span><ul class='list-episode'>");
            for (int k = 1; k <= t.servers.get(i).episodes; k++) {
                String id = t.slug + "." + i + "." + k;
                sb.append("<li class='episode'><a href='").append(watchUrl(t, i, k)).append("' data-id='").append(id)
                        .append("' data-hash='").append(hash(id)).append(i == server && k == episode ? "' class='active'>" : "'>")
                        .append(k).append("</a></li>");
            }
            sb.append("</ul></div>");
        }
        return html(t.name, "", sb + "</div><div id='player'></div>");
    }

    /** POST ajax/player, form id=data-id, link=data-hash: {"link": [{file, label}]}. */
    private String player(Req r) {
        String id = r.form.containsKey("id") ? r.form.get("id") : "";
        String[] m = match("([^.]+)\\.(\\d+)\\.(\\d+)", id);
        Title t = m == null || !hash(id).equals(r.form.get("link")) ? null : title(m[1]);
        if (t == null || !t.has(num(m[2], 0), num(m[3], 0))) {
            return null;
        }
        HashMap<String, Object> json = new HashMap<>();
        json.put("link", sources(t, num(m[2], 0), num(m[3], 0)));
        r.type = "application/json";
        return GSON.toJson(json);
    }

    private static String hash(String id) {
        return Integer.toHexString(("avs:" + id).hashCode());
    }
}
