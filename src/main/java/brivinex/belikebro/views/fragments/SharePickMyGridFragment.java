package brivinex.belikebro.views.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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

import java.io.File;
import java.util.ArrayList;

import brivinex.belikebro.R;
import brivinex.belikebro.data.Constants;
import brivinex.belikebro.views.activities.ImageDialogActivity;
import brivinex.belikebro.views.adapters.MyGridAdapter;

/**
 * Lists png, jpg and jpeg files from the BeLikeBro folder on external storage for the same
 * share/pick flow.
 */
public class SharePickMyGridFragment extends Fragment {

	private StaggeredGridView grid;
	private ArrayList<String> myMemes = new ArrayList<String>();
	private ProgressBar pb;
	private SharedPreferences spf;
	private SwipeRefreshLayout srl;
	private String receivedAction;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.grid_layout, container, false);
		grid = v.findViewById(R.id.grid_view);
		pb = v.findViewById(R.id.progressBar);
		spf = PreferenceManager.getDefaultSharedPreferences(getActivity());
		srl = v.findViewById(R.id.swipe_refresh_layout);
		if (!spf.getString("pref_list_type", "Grid").equals("Grid")) {
			grid.setColumnCount(1);
		}
		
		receivedAction = getArguments().getString("ACTION");
		getMyMemes();

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				Intent i = new Intent(getActivity(),
						ImageDialogActivity.class);
				// LINK here is an absolute file path, and ACTIVITY is 1 where the history screen
				// sends 0.
				i.putExtra("LINK", myMemes.get(pos));
				i.putExtra("ACTIVITY", 1);
				i.putExtra("SHOW", true);
				
				startActivityForResult(i, 1);
			}
		});

		srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				srl.setRefreshing(true);
				getMyMemes();
			}
		});

		return v;
	}// onCreateView

	private void getMyMemes() {
		pb.setVisibility(ProgressBar.VISIBLE);
		// The adapter is detached and the list cleared first so the grid shows nothing while
		// myMemes is refilled.
		grid.setAdapter(null);
		myMemes.clear();

		final Message message = new Message();
		// Each scan fills its own list, so a refresh during a scan does not mix two scans.
		final ArrayList<String> found = new ArrayList<String>();

		new Thread(new Runnable() {
			public void run() {
				// list the images in the application folder on external storage
				File file = new File(Environment.getExternalStorageDirectory()
						.toString() + "/BeLikeBro");
				// listFiles returns null when the folder is missing or unreadable; that and an
				// empty folder both report code 2.
				File[] files = file.listFiles();

				if (files != null && files.length > 0) {
					try {
						String[] fileName = new String[files.length];
						String[] filePath = new String[files.length];

						for (int i = 0; i < files.length; i++) {
							String fileExtension = Constants
									.getFileExt(files[i].getName());

							// The match is case-sensitive on whatever getFileExt returns.
							if (fileExtension.equals("png")
									|| fileExtension.equals("jpg")
									|| fileExtension.equals("jpeg")) {
								fileName[i] = files[i].getName();
								filePath[i] = file.toString() + "/"
										+ files[i].getName();

								found.add(filePath[i]);
							}
						}// list files

						// Codes: 0 list ready, 1 NullPointerException during the scan, 2 no files.
						// A folder holding only other file types still gives 0, with an empty
						// list.
						message.arg1 = 0;// all good;
						message.obj = found;
						// A time of 0 is already past, so the message is handled as soon as the
						// queue reaches it.
						handler.sendMessageAtTime(message, 0);

					} catch (NullPointerException e) {
						message.arg1 = 1;// exception non-fatal
						handler.sendMessageAtTime(message, 0);
					}
				} else {
					message.arg1 = 2;// no memes in my memes folder
					handler.sendMessageAtTime(message, 0);
				}
			}// run
		}).start();
	}// getMyMemes

	/**
	 * Built without a Looper, this Handler binds to the thread that creates the fragment. The scan
	 * thread reports here so that views are touched only on that thread, unless the picker was
	 * left during the scan.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null)
				return;
			pb.setVisibility(ProgressBar.INVISIBLE);

			if (msg.arg1 == 0) {// all good
				myMemes = (ArrayList<String>) msg.obj;
				grid.setAdapter(new MyGridAdapter(getActivity(), myMemes));
			} else if (msg.arg1 == 1) {// nonfatal one >> exception
				Toast.makeText(getActivity(), "Failed to fetch your memes",
						Toast.LENGTH_SHORT).show();
			} else {// no memes in my memes
				grid.setAdapter(null);
				Toast.makeText(getActivity(),
						"You have not yet saved any Be Like Bro memes",
						Toast.LENGTH_SHORT).show();
			}// else

			srl.setRefreshing(false);
		}// handleMessage
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case (1): {
			if (resultCode == (getActivity()).RESULT_OK) {
				
				String chosenFilePath = intent.getStringExtra("Image");
				// The chosen path is wrapped as a file URI and returned under the received action.
				Intent i = new Intent(receivedAction, Uri.parse("file://"+chosenFilePath));
				getActivity().setResult(getActivity().RESULT_OK, i);
				getActivity().finish();
			}
		}
			break;
		}
	}// onActivityResult

}// SharePickMyGridFragment
