/*
 * Builds the company search URL from a filter screen with province and city pickers, five discount
 * buttons, five rating buttons, a disabled distance field and a checkbox list of search flags.
 * onCreateView takes the current URL from Menu_Activity and restores button states from its query
 * through getFromUrl and parseUrlValue. It then reloads the province and city selection from
 * stored preferences. Every user change sets modify, and the save menu item runs get_filters,
 * which starts from the bare endpoint or extends the activity's URL, stores province and city
 * preferences and appends each chosen parameter once. The result and the selections are written
 * back onto Menu_Activity, and flag state lives in the activity's flags0 list, shared by the list
 * adapter, onResume and get_filters.
 */
package it.torvirel.app;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.torvirel.app.model.Search_Flag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class Filtri_Standard extends Fragment {
    View v;
    /**
     * Version tag sent as app_v; it stays empty when no version could be found, and then no app_v
     * is appended.
     */
    String nameversion="";
    TextView azzera;

    /**
     * Each array holds five buttons in ascending order: index i stands for a discount of (i+1)*10
     * and a rating of i+1, the same mapping used in getFromUrl and get_filters.
     */
    Button provincia, citta, sconto[]=new Button[5], giudizio[]=new Button[5];
    EditText distanza;

    /**
     * -1 means no filter for each of these; get_filters fills sconto_m and giudizio_m from the
     * selected button and metri from the distance text.
     */
    int sconto_m=-1, giudizio_m=-1, metri=-1;
    String nome_selected, id_cat_selected, id_sub_cat_selected;
    /**
     * The default labels double as the "no choice" markers: the pickers and the city button
     * compare against these literal texts, so they must stay identical everywhere.
     */
    String cat_selected="Scegli una categoria", sub_cat_selected="Scegli una sotto categoria";
    String prov_selected="Tutte le provincie", cit_selected="Tutti i comuni";
    /**
     * Empty ids mean no province or city; get_filters only appends provincia or comuni when the id
     * is non-empty.
     */
    String id_prov_selected="", id_cit_selected="";

    /**
     * Working copy of the search URL; get_filters builds into it and then copies it onto the
     * activity.
     */
    String URL_RICERCA="";

    ListView altroLay;
    TextView altroLayText;

    /**
     * Resets the selection to the defaults and points URL_RICERCA at the bare get_companies
     * endpoint; onCreateView later replaces it with the activity's URL.
     */
    public Filtri_Standard() {
        nome_selected=""; id_cat_selected=""; id_sub_cat_selected="";
        cat_selected="Scegli una categoria"; sub_cat_selected="Scegli una sotto categoria";
        prov_selected="Tutte le provincie"; cit_selected="Tutti i comuni";
        id_prov_selected=""; id_cit_selected="";
        URL_RICERCA=Server.HOST + "/smartApp/json/get_companies.php";
    }

    /**
     * Value of the categorie parameter taken from the activity URL in onCreateView; get_filters
     * reuses it when it rebuilds the URL from the bare endpoint.
     */
    String CATEGS="";
    /**
     * Restores widgets from a query string, so it must run after the views are bound. Provinces
     * are looked up by id in the activity's parallel lists id_provincie and nomi_provincie, which
     * share indexes. sub_city_rows.get(i) holds the rows of province i, with the id in column 0
     * and the name in column 1. An id with no match leaves the default label and an empty id.
     */
    void getFromUrl(String url){
        Log.d("getFromUrl", "START");
        if(url!=null && url.contains("provincia")) {
            prov_selected="Tutte le provincie"; cit_selected="Tutti i comuni";
            id_prov_selected=""; id_cit_selected="";
            if (!parseUrlValue(url,"provincia").equals("")) {
                for (int i=0; i<((Menu_Activity)getActivity()).id_provincie.size(); i++) {
                    if(((Menu_Activity)getActivity()).id_provincie.get(i).equals(parseUrlValue(url, "provincia"))) {
                        prov_selected=((Menu_Activity)getActivity()).nomi_provincie.get(i);
                        id_prov_selected=((Menu_Activity)getActivity()).id_provincie.get(i);
                        provincia.setText(prov_selected);
                        break;
                    }
                }
            } else {
                provincia.setText(prov_selected);
                citta.setText(cit_selected);
            }
            // The city lookup only searches the province just resolved, so a comuni id is ignored
            // when provincia is empty or unknown.
            if (url.contains("comuni")) {
                if (!parseUrlValue(url,"comuni").equals("")) {
                    for(int i=0; i<((Menu_Activity)getActivity()).id_provincie.size(); i++) { // PER LE PROVINCIE/REGIONE
                        if(id_prov_selected!=null && ((Menu_Activity)getActivity()).id_provincie.get(i).equals(id_prov_selected)) { // SE È LA PROVINCIA SELEZIONATA
                            for (int j=0; j<((Menu_Activity)getActivity()).sub_city_rows.get(i).size(); j++) { // PER LE CITTA/FRAZIONI
                                if(((Menu_Activity)getActivity()).sub_city_rows.get(i).get(j).get(0).equals(parseUrlValue(url, "comuni"))) { // SE LA CITTÁ EsiSTE tra gli ID della provincia/regione
                                    cit_selected=((Menu_Activity)getActivity()).sub_city_rows.get(i).get(j).get(1);
                                    id_cit_selected=((Menu_Activity)getActivity()).sub_city_rows.get(i).get(j).get(0);
                                    citta.setText(cit_selected);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    citta.setText(cit_selected);
                }
            }
        } else {
            prov_selected="Tutte le provincie"; cit_selected="Tutti i comuni";
            id_prov_selected=""; id_cit_selected="";
            provincia.setText("Tutte le provincie");
            citta.setText(cit_selected);
        }

        // The value goes both into the field and into the activity's metri; a non-numeric value
        // makes Integer.parseInt throw, and nothing in this method catches it.
        if(url!=null && url.contains("metri")) {
            distanza.setText(parseUrlValue(url,"metri"));
            ((Menu_Activity)getActivity()).metri=Integer.parseInt(parseUrlValue(url,"metri"));
        }
        // Discount values 10 to 50 select buttons 0 to 4; any other value leaves the discount
        // buttons as they are.
        if(url!=null && url.contains("sconto")) {
            if (parseUrlValue(url, "sconto").equals("10")) { sconto[0].setSelected(true); }
            else if(parseUrlValue(url, "sconto").equals("20")) { sconto[1].setSelected(true); }
            else if(parseUrlValue(url, "sconto").equals("30")) { sconto[2].setSelected(true); }
            else if(parseUrlValue(url, "sconto").equals("40")) { sconto[3].setSelected(true); }
            else if(parseUrlValue(url, "sconto").equals("50")) { sconto[4].setSelected(true); }
        }
        // Same mapping for ratings: values 1 to 5 select buttons 0 to 4.
        if(url!=null && url.contains("giudizio")) {
            if (parseUrlValue(url, "giudizio").equals("1")) { giudizio[0].setSelected(true); }
            else if(parseUrlValue(url, "giudizio").equals("2")) { giudizio[1].setSelected(true); }
            else if(parseUrlValue(url, "giudizio").equals("3")) { giudizio[2].setSelected(true); }
            else if(parseUrlValue(url, "giudizio").equals("4")) { giudizio[3].setSelected(true); }
            else if(parseUrlValue(url, "giudizio").equals("5")) { giudizio[4].setSelected(true); }
        }
        Log.d("getFromUrl", "END");
    }
    /**
     * Returns the text between the first '=' after the first occurrence of to_parse and the next
     * '&', or the end. For '...php?provincia=12&comuni=34' and 'provincia' it returns '12'. The
     * key is matched as plain text anywhere in url. When it is absent (start -1), at index 0, or
     * followed by no '=', value_start stays 0 and the whole url is returned.
     */
    String parseUrlValue(String url, String to_parse){
        int start=url.indexOf(to_parse), end=url.length();
        int value_start=0;
        if(start!=0 && start!=-1) {
            for(int i=start; i<url.length(); i++) {
                if(value_start==0 && url.charAt(i)=='=') { value_start=i+1; }
                else if(value_start!=0 && url.charAt(i)=='&') { end=i; break; }
            }
        }
        return url.substring(value_start,end);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Filtri_Risto", "onResume");
        // Re-derives each flag from the activity URL: Val becomes 1 when the URL contains the
        // flag's var text and -1 otherwise, by substring match on the whole URL, and the list is
        // then redrawn so the checkboxes match.
        if(((Menu_Activity)getActivity()).URL_RICERCA!=null && ((Menu_Activity)getActivity()).flags0!=null) {
            for(int i=0; i<((Menu_Activity)getActivity()).flags0.size(); i++) {
                if(!((Menu_Activity)getActivity()).URL_RICERCA.contains(((Menu_Activity)getActivity()).flags0.get(i).getVar())) {
                    ((Menu_Activity)getActivity()).flags0.get(i).setVal(-1);
                } else {
                    ((Menu_Activity)getActivity()).flags0.get(i).setVal(1);
                }
            }
        }
        ((ArrayAdapter)altroLay.getAdapter()).notifyDataSetChanged();

    }
    @Override
    public void onPause() { super.onPause(); }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Save action: get_filters reads modify, which is cleared only after the URL has been
            // built; any exception skips the rest and shows a toast.
            case R.id.save:
                try {
                    ((Menu_Activity)getActivity()).FROM_FILTERS = 1;
                    Log.d("before_get_filters", "" + URL_RICERCA);
                    get_filters(modify);
                    Log.d("after_get_filters", "" + URL_RICERCA);
                    modify=false;

                } catch(Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Impossibile applicare i filtri", Toast.LENGTH_SHORT).show();
                }
                return true;

            default: break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Set true by every user change on this screen (reset, province pick, city button, discount,
     * rating, flag checkbox); when true, get_filters starts the URL from the bare endpoint instead
     * of extending the activity's URL.
     */
    boolean modify=false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_filtri_normal, null);

        // The activity URL is read at creation and must be non-null, since contains is called on
        // it right away.
        URL_RICERCA = ((Menu_Activity)getActivity()).URL_RICERCA;
        Log.d("URL_RICERCA_oncreate", ""+URL_RICERCA);

        if(URL_RICERCA.contains("categorie=")) {
            // 10 is the length of 'categorie=', so start points at the value;
            // '...?categorie=5&sconto=20' gives CATEGS '5'. A missing '&' after start makes
            // indexOf return -1, which is replaced by the string length.
            int start=URL_RICERCA.indexOf("categorie=")+10, end;
            if(URL_RICERCA.contains("&")) { end = URL_RICERCA.indexOf("&", start); }
            else { end=URL_RICERCA.length(); }
            if(end==-1) { end=URL_RICERCA.length(); }
            CATEGS = URL_RICERCA.substring(start, end);
        }
        Log.d("categs", "" + CATEGS);

        provincia=(Button)v.findViewById(R.id.provincia); citta=(Button)v.findViewById(R.id.citta);
        distanza = (EditText) v.findViewById(R.id.distanza);
        azzera = (TextView)v.findViewById(R.id.reset);
        altroLayText = (TextView)v.findViewById(R.id.textView2);

        altroLay = (ListView) v.findViewById(R.id.altro_layout); // checkbox

        sconto[0] = (Button) v.findViewById(R.id.s_10); sconto[1] = (Button) v.findViewById(R.id.s_20);
        sconto[2] = (Button) v.findViewById(R.id.s_30); sconto[3] = (Button) v.findViewById(R.id.s_40);
        sconto[4] = (Button) v.findViewById(R.id.s_50);

        giudizio[0] = (Button) v.findViewById(R.id.g_1);  giudizio[1] = (Button) v.findViewById(R.id.g_2);
        giudizio[2] = (Button) v.findViewById(R.id.g_3);  giudizio[3] = (Button) v.findViewById(R.id.g_4);
        giudizio[4] = (Button) v.findViewById(R.id.g_5);

        // Order matters: getFromUrl sets the button labels from the URL first, then the fields
        // below are overwritten from the activity and the stored preferences. get_filters
        // therefore works with the stored province and city even when the labels came from the
        // URL.
        getFromUrl(URL_RICERCA);
        nome_selected = ((Menu_Activity)getActivity()).nome_selected;
        id_cat_selected = ((Menu_Activity)getActivity()).id_cat_selected;
        id_sub_cat_selected = ((Menu_Activity)getActivity()).id_sub_cat_selected;
        id_cit_selected = Menu_Activity.getPref("cit_id", getActivity().getApplicationContext());
        cit_selected = Menu_Activity.getPref("cit_name", getActivity().getApplicationContext());
        id_prov_selected = Menu_Activity.getPref("prov_id", getActivity().getApplicationContext());
        prov_selected = Menu_Activity.getPref("prov_name", getActivity().getApplicationContext());
        Log.d("nome_selected", ""+nome_selected);
        Log.d("id_cat_selected", ""+id_cat_selected);
        Log.d("id_sub_cat_selected", ""+id_sub_cat_selected);
        Log.d("id_cit_selected", ""+id_cit_selected);
        Log.d("name_cit_selected", ""+cit_selected);
        Log.d("id_prov_selected", ""+id_prov_selected);
        Log.d("name_prov_selected", ""+prov_selected);

        // The version tag is cached in the activity's APP_V; only when that is empty is it read
        // from PackageManager and prefixed with 'a_'. If the package lookup fails, nameversion
        // stays empty and that empty value is cached.
        if(getActivity()!=null && getActivity().getPackageManager()!=null) {
            if (((Menu_Activity) getActivity()).APP_V != null && !((Menu_Activity) getActivity()).APP_V.equals("")) {
                nameversion = ((Menu_Activity) getActivity()).APP_V;
            } else {
                PackageManager manager = getActivity().getPackageManager();
                PackageInfo info = null;

                try { info = manager.getPackageInfo(getActivity().getPackageName(), 0); }
                catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
                if (info != null) {
                    nameversion = info.versionName;
                    nameversion = "a_" + nameversion;
                }
                ((Menu_Activity) getActivity()).APP_V = nameversion;
            }
        }

        // Needs altroLay bound and the activity's flags0 available, since the adapter is built
        // over that list.
        set_graphic();

        // The field stays disabled; text restored by getFromUrl matches the activity's metri, and
        // get_filters only takes a distance text that differs from it.
        distanza.setHint("DATI GPS MANCANTI");
        distanza.setEnabled(false);


        // Reset clears every selection, including the activity's altro_check boxes and all flags0
        // values, and sets modify so the next save rebuilds the URL from the bare endpoint.
        azzera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modify=true;
                prov_selected="Tutte le provincie"; cit_selected="Tutti i comuni";
                id_prov_selected=""; id_cit_selected="";

                sconto_m=-1; giudizio_m=-1; metri=-1;
                distanza.setText("");
                provincia.setText("Tutte le provincie");
                citta.setText("Tutti i comuni");

                for(int i=0; i<sconto.length; i++) { sconto[i].setSelected(false); }
                for(int i=0; i<giudizio.length; i++) { giudizio[i].setSelected(false); }
                for(int i=0; i<((Menu_Activity)getActivity()).altro_check.size(); i++) {
                    ((Menu_Activity)getActivity()).altro_check.get(i).setChecked(false);
                }
                for(int i=0; i<((Menu_Activity)getActivity()).flags0.size(); i++) {
                    ((Menu_Activity)getActivity()).flags0.get(i).setVal(-1);
                }
                ((ArrayAdapter)altroLay.getAdapter()).notifyDataSetChanged();

            }
        });
        // Province picker: names are sorted case-insensitively, and the i == -1 pass puts 'Tutte
        // le provincie' first.
        provincia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setIcon(R.drawable.ic_launcher);
                builderSingle.setTitle("Scegli la provincia:");
                final  ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
                // INTERNO
                Vector<String> prov= new Vector<>();
                for(int i=0; i<((Menu_Activity)getActivity()).nomi_provincie.size(); i++) { prov.add(((Menu_Activity)getActivity()).nomi_provincie.get(i)); }
                Collections.sort(prov, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return lhs.compareToIgnoreCase(rhs);
                    }
                });
                for(int i=-1; i<prov.size(); i++) {
                    if(i==-1) { arrayAdapter.add("Tutte le provincie"); }
                    else { arrayAdapter.add( prov.elementAt(i) ); }
                }
                // FINE
                builderSingle.setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The choice is mapped back to an id by name in the unsorted nomi_provincie list,
                // taking the first equal name. Picking any province clears the city, because the
                // city list depends on the province.
                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        modify=true;
                        if (!arrayAdapter.getItem(which).equals("Tutte le provincie")) {
                            for (int i = 0; i < ((Menu_Activity) getActivity()).nomi_provincie.size(); i++) {
                                if (arrayAdapter.getItem(which).equals(((Menu_Activity) getActivity()).nomi_provincie.get(i))) {
                                    prov_selected = ((Menu_Activity) getActivity()).nomi_provincie.get(i);
                                    id_prov_selected = ((Menu_Activity) getActivity()).id_provincie.get(i);
                                    cit_selected = "Tutti i comuni";
                                    id_cit_selected = "";
                                    Log.d("Filtri_St_put_pref", "prov_name - " + ((Menu_Activity) getActivity()).nomi_provincie.get(i));
                                    Log.d("Filtri_St_put_pref", "prov_id - " + ((Menu_Activity) getActivity()).id_provincie.get(i));
                                    break;
                                }
                            }
                        } else {
                            prov_selected = "Tutte le provincie";
                            cit_selected = "Tutti i comuni";
                            id_prov_selected = "";
                            id_cit_selected = "";
                            Log.d("Filtri_St_put_pref", "prov_name - Tutte le provincie");
                            Log.d("Filtri_St_put_pref", "prov_id - ");
                            Log.d("Filtri_St_put_pref", "cit_name - Tutti i comuni");
                            Log.d("Filtri_St_put_pref", "cit_id - ");
                        }
                        provincia.setText(prov_selected);
                        citta.setText("Tutti i comuni");
                    }
                });
                builderSingle.show();
            }
        });
        // modify is set on any tap, even when no dialog opens; the dialog only opens when the
        // province label, in lower case, is not 'tutte le provincie'.
        citta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modify=true;
                if(provincia!=null && !provincia.getText().toString().toLowerCase().equals("tutte le provincie")) {
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                    builderSingle.setIcon(R.drawable.ic_launcher);
                    builderSingle.setTitle("Scegli la città:");
                    final  ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
                    // INTERNO
                    Vector<String> prov= new Vector<>();
                    Vector<String> citt= new Vector<>();
                    for(int i=0; i<((Menu_Activity)getActivity()).nomi_provincie.size(); i++) { prov.add(((Menu_Activity)getActivity()).nomi_provincie.get(i)); }
                    Collections.sort(prov, new Comparator<String>() {
                        @Override
                        public int compare(String lhs, String rhs) {
                            return lhs.compareToIgnoreCase(rhs);
                        }
                    });
                    int pos=0;
                    // City names come from column 1 of the rows of the province whose id equals
                    // id_prov_selected, and are then sorted case-insensitively.
                    for(int i=0; i<((Menu_Activity)getActivity()).id_provincie.size(); i++) { // PER LE PROVINCIE/REGIONE
                        if(id_prov_selected!=null && ((Menu_Activity)getActivity()).id_provincie.get(i).equals(id_prov_selected)) { // SE È LA PROVINCIA SELEZIONATA
                            for (int j=0; j<((Menu_Activity)getActivity()).sub_city_rows.get(i).size(); j++) { // PER LE CITTA/FRAZIONI
                                citt.add(((Menu_Activity) getActivity()).sub_city_rows.get(i).get(j).get(1));
                            }
                        }
                    }
                    Collections.sort(citt, new Comparator<String>() {
                        @Override
                        public int compare(String lhs, String rhs) {
                            return lhs.compareToIgnoreCase(rhs);
                        }
                    });
                    if(!citt.toString().equals("")) {
                        // 'Tutti i comuni' goes first; pos records the index of a city whose name
                        // equals the province label and stays 0 otherwise, and it is used for the
                        // scroll below.
                        for(int i=-1; i<citt.size(); i++) {
                            if(i==-1) { arrayAdapter.add("Tutti i comuni"); }
                            else {
                                if( citt.elementAt(i).equals(provincia.getText().toString()) ) { pos=i; }
                                arrayAdapter.addAll( citt.elementAt(i) );
                            }
                        }
                    }
                    // FINE
                    builderSingle.setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Maps the chosen name back to its id in column 0. With no break, the
                            // last match wins when names repeat, and the search uses
                            // id_prov_selected, not the province label.
                            String cit=arrayAdapter.getItem(which);

                            if(!arrayAdapter.getItem(which).equals("Tutti i comuni")) {
                                for(int i=0; i<((Menu_Activity)getActivity()).id_provincie.size(); i++) { // PER LE PROVINCIE/REGIONE
                                    if(id_prov_selected!=null && ((Menu_Activity)getActivity()).id_provincie.get(i).equals(id_prov_selected)) { // SE È LA PROVINCIA SELEZIONATA
                                        for (int j=0; j<((Menu_Activity)getActivity()).sub_city_rows.get(i).size(); j++) { // PER LE CITTA/FRAZIONI
                                            if(((Menu_Activity)getActivity()).sub_city_rows.get(i).get(j).get(1).equals(cit)) { // SE LA CITTÁ EsiSTE tra i nomi della provincia/regione
                                                cit_selected= ((Menu_Activity)getActivity()).sub_city_rows.get(i).get(j).get(1);
                                                id_cit_selected= ((Menu_Activity)getActivity()).sub_city_rows.get(i).get(j).get(0);
                                                Log.d("Filtri_St_put_pref", "cit_name - " + ((Menu_Activity)getActivity()).sub_city_rows.get(i).get(j).get(1));
                                                Log.d("Filtri_St_put_pref", "cit_id - " + ((Menu_Activity)getActivity()).sub_city_rows.get(i).get(j).get(0));
                                            }
                                        }
                                    }
                                }
                            } else {
                                cit_selected = "Tutti i comuni";
                                id_cit_selected = "";
                                Log.d("Filtri_St_put_pref", "prov_name - Tutti i comuni");
                                Log.d("Filtri_St_put_pref", "prov_id - ");
                            }
                            citta.setText(cit_selected);
                        }
                    });
                    AlertDialog dialog = builderSingle.create();
                    Log.d("POS PROV", "" + pos);
                    dialog.getListView().smoothScrollToPosition(pos);
                    dialog.show();
                }
            }
        });
        // Single-choice toggle: app_sel keeps the state from before all five are cleared. Tapping
        // the selected button leaves none selected, tapping another selects only that one, so at
        // most one discount is selected.
        for(int i=0; i<sconto.length; i++) { // ALTERNA LA SELEZIONE DEL BOTTONE
            sconto[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    modify=true;
                    boolean app_sel=v.isSelected();
                    for(int i=0; i<sconto.length; i++) { sconto[i].setSelected(false); }
                    if(v.isSelected() || app_sel) { v.setSelected(false); }
                    else { v.setSelected(true); }
                }
            });
        }
        // Same single-choice toggle for the rating buttons.
        for(int i=0; i<giudizio.length; i++) { // ALTERNA LA SELEZIONE DEL BOTTONE
            giudizio[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    modify=true;
                    boolean app_sel=v.isSelected();
                    for(int i=0; i<giudizio.length; i++) { giudizio[i].setSelected(false); }
                    if(v.isSelected() || app_sel) { v.setSelected(false); }
                    else { v.setSelected(true); }
                }
            });
        }

        // Makes the fragment take part in the options menu, which is how onOptionsItemSelected
        // receives the save item.
        setHasOptionsMenu(true);
        return v;
    }

    /**
     * With data_mod true it starts from the bare endpoint, plus categorie=CATEGS when known.
     * Otherwise it extends the activity's current URL, and each parameter below is appended only
     * when its name is not already present, so existing values are kept. If reading the activity's
     * URL throws, the bare endpoint is used.
     */
    private void get_filters(boolean data_mod) {

        if(data_mod==true) {
            if(!CATEGS.equals("")) {
                URL_RICERCA=Server.HOST + "/smartApp/json/get_companies.php?categorie="+CATEGS;
            } else {
                URL_RICERCA=Server.HOST + "/smartApp/json/get_companies.php";
            }
        } else {
            Log.d("get_filters_url", "" + URL_RICERCA);
            try {
                Log.d("URL_RICERCA", "set_get_companies_default");
                URL_RICERCA=((Menu_Activity)getActivity()).URL_RICERCA;
            } catch(Exception e) {
                e.printStackTrace();
                if(!CATEGS.equals("")) {
                    URL_RICERCA=Server.HOST + "/smartApp/json/get_companies.php?categorie="+CATEGS;
                } else {
                    URL_RICERCA=Server.HOST + "/smartApp/json/get_companies.php";
                }
            }
        }

        // metri is re-read on each save: -1 unless the distance text is non-empty and differs from
        // the activity's metri; a non-numeric text lands in the catch and also gives -1.
        metri=-1;

        // Province and city are stored as preferences before the URL is built, so onCreateView
        // restores them next time; each pair has its own catch, so one failure does not skip the
        // other.
        try {
            Log.d("putPref(prov_name", "prov: "+prov_selected);
            Log.d("putPref(prov_id", "id prov: "+id_prov_selected);
            Menu_Activity.putPref("prov_name", prov_selected, getActivity().getApplicationContext());
            Menu_Activity.putPref("prov_id", id_prov_selected, getActivity().getApplicationContext());
        } catch(Exception e) {
            Log.e("ERR SET_FILT, prov", ""+e);
        }
        try {
            Log.d("putPref(cit_name", "cit: "+cit_selected);
            Log.d("putPref(cit_id", "id cit: "+id_cit_selected);
            Menu_Activity.putPref("cit_name", cit_selected, getActivity().getApplicationContext());
            Menu_Activity.putPref("cit_id", id_cit_selected, getActivity().getApplicationContext());
        } catch(Exception e) {
            Log.e("ERR SET_FILT, città", ""+e);
        }

        try {
            String set_dist = ((EditText) v.findViewById(R.id.distanza)).getText().toString();
            if (!set_dist.equals("") && !set_dist.equals(String.valueOf(((Menu_Activity) getActivity()).metri))) {
                metri = Integer.parseInt(set_dist); // SE è UNA NUOVA DISTANZA LA IMPOSTA
            }
        } catch(Exception e) {
            Log.e("ERR GET_FILT, dist", ""+e);
            metri=-1;
        }
        // The buttons are looked up again from v; the first selected one gives its value from
        // v_sconto, and none selected gives -1.
        try {
            Button[] sconto=new Button[5]; sconto[0] = (Button) v.findViewById(R.id.s_10);
            sconto[1] = (Button) v.findViewById(R.id.s_20); sconto[2] = (Button) v.findViewById(R.id.s_30);
            sconto[3] = (Button) v.findViewById(R.id.s_40); sconto[4] = (Button) v.findViewById(R.id.s_50);
            int[] v_sconto = {10,20,30,40,50};
            for(int i=0; i<5; i++) {
                if(sconto[i].isSelected()) { sconto_m=v_sconto[i]; break; }
                else { sconto_m=-1; }
            }
        } catch(Exception e) { Log.e("ERR GET_FILT, sconto_m", ""+e); }
        // Same lookup for ratings through v_giudizio.
        try {
            Button[] giudizio=new Button[5]; giudizio[0] = (Button) v.findViewById(R.id.g_1);
            giudizio[1] = (Button) v.findViewById(R.id.g_2); giudizio[2] = (Button) v.findViewById(R.id.g_3);
            giudizio[3] = (Button) v.findViewById(R.id.g_4); giudizio[4] = (Button) v.findViewById(R.id.g_5);
            int[] v_giudizio = {1,2,3,4,5};
            for(int i=0; i<5; i++) {
                if(giudizio[i].isSelected()) { giudizio_m=v_giudizio[i]; break; }
                else { giudizio_m=-1; }
            }
        } catch(Exception e) { Log.e("ERR GET_FILT, giudiz_m", ""+e); }

        // Each parameter uses '?' only when the URL equals the bare endpoint, '&' otherwise. With
        // modify true, no CATEGS, province id 12 and the 20% button, the URL goes base, then
        // '?provincia=12', then '&sconto=20'.
        if (nome_selected!=null && !nome_selected.equals("") && !URL_RICERCA.contains("nome")) {
            String prefix;
            if(URL_RICERCA.equals(Server.HOST + "/smartApp/json/get_companies.php")) { prefix="?"; } else { prefix="&"; }
            URL_RICERCA += prefix+"nome=" + nome_selected;
        }
        // categorie is appended only when a sub-category id and a CATEGS value are both present.
        if (id_sub_cat_selected!=null && !id_sub_cat_selected.equals("") && !URL_RICERCA.contains("categorie") && !CATEGS.equals("")) {
            String prefix;
            if(URL_RICERCA.equals(Server.HOST + "/smartApp/json/get_companies.php")) { prefix="?"; } else { prefix="&"; }
            URL_RICERCA += prefix+"categorie=" + CATEGS;
        }
        // Province and city are sent only when no distance was taken (metri < 1).
        if (id_prov_selected!=null && !id_prov_selected.equals("") && !URL_RICERCA.contains("provincia") && metri<1) {
            String prefix;
            if(URL_RICERCA.equals(Server.HOST + "/smartApp/json/get_companies.php")) { prefix="?"; } else { prefix="&"; }
            URL_RICERCA += prefix+"provincia=" + id_prov_selected;
        }
        if (id_cit_selected!=null && !id_cit_selected.equals("") && !URL_RICERCA.contains("comuni") && metri<1) {
            String prefix;
            if(URL_RICERCA.equals(Server.HOST + "/smartApp/json/get_companies.php")) { prefix="?"; } else { prefix="&"; }
            URL_RICERCA += prefix+"comuni=" + id_cit_selected;
        }
        if (sconto_m!=-1 && !URL_RICERCA.contains("sconto")) {
            String prefix;
            if(URL_RICERCA.equals(Server.HOST + "/smartApp/json/get_companies.php")) { prefix="?"; } else { prefix="&"; }
            URL_RICERCA += prefix+"sconto=" + sconto_m;
        }
        if (giudizio_m!=-1 && !URL_RICERCA.contains("giudizio")) {
            String prefix;
            if(URL_RICERCA.equals(Server.HOST + "/smartApp/json/get_companies.php")) { prefix="?"; } else { prefix="&"; }
            URL_RICERCA += prefix+"giudizio=" + giudizio_m;
        }

        // Checked flags (Val 1) are appended as var=1; here the separator depends on whether a '?'
        // is already present.
        for(int i=0; i<((Menu_Activity)getActivity()).flags0.size(); i++) {
            if(((Menu_Activity)getActivity()).flags0.get(i).getVal()==1 && !URL_RICERCA.contains(((Menu_Activity)getActivity()).flags0.get(i).getVar())) {
                if(!URL_RICERCA.contains("?")) { URL_RICERCA += "?" + ((Menu_Activity)getActivity()).flags0.get(i).getVar() + "=1"; }
                else { URL_RICERCA += "&" + ((Menu_Activity)getActivity()).flags0.get(i).getVar() + "=1"; }
            }
        }

        // SET_FILTER is 1 when a location, discount or rating parameter is in the URL or a
        // distance was taken; name, category and flags alone leave it 0.
        if(URL_RICERCA.contains("provincia") || URL_RICERCA.contains("comuni") || URL_RICERCA.contains("sconto") || URL_RICERCA.contains("giudizio") || metri!=-1) {
            ((Menu_Activity)getActivity()).SET_FILTER=1;
        } else {
            ((Menu_Activity)getActivity()).SET_FILTER=0;
        }

        // Appended after all the other parameters, app_v never affects their separator choice; it
        // is skipped when nameversion is empty or 'null'.
        if(!nameversion.equals("") && !nameversion.equals("null")) {
            if(!URL_RICERCA.contains("app_v")) {
                if (!URL_RICERCA.contains("?")) { URL_RICERCA += "?app_v=" + nameversion; }
                else { URL_RICERCA += "&app_v=" + nameversion; }
            }
        }

        // Below, the URL and every selection are copied onto the activity before displayView(21)
        // is called; onCreateView and onResume read these activity fields next time.
        Log.d("TEST_luogo", ""+Menu_Activity.getPref("prov_name", getActivity().getApplicationContext()));
        Log.d("TEST_luogo", ""+Menu_Activity.getPref("cit_name", getActivity().getApplicationContext()));

        ((Menu_Activity)getActivity()).URL_RICERCA=URL_RICERCA;

        ((Menu_Activity)getActivity()).TIPO=0;
        ((Menu_Activity)getActivity()).CATEGORIA=sub_cat_selected;
        ((Menu_Activity)getActivity()).nome_selected=nome_selected;
        ((Menu_Activity)getActivity()).id_cat_selected=id_cat_selected;
        ((Menu_Activity)getActivity()).cat_selected=cat_selected;
        ((Menu_Activity)getActivity()).id_sub_cat_selected=id_sub_cat_selected;
        ((Menu_Activity)getActivity()).sub_cat_selected=sub_cat_selected;
        ((Menu_Activity)getActivity()).sconto_m=sconto_m;
        ((Menu_Activity)getActivity()).giudizio_m=giudizio_m;
        ((Menu_Activity)getActivity()).metri=metri;

        ((Menu_Activity)getActivity()).displayView(21);
    }

    /**
     * Binds the flag list to the activity's flags0 through Custom_List_Flags, sizes the list with
     * Utils.setListViewHeightBasedOnChildren and hides the caption when there are no flags.
     */
    private void set_graphic() {
        ArrayAdapter adapter;

        adapter = new Custom_List_Flags((AppCompatActivity) getActivity(), ((Menu_Activity)getActivity()).flags0, 0);
        altroLay.setAdapter(adapter);
        Utils.setListViewHeightBasedOnChildren(altroLay);

        if(altroLay.getAdapter().getCount()==0) { altroLayText.setVisibility(View.GONE); }

        Log.d("SET_GRAPHIC", "IN");
    }
    /**
     * Adapter over the shared flags0 list: each row mirrors one Search_Flag, and toggling its
     * checkbox writes Val straight into that object, which get_filters and onResume read.
     */
    public class Custom_List_Flags extends ArrayAdapter<Search_Flag> {
        private final ArrayList<Search_Flag> flags;
        private final AppCompatActivity context;
        CheckBox check;
        TextView text;

        public Custom_List_Flags(AppCompatActivity context, ArrayList<Search_Flag> flags, int TIP) {
            super(context, R.layout.risultati_list_item, flags);
            this.context = context;
            this.flags = flags;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on every call instead of reusing the recycled view, so each
            // row gets its own checkbox and listener.
            final View rowView = inflater.inflate(R.layout.row_filter_flag, null, true);

            check = (CheckBox) rowView.findViewById(R.id.check);
            text = (TextView) rowView.findViewById(R.id.text);
            Log.d("TEST getVar()", flags.get(position).getVar()+"");
            Log.d("TEST getVal()", flags.get(position).getVal()+"");

            // The checked state is set before the listener is attached, so restoring it neither
            // sets modify nor changes the flag.
            if(flags.get(position).getVal()==1) { check.setChecked(true); }
            else { check.setChecked(false);}

            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    modify=true;
                    // Val 1 means the flag is added to the URL, -1 means it is left out.
                    if (isChecked) { flags.get(position).setVal(1); }
                    else { flags.get(position).setVal(-1); }
                }
            });
            text.setText(flags.get(position).getTitle());

            return rowView;
        }
    }

}
