/*
 * Shows a list of holiday special offers for the host Menu_Activity. It reuses the menus the
 * activity already holds, or downloads them as a JSON array in the background when that list is
 * empty. onCreateView reads the endpoint, the shared menu list, the selection map and any saved
 * scroll position from the host. When the device is offline it shows a retry/back dialog;
 * otherwise it sets up the ListView and its click handler. DownMenus parses the JSON into
 * Object_Menu items, hands them to both the fragment and the host, and calls update_list, which
 * builds index-aligned column lists, optionally filtered by a spoken name, for
 * Custom_List_MenuSpeciali. Clicking a row copies that offer into menu_sel and conv_sel, saves the
 * scroll state to the host and asks it to display view 102.
 */
package it.torvirel.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Risultati_Speciale_Feste_Fragment extends Fragment {
    /**
     * Created in onCreate so lifecycle methods never see null; onCreateView replaces it with the
     * layout's list only on the online branch, so when offline it stays a detached placeholder.
     */
    ListView list;
    TextView testo;
    /**
     * Progress dialog created in DownMenus.onPreExecute; onPostExecute dismisses it, and onPause,
     * onStop and onDestroy dismiss it and set it to null.
     */
    ProgressDialog aDialog;
    /**
     * Speech recognition candidates gathered in onActivityResult; only the first entry is used as
     * a name filter, then the list is cleared.
     */
    protected ArrayList<String> RESULTS = new ArrayList<>();
    /**
     * Both maps describe the clicked offer. menu_sel is replaced in onCreateView by the host's own
     * map, so clicks write straight into it, while conv_sel stays fragment-owned and is assigned
     * to the static Menu_Activity.conv_sel.
     */
    HashMap<String, String> conv_sel = new HashMap<>(), menu_sel = new HashMap<>();

    RelativeLayout lay_sep;

    View rootView;

    /**
     * Holds the same list object as the host after onCreateView; onPostExecute swaps in the
     * downloaded list for both, and update_list and the click handler read from it.
     */
    List<Object_Menu> menus = new ArrayList<>();
    /**
     * Rebuilt from scratch on every update_list call; the previous instance is cleared first.
     */
    Custom_List_MenuSpeciali adapter2;

    int metri = -1;

    /**
     * URL_SPECIALE_FESTE is copied from the host in onCreateView and is the address DownMenus
     * downloads from.
     */
    String URL_RICERCA = "", URL_SPECIALE_FESTE = "";
    /**
     * Passed to the adapter and written into every selection map as "modalita"; update_list also
     * overrides its modalita argument with this value.
     */
    String MODALITA = "speciale_feste";

    /**
     * Prefix for the relative "img" and "url" paths in the JSON, so "a.jpg" becomes Server.HOST +
     * "/a.jpg".
     */
    String site = Server.HOST + "/";
    /**
     * Starts as the host's value and is overwritten with the tipo of each clicked offer before
     * being stored in both maps.
     */
    int TIPO = -1;
    /**
     * Saved ListView scroll state; filled on click, pause and stop, and restored in onResume and
     * after each adapter rebuild.
     */
    Parcelable state;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("Risultati_SpFeste_Frag", "onCreate()");

        // A list built on the context exists from the start, so onResume and the pause/stop
        // handlers can run even when the offline branch of onCreateView never assigns the layout's
        // list.
        list = new ListView(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Risultati_SpFeste_Frag", "onCreateView");

        // The results layout is shared with other screens; the separator row is hidden because
        // this screen has no section header.
        rootView = inflater.inflate(R.layout.fragment_risultati_ricerca, container, false);

        lay_sep = rootView.findViewById(R.id.lay_sep);
        lay_sep.setVisibility(View.GONE);

        testo = rootView.findViewById(R.id.testo);

        // Each cast requires the host to be Menu_Activity; any other host would throw
        // ClassCastException here.
        URL_SPECIALE_FESTE = ((Menu_Activity) getActivity()).URL_SPECIALE_FESTE;
        metri = ((Menu_Activity) getActivity()).metri;
        TIPO = ((Menu_Activity) getActivity()).TIPO;
        menus = ((Menu_Activity) getActivity()).menus;
        // Aliasing the host's map means every put in the click handler is immediately visible to
        // the host, even before the explicit assignment back.
        menu_sel = ((Menu_Activity) getActivity()).menu_sel;

        Log.d("URL_RICERCA", "" + URL_RICERCA);
        Log.d("metri", "" + metri);
        Log.d("TIPO",""+TIPO);

        // Offline: a non-cancelable dialog forces a choice; retry asks the host for view 1000,
        // back finishes the activity. No list setup or download happens in this case.
        if (!isNetworkAvailable()) {
            if (getActivity() != null) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setCancelable(false);
                alert.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
                alert.setMessage(getResources().getString(R.string.messaggio_connessione));
                alert.setPositiveButton(getResources().getString(R.string.messaggio_ritenta), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Log.d("RISULTATI_SP_FESTE 1", "displayView(1000)");
                        ((Menu_Activity) getActivity()).displayView(1000);
                    }
                });
                alert.setNegativeButton(getResources().getString(R.string.messaggio_indietro), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        getActivity().finish();
                    }
                });
                alert.show();
            }
        } else {
            list = rootView.findViewById(R.id.list);

            // The host's saved state outlives this fragment instance, so when present it replaces
            // the fragment's own field and the list reopens at the position the user left.
            if (((Menu_Activity) getActivity()).state_SpecialeFesteList != null)
                state = ((Menu_Activity) getActivity()).state_SpecialeFesteList;

            // The adapter is not set yet at this point; update_list restores the same state again
            // after attaching rows. Any exception from the restore is only printed.
            try {
                if(state != null){
                    Log.d("1 test pos list", "trying to restore listview state..");
                    list.onRestoreInstanceState(state);
                }else{
                    Log.d("1 test pos list", "setSelection(0)..");
                    list.setSelection(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Converts margins from dp to pixels with densityDpi / 160 as the scale. At 480 dpi
            // the scale is 3, giving 24 px left and right and 18 px top and bottom; the int cast
            // truncates fractions.
            int densityDpi = getContext().getResources().getDisplayMetrics().densityDpi;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int ingrandimento_margine = 8, ingrandimento_margine_top = 6;
            int marginLeft = (int) ((densityDpi / 160f) * ingrandimento_margine);
            int marginRight = (int) ((densityDpi / 160f) * ingrandimento_margine);
            int marginTop = (int) ((densityDpi / 160f) * ingrandimento_margine_top);
            int marginBottom = (int) ((densityDpi / 160f) * ingrandimento_margine_top);
            params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            list.setLayoutParams(params);

            // Rows are matched to offers by the id in the row's hidden TextView rather than by
            // position, since a name filter in update_list makes row positions differ from indexes
            // in menus.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                    String value = (String) list.getItemAtPosition(position);

                    String nome = "", desc = "", idConv = "", id = "", via = "", zip = "", cit = "", pro = "";

                    int tipo = -1;
                    String logo = "", imgSrc = "", urlPage = "", prezzo = "", prezzo_s = "", periodo = "";

                    // The loop has no break, so with duplicate ids the last match wins; with no
                    // match every field stays empty and tipo stays -1.
                    for (int i = 0; i < menus.size(); i++) {
                        String id_clk = "" + ((TextView) view.findViewById(R.id.id_hidden)).getText();

                        if (menus.get(i).getid().equals(id_clk)) {
                            Log.d("TEST ID", "" + id_clk);

                            id = menus.get(i).getid();
                            nome = menus.get(i).getNome();
                            desc = menus.get(i).getDescrizione();
                            idConv = menus.get(i).getidConv();
                            tipo = menus.get(i).getTipo();
                            // The field is updated too, so the later puts of TIPO match this
                            // offer's tipo.
                            TIPO = tipo;
                            via = menus.get(i).getLocation().getIndirizzo();
                            zip = menus.get(i).getLocation().getZipcode();
                            cit = menus.get(i).getLocation().getCitta();
                            pro = menus.get(i).getLocation().getProvincia();
                            periodo = menus.get(i).getPeriodo();
                            logo = menus.get(i).getLogo();
                            imgSrc = menus.get(i).getImgSrc();
                            urlPage = menus.get(i).getUrlPage();
                            prezzo = menus.get(i).getPrezzo();
                            prezzo_s = menus.get(i).getPrezzoScont();
                        }
                    }

                    // capitalizeString is applied to street and city for display; a null value
                    // there throws, lands in the catch and shows the error toast instead of
                    // navigating.
                    try {
                        menu_sel.put("id", id);
                        menu_sel.put("nome", nome);
                        menu_sel.put("tipo", String.valueOf(tipo));
                        menu_sel.put("desc", String.valueOf(desc));
                        menu_sel.put("periodo", periodo);
                        menu_sel.put("via", String.valueOf(capitalizeString(via)));
                        menu_sel.put("zip", String.valueOf(zip));
                        menu_sel.put("cit", String.valueOf(capitalizeString(cit)));
                        menu_sel.put("pro", String.valueOf(pro));
                        menu_sel.put("logo", logo);
                        menu_sel.put("imgsrc", imgSrc);
                        menu_sel.put("url", urlPage);
                        menu_sel.put("tipo", String.valueOf(TIPO));
                        menu_sel.put("prezzo", String.valueOf(prezzo));
                        menu_sel.put("prezzo_s", String.valueOf(prezzo_s));
                        menu_sel.put("modalita", "speciale_feste");

                        // conv_sel carries the venue side of the offer, keyed by convenzionato id
                        // rather than offer id.
                        conv_sel.put("id", idConv);
                        conv_sel.put("nome", nome);
                        conv_sel.put("via", String.valueOf(capitalizeString(via)));
                        conv_sel.put("zip", String.valueOf(zip));
                        conv_sel.put("cit", String.valueOf(capitalizeString(cit)));
                        conv_sel.put("pro", String.valueOf(pro));
                        conv_sel.put("logo", logo);
                        conv_sel.put("tipo", String.valueOf(TIPO));
                        conv_sel.put("modalita", "speciale_feste");

                        // The scroll position is saved in both the field and the host before
                        // navigating away, so returning to this screen reopens at the clicked row.
                        if (list != null) {
                            Log.d("test", "saved");
                            state = list.onSaveInstanceState();

                            ((Menu_Activity) getActivity()).state_SpecialeFesteList = list.onSaveInstanceState();
                        }

                        // conv_sel goes into a static field on Menu_Activity while menu_sel goes
                        // into the instance; view 102 is then asked to show the selection.
                        Menu_Activity.conv_sel = conv_sel; //DATI CONVENZIONATO
                        ((Menu_Activity) getActivity()).menu_sel = menu_sel; //DATI MENU SELEZIONATO

                        ((Menu_Activity) getActivity()).displayView(102);

                        Log.d("DATI MENU CLICCATO", "TIPO: " + TIPO +
                                "\nID MENU: " + id + "\nPERIODO: " + periodo + "\nNOME: " + nome);
                    } catch (Exception e) {
                        Log.d("ERROR", "E: " + e);
                        ((Menu_Activity) getActivity()).showAToast("Errore di ricezione dati del convenzionato selezionato");
                    }
                }
            });

            // usa i menu già presenti, altrimenti li scarica
            if (menus != null && menus.size() > 0) {
                // An empty query lists every offer.
                update_list(MODALITA, "");
            } else {
                if(URL_RICERCA.equals(Server.HOST + "/smartApp/json/get_companies.php")){
                    ((Menu_Activity) getActivity()).displayView(1000);
                }else{
                    try {
                        // Any Throwable raised while starting the task is logged; the list then
                        // keeps whatever update_list showed before.
                        new DownMenus().execute();
                    } catch (Throwable throwable) {
                        Log.d("ERRORE:", "" + throwable);
                    }
                }
            }
        }
        // Required for onOptionsItemSelected to receive the alfabeto item.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Builds seven index-aligned lists, one entry per offer whose name contains the query
     * case-insensitively, or every offer for an empty query. For names "Trattoria Sole" and
     * "Pizzeria Luna" with query "luna", each list holds one entry, taken from the second offer.
     * With no offers it hides the list and shows the text view instead.
     */
    private void update_list(String modalita, String query) {
        if (menus != null && menus.size() > 0) {
            testo.setVisibility(View.INVISIBLE);
            list.setVisibility(View.VISIBLE);

            // Clearing the old adapter empties the visible rows before the replacement is
            // attached.
            if (adapter2 != null)
                adapter2.clear();

            // LOGO
            ArrayList<String> logo = new ArrayList<>();
            for (int i = 0; i < menus.size(); i++) {
                if (query != null && !query.equals("")) {
                    if (menus.get(i).getNome().toLowerCase().contains(query.toLowerCase())) {
                        logo.add(Server.HOST + "/files/convenzionati/" + menus.get(i).getidConv() + "/logo/" + android.net.Uri.encode(menus.get(i).getLogo()));
                    }
                } else {
                    logo.add(Server.HOST + "/files/convenzionati/" + menus.get(i).getidConv() + "/logo/" + android.net.Uri.encode(menus.get(i).getLogo()));
                }
            }

            // ID
            ArrayList<String> id = new ArrayList<>();
            for (int i = 0; i < menus.size(); i++) {
                if (query != null && !query.equals("")) {
                    if (menus.get(i).getNome().toLowerCase().contains(query.toLowerCase())) {
                        id.add(menus.get(i).getid());
                    }
                } else {
                    id.add(menus.get(i).getid());
                }
            }

            //NOME CONVENZIONATO
            ArrayList<String> nome = new ArrayList<>();
            for (int i = 0; i < menus.size(); i++) {
                if (query != null && !query.equals("")) {
                    if (menus.get(i).getNome().toLowerCase().contains(query.toLowerCase())) {
                        nome.add(menus.get(i).getNome());
                    }
                } else {
                    nome.add(menus.get(i).getNome());
                }
            }

            //QUALITY
            ArrayList<Integer> quality = new ArrayList<>();
            for (int i = 0; i < menus.size(); i++) {
                if (query != null && !query.equals("") && !menus.get(i).getNome().toLowerCase().contains(query.toLowerCase()))
                    continue;
                // Only the exact string "1" counts as quality; anything else, including the "0"
                // default set during download, maps to 0.
                if(menus.get(i).getQuality().equals("1"))
                    quality.add(1);
                else
                    quality.add(0);
            }

            //PERIODO
            ArrayList<String> periodo = new ArrayList<>();
            for (int i = 0; i < menus.size(); i++) {
                if (query != null && !query.equals("")) {
                    if (menus.get(i).getNome().toLowerCase().contains(query.toLowerCase())) {
                        periodo.add(menus.get(i).getPeriodo());
                    }
                } else {
                    periodo.add(menus.get(i).getPeriodo());
                }
            }

            //COMUNE PROVINCIA
            ArrayList<String> comune = new ArrayList<>();
            // Filters with contains directly; an empty query still keeps every offer because any
            // string contains "". City and province give "Roma (RM)" only when both are non-empty,
            // otherwise an empty entry keeps the lists aligned.
            for (int i = 0; i < menus.size(); i++) {
                if (menus.get(i).getNome().toLowerCase().contains(query.toLowerCase())) {
                    if (menus.get(i).getLocation() != null) {
                        if (menus.get(i).getLocation().getCitta() != null && !menus.get(i).getLocation().getCitta().equals("") &&
                                menus.get(i).getLocation().getProvincia() != null && !menus.get(i).getLocation().getProvincia().equals("")) {
                            comune.add(menus.get(i).getLocation().getCitta() + " (" + menus.get(i).getLocation().getProvincia() + ")");
                        } else {
                            comune.add("");
                        }
                    } else {
                        comune.add("");
                    }
                }
            }

            //PREZZO
            ArrayList<String> prezzo = new ArrayList<>();
            // The caller's modalita is ignored; the adapter always gets MODALITA.
            modalita = MODALITA;

            for (int i = 0; i < menus.size(); i++) {
                if (query != null && !query.equals("")) {
                    if (menus.get(i).getNome().toLowerCase().contains(query.toLowerCase())) {
                        // The price column shows the discounted price, not the full price.
                        prezzo.add(menus.get(i).getPrezzoScont()); // ARRAY DEI PREZZI SCONTATI DI FINE PAGINA
                    }
                } else {
                    prezzo.add(menus.get(i).getPrezzoScont());
                }
            }

            //adattatore per la lista
            if (getActivity() != null) {
                // Without an attached activity no new adapter is built, and the cleared previous
                // one, or null, is attached below.
                adapter2 = new Custom_List_MenuSpeciali((AppCompatActivity) getActivity(),
                        logo, id, nome, quality, comune, periodo, prezzo, modalita);
            }

            if (getActivity() != null) {
                // notifyDataSetChanged is posted to the UI thread, so this path also works when
                // reached from a non-UI callback.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        adapter2.notifyDataSetChanged();
                    }
                });
            }

            // State is restored only after the adapter is set so the saved position refers to real
            // rows; without saved state the list jumps to the top.
            list.setAdapter(adapter2);

            if (state != null) {
                Log.d("test position listview", "trying to restore listview state..");
                list.onRestoreInstanceState(state);
            } else {
                Log.d("test position listview", "setSelection(0)..");
                list.setSelection(0);
            }
        } else {
            list.setVisibility(View.INVISIBLE);
            testo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Clears a voice filter by rebuilding from the full list, but only when the full list
        // holds at least one offer.
        if (id == R.id.alfabeto) {
            // Requires at least one downloaded offer; otherwise a "no results" toast is shown.
            if (list != null && menus != null && menus.size() > 0) {
                update_list(MODALITA, "");
            } else {
                ((Menu_Activity) getActivity()).showAToast("La ricerca effettuata non ha prodotto nessun risultato");
            }

            // Returning true marks the item as handled; any other item falls through to the
            // superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //AsyncTask per il download dei menu
    public class DownMenus extends AsyncTask<Void, Void, List<Object_Menu>> {

        /**
         * Shows an indeterminate progress dialog and a download message in the text view. The
         * dialog is cancelable, but no cancel listener is set, so dismissing it does not stop the
         * task.
         */
        @Override
        protected void onPreExecute() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        aDialog = ProgressDialog.show(getActivity(), "", "Download in corso...", true);
                        aDialog.setIndeterminate(false);
                        aDialog.setCancelable(true);
                        aDialog.show();

                        testo.setText("Download in corso...");
                    }
                });
            }
        }

        @Override
        protected List<Object_Menu> doInBackground(Void... params) {
            // The download builds a fresh local list. onPostExecute stores it in the field and
            // hands it back to the host.
            List<Object_Menu> menus = new ArrayList<>();
            HttpURLConnection urlConnection = null;
            try {

                // Uses the endpoint copied from the host in onCreateView.
                URL url = new URL(URL_SPECIALE_FESTE);
                Log.d("URL_SPECIALE_FESTE", "" + URL_SPECIALE_FESTE);

                urlConnection = (HttpURLConnection) url.openConnection();
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

                // Lines are joined without separators; JSON parsing is unaffected because line
                // breaks between tokens carry no meaning.
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }

                // The response must be a top-level JSON array; anything else throws and ends in
                // the catch below with an empty list.
                JSONArray json = new JSONArray(total.toString());

                for (int k = 0; k < json.length(); k++) {
                    {
                        JSONObject obj_json = json.getJSONObject(k);

                        // Entries without a non-empty id are skipped entirely. The other fields
                        // use the same guard: not JSON null, not empty, and often not the literal
                        // text "null" in any case.
                        if (!obj_json.isNull("id") && obj_json.getString("id") != null && !obj_json.getString("id").equals("")) {
                            Object_Menu menu = new Object_Menu();
                            // The index is taken before the add, so menus.get(i) always refers to
                            // the item just appended.
                            int i = menus.size();
                            menus.add(menu);
                            menus.get(i).setId(obj_json.getString("id"));

                            //NOME CONVENZIONATO
                            if (!obj_json.isNull("name") && obj_json.getString("name") != null && !obj_json.getString("name").equals("")) {
                                // Title-cases the name and lowers the conjunction: "RISTORANTE
                                // SOLE E MARE" becomes "Ristorante Sole E Mare" and then
                                // "Ristorante Sole e Mare".
                                String up_string = capitalizeString(obj_json.getString("name")).replace(" E ", " e ");
                                menus.get(i).setNome(up_string);
                            } else {
                                menus.get(i).setNome("Nome Convenzionato");
                            }

                            // The convenzionato id is set only when present, otherwise Object_Menu
                            // keeps its own default.
                            if (!obj_json.isNull("convenzionato_id") && obj_json.getString("convenzionato_id") != null && !obj_json.getString("convenzionato_id").equals("") &&
                                    !obj_json.getString("convenzionato_id").toLowerCase().equals("null")) {
                                menus.get(i).setIdConv(obj_json.getString("convenzionato_id"));
                            }

                            if (!obj_json.isNull("ristorazione") && obj_json.getString("ristorazione") != null && !obj_json.getString("ristorazione").equals("")) {
                                // A non-numeric value throws NumberFormatException, caught below;
                                // parsing stops and the offers already added are still returned.
                                menus.get(i).setTipo(Integer.parseInt(obj_json.getString("ristorazione")));
                            } else {
                                menus.get(i).setTipo(-1);
                            }

                            // A missing quality defaults to "0", which update_list shows as no
                            // quality badge.
                            if (!obj_json.isNull("quality") && obj_json.getString("quality") != null && !obj_json.getString("quality").equals("") &&
                                    !obj_json.getString("quality").toLowerCase().equals("null")) {
                                menus.get(i).setQuality(obj_json.getString("quality"));
                            } else {
                                menus.get(i).setQuality("0");
                            }

                            //PREZZO
                            if (!obj_json.isNull("prezzo") && obj_json.getString("prezzo") != null &&
                                    !obj_json.getString("prezzo").equals("") && !obj_json.getString("prezzo").toLowerCase().equals("null"))
                                menus.get(i).setPrezzo(obj_json.getString("prezzo"));


                            if (!obj_json.isNull("prezzo_scontato") && obj_json.getString("prezzo_scontato") != null &&
                                    !obj_json.getString("prezzo_scontato").equals("") && !obj_json.getString("prezzo_scontato").toLowerCase().equals("null")) {
                                menus.get(i).setPrezzoScont(obj_json.getString("prezzo_scontato"));
                            }

                            if (!obj_json.isNull("periodo") && obj_json.getString("periodo") != null &&
                                    !obj_json.getString("periodo").equals("") && !obj_json.getString("periodo").toLowerCase().equals("null")) {

                                // The period text may hold HTML and is converted to plain text, so
                                // "<b>24-26</b> dicembre" becomes "24-26 dicembre". API 24 and
                                // later use the mode-aware overload.
                                String desc_html;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    desc_html = Html.fromHtml(obj_json.getString("periodo"), Html.FROM_HTML_MODE_LEGACY).toString();
                                } else {
                                    desc_html = Html.fromHtml(obj_json.getString("periodo")).toString();
                                }
                                menus.get(i).setPeriodo(desc_html);
                            }

                            // The description is stored as received, with markup kept, and a fixed
                            // fallback text when missing.
                            if (!obj_json.isNull("testo") && obj_json.getString("testo") != null &&
                                    !obj_json.getString("testo").equals("") && !obj_json.getString("testo").toLowerCase().equals("null")) {
                                String desc_html = obj_json.getString("testo");
                                menus.get(i).setDescrizione(desc_html);
                            } else {
                                menus.get(i).setDescrizione("Descrizione dell'offerta non disponibile");
                            }

                            if (!obj_json.isNull("img") && obj_json.getString("img") != null &&
                                    !obj_json.getString("img").equals("") && !obj_json.getString("img").toLowerCase().equals("null")) {
                                // Image and page paths are relative in the JSON and get the site
                                // prefix; a missing value becomes an empty string.
                                menus.get(i).setImgSrc(site + obj_json.getString("img"));
                            } else {
                                menus.get(i).setImgSrc("");
                            }

                            if (!obj_json.isNull("url") && obj_json.getString("url") != null &&
                                    !obj_json.getString("url").equals("") && !obj_json.getString("url").toLowerCase().equals("null")) {
                                menus.get(i).setUrlPage(site + obj_json.getString("url"));
                            } else {
                                menus.get(i).setUrlPage("");
                            }

                            if (!obj_json.isNull("logoSrc") && obj_json.getString("logoSrc") != null &&
                                    !obj_json.getString("logoSrc").equals("") && !obj_json.getString("logoSrc").toLowerCase().equals("null")) {
                                // Only the file name is stored; update_list builds the full logo
                                // URL from it.
                                menus.get(i).setLogo(obj_json.getString("logoSrc"));
                            }

                            // The location field is itself a JSON array encoded as a string and is
                            // parsed a second time. A single Location is reused across entries and
                            // overwritten each pass, so the last element wins; an empty array
                            // leaves the offer without a location.
                            if (!obj_json.isNull("location") && obj_json.getString("location") != null &&
                                    !obj_json.getString("location").equals("") && !obj_json.getString("location").toLowerCase().equals("null")) {
                                String address = obj_json.getString("location");

                                JSONArray json_location = new JSONArray(address);

                                Object_Menu.Location location = menus.get(i).new Location();

                                for (int j = 0; j < json_location.length(); j++) {
                                    JSONObject obj_json_location = json_location.getJSONObject(j);

                                    String via = "", cit = "", pro = "", zip = "";

                                    // Address, city and province are HTML-decoded like the period;
                                    // the zip code is taken as is.
                                    if (!obj_json_location.isNull("address") && obj_json_location.getString("address") != null &&
                                            !obj_json_location.getString("address").equals("") && !obj_json_location.getString("address").toLowerCase().equals("null")) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            via = Html.fromHtml(obj_json_location.getString("address"), Html.FROM_HTML_MODE_LEGACY).toString();
                                        } else {
                                            via = Html.fromHtml(obj_json_location.getString("address")).toString();
                                        }
                                    }

                                    if (!obj_json_location.isNull("city") && obj_json_location.getString("city") != null &&
                                            !obj_json_location.getString("city").equals("") && !obj_json_location.getString("city").toLowerCase().equals("null")) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            cit = Html.fromHtml(obj_json_location.getString("city"), Html.FROM_HTML_MODE_LEGACY).toString();
                                        } else {
                                            cit = Html.fromHtml(obj_json_location.getString("city")).toString();
                                        }
                                    }

                                    if (!obj_json_location.isNull("province") && obj_json_location.getString("province") != null &&
                                            !obj_json_location.getString("province").equals("") && !obj_json_location.getString("province").toLowerCase().equals("null")) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            pro = Html.fromHtml(obj_json_location.getString("province"), Html.FROM_HTML_MODE_LEGACY).toString();
                                        } else {
                                            pro = Html.fromHtml(obj_json_location.getString("province")).toString();
                                        }
                                    }

                                    if (!obj_json_location.isNull("zipCode") && obj_json_location.getString("zipCode") != null &&
                                            !obj_json_location.getString("zipCode").equals("") && !obj_json_location.getString("zipCode").toLowerCase().equals("null")) {
                                        zip = obj_json_location.getString("zipCode");
                                    }

                                    if (via.equals("null"))
                                        via = "N.D.";
                                    if (cit.equals("null"))
                                        cit = "N.D.";
                                    if (pro.equals("null"))
                                        pro = "N.D.";
                                    if (pro.equals("null"))
                                        pro = "N.D.";

                                    // Fields that fail the guards stay empty strings, never null.
                                    location.setIndirizzo(via);
                                    location.setCitta(cit);
                                    location.setProvincia(pro);
                                    location.setZipcode(zip);

                                    menus.get(i).setLocation(location);
                                }
                            } else {
                                //SE LOCATION E' NULL AGGIUNGO UN ELEMENTO VUOTO
                                Object_Menu.Location location = menus.get(i).new Location();

                                location.setIndirizzo("");
                                location.setCitta("");
                                location.setProvincia("");
                                location.setZipcode("");

                                menus.get(i).setLocation(location);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Log.d("Qui", "Allarme!");
                e.printStackTrace();

                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("ERRORE DOWNLOAD", "Il Download dei menu non è andato a buon fine [0_1].");
                            ((Menu_Activity) getActivity()).showAToast("Il Download dei menu non è andato a buon fine");
                            testo.setText("Il Download dei menu non è andato a buon fine.");

                        }
                    });
                }
            } catch (OutOfMemoryError ooe) {
                Log.d("Qui", "Allarme!");
                ooe.printStackTrace();

                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("ERRORE DOWNLOAD", "Il Download dei menu non è andato a buon fine [0_2].");
                            ((Menu_Activity) getActivity()).showAToast("Il Download dei menu non è andato a buon fine per un errore di memoria del dispositivo");
                            testo.setText("Il Download dei menu non è andato a buon fine per un errore di memoria del dispositivo.");

                        }
                    });
                }
            } finally {
                // The connection is released whether parsing succeeded or failed.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            return menus;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(List<Object_Menu> result) {
            // Runs on the UI thread. It closes the progress dialog, stores the result in the
            // field, and also in the host when the host's list is non-null, then redraws. With an
            // empty result update_list shows the text view, which holds the last download or error
            // message.
            if (aDialog != null)
                aDialog.dismiss();

            Log.d("NUMERO", "" + result.size());
            menus = result;
            if (getActivity() != null && ((Menu_Activity) getActivity()).menus != null) {
                ((Menu_Activity) getActivity()).menus = result;
            }

            update_list(MODALITA, "");
        }
    }

    //metodo per l'impostazione della prima lettera maiuscola nel nome del convenzionato
    public static String capitalizeString(String str) {
        // Lowercases the string, then uppercases the first letter after the start or any
        // whitespace, '.', apostrophe, slash, backslash or hyphen. "dell'ORSO - via roma" becomes
        // "Dell'Orso - Via Roma". Digits neither count as letters nor reset the flag, so "3rd"
        // becomes "3Rd". A null argument throws NullPointerException.
        str = str.toLowerCase();

        char ch[] = str.toCharArray();
        boolean found = false;
        for (int i = 0; i < ch.length; i++) {
            // First letter of a word: convert into Uppercase
            if (!found && Character.isLetter(ch[i])) {
                ch[i] = Character.toUpperCase(ch[i]);
                found = true;
            }
            // Separator: the next letter starts a new word
            else if (Character.isWhitespace(ch[i]) || ch[i] == '.'
                    || ch[i] == '\'' || ch[i] == '/' || ch[i] == '\\' || ch[i] == '-') {
                found = false;
            }
        }

        return String.valueOf(ch);
    }

    /**
     * Reports false without an attached activity or when there is no connected active network.
     */
    private boolean isNetworkAvailable() {
        if (getActivity() != null) {
            ConnectivityManager connMgr = (ConnectivityManager) getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } else {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 carries speech recognition results; with RESULT_OK every candidate is
        // appended to RESULTS.
        super.onActivityResult(requestCode, resultCode, data);

        if (getActivity() != null) {
            if (requestCode == 1) {
                if (resultCode == getActivity().RESULT_OK) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    for (int i = 0; i < result.size(); i++)
                        RESULTS.add(result.get(i));
                }
            }

            // The first candidate becomes the name filter and RESULTS is cleared so the next
            // search starts empty; other request codes or a cancelled recognition reach this check
            // with no results and show "Nessun risultato".
            if (RESULTS != null && RESULTS.size() > 0) {
                update_list(MODALITA, "" + RESULTS.get(0));
                RESULTS.clear();
            } else {
                ((Menu_Activity) getActivity()).showAToast("Nessun risultato");
            }
        } else {
            ((Menu_Activity) getActivity()).showAToast("Nessun risultato");
        }
    }

    /**
     * Scrolls to the top and drops the host's saved position; the fragment's own state field is
     * left unchanged.
     */
    public void resetListScroll() {
        Log.i("Risultati Ricerca", "resetListScroll()");
        if (getActivity() != null && list != null) {
            list.setSelection(0);
            ((Menu_Activity) getActivity()).state_SpecialeFesteList = null;
        }
    }

    @Override
    public void onResume() {
        Log.d("Risultati_SpFeste_Frag", "onResume");
        if (getActivity() != null) {
            // Restores the saved position when there is one, otherwise shows the list from the
            // top.
            if (list != null && state != null) {
                Log.d("test", "resumed");
                list.onRestoreInstanceState(state);
            } else if (list != null) {
                list.setSelection(0);
            }
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d("Risultati_SpFeste_Frag", "onPause");

        // The dialog is dismissed so it does not outlive the paused screen, and the current scroll
        // state is saved into the field for onResume.
        if (getActivity() != null) {
            if (aDialog != null) {
                aDialog.dismiss();
                aDialog = null;
            }

            if (list != null)
                state = list.onSaveInstanceState();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d("Risultati_SpFeste_Frag", "onStop");
        // Repeats the pause cleanup, since each step only acts when its object is still non-null.
        if (getActivity() != null) {
            if (aDialog != null) {
                aDialog.dismiss();
                aDialog = null;
            }

            if (list != null)
                state = list.onSaveInstanceState();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d("Risultati_SpFeste_Frag", "onDestroy");
        // Closes any remaining progress dialog; System.gc only requests a collection from the
        // runtime.
        if (getActivity() != null) {
            if (aDialog != null) {
                aDialog.dismiss();
                aDialog = null;
            }
        }

        Log.i("Risultati Ricerca Frag", "System.gc();");
        System.gc();

        super.onDestroy();
    }
}
