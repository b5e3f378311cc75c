/*
 * Shows one film card: the title, category and id fields are assigned by the caller before the
 * view is built, then normalized and shown. The poster is loaded with Glide from a URL built from
 * the id. Tapping the card opens Film_Activity with that id and the province lists of the hosting
 * Menu_Activity.
 */
package it.torvirel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class CoverFilmFragment extends Fragment {
	
	String TAG = "CoverFilmFragment";
	
	/**
	 * These fields are read only in onCreateView and no argument Bundle is read, so the creator
	 * must assign them before the fragment's view is inflated.
	 */
	String nome;
	String categ;
	String id;
	String coverUrl;
	
	TextView c_id, c_nome, c_categ;
	SmartImageView cover;
	LinearLayout lay;
	View rootView;
		
	public CoverFilmFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.cover_film_home_item, container, false);
		c_nome = (TextView) rootView.findViewById(R.id.nome);
		c_categ = (TextView) rootView.findViewById(R.id.categ);
		c_id = (TextView) rootView.findViewById(R.id._id);
		cover = (SmartImageView) rootView.findViewById(R.id.foto);

		lay = (LinearLayout) rootView.findViewById(R.id.linearLay);

		// The id comes from the c_id TextView, which holds the normalized id. The host is cast to
		// Menu_Activity, so any other host activity makes the click throw ClassCastException.
		lay.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(getActivity(), Film_Activity.class);
				i.putExtra("id_film", c_id.getText().toString());
				i.putStringArrayListExtra("nomi_provincie", ((Menu_Activity)getActivity()).nomi_provincie);
				i.putStringArrayListExtra("id_provincie", ((Menu_Activity)getActivity()).id_provincie);

				getActivity().startActivity(i);
			}
		});		
		
		
		// A missing, empty or literal "null" title (in any case) shows "N.D."; the other fields
		// fall back to an empty string instead.
		if (nome == null || nome.equals("") || nome.toLowerCase().equals("null")) {
			nome = "N.D.";
		}
		
		if (categ == null || categ.equals("") || categ.toLowerCase().equals("null")) {
			categ = "";
		}
		
		if (id == null || id.equals("") || id.toLowerCase().equals("null")) {
			id = "";
		}
		
		if (coverUrl == null || coverUrl.equals("") || coverUrl.toLowerCase().equals("null")) {
			coverUrl = "";
		}
		
		Log.d(TAG, "" + nome);
		
		c_nome.setText(nome);
		c_categ.setText(categ);
		c_id.setText(id);
		
		// The URL is built from id, so id "42" loads Server.HOST + "/films/42/locandina_big.jpg".
		// RESULT caches the center-cropped result on disk.
		Glide.with(getActivity())
		.load(Server.HOST + "/films/"+id
				+"/locandina_big.jpg")
		.diskCacheStrategy(DiskCacheStrategy.RESULT)
		.centerCrop()
		.into(cover);

		rootView.findViewById(R.id.nome).requestLayout();
		rootView.findViewById(R.id.categ).requestLayout();
		rootView.findViewById(R.id.foto).requestLayout();
		
		return rootView;
	}
}
