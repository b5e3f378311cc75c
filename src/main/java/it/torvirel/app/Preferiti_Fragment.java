/*
 * Shows the user's bookmarked places in a list backed by convs_pref, a list it shares with the
 * hosting Menu_Activity. On resume, if the activity holds a username and hash, the inner DownPref
 * task downloads the bookmarks as JSON, parses them into Object_Convenzionato entries, gives them
 * to the activity and rebuilds the list. Otherwise it sorts and shows the entries the activity
 * already holds. The options menu picks the sort mode (p name, r rating, d distance), which is
 * saved in SharedPreferences and applied again after each download. update_list turns the entries
 * into parallel lists for Custom_List_Convenzionati, optionally filtered by a spoken query.
 */
package it.torvirel.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Preferiti_Fragment extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the system can recreate them after
     * configuration changes or process death.
     */
    public Preferiti_Fragment() {
        HashMap<String, Object_Convenzionato> result_cache = new HashMap<String, Object_Convenzionato>();
    }

    /**
     * Holds the speech recognition matches collected in onActivityResult; the first one becomes
     * the search text and the list is emptied right after use.
     */
    protected ArrayList<String> RESULTS = new ArrayList<String>();

    /**
     * Copied from the hosting activity in onCreateView; within this class the value only feeds a
     * log line.
     */
    int metri = -1;

    /**
     * Built from Server.HOST when the fragment is constructed; DownPref appends the username and
     * hash as query parameters.
     */
    String URL_PREFERITI = Server.HOST + "/smartApp/json/get_user_bookmarks_new.php";

    /**
     * onCreateView, update_list and onPostExecute point this at the activity's list, while
     * DownPref swaps in a new list that it fills and then hands to the activity. The sort helpers
     * act on whichever list this field holds at that moment.
     */
    List<Object_Convenzionato> convs_pref = new ArrayList<Object_Convenzionato>();

    /**
     * Set while a download runs; the lifecycle callbacks dismiss it and clear the field so the
     * dialog does not outlive the screen.
     */
    ProgressDialog aDialog;

    View rootView;

    /**
     * Passed to update_list as its mode. The saved copy under orderList is read back on resume and
     * after each download, and a missing or empty saved value becomes p.
     */
    public String MODALITA = "p"; //p = alfabetico | d = distanza | r = rating

    ListView list;
    /**
     * Scroll state captured in onPause and onStop and applied again when the list is rebuilt or
     * the fragment resumes; while it is null the list is scrolled to the top instead.
     */
    Parcelable state;
    /**
     * update_list clears this adapter and replaces it with a new one each time, and the map menu
     * item reads row names back from it.
     */
    Custom_List_Convenzionati adapter2;

    /**
     * Inflates the layout and copies saved values from SharedPreferences into the activity. Login
     * data is copied only when a username was saved. Province and city are always copied, so they
     * become null if never saved. The row click handler is attached only when a network is
     * available. The list stays empty here; onResume fills it, either from a download or from the
     * entries the activity already holds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_preferiti, container, false);

        // These casts require Menu_Activity as the host; any other activity makes them throw
        // ClassCastException.
        metri = ((Menu_Activity)getActivity()).metri;
        convs_pref = ((Menu_Activity)getActivity()).convs_pref;


        //Lettura dati utente salvati

        if(getPref("username",getActivity().getApplicationContext()) != null)
        {
            ((Menu_Activity)getActivity()).USER = getPref("username",getActivity().getApplicationContext());
            // Password, name, surname and card are each set only if their own key exists, so a
            // missing key keeps whatever the activity already held.
            if(getPref("password",getActivity().getApplicationContext()) != null)
            {
                ((Menu_Activity)getActivity()).PASS = getPref("password",getActivity().getApplicationContext());
            }
            //lettura dati nome utente
            if(getPref("name",getActivity().getApplicationContext()) != null)
            {
                ((Menu_Activity)getActivity()).NOME = getPref("name",getActivity().getApplicationContext());
            }

            //lettura dati cognome utente
            if(getPref("surname",getActivity().getApplicationContext()) != null)
            {
                ((Menu_Activity)getActivity()).COGNOME = getPref("surname",getActivity().getApplicationContext());
            }
            //lettura dati carta utente
            if(getPref("card",getActivity().getApplicationContext()) != null)
            {
                ((Menu_Activity)getActivity()).CARD = getPref("card",getActivity().getApplicationContext());
            }

        }

        //lettura dati provincia
        ((Menu_Activity)getActivity()).prov_selected = getPref("prov_name",getActivity().getApplicationContext());
        ((Menu_Activity)getActivity()).id_prov_selected = getPref("prov_id",getActivity().getApplicationContext());

        //lettura dati citta dal sharedpreferences ----
        ((Menu_Activity)getActivity()).cit_selected = getPref("cit_name",getActivity().getApplicationContext());
        ((Menu_Activity)getActivity()).id_cit_selected = getPref("cit_id",getActivity().getApplicationContext());

        Log.d("metri", metri+"");

        // The list reference is looked up before the network check because update_list, onResume
        // and the menu handlers use it even when offline.
        list = (ListView) rootView.findViewById(R.id.list);

        // Offline: a dialog that cannot be cancelled blocks the screen, and no click handler is
        // attached in this branch.
        if(!isNetworkAvailable()){
            //Gestione assenza connessione

            AlertDialog.Builder connessione = new AlertDialog.Builder(getActivity());
            connessione.setCancelable(false);
            connessione.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
            connessione.setMessage(getResources().getString(R.string.messaggio_connessione));
            connessione.setPositiveButton(getResources().getString(R.string.messaggio_ritenta), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Retrying starts Menu_Activity again and finishes the current one, so the new
                    // fragment repeats the network check from scratch.
                    Intent i = new Intent(getActivity(),Menu_Activity.class);
                    startActivity(i);
                    getActivity().finish();
                }
            });
            connessione.setNegativeButton(getResources().getString(R.string.messaggio_indietro), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Going back simply finishes the host activity.
                    getActivity().finish();
                }
            });
            connessione.show();

        }
        else{

            //Click su un elemento -> scheda convenzionato
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // Finds the clicked entry by matching its name together with the address and city
                // texts shown in the row. Matching on address and city as well as name keeps apart
                // entries that share a name.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The cast relies on the adapter returning the row's name as its item.
                    String nome_conv = (String) list.getItemAtPosition(position);
                    String id_conv = "";
                    String nome = "";
                    float rating = 0;
                    double lat = 0, lon = 0;
                    // Stays -1 when no entry matches, which sends the click to the error toast
                    // below.
                    int tipo = -1;

                    String phoneString = "";
                    String mobileString = "";
                    String mailString = "";
                    String siteString = "";

                    // The loop does not stop at a match, so when several entries match, the last
                    // one supplies the values.
                    for (int i = 0; i < convs_pref.size(); i++)
                    {
                        // These views belong to the clicked row, so they are the same on every
                        // pass regardless of i.
                        TextView Testo_indirizzo = (TextView) view.findViewById(R.id.via);
                        TextView Testo_comune = (TextView) view.findViewById(R.id.citta);

                        // Rebuilds the city label in the same format update_list gives the
                        // adapter. For example, zipcode 00100, city Roma and province Rm give
                        // "00100 - Roma (Rm)", which can then be compared with the row text.
                        String lbl_comune = convs_pref.get(i).getLocation().getZipcode() + " - " + convs_pref.get(i).getLocation().getCitta() + " (" + convs_pref.get(i).getLocation().getProvincia() + ")";

                        if (convs_pref.get(i).getNome().equals(nome_conv) && convs_pref.get(i).getLocation().getIndirizzo().equals(Testo_indirizzo.getText()) && lbl_comune.equals(Testo_comune.getText()))
                        {
                            id_conv = convs_pref.get(i).getid();
                            nome = convs_pref.get(i).getNome();
                            rating = convs_pref.get(i).getRating();
                            tipo = convs_pref.get(i).getTipo();
                            lat = convs_pref.get(i).getLocation().getLat();
                            lon = convs_pref.get(i).getLocation().getLon();

                            // creo stringhe di contatti
                            for (int j = 0; j < convs_pref.get(i).getContatti().getTelefono().length; j++) {

                                // Joins the numbers with commas and no spaces. The first element
                                // gets no leading comma, so ["A", "B"] gives "A,B". The mobile,
                                // email and site loops below follow the same rule, and an empty
                                // array leaves the string empty.
                                if(j == 0)
                                {
                                    phoneString = phoneString +convs_pref.get(i).getContatti().getTelefono()[j];
                                }
                                else
                                {

                                    phoneString = phoneString + ","+convs_pref.get(i).getContatti().getTelefono()[j];
                                }
                            }
                            for (int j = 0; j < convs_pref.get(i).getContatti().getCellulare().length; j++) {
                                if(j == 0)
                                {
                                    mobileString = mobileString + convs_pref.get(i).getContatti().getCellulare()[j];
                                }
                                else
                                {
                                    mobileString = mobileString + ","+convs_pref.get(i).getContatti().getCellulare()[j];
                                }

                            }
                            for (int j = 0; j < convs_pref.get(i).getContatti().getEmail().length; j++) {
                                if(j == 0)
                                {
                                    mailString = mailString + convs_pref.get(i).getContatti().getEmail()[j];
                                }
                                else
                                {
                                    mailString = mailString + ","+convs_pref.get(i).getContatti().getEmail()[j];
                                }
                            }
                            for (int j = 0; j < convs_pref.get(i).getContatti().getSito().length; j++) {
                                if(j == 0)
                                {
                                    siteString = siteString + convs_pref.get(i).getContatti().getSito()[j];
                                }
                                else
                                {
                                    siteString = siteString + ","+convs_pref.get(i).getContatti().getSito()[j];
                                }
                            }

                        }
                    }

                    try {
                        // Only the id and the type, as a string, identify the entry for the detail
                        // screen. The province names and ids lists are copied from the activity so
                        // that screen gets the same selection lists.
                        if (tipo != -1) //Se il tipo del convenzionato ricevuto è corretto
                        {
                            Intent i = new Intent(getActivity(),Scheda_Convenzionato.class);
                            i.putExtra("id", id_conv);
                            i.putExtra("type", String.valueOf(tipo));

                            i.putStringArrayListExtra("nomi_provincie",((Menu_Activity) getActivity()).nomi_provincie);
                            i.putStringArrayListExtra("id_provincie",((Menu_Activity) getActivity()).id_provincie);

                            startActivity(i);

                            Log.d("DATI CONV CLICCATO", "ID: "+id_conv+"\nNOME: "+nome+"\nTIPO: "+tipo+"\nRATING: "+rating+"\nLAT: "+lat+"\nLON: "+lon);

                        }
                        else
                        {
                            // The activity may already be detached when the click arrives, so the
                            // toast is guarded.
                            if (getActivity() != null) {
                                ((Menu_Activity) getActivity()).showAToast("Errore di ricezione del tipo del convenzionato selezionato.");
                            }
                        }
                    } catch (Exception e) {

                        // Any exception while building or starting the intent ends up here, and
                        // the user sees a toast instead of a crash.
                        Log.d("ERROR", "E: "+e);

                        if (getActivity() != null) {
                            ((Menu_Activity) getActivity()).showAToast("Errore di ricezione dati del convenzionato selezionato");
                        }
                    }

                }
            });
        }

        // Without this call the fragment does not receive onOptionsItemSelected for the sort and
        // map items.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Rebuilds the adapter from the activity's entries. mod picks the extra column the adapter
     * shows. A non-empty searchQuery keeps only entries whose name contains it, ignoring case.
     * Each p_ list is filled in its own pass with the same filter, so index k of every list
     * describes the same entry. Any change to the filter must be made in every pass.
     */
    public void update_list(String mod, String searchQuery){

        // modalità -> p = alfabetico, d = distanza, r = rating..

        convs_pref = ((Menu_Activity)getActivity()).convs_pref;

        // Shown in place of the list when there are no entries.
        TextView Testo_vuoto = (TextView) rootView.findViewById(R.id.testo);

        if(convs_pref != null && convs_pref.size() > 0) {

            Testo_vuoto.setVisibility(View.INVISIBLE);

            list.setVisibility(View.VISIBLE);

            // Empties the previous adapter before a new one replaces it.
            if(adapter2 != null)
            {
                adapter2.clear();
            }

            // Each logo URL joins the host, the entry id and the URL-encoded logo file name. For
            // example, id 42 with logo "a b.png" gives .../files/convenzionati/42/logo/a%20b.png.
            ArrayList<String> p_icons1 = new ArrayList<String>();

            for (int i = 0; i < convs_pref.size(); i++) {
                // Both sides are lowercased before contains, so the query "BAR" keeps "Bar Roma"
                // and "Snack Bar" but drops "Pizzeria". A null or empty query keeps every entry.
                if(searchQuery != null && !searchQuery.equals("") )
                {
                    if(convs_pref.get(i).getNome().toLowerCase().contains(searchQuery.toLowerCase()))
                    {
                        p_icons1.add(Server.HOST + "/files/convenzionati/"+convs_pref.get(i).getid()+"/logo/"+Uri.encode(convs_pref.get(i).getLogo()));
                    }
                }
                else
                {
                    p_icons1.add(Server.HOST + "/files/convenzionati/"+convs_pref.get(i).getid()+"/logo/"+Uri.encode(convs_pref.get(i).getLogo()));
                }
            }

            ArrayList<String> p_ids1 = new ArrayList<String>();

            for (int i = 0; i < convs_pref.size(); i++) {
                if(searchQuery != null && !searchQuery.equals("") )
                {
                    if(convs_pref.get(i).getNome().toLowerCase().contains(searchQuery.toLowerCase()))
                    {
                        p_ids1.add(convs_pref.get(i).getid());
                    }
                }
                else
                {
                    p_ids1.add(convs_pref.get(i).getid());
                }
            }

            ArrayList<String> p_names1 = new ArrayList<String>();

            for (int i = 0; i < convs_pref.size(); i++) {
                if(searchQuery != null && !searchQuery.equals("") )
                {
                    if(convs_pref.get(i).getNome().toLowerCase().contains(searchQuery.toLowerCase()))
                    {
                        p_names1.add(convs_pref.get(i).getNome());
                    }
                }
                else
                {
                    p_names1.add(convs_pref.get(i).getNome());
                }
            }

            // Quality flag for the adapter: 1 only when quality is the text "1", otherwise 0. This
            // loop applies the same name filter as the others through continue.
            ArrayList<Integer> p_ricons1 = new ArrayList<Integer>();
            for (int i = 0; i < convs_pref.size(); i++) {
                if(searchQuery != null && !searchQuery.equals("") && !convs_pref.get(i).getNome().toLowerCase().contains(searchQuery.toLowerCase())) continue;
                if(convs_pref.get(i) != null && convs_pref.get(i).getQuality() != null && convs_pref.get(i).getQuality().equals("1"))
                {
                    p_ricons1.add(1);
                }
                else
                {
                    p_ricons1.add(0);
                }
            }

            ArrayList<String> p_indirizzi1 = new ArrayList<String>();
            for (int i = 0; i < convs_pref.size(); i++) {
                if(searchQuery != null && !searchQuery.equals("") )
                {
                    if(convs_pref.get(i).getNome().toLowerCase().contains(searchQuery.toLowerCase()))
                    {
                        p_indirizzi1.add(convs_pref.get(i).getLocation().getIndirizzo());
                    }
                }
                else
                {
                    p_indirizzi1.add(convs_pref.get(i).getLocation().getIndirizzo());
                }
            }

            // Same label format the click handler rebuilds for its match, so the two must change
            // together.
            ArrayList<String> p_localita1 = new ArrayList<String>();
            for (int i = 0; i < convs_pref.size(); i++) {
                if(searchQuery != null && !searchQuery.equals("") )
                {
                    if(convs_pref.get(i).getNome().toLowerCase().contains(searchQuery.toLowerCase()))
                    {
                        p_localita1.add(convs_pref.get(i).getLocation().getZipcode() + " - " + convs_pref.get(i).getLocation().getCitta() + " (" + convs_pref.get(i).getLocation().getProvincia() +")");
                    }
                }
                else
                {
                    p_localita1.add(convs_pref.get(i).getLocation().getZipcode() + " - " + convs_pref.get(i).getLocation().getCitta() + " (" + convs_pref.get(i).getLocation().getProvincia() +")");
                }
            }

            // Mode r fills this with the filtered ratings as text. Mode p adds one empty string
            // for every entry without filtering. Mode d leaves it empty.
            ArrayList<String> p_rating1 = new ArrayList<String>();

            // modalità passata all'adapter: "r" solo se sono stati aggiunti rating
            String mod_adapter = "p";

            // For mode d no rating list is built and the adapter receives mode p.
            if(!mod.equals("d"))
            {
                if(mod.equals("r"))
                {
                    for (int i = 0; i < convs_pref.size(); i++) {
                        if(searchQuery != null && !searchQuery.equals("") )
                        {
                            if(convs_pref.get(i).getNome().toLowerCase().contains(searchQuery.toLowerCase()))
                            {
                                p_rating1.add(String.valueOf(convs_pref.get(i).getRating()));
                                mod_adapter = "r";
                            }
                        }
                        else
                        {
                            p_rating1.add(String.valueOf(convs_pref.get(i).getRating()));
                            mod_adapter = "r";
                        }
                    }
                }
                else
                {
                    for (int i = 0; i < convs_pref.size(); i++) {
                        p_rating1.add("");
                    }
                }
            }

            // The adapter is given the host activity, so update_list must run while the fragment
            // is attached.
            adapter2 = new Custom_List_Convenzionati((AppCompatActivity)getActivity(),p_icons1,p_ids1,p_names1,p_ricons1,p_indirizzi1,p_localita1,p_rating1,mod_adapter);

            if(getActivity() != null)
            {
                // runOnUiThread runs the runnable immediately when update_list is already on the
                // UI thread, and otherwise posts it.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter2.notifyDataSetChanged();
                    }
                });

                // After binding, a saved scroll state is applied again; without one the list
                // starts at the first row.
                list.setAdapter(adapter2);
                if(state!=null) {
                    Log.d("test position listview", "trying to restore listview state..");
                    list.onRestoreInstanceState(state);
                }
                else {
                    Log.d("test position listview", "setSelection(0)..");
                    list.setSelection(0);
                }
            }
        }
        else
        {
            // With no entries, or a null list, the empty text takes the list's place.
            list.setVisibility(View.INVISIBLE);

            Testo_vuoto.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sorts the field in place by name using the comparator below; with a null field it does
     * nothing.
     */
    private void order_list_name(){
        if(convs_pref != null) {
            Collections.sort(convs_pref, new CustomComparator_name());
        }
    }

    public class CustomComparator_name implements Comparator<Object_Convenzionato> {
        @Override
        public int compare(Object_Convenzionato o1, Object_Convenzionato o2) {
            // Plain String.compareTo, so the order is case sensitive and a null name throws.
            // Downloaded names pass through capitalizeString, so they start with a capital letter.
            return o1.getNome().compareTo(o2.getNome()); //ordine alfabetico
        }
    }

    /**
     * Sorts in place with the highest rating first, by reversing the rating comparator.
     */
    private void order_list_rating() {
        if (convs_pref != null) {
            Collections.sort(convs_pref, Collections.<Object_Convenzionato>reverseOrder(new CustomComparator_rating()));
        }
    }

    public class CustomComparator_rating implements Comparator<Object_Convenzionato> {
        @Override
        public int compare(Object_Convenzionato o1, Object_Convenzionato o2) {
            // Example: ratings 4.5 and 3.0 become "4.5" and "3.0". '4' sorts after '3', so in the
            // reversed order 4.5 comes first.
            return Float.toString(o1.getRating()).compareTo(Float.toString(o2.getRating())); //confronto dei rating come testo
        }
    }

    /**
     * Each sort item runs only when the adapter has rows. It sorts convs_pref, rebuilds the list
     * without a search filter and saves the mode. The distance item never sorts and only warns
     * when the list is empty.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.alfabeto: //Ordine Alfabetico
                if(list != null &&  list.getAdapter() != null && list.getAdapter().getCount() > 0) {
                    order_list_name();
                    MODALITA = "p";
                    update_list(MODALITA,"");
                    saveOrderGlobal(MODALITA);

                    Log.i("RIORDINAMENTO", "ALFABETICO");

                    return true;
                }
                if(getActivity() != null)
                {
                    ((Menu_Activity)getActivity()).showAToast("Non hai contrassegnato nessun luogo come tuo preferito");
                }
                // nessun break: prosegue nel caso successivo
            case R.id.distanza: //Ordine Distanza
                // Also reached by falling through from the alphabet case when the list was empty;
                // the same check then repeats the warning before returning true.
                if((list == null || list.getAdapter() == null || list.getAdapter().getCount() <= 0) && getActivity() != null)
                {
                    ((Menu_Activity)getActivity()).showAToast("Non hai contrassegnato nessun luogo come tuo preferito");
                }
                return true;
            case R.id.rating: //Ordine Rating
                if(list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {

                    order_list_rating();
                    MODALITA = "r";
                    update_list(MODALITA,"");
                    saveOrderGlobal(MODALITA);

                    Log.i("RIORDINAMENTO", "RATING");

                    return true;
                }
                if(getActivity() != null)
                {
                    ((Menu_Activity)getActivity()).showAToast("Non hai contrassegnato nessun luogo come tuo preferito");
                }
                // nessun break: prosegue nel caso successivo
            case R.id.map: //Mappa
                // Also reached from the rating case when the list was empty. That check fails here
                // too, so the warning shows again before control falls back to super.
                if(list != null &&  list.getAdapter() != null && list.getAdapter().getCount() > 0) {

                    // Names are read from the current adapter rows, so a filtered list maps only
                    // the rows on screen.
                    ArrayList<String> paesi_map = new ArrayList<String>();

                    ArrayList<Integer> tipi_map = new ArrayList<Integer>();
                    ArrayList<String> ids_map = new ArrayList<String>();

                    // Counts from 1 to getCount and reads index i-1, which covers every row from 0
                    // to getCount-1.
                    for(int i = 1; i <= list.getAdapter().getCount(); i++)
                    {
                        Log.d("NOME "+(i-1),""+(String)adapter2.getItem(i-1));
                        paesi_map.add((String)adapter2.getItem(i-1));
                        ids_map.add("");
                        tipi_map.add(-1);
                    }

                    // Coordinates default to 0.0, ids to "" and types to -1 for any name with no
                    // matching entry.
                    double[] lat_map= new double[paesi_map.size()];
                    double[] lon_map= new double[paesi_map.size()];

                    for (int i=0; i < paesi_map.size(); i++) {
                        // Matches by name only, so when two entries share a name, every row with
                        // that name gets the values of the last one.
                        for (int pos=0; pos < convs_pref.size(); pos++) {

                            if(paesi_map.get(i) != null && paesi_map.get(i).equals(convs_pref.get(pos).getNome())){

                                lat_map[i] = convs_pref.get(pos).getLocation().lat;
                                lon_map[i] = convs_pref.get(pos).getLocation().lon;

                                ids_map.set(i,convs_pref.get(pos).getid());
                                tipi_map.set(i,convs_pref.get(pos).getTipo());

                            }
                        }
                    }

                    Log.d("NOMI LENGTH",""+paesi_map.size());
                    Log.d("LAT LENGTH",""+lat_map.length);
                    Log.d("LON LENGTH",""+lon_map.length);

                    // The five collections handed to the activity next have one slot per adapter
                    // row, and the loops above keep their lengths equal, before displayView
                    // switches the screen.
                    Log.i("MAPPA","OPEN");

                    ((Menu_Activity)getActivity()).Mappa_Convs_Id = ids_map;
                    ((Menu_Activity)getActivity()).Mappa_Convs_Nomi = paesi_map;
                    ((Menu_Activity)getActivity()).Mappa_Convs_Tipo = tipi_map;
                    ((Menu_Activity)getActivity()).Mappa_Convs_Lat = lat_map;
                    ((Menu_Activity)getActivity()).Mappa_Convs_Lon = lon_map;

                    ((Menu_Activity)getActivity()).displayView(221);

                    return true;
                }
                else
                {
                    if(getActivity() != null)
                    {
                        ((Menu_Activity)getActivity()).showAToast("Non hai contrassegnato nessun luogo come tuo preferito");
                    }
                }
                // Falls back to super.onOptionsItemSelected, which also receives any item this
                // fragment does not handle.
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Saves the mode under orderList, in the same preferences file that holds the login values
     * read in onCreateView.
     */
    public void saveOrderGlobal(String order)
    {
        putPref("orderList",order,getActivity().getApplicationContext());
        Log.d("RISULTATI_RICERCA", "ORDER SAVED: "+ order);
    }

    /**
     * Returns null until a mode has been saved.
     */
    public String readOrderGlobal()
    {
        String str = getPref("orderList",getActivity().getApplicationContext());
        Log.d("RISULTATI_RICERCA", "ORDER READ: "+ str);

        return str;
    }
    /**
     * Writes one string to the private OrderListPreference file. apply updates the in-memory copy
     * at once and writes to disk in the background, so a getPref right after already sees the new
     * value.
     */
    public static void putPref(String key, String value, Context c) {
        SharedPreferences.Editor editor = c.getSharedPreferences(
                "OrderListPreference",
                Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }
    /**
     * Returns null when the key is absent, and the callers treat that as unset.
     */
    public static String getPref(String key, Context c) {
        SharedPreferences prefs = c.getSharedPreferences(
                "OrderListPreference",
                Context.MODE_PRIVATE
        );
        return prefs.getString(key, null);
    }

    /**
     * Lowercases the text, then raises the first letter at the start and after whitespace, dot,
     * apostrophe, slash, backslash or hyphen. For example, "VIA DELL'ORTO" becomes "Via
     * Dell'Orto". A null argument throws, so callers check the JSON value first.
     */
    public static String capitalizeString(String str) {
        char[] chars = str.toLowerCase().toCharArray();
        boolean found = false;
        for (int i = 0; i < chars.length; i++) {
        // found stays true for the rest of a word, so only the first letter is raised. Digits
        // neither raise nor reset it, so "3RD" becomes "3Rd".
        if (!found && Character.isLetter(chars[i])) {
            chars[i] = Character.toUpperCase(chars[i]);
            found = true;
        } else if (Character.isWhitespace(chars[i]) || chars[i] == '.' || chars[i] == '\'' || chars[i] == '/' || chars[i] == '\\' || chars[i] == '-') { // You can add other chars here
            found = false;
        }
    }
        return String.valueOf(chars);
    }

    /**
     * True only when there is an active network and it reports connected; a null active network
     * counts as offline.
     */
    private boolean isNetworkAvailable(){

        ConnectivityManager confManager = (ConnectivityManager) getActivity().getSystemService(
                getActivity().CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = confManager.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For request code 1 with RESULT_OK, every speech match is appended to RESULTS. The first
     * match then becomes the search query for update_list in the current mode, and RESULTS is
     * emptied for the next search.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){

            case 1 :

                if(resultCode == AppCompatActivity.RESULT_OK)
                {
                    ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(
                            RecognizerIntent.EXTRA_RESULTS);

                    for(int i = 0; i < thingsYouSaid.size(); i++)
                    {
                        RESULTS.add(thingsYouSaid.get(i));
                    }

                    Log.d("test 1","RISULTATI :" + RESULTS.size() + "\n" + RESULTS.toString());

                }
                break;

        }

        // Runs for every request code. A cancelled recognition, or any other result that stored
        // nothing, shows the "Nessun risultato" toast.
        if(RESULTS != null && RESULTS.size() > 0)
        {


            update_list(MODALITA,""+RESULTS.get(0));
            RESULTS.clear();

        }
        else
        {
            if(getActivity() != null)
            {
                ((Menu_Activity)getActivity()).showAToast("Nessun risultato");
            }
        }


    }

    /**
     * Scrolls back to the first row; it does nothing when detached or before the list exists.
     */
    public void resetListScroll() {
        Log.i("Preferiti","resetListScroll()");

        if (getActivity() != null) {
            if (list != null) {
                list.setSelection(0);
            }
        }
    }

    /**
     * A stored username and hash start a new download, which sorts and rebuilds the list in
     * onPostExecute. Without them, the entries already held are sorted by the saved mode and
     * shown, and mode d falls back to name order.
     */
    @Override
    public void onResume() {
        if (getActivity() != null) {
            if(((Menu_Activity) getActivity()).USER!=null && !(((Menu_Activity) getActivity()).USER.equals("")) && ((Menu_Activity) getActivity()).PASS!=null && !(((Menu_Activity) getActivity()).PASS.equals(""))){

                Log.i("DOWNLOAD DATI PREFERITO","START");
                try{

                    Log.d("TEST 1","OK");
                    // An AsyncTask instance can be executed only once, so every resume creates a
                    // new task.
                    DownPref downpref = new DownPref();
                    downpref.execute();
                }
                catch (Throwable t)
                {
                    Log.d("TEST 1","ERRORE");
                    Log.d("ERRORE:", t+"");
                }

            }
            else {
                // Without login and without entries already held, nothing is rebuilt and the list
                // keeps what it showed before.
                if (convs_pref != null && convs_pref.size() > 0) {
                    Log.d("READ ORDER PREFERRED", "VALUE: " + readOrderGlobal());
                    if(readOrderGlobal()!=null)
                    {
                        MODALITA =  readOrderGlobal();
                        // An empty saved mode is treated the same as a missing one.
                        if(MODALITA.equals("")) MODALITA = "p";
                    }
                    else
                    {
                        MODALITA = "p";
                    }
                    if (MODALITA.equals("r")) {
                        order_list_rating();
                    } else if (MODALITA.equals("d")) {
                        order_list_name();
                    } else {
                        order_list_name();
                    }
                    update_list(MODALITA, "");
                }
            }

            // Applies to what the list shows right now. A download started above rebuilds the list
            // later and applies the saved state itself.
            if (list != null && state != null) {
                Log.d("test", "resumed");
                list.onRestoreInstanceState(state);
            } else if (list != null) {
                Log.d("test", "setSelection(0)");
                list.setSelection(0);
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (getActivity() != null) {
            // The dialog is dismissed here so its window is not leaked when the fragment leaves
            // the screen during a download.
            if (aDialog != null) {
                aDialog.dismiss();
                aDialog = null;
            }
            if (list != null) {
                Log.d("test", "saved");
                // Saving the scroll state here lets update_list and onResume return the user to
                // the same row.
                state = list.onSaveInstanceState();
            }
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (getActivity() != null) {
            if (aDialog != null) {
                aDialog.dismiss();
                aDialog = null;
            }
            // Saved again on stop, so a later resume uses the most recent position.
            if (list != null) {
                Log.d("test", "saved");
                state = list.onSaveInstanceState();
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            if (aDialog != null) {
                aDialog.dismiss();
                aDialog = null;
            }
        }
        Log.i("Preferiti Fragment","System.gc();");
        // Any open dialog is closed first; System.gc only asks the runtime for a collection and
        // does not force one.
        System.gc();
        super.onDestroy();
    }

    /**
     * Downloads the bookmarks on a background thread and publishes them on the UI thread. It reads
     * USER and PASS from the host activity and fills the fragment's convs_pref. onPostExecute then
     * hands that list to the activity, sorts it and redraws.
     */
    public class DownPref extends AsyncTask<Void, Void, List<Object_Convenzionato>>
    {
        @Override
        protected void onPreExecute() {

            // onPreExecute already runs on the UI thread, so the runnable runs right away.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        aDialog = ProgressDialog.show(getActivity(),"", "Download in corso...", true);

                        aDialog.setIndeterminate(false);
                        aDialog.setCancelable(false);
                        aDialog.show();
                    }
                });
            }
        }
        @Override
        protected List<Object_Convenzionato> doInBackground(Void... params) {
            // A new list replaces the field, so the list the activity holds is left untouched
            // until onPostExecute swaps in the new one.
            convs_pref = new ArrayList<Object_Convenzionato>();

            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try
            {
                // Both query values are URL-encoded; the log line below leaves out the hash.
                URL url = new URL(URL_PREFERITI+"?username=" + Uri.encode(((Menu_Activity) getActivity()).USER) + "&hash=" + Uri.encode(((Menu_Activity) getActivity()).PASS));
                Log.d("DownPref", "url: "+URL_PREFERITI+"?username=" + Uri.encode(((Menu_Activity) getActivity()).USER));

                connection = (HttpURLConnection) url.openConnection();
                BufferedInputStream in = new BufferedInputStream(connection.getInputStream());

                reader = new BufferedReader(new InputStreamReader(in));

                StringBuilder builder = new StringBuilder();

                String line;

                // Line breaks are dropped while reading; JSON parsing does not depend on them.
                while ((line = reader.readLine()) != null) { //legge la risposta riga per riga
                    builder.append(line);
                }



                // The body must be a JSON array of entries. Any other shape throws and goes to the
                // catch block, and the empty list is returned.
                JSONArray jObject = new JSONArray(builder.toString()); //Inserisce i dati nell'Array JSON

                if(convs_pref == null)
                {
                    convs_pref = new ArrayList<Object_Convenzionato>();
                }

                // Each entry is added before its fields are set, so get(i) addresses it. If
                // parsing throws partway, that entry stays in the list partly filled and every
                // later entry is skipped.
                for(int i = 0; i<jObject.length(); i++)
                {
                    JSONObject json = jObject.getJSONObject(i); //seleziona di volta in volta un ogetto dall'Array JSON

                    Object_Convenzionato conv = new Object_Convenzionato();

                    convs_pref.add(conv); // Aggiunge il convenzionato all'ArrayList

                    //ID

                    if(json.isNull("id") == false && (json.getString("id")!=null) && (!json.getString("id").equals(""))) {
                        // isNull is true for a missing key as well as for JSON null, so getString
                        // runs only when the key exists. An empty id leaves the entry's default.
                        convs_pref.get(i).setId(json.getString("id"));
                    }

                    //NAME

                    if(json.isNull("name") == false && (json.getString("name")!=null) && (!json.getString("name").equals(""))) {

                        // Example: "BAR E PIZZERIA" is capitalized to "Bar E Pizzeria", and the
                        // replace below lowers the joining word to give "Bar e Pizzeria".
                        String nome = capitalizeString(json.getString("name"));

                        nome = nome.replace(" E "," e ");

                        convs_pref.get(i).setNome(nome);
                    }

                    //TYPE / RISTORAZIONE

                    if(json.isNull("ristorazione") == false && (json.getString("ristorazione")!=null) && (!json.getString("ristorazione").equals(""))) {
                        // Text that is not a number makes parseInt throw and ends the parse. A
                        // missing value sets -1, which the row click handler rejects with a toast.
                        convs_pref.get(i).setTipo(Integer.parseInt(json.getString("ristorazione")));
                    }
                    else {
                        convs_pref.get(i).setTipo(-1);
                    }

                    //RATING

                    if(json.isNull("rating") == false && (json.getString("rating")!=null) && (!json.getString("rating").equals(""))) {
                        // Text that is not a number throws NumberFormatException into the catch
                        // block; a missing rating leaves the entry's default.
                        convs_pref.get(i).setRating(Float.parseFloat(json.getString("rating")));
                    }

                    //QUALITY

                    if(json.isNull("quality") == false && (json.getString("quality")!=null) && (!json.getString("quality").equals("")) && (!json.getString("quality").toLowerCase().equals("null"))) {
                        // The text "null" in any letter case counts as absent, so quality falls
                        // back to "0" as it does for a missing value.
                        convs_pref.get(i).setQuality(json.getString("quality"));
                    }
                    else {
                        convs_pref.get(i).setQuality("0");
                    }

                    //LOGOSRC

                    if(json.isNull("logoSrc") == false && (json.getString("logoSrc")!=null) && (!json.getString("logoSrc").equals(""))) {
                        convs_pref.get(i).setLogo(json.getString("logoSrc"));
                    }

                    //LOCATION

                    if(json.isNull("location") == false && (json.getString("location")!=null) && (!json.getString("location").equals(""))) { //parsa il JSONArray della location

                        String json_loc;

                        json_loc = json.getString("location");

                        // The location value holds a JSON array; getString returns it as JSON
                        // text, which is parsed again here.
                        JSONArray jObject_loc = new JSONArray(json_loc); //Inserisce i dati nell'Array JSON

                        // One Location instance serves every array element and is overwritten on
                        // each pass, so the entry ends up with the values of the last element.
                        Object_Convenzionato.Location location = convs_pref.get(i).new Location();

                        for(int j = 0; j<jObject_loc.length(); j++) {

                            JSONObject json_location = jObject_loc.getJSONObject(j); //seleziona di volta in volta un ogetto dall'Array JSON

                            // Sostituisce i caratteri HTML inseriti nelle stringhe di testo

                            String indirizzo_str = "N.D.";
                            String citta_str = "N.D.";
                            String provincia_str = "N.D.";
                            String pcap_str = "N.D.";
                            // Text fields start as N.D. and coordinates as -1 before the present
                            // values replace them.
                            double lat = -1D;
                            double lon = -1D;

                            //Address
                            if (json_location.isNull("address") == false && (json_location.getString("address") != null) && (!json_location.getString("address").equals(""))) {
                                // fromHtml decodes HTML entities and tags. From Android N the
                                // version with a flag is used, and older releases use the
                                // one-argument form.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    indirizzo_str = capitalizeString(Html.fromHtml(json_location.getString("address"), Html.FROM_HTML_MODE_LEGACY).toString());
                                } else {
                                    indirizzo_str = capitalizeString(Html.fromHtml(json_location.getString("address")).toString());
                                }

                            }

                            //City
                            if (json_location.isNull("city") == false && (json_location.getString("city") != null) && (!json_location.getString("city").equals(""))) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    citta_str = capitalizeString(Html.fromHtml(json_location.getString("city"), Html.FROM_HTML_MODE_LEGACY).toString());
                                } else {
                                    citta_str = capitalizeString(Html.fromHtml(json_location.getString("city")).toString());
                                }
                            }

                            //Province
                            if (json_location.isNull("province") == false && (json_location.getString("province") != null) && (!json_location.getString("province").equals(""))) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    provincia_str = capitalizeString(Html.fromHtml(json_location.getString("province"), Html.FROM_HTML_MODE_LEGACY).toString());
                                } else {
                                    provincia_str = capitalizeString(Html.fromHtml(json_location.getString("province")).toString());
                                }
                            }

                            //ZipCode
                            if (json_location.isNull("zipCode") == false && (json_location.getString("zipCode") != null) && (!json_location.getString("zipCode").equals(""))) {
                                pcap_str = json_location.getString("zipCode");
                            }

                            //Latitude
                            if (json_location.isNull("latitude") == false && (json_location.getString("latitude") != null) && (!json_location.getString("latitude").equals(""))) {
                                // getDouble also accepts a numeric string; other text throws and
                                // ends the parse.
                                lat = json_location.getDouble("latitude");
                            }

                            //Longitude
                            if (json_location.isNull("longitude") == false && (json_location.getString("longitude") != null) && (!json_location.getString("longitude").equals(""))) {
                                lon = json_location.getDouble("longitude");
                            }

                            if (indirizzo_str.equals("null")) {
                                indirizzo_str = "N.D.";
                            }
                            if (citta_str.equals("null")) {
                                citta_str = "N.D.";
                            }
                            if (provincia_str.equals("null")) {
                                provincia_str = "N.D.";
                            }
                            if (provincia_str.equals("null")) {
                                provincia_str = "N.D.";
                            }

                            // A missing key, JSON null or the text "null" all set the coordinate
                            // to 0. Only an empty string keeps the -1 set above.
                            if (json_location.isNull("latitude") || json_location.getString("latitude").equals("null")) {
                                lat = 0D;
                            }
                            if (json_location.isNull("longitude") || json_location.getString("longitude").equals("null")) {
                                lon = 0D;
                            }

                            location.setIndirizzo(indirizzo_str);
                            location.setCitta(citta_str);
                            location.setProvincia(provincia_str);
                            location.setZipcode(pcap_str);
                            location.setLat(lat);
                            location.setLon(lon);

                            convs_pref.get(i).setLocation(location);
                        }
                    }

                    //CONTACTS

                    if(json.isNull("contact") == false && (json.getString("contact")!=null) && (!json.getString("contact").equals(""))) { //parsa l'oggetto JSON dei contatti

                        //PHONE

                        JSONArray j_arr_telefono = json.getJSONObject("contact").getJSONArray("phone");
                        // phone, mobile, email and web must all be arrays inside contact. A
                        // missing one throws JSONException, and the catch block then returns the
                        // entries parsed so far.
                        String[] phone = new String[j_arr_telefono.length()];
                        for (int j=0; j < j_arr_telefono.length(); j++) {
                            String tel = j_arr_telefono.getString(j);
                            phone[j] = tel;
                        }

                        //MOBILE

                        JSONArray j_arr_cellulare = json.getJSONObject("contact").getJSONArray("mobile");
                        String[] mobile = new String[j_arr_cellulare.length()];
                        for (int j=0; j < j_arr_cellulare.length(); j++) {
                            String cel = j_arr_cellulare.getString(j);
                            mobile[j] = cel;
                        }


                        //EMAIL

                        JSONArray j_arr_email = json.getJSONObject("contact").getJSONArray("email");
                        String[] email = new String[j_arr_email.length()];
                        for (int j=0; j < j_arr_email.length(); j++) {
                            String em = j_arr_email.getString(j);
                            email[j] = em;
                        }

                        //SITE

                        JSONArray j_arr_sito = json.getJSONObject("contact").getJSONArray("web");
                        String[] web = new String[j_arr_sito.length()];
                        for (int j=0; j < j_arr_sito.length(); j++) {
                            String si = j_arr_sito.getString(j);
                            web[j] = si;
                        }

                        // Contatti, like Location, is an inner class, so it is created through the
                        // entry it belongs to.
                        Object_Convenzionato.Contatti contatti = convs_pref.get(i).new Contatti();

                        contatti.setTelefono(phone);
                        contatti.setCellulare(mobile);
                        contatti.setEmail(email);
                        contatti.setSito(web);

                        convs_pref.get(i).setContatti(contatti);

                        //fine contact
                    }
                }

            }
            catch (Exception e)
            {
                Log.d("Qui", "Allarme!");
                e.printStackTrace();

                // When the fragment is detached no toast can be shown, so the partial list is
                // returned at once; the finally block still closes the connection.
                if (getActivity() == null) {return convs_pref;}

                // doInBackground runs off the UI thread, so the toast is posted to it.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d("ERRORE DOWNLOAD", "Il Download dei Convenzionati non è andato a buon fine [1]");

                        if (getActivity() != null) {
                            ((Menu_Activity) getActivity()).showAToast("Il Download dei Convenzionati non è andato a buon fine");
                        }
                    }
                });
            }
            finally
            {
                // Closing the reader also closes the response stream beneath it, and errors while
                // closing are ignored; disconnect then releases the connection.
                try { if (reader != null) reader.close(); } catch (Exception e) { }
                if (connection != null) connection.disconnect();
            }

            // Returns the list even after an error, and onPostExecute publishes a partial or empty
            // list the same way as a full one.
            return convs_pref;

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(List<Object_Convenzionato> convenzionato) {
            // Only dismisses the dialog; the field keeps its reference until onPause, onStop or
            // onDestroy clears it.
            if (aDialog != null) {
                aDialog.dismiss();
            }

            // This is only logged. An empty result still replaces the activity's list, so
            // update_list shows the empty text.
            if (convenzionato == null || convenzionato.size() == 0) {
                Log.d("NO CONVS", "La lista dei convenzionati è vuota");
            }

            // A detached fragment skips publishing, so the activity keeps its earlier list.
            if (getActivity() == null) {
                return;
            }

            ((Menu_Activity)getActivity()).convs_pref = convenzionato;

            Log.d("READ ORDER PREFERRED", "VALUE: " + readOrderGlobal());
            if(readOrderGlobal()!=null)
            {
                MODALITA =  readOrderGlobal();
                if(MODALITA.equals("")) MODALITA = "p";
            }
            else
            {
                MODALITA = "p";
            }

            // Sorts convs_pref, the same list object the task returned as convenzionato, before
            // update_list reads it back from the activity. Mode d keeps the order the server sent.
            if(MODALITA.equals("r"))
            {
                order_list_rating();
            }
            else if(!MODALITA.equals("d"))
            {
                order_list_name();
            }
            update_list(MODALITA,"");

        }
    }
}
