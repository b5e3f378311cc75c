/*
 * Downloads one company's menu as JSON on a background task and shows it as an expandable list,
 * with one group per category and each item's name, ingredients and price as children.
 * onCreateView takes the company from the hosting Scheda_Convenzionato activity and either redraws
 * from lists already held by this fragment or starts DownMenu. DownMenu appends the parsed data to
 * five fragment-level lists from its worker thread, then calls set_graphic on the main thread.
 * set_graphic uses prepareListData to regroup the flat lists by category for
 * ExpandableListAdapter_Menu. The four item_ lists are index-aligned, so index i in each of them
 * describes the same dish.
 */
package it.torvirel.app;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Scheda_Convenzionato_Fragment_Menu extends Fragment {

    /**
     * The framework recreates fragments through a public no-argument constructor, so it must stay
     * even though it is empty.
     */
    public Scheda_Convenzionato_Fragment_Menu() { }

    /**
     * Category titles in the order they arrive, after HTML decoding and capitalizeString, with one
     * entry for each JSON element that has a non-empty category.
     */
    List<String> categorie = new ArrayList<String>();
    /**
     * Each accepted item appends exactly one entry to item_nome, item_ingredienti, item_prezzo and
     * item_categoria, keeping the four lists parallel.
     */
    List<String> item_nome = new ArrayList<String>();
    List<String> item_ingredienti = new ArrayList<String>();
    List<String> item_prezzo = new ArrayList<String>();
    List<String> item_categoria = new ArrayList<String>();

    View rootView;
    Object_Convenzionato conv = new Object_Convenzionato();
    String URL_DETTAGLI = Server.HOST + "/smartApp/json/get_company_details.php";

    ExpandableListView menu_list_view;
    ExpandableListAdapter_Menu listAdapter;
    DownMenu down_menu;
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild, listDataChild_ing, listDataChild_pri;
    ProgressDialog aDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The hosting activity must be a Scheda_Convenzionato, or these casts throw
        // ClassCastException.
        conv = ((Scheda_Convenzionato) getActivity()).conv;
        String URL_RICERCA = ((Scheda_Convenzionato) getActivity()).URL_RICERCA;
        String CATEGORIA = ((Scheda_Convenzionato) getActivity()).CATEGORIA;
        int TIPO = ((Scheda_Convenzionato) getActivity()).TIPO;

        if (conv != null) {
            conv.setId(conv.getid());
            conv.setNome(conv.getNome());
            conv.setTipo(conv.getTipo());
        }

        // The company id is appended as the only query parameter of the details endpoint.
        URL_DETTAGLI = URL_DETTAGLI + "?id=" + conv.getid();

        // rootView is reassigned before the download check, so a task still running from an
        // earlier view fills this new view in onPostExecute.
        rootView = inflater.inflate(R.layout.fragment_scheda_convenzionato_menu, container, false);


        // downloading is true while a task is pending or running, which stops a recreated view
        // from starting a second download that would append to the same lists.
        boolean downloading = down_menu != null && down_menu.getStatus() != AsyncTask.Status.FINISHED;
        // The lists are fields of the fragment instance, so when the view is recreated with
        // complete data, the menu is redrawn without any network call.
        if(!downloading && categorie!=null && categorie.size()>0 &&
                item_nome!=null && item_nome.size()>0 &&
                item_ingredienti!=null && item_ingredienti.size()>0 &&
                item_prezzo!=null && item_prezzo.size()>0 &&
                item_categoria!=null && item_categoria.size()>0) {
            set_graphic();
        } else if (!downloading) {
            //Download Menu
            categorie.clear();
            // DownMenu only appends, so leftovers from a partial earlier attempt are cleared first
            // to avoid duplicated items.
            item_nome.clear();
            item_ingredienti.clear();
            item_prezzo.clear();
            item_categoria.clear();
            try {
                Log.d("TEST 1","OK");
                down_menu = new DownMenu();
                down_menu.execute();
            } catch (Throwable e) {
                Log.d("TEST 1","ERRORE");
                Log.d("ERRORE:", "" + e);
            }
        }

        return rootView;
    }

    /**
     * Called on the main thread from onCreateView and onPostExecute; with no categories it reveals
     * the nodata view instead of building an adapter.
     */
    public void set_graphic() {
        // get the listview
        if(categorie!=null && categorie.size()>0) {
            menu_list_view = (ExpandableListView) rootView.findViewById(R.id.menu_list);

            // preparing list data
            prepareListData();

            listAdapter = new ExpandableListAdapter_Menu(getActivity(), listDataHeader, listDataChild, listDataChild_ing, listDataChild_pri);

            // setting list adapter
            menu_list_view.setAdapter(listAdapter);
        } else {
            TextView tvNoData = (TextView) rootView.findViewById(R.id.nodata);
            tvNoData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Regroups the flat lists by category by scanning all items once per category. Example: with
     * categorie [Pizze, Bibite], item_categoria [Pizze, Bibite, Pizze] and item_nome [Margherita,
     * Acqua, Diavola], the headers are [Pizze, Bibite], Pizze maps to [Margherita, Diavola] and
     * Bibite to [Acqua]. The ingredient and price maps follow the same order.
     */
    private void prepareListData() {
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        listDataChild_ing = new HashMap<String, List<String>>();
        listDataChild_pri = new HashMap<String, List<String>>();

        for(int ii=0; ii<categorie.size(); ii++) {
            listDataHeader.add(categorie.get(ii));
            List<String> listAbit = new ArrayList<String>();
            List<String> listIng = new ArrayList<String>();
            List<String> listPri = new ArrayList<String>();
            for(int iii=0; iii<item_categoria.size(); iii++) {
                if(item_categoria.get(iii).equals(categorie.get(ii))) {
                    String mItem = item_nome.get(iii);
                    String mIng = "";
                    String mPri = "";
                    listAbit.add(mItem);
                    // Null and empty values both become "", so the three child lists of a category
                    // always have the same length and positions.
                    if(item_ingredienti.get(iii)!=null && !item_ingredienti.get(iii).equals("")) {
                        mIng = item_ingredienti.get(iii);
                        listIng.add(mIng);
                    } else {
                        listIng.add("");
                    }
                    if(item_prezzo.get(iii)!=null && !item_prezzo.get(iii).equals("")) {
                        mPri = item_prezzo.get(iii);
                        listPri.add(mPri);
                    } else {
                        listPri.add("");
                    }
                }
            }
            listDataChild.put(categorie.get(ii), listAbit); // Header, Child data
            listDataChild_ing.put(categorie.get(ii), listIng); // Header, Child data INGREDIENTI
            listDataChild_pri.put(categorie.get(ii), listPri); // Header, Child data PREZZO
        }
    }


    /**
     * A non-static inner class, so it reads conv and writes the fragment's lists and rootView
     * directly.
     */
    public class DownMenu extends AsyncTask<Void, Void, Vector<String>> {

        @Override
        protected void onPreExecute() {
            // The loading text is shown only while the fragment is attached, because rootView
            // lookups need a live view.
            if(getActivity()!=null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        TextView tvNoData = (TextView) rootView.findViewById(R.id.nodata);
                        tvNoData.setText("Caricamento in corso...");
                        tvNoData.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        @Override
        protected Vector<String> doInBackground(Void... params) {
            Vector<String> vec = new Vector<String>();
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(Server.HOST + "/smartApp/json/get_company_menu.php?id=" + conv.getid());
                Log.d("DownMenu", "URL: https://www.partner-app.example/smartApp/json/get_company_menu.php?id=" + conv.getid());
                urlConnection = (HttpURLConnection) url.openConnection();
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                reader = new BufferedReader(new InputStreamReader(in));

                StringBuilder sb = new StringBuilder();

                String line = null;
                // readLine drops line breaks, so the lines are joined without separators, which
                // JSON parsing tolerates.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                // The response must be a top-level array of objects, each with a "category" and an
                // "items" field.
                JSONArray jArray = new JSONArray(sb.toString());

                // An error while reading a category stops the whole download
                for(int i=0; i<jArray.length(); i++) {
                    JSONObject json_data = jArray.getJSONObject(i);
                    String cat = "";

                    // Elements without a usable category are skipped. The category is added before
                    // its items are parsed, so a category whose items are all rejected still
                    // becomes a header with an empty child list.
                    if(!json_data.isNull("category") && json_data.getString("category")!=null && !json_data.getString("category").equals("")) {
                        cat = json_data.getString("category");
                        // The Html.fromHtml overload that takes flags exists only from API 24, and
                        // older devices use the single-argument form. Both decode entities and
                        // strip tags.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            cat = Html.fromHtml(cat, Html.FROM_HTML_MODE_LEGACY).toString();
                        } else {
                            cat = Html.fromHtml(cat).toString();
                        }
                        cat = capitalizeString(cat);
                        categorie.add(cat);
                    } else {
                        continue;
                    }
                    // Failures before this try, such as a missing "items" key, reach the outer
                    // catch and end the whole loop. Failures while parsing items are caught below
                    // and end only this category.
                    String items = json_data.getString("items");
                    try {
                        JSONArray json_items = new JSONArray(items);
                        for(int ii=0; ii<json_items.length(); ii++) {
                            JSONObject json_data_it = json_items.getJSONObject(ii);
                            String item_name = "";

                            // Names that are empty or are the literal text "null" in any letter
                            // case are skipped, and no entry is added to any item list.
                            if(!json_data_it.isNull("name") && json_data_it.getString("name")!=null &&
                                    !json_data_it.getString("name").equals("") && !json_data_it.getString("name").toLowerCase().equals("null")) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    item_name = Html.fromHtml(json_data_it.getString("name"), Html.FROM_HTML_MODE_LEGACY).toString();
                                } else {
                                    item_name = Html.fromHtml(json_data_it.getString("name")).toString();
                                }
                                item_name = capitalizeString(item_name);
                                item_nome.add(item_name);
                                // The processed category string is stored, so the equals
                                // comparison in prepareListData matches the header exactly.
                                item_categoria.add(cat);
                            } else {
                                continue;
                            }

                            // Ingredienti e prezzo
                            String item_price = "";
                            String item_ing = "";

                            // Ingredients are optional; an empty string placeholder keeps
                            // item_ingredienti aligned with item_nome.
                            if(!json_data_it.isNull("ingredients") && json_data_it.getString("ingredients")!=null && !json_data_it.getString("ingredients").equals("") && !json_data_it.getString("ingredients").toLowerCase().equals("null")) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    item_ing = Html.fromHtml(json_data_it.getString("ingredients"),Html.FROM_HTML_MODE_LEGACY).toString();
                                } else {
                                    item_ing = Html.fromHtml(json_data_it.getString("ingredients")).toString();
                                }
                                item_ingredienti.add(item_ing);
                            } else {
                                item_ingredienti.add(item_ing);
                            }

                            if(!json_data_it.isNull("price") && json_data_it.getString("price")!=null && !json_data_it.getString("price").equals("") && !json_data_it.getString("price").toLowerCase().equals("null")) {
                                String price = json_data_it.getString("price");

                                String euro = " €";

                                // Prices are shown with a decimal comma and two decimals. "5.5"
                                // has length 3 and its dot at index 1, which equals 3-2, so it
                                // becomes "5,50 €". For "5.50" the dot is not at length-2, so it
                                // becomes "5,50 €" unchanged. "5" becomes "5,00 €".
                                if(price.contains(".")) {
                                    int pointIndex1 = price.length();
                                    // The dot position is taken before replace, and replace does
                                    // not change the length, so the comparison below still holds.
                                    int pointIndex = price.indexOf(".");
                                    price = price.replace(".", ",");
                                    if(pointIndex==pointIndex1-2) {
                                        price = price + "0" + euro;
                                    } else {
                                        price = price + euro;
                                    }
                                } else {
                                    price = price + ",00 €";
                                }
                                item_prezzo.add(price);
                            } else {
                                // A missing price stores "", which keeps item_prezzo aligned.
                                item_prezzo.add(item_price);
                            }
                        }
                    } catch (Exception e) {
                        Log.d("Qui", "Allarme!");
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                Log.d("Qui", "Allarme!");
                e.printStackTrace();
                // The lists may already be partly filled when this runs. getActivity is checked
                // again inside the runnable because the fragment can detach before it executes.
                if(getActivity()!=null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d("ERRORE DOWNLOAD", "Il Download del Menù non è andato a buon fine [1].");
                            if(getActivity()!=null) {
                                ((Scheda_Convenzionato) getActivity()).showAToast("Il Download del Menù non è andato a buon fine");
                            }
                        }
                    });
                }
            } finally {
                // The reader and the connection are released whether parsing succeeded or failed.
                // Errors while closing are ignored.
                if (reader != null) { try { reader.close(); } catch (IOException e) { } }
                if (urlConnection != null) { urlConnection.disconnect(); }
            }

            return vec;
        }

        @Override
        protected void onPostExecute(Vector<String> vec) {

            if (aDialog!=null) { aDialog.dismiss(); }

            // The no-data message is set here but left invisible; set_graphic makes it visible
            // only if no category was collected.
            TextView tvNoData = (TextView) rootView.findViewById(R.id.nodata);
            tvNoData.setText("Nessun menu presente");
            tvNoData.setVisibility(View.INVISIBLE);

            set_graphic();

        }

        @Override
        protected void onProgressUpdate(Void... values) { }
    }

    /**
     * Lowercases the whole string (default locale), then uppercases the first letter after each
     * boundary: whitespace, '.', apostrophe, '/', '\\' or '-'. For example, "PIZZA
     * quattro-stagioni" becomes "Pizza Quattro-Stagioni" and "l'ACQUA" becomes "L'Acqua". Digits
     * do not reset the flag, so "2pezzi" becomes "2Pezzi".
     */
    public static String capitalizeString(String string) {
        char[] chars = string.toLowerCase().toCharArray();
        boolean found = false;
        for (int i = 0; i < chars.length; i++) {
            if (!found && Character.isLetter(chars[i])) {
                chars[i] = Character.toUpperCase(chars[i]);
                found = true;
            } else if (Character.isWhitespace(chars[i]) || chars[i]=='.' || chars[i]=='\'' || chars[i]=='/' || chars[i]=='\\' || chars[i]=='-') {
                found = false;
            }
        }
        return String.valueOf(chars);
    }

}
