/*
 * Shows a staggered grid of images from one remote album, reading Volley's response cache first
 * and going to the network only when nothing is cached. onCreateView sets up the views, starts the
 * load through getCachedMemes and wires item clicks and pull-to-refresh. Both the cache and
 * network paths end in setViews, which parses the album into imgur_album and installs a new
 * adapter. A click records the image through Db, may show an interstitial ad, and opens
 * ImageDialogActivity with request code 1; onActivityResult then shares the returned file through
 * a chooser.
 */
package brivinex.belikebro.views.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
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

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.etsy.android.grid.StaggeredGridView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import brivinex.belikebro.AppController;
import brivinex.belikebro.R;
import brivinex.belikebro.data.Db;
import brivinex.belikebro.data.Images;
import brivinex.belikebro.data.ImgurAlbumImageParser;
import brivinex.belikebro.views.activities.ImageDialogActivity;
import brivinex.belikebro.views.adapters.ImageGridAdapter;

public class GridFragment extends Fragment {
    private StaggeredGridView grid;
    /**
     * Backing list for the current adapter; the click handler indexes it by grid position, so it
     * must match what the grid shows.
     */
    private ArrayList<Images> imgur_album;
    private ProgressBar pb;
    private SwipeRefreshLayout srl;
    private InterstitialAd interstitial;
    private Db db;
    private SharedPreferences spf;
    /**
     * Static, so the count carries over across instances of this fragment in the same process;
     * HistoryFragment keeps its own separate counter.
     */
    private static int ad_counter = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.grid_layout, container, false);
        grid = v.findViewById(R.id.grid_view);
        pb = v.findViewById(R.id.progressBar);
        srl = v.findViewById(R.id.swipe_refresh_layout);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Be Like Bro");
        spf = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String list_type = spf.getString("pref_list_type", "Grid");

        // Any list type other than Grid collapses the grid to a single column.
        if (!list_type.equals("Grid"))
            grid.setColumnCount(1);


        // The interstitial is only created when the purchase flag is false; the click handler
        // checks the same flag before touching it.
        if (!spf.getBoolean(getString(R.string.PURCHASED), false)) {
            initInterstitial();
        }
        String URL = "https://api.imgur.com/3/album/75y5Y";

        // Starts the first load while the view is still being built; setViews drops the answer if
        // the fragment has no activity by then.
        getCachedMemes(URL);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                if (!spf.getBoolean(getString(R.string.PURCHASED), false)) {
                    // Counter values 0, 2, 4 and so on try the ad, so the first, third and fifth
                    // clicks can show one if it has loaded; the counter advances either way.
                    if (ad_counter % 2 == 0) {
                        if (interstitial.isLoaded())
                            interstitial.show();
                    }
                    ad_counter++;
                }

                // Each click opens a fresh Db, records the id and link with insertDataDB and
                // closes it before the detail screen opens.
                db = new Db(getActivity());
                db.openToWrite();
                db.insertDataDB(imgur_album.get(pos).getID(), imgur_album.get(pos).getLink());
                db.close();

                // Request code 1 routes the result to onActivityResult below.
                Intent i = new Intent(getActivity(), ImageDialogActivity.class);
                i.putExtra("ID", imgur_album.get(pos).getID());
                i.putExtra("LINK", imgur_album.get(pos).getLink());
                i.putExtra("ACTIVITY", 0);
                i.putExtra("SHOW", false);
                startActivityForResult(i, 1);
            }
        });

        srl.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        //refresh data
                        srl.setRefreshing(true);
                        // Refresh reloads only when nothing is loaded; with items present it just
                        // stops the indicator, so a non-empty album is not fetched again here.
                        if (imgur_album == null || imgur_album.size() == 0) {
                            String URL = "https://api.imgur.com/3/album/75y5Y";
                            getCachedMemes(URL);
                        } else {
                            srl.setRefreshing(false);
                        }
                    }
                }
        );

        return v;
    }

    /**
     * Reads Volley's cache entry for the URL directly, without sending a request, and decodes its
     * bytes as UTF-8 JSON. A NullPointerException from the lookup chain is handled like a cache
     * miss.
     */
    private void getCachedMemes(String url) {
        //Look for cached memes if any
        pb.setVisibility(View.VISIBLE);
        Cache.Entry entry;
        try {
            entry = AppController.getInstance().getRequestQueue().getCache().get(url);
            if (entry != null) {
                try {
                    String data = new String(entry.data, "UTF-8");
                    JSONObject jobj = new JSONObject(data);
                    setViews(jobj);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    pb.setVisibility(View.INVISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    pb.setVisibility(View.INVISIBLE);
                }
                // Reached after success and after both parse failures, so the spinner is hidden
                // either way; a cached entry that fails to parse does not lead to a network
                // request.
                pb.setVisibility(View.INVISIBLE);
            } else {
                //nothing cached, fetch from server
                getMemes("https://api.imgur.com/3/album/75y5Y");
            }
        } catch (NullPointerException e) {
            getMemes("https://api.imgur.com/3/album/75y5Y");
        }
    }

    private void getMemes(final String strURL) {
        // Clears the old list first; the grid's adapter is only replaced once setViews runs.
        if (imgur_album != null)
            imgur_album.clear();
        //Fetch memes from server, through the queue whose cache getCachedMemes reads
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, strURL, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        setViews(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pb.setVisibility(View.INVISIBLE);
                        srl.setRefreshing(false);
                        // The toast is skipped when the fragment has been detached and has no
                        // activity.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "Failed to fetch memes", Toast.LENGTH_SHORT).show();
                    }
                }) {
            // Overrides getHeaders so every request built here carries a Client-ID Authorization
            // header.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Client-ID YOUR_IMGUR_CLIENT_ID");
                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }

    /**
     * Expects the album under "data". On a JSON error a toast is shown and the previous adapter
     * stays. The spinner and refresh indicator are stopped in both cases. An answer that arrives
     * after the screen was left is dropped.
     */
    private void setViews(JSONObject response) {
        if (getActivity() == null)
            return;
        try {
            JSONObject jobj = response.getJSONObject("data");
            imgur_album = ImgurAlbumImageParser.parsedata(jobj);
            ImageGridAdapter gridAdapter = new ImageGridAdapter(getActivity(), imgur_album);
            grid.setAdapter(gridAdapter);

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to fetch memes", Toast.LENGTH_SHORT).show();
        }
        pb.setVisibility(View.INVISIBLE);
        srl.setRefreshing(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case (1): {
                // Only request code 1 with RESULT_OK is handled: the returned Image extra is a
                // file path, turned into a file URI and sent with ACTION_SEND through a chooser.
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

    /**
     * Builds and loads a new interstitial; the close listener calls this again, so each shown ad
     * is replaced by a fresh one loading in the background.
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
}
