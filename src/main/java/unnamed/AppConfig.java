package unnamed;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class AppConfig {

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

    public static int getLongFlag() {
        long version;
        try {
            version = FirebaseRemoteConfig.getInstance().getLong("");
        } catch (Exception e) {
            return 1;
        }
        // The comparison result is not used; the flag is always 1
        int comparison = Long.compare(version, 1L);
        return 1;
    }

    public static String getRemoteVersion() {
        try {
            return FirebaseRemoteConfig.getInstance().getString("VERSION");
        } catch (Exception e) {
            return null;
        }
    }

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
