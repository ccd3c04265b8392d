/*
 * Lists history images read from the database in a staggered grid, so the user can pick one to
 * return to the calling activity. getData reads the rows on the calling thread and hands the new
 * list to updateUI, which replaces the adapter; swipe-to-refresh repeats the same path. Tapping an
 * item opens ImageDialogActivity with request code 1. When that activity returns OK,
 * onActivityResult finishes the hosting activity with a result intent built from the "ACTION"
 * argument and the chosen file.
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

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.etsy.android.grid.StaggeredGridView;

import java.util.ArrayList;

import brivinex.belikebro.R;
import brivinex.belikebro.data.Db;
import brivinex.belikebro.data.Images;
import brivinex.belikebro.views.activities.ImageDialogActivity;
import brivinex.belikebro.views.adapters.ImageGridAdapter;

public class SharePickHistoryFragment extends Fragment {
	
	private ProgressBar pb;
	private SwipeRefreshLayout srl;
	private Db db;
	private StaggeredGridView grid;
	private ArrayList<Images> imgur_album;
	private ImageGridAdapter gridAdapter;
	private SharedPreferences spf;
	private String receivedAction;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.grid_layout, container, false);
		grid = v.findViewById(R.id.grid_view);
		pb = v.findViewById(R.id.progressBar);
		srl = v.findViewById(R.id.swipe_refresh_layout);
		spf = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Any stored value other than "Grid" collapses the grid to a single column.
		if (!spf.getString("pref_list_type", "Grid").equals("Grid")){
			grid.setColumnCount(1);
		}
		
		// The fragment must be given an arguments bundle, because its "ACTION" string becomes the
		// action of the result intent.
		receivedAction = getArguments().getString("ACTION");
		
		pb.setVisibility(ProgressBar.VISIBLE);
		getData();

		// pass image id and link to start ImageDialogActivity
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent(getActivity(),
						ImageDialogActivity.class);
				// The position indexes imgur_album directly, so the adapter must keep the list's
				// order.
				i.putExtra("ID", imgur_album.get(position).getID());
				i.putExtra("LINK", imgur_album.get(position).getLink());
				i.putExtra("ACTIVITY", 0);
				i.putExtra("SHOW", true);
				
				startActivityForResult(i, 1);
			}
		});

		srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				srl.setRefreshing(true);
				getData();
			}
		});

		return v;
	}

	// get saved images from the database and populate list
	private void getData() {

		db = new Db(getActivity());
		db.openToRead();

		Cursor db_cursor = db.getHistory();
		// On an empty cursor the previous list and adapter stay as they were; only the progress
		// bar and refresh spinner stop.
		if (db_cursor.getCount() > 0) {
			if (imgur_album != null) {
				imgur_album.clear();
			}
			imgur_album = new ArrayList<Images>();

			if (db_cursor.moveToFirst()) {
				for (int i = 0; i < db_cursor.getCount(); i++) {
					// Each row passes columns 1 and 2, the string "0" and the total row count, so
					// three rows give "3" on every item.
					imgur_album.add(new Images(db_cursor.getString(1), db_cursor
							.getString(2), "0", db_cursor.getCount() + ""));
					db_cursor.moveToNext();
				}
			}

			updateUI();
		} else {
			Toast.makeText(getActivity(), "No images in this list",
					Toast.LENGTH_SHORT).show();
			pb.setVisibility(ProgressBar.INVISIBLE);
			srl.setRefreshing(false);
		}
		// The cursor and database are closed on both branches.
		db_cursor.close();
		db.close();

	}

	// update adapter with new data
	private void updateUI() {

		gridAdapter = new ImageGridAdapter(getActivity(), imgur_album);
		grid.setAdapter(gridAdapter);

		pb.setVisibility(ProgressBar.INVISIBLE);
		srl.setRefreshing(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case (1): {
			if (resultCode == (getActivity()).RESULT_OK) {

				String chosenFilePath = intent.getStringExtra("Image");
				Intent i = new Intent(receivedAction, Uri.parse("file://"+chosenFilePath));
				getActivity().setResult(getActivity().RESULT_OK, i);
				getActivity().finish();
			}
		}
			break;
		}
	}// onActivityResult
}
