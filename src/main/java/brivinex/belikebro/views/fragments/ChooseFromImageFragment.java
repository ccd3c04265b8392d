/*
 * Lets the user build a meme on a picked photo: tapping the main image or the empty-state label
 * opens the EasyImage chooser, and Glide loads the picked file into mainImage. The shared
 * preferences decide, on each call, whether the top or the bottom caption strip is shown, with its
 * text colour, background colour and face image from assets, and which caption the EditText writes
 * into. The visibility of tv_no_image records whether a photo is loaded: Glide hides it on success
 * and shows it on failure, and sharing is refused while it is visible. Sharing renders rlMeme to a
 * file through Constants.saveMeme and hands a file URI to a send chooser. The settings screen is
 * started for result so that setViews can apply the preferences again.
 */
package brivinex.belikebro.views.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.rajasharan.layout.RearrangeableLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

import brivinex.belikebro.ImpactTextView;
import brivinex.belikebro.R;
import brivinex.belikebro.data.Constants;
import brivinex.belikebro.views.activities.MakeMemeSettingsActivity;

public class ChooseFromImageFragment extends Fragment {

    /**
     * mainImage shows the picked photo; topFaceImage and bottomFaceImage show the face asset named
     * by the face preference, and only the one in the visible strip is updated.
     */
    private ImageView mainImage, topFaceImage, bottomFaceImage;
    /**
     * Empty-state label whose visibility onShareMeme reads as "no photo loaded", so any code that
     * loads a photo must also hide it.
     */
    private TextView tv_no_image;
    private EditText editText;
    /**
     * Caption views; afterTextChanged writes into only the one that matches the current position
     * preference.
     */
    private ImpactTextView topText, bottomText;
    private ProgressBar progressBar;
    /**
     * Default shared preferences, read again on every text change, share and setViews call, so a
     * changed setting takes effect on the next such call.
     */
    private SharedPreferences spf;
    private String TAG = "Be Like Bro", mediaPath;
    /**
     * rlMeme is the view rendered into the saved image; headback and bottomback are the top and
     * bottom caption strips, and setViews leaves exactly one of them visible.
     */
    private ViewGroup rlMeme, headback, bottomback;
    private RearrangeableLayout root_top, root_bottom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework does not call onCreateOptionsMenu, and the share and settings
        // actions would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_make_meme, container, false);
        editText = view.findViewById(R.id.etText);
        mainImage = view.findViewById(R.id.main);
        topFaceImage = view.findViewById(R.id.b1);
        bottomFaceImage = view.findViewById(R.id.b1b);
        tv_no_image = view.findViewById(R.id.tv_no_image);
        topText = view.findViewById(R.id.tvText);
        bottomText = view.findViewById(R.id.tvbText);
        progressBar = view.findViewById(R.id.progress);
        rlMeme = view.findViewById(R.id.base);
        headback = view.findViewById(R.id.head);
        bottomback = view.findViewById(R.id.bottom);
        root_top = view.findViewById(R.id.rearrangeable_layout_top);
        root_bottom = view.findViewById(R.id.rearrangeable_layout_bottom);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Choose Image");
        childPositionListener();
        preDrawListener();

        // spf must be set before setViews just below and before any text change, because both read
        // it at once.
        spf = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setViews();

        mainImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseImage();
            }
        });
        tv_no_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseImage();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The position preference is read on each edit, so after a switch from Top to
                // Bottom the next keystroke copies the whole EditText content into bottomText,
                // while topText keeps its last value.
                if (spf.getString("pref_blb_position", "Top").equals("Top")) {
                    topText.setText(editable.toString());
                } else {
                    bottomText.setText(editable.toString());
                }
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_c_meme, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled cases still fall through to the superclass call, whose result is returned
        // for every item.
        switch (item.getItemId()) {
            case R.id.action_share:
                onShareMeme();
                break;
            case R.id.action_settings:
                Intent intent = new Intent(getActivity(), MakeMemeSettingsActivity.class);
                // Request code 12 is matched in onActivityResult, which reapplies the preferences
                // when the settings screen reports a change.
                startActivityForResult(intent, 12);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * On clicking share option
     */

    private void onShareMeme() {

        // A visible empty-state label means no photo has loaded yet, so sharing is replaced by a
        // prompt and the chooser.
        if (tv_no_image.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            String imgType, savedImagePath;
            // Any image-type value other than png takes the second branch, where saveMeme gets
            // mode 1 and the share type is image/jpg.
            if (spf.getString("pref_img_type", "png").equals("png")) {
                savedImagePath = Constants.saveMeme(getActivity(), rlMeme, 0);
                imgType = "image/png";
            } else {
                savedImagePath = Constants.saveMeme(getActivity(), rlMeme, 1);
                imgType = "image/jpg";
            }

            if (savedImagePath != null) {
                Toast.makeText(getActivity(), savedImagePath + " saved", Toast.LENGTH_SHORT).show();
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType(imgType);
                Uri uri = Uri.parse("file://" + savedImagePath);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                progressBar.setVisibility(View.GONE);
                startActivity(Intent.createChooser(shareIntent, "Share Meme"));
            } else {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Oops! an error has occured while sharing your meme! Try again", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), "Please choose an image", Toast.LENGTH_SHORT).show();
            chooseImage();
        }
    }

    /*
     * On clicking choose from image or camera option
     */

    private void chooseImage() {
        // The 456 passed here returns as the type argument of onImagePicked, which loads only
        // images that carry it.
        EasyImage.openChooserWithGallery(this, "Select photo", 456);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the settings screen with the boolean extra C set to true
        // triggers a refresh; the extra counts as false when it is absent.
        if (resultCode == Activity.RESULT_OK && requestCode == 12) {
            if (data.getBooleanExtra("C", false)) {
                setViews();
            }
        }

        // Every result, the settings one included, is also handed to EasyImage; of the callbacks
        // below, only onImagePicked changes the screen, and only for type 456.
        EasyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new DefaultCallback() {

            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                if (type == 456) {
                    progressBar.setVisibility(View.VISIBLE);
                    // The progress bar shown here is hidden again in both listener methods, so it
                    // goes away whether the load succeeds or fails.
                    Glide.with(getActivity()).load("file://" + imageFile.getAbsoluteFile().toString())
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    progressBar.setVisibility(View.GONE);
                                    tv_no_image.setVisibility(View.VISIBLE);
                                    Toast.makeText(getActivity(), "Error, could not load this image", Toast.LENGTH_SHORT).show();
                                    // Returning false lets Glide go on and apply the def error
                                    // drawable to mainImage itself.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    progressBar.setVisibility(View.GONE);
                                    tv_no_image.setVisibility(View.GONE);
                                    // Returning false leaves Glide to set the loaded drawable into
                                    // mainImage.
                                    return false;
                                }
                            })
                            .apply(new RequestOptions().placeholder(R.drawable.def).error(R.drawable.def))
                            .into(mainImage);
                }
            }

            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
                super.onCanceled(source, type);
            }
        });
    }


    @Override
    public void onDestroy() {
        // Runs before super.onDestroy, while getActivity still returns the host activity.
        EasyImage.clearConfiguration(getActivity());
        super.onDestroy();
    }

    /*
     * Set all customizable views to user preference
     */

    private void setViews() {
        // Both branches apply the same three settings (pen colour on the caption, background
        // colour on the strip, face asset on the face image) and differ only in which strip they
        // show and target.
        if (spf.getString("pref_blb_position", "Top").equals("Top")) {
            headback.setVisibility(View.VISIBLE);
            bottomback.setVisibility(View.GONE);

            // The stored int colour, by default the one parsed from #000000, is converted to an
            // ARGB string and parsed back into an int for setTextColor.
            String penColor = ColorPickerPreference
                    .convertToARGB(spf.getInt("pen_color", Color.parseColor("#000000")));
            topText.setTextColor(Color.parseColor(penColor));
            String backColor = ColorPickerPreference
                    .convertToARGB(spf.getInt("back_color", Color.parseColor("#E96767")));
            headback.setBackgroundColor(Color.parseColor(backColor));

            try {
                // The face preference is a file name under the imgs assets folder, b1.png by
                // default; if it cannot be opened, the IOException is only logged and the face
                // image keeps its previous drawable.
                InputStream inputStream = getActivity().getAssets().open("imgs/" + spf.getString("face", "b1.png"));
                Drawable d = Drawable.createFromStream(inputStream, null);
                inputStream.close();
                topFaceImage.setImageDrawable(d);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            headback.setVisibility(View.GONE);
            bottomback.setVisibility(View.VISIBLE);

            String penColor = ColorPickerPreference
                    .convertToARGB(spf.getInt("pen_color", Color.parseColor("#000000")));
            bottomText.setTextColor(Color.parseColor(penColor));
            String backColor = ColorPickerPreference
                    .convertToARGB(spf.getInt("back_color", Color.parseColor("#E96767")));
            bottomback.setBackgroundColor(Color.parseColor(backColor));

            try {
                InputStream inputStream = getActivity().getAssets().open("imgs/" + spf.getString("face", "b1.png"));
                Drawable d = Drawable.createFromStream(inputStream, null);
                inputStream.close();
                bottomFaceImage.setImageDrawable(d);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both listener bodies are empty, so the fragment takes no action when a child is moved in
     * either layout.
     */
    public void childPositionListener() {
        root_top.setChildPositionListener(new RearrangeableLayout.ChildPositionListener() {
            @Override
            public void onChildMoved(View childView, Rect oldPosition, Rect newPosition) {

            }
        });

        root_bottom.setChildPositionListener(new RearrangeableLayout.ChildPositionListener() {
            @Override
            public void onChildMoved(View childView, Rect oldPosition, Rect newPosition) {

            }
        });
    }

    /**
     * Each listener returns true, which lets every draw pass of these view trees go ahead.
     */
    public void preDrawListener() {
        root_top.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                return true;
            }
        });

        root_bottom.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                return true;
            }
        });
    }

}
