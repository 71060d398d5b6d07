// Site stand-in (stubs/, see README): base of the renderers that stand in for the anime sites.
// A subclass renders one site's pages, in the markup the app's parsers read, from the catalogue.
package sitestub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sitestub.Catalogue.Server;
import sitestub.Catalogue.Title;

public abstract class Site {

    static final int PAGE_SIZE = 4;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern NUMBERED = Pattern.compile("(.*[^\\d-])(\\d+)\\.html");

    /** Path prefix: the site answers /<prefix>/... */
    final String prefix;
    /** VideoSource name that feeds give its title pages, or null if its detail screen can't open one. */
    final String source;

    protected Site(String prefix, String source) {
        this.prefix = prefix;
        this.source = source;
    }

    /**
     * Answers /<prefix>/<r.path>: "phim/<slug>/" (title page, or "…/tap-N.html" for episode N),
     * "xem-phim/<slug>/<server>/<episode>.html" (watch page), else other(r). null means 404.
     */
    String page(Req r) {
        String[] m = match("phim/([^/]+)/?(?:tap-(\\d+)\\.html)?", r.path);
        if (m != null) {
            Title t = title(m[1]);
            int episode = num(m[2], 1);
            return t == null || !t.has(0, episode) ? null : detail(t, episode);
        }
        m = match("xem-phim/([^/]+)/(\\d+)/(\\d+)\\.html", r.path);
        if (m != null) {
            Title t = title(m[1]);
            int server = num(m[2], 0), episode = num(m[3], 0);
            return t == null || !t.has(server, episode) ? null : watch(t, server, episode);
        }
        return other(r);
    }

    /** Answers a root path (AppConfig.baseUrl + …) that belongs to this site, else null. */
    String rootPage(Req r) {
        return null;
    }

    abstract String detail(Title t, int episode);

    abstract String watch(Title t, int server, int episode);

    /** Lists, search, ranking and the AJAX endpoints; null means 404. */
    abstract String other(Req r);

    /** One list item in the site's list markup. */
    abstract String card(Title t);

    String base() {
        return SiteServer.host() + "/" + prefix + "/";
    }

    String titleUrl(Title t) {
        return base() + "phim/" + t.slug + "/";
    }

    String watchUrl(Title t, int server, int episode) {
        return base() + "xem-phim/" + t.slug + "/" + server + "/" + episode + ".html";
    }

    static String img(Title t) {
        return SiteServer.host() + "/img/" + t.slug + ".png";
    }

    /** The episode's video files as [{file, label}], one per quality of the server. */
    static List<Map<String, String>> sources(Title t, int server, int episode) {
        Server s = t.servers.get(server);
        List<Map<String, String>> list = new ArrayList<>();
        for (String q : s.qualities) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("file", SiteServer.host() + "/video/" + t.slug + "/" + s.slug() + "/" + episode + "-" + q + ".mp4");
            m.put("label", q);
            list.add(m);
        }
        return list;
    }

    /** The titles this site carries, in catalogue order. */
    List<Title> titles() {
        List<Title> out = new ArrayList<>();
        for (Title t : Catalogue.get().titles) {
            if (t.sites.contains(prefix)) {
                out.add(t);
            }
        }
        return out;
    }

    Title title(String slug) {
        Title t = Catalogue.get().title(slug);
        return t != null && t.sites.contains(prefix) ? t : null;
    }

    /** Other titles of this site that share a genre with t. */
    List<Title> related(Title t) {
        List<Title> out = new ArrayList<>();
        for (Title o : titles()) {
            for (String g : o.genres) {
                if (o != t && t.genres.contains(g) && !out.contains(o)) {
                    out.add(o);
                }
            }
        }
        return out;
    }

    /** Page `page` (1-based; below 1 is page 1) of `all`, rendered with card(); empty past the end. */
    String cards(List<Title> all, int page) {
        StringBuilder sb = new StringBuilder();
        int from = (Math.max(page, 1) - 1) * PAGE_SIZE;
        for (int i = from; i < all.size() && i < from + PAGE_SIZE; i++) {
            sb.append(card(all.get(i)));
        }
        return sb.toString();
    }

    /**
     * A root genre, year or country list (AppConfig.baseUrl + "/the-loai/…" or "/year/…"). The
     * AH loader reads the path as given, paged by "?page=N": gives {path, null}. The AVN widget
     * loader cuts it at its last '-' and appends "N.html": gives {cut path, N}. Else null.
     */
    static String[] rootList(Req r) {
        if (!r.path.startsWith("the-loai/") && !r.path.startsWith("year/")) {
            return null;
        }
        Matcher m = NUMBERED.matcher("/" + r.path);
        return m.matches() ? new String[]{m.group(1), m.group(2)} : new String[]{"/" + r.path, null};
    }

    static String html(String title, String head, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + esc(title) + "</title>" + head
                + "</head><body>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    /** "aired/total" episodes, e.g. "3/24". */
    static String badge(Title t) {
        return t.aired() + "/" + t.episodes;
    }

    /** The groups of regex if it matches all of s (index 0 is s), else null. */
    static String[] match(String regex, String s) {
        Matcher m = Pattern.compile(regex).matcher(s);
        if (!m.matches()) {
            return null;
        }
        String[] groups = new String[m.groupCount() + 1];
        for (int i = 0; i <= m.groupCount(); i++) {
            groups[i] = m.group(i);
        }
        return groups;
    }

    /** Path segment i of s, "" past the end. */
    static String seg(String s, int i) {
        String[] parts = s.split("/");
        return i < parts.length ? parts[i] : "";
    }

    /** The N of a "…/trang-N.html" path, else 1. */
    static int trang(String path) {
        Matcher m = Pattern.compile("trang-(\\d+)\\.html$").matcher(path);
        return m.find() ? num(m.group(1), 1) : 1;
    }

    static int num(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    /** One request: its path below the site prefix (or below "/" for root paths), query and form. */
    static class Req {
        final HttpExchange ex;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> form = new HashMap<>();
        String type = "text/html; charset=utf-8";
        int status = 200;

        Req(HttpExchange ex, String path) throws Exception {
            this.ex = ex;
            this.path = path;
            parse(ex.getRequestURI().toString().replaceAll("^[^?]*\\??", "").replaceAll("#.*", ""), query);
            String contentType = header("Content-Type");
            if (contentType == null) {
                return;
            }
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            String body = bytes.toString("UTF-8");
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
            if (!boundary.find()) {
                parse(body, form);
                return;
            }
            // multipart/form-data, as OkHttp's MultipartBody sends the app's form posts
            for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
                if (name.find()) {
                    form.put(name.group(1), part.substring(split + 4).replaceAll("\r\n$", ""));
                }
            }
        }

        private static void parse(String s, Map<String, String> into) throws Exception {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        String query(String key) {
            return query.containsKey(key) ? query.get(key) : "";
        }

        int page() {
            return num(query.get("page"), 1);
        }

        String header(String key) {
            return ex.getRequestHeaders().getFirst(key);
        }

        boolean post() {
            return "POST".equals(ex.getRequestMethod());
        }
    }
}
