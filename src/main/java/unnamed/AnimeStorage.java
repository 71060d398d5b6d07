/*
 * Manages the app's download folder, "Anime 365", under the shared Downloads directory. A single,
 * lazily created instance makes that folder when external storage is mounted, readable and
 * writable. Its methods create files there, list them and delete them by path. The static context
 * is set once by getInstance and kept for the life of the process.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class AnimeStorage {

    private static AnimeStorage instance = null;
    private static Context context;

    private AnimeStorage() {
        if (isExternalStorageReady()) {
            getDownloadFolder("Anime 365");
        }
    }

    /**
     * Only the first caller's application context is stored; later contexts are ignored.
     */
    public static AnimeStorage getInstance(Context _context) {

        if (instance == null) {
            synchronized (AnimeStorage.class) {
                if (instance == null) {
                    context = _context.getApplicationContext();
                    instance = new AnimeStorage();
                }
            }
        }
        return instance;
    }

    private static String getDownloadRoot() {
        return Environment.getExternalStorageDirectory() + "/" +
                Environment.DIRECTORY_DOWNLOADS + "/";
    }

    public static boolean deleteFile(String path) {
        File fdelete = new File(path);
        return fdelete.delete();
    }

    public boolean isExternalStorageReady() {
        return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) && Environment.getExternalStorageDirectory().canWrite() && Environment.getExternalStorageDirectory().canRead();

    }

    public File getDownloadFolder(String folderName) {
        File folder = new File(getDownloadRoot() + folderName);
        folder.mkdirs();
        return folder;
    }

    public File createDownloadFile(String title, String ext) throws IOException {
        // Example: " My Show: Ep.1 " becomes "My_Show_Ep1". The title is trimmed, spaces become
        // underscores, and then the characters - + . ^ : , are removed.
        title = title.trim().replaceAll(" ","_").replaceAll("[-+.^:,]","");
        File file = new File(getDownloadFolder("Anime 365"), title + ext);
        // On a name clash, a millisecond timestamp is appended. This File is returned without
        // being created on disk, unlike the branch below.
        if(file.exists())
            return new File(getAnimeDir() + "/" + title + "_" + System.currentTimeMillis() + ext);
        file.createNewFile();
        return file;
    }

    public String getAnimeDir(){
        return  getDownloadRoot() + "Anime 365/";
    }

    public File[] listDownloadedFiles() {
        File folder = new File(getDownloadRoot() + "Anime 365");
        // listFiles returns null when the folder does not exist or cannot be read.
        return folder.listFiles();
    }
}
