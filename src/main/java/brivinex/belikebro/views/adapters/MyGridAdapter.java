/*
 * Grid adapter that binds plain image URL strings into card cells and recycles views through a
 * holder kept on each view's tag. Each bind gives the card a new random color and loads the string
 * at that position with Glide. A default drawable is shown while the image loads and when loading
 * fails.
 */
package brivinex.belikebro.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Random;

import brivinex.belikebro.R;

public class MyGridAdapter extends ArrayAdapter<String> {

    private final LayoutInflater layoutInflater;

    public MyGridAdapter(Context context, ArrayList<String> list_out) {
        super(context, 0, list_out);
        layoutInflater = LayoutInflater.from(context);
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;
        if (convertView == null) {//if it's not recycled, inflate and initialize
            convertView = layoutInflater.inflate(R.layout.list_item, null);
            viewHolder = new ViewHolderItem();
            viewHolder.cd = convertView.findViewById(R.id.card_view);
            viewHolder.img  = convertView.findViewById(R.id.photo);
            convertView.setTag(viewHolder);
        } else {//if it's recycled, set the values
            viewHolder = (ViewHolderItem)convertView.getTag();
        }
        // Binding reads the item again by position, so the holder carries only view references and
        // no data of its own.
        initializeViews(position, viewHolder);
        return convertView;
    }

    private void initializeViews(int position, ViewHolderItem holder) {
        Random rand = new Random();
        // nextInt is normally exclusive of the top value,
            // so add 1 to make it inclusive
        int lower_bound = 0, upper_bound = 255;

        // This is the same inclusive 0 to 255 draw as nextInt(256). The color is rerolled on every
        // bind, including for recycled views.
        int r = rand.nextInt((upper_bound - lower_bound) + 1) + lower_bound;
        int g = rand.nextInt((upper_bound - lower_bound) + 1) + lower_bound;
        int b = rand.nextInt((upper_bound - lower_bound) + 1) + lower_bound;
        holder.cd.setCardBackgroundColor(Color.rgb(r,g,b));
        // The item string goes straight to Glide as the load model.
        Glide.with(getContext()).load(getItem(position)).apply(new RequestOptions().placeholder(R.drawable.def).error(R.drawable.def)).into(holder.img);
    }

    class ViewHolderItem {
        CardView cd;
        ImageView img;
    }
}
