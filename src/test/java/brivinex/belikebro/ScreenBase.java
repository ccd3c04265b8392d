package brivinex.belikebro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import brivinex.belikebro.views.activities.MainActivity;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import stubs.StubServer;

/** Stand-in server on 30 sample images, and MainActivity opened on a drawer screen. */
public abstract class ScreenBase {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File dir;
    StubServer server;
    MainActivity a;

    @Before public void startServer() throws Exception {
        dir = tmp.newFolder();
        StubServer.sampleImages(dir, 30);
        server = StubServer.start(dir);
    }

    @After public void stopServer() { server.stop(); }

    void open(int pos) {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView l = a.findViewById(R.id.drawer_list);
        l.performItemClick(null, pos, pos);
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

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
