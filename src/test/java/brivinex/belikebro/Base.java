/*
 * JUnit set-up shared by the screen tests. Before each test, sample images are written into a
 * fresh temporary folder and StubServer is started on that folder. After each test the server is
 * stopped. launch and assertAlarm build on that state, and images() sets how many images both the
 * folder and launch expect.
 */
package brivinex.belikebro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import brivinex.belikebro.service.AlarmReceiver;
import brivinex.belikebro.views.activities.MainActivity;
import com.etsy.android.grid.StaggeredGridView;
import java.util.Calendar;
import java.util.List;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import stubs.StubServer;

/** Shared set-up: the stand-in server on sample images (three unless images() says), idling and the alarm check. */
public abstract class Base {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected StubServer server;
    protected Context ctx;

    @Before public void up() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // The images must exist before the server starts on the folder, which is why they are
        // written first.
        StubServer.sampleImages(tmp.getRoot(), images());
        server = StubServer.start(tmp.getRoot());
    }

    @After public void down() { server.stop(); }

    /**
     * A subclass overrides this to change the image count. launch then waits for the new count.
     */
    protected int images() { return 3; }

    /** Launches MainActivity and waits for its start grid to show every image. */
    protected MainActivity launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StaggeredGridView g = a.findViewById(R.id.grid_view);
        // The condition is polled with 20000 as the limit. The grid counts as loaded only when its
        // adapter holds exactly images() entries.
        StubServer.await(() -> g.getAdapter() != null && g.getAdapter().getCount() == images(), 20000);
        return a;
    }

    /**
     * Runs every task queued on the main looper, so posted UI work finishes before the next
     * assertion.
     */
    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Exactly one daily RTC_WAKEUP alarm, to AlarmReceiver, at the next h:m. */
    protected void assertAlarm(int h, int m) {
        List<ScheduledAlarm> l = shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, l.size());
        ScheduledAlarm a = l.get(0);
        long t = a.getTriggerAtMs(), now = System.currentTimeMillis();
        // The trigger must fall between one second before now and one day ahead, which is the next
        // h:m. For example, at 09:00 with h = 8 the trigger is 08:00 the next day, 23 hours ahead.
        assertTrue(t > now - 1000 && t <= now + AlarmManager.INTERVAL_DAY);
        Calendar k = Calendar.getInstance();
        k.setTimeInMillis(t);
        assertEquals(h * 60 + m, k.get(Calendar.HOUR_OF_DAY) * 60 + k.get(Calendar.MINUTE));
        // A trigger time divisible by 60000 ms has zero seconds and zero milliseconds.
        assertEquals(0, t % 60000);
        assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, a.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
    }
}
