/*
 * Posts at most one picture notification per calendar day as a JobScheduler job on API 21 and up.
 * onStartJob applies the date gate and, if notifications are enabled, requests an Imgur album
 * through the shared Volley queue. It returns true so that the job stays active while the work
 * runs asynchronously. The parsed list is kept in a field. A randomly chosen image is downloaded
 * by an AsyncTask, shown as a big-picture notification that opens ImageDialogActivity, and the job
 * is then finished. Each path that returns true from onStartJob ends in one jobFinished call with
 * no reschedule.
 */
package brivinex.belikebro.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import brivinex.belikebro.AppController;
import brivinex.belikebro.R;
import brivinex.belikebro.data.Constants;
import brivinex.belikebro.data.Images;
import brivinex.belikebro.data.ImgurAlbumImageParser;
import brivinex.belikebro.views.activities.ImageDialogActivity;

/**
 * JobService exists only from API 21, so the class is limited to that level.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PushNotificationServiceOreo extends JobService {

    SharedPreferences sharedPrefs;
    /**
     * Set to true in onStopJob when the scheduler stops the job.
     */
    private boolean jobCancelled = false;
    /**
     * Null until the first successful parse; getNotificationIntent indexes it with the position
     * chosen in onResponse.
     */
    private ArrayList<Images> imgur_album;

    @Override
    public boolean onStartJob(JobParameters params) {
        // Same day-and-month gate as the IntentService. Day 0 never matches, so the first run
        // proceeds. The date is stored before the fetch; a failed album request clears it again and
        // finishes the job, so the next periodic run tries once more.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // JobService callbacks run on the main thread, so these preference reads and commits
        // happen there.
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH);

        if (sharedPrefs.getInt("DAY", 0) == day && sharedPrefs.getInt("MONTH", 0) == month) {
            //same day. Skip
            return false;
        } else {
            sharedPrefs.edit().putInt("DAY", day).commit();
            sharedPrefs.edit().putInt("MONTH", month).commit();

            if (sharedPrefs.getBoolean("notifications_new_message", true)) {
                doBackgroundWork(params);
                // Returning true tells the scheduler the work continues asynchronously.
                // jobFinished is called from onPostExecute of the download task, or when the
                // album request fails.
                return true;
            } else {
                // The date is already stored, so with notifications off the day counts as done.
                return false;
            }
        }
    }

    private void doBackgroundWork(final JobParameters params) {
        getData("https://api.imgur.com/3/album/75y5Y", params);
    }

    /**
     * Returning true asks the scheduler to retry this run under its backoff policy. A download
     * task already started is not cancelled here.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        jobCancelled = true;
        return true;
    }

    /**
     * Returns once the request is queued; Volley delivers the listeners on the main thread, where
     * jobFinished is called for both failure paths.
     */
    private void getData(final String url, final JobParameters params) {
        if (imgur_album != null) {
            imgur_album.clear();
        }

        RequestQueue queue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            imgur_album = ImgurAlbumImageParser.parsedata(response.getJSONObject("data"));
                            // The album must be non-empty for nextInt; for a three-image album,
                            // position is 0, 1 or 2.
                            int position = new Random().nextInt(imgur_album.size());
                            new GeneratePictureStyleNotification(position, params).execute(imgur_album.get(position).getLink());
                        } catch (JSONException ex) {
                            // Resetting DAY to 0, never a real day of month, reopens the gate for
                            // the next periodic run today.
                            sharedPrefs.edit().putInt("DAY", 0).commit();
                            // false means this run is not rescheduled; the periodic job still
                            // fires at its next interval.
                            jobFinished(params, false);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sharedPrefs.edit().putInt("DAY", 0).commit();
                jobFinished(params, false);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Client-ID YOUR_IMGUR_CLIENT_ID");
                return headers;
            }
        };
        queue.add(objectRequest);
    }

    /**
     * Called from onPostExecute with a null image when the download failed. In that case, or when
     * notifications are off, nothing is posted, and the stored date keeps the gate closed for the
     * rest of the day.
     */
    private void display_notification(Bitmap image, int position) {
        NotificationManager notificationManager = (NotificationManager) getSystemService
                (NOTIFICATION_SERVICE);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean notify_enabled = sharedPrefs.getBoolean("notifications_new_message", true);
        boolean sound = sharedPrefs.getBoolean("notifications_new_message_sound", true);
        boolean vibrate = sharedPrefs.getBoolean("notifications_new_message_vibrate", true);
        boolean blink = sharedPrefs.getBoolean("notifications_new_message_blink", true);
        boolean wake_device = sharedPrefs.getBoolean("notifications_new_message_wake_screen", true);

        if (notify_enabled && image != null) {

            //Check if Android OS version is Oreo or higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Recreating a channel under an existing id does not add a second channel, so this
                // can run on every call.
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                String channelId = "default";
                NotificationChannel mChannel = new NotificationChannel(
                        channelId, "notifications", importance);
                mChannel.setDescription("Be like Bro notifications");
                notificationManager.createNotificationChannel(mChannel);
            }

            // The channel id must match the "default" channel created above.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "default");

            if (sound) {
                Uri notification_sound = Settings.System.DEFAULT_NOTIFICATION_URI;
                mBuilder.setSound(notification_sound);
            }

            if (!vibrate) {
                // A zero-length pattern with no vibrate segment silences vibration; when vibrate
                // is on, the default is left in place.
                long[] n = {0};
                mBuilder.setVibrate(n);
            }

            if (blink) {
                // Blue light blinking 500 ms on and 500 ms off.
                mBuilder.setLights(Color.BLUE, 500, 500);
            }
            PowerManager.WakeLock screenOn = null;
            if (wake_device) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire; the
                // tag is the class name.
                screenOn = pm.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass().getName());
                screenOn.acquire();
            }
            mBuilder.setSmallIcon(R.drawable.ic_menu_blb)
                    .setContentTitle("Be Like Bro Joke of the Day")
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(image))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setAutoCancel(true);
            mBuilder.setContentIntent(getNotificationIntent(position));

            Notification notification = mBuilder.build();
            // A fresh id from 0 to 999 for each notification. Equal draws replace the earlier
            // notification.
            notificationManager.notify(randomId(), notification);

            if (wake_device) {
                try {
                    // Holds the screen on for 100 ms after posting. screenOn is set, because the
                    // same flag created it.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                screenOn.release();
            }
        }
        // Runs after every display attempt, including a null image or disabled notifications,
        // before the job is finished in onPostExecute.
        Constants.cancelExistingJobOreo(getBaseContext());
    }

    private int randomId() {
        return new Random().nextInt(1000);
    }

    private PendingIntent getNotificationIntent(int position) {
        Intent intent = new Intent(this, ImageDialogActivity.class);
        intent.putExtra("ID", imgur_album.get(position).getID());
        intent.putExtra("LINK", imgur_album.get(position).getLink());
        intent.putExtra("ACTIVITY", 0);
        intent.putExtra("SHOW", true);

        // Request code 0 with FLAG_UPDATE_CURRENT shares one PendingIntent across notifications.
        // The newest extras win, so an older notification opens the latest image.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Carries the JobParameters so that the job can be finished after the notification step on the
     * main thread.
     */
    public class GeneratePictureStyleNotification extends AsyncTask<String, Void, Bitmap> {

        int position;
        JobParameters parameters;

        public GeneratePictureStyleNotification(int position, JobParameters params) {
            this.position = position;
            this.parameters = params;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            URL url = null;
            try {
                // A malformed URL or an I/O error gives null. decodeStream also returns null for
                // bytes it cannot decode.
                url = new URL(strings[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                // The stream and connection are closed only on this success path.
                input.close();
                connection.disconnect();
                return myBitmap;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            display_notification(bitmap, position);
            // Ends the job after display_notification returns, whether or not it posted; false
            // asks for no retry of this run.
            jobFinished(parameters, false);
        }
    }
}
