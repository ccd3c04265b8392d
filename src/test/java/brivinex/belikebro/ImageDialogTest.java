/*
 * Robolectric tests of ImageDialogActivity, started with an intent carrying "ID", "LINK" and
 * "ACTIVITY". With ACTIVITY 0 and a web link, Send downloads the image into the download folder
 * and returns its path under "Image". With ACTIVITY 1 and a local path, Send returns the path
 * unchanged. Close returns RESULT_CANCELED with no intent. Other tests check that a tall image
 * does not crowd out the buttons, and that a failed download shows a toast, keeps the dialog open
 * and saves nothing.
 */
package brivinex.belikebro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import brivinex.belikebro.data.Constants;
import brivinex.belikebro.views.activities.ImageDialogActivity;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

/** ImageDialogActivity started by an intent as a caller does. */
@RunWith(RobolectricTestRunner.class)
public class ImageDialogTest extends Base {
    private static final String LINK = "https://i.imgur.com/img02.png";

    /**
     * Builds the activity with ID "img02", the given link and ACTIVITY value, then clicks the
     * given view at once.
     */
    private static ImageDialogActivity open(String link, int activity, int button) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageDialogActivity.class)
                .putExtra("ID", "img02").putExtra("LINK", link).putExtra("ACTIVITY", activity);
        ImageDialogActivity a = Robolectric.buildActivity(ImageDialogActivity.class, i).setup().get();
        a.findViewById(button).performClick();
        return a;
    }

    private static String result(Activity a) {
        // Waits for the activity to finish, then requires RESULT_OK and returns the "Image" extra.
        StubServer.await(a::isFinishing, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getStringExtra("Image");
    }

    @Test public void sendSavesWebImageIntoDownloadFolderAndReturnsItsPath() throws Exception {
        File saved = new File(result(open(LINK, 0, R.id.button_send)));
        assertEquals(new File(Constants.download_dir_path(RuntimeEnvironment.getApplication())), saved.getParentFile());
        // The saved file must match the served img02.png byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "img02.png").toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test public void localFileIsReturnedAsIsAndCloseReturnsNothing() {
        String local = tmp.getRoot().getPath() + "/img01.png";
        assertEquals(local, result(open(local, 1, R.id.button_send)));

        ImageDialogActivity a = open(LINK, 0, R.id.button_close);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent());
    }

    // The image yields to the buttons, whatever its height.
    @Test public void tallImageLeavesButtonsInFull() throws Exception {
        File tall = new File(tmp.getRoot(), "tall.png");
        // A 240 by 320 image is taller than it is wide.
        ImageIO.write(new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB), "png", tall);
        // Clicking the image itself presses neither Send nor Close, so the dialog stays open for
        // layout checks.
        ImageDialogActivity a = open(tall.getPath(), 1, R.id.dialog_image);
        ImageView img = a.findViewById(R.id.dialog_image);
        StubServer.await(() -> img.getDrawable() != null && img.getDrawable().getIntrinsicHeight() > img.getDrawable().getIntrinsicWidth(), 20000);
        idle();
        View close = a.findViewById(R.id.button_close), row = (View) close.getParent();
        // Measuring Close with no limits gives its natural height. If that equals the height on
        // screen, the button was not squeezed.
        int shown = close.getHeight(), any = View.MeasureSpec.UNSPECIFIED;
        close.measure(any, any);
        assertEquals(close.getMeasuredHeight(), shown);
        // The button row must end inside its parent, so the buttons stay fully visible while the
        // image still has some height.
        assertTrue(img.getHeight() > 0 && row.getBottom() <= ((View) row.getParent()).getHeight());
    }

    @Test public void failedDownloadToastsStaysOpenAndLeavesNoFile() {
        server.fail("i.imgur.com");
        ImageDialogActivity a = open(LINK, 0, R.id.button_send);
        StubServer.await(() -> "Failed to save this image".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertFalse(a.isFinishing());
        // The download folder must be empty, so a failed download leaves no partial file.
        assertEquals(0, new File(Constants.download_dir_path(a)).list().length);
    }
}
