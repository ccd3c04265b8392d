// Stand-in for the ColorPickerPreference library: a preference that stores a colour int, picked
// from a short list of named colours in a dialog.
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class ColorPickerPreference extends Preference {

    private static final String[] COLOR_NAMES = {
            "Black", "White", "Red", "Green", "Blue", "Yellow", "Default (#E96767)"
    };
    private static final int[] COLORS = {
            Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, 0xFFE96767
    };

    private int value = Color.BLACK;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The XML default is a colour string such as "#000000". */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return Color.parseColor(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        int fallback = defaultValue instanceof Integer ? (Integer) defaultValue : value;
        value = getPersistedInt(fallback);
        setSummary(convertToARGB(value));
    }

    @Override
    protected void onClick() {
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setItems(COLOR_NAMES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setColor(COLORS[which]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void setColor(int color) {
        if (!callChangeListener(color)) {
            return;
        }
        value = color;
        persistInt(color);
        setSummary(convertToARGB(color));
    }

    /** Formats a colour as "#AARRGGBB", which Color.parseColor reads back to the same int. */
    public static String convertToARGB(int color) {
        return String.format("#%02X%02X%02X%02X",
                Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
    }
}
