/*
 * Robolectric tests of start-up and settings. One test launches MainActivity, checks the daily
 * alarm at 8:00, walks drawer items 1 to 6 and compares each action bar title, and checks that
 * item 7 starts SettingsActivity. The other test sets the list type and a notify time in
 * SettingsActivity. It then checks that the time is stored under "HOUR" and "MINUTE", that the
 * alarm is re-armed, and that a later start shows a one-column grid.
 */
package brivinex.belikebro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import brivinex.belikebro.views.activities.MainActivity;
import brivinex.belikebro.views.activities.SettingsActivity;
import com.etsy.android.grid.StaggeredGridView;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stubs.StubServer;

/** Start, drawer and daily alarm, and the app settings. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends Base {

    /**
     * Besides launching, this checks the title of the start screen, so every test that uses it
     * also covers the start title.
     */
    private MainActivity start() {
        MainActivity a = launch();
        assertEquals("Be Like Bro", a.getSupportActionBar().getTitle().toString());
        return a;
    }

    /**
     * Searches the view tree depth-first and returns true for the first visible ProgressBar.
     * isShown also needs every ancestor to be visible. A view that is not a ViewGroup fails the
     * loop condition at once and is checked only by itself.
     */
    private static boolean busy(View v) {
        if (v instanceof ProgressBar && v.isShown()) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (busy(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    @Test public void startOpensGridSwitchesEveryScreenAndArmsAlarmAt8() {
        MainActivity a = start();
        // No time has been stored yet, so this is the default alarm time.
        assertAlarm(8, 0);
        ListView l = a.findViewById(R.id.drawer_list);
        String[] titles = {"Meme Archive", "History", "Saved Memes", "Choose Template", "Memes", "Choose Image"};
        for (int i = 1; i <= 6; i++) {
            // No child view is passed, and the id equals the position. titles[i - 1] is the
            // expected title, so position 1 should read "Meme Archive".
            l.performItemClick(null, i, i);
            // as a user would, wait for the screen to load (its progress bar gone) before the next
            StubServer.await(() -> !busy(a.findViewById(R.id.content_frame)), 20000);
            assertEquals(titles[i - 1], a.getSupportActionBar().getTitle().toString());
        }
        // Clearing the queue drops any activities started during the loop, so the next read sees
        // only what item 7 started.
        shadowOf(a).clearNextStartedActivities();
        l.performItemClick(null, 7, 7);
        idle();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void settingsListTypeGivesOneColumnAndTimeIsStoredAndRearmed() throws Exception {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat)
                s.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) f.findPreference("pref_list_type")).setValue("List");
        // The click opens a TimePickerDialog. Setting 21:35 and pressing the positive button acts
        // as the user confirming that time.
        f.findPreference("notify_time").performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof TimePickerDialog);
        ((TimePickerDialog) d).updateTime(21, 35);
        ((TimePickerDialog) d).onClick(d, DialogInterface.BUTTON_POSITIVE);
        idle();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        assertEquals(21, p.getInt("HOUR", 0));
        assertEquals(35, p.getInt("MINUTE", 0));
        assertAlarm(21, 35);

        MainActivity a = start();
        // assertAlarm requires exactly one alarm, so starting MainActivity after the change must
        // replace the 21:35 alarm, not add a second one.
        assertAlarm(21, 35);
        // The column count is read through reflection from the private field mColumnCount of
        // StaggeredGridView. "List" should give 1.
        Field c = StaggeredGridView.class.getDeclaredField("mColumnCount");
        c.setAccessible(true);
        assertEquals(1, c.getInt(a.findViewById(R.id.grid_view)));
    }
}
