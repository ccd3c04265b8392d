/*
 * Robolectric test of the Choose Template screen, opened with open(4). It waits for 30 templates
 * and taps the third. It checks the ID and URL extras that start CreateMemeActivity, types top and
 * bottom captions, and shares. The shared file must be a non-empty .png in the download folder.
 */
package brivinex.belikebro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import brivinex.belikebro.data.Constants;
import brivinex.belikebro.views.activities.CreateMemeActivity;
import com.etsy.android.grid.StaggeredGridView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChooseTemplateTest extends ScreenBase {
    // Template grid -> CreateMemeActivity -> captions -> share saves a png.
    @Test public void templateTapCaptionsAndSharesMeme() {
        open(4);
        StaggeredGridView g = a.findViewById(R.id.grid_view);
        // The template grid is loaded once its adapter reports 30 entries.
        StubServer.await(() -> g.getAdapter() != null && g.getAdapter().getCount() == 30, 20000);
        // Position 2 is the third template, so its ID is "img03".
        g.performItemClick(null, 2, 2);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(CreateMemeActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("img03", i.getStringExtra("ID"));
        assertEquals("https://i.imgur.com/img03.png", i.getStringExtra("URL"));

        CreateMemeActivity c = Robolectric.buildActivity(CreateMemeActivity.class, i).setup().get();
        ((EditText) c.findViewById(R.id.et_top)).setText("ONE DOES NOT");
        ((EditText) c.findViewById(R.id.et_bottom)).setText("SIMPLY");
        assertEquals("ONE DOES NOT", text(c, R.id.meme_top_text));
        assertEquals("SIMPLY", text(c, R.id.meme_bottom_text));
        // Runs queued main-looper work before the share click.
        idle();
        shadowOf(c).clickMenuItem(R.id.action_share);
        File f = shared(shadowOf(c).getNextStartedActivity(), "image/png");
        assertTrue(f.getName().endsWith(".png") && f.length() > 0);
        // The shared file's folder must be the one Constants.download_dir_path gives.
        assertEquals(new File(Constants.download_dir_path(c)), f.getParentFile());
    }
}
