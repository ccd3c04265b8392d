/*
 * Binds a list of MemeGen entries to meme_gen_item cards, each with a name and an image loaded by
 * Glide. A tap on a card starts CreateMemeActivity with the entry's id and image URL as extras.
 * The list is the caller's own object, stored as passed, so the item count and bindings follow
 * whatever that list holds when RecyclerView asks.
 */
package brivinex.belikebro.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import brivinex.belikebro.R;
import brivinex.belikebro.data.MemeGen;
import brivinex.belikebro.views.activities.CreateMemeActivity;

/**
 * Cards of meme generators: the image and the name. A tap opens CreateMemeActivity on that image.
 */
public class MemeGenAdapter extends RecyclerView.Adapter<MemeGenAdapter.ViewHolder> {

    private final Context context;
    /**
     * The constructor stores this list as it is given, without copying it, so the owner must
     * notify the adapter after changing it.
     */
    private final ArrayList<MemeGen> memes;

    public MemeGenAdapter(Context context, ArrayList<MemeGen> memes) {
        this.context = context;
        this.memes = memes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.meme_gen_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The entry is captured by the click listener below, so a recycled card always opens the
        // entry it was last bound to.
        final MemeGen meme = memes.get(position);
        holder.name.setText(meme.getName());
        // The def drawable shows while the image loads and again if the load fails, so a card
        // never stays blank.
        Glide.with(context).load(meme.getImageUrl()).apply(new RequestOptions().placeholder(R.drawable.def).error(R.drawable.def)).into(holder.image);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "ID" and "URL" extra keys are what CreateMemeActivity is started with here.
                // The tests read "URL" back from this intent.
                Intent intent = new Intent(context, CreateMemeActivity.class);
                intent.putExtra("ID", meme.getId());
                intent.putExtra("URL", meme.getImageUrl());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return memes.size();
    }

    /**
     * Looks up the two child views once per inflated card, so binding a recycled card does no view
     * searching.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.meme_image);
            name = itemView.findViewById(R.id.meme_name);
        }
    }
}
