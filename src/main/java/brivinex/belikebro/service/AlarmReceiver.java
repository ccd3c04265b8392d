/*
 * Schedules the periodic image-notification work whenever a broadcast arrives. For a
 * boot-completed broadcast it first reads the saved HOUR and MINUTE (default 8:00), calls the
 * Constants cancel method that matches the API level and restarts the notify alarms with that
 * time. Then, on API 21 and up, it schedules PushNotificationServiceOreo as a JobScheduler job;
 * below that it starts PushNotificationService directly.
 */
package brivinex.belikebro.service;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import brivinex.belikebro.data.Constants;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "BeLikeBro";

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null action skips the boot branch, but the scheduling below still runs for every
        // broadcast.
        if (intent.getAction() != null) {
            if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                int hour = sharedPrefs.getInt("HOUR", 8);
                int minute = sharedPrefs.getInt("MINUTE", 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Constants.cancelExistingJobOreo(context);
                } else {
                    Constants.cancelExistingAlarm(context);
                }
                Constants.startNotifyAlarms(context, hour, minute);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ComponentName componentName = new ComponentName(context, PushNotificationServiceOreo.class);
            // Reusing Constants.JOB_ID replaces any job already scheduled under that id. The job
            // survives reboots, needs an unmetered network and repeats every 15 * 60 * 1000 =
            // 900,000 ms, which is 15 minutes.
            JobInfo info = new JobInfo.Builder(Constants.JOB_ID, componentName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                    .setRequiresDeviceIdle(false)
                    .setRequiresCharging(false)
                    .setPersisted(true)
                    .setPeriodic(15 * 60 * 1000)
                    .build();
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.schedule(info);
        } else {
            Intent pushIntent = new Intent(context, PushNotificationService.class);
            context.startService(pushIntent);
        }
    }
}
