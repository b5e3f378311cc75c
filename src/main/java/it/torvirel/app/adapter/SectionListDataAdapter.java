/*
 * Fills a horizontal list with film covers, binding each Film's title, category and id and loading
 * its poster with Glide. The poster URL is built from Server.HOST and the film id, so the id shown
 * in text_id is also what the click handler sends. Tapping a cover opens Film_Activity with that
 * id and the province name and id lists taken from the hosting Menu_Activity.
 */
package it.torvirel.app.adapter;

import it.torvirel.app.Server;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import it.torvirel.app.Film_Activity;
import it.torvirel.app.Menu_Activity;
import it.torvirel.app.R;
import it.torvirel.app.SmartImageView;
import it.torvirel.app.model.Film;

import java.util.ArrayList;

public class SectionListDataAdapter extends RecyclerView.Adapter<SectionListDataAdapter.SingleItemRowHolder> {

    private ArrayList<Film> itemsList;
    private Context mContext;

    public SectionListDataAdapter(Context context, ArrayList<Film> itemsList) {
        this.itemsList = itemsList;
        this.mContext = context;

    }

    @Override
    public SingleItemRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_film_cover, null);
        SingleItemRowHolder mh = new SingleItemRowHolder(v);
        return mh;
    }

    @Override
    public void onBindViewHolder(SingleItemRowHolder holder, int i) {

        Film singleItem = itemsList.get(i);

        holder.name.setText(singleItem.getTitle());
        holder.categ.setText(singleItem.getCateg());
        // The id is written into a TextView because the click listener, created once per holder,
        // reads it back from there instead of holding the Film.
        holder.text_id.setText(singleItem.getId());

        // For film id "42" the image comes from Server.HOST + "/films/42/locandina_big.jpg";
        // RESULT keeps the cropped, resized image in the disk cache rather than the original
        // download.
        Glide.with(mContext)
                .load(Server.HOST + "/films/" + singleItem.getId()+ "/locandina_big.jpg")
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .centerCrop()
                .into(holder.cover);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items rather than throwing.
        return (null != itemsList ? itemsList.size() : 0);
    }

    public class SingleItemRowHolder extends RecyclerView.ViewHolder {

        protected TextView name;

        protected SmartImageView cover;

        protected TextView categ;

        protected TextView text_id;


        public SingleItemRowHolder(View view) {
            super(view);

            this.name = (TextView) view.findViewById(R.id.nome);
            this.cover = (SmartImageView) view.findViewById(R.id.foto);
            this.categ = (TextView) view.findViewById(R.id.categ);
            this.text_id = (TextView) view.findViewById(R.id._id);

            // One listener serves the holder across rebinds because it reads text_id at click
            // time, which always holds the film bound last.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent iFilm = new Intent(mContext, Film_Activity.class);
                    iFilm.putExtra("id_film",text_id.getText().toString());
                    // mContext must be a Menu_Activity, or this cast throws a ClassCastException
                    // when a cover is tapped.
                    iFilm.putStringArrayListExtra("nomi_provincie", ((Menu_Activity) mContext).nomi_provincie);
                    iFilm.putStringArrayListExtra("id_provincie", ((Menu_Activity) mContext).id_provincie);
                    mContext.startActivity(iFilm);
                }
            });

        }

    }

}
