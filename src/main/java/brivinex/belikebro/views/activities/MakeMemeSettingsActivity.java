package brivinex.belikebro.views.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.io.IOException;

import brivinex.belikebro.R;

/**
 * The meme settings: caption position, image type, text and strip colours and the face. It
 * returns RESULT_OK with "C" true when any of them changed, so the caller restyles its strip.
 */
public class MakeMemeSettingsActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Meme Settings");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MemeSettingsFragment()).commit();
        }
        // The defaults are written before listening, so that opening the screen is no change.
        PreferenceManager.setDefaultValues(this, R.xml.meme_preferences, true);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        // The result is in place however the screen is closed, Back included.
        setResult(RESULT_OK, new Intent().putExtra("C", false));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        setResult(RESULT_OK, new Intent().putExtra("C", true));
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    public static class MemeSettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.meme_preferences, rootKey);
            // The faces are the files under assets/imgs/.
            try {
                String[] faces = getActivity().getAssets().list("imgs");
                ListPreference face = findPreference("face");
                face.setEntries(faces);
                face.setEntryValues(faces);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
