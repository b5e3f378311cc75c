/*
 * Shows the film list of the selected affiliate, read from the host Scheda_Convenzionato activity,
 * in a ListView backed by ConvListAdapter_Films. If the affiliate, its film list, or that list's
 * contents are missing, the same "no films" message is made visible instead.
 */
package it.torvirel.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import it.torvirel.app.adapter.ConvListAdapter_Films;

public class Scheda_Convenzionato_Fragment_Films extends Fragment {

    View rootView;
    String TAG = "Scheda_Convenzionato_Fragment_Films";
    Object_Convenzionato conv = new Object_Convenzionato();
    ListView film_list_view;

    ConvListAdapter_Films listAdapter;

    public Scheda_Convenzionato_Fragment_Films() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");
        // Paired with setHasOptionsMenu in onCreate, this makes the host rebuild its options menu
        // so the fragment's menu contribution appears.
        getActivity().supportInvalidateOptionsMenu();
        conv = ((Scheda_Convenzionato) getActivity()).conv;

        rootView = inflater.inflate(R.layout.fragment_scheda_convenzionato_films, container, false);


        // The affiliate being null, a null film list and an empty film list all lead to the same
        // visible "nodata" message.
        if (conv != null) {
            if (conv.getFilms() != null) {
                if (conv.getFilms().size() > 0) {
                    set_graphic();
                } else {
                    TextView txt = rootView.findViewById(R.id.nodata);
                    txt.setText("Nessun film presente");
                    txt.setVisibility(View.VISIBLE);
                }
            } else {
                TextView txt = rootView.findViewById(R.id.nodata);
                txt.setText("Nessun film presente");
                txt.setVisibility(View.VISIBLE);
            }
        } else {
            TextView txt = rootView.findViewById(R.id.nodata);
            txt.setText("Nessun film presente");
            txt.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * Needs rootView already inflated and conv holding a non-null, non-empty film list, which is
     * guaranteed only by the check in onCreateView.
     */
    public void set_graphic() {

        /* LISTVIEW */

        film_list_view = rootView.findViewById(R.id.film_list);
        listAdapter = new ConvListAdapter_Films((AppCompatActivity) getActivity(), conv.getFilms());
        film_list_view.setAdapter(listAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }


}
