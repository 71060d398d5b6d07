// Site stand-in (stubs/, see README): the catalogue that every stand-in page of the anime sites
// and feeds is built from, read from catalogue.json, with its filter, search and paging helpers.
package sitestub;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Catalogue {

    static final String[] SEASONS = {"winter", "spring", "summer", "fall"};

    static class Genre {
        String slug, rootSlug, name;
    }

    static class Server {
        String name;
        int episodes;
        List<String> qualities;

        String slug() {
            return norm(name).replace(' ', '-');
        }
    }

    static class Title {
        String slug, name, season, country, type, description;
        int year, episodes, views;
        boolean upcoming;
        List<String> genres, sites;
        List<Server> servers;
        transient Set<String> tags;

        /** Episodes out so far: the most that one server holds. */
        int aired() {
            int n = 0;
            for (Server s : servers) {
                n = Math.max(n, s.episodes);
            }
            return n;
        }

        boolean has(int server, int episode) {
            return server >= 0 && server < servers.size() && episode >= 1 && episode <= servers.get(server).episodes;
        }
    }

    List<Genre> genres;
    List<Title> titles;

    private static Catalogue data;

    static synchronized Catalogue get() {
        if (data == null) {
            try {
                InputStream in = Catalogue.class.getResourceAsStream("/sitestub/catalogue.json");
                if (in == null) {
                    in = new FileInputStream("stubs/sitestub/catalogue.json");
                }
                data = new Gson().fromJson(new InputStreamReader(in, "UTF-8"), Catalogue.class);
                in.close();
            } catch (Exception e) {
                throw new IllegalStateException("catalogue.json: " + e, e);
            }
            for (Title t : data.titles) {
                t.tags = data.tags(t);
            }
        }
        return data;
    }

    /**
     * Everything a list page can filter a title by, as "kind:value": genre, year, season
     * ("winter"), tag ("winter 2019"), code ("q1 2019"), country, type, upcoming, and root (the
     * root-path list pages that carry it) with rootcut (the same path cut at its last '-', as
     * the widget loader builds its page URLs from it).
     */
    private Set<String> tags(Title t) {
        Set<String> tags = new HashSet<>();
        List<String> roots = new ArrayList<>();
        for (String g : t.genres) {
            tags.add("genre:" + g);
            for (Genre genre : genres) {
                if (genre.slug.equals(g)) {
                    roots.add("/the-loai/" + genre.rootSlug + "/trang-1.html");
                }
            }
        }
        roots.add("/year/" + (t.year < 2012 ? "-2012" : String.valueOf(t.year)) + "/trang-1.html");
        roots.add("/the-loai/" + t.country);
        for (String root : roots) {
            tags.add("root:" + root);
            tags.add("rootcut:" + root.substring(0, root.lastIndexOf('-')));
        }
        tags.add("year:" + t.year);
        tags.add("season:" + t.season);
        tags.add("tag:" + t.season + " " + t.year);
        tags.add("code:q" + (1 + Arrays.asList(SEASONS).indexOf(t.season)) + " " + t.year);
        tags.add("country:" + t.country);
        tags.add("type:" + t.type);
        tags.add("upcoming:" + t.upcoming);
        return tags;
    }

    Title title(String slug) {
        for (Title t : titles) {
            if (t.slug.equals(slug)) {
                return t;
            }
        }
        return null;
    }

    String genreNames(Title t) {
        StringBuilder sb = new StringBuilder();
        for (String g : t.genres) {
            for (Genre genre : genres) {
                if (genre.slug.equals(g)) {
                    sb.append(sb.length() > 0 ? ", " : "").append(genre.name);
                }
            }
        }
        return sb.toString();
    }

    /** The titles in `in` tagged kind:value, in catalogue order (newest update first). */
    static List<Title> where(List<Title> in, String kind, String value) {
        List<Title> out = new ArrayList<>();
        for (Title t : in) {
            if (t.tags.contains(kind + ":" + value)) {
                out.add(t);
            }
        }
        return out;
    }

    /** The titles whose name holds the keyword, or whose season code ("q1 2019") it is. */
    static List<Title> search(List<Title> in, String keyword) {
        String k = norm(keyword);
        List<Title> out = new ArrayList<>();
        for (Title t : in) {
            if (!k.isEmpty() && (norm(t.name).contains(k) || t.tags.contains("code:" + k))) {
                out.add(t);
            }
        }
        return out;
    }

    static List<Title> byViews(List<Title> in) {
        List<Title> out = new ArrayList<>(in);
        Collections.sort(out, new Comparator<Title>() {
            @Override
            public int compare(Title a, Title b) {
                return b.views - a.views;
            }
        });
        return out;
    }

    /** Lower case, no accents, words split by single spaces: "Hiệp-Sĩ+Rồng" gives "hiep si rong". */
    static String norm(String s) {
        String n = Normalizer.normalize(s.toLowerCase(Locale.ROOT).replace('đ', 'd'), Normalizer.Form.NFD);
        return n.replaceAll("\\p{M}", "").replaceAll("[^a-z0-9]+", " ").trim();
    }
}
