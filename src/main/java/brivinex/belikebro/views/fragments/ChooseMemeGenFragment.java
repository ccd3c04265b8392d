/*
 * Shows a two-column staggered list of meme generators fetched over HTTP with Volley, and pages
 * more in as the user scrolls. onViewCreated wires pull-to-refresh and sends the first-page
 * request through getMemes. A successful answer installs the adapter and a scroll listener whose
 * onLoadMore calls loadMoreData and getMoreMemes, which append further pages to the shared memes
 * list. If the first request fails, getImgflip asks a second endpoint and shows its results
 * without paging. The start offset is shared by these methods, and each getMemes call resets it to
 * zero, so a refresh restarts paging at page one.
 */
package brivinex.belikebro.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import org.json.JSONObject;

import brivinex.belikebro.AppController;
import brivinex.belikebro.R;
import brivinex.belikebro.data.ImgurAlbumImageParser;
import brivinex.belikebro.data.MemeGen;
import brivinex.belikebro.views.EndlessRecyclerViewScrollListener;
import brivinex.belikebro.views.adapters.MemeGenAdapter;

public class ChooseMemeGenFragment extends Fragment {
    private RecyclerView list;
    private StaggeredGridLayoutManager mLayoutManager;
    /**
     * The list handed to each new adapter in getMemes and getImgflip; getMoreMemes appends later
     * pages to it.
     */
    private ArrayList<MemeGen> memes = new ArrayList<>();
    /**
     * Holds only the page most recently parsed by getMoreMemes.
     */
    private ArrayList<MemeGen> morememes = new ArrayList<>();
    private MemeGenAdapter memeAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tv_loading;
    private ProgressBar pb;
    /**
     * App-wide Volley queue, taken from AppController in onViewCreated.
     */
    private RequestQueue queue;
    /**
     * start is the item offset of the next page, requested as page start / 12, and count is the
     * ceiling that stops paging.
     */
    private int count = 120, start = 0;
    private boolean imgflip = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_choosememegen, container, false);
        tv_loading = v.findViewById(R.id.loading_textView);
        pb = v.findViewById(R.id.loading_progressBar);
        // The loading text and spinner are shown before any request is sent; each response handler
        // hides them again.
        setViewsVisibility(View.VISIBLE);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Casts the host activity, so this only works inside an AppCompatActivity that has a support
     * action bar; otherwise the cast or the title call throws.
     */
    void setActionBarTitle(String title) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        setActionBarTitle("Memes");
        list = view.findViewById(R.id.recycler_view);
        // Both list and queue must be set before the first getMemes call below, because the
        // request and its handlers use them.
        queue = AppController.getInstance().getRequestQueue();
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        // Refresh asks for page index 0 again; getMemes resets start so later scrolling pages from
        // 12.
        swipeRefreshLayout.setOnRefreshListener(

                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getMemes("http://version1.api.memegenerator.net//Generators_Select_ByPopular?pageIndex=0&pageSize=12&days=&apiKey=YOUR_MEMEGENERATOR_API_KEY");
                    }
                }
        );

        getMemes("http://version1.api.memegenerator.net//Generators_Select_ByPopular?pageIndex=0&pageSize=12&days=&apiKey=YOUR_MEMEGENERATOR_API_KEY");

    }

    /**
     * A what of 0 adds the endless-scroll listener; any other value leaves the list without one,
     * which is how the fallback results from getImgflip end up with no paging.
     */
    private void setLayoutManager(int what) {
        // Each call builds a new layout manager, and the scroll listener below is bound to that
        // one. Listeners bound to earlier ones are removed.
        mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        list.setLayoutManager(mLayoutManager);
        list.clearOnScrollListeners();
        if (what == 0) {
            list.addOnScrollListener(new EndlessRecyclerViewScrollListener(mLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // Shows the refresh indicator while the next page loads; loadMoreData or the
                    // request callbacks turn it off.
                    swipeRefreshLayout.setRefreshing(true);
                    // Offsets run 12, 24, and so on up to 108. Once start reaches 120,
                    // loadMoreData sends nothing and stops the spinner.
                    start += 12;
                    loadMoreData(start);
                }
            });
        }
    }

    /**
     * The page index comes from the offset by integer division: start 36 gives pageIndex=3 with
     * pageSize=12.
     */
    private void loadMoreData(int start) {
        if (start < count) {
            getMoreMemes("http://version1.api.memegenerator.net//Generators_Select_ByPopular?pageIndex=" + start / 12 + "&pageSize=12&days=&apiKey=YOUR_MEMEGENERATOR_API_KEY");
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * On success the parsed page is appended to memes and memeAdapter is notified. This relies on
     * getMemes having created memeAdapter, which holds because the listener that leads here is
     * added in the same callback, just before the adapter is set.
     */
    private void getMoreMemes(String url) {

        if (morememes != null)
            morememes.clear();
        //Fetch memes from server
        swipeRefreshLayout.setRefreshing(true);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        setViewsVisibility(View.INVISIBLE);
                        morememes = ImgurAlbumImageParser.parseMdata(response);
                        memes.addAll(morememes);
                        memeAdapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed page leaves the items already shown in place and only reports
                        // the error.
                        tv_loading.setVisibility(View.VISIBLE);
                        tv_loading.setText("Could not get any memes items");
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
        // Volley retry policy: 60000 ms timeout, one retry, backoff multiplier 1.0, so the retry
        // also waits up to 60 seconds.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                1.0f));
        queue.add(jsonObjectRequest);

    }

    /**
     * Resets paging, empties the visible list and shows the loading views before the request goes
     * out. Unlike the other two requests, this one keeps the queue's default retry policy.
     */
    private void getMemes(String url) {
        start = 0;
        clearAdapter();
        setViewsVisibility(View.VISIBLE);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        setViewsVisibility(View.INVISIBLE);
                        // Replaces memes with the fresh page. An empty result shows a message and
                        // installs no adapter, so the empty one from clearAdapter stays.
                        memes = ImgurAlbumImageParser.parseMdata(response);
                        if (memes.size() > 0) {
                            setLayoutManager(0);
                            memeAdapter = new MemeGenAdapter(getActivity(), memes);
                            list.setAdapter(memeAdapter);
                        } else {
                            tv_loading.setVisibility(View.VISIBLE);
                            tv_loading.setText("There are no available memes");
                        }
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any failure of the first endpoint falls through to getImgflip, which
                        // clears the list again and shows the loading views.
                        tv_loading.setVisibility(View.VISIBLE);
                        tv_loading.setText("Retrying again...");
                        imgflip = true;

                        swipeRefreshLayout.setRefreshing(false);

                        getImgflip();
                    }
                });
        queue.add(jsonObjectRequest);
    }

    private void getImgflip() {
        clearAdapter();
        setViewsVisibility(View.VISIBLE);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, "https://api.imgflip.com/get_memes", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        setViewsVisibility(View.INVISIBLE);
                        memes = ImgurAlbumImageParser.parseMdata(response, 1);
                        if (memes.size() > 0) {
                            // Passing 1 clears the scroll listener and adds none, so these results
                            // are never paged.
                            setLayoutManager(1);
                            memeAdapter = new MemeGenAdapter(getActivity(), memes);
                            list.setAdapter(memeAdapter);
                        } else {
                            tv_loading.setVisibility(View.VISIBLE);
                            tv_loading.setText("There are no available memes");
                        }
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // There is no further fallback, so only the failure message is left on
                        // screen.
                        setViewsVisibility(View.INVISIBLE);
                        tv_loading.setVisibility(View.VISIBLE);
                        tv_loading.setText("Failed to get any memes");
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                1.0f));
        queue.add(jsonObjectRequest);
    }

    /**
     * Installs an empty adapter so items from an earlier load disappear while a new request is
     * pending.
     */
    private void clearAdapter() {
        list.setAdapter(new MemeGenAdapter(getActivity(), new ArrayList<MemeGen>()));
    }

    /**
     * The loading text and spinner always change together; callers set the text afterwards when
     * they need a message.
     */
    private void setViewsVisibility(int what) {
        tv_loading.setVisibility(what);
        pb.setVisibility(what);
    }
}
