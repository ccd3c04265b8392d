// The start command: runs the app's launcher activity under Robolectric against StubServer on a
// folder of images (-Dimages=DIR, else a few sample images), then writes a PNG screenshot of the
// screen it shows (-Dscreenshot=FILE, else target/start.png) and prints where.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.etsy.android.grid.StaggeredGridView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import brivinex.belikebro.R;
import brivinex.belikebro.views.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        File images = new File(System.getProperty("images", "target/sample-images"));
        if (System.getProperty("images") == null) {
            StubServer.sampleImages(images, 8);
        }
        StubServer server = StubServer.start(images);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final StaggeredGridView grid = (StaggeredGridView) activity.findViewById(R.id.grid_view);
        StubServer.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 60000);
        long until = System.currentTimeMillis() + 3000;
        StubServer.await(() -> System.currentTimeMillis() > until, 10000);

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screenshot", "target/start.png")).getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot of the start screen: " + out);
        server.stop();
    }
}
