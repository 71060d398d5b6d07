/*
 * Holds the settings and lookup tables shared across the program for browsing video sites. It has
 * mutable flags and counters, HTTP header maps built once when the class initializes, and many
 * parallel arrays that pair display labels with URL path pieces. Every member is public static, so
 * all callers read and write one shared copy with no locking. Field initializers and static blocks
 * run in source order the first time the class is touched, which lets the header maps read the
 * decoded values declared above them.
 */
package unnamed;

import java.util.HashMap;

public class SiteConfig {
    /**
     * Mutable defaults that any caller can overwrite at runtime. Nothing in this class checks
     * them, so zero or negative values are kept as written.
     */
    public static int maxRetries = 5;
    public static int pageSize = 20;
    public static boolean isEnabled = true;
    public static boolean isAutoUpdate = true;
    public static int startPage = 1;
    /**
     * Has no initializer, so Java starts it at 0 like any int field.
     */
    public static int themeIndex;
    /**
     * Both timestamps start at 0L and stay there until some caller assigns them.
     */
    public static long lastUpdateTime = 0L;
    public static long lastCheckTime = 0L;
    /**
     * Decoded once during class initialization. Because the value comes from a method call rather
     * than a literal, it is not a compile-time constant. Reading it from another class therefore
     * forces this class to initialize first, including the static blocks below.
     */
    public static final String cookieValue = AppUtils.decodeBase64("");
    public static final String userAgentValue = AppUtils.decodeBase64("");
    public static final String baseUrlValue = AppUtils.decodeBase64("");

    public static boolean accountChanged = false;

    public static String defaultFilter = "None";
    /**
     * Stays null until a caller assigns an account, so every reader must handle null.
     */
    public static UserAccount userAccount;
    /**
     * Built by concatenation at class initialization, so a later change to AppUtils.cdnBaseUrl
     * does not reach this string. It still holds the literal #NAME and #EP tokens, which nothing
     * here replaces.
     */
    public static String streamUrlTemplate = AppUtils.cdnBaseUrl + "/hoathinh2019/_definst_/mp4:#NAME/#EP.mp4/chunklist.m3u8";

    // Static initializer block to initialize jsonHeaders
    public static HashMap<String, String> jsonHeaders = new HashMap<>();
    static {
        // Callers mutate this single shared map, so a header added or replaced here affects every
        // later user of it.
        jsonHeaders.put("Content-Type", "application/json");
        jsonHeaders.put("X-Requested-With", "XMLHttpRequest");
        // AppConfig.getConfigK2() is called only once, when this class initializes, so later
        // changes to what it returns do not update the Referer.
        jsonHeaders.put("Referer", AppConfig.getConfigK2());
    }

    /**
     * Must stay below cookieValue in the source. If it moved above, the static block would run
     * first and store null as the Cookie header.
     */
    public static HashMap<String, String> requestHeaders = new HashMap<>();
    static {
        requestHeaders.put("Cookie", SiteConfig.cookieValue);
        // Takes the agent string from AppUtils.userAgent, not from userAgentValue declared above.
        requestHeaders.put("User-Agent", AppUtils.userAgent);
    }

    /**
     * Holds 40 labels matched to genreSlugsVi by position. For example, index 3 "Hài Hước" pairs
     * with "hai-huoc". Inserting or removing an entry in only one of the two arrays shifts every
     * later pair.
     */
    public static String[] genreLabelsVi = new String[]{
            "Hành động", "Tình Cảm", "Lịch sử", "Hài Hước", "Viễn Tưởng", "Võ Thuật", "Giả tưởng", "Kinh Dị",
            "Phiêu Lưu", "Học Đường", "Đời Thường", "Siêu nhiên", "Harem", "Ecchi", "Shounen", "Phép Thuật",
            "Trò chơi", "Thám Tử", "Mystery", "Drama", "Seinen", "Ác quỷ", "Ma cà rồng", "Psychological",
            "Shoujo", "Shounen Ai", "Tragedy", "Mecha", "Siêu năng lực", "Parody", "Quân đội", "Live Action",
            "Shoujo AI", "Josei", "Thể Thao", "Âm nhạc", "Samurai", "Tokusatsu", "Space", "Thriller"
    };


    /**
     * Has the same length as genreSlugsVi's label array (40), so any index valid for one is valid
     * for the other.
     */
    public static String[] genreSlugsVi = new String[]{
            "hanh-dong", "tinh-cam", "lich-su", "hai-huoc", "vien-tuong", "vo-thuat", "gia-tuong", "kinh-di",
            "phieu-luu", "hoc-duong", "doi-thuong", "sieu-nhien", "harem", "ecchi", "shounen", "phep-thuat",
            "tro-choi", "tham-tu", "mystery", "drama", "seinen", "ac-quy", "ma-ca-rong", "psychological",
            "shoujo", "shounen-ai", "tragedy", "mecha", "sieu-nang-luc", "parody", "quan-doi", "live-action",
            "shoujo-aI", "josei", "the-thao", "am-nhac", "samurai", "tokusatsu", "space", "thriller"
    };

    /**
     * Holds 70 slugs in the same order as genreSlugsVi2 and genreLabelsVi2. At each position the
     * slug is either identical or the Vietnamese form. For example, index 20 holds "historical"
     * here, "lich-su" in genreSlugsVi2 and "Lịch sử" in genreLabelsVi2.
     */
    public static String[] genreSlugsEn = new String[]{
            "action", "adventure", "bounty-hunters", "clubs", "comedy", "coming-of-age", "daily-life",
            "detective", "drama", "dystopia", "ecchi", "origami", "fantasy", "fantasy-world", "game",
            "gender-bender", "gunfights", "harem", "high-school", "hikikomori", "historical", "horror",
            "josei", "juujin", "kodomo", "live-action", "live-show", "love-polygon", "magic", "mahou-shoujo",
            "manga", "martial-arts", "mature", "mecha", "military", "movie", "music", "music-clip",
            "mystery", "ninjas", "novel", "otaku", "ova", "parallel-universe", "parody", "proxy-battles",
            "psychological", "romance", "samurai", "school", "sci-fi", "seinen", "shoujo", "shoujo-ai",
            "shounen", "shounen-ai", "slice-of-life", "space", "space-travel", "sports", "super-power",
            "supernatural", "swordplay", "time-travel", "tragedy", "underworld", "vampires", "bluray",
            "violence", "visual-novel"
    };

    /**
     * Holds 70 labels, one per slug at the same index in genreSlugsVi2 and genreSlugsEn. Index 0
     * "Hành động" maps to "hanh-dong" and "action".
     */
    public static String[] genreLabelsVi2 = new String[]{
            "Hành động", "Phiêu lưu", "Thợ săn tiền thưởng", "Câu lạc bộ", "Hài hước", "Nhân vật trưởng thành",
            "Cuộc sống", "Thám tử", "Kịch", "Giả tưởng", "Ecchi", "Tự do", "Tưởng tượng", "Thế giới kì diệu",
            "Trò chơi", "Giới tính", "Đấu súng", "Harem", "Trung học C3", "Tự kỉ", "Lịch sử", "Kinh dị",
            "Lãng mạn", "Người hóa vật", "Trẻ em", "Người thật đóng", "Live Show", "Tình tay ba", "Ma thuật",
            "Phép thuật", "Truyện tranh", "Võ thuật", "Người trưởng thành", "Cỗ máy", "Quân đội", "Phim ngắn",
            "Âm nhạc", "Video clip", "Bí ẩn", "Điệp viên", "Tiểu thuyết", "Otaku", "Ngoại truyện", "Vũ trụ song song",
            "Châm biếm", "Chiến đấu", "Tâm lý", "Tình yêu", "Võ sĩ", "Trường học", "Viễn tưởng", "Nghệ thuật",
            "Shoujo", "Shoujo-Ai", "Shounen", "Shounen-Ai", "Đời thường", "Không gian",
            "Du hành vũ trụ", "Thể thao", "Siêu năng lực", "Siêu nhiên", "Kiếm thuật", "Du hành thời gian",
            "Bi kịch", "Địa ngục", "Ma cà rồng", "Bluray", "Bạo lực", "Nhập vai"
    };

    /**
     * Matches genreSlugsEn one-for-one except where a Vietnamese slug replaces the English one.
     * Index 4 holds "hai-huoc" where genreSlugsEn holds "comedy".
     */
    public static String[] genreSlugsVi2 = new String[]{
            "hanh-dong", "phieu-luu", "bounty-hunters", "clubs", "hai-huoc", "coming-of-age", "daily-life",
            "tham-tu", "drama", "gia-tuong", "ecchi", "origami", "fantasy", "fantasy-world", "tro-choi",
            "gender-bender", "gunfights", "harem", "high-school", "hikikomori", "lich-su", "kinh-di",
            "josei", "juujin", "kodomo", "live-action", "live-show", "love-polygon", "magic", "phep-thuat",
            "manga", "vo-thuat", "mature", "mecha", "quan-doi", "movie", "am-nhac", "music-clip", "mystery",
            "ninjas", "novel", "otaku", "ova", "parallel-universe", "parody", "proxy-battles", "psychological",
            "tinh-cam", "samurai", "hoc-duong", "vien-tuong", "seinen", "shoujo", "shoujo-ai", "shounen",
            "shounen-ai", "doi-thuong", "space", "space-travel", "the-thao", "sieu-nang-luc", "sieu-nhien",
            "swordplay", "time-travel", "tragedy", "underworld", "ma-ca-rong", "bluray", "violence", "visual-novel"
    };

    /**
     * Holds nine labels, newest year first, matched by index to yearSlugs. The last label, "Khác",
     * pairs with the slug "-2012" rather than with a year.
     */
    public static String[] yearLabels = new String[]{
            "2019", "2018", "2017", "2016", "2015", "2014", "2013", "2012", "Khác"
    };

    /**
     * Has the same nine positions as yearLabels. Only the final entry carries a leading hyphen, so
     * code that parses these slugs as numbers would read it as negative.
     */
    public static String[] yearSlugs = new String[]{
            "2019", "2018", "2017", "2016", "2015", "2014", "2013", "2012", "-2012"
    };

    /**
     * Holds six labels matched by index to countrySlugs.
     */
    public static String[] countryLabels = new String[]{
            "Trung Quốc", "Hàn Quốc", "Malaysia", "Mỹ", "Pháp", "Khác"
    };

    /**
     * The first slug lacks the "phim-hoat-hinh/" prefix that the other five share, so callers
     * cannot derive one form from the other by adding or removing that prefix.
     */
    public static String[] countrySlugs = new String[]{
            "hoat-hinh-trung-quoc", "phim-hoat-hinh/han-quoc", "phim-hoat-hinh/malaysia", "phim-hoat-hinh/my", "phim-hoat-hinh/phap", "phim-hoat-hinh/khac"
    };

    /**
     * Holds 37 season labels, newest first. Index i in seasonPageSlugs, seasonTagPaths and
     * seasonPaths refers to the same season. For example, index 1 "Mùa Thu 2018" gives
     * "q4%202018.html", "/tag/fall+2018.html" and "/season/fall/".
     */
    public static String[] seasonLabels = new String[]{
            "Mùa Đông 2019", "Mùa Thu 2018", "Mùa Hạ 2018", "Mùa Xuân 2018", "Mùa Đông 2018",
            "Mùa Thu 2017", "Mùa Hạ 2017", "Mùa Xuân 2017", "Mùa Đông 2017",
            "Mùa Thu 2016", "Mùa Hạ 2016", "Mùa Xuân 2016", "Mùa Đông 2016",
            "Mùa Thu 2015", "Mùa Hạ 2015", "Mùa Xuân 2015", "Mùa Đông 2015",
            "Mùa Thu 2014", "Mùa Hạ 2014", "Mùa Xuân 2014", "Mùa Đông 2014",
            "Mùa Thu 2013", "Mùa Hạ 2013", "Mùa Xuân 2013", "Mùa Đông 2013",
            "Mùa Thu 2012", "Mùa Hạ 2012", "Mùa Xuân 2012", "Mùa Đông 2012",
            "Mùa Thu 2011", "Mùa Hạ 2011", "Mùa Xuân 2011", "Mùa Đông 2011",
            "Mùa Thu 2010", "Mùa Hạ 2010", "Mùa Xuân 2010", "Mùa Đông 2010"
    };

    /**
     * "%20" is the percent-encoded space, so each entry already has URL form. Index 0 names
     * quarter 1 of 2019, matching the winter entry at the same index elsewhere.
     */
    public static String[] seasonPageSlugs = new String[]{
            "q1%202019.html", "q4%202018.html", "q3%202018.html", "q2%202018.html", "q1%202018.html",
            "q4%202017.html", "q3%202017.html", "q2%202017.html", "q1%202017.html",
            "q4%202016.html", "q3%202016.html", "q2%202016.html", "q1%202016.html",
            "q4%202015.html", "q3%202015.html", "q2%202015.html", "q1%202015.html",
            "q4%202014.html", "q3%202014.html", "q2%202014.html", "q1%202014.html",
            "q4%202013.html", "q3%202013.html", "q2%202013.html", "q1%202013.html",
            "q4%202012.html", "q3%202012.html", "q2%202012.html", "q1%202012.html",
            "q4%202011.html", "q3%202011.html", "q2%202011.html", "q1%202011.html",
            "q4%202010.html", "q3%202010.html", "q2%202010.html", "q1%202010.html"
    };

    /**
     * The spaces are written as "+" (form encoding) instead of "%20" as in seasonPageSlugs, so the
     * two arrays cannot be generated from one shared string.
     */
    public static String[] seasonTagPaths = new String[]{
            "/tag/winter+2019.html", "/tag/fall+2018.html", "/tag/summer+2018.html", "/tag/spring+2018.html", "/tag/winter+2018.html",
            "/tag/fall+2017.html", "/tag/summer+2017.html", "/tag/spring+2017.html", "/tag/winter+2017.html",
            "/tag/fall+2016.html", "/tag/summer+2016.html", "/tag/spring+2016.html", "/tag/winter+2016.html",
            "/tag/fall+2015.html", "/tag/summer+2015.html", "/tag/spring+2015.html", "/tag/winter+2015.html",
            "/tag/fall+2014.html", "/tag/summer+2014.html", "/tag/spring+2014.html", "/tag/winter+2014.html",
            "/tag/fall+2013.html", "/tag/summer+2013.html", "/tag/spring+2013.html", "/tag/winter+2013.html",
            "/tag/fall+2012.html", "/tag/summer+2012.html", "/tag/spring+2012.html", "/tag/winter+2012.html",
            "/tag/fall+2011.html", "/tag/summer+2011.html", "/tag/spring+2011.html", "/tag/winter+2011.html",
            "/tag/fall+2010.html", "/tag/summer+2010.html", "/tag/spring+2010.html", "/tag/winter+2010.html"
    };

    /**
     * Has no year in it and repeats the cycle winter, fall, summer, spring, so indexes 0 and 4
     * both yield "/season/winter/". The year has to come from another array at the same index.
     */
    public static String[] seasonPaths = new String[]{
            "/season/winter/", "/season/fall/", "/season/summer/", "/season/spring/", "/season/winter/",
            "/season/fall/", "/season/summer/", "/season/spring/", "/season/winter/",
            "/season/fall/", "/season/summer/", "/season/spring/", "/season/winter/",
            "/season/fall/", "/season/summer/", "/season/spring/", "/season/winter/",
            "/season/fall/", "/season/summer/", "/season/spring/", "/season/winter/",
            "/season/fall/", "/season/summer/", "/season/spring/", "/season/winter/",
            "/season/fall/", "/season/summer/", "/season/spring/", "/season/winter/",
            "/season/fall/", "/season/summer/", "/season/spring/", "/season/winter/",
            "/season/fall/", "/season/summer/", "/season/spring/", "/season/winter/"
    };

    /**
     * Has the same 70 entries in the same order as genreSlugsEn but is a separate array, so
     * editing one leaves the other unchanged.
     */
    public static String[] genreSlugsEnAlt = new String[]{
            "action", "adventure", "bounty-hunters", "clubs", "comedy", "coming-of-age", "daily-life",
            "detective", "drama", "dystopia", "ecchi", "origami", "fantasy", "fantasy-world", "game",
            "gender-bender", "gunfights", "harem", "high-school", "hikikomori", "historical", "horror",
            "josei", "juujin", "kodomo", "live-action", "live-show", "love-polygon", "magic", "mahou-shoujo",
            "manga", "martial-arts", "mature", "mecha", "military", "movie", "music", "music-clip",
            "mystery", "ninjas", "novel", "otaku", "ova", "parallel-universe", "parody", "proxy-battles",
            "psychological", "romance", "samurai", "school", "sci-fi", "seinen", "shoujo", "shoujo-ai",
            "shounen", "shounen-ai", "slice-of-life", "space", "space-travel", "sports", "super-power",
            "supernatural", "swordplay", "time-travel", "tragedy", "underworld", "vampires", "bluray",
            "violence", "visual-novel"
    };

    /**
     * Has the same content and order as genreLabelsVi2 but is a distinct array object.
     */
    public static String[] genreLabelsVi3 = new String[]{
            "Hành động", "Phiêu lưu", "Thợ săn tiền thưởng", "Câu lạc bộ", "Hài hước", "Nhân vật trưởng thành",
            "Cuộc sống", "Thám tử", "Kịch", "Giả tưởng", "Ecchi", "Tự do", "Tưởng tượng", "Thế giới kì diệu",
            "Trò chơi", "Giới tính", "Đấu súng", "Harem", "Trung học C3", "Tự kỉ", "Lịch sử", "Kinh dị",
            "Lãng mạn", "Người hóa vật", "Trẻ em", "Người thật đóng", "Live Show", "Tình tay ba", "Ma thuật",
            "Phép thuật", "Truyện tranh", "Võ thuật", "Người trưởng thành", "Cỗ máy", "Quân đội", "Phim ngắn",
            "Âm nhạc", "Video clip", "Bí ẩn", "Điệp viên", "Tiểu thuyết", "Otaku", "Ngoại truyện", "Vũ trụ song song",
            "Châm biếm", "Chiến đấu", "Tâm lý", "Tình yêu", "Võ sĩ", "Trường học", "Viễn tưởng", "Nghệ thuật",
            "Shoujo", "Shoujo-Ai", "Shounen", "Shounen-Ai", "Đời thường", "Không gian",
            "Du hành vũ trụ", "Thể thao", "Siêu năng lực", "Siêu nhiên", "Kiếm thuật", "Du hành thời gian",
            "Bi kịch", "Địa ngục", "Ma cà rồng", "Bluray", "Bạo lực", "Nhập vai"
    };

    /**
     * Duplicates genreSlugsVi2 entry for entry. It pairs by index with genreLabelsVi3 just as that
     * array pairs with genreLabelsVi2.
     */
    public static String[] genreSlugsVi3 = new String[]{
            "hanh-dong", "phieu-luu", "bounty-hunters", "clubs", "hai-huoc", "coming-of-age", "daily-life",
            "tham-tu", "drama", "gia-tuong", "ecchi", "origami", "fantasy", "fantasy-world", "tro-choi",
            "gender-bender", "gunfights", "harem", "high-school", "hikikomori", "lich-su", "kinh-di",
            "josei", "juujin", "kodomo", "live-action", "live-show", "love-polygon", "magic", "phep-thuat",
            "manga", "vo-thuat", "mature", "mecha", "quan-doi", "movie", "am-nhac", "music-clip", "mystery",
            "ninjas", "novel", "otaku", "ova", "parallel-universe", "parody", "proxy-battles", "psychological",
            "tinh-cam", "samurai", "hoc-duong", "vien-tuong", "seinen", "shoujo", "shoujo-ai", "shounen",
            "shounen-ai", "doi-thuong", "space", "space-travel", "the-thao", "sieu-nang-luc", "sieu-nhien",
            "swordplay", "time-travel", "tragedy", "underworld", "ma-ca-rong", "bluray", "violence", "visual-novel"
    };

    /**
     * Is a third separate copy of the genreSlugsVi2 content, so a slug correction must be made in
     * each copy that callers use.
     */
    public static String[] genreSlugsVi4 = new String[]{
            "hanh-dong", "phieu-luu", "bounty-hunters", "clubs", "hai-huoc", "coming-of-age", "daily-life",
            "tham-tu", "drama", "gia-tuong", "ecchi", "origami", "fantasy", "fantasy-world", "tro-choi",
            "gender-bender", "gunfights", "harem", "high-school", "hikikomori", "lich-su", "kinh-di",
            "josei", "juujin", "kodomo", "live-action", "live-show", "love-polygon", "magic", "phep-thuat",
            "manga", "vo-thuat", "mature", "mecha", "quan-doi", "movie", "am-nhac", "music-clip", "mystery",
            "ninjas", "novel", "otaku", "ova", "parallel-universe", "parody", "proxy-battles", "psychological",
            "tinh-cam", "samurai", "hoc-duong", "vien-tuong", "seinen", "shoujo", "shoujo-ai", "shounen",
            "shounen-ai", "doi-thuong", "space", "space-travel", "the-thao", "sieu-nang-luc", "sieu-nhien",
            "swordplay", "time-travel", "tragedy", "underworld", "ma-ca-rong", "bluray", "violence", "visual-novel"
    };
    /**
     * Holds 40 slugs matched by index to genreLabelsVi4. For example, index 8 "sci-fi" pairs with
     * "Khoa Học - Viễn Tưởng" and index 9 "cars" with "Đua Xe".
     */
    public static String[] genreSlugsEn2 = new String[]{
            "action", "adventure", "ecchi", "harem", "comedy", "mecha", "romance", "tragedy", "sci-fi", "cars",
            "seinen", "shoujo", "shoujo-ai", "shounen", "shounen-ai", "slice-of-life", "space", "sports",
            "psychological", "police", "super-power", "supernatural", "thriller", "vampire", "parody", "mystery",
            "military", "martial-arts", "magic", "samurai", "music", "school", "game", "fantasy", "historical",
            "horror", "josei", "drama", "demons", "dementia"
    };

    /**
     * Has the same 40 positions as genreSlugsEn2. Both arrays must change together to keep labels
     * on the right slugs.
     */
    public static String[] genreLabelsVi4 = new String[]{
            "Hành Động", "Phiêu Lưu", "Ecchi", "Harem", "Hài Hước", "Mecha", "Lãng Mạn", "Tragedy",
            "Khoa Học - Viễn Tưởng", "Đua Xe", "Seinen", "Shoujo", "Shoujo Ai", "Shounen", "Shounen Ai",
            "Đời Thường", "Không Gian", "Thể Thao", "Tâm Lý Học", "Cảnh Sát", "Siêu Năng Lực", "Siêu Nhiên",
            "Thriller", "Ma Cà Rồng", "Parody", "Huyền Bí", "Quân Đội", "Võ Thuật", "Phép Thuật", "Samurai",
            "Âm Nhạc", "Học Đường", "Trò Chơi", "Fantasy", "Lịch Sử", "Kinh dị", "Josei", "Drama", "Ác Quỷ", "Dementia"
    };

    /**
     * Adds an "all" choice at index 0 ahead of the years, so the year at a given index sits one
     * position later than in yearLabels. For example, "2019" is at index 1 here but at index 0
     * there.
     */
    public static String[] yearLabelsAll = new String[]{
            "Tất cả", "2019", "2018", "2017", "2016", "2015", "2014", "2013", "Cũ hơn"
    };

    /**
     * Has nine entries aligned with yearLabelsAll. The final "older-2013" pairs with "Cũ hơn", and
     * "all" pairs with "Tất cả".
     */
    public static String[] yearSlugsAll = new String[]{
            "all", "2019", "2018", "2017", "2016", "2015", "2014", "2013", "older-2013"
    };

    /**
     * Holds 44 labels, so an index into it must stay within 0 to 43. This length differs from
     * every genre label array above, so an index from one of those cannot be reused here.
     */
    public static String[] categoryLabels = new String[]{
            "Hành động", "Phiêu lưu", "Hoạt hình", "Hài kịch", "Trí tuệ", "Quỷ", "Kịch", "Ecchi",
            "Ảo mộng", "Trò chơi", "Hậu cung", "Lịch sử", "Kinh dị", "Josei", "Trẻ em", "Live Action",
            "Phép thuật", "Võ thuật", "Mecha", "Quân đội", "Âm nhạc", "Bí ẩn", "Parody", "Cảnh sát",
            "Tâm lý", "Lãng mạn", "Samurai", "Trường học", "Khoa học viễn tưởng", "Seinen", "Shoujo",
            "Shoujo Ai", "Shounen", "Shounen Ai", "Slice of Life", "Không gian", "Thể thao", "Siêu năng lực",
            "Siêu nhiên", "Phim kinh dị", "Tokusatsu", "Ma cà rồng", "Yaoi", "Yuri"
    };
}
