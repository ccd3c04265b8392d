/*
 * Binds a list of Images to card cells in a grid and recycles each cell's views through a holder
 * stored on the view's tag. Every bind gives the card a fresh random color and loads the item's
 * link into the photo with Glide, using a default drawable as both placeholder and error image.
 * The 'new' label is shown only when the item's timestamp falls on today's calendar date.
 */
package brivinex.belikebro.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import brivinex.belikebro.R;
import brivinex.belikebro.data.Images;

public class ImageGridAdapter extends ArrayAdapter<Images>{

    private final LayoutInflater layoutInflater;

    public ImageGridAdapter(Context context, ArrayList<Images> list_out) {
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
            viewHolder.newtext  = convertView.findViewById(R.id.text_new);
            // The holder is kept on the view's tag so that recycled views skip the findViewById
            // lookups in the else branch.
            convertView.setTag(viewHolder);
        } else {//if it's recycled, set the values
            viewHolder = (ViewHolderItem)convertView.getTag();
        }
        Images item_out = getItem(position);
        initializeViews(item_out, viewHolder);
        return convertView;
    }

    private void initializeViews(Images object, ViewHolderItem holder) {
        Random rand = new Random();
        // nextInt is normally exclusive of the top value,
            // so add 1 to make it inclusive
        int lower_bound = 0, upper_bound = 255;

        // Each channel is uniform over 0 to 255 inclusive, the same as nextInt(256) + 0. A new
        // color is drawn on every bind, so a cell's color changes whenever it is scrolled back
        // into view.
        int r = rand.nextInt((upper_bound - lower_bound) + 1) + lower_bound;
        int g = rand.nextInt((upper_bound - lower_bound) + 1) + lower_bound;
        int b = rand.nextInt((upper_bound - lower_bound) + 1) + lower_bound;
        holder.cd.setCardBackgroundColor(Color.rgb(r,g,b));
        Glide.with(getContext()).load(object.getLink()).apply(new RequestOptions().placeholder(R.drawable.def).error(R.drawable.def)).into(holder.img);
        if(checknew(object.getDatetime()))
            holder.newtext.setVisibility(View.VISIBLE);
        else
            holder.newtext.setVisibility(View.INVISIBLE);
    }
    /**
     * Reads t as epoch seconds in a decimal string; a non-numeric value makes Long.parseLong throw
     * NumberFormatException. Both dates use the device's default time zone, and the result is true
     * only when day, month and year all match, so a timestamp of "0" never counts as new.
     */
    private boolean checknew(String t){
        Calendar calendar = Calendar.getInstance();
        int currentday = calendar.get(Calendar.DAY_OF_MONTH);
        int currentmonth = calendar.get(Calendar.MONTH);
        int currentyear = calendar.get(Calendar.YEAR);
        Date tStamp = epochToDate(Long.parseLong(t));
        // Today's fields are read before setTime because setTime overwrites the same calendar.
        calendar.setTime(tStamp);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month= calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        return (currentday == day && currentmonth == month && currentyear == year );
    }
    private Date epochToDate(long epoch) {
        // Converts seconds to the milliseconds Date expects, e.g. 90 becomes 90000.
        return new Date(epoch*1000L);
    }

    class ViewHolderItem{
        CardView cd;
        ImageView img;
        TextView newtext;
    }
}
