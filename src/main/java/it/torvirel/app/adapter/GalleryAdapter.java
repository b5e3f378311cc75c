/*
 * Binds a list of ImageModel to a RecyclerView grid. Each cell inflates gallery_item, and Glide
 * loads the model's URL into the cell's image view, so the adapter itself holds no bitmaps. The
 * adapter keeps the caller's list rather than a copy, and that list's size is the item count.
 */
package it.torvirel.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import it.torvirel.app.R;
import it.torvirel.app.model.ImageModel;

import java.util.ArrayList;

/** Grid cells of a photo gallery: one image per ImageModel. */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.Holder>
{
    private final Context context;
    private final ArrayList<ImageModel> data;

    public GalleryAdapter(Context context, ArrayList<ImageModel> data)
    {
        this.context = context;
        this.data = data;
    }

    static class Holder extends RecyclerView.ViewHolder
    {
        final ImageView image;

        Holder(View view)
        {
            super(view);
            image = view.findViewById(R.id.gallery_image);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.gallery_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position)
    {
        // A half-size thumbnail shows first while the full image loads. Caching all data on disk
        // lets recycled or revisited cells reload without the network.
        Glide.with(context).load(data.get(position).getUrl()).thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.image);
    }

    @Override
    public int getItemCount() { return data.size(); }
}
