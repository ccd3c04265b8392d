/*
 * Robolectric tests of the daily notification. A boot broadcast should arm the alarm at the stored
 * time and schedule periodic job 123. The job fetches the album 75y5Y and posts one big-picture
 * notification. A later start on the same day, or with notifications switched off, posts nothing
 * and makes no request. Other tests start PushNotificationService directly, and make the album
 * request fail to check that "DAY" stays 0.
 */
package brivinex.belikebro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import androidx.preference.PreferenceManager;
import brivinex.belikebro.service.AlarmReceiver;
import brivinex.belikebro.service.PushNotificationService;
import brivinex.belikebro.service.PushNotificationServiceOreo;
import brivinex.belikebro.views.activities.ImageDialogActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import stubs.StubServer;

/** Boot -> alarm + job 123 -> daily notification, and the IntentService fallback. */
@RunWith(RobolectricTestRunner.class)
public class DailyNotificationTest extends Base {

    /**
     * Each call builds a new, created service, so every onStartJob runs on a fresh instance.
     */
    private static PushNotificationServiceOreo job() {
        return Robolectric.buildService(PushNotificationServiceOreo.class).create().get();
    }

    /** A big-picture notification whose tap opens the dialog on one of the album's images. */
    private static void assertDaily(Notification n) {
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ImageDialogActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getStringExtra("ID").matches("img0\\d"));
        assertEquals("https://i.imgur.com/" + i.getStringExtra("ID") + ".png", i.getStringExtra("LINK"));
        assertEquals(0, i.getIntExtra("ACTIVITY", -1));
        assertTrue(i.getBooleanExtra("SHOW", false));
    }

    @Test public void bootArmsAlarmAndJobWhichPostsOncePerDayUnlessSwitchedOff() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The stored time 6:45 is what the boot broadcast must use for the alarm.
        p.edit().putInt("HOUR", 6).putInt("MINUTE", 45).commit();
        new AlarmReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertAlarm(6, 45);
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        List<JobInfo> jobs = js.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(123, jobs.get(0).getId());
        assertEquals(PushNotificationServiceOreo.class.getName(), jobs.get(0).getService().getClassName());
        assertTrue(jobs.get(0).isPeriodic());

        PushNotificationServiceOreo s = job();
        // true means the job keeps working in the background. It is finished once
        // shadowOf(s).getIsJobFinished() turns true.
        assertTrue(s.onStartJob(null));
        ShadowNotificationManager nm = shadowOf(ctx.getSystemService(NotificationManager.class));
        StubServer.await(() -> shadowOf(s).getIsJobFinished(), 20000);
        assertTrue(server.requests().contains("api.imgur.com/3/album/75y5Y"));
        assertEquals(1, nm.getAllNotifications().size());
        assertDaily(nm.getAllNotifications().get(0));
        // After posting, no job is left pending.
        assertTrue(js.getAllPendingJobs().isEmpty());

        // The request count is saved so the two refused starts below can be shown to make no
        // request.
        int asked = server.requests().size();
        assertFalse(job().onStartJob(null)); // same day: nothing more
        // Setting "DAY" to 0 gets past the same-day check, so only the notifications switch can be
        // what stops the third start.
        p.edit().putInt("DAY", 0).putBoolean("notifications_new_message", false).commit();
        assertFalse(job().onStartJob(null)); // switched off
        idle();
        assertEquals(asked, server.requests().size());
        assertEquals(1, nm.getAllNotifications().size());
    }

    /**
     * Creates the service and delivers one start command with start id 1.
     */
    private PushNotificationService intentService() {
        return Robolectric.buildService(PushNotificationService.class,
                new Intent(ctx, PushNotificationService.class)).create().startCommand(0, 1).get();
    }

    @Test public void intentServiceStartedDirectlyPostsAPlainNotification() {
        intentService();
        ShadowNotificationManager nm = shadowOf(ctx.getSystemService(NotificationManager.class));
        StubServer.await(() -> nm.getAllNotifications().size() == 1, 20000);
        Notification n = nm.getAllNotifications().get(0);
        assertDaily(n);
        // The notification is cancelled when tapped.
        assertNotEquals(0, n.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(0, n.flags & Notification.FLAG_FOREGROUND_SERVICE); // not held ongoing
    }

    @Test public void failedAlbumRequestFinishesTheJobAndLeavesTheDayForAnotherTry() {
        server.fail("api.imgur.com");
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        PushNotificationServiceOreo s = job();
        assertTrue(s.onStartJob(null));
        StubServer.await(() -> shadowOf(s).getIsJobFinished(), 20000);
        // A failed request leaves "DAY" at 0, so the same day can still post later.
        assertEquals(0, p.getInt("DAY", -1));

        intentService();
        // The first failed request plus the service's request make two, and "DAY" must still be 0.
        StubServer.await(() -> server.requests().size() == 2 && p.getInt("DAY", -1) == 0, 20000);
    }
}
