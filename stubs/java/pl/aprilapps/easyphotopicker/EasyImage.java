// Stand-in for the EasyImage photo picker library: picks an image from the gallery and hands back
// a copy of it in the app's cache folder.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class EasyImage {

    /** Request code of the gallery pick; results with other codes are ignored. */
    private static final int REQUEST_PICK_GALLERY = 0x2B17;
    private static final String KEY_TYPE = "pl.aprilapps.easyphotopicker.type";
    private static final String FOLDER = "EasyImage";

    public enum ImageSource {
        GALLERY, DOCUMENTS, CAMERA_IMAGE
    }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagePicked(File imageFile, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    private EasyImage() {
    }

    /**
     * Opens a chooser of gallery apps. The result comes back to the fragment's
     * onActivityResult, which should pass it to handleActivityResult.
     */
    public static void openChooserWithGallery(Fragment fragment, String chooserTitle, int type) {
        PreferenceManager.getDefaultSharedPreferences(fragment.getContext()).edit()
                .putInt(KEY_TYPE, type).apply();
        // Only gallery apps are offered here, while the library's own chooser also lists camera
        // apps, so a pick made through this stub always comes back as a gallery image.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        fragment.startActivityForResult(Intent.createChooser(pick, chooserTitle), REQUEST_PICK_GALLERY);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data,
                                            Activity activity, Callbacks callbacks) {
        // Any code other than this stub's gallery pick is dropped, so every callback below reports
        // GALLERY as its source, whereas the library also answers its camera and document
        // requests.
        if (requestCode != REQUEST_PICK_GALLERY) {
            return;
        }
        int type = PreferenceManager.getDefaultSharedPreferences(activity).getInt(KEY_TYPE, 0);
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(ImageSource.GALLERY, type);
            return;
        }
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            callbacks.onImagePickerError(new IOException("No image was returned by the picker"),
                    ImageSource.GALLERY, type);
            return;
        }
        File file;
        try {
            file = copyToCache(activity, uri);
        } catch (IOException e) {
            callbacks.onImagePickerError(e, ImageSource.GALLERY, type);
            return;
        }
        callbacks.onImagePicked(file, ImageSource.GALLERY, type);
    }

    /** Forgets the stored type and deletes the copied images. */
    public static void clearConfiguration(Context context) {
        if (context == null) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(KEY_TYPE).apply();
        File[] files = new File(context.getCacheDir(), FOLDER).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private static File copyToCache(Activity activity, Uri uri) throws IOException {
        File dir = new File(activity.getCacheDir(), FOLDER);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create " + dir);
        }
        File file = new File(dir, "picked_" + System.currentTimeMillis() + ".jpg");
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Could not open " + uri);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            in.close();
        }
        return file;
    }
}
