/*
 * Share-picker screen that lists the items stored in the history Db, falling back to a fixed Imgur
 * album when that history is empty. getArchiveData reads the Db first; on an empty table
 * getCachedMemes tries Volley's cache for the album and otherwise getMemes fetches it, both ending
 * in setViews. A tap writes the item to the Db and opens ImageDialogActivity with request code 1.
 * An OK result is handed back to the host activity as a file URI under the action passed in the
 * "ACTION" argument, and the activity is finished. imgur_album is shared by every loader and by
 * the click listener, which indexes it by grid position.
 */
package brivinex.belikebro.views.fragments;

import android.app.Activity;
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
import brivinex.belikebro.data.Db;
import brivinex.belikebro.data.Images;
import brivinex.belikebro.data.ImgurAlbumImageParser;
import brivinex.belikebro.views.activities.ImageDialogActivity;
import brivinex.belikebro.views.adapters.ImageGridAdapter;

public class SharePickArchiveFragment extends Fragment{

    private StaggeredGridView grid;
    private ProgressBar pb;
    /**
     * Null until the first load. Each loader replaces it, and the click listener reads it by
     * position, so it must match the attached adapter.
     */
    private ArrayList<Images> imgur_album;
    private SharedPreferences spf;
    private SwipeRefreshLayout srl;
    /**
     * The action for the result intent. It comes from the fragment's arguments, so the fragment
     * has to be created with a Bundle holding "ACTION".
     */
    private String receivedAction;
    private Db db;

    public SharePickArchiveFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.grid_layout, container, false);

        grid = view.findViewById(R.id.grid_view);
        pb = view.findViewById(R.id.progressBar);
        srl = view.findViewById(R.id.swipe_refresh_layout);

        spf = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (!spf.getString("pref_list_type", "Grid").equals("Grid")){
            grid.setColumnCount(1);
        }

        // Throws if the fragment was created without arguments.
        receivedAction = getArguments().getString("ACTION");

        getArchiveData();

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every tap writes the item into Db before the dialog opens, so the item appears
                // in the history next time.
                db = new Db(getActivity());
                db.openToWrite();

                db.insertDataDB(imgur_album.get(position).getID(), imgur_album.get(position).getLink());
                db.close();

                Intent intent = new Intent(getActivity(), ImageDialogActivity.class);
                intent.putExtra("ID", imgur_album.get(position).getID());
                intent.putExtra("LINK", imgur_album.get(position).getLink());

                intent.putExtra("ACTIVITY", 0);
                intent.putExtra("SHOW", true);
                startActivityForResult(intent, 1);
            }
        });

        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                srl.setRefreshing(true);
                // A refresh reloads only while the list is null or empty, and then it goes to the
                // album fallback rather than the Db; with items showing it just stops the spinner.
                if (imgur_album == null || imgur_album.size() == 0)
                    getCachedMemes("https://api.imgur.com/3/album/l81fA");
                else
                    srl.setRefreshing(false);
            }
        });

        return view;
    }

    /**
     * Builds the list from the Db archive when it has rows, otherwise starts the album fallback.
     * The cursor and Db are closed at the end in both cases; the fallback's network request runs
     * on its own and does not need them.
     */
    private void getArchiveData(){
        db = new Db(getActivity());
        db.openToRead();

        Cursor cursor = db.getArchive();
        if (cursor.getCount() > 0){

            // The old list is emptied before a new one is made, so an adapter still holding it
            // shows no rows until updateUI attaches the new list.
            if (imgur_album != null)
                imgur_album.clear();
            imgur_album = new ArrayList<>();

            // Steps through exactly getCount rows. Columns 1 and 2 become the first two Images
            // fields, with "0" and the row count as the others: for 3 rows each item gets "3".
            if (cursor.moveToFirst()){
                for (int i = 0; i < cursor.getCount(); i++){
                    imgur_album.add(new Images(cursor.getString(1), cursor.getString(2), "0", ""+cursor.getCount()));
                    cursor.moveToNext();
                }
            }
            updateUI();
        }else
            getCachedMemes("https://api.imgur.com/3/album/l81fA");

        cursor.close();
        db.close();
    }

    private void updateUI(){
        // Reached only from the Db path; the album path attaches its adapter in setViews.
        grid.setAdapter(new ImageGridAdapter(getActivity(), imgur_album));

        pb.setVisibility(View.INVISIBLE);
        srl.setRefreshing(false);
    }

    /**
     * Any cached entry for the URL is used as is, without a freshness check in this method; a
     * miss, or a NullPointerException while getting the cache, sends the request to the network
     * instead. Every network fallback asks for the same album URL.
     */
    private void getCachedMemes(String url){
        pb.setVisibility(View.VISIBLE);
        try{
            Cache c = AppController.getInstance().getRequestQueue().getCache();
            Cache.Entry entry = c.get(url);
            if (entry != null){
                try {
                    // Volley keeps the raw response bytes; they are decoded as UTF-8 before JSON
                    // parsing.
                    String data = new String(entry.data, "UTF-8");
                    setViews(new JSONObject(data));
                }catch (UnsupportedEncodingException u){
                    u.printStackTrace();
                    pb.setVisibility(View.INVISIBLE);
                }catch (JSONException j){
                    j.printStackTrace();
                    pb.setVisibility(View.INVISIBLE);
                }
                // Runs after the parse whether it succeeded or failed, so the bar is hidden on
                // every cache-hit path.
                pb.setVisibility(View.INVISIBLE);
            }else
                getMemes("https://api.imgur.com/3/album/l81fA");
        }catch (NullPointerException n){
            getMemes("https://api.imgur.com/3/album/l81fA");
        }
    }

    private void getMemes(final String url){
        // Empties the current list before the request goes out, so a tap while waiting finds
        // nothing at that position.
        if (imgur_album != null)
            imgur_album.clear();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                setViews(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error both indicators stop; the toast is skipped if the fragment
                // has left its activity.
                pb.setVisibility(View.INVISIBLE);
                srl.setRefreshing(false);
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Failed to fetch memes", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The Imgur API takes the application's Client-ID in the Authorization header of
                // each request.
                params.put("Authorization", "Client-ID YOUR_IMGUR_CLIENT_ID");
                return params;
            }
        };

        // AppController's queue, whose cache getCachedMemes reads.
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        queue.add(request);
    }

    private void setViews(JSONObject response){
        // An answer that arrives after the picker was left is dropped.
        if (getActivity() == null)
            return;
        try{
            JSONObject data = response.getJSONObject("data");
            // Uses the parser variant that takes a Context, unlike the plain album screen.
            imgur_album = ImgurAlbumImageParser.parsedataWDB(getActivity(), data);
            grid.setAdapter(new ImageGridAdapter(getActivity(), imgur_album));
        }catch (JSONException e){
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to fetch memes", Toast.LENGTH_SHORT).show();
        }catch (NullPointerException n){
            n.printStackTrace();
            Toast.makeText(getActivity(), "Failed to fetch memes", Toast.LENGTH_SHORT).show();
        }
        // Runs after success or a caught failure, so both indicators stop either way.
        pb.setVisibility(View.INVISIBLE);
        srl.setRefreshing(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the tap's startActivityForResult; the result data carries the
        // chosen file's path under "Image".
        if (requestCode == 1){
            if (resultCode == Activity.RESULT_OK){
                String image = data.getStringExtra("Image");

                // The result reuses the action the picker was opened with and points at the chosen
                // file; finishing returns it to whoever started the host activity.
                Intent intent = new Intent(receivedAction, Uri.parse("file://" + image));
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }
}
