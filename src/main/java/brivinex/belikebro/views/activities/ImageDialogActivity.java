package brivinex.belikebro.views.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import brivinex.belikebro.R;
import brivinex.belikebro.data.Constants;

/**
 * Shows one image. Send finishes with RESULT_OK and the image's file path in "Image": ACTIVITY 0
 * means LINK is a web image, downloaded into the download folder first; ACTIVITY 1 means LINK is
 * already a local file. SHOW true asks for the interstitial, unless the user has PURCHASED.
 */
public class ImageDialogActivity extends AppCompatActivity {

    private String id, link;
    private int activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_dialog);
        id = getIntent().getStringExtra("ID");
        link = getIntent().getStringExtra("LINK");
        activity = getIntent().getIntExtra("ACTIVITY", 0);

        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(this);
        if (getIntent().getBooleanExtra("SHOW", false) && !spf.getBoolean(getString(R.string.PURCHASED), false)) {
            final InterstitialAd interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            // The ad loads in the background; it is shown once it has.
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    interstitial.show();
                }
            });
            interstitial.loadAd(new AdRequest.Builder().build());
        }

        Glide.with(this).load(link).apply(new RequestOptions().placeholder(R.drawable.def).error(R.drawable.def))
                .into((ImageView) findViewById(R.id.dialog_image));

        findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity == 1) {
                    sendResult(link);
                } else {
                    new DownloadImage().execute(link);
                }
            }
        });
    }

    private void sendResult(String path) {
        Intent result = new Intent();
        result.putExtra("Image", path);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Saves the web image as its id and extension in the download folder, once.
     */
    private class DownloadImage extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            File file = new File(Constants.download_dir_path(ImageDialogActivity.this),
                    id + "." + Constants.getFileExt(strings[0]));
            if (file.exists()) {
                return file.getAbsolutePath();
            }
            try {
                InputStream input = new URL(strings[0]).openStream();
                OutputStream output = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                output.close();
                input.close();
                return file.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String path) {
            if (path != null) {
                sendResult(path);
            } else {
                Toast.makeText(ImageDialogActivity.this, "Failed to save this image", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
