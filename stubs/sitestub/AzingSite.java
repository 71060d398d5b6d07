// Site stand-in (stubs/, see README): stands in for the AZING site (program page, season pages,
// episode pages), in the markup of InfoAZINGActivity and PlayAZINGActivity. Its titles are reached
// through the JSON feeds.
package sitestub;

import sitestub.Catalogue.Title;

class AzingSite extends Site {

    AzingSite() {
        super("azing", "AZING");
    }

    /** season/<slug>/<server>[?page=N]: one page of the server's episodes. */
    @Override
    String other(Req r) {
        String[] m = match("season/([^/]+)/(\\d+)/?", r.path);
        Title t = m == null ? null : title(m[1]);
        int server = m == null ? 0 : num(m[2], 0);
        if (t == null || !t.has(server, 1)) {
            return null;
        }
        int episodes = t.servers.get(server).episodes, pages = (episodes + PAGE_SIZE - 1) / PAGE_SIZE;
        StringBuilder sb = new StringBuilder("<div class='video-item'>");
        for (int k = (Math.max(r.page(), 1) - 1) * PAGE_SIZE + 1; k <= episodes && k <= r.page() * PAGE_SIZE; k++) {
            // relative: the player prefixes the site's root
            sb.append("<div class='item'><a href='xem-phim/").append(t.slug).append("/").append(server).append("/").append(k)
                    .append(".html'><img src='").append(img(t)).append("'></a><div class='box-description'><h2>Tập ").append(k)
                    .append("</h2><div class='info-detail'><span>").append(esc(t.servers.get(server).name)).append("</span></div></div></div>");
        }
        sb.append("</div><ul class='pagination'>");
        for (int p = 1; p <= pages; p++) {
            sb.append("<li><a href='?page=").append(p).append("'>").append(p).append("</a></li>");
        }
        String last = base() + "season/" + t.slug + "/" + server + "?page=" + pages;
        return html(t.name, "", sb + "<li><a href='" + last + "'>Trang cuối</a></li></ul>");
    }

    /** The site has no list pages: its titles come from the feeds. */
    @Override
    String card(Title t) {
        return "";
    }

    /**
     * The program page: background, poster, tags, synopsis and statistics, then one section per
     * server for series (its season pages), or the watch button for films.
     */
    @Override
    String detail(Title t, int episode) {
        StringBuilder sb = new StringBuilder("<div class='fluid-img'><a href='" + titleUrl(t) + "'><img src='" + img(t)
                + "'></a></div><div class='info-program'><div class='outside-des'><img src='" + img(t) + "'><div class='box-description'>"
                + "<h1>" + esc(t.name) + "</h1><span class='tag'>" + (t.type.equals("movie") ? "Phim lẻ" : "Phim bộ")
                + "</span><span class='tag'>Thể loại: " + esc(Catalogue.get().genreNames(t)) + "</span><div id='_description'>"
                + esc(t.description) + "</div></div></div><div class='box-statistics'><ul><li>Quốc gia: "
                + (t.country.equals("nhat-ban") ? "Nhật Bản" : "Trung Quốc") + "</li><li>Thời lượng: " + t.episodes
                + " tập</li><li>Năm phát hành: " + t.year + "</li></ul></div></div>");
        if (t.type.equals("movie")) {
            return html(t.name, "", sb + "<div class='button-list'><a class='btn btn-default' href='" + watchUrl(t, 0, 1) + "'>Xem</a></div>");
        }
        sb.append("<div class='wrap-content'><div class='mid-wrap'>");
        for (int i = 0; i < t.servers.size(); i++) {
            sb.append("<div class='section'><div class='title-bar'><h2><a href='").append(base()).append("season/").append(t.slug).append("/")
                    .append(i).append("'>").append(esc(t.servers.get(i).name)).append("</a></h2></div></div>");
        }
        return html(t.name, "", sb + "</div></div>");
    }

    /** The episode page: the player set up with the server's first video file. */
    @Override
    String watch(Title t, int server, int episode) {
        return html(t.name, "", "<div id='player'></div><script>\nvar player = jwplayer('player');\nplayer.setup({\n    source: \""
                + sources(t, server, episode).get(0).get("file") + "\",\n    image: '" + img(t) + "'\n});\n</script>");
    }
}
