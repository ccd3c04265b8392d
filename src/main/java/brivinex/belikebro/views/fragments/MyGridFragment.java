/*
 * Shows the image files saved in the app's download directory as a staggered grid. onCreateView
 * reads the layout and purchase preferences, may start loading an interstitial ad, and calls
 * getMyMemes. getMyMemes scans the directory on a worker thread and posts the result to handler,
 * which fills the adapter on the UI thread; a swipe refresh runs the same scan again. A tap opens
 * ImageDialogActivity with request code 1, and an OK result carrying an "Image" path is offered to
 * other apps through a share chooser. myMemes is shared by the handler and the click listener, so
 * the tapped position must index the list the adapter shows.
 */
package brivinex.belikebro.views.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.etsy.android.grid.StaggeredGridView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import brivinex.belikebro.R;
import brivinex.belikebro.data.Constants;
import brivinex.belikebro.views.activities.ImageDialogActivity;
import brivinex.belikebro.views.adapters.MyGridAdapter;

public class MyGridFragment extends Fragment {

    private StaggeredGridView grid;
    private ProgressBar pb;
    /**
     * Holds the full paths the grid shows, in display order. The click listener indexes it by grid
     * position, so it has to be the same list the adapter was built from; handler swaps in each
     * scan's list.
     */
    private ArrayList<String> myMemes = new ArrayList<>();
    private SharedPreferences spf;
    private SwipeRefreshLayout srl;
    /**
     * Static, so the count is shared by every instance of this fragment and kept when the fragment
     * is recreated. It counts taps made without the purchase flag set.
     */
    private static int ad_counter = 0;
    /**
     * Only created when the purchase flag is unset at view creation. The click listener reads it
     * only behind the same flag check.
     */
    private InterstitialAd interstitial;

    public MyGridFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.grid_layout, container, false);

        grid = view.findViewById(R.id.grid_view);
        pb = view.findViewById(R.id.progressBar);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Saved Memes");

        spf = PreferenceManager.getDefaultSharedPreferences(getActivity());
        srl = view.findViewById(R.id.swipe_refresh_layout);

        // Any stored value other than "Grid" (the default when the key is absent) collapses the
        // grid to one column, turning it into a list.
        if (!spf.getString("pref_list_type", "Grid").equals("Grid")){
            grid.setColumnCount(1);
        }

        // The purchase flag is read here once to decide on loading an ad, and read again on every
        // tap.
        if (!spf.getBoolean(getString(R.string.PURCHASED), false))
            initInterstitial();

        getMyMemes();

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (!spf.getBoolean(getString(R.string.PURCHASED), false)){
                        // An ad is offered on even counts, so taps 1, 3 and 5 (counter 0, 2, 4)
                        // may show one. A tap whose ad has not loaded yet is skipped but still
                        // advances the counter.
                        if (ad_counter % 2 == 0){
                            if (interstitial.isLoaded())
                                interstitial.show();
                        }
                        ad_counter++;
                    }

                    Intent intent = new Intent(getActivity(), ImageDialogActivity.class);
                    intent.putExtra("LINK", myMemes.get(position));
                    // 1 marks this screen as the caller; both share-picker fragments send 0
                    // instead.
                    intent.putExtra("ACTIVITY", 1);
                    // Request code 1 is the one onActivityResult waits for.
                    startActivityForResult(intent, 1);
            }
        });

        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                srl.setRefreshing(true);
                getMyMemes();
            }
        });

        return view;
    }

    /**
     * Clears the adapter and list first, so a refresh does not duplicate entries. The scan runs on
     * a worker thread into its own list, so a refresh during a scan does not mix two scans, and
     * reports through handler in arg1: 0 means the list was built (it comes in obj), 1 means a
     * NullPointerException was thrown, 2 means listFiles returned null or an empty array.
     */
    private void getMyMemes() {
        pb.setVisibility(View.VISIBLE);
        grid.setAdapter(null);

        myMemes.clear();

        // A new Message is made for each scan, and the worker sends it exactly once.
        final Message m = new Message();
        final ArrayList<String> found = new ArrayList<>();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                // Runs on the worker thread, so the path lookup does not block the UI.
                String download_dir = Constants.download_dir_path(getActivity());

                final File[] files = new File(download_dir).listFiles();
                if(files != null && files.length > 0){
                    try {
                        // Both arrays are sized to every file. Entries for non-image files stay
                        // null and are not added to myMemes.
                        String[] images = new String[files.length];
                        String[] myimages = new String[files.length];

                        for (int p = 0; p < files.length; p++) {
                            String ext = Constants.getFileExt(files[p].getName());
                            // Only names whose extension matches one of these three strings
                            // exactly are kept; other files leave a null slot in both arrays.
                            if (ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg")){
                                images[p] = files[p].getName();
                                myimages[p] = download_dir + "/" + files[p].getName();
                                found.add(myimages[p]);
                            }
                        }
                        m.arg1 = 0;
                        m.obj = found;
                        // An uptime of 0 lies in the past, so the message goes to the front of the
                        // handler's queue and is handled as soon as the looper is free.
                        handler.sendMessageAtTime(m, 0);
                    }catch (NullPointerException n){
                        m.arg1 = 1;
                        handler.sendMessageAtTime(m, 0);
                    }
                }else{
                    m.arg1 = 2;
                    handler.sendMessageAtTime(m, 0);
                }
            }
        });
        t.start();

    }

    /**
     * Built with the Looper of the thread that creates the fragment. handleMessage runs there and
     * touches views, unless the screen was left during the scan.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null)
                return;
            pb.setVisibility(View.INVISIBLE);

            if(msg.arg1 == 0){
                // Replacing the field with the worker's list keeps click positions aligned with
                // the new adapter.
                myMemes = (ArrayList<String>) msg.obj;
                // Reverses the listFiles order: a scan finding [a.png, b.jpg, c.jpeg] is shown as
                // c, b, a.
                Collections.reverse(myMemes);
                grid.setAdapter(new MyGridAdapter(getActivity(), myMemes));
            }else if(msg.arg1 == 1){
                Toast.makeText(getActivity(), "Failed to fetch your memes", Toast.LENGTH_SHORT).show();
            }else{
                // arg1 2 (no files at all) also clears the grid; arg1 1 leaves whatever is
                // attached.
                grid.setAdapter(null);
                Toast.makeText(getActivity(), "You have not yet saved any Be Like Bro memes", Toast.LENGTH_SHORT).show();
            }
            // Reached for all three outcomes, so the swipe spinner stops after every scan.
            srl.setRefreshing(false);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result for request code 1 is handled; its data carries the chosen file's path
        // under "Image".
        if (requestCode == 1){
            if (resultCode == Activity.RESULT_OK){
                String image = data.getStringExtra("Image");

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                // The path is turned into a file URI by prefixing the scheme to the raw path.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + image));
                startActivity(Intent.createChooser(intent, "Send Meme"));
            }
        }
    }

    /**
     * Creates a fresh interstitial, starts loading it, and on close calls itself again, so after
     * each shown ad a new one begins loading into the same field.
     */
    private void initInterstitial() {

        interstitial = new InterstitialAd(getActivity());
        interstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        AdRequest request = new AdRequest.Builder().build();
        interstitial.loadAd(request);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                initInterstitial();
            }
        });
    }
}
