package brivinex.belikebro.views.activities;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Locale;

import brivinex.belikebro.R;
import brivinex.belikebro.data.Constants;

/**
 * The app settings: list type, the notification switches and the notification time, stored as
 * HOUR and MINUTE; a new time re-arms the daily alarm.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Settings");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            final Preference time = findPreference("notify_time");
            final SharedPreferences spf = getPreferenceManager().getSharedPreferences();
            showTime(time, spf.getInt("HOUR", 8), spf.getInt("MINUTE", 0));
            time.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                            spf.edit().putInt("HOUR", hour).putInt("MINUTE", minute).commit();
                            showTime(time, hour, minute);
                            Constants.cancelExistingAlarm(getActivity());
                            Constants.startNotifyAlarms(getActivity(), hour, minute);
                        }
                    }, spf.getInt("HOUR", 8), spf.getInt("MINUTE", 0), true).show();
                    return true;
                }
            });
        }

        private void showTime(Preference time, int hour, int minute) {
            time.setSummary(String.format(Locale.US, "%02d:%02d", hour, minute));
        }
    }
}
