/*
 * Shows a spinner of image sources and puts the matching fragment into pick_container each time an
 * item is selected. The spinner labels come from the pick_sources string array. showSource maps
 * positions 1, 2 and 3 to the archive, history and my-grid fragments, and every other position,
 * including 0, to the grid fragment. Each new fragment receives the starting intent's action under
 * the "ACTION" argument.
 */
package brivinex.belikebro.views.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import brivinex.belikebro.R;
import brivinex.belikebro.views.adapters.CustomSpinnerAdapter;
import brivinex.belikebro.views.fragments.SharePickArchiveFragment;
import brivinex.belikebro.views.fragments.SharePickGridFragment;
import brivinex.belikebro.views.fragments.SharePickHistoryFragment;
import brivinex.belikebro.views.fragments.SharePickMyGridFragment;

/**
 * Answers another app's ACTION_GET_CONTENT or ACTION_PICK for an image. The spinner switches the
 * source; the chosen fragment returns the image's file URI and finishes this activity.
 */
public class SharePickActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_pick);
        Spinner spinner = findViewById(R.id.source_spinner);
        spinner.setAdapter(new CustomSpinnerAdapter<String>(this, getResources().getStringArray(R.array.pick_sources)));
        // A Spinner also reports its first selection once it is laid out, so the first fragment
        // appears without a separate call in onCreate. onNothingSelected leaves whatever fragment
        // is showing.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showSource(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    void showSource(int position) {
        Fragment fragment;
        // Any position outside 1 to 3 falls to the default, so position 0 and any extra array
        // entry both open SharePickGridFragment.
        switch (position) {
            case 1: fragment = new SharePickArchiveFragment(); break;
            case 2: fragment = new SharePickHistoryFragment(); break;
            case 3: fragment = new SharePickMyGridFragment(); break;
            default: fragment = new SharePickGridFragment();
        }
        Bundle args = new Bundle();
        // If the activity was started without an action, null is stored, and the fragment sees a
        // null action.
        args.putString("ACTION", getIntent().getAction());
        fragment.setArguments(args);
        // replace removes the fragment already in pick_container, so repeated selections keep one
        // fragment there. commit() runs the transaction later on the main thread, not at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.pick_container, fragment).commit();
    }
}
