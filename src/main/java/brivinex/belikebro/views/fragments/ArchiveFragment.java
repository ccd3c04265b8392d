/*
 * Shows a meme archive in a staggered grid. It prefers rows from the local database, and when the
 * archive is empty it falls back to the Volley cache and then to a network request for the album.
 * Every source fills imgur_album, which backs an ImageGridAdapter. Clicking a cell records the
 * image in the database, may show an interstitial ad, and opens ImageDialogActivity for a result.
 * A successful result returns through onActivityResult as a file path that is offered to a share
 * chooser.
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

import androidx.appcompat.app.ActionBar;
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

public class ArchiveFragment extends Fragment {
    private ProgressBar pb;
    private StaggeredGridView grid;
    private ArrayList<Images> imgur_album;
    private Db db;
    private InterstitialAd interstitial;
    /**
     * Static, so the click count is shared by every instance of this fragment in the process and
     * survives recreation. It only grows while ads are enabled.
     */
    private static int ad_counter =0;
    private SwipeRefreshLayout srl;
    private SharedPreferences spf;

    public ArchiveFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.grid_layout, container, false);
        grid = v.findViewById(R.id.grid_view);
        pb = v.findViewById(R.id.progressBar);
        final ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        ab.setTitle("Meme Archive");
        srl = v.findViewById(R.id.swipe_refresh_layout);
        spf = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Any value other than "Grid" switches the view to a single-column list.
        String list_type = spf.getString("pref_list_type", "Grid");
        if(!list_type.equals("Grid")){
            grid.setColumnCount(1);
        }
        // Ads are prepared only when the purchase flag is unset. The click handler checks the same
        // flag before touching interstitial, which otherwise stays null.
        if(!spf.getBoolean(getString(R.string.PURCHASED), false)) {
            initInterstitial();
        }
        // Shown here and hidden later by updateUI, getCachedMemes or setViews, depending on which
        // source answers.
        pb.setVisibility(View.VISIBLE);

        getArchiveData();


        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if(!spf.getBoolean(getString(R.string.PURCHASED), false)) {
                    // The ad shows on even counts (the first, third and fifth click when the
                    // counter starts at 0), and only if one has finished loading. The counter
                    // advances either way, so an ad that has not loaded yet skips that turn.
                    if (ad_counter % 2 == 0) {
                        if (interstitial.isLoaded()) {
                            interstitial.show();
                        }
                    }
                    ad_counter++;
                }
                // Each click opens a new Db handle for writing, stores the item's ID and link, and
                // closes the handle before the dialog starts.
                db = new Db(getActivity());
                db.openToWrite();
                db.insertDataDB(imgur_album.get(position).getID(), imgur_album.get(position).getLink());
                db.close();
                // first parameter is the context, second is the class of the activity to launch
                Intent i = new Intent(getActivity(), ImageDialogActivity.class);
                i.putExtra("ID", imgur_album.get(position).getID());
                i.putExtra("LINK", imgur_album.get(position).getLink());
                i.putExtra("ACTIVITY", 0);
                i.putExtra("SHOW", false);
                // Request code 1 is the value that onActivityResult checks.
                startActivityForResult(i, 1);
            }
        });
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                srl.setRefreshing(true);
                // A refresh when items are already shown just stops the spinner. Only an empty or
                // unloaded list triggers a reload through the cache.
                if(imgur_album !=null && imgur_album.size() !=0) {
                    srl.setRefreshing(false);
                }else {
                    getCachedMemes("https://api.imgur.com/3/album/l81fA");
                }
            }
        });
        return v;

    }

    private void getArchiveData() {
        db = new Db(getActivity());
        db.openToRead();
        Cursor cursor = db.getArchive();
        if(cursor.getCount()>0){
            if(imgur_album!=null){
                // Clearing first empties the old list for any adapter still bound to it, before a
                // new list replaces it.
                imgur_album.clear();
            }
            imgur_album = new ArrayList<>();
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    // Columns 1 and 2 fill the first two constructor arguments. The third argument
                    // is always "0", and the fourth is the cursor's total row count, which is the
                    // same for every row.
                    imgur_album.add(new Images(cursor.getString(1), cursor.getString(2), "0", cursor.getCount()+""));
                    cursor.moveToNext();
                }
            }
            updateUI();
        }else{
            getCachedMemes("https://api.imgur.com/3/album/l81fA");
        }
        cursor.close();
        db.close();
    }

    private void updateUI(){
        ImageGridAdapter ia = new ImageGridAdapter(getActivity(), imgur_album);
        grid.setAdapter(ia);
        pb.setVisibility(View.INVISIBLE);
        srl.setRefreshing(false);
    }
    private void getCachedMemes(String url){
        pb.setVisibility(View.VISIBLE);
        JSONObject jsonObject = null;
        try {
            // Reads the raw response that the shared queue cached for this URL, so a previously
            // fetched album can render without a network call.
            Cache cache = AppController.getInstance().getRequestQueue().getCache();
            Cache.Entry entry = cache.get(url);
            if (entry != null) {
                //cache data exists
                try {
                    String data = new String(entry.data, "UTF-8");
                    try {
                        jsonObject = new JSONObject(data);
                        setViews(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        pb.setVisibility(View.INVISIBLE);
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    pb.setVisibility(View.INVISIBLE);
                }
                // Runs after the cache branch whatever the outcome, so the progress bar is hidden
                // even when parsing failed. The refresh spinner is stopped only if setViews ran.
                pb.setVisibility(View.INVISIBLE);
            }
            else
            {
                //cache data does not exist
                getMemes("https://api.imgur.com/3/album/l81fA");
            }
        }catch (NullPointerException e){
            // A NullPointerException anywhere in the cache lookup is treated like a cache miss and
            // goes to the network.
            getMemes("https://api.imgur.com/3/album/l81fA");
        }
    }
    private void getMemes(String url){
        if(imgur_album !=null) {
            // The current list is emptied before the request is queued, so it stays empty if the
            // request fails.
            imgur_album.clear();
        }
        // AppController's queue, whose cache getCachedMemes reads.
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        final JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        setViews(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pb.setVisibility(View.INVISIBLE);
                        srl.setRefreshing(false);
                        if (getActivity() != null)
                            Toast.makeText(getActivity(),"Failed to fetch memes",Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request sends an Authorization header in the Client-ID form that the Imgur
                // API expects.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Client-ID YOUR_IMGUR_CLIENT_ID");
                return headers;
            }
        };
        queue.add(jsObjRequest);
    }
    private void setViews(JSONObject jso){
        // An answer that arrives after the screen was left is dropped.
        if (getActivity() == null)
            return;
        try {
            // A missing "data" key throws JSONException. That exception and any
            // NullPointerException in this block end in the same toast and leave the previous
            // adapter in place.
            imgur_album = ImgurAlbumImageParser.parsedataWDB(getActivity(),jso.getJSONObject("data"));
            ImageGridAdapter ia = new ImageGridAdapter(getActivity(), imgur_album);
            grid.setAdapter(ia);
        }catch (JSONException e){
            e.printStackTrace();
            Toast.makeText(getActivity(),"Failed to fetch memes",Toast.LENGTH_SHORT).show();
        }catch (NullPointerException n){
            n.printStackTrace();
            Toast.makeText(getActivity(),"Failed to fetch memes",Toast.LENGTH_SHORT).show();
        }
        // Reached on success and on both caught failures.
        pb.setVisibility(View.INVISIBLE);
        srl.setRefreshing(false);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1)
        {
            if(resultCode == getActivity().RESULT_OK){
                String file = data.getStringExtra("Image");
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("image/*");
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file));
                startActivity(Intent.createChooser(sendIntent, "Send Meme"));
            }
        }
    }
    private void initInterstitial() {
        interstitial = new InterstitialAd(getActivity());
        interstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Begin loading your interstitial.
        interstitial.loadAd(adRequest);

        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Each close builds and loads a new interstitial into the field, so the next
                // even-count click has a fresh ad to show.
                initInterstitial();
            }
        });
    }
}
