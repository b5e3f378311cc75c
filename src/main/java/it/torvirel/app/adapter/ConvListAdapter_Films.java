/*
 * Builds one row per film for the venue screen, showing title, genre, show times, a poster and a
 * trailer link. The poster is fetched with Glide from Server.HOST plus
 * "/films/<id>/locandina_big.jpg", and the trailer link appears only when the film has a YouTube
 * id. Tapping info opens Film_Activity with the film id and the province name and id lists read
 * from the host activity, which must be a Scheda_Convenzionato; tapping the trailer opens
 * Film_VideoPlayer with that id. Any exception while building the row is printed and the rowView
 * field is still returned.
 */
package it.torvirel.app.adapter;

import it.torvirel.app.Server;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import it.torvirel.app.Film_Activity;
import it.torvirel.app.Film_VideoPlayer;
import it.torvirel.app.R;
import it.torvirel.app.Scheda_Convenzionato;
import it.torvirel.app.model.Film;

import java.util.ArrayList;

////////////////////////////////////////////////////////////////////////////////////////////////////
//////// CUSTOM ADAPTER

public class ConvListAdapter_Films extends ArrayAdapter<Film>{

	/**
	 * Replaced by the constructor argument, which is the same list given to ArrayAdapter, so the
	 * row count comes from it.
	 */
	private ArrayList<Film> films = new ArrayList<>();
	private AppCompatActivity context;
	private View rowView;

	public ConvListAdapter_Films(AppCompatActivity context, ArrayList<Film> films) {
		super(context, R.layout.row_film_conv, films);
		this.context = context;
		this.films = films ;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	////////// SETUP LIST

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		try {
			// A new row is inflated on every call; the recycled view argument is not used.
			rowView = inflater.inflate(R.layout.row_film_conv, null, false);
			
			//////////////////////////////////////////////// call UI elements ////////
			TextView textTitle = (TextView) rowView.findViewById(R.id.textTitle);
			TextView textGenre = (TextView) rowView.findViewById(R.id.textGenre);
			TextView times = (TextView) rowView.findViewById(R.id.times);
			TextView info = (TextView) rowView.findViewById(R.id.info);
			TextView trailer = (TextView) rowView.findViewById(R.id.trailer);
			ImageView foto = (ImageView) rowView.findViewById(R.id.cover);
			   
			//////////////////////////////////////////////// set value ////////
			textTitle.setText(films.get(position).getTitle());
			textGenre.setText(films.get(position).getCateg());
			times.setText(films.get(position).getOrari());

			// An id of null, "" or the text "null" all hide the trailer link; for example "null"
			// gives GONE.
			if(films.get(position).getYtId() != null && !films.get(position).getYtId().equals("") && !films.get(position).getYtId().equals("null"))
				trailer.setVisibility(View.VISIBLE);
			else
				trailer.setVisibility(View.GONE);

			// set image
			Glide
					.with(context)
					.load(Server.HOST + "/films/" + films.get(position).getId() + "/locandina_big.jpg")
					.diskCacheStrategy(DiskCacheStrategy.RESULT)
					.centerCrop().into(foto);
			
			//////////////////////////////////////////////// behaviour ////////
			info.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context, Film_Activity.class);
					// The listener reads the film at the captured position when tapped, not when
					// the row was built.
					intent.putExtra("id_film", films.get(position).getId());
					intent.putStringArrayListExtra("nomi_provincie", ((Scheda_Convenzionato) context).nomi_provincie);
					intent.putStringArrayListExtra("id_provincie", ((Scheda_Convenzionato) context).id_provincie);
					context.startActivity(intent);
				}
			});
	
			trailer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context, Film_VideoPlayer.class);
					// The same YouTube id checked above is passed on as "yt_id".
					intent.putExtra("yt_id", films.get(position).getYtId());
					context.startActivity(intent);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		return rowView;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	//////// END CLASS
}
