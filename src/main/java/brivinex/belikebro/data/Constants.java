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
    private static final int JOB_ID = 123;

    private Constants() {
    }

    /**
     * Text after the last '.', or "" when there is none. The case is kept as is.
     */
    public static String getFileExt(String fileName) {
        if (fileName == null) {
            return "";
        }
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
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap.CompressFormat format;
        String ext;
        if (type == 1) {
            format = Bitmap.CompressFormat.JPEG;
            ext = ".jpg";
        } else {
            format = Bitmap.CompressFormat.PNG;
            ext = ".png";
        }

        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (IllegalArgumentException e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        File dir = new File(download_dir_path(context));
        String base = "meme_" + System.currentTimeMillis();
        File file = new File(dir, base + ext);
        // Two saves within the same millisecond must not overwrite each other.
        int n = 1;
        while (file.exists()) {
            file = new File(dir, base + "_" + n + ext);
            n++;
        }

        FileOutputStream out = null;
        boolean written = false;
        try {
            out = new FileOutputStream(file);
            written = bitmap.compress(format, 100, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            written = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    written = false;
                }
            }
            bitmap.recycle();
        }

        if (!written) {
            file.delete();
            return null;
        }
        return file.getAbsolutePath();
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
        if (alarmManager != null) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, alarmIntent(context));
        }
    }

    public static void cancelExistingAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = alarmIntent(context);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
        pendingIntent.cancel();
    }

    /**
     * Cancels job 123. JobScheduler exists only from Lollipop on, so older devices do nothing.
     */
    public static void cancelExistingJobOreo(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                scheduler.cancel(JOB_ID);
            }
        }
    }

    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
