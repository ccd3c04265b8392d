/*
 * Lists the images stored in the local history database in the same staggered grid and lets the
 * user view or delete each one. onCreateView reads the rows through getData, which rebuilds
 * imgur_album from a cursor and hands it to updateUI for a new adapter; pull-to-refresh repeats
 * getData. Tapping an item opens a two-choice dialog. Viewing may show an interstitial ad and
 * launches ImageDialogActivity with request code 1, whose result onActivityResult shares. Deleting
 * asks for confirmation, then removes the row from Db and the item from the list.
 */
package brivinex.belikebro.views.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.etsy.android.grid.StaggeredGridView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import brivinex.belikebro.R;
import brivinex.belikebro.data.Db;
import brivinex.belikebro.data.Images;
import brivinex.belikebro.views.activities.ImageDialogActivity;
import brivinex.belikebro.views.adapters.ImageGridAdapter;

public class HistoryFragment extends Fragment {
    private StaggeredGridView grid;
    /**
     * Rebuilt on every non-empty getData; grid positions index into it for both view and delete.
     */
    private ArrayList<Images> imgur_album;
    private ProgressBar pb;
    private SwipeRefreshLayout srl;
    private Db db;
    /**
     * Kept so the delete path can notify it after removing an item.
     */
    private ImageGridAdapter gridAdapter;
    private InterstitialAd interstitial;
    private SharedPreferences spf;
    /**
     * Static per class, so it persists across instances and is separate from GridFragment's
     * counter.
     */
    private static int ad_counter = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.grid_layout, container, false);
        grid = v.findViewById(R.id.grid_view);
        pb = v.findViewById(R.id.progressBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("History");
        srl = v.findViewById(R.id.swipe_refresh_layout);
        spf = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String list_type = spf.getString("pref_list_type", "Grid");
        // Any list type other than Grid shows one column.
        if (!list_type.equals("Grid"))
            grid.setColumnCount(1);

        if (!spf.getBoolean(getString(R.string.PURCHASED), false)) {
            initInterstitial();
        }

        // The spinner is turned off by updateUI or by the empty branch of getData.
        pb.setVisibility(View.VISIBLE);
        getData();

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int pos, long id) {
                String[] options = {"View", "Delete from History"};

                new MaterialDialog.Builder(getActivity())
                        .items(options)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // which follows the order of options: 0 views the image, 1 deletes
                                // it.
                                switch (which) {
                                    case 0:
                                        if (!spf.getBoolean(getString(R.string.PURCHASED), false)) {
                                            // Ads are tried on even counter values, so every other
                                            // View choice, and only if an ad has loaded.
                                            if (ad_counter % 2 == 0 ) {
                                                if (interstitial.isLoaded())
                                                    interstitial.show();
                                            }
                                            ad_counter++;
                                        }

                                        // Unlike GridFragment, viewing from history writes nothing
                                        // to Db.
                                        Intent i = new Intent(getActivity(), ImageDialogActivity.class);
                                        i.putExtra("ID", imgur_album.get(pos).getID());
                                        i.putExtra("LINK", imgur_album.get(pos).getLink());
                                        i.putExtra("ACTIVITY", 0);
                                        i.putExtra("SHOW", false);
                                        startActivityForResult(i, 1);
                                        break;
                                    case 1:
                                        displayAlertDialog(pos);
                                }
                            }

                            // Helper of the list callback; pos is final so the confirm callback
                            // can still use the position picked earlier.
                            private void displayAlertDialog(final int pos) {
                                new MaterialDialog.Builder(getActivity())
                                        .title("Delete Image")
                                        .content("Are you sure you want to delete this image from history?")
                                        .positiveText(android.R.string.yes)
                                        .negativeText(android.R.string.no)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                // Deletes the row by the item's id, then removes the
                                                // same position from the in-memory list and redraws,
                                                // so the grid updates without querying again.
                                                db = new Db(getActivity());
                                                db.openToWrite();
                                                db.deleteDBrow(imgur_album.get(pos).getID());
                                                db.close();

                                                imgur_album.remove(pos);
                                                gridAdapter.notifyDataSetChanged();
                                            }
                                        })
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                dialog.cancel();
                                            }
                                        })
                                        .show();
                            }
                        })
                        .show();
            }
        });

        srl.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        //refresh data
                        srl.setRefreshing(true);

                        getData();
                    }
                }
        );

        return v;
    }

    /**
     * Reads the whole history cursor into new Images built from columns 1 and 2, with the row
     * count as the last argument of every item: with 5 rows, each gets "5".
     */
    private void getData() {
        db = new Db(getActivity());
        db.openToRead();
        Cursor cur = db.getHistory();

        // With zero rows only a toast appears; imgur_album and the adapter stay as they were, so
        // the grid keeps whatever it already shows.
        if (cur.getCount() > 0) {
            if (imgur_album != null)
                imgur_album.clear();

            imgur_album = new ArrayList<>();
            // The loop runs getCount times after moveToFirst, advancing one row per item.
            if (cur.moveToFirst()) {
                for (int i = 0; i < cur.getCount(); i++) {
                    imgur_album.add(new Images(cur.getString(1), cur.getString(2), "0", "" + cur.getCount()));
                    cur.moveToNext();
                }
            }
            updateUI();
        } else {
            Toast.makeText(getActivity(), "No images in this list",
                    Toast.LENGTH_SHORT).show();
            pb.setVisibility(View.INVISIBLE);
            srl.setRefreshing(false);
        }

        // The cursor and Db are closed on both branches.
        cur.close();
        db.close();
    }

    /**
     * Creates a fresh adapter for the rebuilt list, then stops both loading indicators.
     */
    private void updateUI() {
        gridAdapter = new ImageGridAdapter(getActivity(), imgur_album);
        grid.setAdapter(gridAdapter);
        pb.setVisibility(View.INVISIBLE);
        srl.setRefreshing(false);
    }

    /**
     * Builds and loads a new interstitial; reloading on close keeps an ad ready for the next View
     * choice.
     */
    private void initInterstitial() {
        interstitial = new InterstitialAd(getActivity());
        interstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                initInterstitial();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case (1): {
                // Same handling as GridFragment: request code 1 with RESULT_OK shares the returned
                // file path through a chooser.
                if (resultCode == getActivity().RESULT_OK) {
                    String meme = data.getStringExtra("Image");
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + meme));
                    startActivity(Intent.createChooser(intent, "Send Meme"));

                }
                break;
            }
        }

    }
}
