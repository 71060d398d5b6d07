/*
 * Stores the app's local lists in one SQLite database: favorite movies, watched movies, chapters
 * seen per link, and a playlist index, episode index and time per link. Every write method opens a
 * writable database, runs one insert, delete or update, and closes it again. Movie objects are
 * flattened into rows column by column, with the source enum stored by its name(). The matching
 * read method rebuilds them with the same pairing. Read methods swallow or log exceptions and fall
 * back to the list built so far, false or null.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class AnimeDatabase extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper calls onCreate on the first open and onUpgrade when this number is higher
     * than the version stored in the database file.
     */
    private static final int DATABASE_VERSION   = 1;
    private static final String DATABASE_NAME   = "Anime365.db";

    /**
     * Favorites and history are keyed by the link column, so they hold at most one row per link.
     * Chapter history and recent episodes use an autoincrement id and can hold several rows for
     * the same link.
     */
    private static final String TABLE_FAVORITE  = "MovieFavorite";
    private static final String TABLE_HISTORY = "MovieHistory";
    private static final String TABLE_EPISODE_RECENT = "EpisodeRecent";
    private static final String TABLE_CHAPTER_HISTORY   = "ChapterHistory";

    public AnimeDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onCreate run again from onUpgrade without failing on tables that
        // already exist.
        String CREATE_TABLE_PHIM_FAVORITE = "CREATE TABLE IF NOT EXISTS " + TABLE_FAVORITE
                + "(link Text PRIMARY KEY, name Text, image Text, year Text, kind Text, total_chapter Text, description Text, type Integer, id Text )";
        db.execSQL(CREATE_TABLE_PHIM_FAVORITE);

        String CREATE_TABLE_CHAPTER_HISTORY = "CREATE TABLE IF NOT EXISTS " + TABLE_CHAPTER_HISTORY
                + "(id Integer PRIMARY KEY AUTOINCREMENT, link Text, chapters Text )";
        db.execSQL(CREATE_TABLE_CHAPTER_HISTORY);

        String CREATE_TABLE_PHIM_HISTORY = "CREATE TABLE IF NOT EXISTS " + TABLE_HISTORY
                + "(link Text PRIMARY KEY, name Text, image Text, year Text, kind Text, total_chapter Text, description Text, type Integer, date_create Text, id Text )";
        db.execSQL(CREATE_TABLE_PHIM_HISTORY);

        // time_recent is declared Integer, which SQLite stores as up to a 64-bit value, so the
        // long passed to addEpisodeRecent fits.
        String CREATE_TABLE_EPISODE_RECENT = "CREATE TABLE IF NOT EXISTS " + TABLE_EPISODE_RECENT
                + "(id Integer PRIMARY KEY AUTOINCREMENT, link Text, playlist_index Integer, episode_index Integer, time_recent Integer )";
        db.execSQL(CREATE_TABLE_EPISODE_RECENT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Because onCreate only creates missing tables, an upgrade keeps every existing table and
        // row as it is. A column added to a CREATE statement later does not reach a table that
        // already exists.
        if (newVersion != oldVersion) {
            onCreate(db);
        }
    }

    /**
     * Each Movie getter goes to a fixed column: link holds getThumbnail(), image getDescription(),
     * year getStatus(), kind getEpisodeCount(), total_chapter getGenre(), description getYear()
     * and id getTitle(). getFavorites reads them back with the same pairing, so both must change
     * together.
     */
    public boolean addFavorite(Movie phim){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("link", phim.getThumbnail()); // Movie url - ID db
        values.put("name", phim.getOriginalTitle()); // Movie Name
        values.put("image", phim.getDescription()); // Movie Thumb Image
        values.put("year", phim.getStatus());
        values.put("kind", phim.getEpisodeCount());
        values.put("total_chapter", phim.getGenre());
        values.put("description", phim.getYear());
        // getSource() must be non-null here. Its enum name is what getFavorites passes to
        // VideoSource.valueOf, so renaming an enum constant makes older rows unreadable.
        values.put("type", phim.getSource().name());
        values.put("id",phim.getTitle());
        // Inserting Row
        db.insert(TABLE_FAVORITE, null, values);
        //2nd argument is String containing nullColumnHack
        db.close(); // Closing database connection

        // insert() returns -1 instead of throwing when a row is rejected, such as a second
        // favorite with the same link; the old row stays in place. The result is ignored and true
        // is returned regardless.
        return true;
    }

    public void removeFavorite(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on the link column, i.e. the value stored from getThumbnail(). ""+id turns a
        // null id into the text "null" rather than passing null as an argument.
        db.delete(TABLE_FAVORITE, "link=?", new String[] { ""+id });
        db.close(); // Closing database connection
    }

    public void clearFavorites() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row in the table.
        db.delete(TABLE_FAVORITE, null, null );
        db.close(); // Closing database connection
    }

    public ArrayList<Movie> getFavorites() {
        ArrayList<Movie> favoriteMovies = new ArrayList<>();
        try {
            SQLiteDatabase database = this.getReadableDatabase();
            Cursor cursor = database.rawQuery("select * from "+TABLE_FAVORITE, null);
            if(cursor != null){
                // On an empty table isAfterLast() is already true after this, so the loop body
                // never runs and an empty list is returned.
                cursor.moveToFirst(); // neccesary
                while (!cursor.isAfterLast()) {
                    Movie curMovie = new Movie();
                    curMovie.setThumbnail(cursor.getString(cursor.getColumnIndex("link")));
                    curMovie.setOriginalTitle(cursor.getString(cursor.getColumnIndex("name")));
                    curMovie.setDescription(cursor.getString(cursor.getColumnIndex("image")));
                    curMovie.setStatus(cursor.getString(cursor.getColumnIndex("year")));
                    curMovie.setEpisodeCount(cursor.getString(cursor.getColumnIndex("kind")));
                    curMovie.setGenre(cursor.getString(cursor.getColumnIndex("total_chapter")));
                    curMovie.setYear(cursor.getString(cursor.getColumnIndex("description")));
                    // valueOf throws on type text that is not a current VideoSource name. The
                    // empty catch then ends the read and returns the movies already added.
                    curMovie.setSource(VideoSource.valueOf(cursor.getString(cursor.getColumnIndex("type"))));
                    curMovie.setTitle(cursor.getString(cursor.getColumnIndex("id")));
                    favoriteMovies.add(curMovie);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            database.close();
        } catch(Exception e){}
        return  favoriteMovies;
    }

    public boolean isFavorite(String id) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Exact equality on link, unlike the LIKE used in getChapterHistory. A matching row
            // counts only if its link value is non-null and non-empty.
            Cursor cursor = db.query(TABLE_FAVORITE, // a. table
                    new String[]{"link"}, // b. column names
                    "link=?", // c. selections
                    new String[]{id}, // d. selections args
                    null, // e. group by
                    null, // f. having
                    null, // g. order by
                    null); // h. limit
            if(cursor != null) {
                cursor.moveToFirst();
                boolean found = false;
                if (!cursor.isAfterLast()) {
                    String _id = cursor.getString(cursor.getColumnIndex("link"));
                    if(_id != null && !_id.isEmpty()){
                        found = true;
                    }
                }
                cursor.close();
                return found;
            }
        } catch(Exception e){}
        return false;
    }


    /**
     * Nothing makes link and chapters unique together, so calling this twice for the same pair
     * stores two rows. hasChapterHistory and getChapterHistory still treat them as one.
     */
    public boolean addChapterHistory(String _link, String _chapter){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("link", _link);  // movie url - ID db
        values.put("chapters", _chapter); // String containing chapter
        db.insert(TABLE_CHAPTER_HISTORY, null, values);
        //2nd argument is String containing nullColumnHack
        db.close(); // Closing database connection
        return true;
    }

    public boolean hasChapterHistory(String _link, String _chapter){
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Both link and chapter must match exactly. "" + _chapter turns a null chapter into
            // the text "null".
            Cursor cursor = db.query(TABLE_CHAPTER_HISTORY, // a. table
                    new String[]{"chapters"}, // b. column names
                    "link=? AND chapters=?", // c. selections
                    new String[]{_link, "" + _chapter}, // d. selections args
                    null, // e. group by
                    null, // f. having
                    null, // g. order by
                    null); // h. limit
            if (cursor != null) {
                cursor.moveToFirst();
                boolean found = false;
                if (!cursor.isAfterLast()) {
                    String albums = cursor.getString(cursor.getColumnIndex("chapters"));
                    if (albums != null && !albums.isEmpty()) {
                        found = true;
                    }
                }
                cursor.close();
                return found;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public HashMap<String,String> getChapterHistory(String _link){
        HashMap<String,String> list = new HashMap<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // LIKE treats _link as a pattern: % and _ inside it act as wildcards, and ASCII
            // letters compare case-insensitively. This can return chapters stored under links an
            // exact match would not.
            Cursor cursor = db.rawQuery("select * from "+TABLE_CHAPTER_HISTORY+" WHERE link LIKE ?", new String[]{_link});
            cursor.moveToFirst(); // neccesary
            while (!cursor.isAfterLast()) {
                String id =  cursor.getString(cursor.getColumnIndex("chapters"));
                // The chapter text is both key and value, so duplicate rows collapse into one
                // entry and callers can test membership by key.
                list.put(id,id);
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
        } catch(Exception e){
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Same column pairing as addFavorite, plus date_create filled from getUrl(). Because link is
     * the primary key, insert rejects a movie already in history, and it keeps its old date until
     * updateMovieHistoryDate changes it.
     */
    public boolean addMovieHistory(Movie movie){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("link", movie.getThumbnail()); // Movie url - ID db
        values.put("name", movie.getOriginalTitle()); // Movie Name
        values.put("image", movie.getDescription()); // Movie Thumb Image
        values.put("year", movie.getStatus());
        values.put("kind", movie.getEpisodeCount());
        values.put("total_chapter", movie.getGenre());
        values.put("description", movie.getYear());
        values.put("type", movie.getSource().name());
        values.put("date_create", movie.getUrl());
        values.put("id",movie.getTitle());
        // Inserting Row
        db.insert(TABLE_HISTORY, null, values);
        //2nd argument is String containing nullColumnHack
        db.close(); // Closing database connection
        return true;
    }

    public void clearMovieHistory() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_HISTORY, null, null );
        db.close(); // Closing database connection
    }

    /**
     * Only the date_create text of the row whose link equals id changes, which moves that movie
     * within getMovieHistory's descending order. Nothing changes when no row matches.
     */
    public void updateMovieHistoryDate(String id,String dateCreated){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("date_create", dateCreated);
        db.update(TABLE_HISTORY,cv,"link=?", new String[] {""+id});
        db.close();
    }

    /**
     * _numItem is an offset into the list sorted by date_create descending, and at most 30 movies
     * come back per call. Example: with 45 rows, _numItem 30 skips rows 0–29 and returns rows
     * 30–44 (15 movies); _numItem 0 returns the first 30. When the table holds _numItem rows or
     * fewer, the list is empty.
     */
    public ArrayList<Movie> getMovieHistory(int _numItem) {
        ArrayList<Movie> list = new ArrayList<>();
        try {
            SQLiteDatabase database = this.getReadableDatabase();

            // date_create is a Text column, so ORDER BY compares the stored strings character by
            // character. The result is newest-first only if those strings sort that way.
            Cursor cursor = database.rawQuery("select * from "+TABLE_HISTORY+" ORDER BY date_create DESC", null);
            if(cursor != null && cursor.getCount() > _numItem){
                cursor.moveToPosition(_numItem);
                while (!cursor.isAfterLast()) {
                    Movie curMovie = new Movie();
                    curMovie.setThumbnail(cursor.getString(cursor.getColumnIndex("link")));
                    curMovie.setOriginalTitle(cursor.getString(cursor.getColumnIndex("name")));
                    curMovie.setDescription(cursor.getString(cursor.getColumnIndex("image")));
                    curMovie.setStatus(cursor.getString(cursor.getColumnIndex("year")));
                    curMovie.setEpisodeCount(cursor.getString(cursor.getColumnIndex("kind")));
                    curMovie.setGenre(cursor.getString(cursor.getColumnIndex("total_chapter")));
                    curMovie.setYear(cursor.getString(cursor.getColumnIndex("description")));
                    curMovie.setSource(VideoSource.valueOf(cursor.getString(cursor.getColumnIndex("type"))));
                    curMovie.setUrl(cursor.getString(cursor.getColumnIndex("date_create")));
                    curMovie.setTitle(cursor.getString(cursor.getColumnIndex("id")));

                    list.add(curMovie);
                    // The check comes after the add, so the 30th movie is kept before the loop
                    // stops.
                    if(list.size() >= 30){
                        break;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            database.close();
        } catch (Exception e){

        }

        return  list;
    }

    /**
     * Same test as isFavorite, run against the history table: an exact link match whose value is
     * non-empty.
     */
    public boolean isInMovieHistory(String id) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_HISTORY, // a. table
                    new String[]{"link"}, // b. column names
                    "link=?", // c. selections
                    new String[]{id}, // d. selections args
                    null, // e. group by
                    null, // f. having
                    null, // g. order by
                    null); // h. limit

            if(cursor != null) {
                cursor.moveToFirst();
                boolean found = false;
                if (!cursor.isAfterLast()) {
                    String albums = cursor.getString(cursor.getColumnIndex("link"));
                    if(albums != null && !albums.isEmpty()){
                        found = true;
                    }
                }
                cursor.close();
                return found;
            }

        } catch(Exception e){

        }
        return false;
    }

    /**
     * Each call inserts a new row, even for a link already present. Calling removeEpisodeRecent
     * first leaves a single row for that link.
     */
    public boolean addEpisodeRecent(String _link, int _playlistIndex, int _episodeIndex, long _timeRecent){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("link", _link); // episode url
        values.put("playlist_index", _playlistIndex); // playlist index
        values.put("episode_index", _episodeIndex); // episode index
        values.put("time_recent", _timeRecent); // time recent
        // Inserting Row
        db.insert(TABLE_EPISODE_RECENT, null, values);
        //2nd argument is String containing nullColumnHack
        db.close(); // Closing database connection

        return true;
    }

    public void removeEpisodeRecent(String _link) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every row for the link, including duplicates left by repeated addEpisodeRecent
        // calls.
        db.delete(TABLE_EPISODE_RECENT, "link=?", new String[] { ""+_link });
        db.close(); // Closing database connection
    }

    /**
     * Returns null when no row matches or the query throws. With several rows for the link, the
     * first row the cursor yields is used; no ORDER BY is given, so which row that is is not
     * defined.
     */
    public DownloadProgress getEpisodeRecent(String _link) {
        DownloadProgress progress = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor =
                    db.query(TABLE_EPISODE_RECENT, //Table to query
                            null,    //columns to return
                            "link=?",        //columns for the WHERE clause
                            new String[]{_link},        //The values for the WHERE clause
                            null,       //group the rows
                            null,       //Filter by row groups
                            null,       //sort order
                            null);

            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The DownloadProgress fields carry other values here: name holds the link,
                // progress the playlist index, total the episode index and size the time value.
                progress = new DownloadProgress();
                if (!cursor.isAfterLast()) {
                    String link = cursor.getString(cursor.getColumnIndex("link"));
                    int playlist_index = cursor.getInt(cursor.getColumnIndex("playlist_index"));
                    int episode_index = cursor.getInt(cursor.getColumnIndex("episode_index"));
                    long time_recent = cursor.getLong(cursor.getColumnIndex("time_recent"));
                    progress.setName(link);
                    progress.setProgress(playlist_index);
                    progress.setTotal(episode_index);
                    progress.setSize(time_recent);
                }
                cursor.close();
                return progress;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch(Exception e){

            Log.e("AnimeApp", "ERROR: "+e.toString());
        }
        return  null;
    }
}
