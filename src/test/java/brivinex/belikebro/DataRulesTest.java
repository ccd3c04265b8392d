/*
 * Robolectric tests of the data layer. The parser must give an empty list for an empty album and
 * throw JSONException for a failed answer or an image missing fields. After those failures the
 * archive must still be empty. The history and archive tables each keep one row per id, and
 * deleteDBrow removes that id from history only.
 */
package brivinex.belikebro;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import brivinex.belikebro.data.Db;
import brivinex.belikebro.data.ImgurAlbumImageParser;
import java.util.*;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data rules the screens rest on: album parsing and the history and archive tables. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    private Context ctx;
    private Db db;

    /**
     * Each test gets a new Db opened for writing. tearDown closes it.
     */
    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = new Db(ctx);
        db.openToWrite();
    }

    @After public void tearDown() { db.close(); }

    /**
     * Joins columns 1 and 2 of each row as "id=link", for example "a=la". It sorts the results so
     * table order does not matter, and closes the cursor.
     */
    private static List<String> rows(Cursor c) {
        List<String> r = new ArrayList<>();
        while (c.moveToNext()) r.add(c.getString(1) + "=" + c.getString(2));
        c.close();
        Collections.sort(r);
        return r;
    }

    @Test public void parserGivesEmptyListForEmptyAlbumAndThrowsWithoutAlbum() throws Exception {
        assertTrue(ImgurAlbumImageParser.parsedata(new JSONObject("{\"images\":[]}")).isEmpty());
        assertTrue(ImgurAlbumImageParser.parsedataWDB(ctx, new JSONObject("{\"images\":[],\"images_count\":0}")).isEmpty());
        // The first answer has no "images" key, and the second has an image without "link" and
        // "datetime". Both must throw instead of returning part of the data.
        for (String bad : new String[] {"{\"success\":false,\"status\":500}",
                "{\"images\":[{\"id\":\"a\",\"link\":\"la\",\"datetime\":1},{\"id\":\"b\"}]}"}) {
            try {
                ImgurAlbumImageParser.parsedataWDB(ctx, new JSONObject(bad));
                fail(bad);
            } catch (JSONException expected) {
            }
        }
        db.openToRead();
        // Even image "a", which was complete, must not reach the archive after the failed parse.
        assertEquals(List.of(), rows(db.getArchive()));
    }

    @Test public void tablesKeepOneRowPerIdAndDeleteRemovesOnlyThatHistoryId() {
        // "a" is inserted twice, but each table must still hold one row for it.
        for (String id : new String[] {"a", "b", "a", "c"}) {
            db.insertDataDB(id, "l" + id);
            db.insertArchive(id, "l" + id);
        }
        assertEquals(List.of("a=la", "b=lb", "c=lc"), rows(db.getHistory()));
        assertEquals(List.of("a=la", "b=lb", "c=lc"), rows(db.getArchive()));
        // Only history loses "b". The archive keeps all three rows.
        db.deleteDBrow("b");
        assertEquals(List.of("a=la", "c=lc"), rows(db.getHistory()));
        assertEquals(List.of("a=la", "b=lb", "c=lc"), rows(db.getArchive()));
    }
}
