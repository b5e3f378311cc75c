/*
 * Shows the company search filters (province, city, distance, discount level, rating, lunch or
 * dinner days and extra flags) and turns them into a query URL for get_companies.php. onCreateView
 * reads Menu_Activity.URL_RICERCA, restores the controls from it through getFromUrl, loads the
 * place choice from the activity's prefs, and wires click handlers that change fields and set
 * modify. The save menu item calls get_filters, which builds the URL, stores the place in prefs,
 * copies every filter value into Menu_Activity and asks it to display view 21. All shared data
 * (URL, flags1, province and city lists) lives in Menu_Activity fields, read and written through
 * casts, so the fragment must be attached to a Menu_Activity.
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

/**
 * Fields hold the filter state between the controls and get_filters; -1 or an empty string means
 * that filter is not set.
 */
public class Filtri_Risto extends Fragment {

    /**
     * Root view from onCreateView. get_filters looks up the discount and rating buttons through it
     * again, so it must be set before save is handled.
     */
    View v;
    TextView azzera, altroLayText;

    Button provincia, citta;
    ListView altroLay;

    /**
     * After any click on either button, at most one of the two is selected; a selected one makes
     * the checked days apply to that meal only when the URL is built.
     */
    Button b_pranzo, b_cena;                                    // BOTTONI PRANZO - CENA

    /**
     * onCreateView disables this box and gives it a hint, so on save its text is either empty or
     * the value getFromUrl restored from "metri".
     */
    EditText distanza;

    /**
     * Becomes "a_" plus the package versionName, cached in Menu_Activity.APP_V and sent as the
     * app_v parameter.
     */
    String nameversion = "";

    /**
     * Index 0 to 4 stands for discount 10, 20, 30, 40, 50 in both getFromUrl and get_filters.
     */
    Button[] sconto = new Button[5];
    /**
     * Index 0 to 4 stands for rating 1 to 5.
     */
    Button[] giudizio = new Button[5];

    /**
     * Index i is day number i + 1 in the URL day lists; the ids run from check_lun to check_dom.
     */
    CheckBox[] giorni = new CheckBox[7];

    /**
     * Comma list of checked day numbers built in get_filters, for example "1,3,5"; empty means no
     * day was checked.
     */
    String settimana = "";
    /**
     * 1 when the matching meal button is selected, otherwise -1; get_filters recomputes both from
     * the buttons.
     */
    int pranzo = -1;
    int cena = -1;

    /**
     * -1 when no button is selected, otherwise the chosen discount (10 to 50) or rating (1 to 5).
     */
    int sconto_m = -1;
    int giudizio_m = -1;

    /**
     * -1 means no distance. get_filters adds provincia and comuni only while this is below 1.
     */
    int metri = -1;

    /**
     * The name and category values are read from Menu_Activity in onCreateView and written back to
     * it by get_filters.
     */
    String nome_selected = "";
    String cat_selected = "Scegli una categoria";
    String sub_cat_selected = "Scegli una sotto categoria";
    String id_cat_selected = "";
    String id_sub_cat_selected = "";

    /**
     * The names double as button labels; an empty id means no place filter, and get_filters
     * appends provincia or comuni only for a non-empty id.
     */
    String prov_selected = "Tutte le provincie";
    String cit_selected = "Tutti i comuni";
    String id_prov_selected = "";
    String id_cit_selected = "";

    /**
     * Replaced in onCreateView by the activity's URL. get_filters compares against the bare base
     * string to choose '?' or '&' before each new parameter.
     */
    String URL_RICERCA = Server.HOST + "/smartApp/json/get_companies.php";
    /**
     * The categorie value taken from the URL at creation, kept so that rebuilding the URL from the
     * base still carries the category.
     */
    String CATEGS = "";

    /**
     * Set by every control change; on save, true makes get_filters start from the base URL instead
     * of the current one, and it is then reset to false.
     */
    boolean modify = false;

    /**
     * Scans from the first occurrence of search_value to the first '=' after it, then up to the
     * next '&' or the end. For "x.php?provincia=12&comuni=7", "provincia" gives "12" and "comuni"
     * gives "7". If the text is missing or at index 0, start and end keep 0 and the length and the
     * whole url comes back, so callers test contains first.
     */
    String parseUrlValue(String url, String search_value) {
        int start = 0;
        int end = url.length();

        if (url.indexOf(search_value) != 0 && url.indexOf(search_value) != -1) {

            for (int j = url.indexOf(search_value); j < url.length(); j++) {

                if (start == 0 && url.charAt(j) == '=') {
                    start = j + 1;
                }

                if (start != 0 && url.charAt(j) == '&') {
                    end = j;
                    break;
                }

            }
        }

        return url.substring(start, end);
    }

    /**
     * Reuses the scan of parseUrlValue only to locate end: the '&' after the value, or the string
     * length when the value is last.
     */
    String deleteUrlValue(String url, String search_value) {
        int start = 0;
        int end = url.length();

        if (url.indexOf(search_value) != 0 && url.indexOf(search_value) != -1) {

            for (int j = url.indexOf(search_value); j < url.length(); j++) {

                if (start == 0 && url.charAt(j) == '=') {
                    start = j + 1;
                }

                if (start != 0 && url.charAt(j) == '&') {
                    end = j;
                    break;
                }

            }
        }
        // The cut starts one character before the key, on its '?' or '&', and stops before the
        // next '&', so the following parameter keeps its own separator; after a '?', the '?'
        // stays and that '&' is dropped instead. For example,
        // "x.php?a=1&sconto_pranzo=1,2&b=3" becomes "x.php?a=1&b=3". The key must be present: if
        // it is missing, start becomes -2 and substring throws, so every caller checks contains()
        // first.
        start = url.indexOf(search_value) - 1;
        if (url.charAt(start) == '?' && end < url.length())
            return url.substring(0, start + 1) + url.substring(end + 1);

        // When the removed pair is the last one, its leading '&' goes with it:
        // "x.php?a=1&sconto_cena=2" becomes "x.php?a=1".
        return url.substring(0, start) + (url.length() > end ? url.substring(end, url.length()) : "");
    }

    /**
     * Pushes values parsed from url onto the controls: place labels and ids, distance, discount,
     * rating, meal buttons and day boxes. Discount, rating and day controls are only ever selected
     * here, never cleared, so it relies on freshly inflated views.
     */
    void getFromUrl(String url) {

        Log.d("getFromUrl", "START");

        //luogo
        if (url != null && url.contains("provincia")) {

            // Place state is reset first, so a province id not found in id_provincie leaves the
            // "all provinces" values in place.
            prov_selected = "Tutte le provincie";
            cit_selected = "Tutti i comuni";
            id_prov_selected = "";
            id_cit_selected = "";

            if (!parseUrlValue(url, "provincia").equals("")) {
                // id_provincie and nomi_provincie are parallel lists: the id matched at index i
                // gives the name at index i.
                for (int i = 0; i < ((Menu_Activity) getActivity()).id_provincie.size(); i++) {
                    if (((Menu_Activity) getActivity()).id_provincie.get(i).equals(parseUrlValue(url, "provincia"))) {
                        prov_selected = ((Menu_Activity) getActivity()).nomi_provincie.get(i);
                        id_prov_selected = ((Menu_Activity) getActivity()).id_provincie.get(i);

                        provincia.setText(prov_selected);
                        break;
                    }
                }
            } else {
                provincia.setText(prov_selected);
                citta.setText(cit_selected);
            }

            if (url.contains("comuni")) {

                if (parseUrlValue(url, "comuni").equals("")) {
                    citta.setText(cit_selected);
                } else {

                    // sub_city_rows is indexed like id_provincie, with one list of rows per
                    // province; each row holds the city id at 0 and the name at 1. Only the
                    // province whose id equals id_prov_selected is searched.
                    for (int i = 0; i < ((Menu_Activity) getActivity()).id_provincie.size(); i++) {
                        if (id_prov_selected != null) {
                            if (((Menu_Activity) getActivity()).id_provincie.get(i).equals(id_prov_selected)) {

                                for (int j = 0; j < ((Menu_Activity) getActivity()).sub_city_rows.get(i).size(); j++) {
                                    if (((Menu_Activity) getActivity()).sub_city_rows.get(i).get(j).get(0).equals(parseUrlValue(url, "comuni"))) {

                                        cit_selected = ((Menu_Activity) getActivity()).sub_city_rows.get(i).get(j).get(1);
                                        id_cit_selected = ((Menu_Activity) getActivity()).sub_city_rows.get(i).get(j).get(0);

                                        citta.setText(cit_selected);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            prov_selected = "Tutte le provincie";
            cit_selected = "Tutti i comuni";
            id_prov_selected = "";
            id_cit_selected = "";

            provincia.setText("Tutte le provincie");
            citta.setText(cit_selected);
        }

        if (url != null && url.contains("metri")) {
            // Also copied to Menu_Activity.metri; get_filters treats an unchanged distance text
            // equal to that value as no distance. parseInt throws if the value is not a whole
            // number.
            distanza.setText(parseUrlValue(url, "metri"));
            ((Menu_Activity) getActivity()).metri = Integer.parseInt(parseUrlValue(url, "metri"));
        }

        // An exact match of 10, 20, 30, 40 or 50 selects button 0 to 4; any other value selects
        // nothing.
        if (url != null && url.contains("sconto")) {
            if (parseUrlValue(url, "sconto").equals("10"))
                sconto[0].setSelected(true);
            else if (parseUrlValue(url, "sconto").equals("20"))
                sconto[1].setSelected(true);
            else if (parseUrlValue(url, "sconto").equals("30"))
                sconto[2].setSelected(true);
            else if (parseUrlValue(url, "sconto").equals("40"))
                sconto[3].setSelected(true);
            else if (parseUrlValue(url, "sconto").equals("50"))
                sconto[4].setSelected(true);
        }

        if (url != null && url.contains("giudizio")) {
            // An exact match of 1 to 5 selects giudizio[value - 1]; other values select nothing.
            if (parseUrlValue(url, "giudizio").equals("1"))
                giudizio[0].setSelected(true);
            else if (parseUrlValue(url, "giudizio").equals("2"))
                giudizio[1].setSelected(true);
            else if (parseUrlValue(url, "giudizio").equals("3"))
                giudizio[2].setSelected(true);
            else if (parseUrlValue(url, "giudizio").equals("4"))
                giudizio[3].setSelected(true);
            else if (parseUrlValue(url, "giudizio").equals("5"))
                giudizio[4].setSelected(true);
        }

        // Each digit 1 to 7 found in the comma list checks giorni[digit - 1], so "1,3" checks the
        // first and third boxes. Both meal blocks check the same day boxes.
        if (url != null && url.contains("sconto_pranzo")) {
            pranzo = 1;
            b_pranzo.setSelected(true);
            if (parseUrlValue(url, "sconto_pranzo").contains("1"))
                giorni[0].setChecked(true);
            if (parseUrlValue(url, "sconto_pranzo").contains("2"))
                giorni[1].setChecked(true);
            if (parseUrlValue(url, "sconto_pranzo").contains("3"))
                giorni[2].setChecked(true);
            if (parseUrlValue(url, "sconto_pranzo").contains("4"))
                giorni[3].setChecked(true);
            if (parseUrlValue(url, "sconto_pranzo").contains("5"))
                giorni[4].setChecked(true);
            if (parseUrlValue(url, "sconto_pranzo").contains("6"))
                giorni[5].setChecked(true);
            if (parseUrlValue(url, "sconto_pranzo").contains("7"))
                giorni[6].setChecked(true);
        }

        if (url != null && url.contains("sconto_cena")) {
            cena = 1;
            b_cena.setSelected(true);
            if (parseUrlValue(url, "sconto_cena").contains("1"))
                giorni[0].setChecked(true);
            if (parseUrlValue(url, "sconto_cena").contains("2"))
                giorni[1].setChecked(true);
            if (parseUrlValue(url, "sconto_cena").contains("3"))
                giorni[2].setChecked(true);
            if (parseUrlValue(url, "sconto_cena").contains("4"))
                giorni[3].setChecked(true);
            if (parseUrlValue(url, "sconto_cena").contains("5"))
                giorni[4].setChecked(true);
            if (parseUrlValue(url, "sconto_cena").contains("6"))
                giorni[5].setChecked(true);
            if (parseUrlValue(url, "sconto_cena").contains("7"))
                giorni[6].setChecked(true);
        }

        // Both meal keys are present when get_filters wrote the "neither meal" case with days set,
        // so both buttons are cleared to restore that state.
        if (b_pranzo.isSelected() && b_cena.isSelected()) {
            b_pranzo.setSelected(false);
            b_cena.setSelected(false);
        }

        Log.d("getFromUrl", "END");
    }

    /**
     * Syncs every extra flag with the current URL: value 1 when its var text appears anywhere in
     * URL_RICERCA, otherwise -1, then redraws the list so the checkboxes follow. The adapter cast
     * needs set_graphic to have run in onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d("Filtri_Risto", "onResume");

        if (((Menu_Activity) getActivity()).URL_RICERCA != null && ((Menu_Activity) getActivity()).flags1 != null) {

            for (int i = 0; i < ((Menu_Activity) getActivity()).flags1.size(); i++) {
                if (!((Menu_Activity) getActivity()).URL_RICERCA.contains(((Menu_Activity) getActivity()).flags1.get(i).getVar()))
                    ((Menu_Activity) getActivity()).flags1.get(i).setVal(-1);
                else
                    ((Menu_Activity) getActivity()).flags1.get(i).setVal(1);
            }
        }

        // Altro
        ArrayAdapter<Search_Flag> adapterRis = (ArrayAdapter<Search_Flag>) altroLay.getAdapter();
        adapterRis.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The save item marks FROM_FILTERS on the activity and runs get_filters. If it throws, a toast
     * is shown and modify keeps its value, because the reset comes after the call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.save:
                try {
                    ((Menu_Activity) getActivity()).FROM_FILTERS = 1;
                    get_filters(modify);
                    modify = false;

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Impossibile applicare i filtri", Toast.LENGTH_SHORT).show();
                }
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_filtri_risto, null);

        // contains is called on this value right away, so Menu_Activity.URL_RICERCA must not be
        // null when the view is created.
        URL_RICERCA = ((Menu_Activity) getActivity()).URL_RICERCA;
        Log.d("URL_RICERCA_oncreate", "" + URL_RICERCA);

        // Takes the text after "categorie=" up to the next '&' or the end;
        // "...?categorie=3,5&sconto=20" gives "3,5".
        if (URL_RICERCA.contains("categorie=")) {
            int inizio = URL_RICERCA.indexOf("categorie=") + "categorie=".length();
            int fine = URL_RICERCA.indexOf("&", inizio);
            if (fine == -1)
                fine = URL_RICERCA.length();
            CATEGS = URL_RICERCA.substring(inizio, fine);
        }
        Log.d("categs", "" + CATEGS);

        //// Pulsanti and co.
        provincia = (Button) v.findViewById(R.id.provincia);
        citta = (Button) v.findViewById(R.id.citta);

        b_pranzo = (Button) v.findViewById(R.id.pranzo);
        b_cena = (Button) v.findViewById(R.id.cena);

        distanza = (EditText) v.findViewById(R.id.distanza);
        azzera = (TextView) v.findViewById(R.id.reset);
        altroLayText = (TextView) v.findViewById(R.id.textView2);
        altroLay = (ListView) v.findViewById(R.id.altro_layout);

        giorni[0] = (CheckBox) v.findViewById(R.id.check_lun);
        giorni[1] = (CheckBox) v.findViewById(R.id.check_mar);
        giorni[2] = (CheckBox) v.findViewById(R.id.check_mer);
        giorni[3] = (CheckBox) v.findViewById(R.id.check_gio);
        giorni[4] = (CheckBox) v.findViewById(R.id.check_ven);
        giorni[5] = (CheckBox) v.findViewById(R.id.check_sab);
        giorni[6] = (CheckBox) v.findViewById(R.id.check_dom);

        sconto[0] = (Button) v.findViewById(R.id.s_10);
        sconto[1] = (Button) v.findViewById(R.id.s_20);
        sconto[2] = (Button) v.findViewById(R.id.s_30);
        sconto[3] = (Button) v.findViewById(R.id.s_40);
        sconto[4] = (Button) v.findViewById(R.id.s_50);

        giudizio[0] = (Button) v.findViewById(R.id.g_1);
        giudizio[1] = (Button) v.findViewById(R.id.g_2);
        giudizio[2] = (Button) v.findViewById(R.id.g_3);
        giudizio[3] = (Button) v.findViewById(R.id.g_4);
        giudizio[4] = (Button) v.findViewById(R.id.g_5);

        // RESTORE URL
        getFromUrl(URL_RICERCA);

        // This runs after getFromUrl, so the place ids and names are overwritten with the stored
        // prefs, while the button labels keep what getFromUrl set.
        nome_selected = ((Menu_Activity) getActivity()).nome_selected;
        id_cat_selected = ((Menu_Activity) getActivity()).id_cat_selected;
        id_sub_cat_selected = ((Menu_Activity) getActivity()).id_sub_cat_selected;

        id_cit_selected = ((Menu_Activity) getActivity()).getPref("cit_id", getActivity().getApplicationContext());
        cit_selected = ((Menu_Activity) getActivity()).getPref("cit_name", getActivity().getApplicationContext());
        id_prov_selected = ((Menu_Activity) getActivity()).getPref("prov_id", getActivity().getApplicationContext());
        prov_selected = ((Menu_Activity) getActivity()).getPref("prov_name", getActivity().getApplicationContext());

        Log.d("nome_selected", "" + nome_selected);
        Log.d("id_cat_selected", "" + id_cat_selected);
        Log.d("id_sub_cat_selected", "" + id_sub_cat_selected);
        Log.d("id_cit_selected", "" + id_cit_selected);
        Log.d("name_cit_selected", "" + cit_selected);
        Log.d("id_prov_selected", "" + id_prov_selected);
        Log.d("name_prov_selected", "" + prov_selected);

        // APP VERSION
        if (getActivity() != null && getActivity().getPackageManager() != null) {
            if (((Menu_Activity) getActivity()).APP_V == null || ((Menu_Activity) getActivity()).APP_V.equals("")) {
                PackageManager manager = getActivity().getPackageManager();
                PackageInfo info = null;
                try {
                    info = manager.getPackageInfo(
                            getActivity().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (info != null) {
                    nameversion = info.versionName;
                    nameversion = "a_"+nameversion;
                }
                ((Menu_Activity) getActivity()).APP_V = nameversion;
            }
            else { nameversion = ((Menu_Activity) getActivity()).APP_V; }
        }

        // Must run before onResume or the reset click, since both cast and use altroLay's adapter.
        set_graphic();

        // Distance input is turned off here, after getFromUrl may already have filled it.
        distanza.setHint("DATI GPS MANCANTI");
        distanza.setEnabled(false);

        // Reset clears the local filter fields and every control, unchecks altro_check and sets
        // each flags1 value to -1. URL_RICERCA is not touched here; the next save, with modify
        // true, rebuilds it from the base.
        azzera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                modify = true;

                prov_selected = "Tutte le provincie";
                cit_selected = "Tutti i comuni";
                id_prov_selected = "";
                id_cit_selected = "";

                settimana = "";
                pranzo = -1;
                cena = -1;
                sconto_m = -1;
                giudizio_m = -1;
                metri = -1;

                distanza.setText("");
                provincia.setText("Tutte le provincie");
                citta.setText("Tutti i comuni");

                b_pranzo.setSelected(false);
                b_cena.setSelected(false);

                for (int i = 0; i < sconto.length; i++) {
                    sconto[i].setSelected(false);
                }
                for (int i = 0; i < giudizio.length; i++) {
                    giudizio[i].setSelected(false);
                }
                for (int i = 0; i < ((Menu_Activity) getActivity()).altro_check.size(); i++) {
                    ((Menu_Activity) getActivity()).altro_check.get(i).setChecked(false);
                }

                for (int i = 0; i < ((Menu_Activity) getActivity()).flags1.size(); i++) {
                    ((Menu_Activity) getActivity()).flags1.get(i).setVal(-1);
                }

                // Altro
                ArrayAdapter<Search_Flag> adapterRis = (ArrayAdapter<Search_Flag>) altroLay.getAdapter();
                adapterRis.notifyDataSetChanged();

                for (int i = 0; i < giorni.length; i++) {
                    giorni[i].setChecked(false);
                }

            }
        });

        //// PROVINCIA

        provincia.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final AlertDialog.Builder chooseCat = new AlertDialog.Builder(getActivity());
                chooseCat.setIcon(R.drawable.ic_launcher);
                chooseCat.setTitle("Scegli la provincia:");

                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.select_dialog_singlechoice);

                // A sorted copy keeps nomi_provincie in its own order, which must stay aligned
                // with id_provincie.
                Vector<String> provincie_order = new Vector<String>();

                for (int i = 0; i < ((Menu_Activity) getActivity()).nomi_provincie.size(); i++) {
                    provincie_order.add(((Menu_Activity) getActivity()).nomi_provincie.get(i));
                }

                Collections.sort(provincie_order, new Comparator<String>() {
                    public int compare(String s1, String s2) {
                        return s1.compareToIgnoreCase(s2);
                    }
                });

                // Starting at -1 puts "Tutte le provincie" first, ahead of the sorted names.
                for (int i = -1; i < provincie_order.size(); i++) {
                    if (i == -1) {
                        arrayAdapter.add("Tutte le provincie");
                    } else {
                        arrayAdapter.add(provincie_order.elementAt(i));
                    }
                }

                chooseCat.setNegativeButton("Chiudi",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                chooseCat.setAdapter(arrayAdapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                modify = true;

                                // The picked name is mapped back to its id by searching
                                // nomi_provincie; with duplicate names the first match wins. Any
                                // province choice clears the city, since the city list depends on
                                // the province.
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

                chooseCat.show();
            }
        });

        //// CITTA

        citta.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // modify is set on every click, even when no dialog is shown or it is closed
                // without a choice.
                modify = true;

                // The city dialog opens only when the province label is not "tutte le provincie",
                // compared case-insensitively.
                if (provincia != null && !provincia.getText().toString().toLowerCase().equals("tutte le provincie")) {

                    final AlertDialog.Builder chooseCat = new AlertDialog.Builder(getActivity());
                    chooseCat.setIcon(R.drawable.ic_launcher);
                    chooseCat.setTitle("Scegli la città:");

                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.select_dialog_singlechoice);

                    int pos_prov = 0;
                    Vector<String> provincie_order = new Vector<String>();

                    for (int i = 0; i < ((Menu_Activity) getActivity()).nomi_provincie.size(); i++) {
                        provincie_order.add(((Menu_Activity) getActivity()).nomi_provincie.get(i));
                    }

                    Collections.sort(provincie_order, new Comparator<String>() {
                        public int compare(String s1, String s2) {
                            return s1.compareToIgnoreCase(s2);
                        }
                    });

                    Vector<String> citta_order = new Vector<String>();

                    // Collects the names (column 1) of the cities under the selected province,
                    // later sorted case-insensitively.
                    for (int i = 0; i < ((Menu_Activity) getActivity()).id_provincie.size(); i++) {
                        if (id_prov_selected != null) {
                            if (((Menu_Activity) getActivity()).id_provincie.get(i).equals(id_prov_selected)) {

                                for (int j = 0; j < ((Menu_Activity) getActivity()).sub_city_rows.get(i).size(); j++) {

                                    citta_order.add(((Menu_Activity) getActivity()).sub_city_rows.get(i).get(j).get(1));
                                }
                            }
                        }
                    }

                    Collections.sort(citta_order, new Comparator<String>() {
                        public int compare(String s1, String s2) {
                            return s1.compareToIgnoreCase(s2);
                        }
                    });

                    if (!citta_order.toString().equals("")) {
                        for (int i = -1; i < citta_order.size(); i++) {
                            if (i == -1) {
                                arrayAdapter.add("Tutti i comuni");
                            } else {

                                if (citta_order.elementAt(i).equals(provincia.getText().toString()))
                                    pos_prov = i;

                                // addAll with a single String adds exactly one item through its
                                // varargs form.
                                arrayAdapter.addAll(citta_order.elementAt(i));
                            }
                        }
                    }

                    chooseCat.setNegativeButton("Chiudi",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    chooseCat.setAdapter(arrayAdapter,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The picked name is mapped back to its id by scanning the
                                    // province's rows without stopping, so with duplicate city
                                    // names the last match wins.
                                    final String strName = arrayAdapter.getItem(which);

                                    if (arrayAdapter.getItem(which).equals("Tutti i comuni")) {
                                        cit_selected = "Tutti i comuni";
                                        id_cit_selected = "";

                                        Log.d("Filtri_St_put_pref", "prov_name - Tutti i comuni");
                                        Log.d("Filtri_St_put_pref", "prov_id - ");
                                    } else {
                                        for (int i = 0; i < ((Menu_Activity) getActivity()).id_provincie.size(); i++) {
                                            if (id_prov_selected != null) {
                                                if (((Menu_Activity) getActivity()).id_provincie.get(i).equals(id_prov_selected)) {

                                                    for (int j = 0; j < ((Menu_Activity) getActivity()).sub_city_rows.get(i).size(); j++) {

                                                        if (((Menu_Activity) getActivity()).sub_city_rows.get(i).get(j).get(1).equals(strName)) {
                                                            cit_selected = ((Menu_Activity) getActivity()).sub_city_rows.get(i).get(j).get(1);
                                                            id_cit_selected = ((Menu_Activity) getActivity()).sub_city_rows.get(i).get(j).get(0);

                                                            Log.d("Filtri_St_put_pref", "cit_name - " + ((Menu_Activity) getActivity()).sub_city_rows.get(i).get(j).get(1));
                                                            Log.d("Filtri_St_put_pref", "cit_id - " + ((Menu_Activity) getActivity()).sub_city_rows.get(i).get(j).get(0));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    citta.setText(cit_selected);
                                }
                            });

                    // The dialog is created before it is shown so its list view exists for the
                    // scroll call.
                    AlertDialog alert = chooseCat.create();
                    Log.d("POS PROV", "" + pos_prov);
                    alert.getListView().smoothScrollToPosition(pos_prov);
                    alert.show();
                }
            }
        });

        // Toggles lunch and clears dinner, keeping the two buttons mutually exclusive; both may be
        // off.
        b_pranzo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                modify = true;

                if (v.isSelected()) {
                    v.setSelected(false);
                } else {
                    v.setSelected(true);
                }

                if (b_cena.isSelected()) {
                    b_cena.setSelected(false);
                }
            }
        });

        // Mirror of the lunch handler: toggles dinner and clears lunch.
        b_cena.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                modify = true;

                if (v.isSelected())
                    v.setSelected(false);
                else
                    v.setSelected(true);

                if (b_pranzo.isSelected())
                    b_pranzo.setSelected(false);
            }
        });

        // controlli sconto e giudizio

        for (int i = 0; i < sconto.length; i++) {
            // Works like radio buttons that can be unset: the prior state is saved, all are
            // cleared, and the clicked one is selected only if it was not selected before. With 20
            // selected, clicking 20 leaves none selected and clicking 30 leaves only 30.
            sconto[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    modify = true;

                    boolean check = v.isSelected();
                    for (int i = 0; i < sconto.length; i++)
                        sconto[i].setSelected(false);

                    if (v.isSelected() || check) {
                        v.setSelected(false);
                    } else
                        v.setSelected(true);

                }
            });

        }

        for (int i = 0; i < giudizio.length; i++) {
            // Same select-or-unset behaviour as the discount buttons, for the rating buttons.
            giudizio[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    modify = true;

                    boolean check = v.isSelected();
                    for (int i = 0; i < giudizio.length; i++)
                        giudizio[i].setSelected(false);

                    if (v.isSelected() || check) {
                        v.setSelected(false);
                    } else
                        v.setSelected(true);

                }
            });

        }

        // Needed so this fragment receives the save item in onOptionsItemSelected.
        setHasOptionsMenu(true);
        return v;

    }

    /**
     * With annulla true the URL restarts from the base (plus categorie=CATEGS if set), dropping
     * earlier parameters; otherwise it starts from the activity's URL and each key is added only
     * if its text is not already there. It then reads the controls, appends parameters, adds
     * checked flags, sets SET_FILTER, adds app_v, publishes everything to Menu_Activity and calls
     * displayView(21).
     */
    private void get_filters(boolean annulla) {

        // URL_RICERCA per Risultati usato in Menu_Activity

        if (annulla) {
            if (!CATEGS.equals("")) {
                URL_RICERCA = Server.HOST + "/smartApp/json/get_companies.php?categorie=" + CATEGS;
            } else {
                URL_RICERCA = Server.HOST + "/smartApp/json/get_companies.php";
            }

        } else {
            try {
                Log.d("URL_RICERCA", "set_get_companies_default");
                // If reading the activity's URL throws, the catch falls back to the same base URL
                // as the annulla case.
                URL_RICERCA = ((Menu_Activity) getActivity()).URL_RICERCA;
            } catch (Exception e) {
                e.printStackTrace();

                if (!CATEGS.equals("")) {
                    URL_RICERCA = Server.HOST + "/smartApp/json/get_companies.php?categorie=" + CATEGS;
                } else {
                    URL_RICERCA = Server.HOST + "/smartApp/json/get_companies.php";
                }
            }
        }

        // Reset before parsing so that any failure below leaves no distance.
        metri = -1;

        try {
            Log.d("putPref(prov_name", "prov: " + prov_selected);
            Log.d("putPref(prov_id", "id prov: " + id_prov_selected);

            ((Menu_Activity) getActivity()).putPref("prov_name", prov_selected, getActivity().getApplicationContext());
            ((Menu_Activity) getActivity()).putPref("prov_id", id_prov_selected, getActivity().getApplicationContext());
        } catch (Exception e) {
            Log.e("ERR GET_FILT, prov", "" + e);
        }

        try {
            Log.d("putPref(cit_name", "cit: " + cit_selected);
            Log.d("putPref(cit_id", "id cit: " + id_cit_selected);

            ((Menu_Activity) getActivity()).putPref("cit_name", cit_selected, getActivity().getApplicationContext());
            ((Menu_Activity) getActivity()).putPref("cit_id", id_cit_selected, getActivity().getApplicationContext());
        } catch (Exception e) {
            Log.e("ERR GET_FILT, città", "" + e);
        }

        try {
            // Empty text, or text equal to the activity's metri, gives -1; restored "500" with
            // metri 500 gives -1, and only a different number is kept. Text that is not a number
            // throws and is caught as -1.
            if (distanza.getText().toString().equals("") || distanza.getText().toString().equals(String.valueOf(((Menu_Activity) getActivity()).metri)))
                metri = -1;
            else
                metri = Integer.parseInt(distanza.getText().toString());
        } catch (Exception e) {
            Log.e("ERR GET_FILT, dist", "" + e);
            metri = -1;
        }

        try {
            // A local array shadows the field and is looked up again through v. The first selected
            // button sets sconto_m from value[j]; with none selected each pass sets -1.
            final Button sconto[] = new Button[5];

            sconto[0] = (Button) v.findViewById(R.id.s_10);
            sconto[1] = (Button) v.findViewById(R.id.s_20);
            sconto[2] = (Button) v.findViewById(R.id.s_30);
            sconto[3] = (Button) v.findViewById(R.id.s_40);
            sconto[4] = (Button) v.findViewById(R.id.s_50);

            int[] value = new int[]{10, 20, 30, 40, 50};

            for (int j = 0; j < sconto.length; j++) {
                if (sconto[j].isSelected()) {
                    sconto_m = value[j];
                    break;
                } else
                    sconto_m = -1;
            }
        } catch (Exception e) {
            Log.e("ERR GET_FILT, sconto_m", "" + e);
        }

        try {
            // Same lookup as for discount: the first selected rating button gives 1 to 5, none
            // gives -1.
            final Button giudizio[] = new Button[5];

            giudizio[0] = (Button) v.findViewById(R.id.g_1);
            giudizio[1] = (Button) v.findViewById(R.id.g_2);
            giudizio[2] = (Button) v.findViewById(R.id.g_3);
            giudizio[3] = (Button) v.findViewById(R.id.g_4);
            giudizio[4] = (Button) v.findViewById(R.id.g_5);

            int[] value = new int[]{1, 2, 3, 4, 5};

            for (int j = 0; j < giudizio.length; j++) {
                if (giudizio[j].isSelected()) {
                    giudizio_m = value[j];
                    break;
                } else
                    giudizio_m = -1;

            }
        } catch (Exception e) {
            Log.e("ERR GET_FILT, giudiz_m", "" + e);
        }

        try {
            // Meal flags come only from the button states, whatever getFromUrl set earlier.
            if (b_pranzo.isSelected()) {
                pranzo = 1;
            } else {
                pranzo = -1;
            }

            if (b_cena.isSelected()) {
                cena = 1;
            } else {
                cena = -1;
            }
        } catch (Exception e) {
            Log.e("ERR GET_FILT, pra/cena", "" + e);
        }

        try {
            // Checked boxes join as day numbers: the first, third and fifth boxes give "1,3,5".
            settimana = "";

            for (int i = 0; i < giorni.length; i++) {
                if (giorni[i].isChecked()) {
                    if (settimana.equals(""))
                        settimana += (i + 1);
                    else
                        settimana += (",") + (i + 1);
                }
            }

            Log.d("TEST settimana", "" + settimana);

        } catch (Exception e) {
            Log.e("ERR GET_FILT, settimana", "" + e);
        }

        // Each appender uses '?' only when the URL equals the bare base, otherwise '&', so "x.php"
        // gets "?nome=..." and anything longer gets "&nome=...". The contains tests match text
        // anywhere in the URL, so a key already present is never replaced.
        if (nome_selected != null && !nome_selected.equals("") && !URL_RICERCA.contains("nome")) {
            String start = "&";
            if (URL_RICERCA.equals(Server.HOST + "/smartApp/json/get_companies.php"))
                start = "?";

            URL_RICERCA += start+"nome=" + nome_selected;
        }

        // categorie is added only with a non-empty subcategory id, a non-empty CATEGS and no
        // "categorie" text yet.
        if (id_sub_cat_selected != null && !id_sub_cat_selected.equals("") && !URL_RICERCA.contains("categorie") && !CATEGS.equals("")) {
            String start = "&";
            if (URL_RICERCA.equals(Server.HOST + "/smartApp/json/get_companies.php"))
                start = "?";

            URL_RICERCA += start+"categorie=" + CATEGS;
        }

        // Province and city are skipped whenever a distance of 1 or more is set.
        if(id_prov_selected != null && !id_prov_selected.equals("") && !URL_RICERCA.contains("provincia") && metri < 1) {
            String start = "&";
            if (URL_RICERCA.equals(Server.HOST + "/smartApp/json/get_companies.php"))
                start = "?";

            URL_RICERCA += start+"provincia=" + id_prov_selected;
        }

        if(id_cit_selected != null && !id_cit_selected.equals("") && !URL_RICERCA.contains("comuni") && metri < 1) {
            String start = "&";
            if (URL_RICERCA.equals(Server.HOST + "/smartApp/json/get_companies.php"))
                start = "?";

            URL_RICERCA += start+"comuni=" + id_cit_selected;
        }

        // Discount and rating are appended only when a button is selected and their key text is
        // not already in the URL.
        if (sconto_m != -1 && !URL_RICERCA.contains("sconto")) {
            String start = "&";
            if (URL_RICERCA.equals(Server.HOST + "/smartApp/json/get_companies.php"))
                start = "?";

            URL_RICERCA += start+"sconto=" + sconto_m;
        }

        if (giudizio_m != -1 && !URL_RICERCA.contains("giudizio")) {
            String start = "&";
            if (URL_RICERCA.equals(Server.HOST + "/smartApp/json/get_companies.php"))
                start = "?";

            URL_RICERCA += start+"giudizio=" + giudizio_m;
        }

        // Neither meal: both keys are removed, then both re-added with the same day list. Lunch
        // only: only sconto_pranzo is rebuilt and any sconto_cena is left as it is. Dinner only is
        // the mirror. Removing first lets the new day list replace the old one; with no days
        // checked the removed keys are not added back.
        if (pranzo == -1 && cena == -1) {
            if (URL_RICERCA.contains("sconto_pranzo")) {
                URL_RICERCA = deleteUrlValue(URL_RICERCA, "sconto_pranzo");
            }

            if (URL_RICERCA.contains("sconto_cena")) {
                URL_RICERCA = deleteUrlValue(URL_RICERCA, "sconto_cena");
            }

            if (!settimana.equals("") && !URL_RICERCA.contains("sconto_pranzo")) {
                String start = "&";
                if (URL_RICERCA.equals(Server.HOST + "/smartApp/json/get_companies.php"))
                    start = "?";

                URL_RICERCA += start+"sconto_pranzo=" + settimana;
            }
            if (!settimana.equals("") && !URL_RICERCA.contains("sconto_cena")) {
                String start = "&";
                if (URL_RICERCA.equals(Server.HOST + "/smartApp/json/get_companies.php"))
                    start = "?";

                URL_RICERCA += start+"sconto_cena=" + settimana;
            }
        } else if (pranzo == 1 && cena == -1) {
            if (URL_RICERCA.contains("sconto_pranzo")) {
                URL_RICERCA = deleteUrlValue(URL_RICERCA, "sconto_pranzo");
            }

            if (!settimana.equals("") && !URL_RICERCA.contains("sconto_pranzo")) {
                String start = "&";
                if (URL_RICERCA.equals(Server.HOST + "/smartApp/json/get_companies.php"))
                    start = "?";

                URL_RICERCA += start+"sconto_pranzo=" + settimana;
            }
        } else if (pranzo == -1 && cena == 1) {
            if (URL_RICERCA.contains("sconto_cena")) {
                URL_RICERCA = deleteUrlValue(URL_RICERCA, "sconto_cena");
            }

            if (!settimana.equals("") && !URL_RICERCA.contains("sconto_cena")) {
                String start = "&";
                if (URL_RICERCA.equals(Server.HOST + "/smartApp/json/get_companies.php"))
                    start = "?";

                URL_RICERCA += start+"sconto_cena=" + settimana;
            }
        }

        // Flags with value 1 whose var text is absent are appended as var=1, using '?' when the
        // URL has none yet. Unchecked flags are not removed from the URL here.
        for (int i = 0; i < ((Menu_Activity) getActivity()).flags1.size(); i++) {
            if (((Menu_Activity) getActivity()).flags1.get(i).getVal() == 1 && !URL_RICERCA.contains(((Menu_Activity) getActivity()).flags1.get(i).getVar()) ) {

                if ( !URL_RICERCA.contains("?") ) {
                    URL_RICERCA += "?" + ((Menu_Activity) getActivity()).flags1.get(i).getVar() + "=1";
                }
                else {
                    URL_RICERCA += "&" + ((Menu_Activity) getActivity()).flags1.get(i).getVar() + "=1";
                }
            }
        }

        // SE è STATO IMPOSTATO UN FILTRO "GLOBALE" LO IMPOSTO
        if (URL_RICERCA.contains("provincia") || URL_RICERCA.contains("comuni") || URL_RICERCA.contains("sconto") || URL_RICERCA.contains("giudizio") || metri != -1) {
            ((Menu_Activity) getActivity()).SET_FILTER = 1;
        } else
            ((Menu_Activity) getActivity()).SET_FILTER = 0;

        // app_v is added only with a known version (not "" and not "null") and only once.
        if (!nameversion.equals("") && !nameversion.equals("null") && !URL_RICERCA.contains("app_v")) {
            String start;
            if ( !URL_RICERCA.contains("?") ) {
                start = "?";
                URL_RICERCA += start+"app_v=" + nameversion;
            }
            else {
                start = "&";
                URL_RICERCA += start+"app_v=" + nameversion;
            }
        }

        Log.d("TEST_luogo", "" + ((Menu_Activity) getActivity()).getPref("prov_name", getActivity().getApplicationContext()));
        Log.d("TEST_luogo", "" + ((Menu_Activity) getActivity()).getPref("cit_name", getActivity().getApplicationContext()));
        // After the logs, the URL and every filter value are copied into Menu_Activity with TIPO
        // set to 1, then displayView(21) shows the next screen, which reads those fields.
        Log.d("TEST_URL", URL_RICERCA);

        ((Menu_Activity) getActivity()).URL_RICERCA = URL_RICERCA;
        ((Menu_Activity) getActivity()).TIPO = 1;
        ((Menu_Activity) getActivity()).CATEGORIA = sub_cat_selected;
        ((Menu_Activity) getActivity()).nome_selected = nome_selected;
        ((Menu_Activity) getActivity()).id_cat_selected = id_cat_selected;
        ((Menu_Activity) getActivity()).cat_selected = cat_selected;
        ((Menu_Activity) getActivity()).id_sub_cat_selected = id_sub_cat_selected;
        ((Menu_Activity) getActivity()).sub_cat_selected = sub_cat_selected;

        ((Menu_Activity) getActivity()).settimana = settimana;
        ((Menu_Activity) getActivity()).sconto_m = sconto_m;
        ((Menu_Activity) getActivity()).giudizio_m = giudizio_m;
        ((Menu_Activity) getActivity()).pranzo = pranzo;
        ((Menu_Activity) getActivity()).cena = cena;
        ((Menu_Activity) getActivity()).metri = metri;
        ((Menu_Activity) getActivity()).displayView(21);

    }

    /**
     * Binds the extra flags list to Menu_Activity.flags1 through Custom_List_Flags and sizes the
     * list view.
     */
    private void set_graphic() {

        // Altro

        altroLay.setAdapter(new Custom_List_Flags((AppCompatActivity) getActivity(), ((Menu_Activity) getActivity()).flags1, 1));
        Utils.setListViewHeightBasedOnChildren(altroLay);

        // The label above the list is hidden when there are no flags.
        if (altroLay.getAdapter().getCount() == 0)
            altroLayText.setVisibility(View.GONE);

        Log.d("SET_GRAPHIC", "IN");

    }

    /**
     * Row adapter for the extra flags: each row shows a title and a checkbox that reads and writes
     * the flag's value (1 checked, -1 unchecked).
     */
    public class Custom_List_Flags extends ArrayAdapter<Search_Flag> {
        private final AppCompatActivity context;
        private final ArrayList<Search_Flag> flags;

        CheckBox check;
        TextView text;

        /**
         * The adapter is backed by fl itself, so value changes made in the rows land in the same
         * Search_Flag objects as Menu_Activity.flags1.
         */
        public Custom_List_Flags(AppCompatActivity context, ArrayList<Search_Flag> fl, int tipo) {
            super(context, R.layout.risultati_list_item, fl);
            this.context = context;
            this.flags = fl;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on every call; the passed view is not reused.
            View rowView = inflater.inflate(R.layout.row_filter_flag, null, true);

            // These fields are overwritten for each row; the listener below uses the captured
            // position, not them.
            check = (CheckBox) rowView.findViewById(R.id.check);
            text = (TextView) rowView.findViewById(R.id.text);

            Log.d("TEST getVar()", "" + flags.get(position).getVar());
            Log.d("TEST getVal()", "" + flags.get(position).getVal());

            // The initial check state is set before the listener is attached, so showing a row
            // neither sets modify nor changes the flag.
            if (flags.get(position).getVal() == 1)
                check.setChecked(true);
            else
                check.setChecked(false);

            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    modify = true;

                    // Writes 1 or -1 back into the shared flag, which get_filters reads on save.
                    if (isChecked)
                        flags.get(position).setVal(1);
                    else
                        flags.get(position).setVal(-1);
                }
            });


            text.setText(flags.get(position).getTitle());

            return rowView;
        }
    }

}
