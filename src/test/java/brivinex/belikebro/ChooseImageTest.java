/*
 * Robolectric tests of the Choose Image screen, opened with open(6). One test shares with no
 * image, which gives a toast and an image picker. It returns a file from the picker, types a
 * caption, switches pref_img_type to jpg and shares a .jpg file. The other test goes through
 * MakeMemeSettingsActivity twice, once unchanged and once with the strip moved to the bottom and
 * recoloured. It checks the "C" result extra and how the strip looks afterwards.
 */
package brivinex.belikebro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import brivinex.belikebro.views.activities.MakeMemeSettingsActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChooseImageTest extends ScreenBase {
    /**
     * These are the default shared preferences, the same store the settings screens write to.
     */
    SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(a); }

    // No image -> toast + picker; picked photo loads; caption on top; share as jpg.
    @Test public void shareWithoutImagePicksThenCaptionsAndShares() {
        open(6);
        shadowOf(a).clickMenuItem(R.id.action_share);
        assertEquals("Please choose an image", ShadowToast.getTextOfLatestToast());
        // The share click started the picker for a result. Feeding its own intent back with
        // RESULT_OK and a file URI for img05.png acts as the user picking that file.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(dir, "img05.png"))));
        View none = a.findViewById(R.id.tv_no_image);
        // tv_no_image becomes GONE once the picked image has loaded.
        StubServer.await(() -> none.getVisibility() == View.GONE, 20000);
        ((EditText) a.findViewById(R.id.etText)).setText("BE LIKE BRO");
        assertEquals("BE LIKE BRO", text(a, R.id.tvText));
        // commit() writes at once, so the jpg type is stored before the share click reads it.
        prefs().edit().putString("pref_img_type", "jpg").commit();
        shadowOf(a).clickMenuItem(R.id.action_share);
        File f = shared(shadowOf(a).getNextStartedActivity(), "image/jpg");
        assertTrue(f.getName().endsWith(".jpg") && f.length() > 0);
    }

    // "C" reports whether a setting changed; the strip is restyled from the settings.
    @Test public void settingsReportChangeAndRestyleStrip() {
        open(6);
        shadowOf(a).clickMenuItem(R.id.action_settings);
        Intent si = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MakeMemeSettingsActivity.class.getName(), si.getComponent().getClassName());
        // The settings activity is built with the same intent a started, as the real launch would
        // use.
        Activity m = Robolectric.buildActivity(MakeMemeSettingsActivity.class, si).setup().get();
        ShadowActivity s = shadowOf(m);
        back(m);
        assertEquals(Activity.RESULT_OK, s.getResultCode());
        // The default passed is true, so this only passes if "C" is present and false.
        assertFalse(s.getResultIntent().getBooleanExtra("C", true));

        m = Robolectric.buildActivity(MakeMemeSettingsActivity.class, si).setup().get();
        s = shadowOf(m);
        prefs().edit().putString("pref_blb_position", "Bottom")
                .putInt("pen_color", 0xFF123456).putInt("back_color", 0xFF00FF00).commit();
        back(m);
        // The default passed here is false, so "C" must be present and true after changing the
        // position and colours.
        assertTrue(s.getResultIntent().getBooleanExtra("C", false));
        // Sends the settings result back to a, so it restyles from the stored values.
        shadowOf(a).receiveResult(si, s.getResultCode(), s.getResultIntent());
        idle();
        View bottom = a.findViewById(R.id.bottom);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.head).getVisibility());
        assertEquals(0xFF00FF00, ((ColorDrawable) bottom.getBackground()).getColor());
        assertEquals(0xFF123456, ((TextView) a.findViewById(R.id.tvbText)).getCurrentTextColor());
        ((EditText) a.findViewById(R.id.etText)).setText("BRO");
        assertEquals("BRO", text(a, R.id.tvbText));
        assertEquals("", text(a, R.id.tvText));
    }

    /** Leaves with the Back key, as a user does. */
    static void back(Activity m) {
        // A down event followed by an up event is a full Back press. idle() then lets the activity
        // handle it and start finishing.
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(m.isFinishing());
    }
}
