/*
 * Holds the app's URLs and settings as static strings, all computed once when the class is first
 * loaded. Every site path hangs off one host read from the "animetv.host" system property, so that
 * property must be set before first use to move them all. Many names are aliases that hold the
 * same string as another field. The numbered site bases follow VideoSource's declaration order,
 * and the getters return fixed relative paths, read Firebase Remote Config, or decode strings
 * through AppUtils.
 */
package unnamed;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class AppConfig {

    /**
     * Each config field is decoded once at class load; configK and configP are read again by
     * avgSearchApiUrl and by the getters below.
     */
    public static String configA = AppUtils.decodeBase64("");
    public static String configB = AppUtils.decodeBase64("");
    public static String configC = AppUtils.decodeBase64("");
    public static String configD = AppUtils.decodeBase64("");
    public static String configE = AppUtils.decodeBase64("");
    public static String configF = AppUtils.decodeBase64("");
    public static String configG = AppUtils.decodeBase64("");
    public static String configH = AppUtils.decodeBase64("");
    public static String configI = AppUtils.decodeBase64("");
    public static String configJ = AppUtils.decodeBase64("");
    public static String configK = AppUtils.decodeBase64("");
    public static String configL = AppUtils.decodeBase64("");
    public static String configM = AppUtils.decodeBase64("");
    public static String configN = AppUtils.decodeBase64("");
    public static String configO = AppUtils.decodeBase64("");
    public static String configP = AppUtils.decodeBase64("");
    public static String configQ = AppUtils.decodeBase64("");
    public static String configR = AppUtils.decodeBase64("");
    public static String configS = AppUtils.decodeBase64("");
    public static String configT = AppUtils.decodeBase64("");
    public static String configU = AppUtils.decodeBase64("");
    public static String configV = AppUtils.decodeBase64("");
    public static String configW = AppUtils.decodeBase64("");
    public static String configX = AppUtils.decodeBase64("");
    public static String configY = AppUtils.decodeBase64("");

    // The sites and feeds the app reads, each under its own path on one host: the site stand-in
    // (stubs/, see README) unless the "animetv.host" setting points elsewhere.
    public static String host = System.getProperty("animetv.host", "http://localhost:8365");
    public static String baseUrl = host + "/";
    public static String ahDomain = host + "/ah/";
    public static String ahUrl = ahDomain;
    public static String ahBaseUrl = ahDomain;
    public static String atvnDomain = host + "/atvn/";
    public static String atvnUrl = atvnDomain;
    public static String atvnBaseUrl = atvnDomain;
    public static String atvnRankingPageUrl = atvnDomain + "bang-xep-hang.html";
    public static String rankingPageUrl = atvnRankingPageUrl;
    public static String atvnRankingAjaxUrl = atvnDomain + "ajax/rank";
    public static String rankingListUrl = atvnRankingAjaxUrl;
    public static String avnDomain = host + "/avn/";
    public static String avnUrl = avnDomain;
    public static String avnBaseUrl = avnDomain;
    public static String avsDomain = host + "/avs/";
    public static String avsUrl = avsDomain;
    public static String avsBaseUrl = avsDomain;
    /**
     * domain is an alias of the avs base, not of baseUrl.
     */
    public static String domain = avsDomain;
    public static String avgUrl = host + "/avg/";
    public static String avgBaseUrl = avgUrl;
    /**
     * This copies configK during class initialization; configK is declared earlier, so its value
     * is already set, but later assignments to configK do not change this field.
     */
    public static String avgSearchApiUrl = configK;
    public static String ahiaUrl = host + "/ahia/";
    public static String ahiaBaseUrl = ahiaUrl;
    public static String ah69Url = host + "/ah69/";
    public static String ah69BaseUrl = ah69Url;
    public static String tophdDomain = host + "/tophd/";
    public static String tophdUrl = tophdDomain;
    public static String tophdBaseUrl = tophdDomain;
    public static String avnnBaseUrl = host + "/avnn/";
    /**
     * siteHost is the avnn base.
     */
    public static String siteHost = avnnBaseUrl;
    public static String a4uBaseUrl = host + "/a4u/";
    public static String abtBaseUrl = host + "/abt/";
    /**
     * The JSON feeds sit under /feed/ on the same host rather than under any site path.
     */
    public static String randomListUrl = host + "/feed/random.json";
    public static String featuredUrl = host + "/feed/featured.json";
    public static String latestUrl = host + "/feed/latest.json";
    public static String moviesJsonUrl = host + "/feed/movies.json";
    public static String upcomingJsonUrl = host + "/feed/upcoming.json";
    // One page base per VideoSource, in its order, for the comments page
    public static String firstSiteUrl = ahDomain;
    public static String secondSiteUrl = atvnDomain;
    public static String thirdSiteUrl = avnDomain;
    /**
     * Entries reuse a base above where one exists, so sixthSiteUrl and abtBaseUrl hold the same
     * string; the HH247, ACLIP, AZING, AHD, A27 and ATIN bases are defined only in this list.
     */
    public static String fourthSiteUrl = host + "/hh247/";
    public static String fifthSiteUrl = host + "/aclip/";
    public static String sixthSiteUrl = abtBaseUrl;
    public static String seventhSiteUrl = avnnBaseUrl;
    public static String eighthSiteUrl = avgUrl;
    public static String ninthSiteUrl = a4uBaseUrl;
    public static String tenthSiteUrl = host + "/azing/";
    public static String eleventhSiteUrl = avsDomain;
    public static String twelfthSiteUrl = host + "/ahd/";
    public static String thirteenthSiteUrl = host + "/a27/";
    public static String fourteenthSiteUrl = ahiaUrl;
    public static String fifteenthSiteUrl = tophdDomain;
    public static String sixteenthSiteUrl = ah69Url;
    public static String seventeenthSiteUrl = host + "/atin/";

    /**
     * Returns the tenth site base, AZING's in VideoSource order, not baseUrl.
     */
    public static String getBaseUrl() {
        return tenthSiteUrl;
    }

    /**
     * Both player paths are relative, so a site base must be prepended.
     */
    public static String getPlayerPath() {
        return "ajax/player";
    }

    /**
     * This is getPlayerPath plus "?id=", so callers append the id directly, as in
     * "ajax/player?id=" + 42.
     */
    public static String getPlayerQuery() {
        return "ajax/player?id=";
    }

    public static int getLongFlag() {
        long version;
        try {
            // Any exception from the Remote Config lookup, such as Firebase not being initialized,
            // gives the same result, 1.
            version = FirebaseRemoteConfig.getInstance().getLong("");
        } catch (Exception e) {
            return 1;
        }
        // The comparison result is not used; the flag is always 1
        int comparison = Long.compare(version, 1L);
        return 1;
    }

    /**
     * Returns the Remote Config string stored under "VERSION". It returns null only when the
     * lookup throws, not when the key is unset.
     */
    public static String getRemoteVersion() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("VERSION");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * These getters decode each time they are called rather than returning the fields above;
     * getConfigK2 and getConfigP instead return the fields computed at class load.
     */
    public static String getConfigC() {
        return AppUtils.decodeBase64("");
    }

    public static String getConfigD() {
        return AppUtils.decodeBase64("");
    }

    public static String getConfigE() {
        return AppUtils.decodeBase64("");
    }

    public static String getConfigF() {
        return AppUtils.decodeBase64("");
    }

    public static String getConfigG() {
        return AppUtils.decodeBase64("");
    }

    public static String getConfigH() {
        return AppUtils.decodeBase64("");
    }

    public static String getConfigI() {
        return AppUtils.decodeBase64("");
    }

    public static String getConfigJ() {
        return AppUtils.decodeBase64("");
    }

    public static String getConfigK() {
        return AppUtils.decodeBase64("");
    }

    public static String getConfigL() {
        return AppUtils.decodeBase64("");
    }

    public static String getConfigM() {
        return AppUtils.decodeBase64("");
    }

    public static String getConfigK2() {
        return configK;
    }

    public static String getConfigP() {
        return configP;
    }

    public static String getConfigP2() {
        return AppUtils.decodeBase64("");
    }

    public static String getConfigQ() {
        return AppUtils.decodeBase64("");
    }

}
