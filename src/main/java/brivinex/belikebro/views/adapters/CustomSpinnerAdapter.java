/*
 * Array adapter for a spinner that shows each entry in a large text style on the platform's simple
 * spinner item layout. Both the closed view and the dropdown rows go through the same text-setting
 * helper, and dropdown rows also get a dark gray background and extra padding.
 */
package brivinex.belikebro.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class CustomSpinnerAdapter<T> extends ArrayAdapter<T> {

    private String[] stext;
    private Context context;

    public CustomSpinnerAdapter(Context context,  T[] textLines) {
        super(context,android.R.layout.simple_spinner_item,textLines);
        this.context = context;
        // Precondition: the array passed in must be a String[] at runtime, or this cast throws
        // ClassCastException when the adapter is built.
        stext = (String[])textLines;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        v.setBackgroundColor(Color.DKGRAY);
        TextView tv = v.findViewById(android.R.id.text1);
        setText(tv, stext[position]);
        tv.setPadding(4, 8, 4, 8);
        return v;
    }

    private void setText(TextView tv, String text){
        tv.setText(text);
        tv.setTextAppearance(context, android.R.style.TextAppearance_Large);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        TextView tv = v.findViewById(android.R.id.text1);
        setText(tv, stext[position]);
        return v;
    }
}
