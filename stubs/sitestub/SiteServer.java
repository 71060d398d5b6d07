// Site stand-in (stubs/, see README): one small local HTTP server that stands in for the anime
// websites the app reads and for its own JSON feeds, none of which can be reached here. Every page
// is built from catalogue.json. Run: java sitestub.SiteServer [port]  (default 8365, the app's
// default "animetv.host" of http://localhost:8365).
package sitestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

import sitestub.Catalogue.Server;
import sitestub.Catalogue.Title;

public class SiteServer {

    /**
     * The sites answered, each under /<prefix>/, and asked in this order for root paths. To add
     * a site: write one class extending Site (its prefix, its VideoSource name, detail, watch,
     * card and other; rootPage for root paths its code builds from AppConfig.baseUrl), and add
     * one `new XxxSite()` here. Sites not listed answer 404.
     */
    static final List<Site> SITES = Arrays.<Site>asList(new AhSite(), new AvsSite(), new AvnSite(), new AtvnSite(), new AvgSite(), new AzingSite(), new TophdSite(), new TophdSite("hh247", "HH247"), new AhiaSite(), new Ah69Site(), new AclipSite("aclip", "ACLIP"), new AclipSite("atin", "ATIN"), new AhdSite(), new A4uSite(), new AvnnSite(), new AbtSite());

    private static String host;

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8365);
        System.out.println("Site stand-in at " + host + "/");
        try {
            // The server's threads are daemons: wait here until the process is stopped
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }

    /** Starts the server once per JVM (0 = a free port) and returns the port it listens on. */
    public static synchronized int start(int port) {
        // A system property, so that a second class loader (e.g. Robolectric's) finds it running
        String running = System.getProperty("sitestub.port");
        if (running == null) {
            Catalogue.get();
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
                server.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange ex) {
                        answer(ex);
                    }
                });
                server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "site-stand-in");
                        t.setDaemon(true);
                        return t;
                    }
                }));
                // Started from a daemon thread, so that its dispatcher thread is one too and the
                // server never keeps a test JVM alive
                final HttpServer starting = server;
                Thread starter = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        starting.start();
                    }
                });
                starter.setDaemon(true);
                starter.start();
                starter.join();
                running = String.valueOf(server.getAddress().getPort());
            } catch (Exception e) {
                throw new IllegalStateException("site stand-in: " + e, e);
            }
            System.setProperty("sitestub.port", running);
        }
        host = "http://localhost:" + running;
        return Integer.parseInt(running);
    }

    static String host() {
        return host;
    }

    private static void answer(HttpExchange ex) {
        try {
            // Bases ending in "/" are joined to paths starting with "/": "/avs//x" is "/avs/x". Read
            // from the raw string, since a URI takes "//x/y" for host x and path /y.
            String path = URLDecoder.decode(ex.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/{2,}", "/"), "UTF-8");
            String first = Site.seg(path, 1);
            Site site = null;
            for (Site each : SITES) {
                if (each.prefix.equals(first)) {
                    site = each;
                }
            }
            boolean own = site != null || first.equals("img") || first.equals("video") || first.equals("feed");
            String rest = !own ? path.substring(1) : path.length() > first.length() + 2 ? path.substring(first.length() + 2) : "";
            Site.Req r = new Site.Req(ex, rest);
            Object body = null;
            if (site != null) {
                body = site.page(r);
            } else if (first.equals("img")) {
                body = png(rest);
                r.type = "image/png";
            } else if (first.equals("video")) {
                body = mp4(rest);
                r.type = "video/mp4";
            } else if (first.equals("feed")) {
                body = feed(rest);
                r.type = "application/json; charset=utf-8";
            } else {
                for (int i = 0; body == null && i < SITES.size(); i++) {
                    body = SITES.get(i).rootPage(r);
                }
            }
            byte[] bytes = body instanceof String ? ((String) body).getBytes("UTF-8") : (byte[]) body;
            if (bytes == null) {
                r.status = 404;
                bytes = "Not found".getBytes("UTF-8");
                r.type = "text/plain";
            }
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = ex.getResponseBody();
            // A video comes in 4 KB pieces 40 ms apart, as over a network, so a download is seen running
            for (int i = 0; i < bytes.length; i += 4096) {
                out.write(bytes, i, Math.min(4096, bytes.length - i));
                if (r.type.equals("video/mp4")) {
                    out.flush();
                    Thread.sleep(40);
                }
            }
            out.close();
        } catch (Exception e) {
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** /img/<slug>.png: a small poster in one colour of the title's own. */
    private static byte[] png(String name) throws Exception {
        Title t = Catalogue.get().title(name.replaceAll("\\.png$", ""));
        if (t == null || !name.endsWith(".png")) {
            return null;
        }
        BufferedImage image = new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((t.slug.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 30; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** /video/<slug>/<server>/<episode>-<quality>.mp4: 64 KB, an MP4 header then bytes seeded by the path. */
    private static byte[] mp4(String path) {
        String[] m = Site.match("([^/]+)/([^/]+)/(\\d+)-([^/]+)\\.mp4", path);
        Title t = m == null ? null : Catalogue.get().title(m[1]);
        for (int s = 0; t != null && s < t.servers.size(); s++) {
            Server server = t.servers.get(s);
            if (server.slug().equals(m[2]) && t.has(s, Site.num(m[3], 0)) && server.qualities.contains(m[4])) {
                byte[] bytes = new byte[65536];
                new Random(path.hashCode()).nextBytes(bytes);
                ByteBuffer.wrap(bytes).putInt(24).put("ftypisom".getBytes()).putInt(512).put("isommp41".getBytes())
                        .putInt(bytes.length - 24).put("free".getBytes());
                return bytes;
            }
        }
        return null;
    }

    /**
     * /feed/<name>.json with the keys its task reads; "type" and "link" name a site that carries
     * the title and whose detail screen opens the link (taken in turn, so each gets used).
     */
    private static String feed(String name) {
        List<Title> all = Catalogue.get().titles;
        List<Title> titles = name.equals("random.json") || name.equals("movies.json") ? all
                : name.equals("featured.json") ? Catalogue.where(all, "country", "nhat-ban")
                : name.equals("latest.json") ? Catalogue.byViews(all)
                : name.equals("upcoming.json") ? Catalogue.where(all, "upcoming", "true") : null;
        if (titles == null) {
            return null;
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (Title t : titles) {
            List<Site> sites = new ArrayList<>();
            for (Site site : SITES) {
                if (site.source != null && site.title(t.slug) != null) {
                    sites.add(site);
                }
            }
            if (sites.isEmpty()) {
                continue;
            }
            Site site = sites.get(items.size() % sites.size());
            for (Site each : sites) {
                // A site without title pages, whose link opens the player, is reached only through
                // the feeds: it takes the titles it carries in the curated ones (not the banner's)
                if (each.detail(t, 1) == null && !name.equals("random.json")) {
                    site = each;
                }
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", t.name);
            item.put("link", site.titleUrl(t));
            item.put(name.equals("featured.json") || name.equals("upcoming.json") ? "thumb" : "cover", Site.img(t));
            if (name.equals("upcoming.json")) {
                item.put("chapter", Site.badge(t));
            } else if (!name.equals("random.json")) {
                item.put("year", String.valueOf(t.year));
            }
            if (name.equals("featured.json")) {
                item.put("time", t.episodes);
            }
            item.put("type", site.source);
            items.add(item);
        }
        return Site.GSON.toJson(items);
    }
}
