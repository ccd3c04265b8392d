// Stand-in for the ColorPickerPreference library: a preference that stores a colour int, picked
// from a short list of named colours in a dialog.
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.preference.Preference;

public class ColorPickerPreference extends Preference {

    private static final String[] COLOR_NAMES = {
            "Black", "White", "Red", "Green", "Blue", "Yellow", "Default (#E96767)"
    };
    private static final int[] COLORS = {
            Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, 0xFFE96767
    };

    private int value = Color.BLACK;

    public ColorPickerPreference(Context context) {
        super(context);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        TypedValue v = a.peekValue(index);
        if (v != null && v.type == TypedValue.TYPE_STRING) {
            String s = a.getString(index);
            if (s != null) {
                s = s.trim();
                try {
                    return s.startsWith("#") ? Color.parseColor(s) : Integer.decode(s);
                } catch (IllegalArgumentException e) {
                    return Color.BLACK;
                }
            }
        }
        return a.getInt(index, Color.BLACK);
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
