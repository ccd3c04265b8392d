package brivinex.belikebro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;
import brivinex.belikebro.data.Db;
import brivinex.belikebro.views.activities.ImageDialogActivity;
import brivinex.belikebro.views.activities.SharePickActivity;
import com.etsy.android.grid.StaggeredGridView;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import stubs.StubServer;

/** Another app picks an image through each of the four sources. */
@RunWith(RobolectricTestRunner.class)
public class SharePickTest extends Base {
    /**
     * Indexed by spinner position. showing() builds the fragment's simple name from it, so
     * position 2 must be "SharePickHistoryFragment".
     */
    private static final String[] SOURCES = {"Grid", "Archive", "History", "MyGrid"};

    @Test public void everySourceReturnsTheChosenImageToTheCallingApp() throws Exception {
        // else Robolectric's setSelection also calls the listener itself: two fragments per switch
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // One history row, h1, reuses img02's link, and one saved file is put under BeLikeBro on
        // external storage, so neither History nor MyGrid is empty.
        Db db = new Db(ctx);
        db.openToWrite();
        db.insertDataDB("h1", "https://i.imgur.com/img02.png");
        db.close();
        File saved = new File(Environment.getExternalStorageDirectory(), "BeLikeBro/mine.png");
        saved.getParentFile().mkdirs();
        Files.copy(new File(tmp.getRoot(), "img01.png").toPath(), saved.toPath());

        for (int src = 0; src < 4; src++) {
            // Even sources use GET_CONTENT and odd ones PICK, so each action is tried twice: Grid
            // and History with GET_CONTENT, Archive and MyGrid with PICK.
            String action = src % 2 == 0 ? Intent.ACTION_GET_CONTENT : Intent.ACTION_PICK;
            List<ResolveInfo> r = ctx.getPackageManager()
                    .queryIntentActivities(new Intent(action).setType("image/*"), 0);
            assertEquals(1, r.size());
            assertEquals(SharePickActivity.class.getName(), r.get(0).activityInfo.name);
            Intent in = new Intent(action).setType("image/*").setClassName(ctx, r.get(0).activityInfo.name);
            SharePickActivity a = Robolectric.buildActivity(SharePickActivity.class, in).setup().get();
            showing(a, 0); // the grid opens first; the user switches once it has loaded
            ((Spinner) a.findViewById(R.id.source_spinner)).setSelection(src);
            showing(a, src);

            StaggeredGridView g = a.findViewById(R.id.grid_view);
            int last = g.getAdapter().getCount() - 1; // in History the oldest row, h1
            g.performItemClick(null, last, last);
            ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
            Intent it = f.intent;
            assertEquals(ImageDialogActivity.class.getName(), it.getComponent().getClassName());
            String path;
            // MyGrid items are files, sent as a path in LINK with ACTIVITY 1. The other sources
            // send an ID with ACTIVITY 0, and the path handed back is built from it: h1 gives
            // .../BeLikeBro/h1.png.
            if (src == 3) {
                assertEquals(saved.getPath(), path = it.getStringExtra("LINK"));
                assertEquals(1, it.getIntExtra("ACTIVITY", -1));
            } else {
                assertTrue(it.getStringExtra("ID").matches(src == 2 ? "h1" : "img0\\d"));
                assertEquals(0, it.getIntExtra("ACTIVITY", -1));
                path = saved.getParent() + "/" + it.getStringExtra("ID") + ".png";
            }
            shadowOf(a).receiveResult(it, Activity.RESULT_OK, new Intent().putExtra("Image", path));
            // No idle runs after receiveResult, so the activity is expected to set its result and
            // finish while handling it.
            assertTrue(a.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            Intent res = shadowOf(a).getResultIntent();
            assertEquals(action, res.getAction());
            assertEquals(Uri.parse("file://" + path), res.getData());
        }
        // The archive table starts empty, so switching to Archive must have fetched album l81fA.
        assertTrue(server.requests().contains("api.imgur.com/3/album/l81fA"));
    }

    @Test public void failedAlbumsSaySoAndASourceLeftDuringItsScanDropsIt() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Every album fetch fails here, so the grid and the archive each end with the same failure
        // toast.
        server.fail("api.imgur.com");
        SharePickActivity a = Robolectric.buildActivity(SharePickActivity.class,
                new Intent(Intent.ACTION_PICK).setType("image/*")).setup().get();
        for (int src = 0; src < 2; src++) { // the album, then the empty archive's album
            ((Spinner) a.findViewById(R.id.source_spinner)).setSelection(src);
            int n = src + 1;
            // n counts the failure toasts so far: 1 after the grid and 2 after the archive. The
            // progress bar must be hidden after each.
            StubServer.await(() -> ShadowToast.shownToastCount() == n, 20000);
            assertEquals("Failed to fetch memes", ShadowToast.getTextOfLatestToast());
            assertEquals(View.INVISIBLE, a.findViewById(R.id.progressBar).getVisibility());
        }
        for (int src : new int[] {3, 2}) // the empty saved folder, left at once for History
            ReflectionHelpers.callInstanceMethod(a, "showSource", ClassParameter.from(int.class, src));
        // The idle, the sleep and the second idle let the abandoned scan and History's load
        // deliver their results. Only History's empty toast is expected, which makes three in all.
        idle();
        Thread.sleep(300);
        idle();
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("No images in this list", ShadowToast.getTextOfLatestToast());
    }

    /** Waits until the source's fragment shows a filled grid. */
    private static void showing(SharePickActivity a, int src) {
        StubServer.await(() -> {
            // Both lookups run afresh on every poll, since a switch puts a new fragment in the
            // container.
            Object f = a.getSupportFragmentManager().findFragmentById(R.id.pick_container);
            StaggeredGridView g = a.findViewById(R.id.grid_view);
            return f != null && f.getClass().getSimpleName().equals("SharePick" + SOURCES[src] + "Fragment")
                    && g.getAdapter() != null && g.getAdapter().getCount() > 0;
        }, 20000);
    }
}
