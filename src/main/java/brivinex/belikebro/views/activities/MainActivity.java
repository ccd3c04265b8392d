package brivinex.belikebro.views.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import brivinex.belikebro.R;
import brivinex.belikebro.data.Constants;
import brivinex.belikebro.views.fragments.ArchiveFragment;
import brivinex.belikebro.views.fragments.ChooseFromImageFragment;
import brivinex.belikebro.views.fragments.ChooseFromTemplateFragment;
import brivinex.belikebro.views.fragments.ChooseMemeGenFragment;
import brivinex.belikebro.views.fragments.GridFragment;
import brivinex.belikebro.views.fragments.HistoryFragment;
import brivinex.belikebro.views.fragments.MyGridFragment;

/**
 * The launcher. It opens on the Be Like Bro grid, lists every other screen in a navigation drawer
 * and arms the daily notification alarm from the stored time, as AlarmReceiver does on boot.
 */
public class MainActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        ListView drawerList = findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.screens)));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showScreen(position);
                drawerLayout.closeDrawers();
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle.syncState();

        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(this);
        Constants.startNotifyAlarms(this, spf.getInt("HOUR", 8), spf.getInt("MINUTE", 0));

        if (savedInstanceState == null) {
            showScreen(0);
        }
    }

    /**
     * Positions follow the "screens" array; the last one opens the settings.
     */
    void showScreen(int position) {
        Fragment fragment;
        switch (position) {
            case 1: fragment = new ArchiveFragment(); break;
            case 2: fragment = new HistoryFragment(); break;
            case 3: fragment = new MyGridFragment(); break;
            case 4: fragment = new ChooseFromTemplateFragment(); break;
            case 5: fragment = new ChooseMemeGenFragment(); break;
            case 6: fragment = new ChooseFromImageFragment(); break;
            case 7:
                startActivity(new Intent(this, SettingsActivity.class));
                return;
            default: fragment = new GridFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
