package brivinex.belikebro.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import brivinex.belikebro.service.AlarmReceiver;

/**
 * Shared helpers: file extensions, the BeLikeBro folder on external storage, saving a meme view
 * as an image, and the daily notification alarm and job.
 */
public class Constants {

    /**
     * The id AlarmReceiver schedules the periodic job under.
     */
    public static final int JOB_ID = 123;

    /**
     * Text after the last '.', or "" when there is none. The case is kept as is.
     */
    public static String getFileExt(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        return fileName.substring(dot + 1);
    }

    /**
     * External storage + "/BeLikeBro", created when missing, without a trailing slash.
     */
    public static String download_dir_path(Context context) {
        String path = Environment.getExternalStorageDirectory().toString() + "/BeLikeBro";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    /**
     * Draws view into a bitmap of its size and writes it into the BeLikeBro folder as PNG (type
     * 0) or JPEG at quality 100 (type 1) under a new name. Returns the absolute path of the file,
     * or null when nothing could be written.
     */
    public static String saveMeme(Context context, ViewGroup view, int type) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(download_dir_path(context),
                "meme_" + System.currentTimeMillis() + (type == 1 ? ".jpg" : ".png"));
        try {
            FileOutputStream out = new FileOutputStream(file);
            boolean written = bitmap.compress(type == 1 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return written ? file.getAbsolutePath() : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Daily repeating RTC_WAKEUP alarm at the next hour:minute, delivered to AlarmReceiver. The
     * PendingIntent is the same one cancelExistingAlarm cancels, so setting it again replaces the
     * previous alarm.
     */
    public static void startNotifyAlarms(Context context, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmIntent(context));
    }

    public static void cancelExistingAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context));
    }

    /**
     * Cancels job 123. JobScheduler exists only from Lollipop on, so older devices do nothing.
     */
    public static void cancelExistingJobOreo(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.cancel(JOB_ID);
        }
    }

    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
