/*
 * Shows a grid of meme templates from one Imgur album and opens CreateMemeActivity for the tapped
 * one. getCachedMemes first looks in the Volley cache of AppController's request queue and parses
 * any hit directly; on a miss it falls back to getMemes, which sends a GET with a Client-ID header
 * and parses the answer the same way. setViews turns the album's data object into the imgur_album
 * list and gives that same list to the grid adapter, so a grid position indexes imgur_album
 * directly in the click listener. Pull-to-refresh goes through the same cache-first path.
 */
package brivinex.belikebro.views.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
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

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import brivinex.belikebro.AppController;
import brivinex.belikebro.R;
import brivinex.belikebro.data.Images;
import brivinex.belikebro.data.ImgurAlbumImageParser;
import brivinex.belikebro.views.activities.CreateMemeActivity;
import brivinex.belikebro.views.adapters.ImageGridAdapter;

public class ChooseFromTemplateFragment extends Fragment {
    private SharedPreferences spf;
    private SwipeRefreshLayout swipeRefreshLayout;
    private StaggeredGridView grid;
    private ProgressBar progressBar;
    /**
     * Shared by the grid adapter and the click listener; replaced on each parse and emptied by
     * getMemes.
     */
    private ArrayList<Images> imgur_album;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.grid_layout, container, false);
        grid = view.findViewById(R.id.grid_view);
        progressBar = view.findViewById(R.id.progressBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Choose Template");
        spf = PreferenceManager.getDefaultSharedPreferences(getActivity());
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        // Any list-type value other than Grid gives a single column; otherwise the column count is
        // left as it is.
        if (!spf.getString("pref_list_type", "Grid").equals("Grid")) {
            grid.setColumnCount(1);
        }
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), CreateMemeActivity.class);
                // position indexes imgur_album directly because setViews gives this same list to
                // the adapter.
                intent.putExtra("ID", imgur_album.get(position).getID());
                intent.putExtra("URL", imgur_album.get(position).getLink());
                startActivity(intent);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reads the cache first, so when an entry is cached the grid is rebuilt
                // from the stored answer without a new request.
                swipeRefreshLayout.setRefreshing(true);
                getCachedMemes("https://api.imgur.com/3/album/uNSGS");
            }
        });
        getCachedMemes("https://api.imgur.com/3/album/uNSGS");
        return view;
    }

    /*
     * Check for cached JSON response
     */

    private void getCachedMemes(String url) {
        progressBar.setVisibility(View.VISIBLE);
        try {
            Cache cache = AppController.getInstance().getRequestQueue().getCache();
            Cache.Entry entry = cache.get(url);
            // On a hit the stored bytes are decoded as UTF-8 and parsed; a decode or parse failure
            // only hides the progress bar and does not fall back to the network.
            if (entry != null) {
                try {
                    String data = new String(entry.data, "UTF-8");
                    JSONObject jsonObject = new JSONObject(data);
                    setViews(jsonObject);
                } catch (UnsupportedEncodingException e) {
                    progressBar.setVisibility(View.INVISIBLE);
                    e.printStackTrace();
                } catch (JSONException e) {
                    progressBar.setVisibility(View.INVISIBLE);
                    e.printStackTrace();
                }
                // Hides the bar whatever happened above; after a successful parse setViews has
                // already hidden it.
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                getMemes(url);
            }
        } catch (NullPointerException e) {
            // A null queue, cache or instance from AppController is treated like a miss and sends
            // the request.
            getMemes(url);
        }
    }

    /*
     * Parse the album response and fill the grid with its templates
     */

    private void setViews(JSONObject jsonObject) {
        // An answer that arrives after the screen was left is dropped.
        if (getActivity() == null)
            return;
        try {
            // The album fields sit under the top-level data key; a missing key throws
            // JSONException, which shows the failure toast and leaves the grid as it was.
            JSONObject data = jsonObject.getJSONObject("data");
            imgur_album = ImgurAlbumImageParser.parsedata(data);
            grid.setAdapter(new ImageGridAdapter(getActivity(), imgur_album));
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to fetch memes", Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to fetch memes", Toast.LENGTH_SHORT).show();
        }
        // Reached on success and on failure alike, so both the spinner and the refresh indicator
        // stop in either case.
        progressBar.setVisibility(View.INVISIBLE);
        swipeRefreshLayout.setRefreshing(false);
    }

    /*
     * Query Imgur to get provided templates
     */

    private void getMemes(String url) {
        // The previous templates are emptied before the new response arrives, and the grid with
        // them, so a tap cannot reach the emptied list.
        if (imgur_album != null) {
            imgur_album.clear();
            grid.setAdapter(null);
        }

        progressBar.setVisibility(View.VISIBLE);

        // AppController's queue, whose cache getCachedMemes reads.
        RequestQueue mRequestQueue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest imgRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Volley delivers responses on the main thread, so setViews can update the views
                // directly.
                setViews(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A screen left before the answer has no activity to show it in.
                if (getActivity() == null)
                    return;
                Toast.makeText(getActivity(), "Failed to fetch memes", Toast.LENGTH_SHORT).show();
                grid.setAdapter(null);
                progressBar.setVisibility(View.INVISIBLE);
                swipeRefreshLayout.setRefreshing(false);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // Sent on every request as the Authorization header, in Imgur's Client-ID form.
                headers.put("Authorization", "Client-ID YOUR_IMGUR_CLIENT_ID");
                return headers;
            }
        };
        // Adding the request to the shared queue lets Volley store a cacheable response where
        // getCachedMemes looks for it.
        mRequestQueue.add(imgRequest);
    }
}
