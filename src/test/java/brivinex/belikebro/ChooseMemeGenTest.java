/*
 * Robolectric tests of the meme-generator list, opened with open(5). One test expects 12 items and
 * two pull-to-refresh reloads. It then expects one next-page request when scrolled to the end, and
 * a tap that opens CreateMemeActivity. Another test expects the list to fall back to
 * api.imgflip.com when the memegenerator host fails. The last test feeds
 * ImgurAlbumImageParser.parseMdata both answer forms directly.
 */
package brivinex.belikebro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import brivinex.belikebro.data.ImgurAlbumImageParser;
import brivinex.belikebro.data.MemeGen;
import brivinex.belikebro.views.activities.CreateMemeActivity;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChooseMemeGenTest extends ScreenBase {
    /**
     * Waits until the adapter holds exactly n items, then returns the RecyclerView.
     */
    RecyclerView list(int n) {
        RecyclerView r = a.findViewById(R.id.recycler_view);
        StubServer.await(() -> r.getAdapter() != null && r.getAdapter().getItemCount() == n, 20000);
        return r;
    }

    // 12 generators, the next page on scrolling to the end (once, after refreshes too), a
    // tap opens CreateMemeActivity.
    @Test public void memesPageOnScrollAndOpenCreateMeme() throws Exception {
        open(5);
        list(12);
        SwipeRefreshLayout s = a.findViewById(R.id.swipe_refresh_layout);
        for (int k = 0; k < 2; k++) {
            // The refresh listener is reached through reflection on the field "mListener" and
            // called directly. Each refresh should bring the list back to 12.
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(s, "mListener").onRefresh();
            list(12);
        }
        RecyclerView r = list(12);
        // Position 11 is the last of the first 12 items. Scrolling there should load the second
        // page, for 24 items.
        r.scrollToPosition(11);
        idle();
        list(24);
        // The pause and a second idle leave time for any extra page request. The count must still
        // be 24 afterwards.
        Thread.sleep(300);
        idle();
        assertEquals(24, r.getAdapter().getItemCount());
        // Keeps only requests containing "Popular", reduces each to its pageIndex, and drops
        // pageIndex=0 (the first load and both refreshes). Exactly one pageIndex=1 proves the next
        // page was fetched once.
        assertEquals(List.of("pageIndex=1"), server.requests().stream().filter(q -> q.contains("Popular"))
                .map(q -> q.replaceAll(".*(pageIndex=\\d+).*", "$1")).filter(q -> !q.equals("pageIndex=0")).toList());
        r.scrollToPosition(13);
        idle();
        r.findViewHolderForAdapterPosition(13).itemView.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(CreateMemeActivity.class.getName(), i.getComponent().getClassName());
        // Position 13 is the 14th item, so its URL ends in img14.png.
        assertEquals("https://i.imgur.com/img14.png", i.getStringExtra("URL"));
    }

    @Test public void memegeneratorErrorFallsBackToImgflip() {
        server.fail("version1.api.memegenerator.net");
        open(5);
        // With memegenerator failing, the fallback must fill the list with 30 items.
        list(30);
        assertTrue(server.requests().contains("api.imgflip.com/get_memes"));
    }

    @Test public void parseMdataReadsBothAnswersEmptyWhenMalformed() throws Exception {
        // The one-argument form reads "result" entries with generatorID, displayName and imageUrl.
        // The two-argument form below, called with 1, reads data.memes with id, name and url.
        List<MemeGen> m = ImgurAlbumImageParser.parseMdata(new JSONObject(
                "{'success':true,'result':[{'generatorID':7,'displayName':'Bro','imageUrl':'u7'}]}"));
        assertEquals("7 Bro u7", m.get(0).getId() + " " + m.get(0).getName() + " " + m.get(0).getImageUrl());
        m = ImgurAlbumImageParser.parseMdata(new JSONObject(
                "{'success':true,'data':{'memes':[{'id':'x','name':'Doge','url':'ux'},{'id':'y','name':'Y','url':'uy'}]}}"), 1);
        assertEquals(2, m.size());
        assertEquals("x Doge ux", m.get(0).getId() + " " + m.get(0).getName() + " " + m.get(0).getImageUrl());
        // The second entry has only an id, and the whole result is empty, not a one-item list.
        assertTrue(ImgurAlbumImageParser.parseMdata(new JSONObject(
                "{'result':[{'generatorID':1,'displayName':'a','imageUrl':'b'},{'generatorID':2}]}")).isEmpty());
        // A memes value that is an object instead of an array also gives an empty list.
        assertTrue(ImgurAlbumImageParser.parseMdata(new JSONObject("{'data':{'memes':{}}}"), 1).isEmpty());
    }
}
