package brivinex.belikebro.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local SQLite store with two tables: the history of opened images (newest first) and the archive
 * of album images (in insertion order). Each table holds one row per image id; inserting an id
 * again replaces its row. Cursors give the image id in column 1 and the link in column 2.
 */
public class Db {

    private static final String DATABASE_NAME = "belikebro.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_HISTORY = "history";
    private static final String TABLE_ARCHIVE = "archive";

    private static final String KEY_ROWID = "_id";
    private static final String KEY_IMAGE_ID = "image_id";
    private static final String KEY_LINK = "link";

    private static final String[] COLUMNS = {KEY_ROWID, KEY_IMAGE_ID, KEY_LINK};

    private final DbHelper helper;
    private SQLiteDatabase database;

    public Db(Context context) {
        helper = new DbHelper(context);
    }

    public void openToRead() {
        database = helper.getReadableDatabase();
    }

    public void openToWrite() {
        database = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
        database = null;
    }

    /**
     * Records an opened image. An id already in history is replaced by a new row, so it moves to
     * the top.
     */
    public void insertDataDB(String id, String link) {
        insert(TABLE_HISTORY, id, link);
    }

    /**
     * History rows, newest first.
     */
    public Cursor getHistory() {
        return database.query(TABLE_HISTORY, COLUMNS, null, null, null, null, KEY_ROWID + " DESC");
    }

    public void deleteDBrow(String id) {
        database.delete(TABLE_HISTORY, KEY_IMAGE_ID + " = ?", new String[]{id});
    }

    public void insertArchive(String id, String link) {
        insert(TABLE_ARCHIVE, id, link);
    }

    /**
     * Archive rows in insertion order.
     */
    public Cursor getArchive() {
        return database.query(TABLE_ARCHIVE, COLUMNS, null, null, null, null, KEY_ROWID + " ASC");
    }

    private void insert(String table, String id, String link) {
        ContentValues values = new ContentValues();
        values.put(KEY_IMAGE_ID, id);
        values.put(KEY_LINK, link);
        database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Creates both tables on first use.
     */
    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createTable(TABLE_HISTORY));
            db.execSQL(createTable(TABLE_ARCHIVE));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ARCHIVE);
            onCreate(db);
        }

        private static String createTable(String table) {
            return "CREATE TABLE " + table + " ("
                    + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_IMAGE_ID + " TEXT UNIQUE, "
                    + KEY_LINK + " TEXT)";
        }
    }
}
