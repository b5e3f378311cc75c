/*
 * Shows one page of the home carousel. The fragment reads the name, address, logo and cover fields
 * that were set on it before it is shown, and fills the layout's text views with them. It starts
 * an image download only for a URL that is not empty. The whole page then opens the company screen
 * for its id, passing along the province name and id lists held by the hosting Menu_Activity.
 */
package it.torvirel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A page of the home carousel of new companies (Menu_Fragment.MyPagerAdapter sets the fields):
 * cover, logo, name and address; a tap opens the company page.
 */
public class NewConvsFragment extends Fragment {

	String nome, ids, logo, imgbig, via, citta;
	int pos;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_new_convs, container, false);
		((TextView) rootView.findViewById(R.id.nome)).setText(nome);
		((TextView) rootView.findViewById(R.id.via)).setText(via);
		((TextView) rootView.findViewById(R.id.citta)).setText(citta);
		// A null or empty URL leaves the image view as the layout defines it, and no download is
		// started.
		if (logo != null && !logo.equals(""))
			((SmartImageView) rootView.findViewById(R.id.logo)).setImageUrl(logo);
		if (imgbig != null && !imgbig.equals(""))
			((SmartImageView) rootView.findViewById(R.id.imgbig)).setImageUrl(imgbig);

		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "-1" marks a page without a downloaded company.
				if (ids != null && !ids.equals("-1")) {
					Intent intent = new Intent(getActivity(), Scheda_Convenzionato.class);
					intent.putExtra("id", ids);
					// Both casts assume the host is Menu_Activity, so any other host throws
					// ClassCastException on the tap.
					intent.putStringArrayListExtra("nomi_provincie", ((Menu_Activity) getActivity()).nomi_provincie);
					intent.putStringArrayListExtra("id_provincie", ((Menu_Activity) getActivity()).id_provincie);
					startActivity(intent);
				}
			}
		});
		return rootView;
	}
}
