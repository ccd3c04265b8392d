/*
 * Drives MainActivity under Robolectric and switches screens by clicking drawer rows: 0 is the
 * grid, 1 the archive, 2 the history and 3 the saved memes. Each test runs start() first, or
 * builds the activity itself, because open() and assertShared() act on the field a. open() calls
 * idle() after the click and only then looks up the grid, so it gets the view of the new screen.
 * The checks go through the stub server's request log, the Db tables, toasts, and the intents the
 * activity starts.
 */
package brivinex.belikebro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import brivinex.belikebro.data.Constants;
import brivinex.belikebro.data.Db;
import brivinex.belikebro.views.activities.ImageDialogActivity;
import brivinex.belikebro.views.activities.MainActivity;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.etsy.android.grid.StaggeredGridView;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubs.StubServer;

/** The four image screens of MainActivity, opened through its drawer. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends Base {
    private MainActivity a;

    private StaggeredGridView start() {
        a = launch();
        return a.findViewById(R.id.grid_view);
    }

    private StaggeredGridView open(int pos) {
        ListView l = a.findViewById(R.id.drawer_list);
        l.performItemClick(null, pos, pos);
        // Pending work runs here, so the screen picked in the drawer is in place before its grid
        // is looked up. The archive test relies on getting a different grid view back.
        idle();
        return a.findViewById(R.id.grid_view);
    }

    /**
     * -1 means the screen has not set an adapter yet, so an await that compares with a real size
     * such as 3 stays false until it has.
     */
    private static int count(StaggeredGridView g) { return g.getAdapter() == null ? -1 : g.getAdapter().getCount(); }

    /**
     * Collects column 1 of each row and closes the cursor, so callers must not read the cursor
     * afterwards.
     */
    private static List<String> ids(Cursor c) {
        List<String> r = new ArrayList<>();
        while (c.moveToNext()) r.add(c.getString(1));
        c.close();
        return r;
    }

    private List<String> history() {
        Db db = new Db(ctx);
        db.openToRead();
        try { return ids(db.getHistory()); } finally { db.close(); }
    }

    private void assertShared(Intent started, String path) {
        // Plays the part of ImageDialogActivity returning RESULT_OK with the chosen file under the
        // extra "Image". The activity is then expected to start a "Send Meme" chooser.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("Image", path));
        idle();
        Intent c = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        assertEquals("Send Meme", c.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = c.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("file://" + path, send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test public void gridShowsAlbumMarksNewAndTapRecordsOpensAndShares() {
        // Only img01.png gets the current time as its modification time, and the test expects the
        // new mark on position 0 alone.
        new File(tmp.getRoot(), "img01.png").setLastModified(System.currentTimeMillis());
        StaggeredGridView g = start();
        assertTrue(server.requests().contains("api.imgur.com/3/album/75y5Y"));
        assertEquals(View.VISIBLE, g.getAdapter().getView(0, null, g).findViewById(R.id.text_new).getVisibility());
        assertNotEquals(View.VISIBLE, g.getAdapter().getView(1, null, g).findViewById(R.id.text_new).getVisibility());

        // Tapping position 1 should record img02 in the history table and start
        // ImageDialogActivity for a result. The intent carries ID, LINK and ACTIVITY 0, the value
        // for album images; saved files use 1.
        g.performItemClick(null, 1, 1);
        idle();
        assertEquals(List.of("img02"), history());
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ImageDialogActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("img02", i.getStringExtra("ID"));
        assertEquals("https://i.imgur.com/img02.png", i.getStringExtra("LINK"));
        assertEquals(0, i.getIntExtra("ACTIVITY", -1));
        assertShared(i, "/sdcard/BeLikeBro/img02.png");

        int asked = server.requests().size(); // opened again, the grid reads the album from the cache
        assertEquals(3, count(open(0)));
        assertEquals(asked, server.requests().size());
    }

    @Test public void albumErrorStopsTheSpinnersAndSaysSo() {
        start();
        // The failure is switched on only after start(), so the first grid still loads and only
        // the archive's fetch meets it.
        server.fail("api.imgur.com");
        open(1); // the archive table is empty, so the album is asked for
        StubServer.await(() -> "Failed to fetch memes".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progressBar).getVisibility());
        assertFalse(((SwipeRefreshLayout) a.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test public void screensLeftBeforeTheirAlbumOrScanIsBackDropIt() throws Exception {
        // The four drawer clicks run back to back with no idle between them. Each of the first
        // three screens is therefore left before its album fetch or folder scan can finish.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView l = a.findViewById(R.id.drawer_list);
        for (int pos : new int[] {1, 4, 3, 2}) l.performItemClick(null, pos, pos);
        idle();
        StubServer.await(() -> server.requests().containsAll(List.of("api.imgur.com/3/album/75y5Y",
                "api.imgur.com/3/album/l81fA", "api.imgur.com/3/album/uNSGS")), 20000);
        // The sleep gives background work time to post its results and the idle runs them. A late
        // toast from a screen that was left would then raise the count checked below.
        Thread.sleep(300);
        idle();
        assertEquals("No images in this list", ShadowToast.getTextOfLatestToast()); // History's, the screen shown
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test public void archiveFetchesAndStoresAlbumThenShowsTableRows() {
        // The "List" type is expected to turn the archive into one portrait column, which is read
        // below through the private field mColumnCountPortrait.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_list_type", "List").commit();
        start();
        StaggeredGridView g = open(1);
        StubServer.await(() -> count(g) == 3, 20000);
        assertEquals(1, (int) ReflectionHelpers.getField(g, "mColumnCountPortrait"));
        Db db = new Db(ctx);
        db.openToRead();
        // The fetched album is stored in the archive table in album order, img01 to img03.
        assertEquals(List.of("img01", "img02", "img03"), ids(db.getArchive()));
        db.close();

        // With the server failing, the second opening can show three rows only by reading them
        // from the archive table.
        server.fail("api.imgur.com");
        int asked = server.requests().size();
        StaggeredGridView g2 = open(1);
        assertNotSame(g, g2);
        assertEquals(3, count(g2));
        assertEquals("https://i.imgur.com/img03.png", ((brivinex.belikebro.data.Images) g2.getAdapter().getItem(2)).getLink());
        // Only the requests made after this point are searched, so the l81fA request from the
        // first opening does not count.
        assertFalse(server.requests().subList(asked, server.requests().size()).toString().contains("l81fA"));
    }

    @Test public void historyToastsWhenEmptyAndDeletesAfterConfirmation() {
        start();
        open(2);
        assertEquals("No images in this list", ShadowToast.getTextOfLatestToast());

        Db db = new Db(ctx);
        db.openToWrite();
        db.insertDataDB("img01", "https://i.imgur.com/img01.png");
        db.insertDataDB("img02", "https://i.imgur.com/img02.png");
        db.close();
        StaggeredGridView g = open(2);
        assertEquals(2, count(g));
        // Position 0 holds img02, the row inserted last. Deleting it leaves img01, which shows
        // that the list runs newest first.
        g.performItemClick(null, 0, 0);
        idle();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("[View, Delete from History]", d.getItems().toString());
        // Row 1 is "Delete from History". It opens a second dialog, and nothing is deleted until
        // that dialog's positive button is pressed.
        d.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotSame(d, confirm);
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(List.of("img01"), history());
        // The same grid g drops to one item without the screen being reopened.
        assertEquals(1, count(g));
    }

    @Test public void savedMemesListOnlyImagesOfDownloadFolderOrToastWhenEmpty() throws Exception {
        File dir = new File(Constants.download_dir_path(ctx));
        start();
        open(3);
        StubServer.await(() -> "You have not yet saved any Be Like Bro memes".equals(ShadowToast.getTextOfLatestToast()), 20000);

        // The four copies differ only in extension. The .txt one must be left out, which leaves
        // three.
        for (String n : new String[] {"a.png", "b.jpg", "c.jpeg", "d.txt"})
            Files.copy(new File(tmp.getRoot(), "img01.png").toPath(), new File(dir, n).toPath());
        StaggeredGridView g = open(3);
        StubServer.await(() -> count(g) == 3, 20000);
        List<String> want = new ArrayList<>();
        for (File f : dir.listFiles())
            if (!f.getName().endsWith(".txt")) want.add(dir.getPath() + "/" + f.getName());
        // The expected order is the order listFiles gives, without the .txt file, reversed.
        Collections.reverse(want);
        List<Object> got = new ArrayList<>();
        for (int i = 0; i < 3; i++) got.add(g.getAdapter().getItem(i));
        assertEquals(want, got);

        g.performItemClick(null, 0, 0);
        idle();
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(want.get(0), i.getStringExtra("LINK"));
        // A saved file is sent by its path in LINK with ACTIVITY 1, and the shared Uri is built
        // from that same path.
        assertEquals(1, i.getIntExtra("ACTIVITY", -1));
        assertShared(i, want.get(0));
    }
}
