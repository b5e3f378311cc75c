/*
 * Supplies a grid of film covers, one cell per entry of data, with item ids equal to positions.
 * Each cell is inflated anew, its poster is loaded by Glide from Server.HOST plus
 * "/films/<id>/locandina_big.jpg" with center crop and disk caching of the resized result, and the
 * film title and category are written below it.
 */
package it.torvirel.app.adapter;

import it.torvirel.app.Server;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import it.torvirel.app.R;
import it.torvirel.app.model.Film;

import java.util.ArrayList;

////////////////////////////////////////////////////////////////////////////////////////////////////
//////// CUSTOM ADAPTER

public class CoverAdapter extends BaseAdapter {
	
    Context context;
    ArrayList<Film> data = new ArrayList<>();
    private LayoutInflater mInflater;
 
    public CoverAdapter(Context context, ArrayList<Film> data) {
        super();
        this.context = context;
        this.data = data;
        mInflater = LayoutInflater.from(context);
    }
 
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //////// SETUP LIST

    @Override
    public int getCount() {
        return data.size();
    }
 
    @Override
    public Object getItem(int position) {
        return data.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // The id is just the position, so it follows the list order rather than the film.
        return position;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The convertView argument is not reused; every call inflates a new cell using the
        // parent's layout params.
        View view = mInflater.inflate(R.layout.cover_grid_list_item, parent, false);
 
        ImageView image = (ImageView) view.findViewById(R.id.foto);
        TextView nome = (TextView) view.findViewById(R.id.nome);
        TextView categ = (TextView) view.findViewById(R.id.categ);

        // set image
        Glide
    		.with(context)
    		.load(Server.HOST + "/films/"+ data.get(position).getId()+"/locandina_big.jpg")
    		.diskCacheStrategy(DiskCacheStrategy.RESULT)
	        .centerCrop().into(image);
        
        // Concatenating with "" turns the value into a String, so a null title shows as the text
        // "null".
        nome.setText("" + data.get(position).getTitle());
        categ.setText(""+ data.get(position).getCateg());
        // Asks each of the three views to be measured and laid out again after its content was
        // set.
        view.findViewById(R.id.nome).requestLayout();
        view.findViewById(R.id.categ).requestLayout();
        view.findViewById(R.id.foto).requestLayout();

        return view;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
   	//////// END CLASS
}
