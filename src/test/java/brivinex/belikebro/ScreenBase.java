package brivinex.belikebro;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;
import brivinex.belikebro.views.activities.MainActivity;
import java.io.File;
import org.junit.Before;

/** Stand-in server on 30 sample images, and MainActivity opened on a drawer screen. */
public abstract class ScreenBase extends Base {
    File dir;
    MainActivity a;

    @Override protected int images() { return 30; }

    @Before public void folder() { dir = tmp.getRoot(); }

    /** Opens a screen once the start grid has loaded, as a user would. */
    void open(int pos) {
        a = launch();
        ListView l = a.findViewById(R.id.drawer_list);
        l.performItemClick(null, pos, pos);
        idle();
    }

    static String text(android.app.Activity x, int id) { return ((TextView) x.findViewById(id)).getText().toString(); }

    /** Checks a "Share Meme" chooser of an ACTION_SEND of type; returns the shared file. */
    static File shared(Intent chooser, String type) {
        org.junit.Assert.assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        org.junit.Assert.assertEquals("Share Meme", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent s = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        org.junit.Assert.assertEquals(Intent.ACTION_SEND, s.getAction());
        org.junit.Assert.assertEquals(type, s.getType());
        return new File(((Uri) s.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }
}
