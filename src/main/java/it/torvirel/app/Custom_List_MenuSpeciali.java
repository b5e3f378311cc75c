/*
 * Adapts seven parallel lists into list rows, one per position, with each row showing a logo
 * loaded by Glide, a hidden id, a name, a badge whose visibility is toggled, a city, a period and
 * a price. The row count comes from the nome list passed to the superclass, so every other list is
 * read at the same position v and must line up with it. getView inflates a fresh row on each call
 * and fills it from the entries at v, falling back to a default name, blank text or a hidden badge
 * when an entry is missing.
 */
package it.torvirel.app;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

public class Custom_List_MenuSpeciali extends ArrayAdapter<String> {
    private final ArrayList<String> logo;
    private final ArrayList<String> nome;
    private final ArrayList<String> ids;
    private final ArrayList<Integer> eccellenza;
    private final ArrayList<String> citta;
    private final ArrayList<String> periodo;
    private final ArrayList<String> extra;
    private final AppCompatActivity context;
    /**
     * These hold the views of the row most recently built by getView; they are reassigned on each
     * call, so they refer only to that last row.
     */
    SmartImageView immagine;
    TextView c_nome, c_citta, c_periodo, c_extra, c_id;
    RelativeLayout c_eccellenza;

    /**
     * Keeps references to the caller's lists rather than copies, so later changes to those lists
     * appear when rows are next built.
     */
    public Custom_List_MenuSpeciali(AppCompatActivity context, ArrayList<String> logo, ArrayList<String> ids, ArrayList<String> nome, ArrayList<Integer> eccellenza, ArrayList<String> citta, ArrayList<String> periodo, ArrayList<String> extra, String URL){
        super(context, R.layout.risultati_list_item, nome);
        this.context = context;
        this.logo = logo;
        this.nome = nome;
        this.ids = ids;
        this.eccellenza = eccellenza;
        this.citta = citta;
        this.periodo = periodo;
        this.extra = extra;
    }

    @Override
    public View getView(int v, View view, ViewGroup parent){
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.risultati_menu_list_item, null, true);
        immagine = (SmartImageView) rowView.findViewById(R.id.logo);
        c_id = (TextView) rowView.findViewById(R.id.id_hidden);
        c_eccellenza = (RelativeLayout) rowView.findViewById(R.id.ecc_lay);
        c_nome = (TextView) rowView.findViewById(R.id.nome);
        c_citta = (TextView) rowView.findViewById(R.id.citta);
        c_periodo = (TextView) rowView.findViewById(R.id.periodo);
        c_extra = (TextView) rowView.findViewById(R.id.extra);


        String url = logo.get(v);
        // The Glide load is skipped when the URL is null, empty, the text null in any case, or
        // ends in /null or /Null, which leaves the layout's own image in place.
        if(url != null && !url.equals("") && !url.toLowerCase().equals("null") && !url.endsWith("/null") && !url.endsWith("/Null")) {
            Glide.with(context)
                    .load(url)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(immagine);
        }

        // ids is read without a size check, so it needs an entry at every position that nome
        // covers.
        c_id.setText(ids.get(v));

        if(nome != null && nome.size() > 0 && nome.size() > v && nome.get(v) != null && !nome.get(v).equals("")){
            c_nome.setText(nome.get(v));
        }
        else {
            c_nome.setText("Nome Convenzionato");
        }

        // The badge shows only when the entry equals 1; a 0, any other number, null or a list too
        // short for v hides it with GONE, which also frees its space.
        if(eccellenza != null && eccellenza.size() > 0 && eccellenza.size() > v && eccellenza.get(v) != null && eccellenza.get(v) == 1){
            c_eccellenza.setVisibility(View.VISIBLE);
        }
        else {
            c_eccellenza.setVisibility(View.GONE);
        }

        if(citta != null && citta.size() > 0 && citta.size() > v && citta.get(v) != null && !citta.get(v).equals("") && !citta.get(v).toLowerCase().equals("null")){
            c_citta.setText(citta.get(v));
        }
        else {
            c_citta.setText("");
        }


        if(periodo != null && periodo.size() > 0 && periodo.size() > v && periodo.get(v) != null && !periodo.get(v).equals("") && !periodo.get(v).toLowerCase().equals("null")){
            c_periodo.setText(periodo.get(v));
        }
        else {
            c_periodo.setText("");
        }



        // An empty extra hides the price with INVISIBLE, which keeps its space; otherwise dots
        // become commas and a euro sign is appended, so 12.50 shows as 12,50 €.
        if(extra.get(v).equals("")){
            c_extra.setVisibility(View.INVISIBLE);
        }
        else {
            String rep = extra.get(v).replace(".", ",");
            c_extra.setText(rep + " \u20ac");
        }

        return rowView;
    }
}
