/*
 * Runs an advanced search screen with two lists: a category list and a results list. The user
 * picks a top category and then a subcategory, types a name, or speaks one. Typing two or more
 * characters, or a voice result, starts a DownConvs task that fetches companies by name and parses
 * the JSON with Gson. Distinct capitalized names go into RESULTS and repeated names into TWINS.
 * The category and province lists are the hosting Menu_Activity's own list objects, and choices
 * are written back into its fields before displayView(21). The flags inSubCategs and inVocal
 * record which level is on screen, and sv only exists once onPrepareOptionsMenu has run.
 */
package it.torvirel.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.torvirel.app.model.JSON_Conv_Result;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Ricerca_Fragment extends Fragment {
    ProgressDialog aDialog;
    /**
     * Replaced in each DownConvs onPostExecute and read by the result click handler, both on the UI
     * thread.
     */
    List<JSON_Conv_Result> convs = new ArrayList<JSON_Conv_Result>();
    /**
     * The single search task in flight. Every new search calls cancel(true) on the previous one
     * before replacing it, because a cancelled AsyncTask never reaches onPostExecute and so cannot
     * add its rows to RESULTS.
     */
    DownConvs down;
    /**
     * Base endpoint only; DownConvs appends "?nome=" to it on every run, so it must not carry a
     * query string of its own.
     */
    String URL_RICERCA = Server.HOST + "/smartApp/json/get_companies.php";
    /**
     * Text sent as the nome parameter by the next DownConvs. For voice searches it holds all
     * recognized phrases joined by "**".
     */
    String NOME_RICERCA = "";
    ListView list_results, list_categs;
    /**
     * One row per top category, in the same order as top_id_categorie. Each row is a list of pairs
     * where get(0) is read as the id and get(1) as the display name.
     */
    List<List<List<String>>> sub_cat_rows, sub_city_rows; // nomi e id sottocategorie
    ArrayList<String> sub_categs;
    /**
     * Parallel to top_nomi_categorie and sub_cat_rows: the same index refers to the same category
     * in all three.
     */
    List<String> top_id_categorie = new ArrayList<String>(); // id prime categorie
    List<String> top_nomi_categorie = new ArrayList<String>(); // nomi prime categorie

    /**
     * Parallel to each other and to sub_city_rows; onCreateView refuses to continue unless all
     * three have the same non-zero size.
     */
    List<String> id_provincie = new ArrayList<String>(), nomi_provincie = new ArrayList<String>(); // città
    /**
     * Index into the top-level lists of the category whose subcategories are currently shown; set
     * when a top category is tapped and read when a subcategory is tapped.
     */
    int actualSubPosition;
    String actualCategId, actualCategName;
    String nome_selected = "";
    Button sel_cat, sel_sott_cat;
    TextView textTitle;
    /**
     * inSubCategs is true while list_categs shows subcategories; inVocal is true after a voice
     * search. onBack reads both to choose how far to step back.
     */
    boolean inSubCategs = false, inVocal = false;
    /**
     * Names shown in list_results, without duplicates. The list adapter wraps this very list, so
     * row position minus one for the header indexes it directly.
     */
    protected ArrayList<String> RESULTS = new ArrayList<>();
    /**
     * Ids of the companies in RESULTS, at the same index, so the click handler can find the
     * matching entry in convs.
     */
    protected ArrayList<String> RESULTS_ID = new ArrayList<>();
    /**
     * Names already present in RESULTS that came back again for another company, with their ids in
     * TWINS_ID at the same index. Tapping such a name opens a by-name listing instead of a single
     * company.
     */
    protected ArrayList<String> TWINS = new ArrayList<>();
    protected ArrayList<String> TWINS_ID = new ArrayList<>();
    /**
     * Built anew in each onPrepareOptionsMenu call; it is null until the options menu is first
     * prepared, which is why several handlers test it first.
     */
    SearchView sv = null;
    View rootView;

    public Ricerca_Fragment() {}

    /**
     * Called by the hosting activity on back. Leaving the screen happens only when there is no
     * query text, no subcategory level and no voice result on screen; in that case it resets the
     * activity's advanced search state and shows view 0.
     */
    public void onBack() {

        Log.d("Ricerca_Fragment", "onBack()");
        AutoCompleteTextView textView = null;

        try {
            // Any exception here is caught, including an NPE while sv is still null, so textView
            // stays null and the code falls through to the level logic below.
            textView = (AutoCompleteTextView) this.sv.findViewById(R.id.search_src_text);
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                textView.setBackgroundDrawable(getDrawable(getContext(), R.drawable.edittext_white));
            } else {
                textView.setBackground(getDrawable(getContext(), R.drawable.edittext_white));
            }
            Log.d("test textView", "" + textView.getText().toString().length());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A non-empty query is cleared first. setQuery fires onQueryTextChange with an empty
        // string, and that branch already restores the top category list.
        if (textView != null && textView.getText().toString().length() > 0) {
            if (sv != null)
                sv.setQuery("", false);
        } else {
            if (inSubCategs) {
                inSubCategs = false;

                // Takes the "tutte le categorie" entry (compared case-insensitively) out of the
                // names shown at top level.
                for (int i = 0; i < top_nomi_categorie.size(); i++) {
                    if (top_nomi_categorie.get(i).toLowerCase().equals("tutte le categorie")) {
                        top_nomi_categorie.remove(top_nomi_categorie.get(i));
                    }
                }

                // The adapter wraps the shared names list itself, so the top level always shows
                // the activity's current category names.
                ArrayAdapter<String> a_adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.list_item_black_text, top_nomi_categorie);

                a_adapter2.notifyDataSetChanged();
                list_categs.requestLayout();
                list_categs.setAdapter(a_adapter2);
                list_categs.setVisibility(View.VISIBLE);

                list_results.setVisibility(View.GONE);
                textTitle.setText("CATEGORIE");
            } else if (inVocal) {

                // Returning from a voice search restores the same top category view as returning
                // from a subcategory level.
                inVocal = false;

                for (int i = 0; i < top_nomi_categorie.size(); i++) {
                    if (top_nomi_categorie.get(i).toLowerCase().equals("tutte le categorie")) {
                        top_nomi_categorie.remove(top_nomi_categorie.get(i));
                    }
                }

                ArrayAdapter<String> a_adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.list_item_black_text, top_nomi_categorie);

                a_adapter2.notifyDataSetChanged();
                list_categs.requestLayout();
                list_categs.setAdapter(a_adapter2);
                list_categs.setVisibility(View.VISIBLE);

                list_results.setVisibility(View.GONE);
                textTitle.setText("CATEGORIE");
            } else {
                ((Menu_Activity) getActivity()).reset_ricerca_avanzata();
                ((Menu_Activity) getActivity()).displayView(0);
            }
        }
    }

    /**
     * Handles the speech recognizer started by the microphone button (request code 2). Each
     * recognized phrase is appended to RESULTS, which the button cleared just before launching.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2 && resultCode == getActivity().RESULT_OK) {
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            for (int i = 0; i < thingsYouSaid.size(); i++) {
                RESULTS.add(thingsYouSaid.get(i));
                Log.d("test voice", RESULTS.get(i));
            }
        }

        // Any non-empty RESULTS counts as a voice search, even when it did not come from this
        // request.
        if (RESULTS != null && RESULTS.size() > 0) {
            inVocal = true;
            inSubCategs = false;

            Log.d("RESULTS.size()", RESULTS.size() + "");
            String newText = "";

            // Joins the phrases with "**": ["bar roma", "pizza"] becomes "bar roma**pizza".
            // URLEncoder leaves '*' as it is, so DownConvs later sends "?nome=bar%20roma**pizza".
            for (int i = 0; i < RESULTS.size(); i++) {

                if (i == 0) {
                    newText += RESULTS.get(i);
                } else {
                    newText += "**" + RESULTS.get(i); // i RISULTATI SONO ISOLATI DA **
                }

                Log.d("newText", newText + "");
            }

            // This runs after newText is built on purpose. setQuery fires onQueryTextChange, and
            // both of its branches clear RESULTS, so reading the phrases afterwards would find
            // none.
            if (sv != null) {
                sv.setIconified(false);
                sv.requestFocus();
                // Submitting true also passes through onQueryTextSubmit, which hides the keyboard
                // when the phrase has at least two characters.
                sv.setQuery(RESULTS.get(0), true);
            }

            List<String> aList = new ArrayList<String>();
            aList.add("Caricamento in corso...");
            NOME_RICERCA = newText;

            Log.d("nome_ricerca", NOME_RICERCA + "");

            // NOME_RICERCA is empty only if RESULTS had no phrases, which the branch test above
            // already excludes.
            if (NOME_RICERCA != null && !NOME_RICERCA.equals("")) {

                try {
                    // setQuery above started one for the first phrase: its rows would make twins here
                    if (down != null)
                        down.cancel(true);
                    down = new DownConvs();
                    down.execute();
                } catch (Throwable e) {
                    Log.d("ERRORE:", "" + e);
                }
            }

        } else {
            // la ricerca vocale non ha restituito nulla
            inVocal = true;
            // Shows a single message row in list_results instead of search results and keeps
            // inVocal set, so back returns to the categories.
            inSubCategs = false;

            List<String> aList = new ArrayList<String>();
            aList.add("La ricerca vocale non ha prodotto nessun risultato");
            ArrayAdapter<String> a_adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.list_item_black_text, aList);

            a_adapter2.notifyDataSetChanged();
            list_results.requestLayout();
            list_results.setAdapter(a_adapter2);
            list_results.setVisibility(View.VISIBLE);

            list_categs.setVisibility(View.GONE);
            textTitle.setText("RISULTATI RICERCA");
            if (getActivity() != null)
                ((Menu_Activity) getActivity()).showAToast("Nessun risultato");

        }

    }

    /**
     * Loads a drawable through ResourcesCompat with no theme, giving one call that works on every
     * API level for the search field background.
     */
    public static final Drawable getDrawable(Context context, int icon) {

        return ResourcesCompat.getDrawable(context.getResources(), icon, null);
    }

    /**
     * Builds the search bar each time the menu is prepared. It adds a "search" item, fits it with
     * a SearchView, and places a microphone button inside the SearchView. A new SearchView
     * replaces sv on each call, so the listeners read whichever sv is current when they run.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem mi = menu.add(0, 0, 0, "search");

        ImageView iv = new ImageView(getActivity());
        iv.setMaxHeight(18);
        iv.setMaxWidth(18);
        iv.setImageResource(R.drawable.ic_search_white_24dp);
        MenuItemCompat.setActionView(mi, iv);
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS);
        // prepara il searchview
        sv = new SearchView(getContext());
        // Iconified by default but expanded at once, so the field is open and focused when the
        // screen appears.
        sv.setIconifiedByDefault(true);
        sv.setFocusable(true);
        sv.setIconified(false);
        sv.requestFocusFromTouch();

        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (sv != null)
                    sv.setElevation(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (sv != null)
            sv.setSubmitButtonEnabled(false);

        // The SearchView's first child is cast to a LinearLayout so the microphone button can be
        // appended inside the bar, after its own views.
        LinearLayout linearLayout1 = (LinearLayout) sv.getChildAt(0);

        Button button = new Button(getContext());
        button.setBackgroundResource(R.drawable.ic_microphone);

        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                linearLayout1.setElevation(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 24 dp is turned into pixels for the button size and 18 dp into pixels for the side
        // padding and right margin; at density 2.0 these are 48 px and 36 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        int px_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        int padding_e = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
        button.setPadding(padding_e, 0, padding_e, 0);
        button.setLayoutParams(new LinearLayout.LayoutParams(px_width, px));


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px_width, px);
        params.gravity = Gravity.CENTER;
        params.setMargins(0, 0, padding_e, 0);
        button.setLayoutParams(params);

        linearLayout1.addView(button);

        // Starts a voice search. It clears all four result lists and empties the query, shows
        // "Elaborazione audio..." in list_results, then launches the recognizer. The recognizer
        // uses the free-form model with "it-IT", and its answer arrives in onActivityResult under
        // request code 2.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d("yourButton", "clicked");

                try {
                    RESULTS.clear();
                    RESULTS_ID.clear();
                    TWINS.clear();
                    TWINS_ID.clear();

                    AutoCompleteTextView textView = (AutoCompleteTextView) sv.findViewById(R.id.search_src_text);
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        textView.setBackgroundDrawable(getDrawable(getContext(), R.drawable.edittext_white));
                    } else {
                        textView.setBackground(getDrawable(getContext(), R.drawable.edittext_white));
                    }
                    // Clearing the query fires onQueryTextChange with "", which shows the
                    // categories briefly before the placeholder below replaces them.
                    if (textView.getText().toString().length() > 0) {
                        if (sv != null)
                            sv.setQuery("", false);
                    }

                    List<String> aList = new ArrayList<>();
                    aList.add("Elaborazione audio...");
                    ArrayAdapter<String> a_adapter2 = new ArrayAdapter<>(getActivity(), R.layout.list_item_black_text, aList);

                    a_adapter2.notifyDataSetChanged();
                    list_results.requestLayout();
                    list_results.setAdapter(a_adapter2);
                    list_results.setVisibility(View.VISIBLE);

                    list_categs.setVisibility(View.GONE);
                    textTitle.setText("RISULTATI RICERCA");

                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it-IT");

                    // The inner catch covers a device with no activity for
                    // ACTION_RECOGNIZE_SPEECH; the outer one covers failures while preparing the
                    // view.
                    try {
                        startActivityForResult(intent, 2);
                    } catch (Exception a) {
                        if (getActivity() != null)
                            ((Menu_Activity) getActivity()).showAToast("Error initializing speech to text engine");
                    }
                } catch (Exception a) {
                    if (getActivity() != null)
                        ((Menu_Activity) getActivity()).showAToast("Error initializing speech to text engine.");
                }
            }
        });

        ImageView closeButton = (ImageView) sv.findViewById(R.id.search_close_btn);
        closeButton.setImageResource(R.drawable.ic_close_dark);

        ImageView searchIcon = (ImageView) sv.findViewById(R.id.search_button);
        searchIcon.setImageResource(R.drawable.ic_search_white_24dp);

        AutoCompleteTextView textView = (AutoCompleteTextView) sv.findViewById(R.id.search_src_text);
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            textView.setBackgroundDrawable(getDrawable(getContext(), R.drawable.edittext_white));
        } else {
            textView.setBackground(getDrawable(getContext(), R.drawable.edittext_white));
        }
        textView.setHint("Cerca in Shop Guide...");
        textView.setHintTextColor(Color.LTGRAY);
        textView.setTextSize(15);
        textView.setTextColor(Color.parseColor("#0464A1"));
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // The search itself already runs from onQueryTextChange, so a submit only hides the
            // keyboard.
            public boolean onQueryTextSubmit(String query) {


                // Returning true for one-character queries marks the submit as handled and leaves
                // the keyboard open.
                if (query.length() < 2)
                    return true;

                // chiudi se premi il cerca nella tastiera

                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Returning false lets SearchView apply its default submit handling once the
                // keyboard is hidden.
                return false;
            }

            // Triggers a search on every keystroke once the text reaches two characters. For
            // example, "b" shows the top categories, while "ba" starts a DownConvs for "ba". Each
            // later keystroke cancels the previous task and starts a new one.
            public boolean onQueryTextChange(String newText) {

                if (newText != null && newText.length() >= 2) {

                    List<String> aList = new ArrayList<String>();
                    aList.add("Caricamento in corso...");
                    ArrayAdapter<String> a_adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.list_item_black_text, aList);

                    a_adapter2.notifyDataSetChanged();
                    list_results.requestLayout();
                    list_results.setAdapter(a_adapter2);
                    list_results.setVisibility(View.VISIBLE);

                    list_categs.setVisibility(View.GONE);
                    textTitle.setText("RISULTATI RICERCA");

                    // Results from earlier searches are dropped before the new task starts,
                    // because onPostExecute only appends to these lists.
                    inSubCategs = false;
                    RESULTS.clear();
                    RESULTS_ID.clear();
                    TWINS.clear();
                    TWINS_ID.clear();

                    // The old task is cancelled before NOME_RICERCA is overwritten, so its
                    // onPostExecute cannot add rows for the old text to the lists cleared above.
                    if (down != null)
                        down.cancel(true);

                    NOME_RICERCA = newText;

                    try {
                        down = new DownConvs();
                        down.execute();
                    } catch (Throwable e) {
                        Log.d("ERRORE:", "" + e);
                    }
                    return true;
                } else {

                    Log.d("onQueryTextChange", "< 2");

                    if (down != null)
                        down.cancel(true);

                    list_results.setVisibility(View.GONE);
                    ArrayAdapter<String> a_adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.list_item_black_text, top_nomi_categorie);

                    a_adapter2.notifyDataSetChanged();
                    list_categs.requestLayout();
                    list_categs.setAdapter(a_adapter2);
                    list_categs.setVisibility(View.VISIBLE);
                    textTitle.setText("CATEGORIE");

                    RESULTS.clear();
                    RESULTS_ID.clear();
                    TWINS.clear();
                    TWINS_ID.clear();
                    return true;
                }

            }
        });
        // Replaces the plain ImageView set earlier with the configured SearchView.
        MenuItemCompat.setActionView(mi, sv);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.search:
                Log.d("menu", "search");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Takes references to the activity's category lists, not copies, so the removals made in
     * onCreateView also change the activity's lists. setHasOptionsMenu makes the framework call
     * onPrepareOptionsMenu, which creates sv.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        top_id_categorie = ((Menu_Activity) getActivity()).top_id_categorie;
        top_nomi_categorie = ((Menu_Activity) getActivity()).top_nomi_categorie;
        sub_cat_rows = ((Menu_Activity) getActivity()).sub_cat_rows;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Checks the lists shared by the activity before building the screen. It then wires the
        // two lists, their headers and the click handlers. When the network is down it shows a
        // blocking dialog.
        rootView = inflater.inflate(R.layout.fragment_ricerca,
                container, false);
        int SET_FILTER = ((Menu_Activity) getActivity()).SET_FILTER;
        int TIPO = ((Menu_Activity) getActivity()).TIPO;
        id_provincie = ((Menu_Activity) getActivity()).id_provincie;
        nomi_provincie = ((Menu_Activity) getActivity()).nomi_provincie;
        sub_city_rows = ((Menu_Activity) getActivity()).sub_city_rows;

        boolean controller = false;

        // controller is true only when all six lists are non-empty and each group of three has one
        // size. For example, 5 category ids, 5 names and 5 sub rows, plus 3 province ids, 3 names
        // and 3 city rows, passes.
        if (sub_cat_rows == null || sub_cat_rows.size() == 0 ||
                sub_city_rows == null || sub_city_rows.size() == 0 ||
                top_id_categorie == null || top_id_categorie.size() == 0 ||
                top_nomi_categorie == null || top_nomi_categorie.size() == 0 ||
                id_provincie == null || id_provincie.size() == 0 ||
                nomi_provincie == null || nomi_provincie.size() == 0) {
            controller = false;
        } else if (top_id_categorie.size() != top_nomi_categorie.size() ||
                top_nomi_categorie.size() != sub_cat_rows.size() ||
                sub_cat_rows.size() != top_id_categorie.size() ||
                id_provincie.size() != nomi_provincie.size() ||
                nomi_provincie.size() != sub_city_rows.size() ||
                sub_city_rows.size() != id_provincie.size()) {
            controller = false;
        } else {
            controller = true;
        }

        // On bad data the screen still gets its list views, scroll listeners and headers before
        // the activity moves to view 0. This path attaches no item click listeners.
        if (controller == false) {
            if (getActivity() != null) {
                ((Menu_Activity) getActivity()).showAToast("Errore download delle città e/o categorie. Non è possibile continuare con la ricerca avanzata");
                ((Menu_Activity) getActivity()).displayView(0);
            }

            TextView no_results = (TextView) rootView.findViewById(R.id.no_results);

            list_results = (ListView) rootView.findViewById(R.id.list_results);
            list_categs = (ListView) rootView.findViewById(R.id.list_categs);
            textTitle = (TextView) rootView.findViewById(R.id.textView1);

            // Any scroll of the results hides the keyboard and drops the search field's focus.
            list_results.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // chiudi la tastiera quando scorri la lista
                    ((Menu_Activity) getActivity()).closeKeyboard();
                    if (sv != null)
                        sv.clearFocus();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    ((Menu_Activity) getActivity()).closeKeyboard();
                    if (sv != null)
                        sv.clearFocus();
                }
            });

            list_categs.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // chiudi la tastiera quando scorri la lista
                    ((Menu_Activity) getActivity()).closeKeyboard();
                    if (sv != null)
                        sv.clearFocus();

                    // The categories list also sets the window's soft input mode to always hidden.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    ((Menu_Activity) getActivity()).closeKeyboard();
                    if (sv != null)
                        sv.clearFocus();

                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            });

            // Two headers come from the same layout, one per list. Each header takes position 0,
            // which is why both click handlers use position - 1.
            LayoutInflater inflater2 = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View headerView2 = inflater2.inflate(R.layout.header_search, list_categs, false);

            LayoutInflater inflater3 = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View headerView3 = inflater3.inflate(R.layout.header_search, list_categs, false);

            if (headerView2 != null) {
                TextView textTitle2 = (TextView) headerView2.findViewById(R.id.textView1);
                textTitle2.setText("CATEGORIE");
            }

            if (headerView3 != null) {
                TextView textTitle3 = (TextView) headerView3.findViewById(R.id.textView1);
                textTitle3.setText("RISULTATI RICERCA");
            }

            list_categs.addHeaderView(headerView2);
            list_results.addHeaderView(headerView3);

            return rootView;
        }

        TextView no_results = (TextView) rootView.findViewById(R.id.no_results);

        list_results = (ListView) rootView.findViewById(R.id.list_results);
        list_categs = (ListView) rootView.findViewById(R.id.list_categs);
        textTitle = (TextView) rootView.findViewById(R.id.textView1);
        textTitle.setText("CATEGORIE");

        LayoutInflater inflater2 = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView2 = inflater2.inflate(R.layout.header_search, list_categs, false);

        LayoutInflater inflater3 = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView3 = inflater3.inflate(R.layout.header_search, list_categs, false);

        if (headerView2 != null) {
            TextView textTitle2 = (TextView) headerView2.findViewById(R.id.textView1);
            textTitle2.setText("CATEGORIE");
        }

        if (headerView3 != null) {
            TextView textTitle3 = (TextView) headerView3.findViewById(R.id.textView1);
            textTitle3.setText("RISULTATI RICERCA");
        }

        // Headers are added before the adapters are set.
        list_categs.addHeaderView(headerView2);
        list_results.addHeaderView(headerView3);

        // Carries over the activity's stored name filter.
        nome_selected = ((Menu_Activity) getActivity()).nome_selected;
        String id_cat_selected = ((Menu_Activity) getActivity()).id_cat_selected;
        String id_sub_cat_selected = ((Menu_Activity) getActivity()).id_sub_cat_selected;

        Menu_Activity.getPref("prov_id", getActivity().getApplicationContext());
        Menu_Activity.getPref("cit_id", getActivity().getApplicationContext());

        String cat_selected = ((Menu_Activity) getActivity()).cat_selected;
        String sub_cat_selected = ((Menu_Activity) getActivity()).sub_cat_selected;

        // elimina la voce "tutte le categorie" ora che siamo nella ricerca avanzata
        for (int j = 0; j < top_nomi_categorie.size(); j++) {
            // The entry is removed at index j from the names, the ids and the sub rows together,
            // keeping the three parallel lists aligned. These are the activity's lists, so the
            // entry is gone there too.
            if (top_nomi_categorie.get(j).toLowerCase().equals("tutte le categorie")) {
                top_nomi_categorie.remove(top_nomi_categorie.get(j));
                top_id_categorie.remove(j);
                sub_cat_rows.remove(j);
            }
        }

        // Top categories are shown first; list_results stays hidden until a search runs.
        ArrayAdapter<String> a_adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.list_item_black_text, top_nomi_categorie);
        a_adapter2.notifyDataSetChanged();
        list_categs.requestLayout();
        list_categs.setAdapter(a_adapter2);

        // Reused buffer for the subcategory names of the tapped top category; it is cleared each
        // time one is opened.
        sub_categs = new ArrayList<String>();

        // Tapping a result either opens one company or, for a name shared by several companies, a
        // by-name listing.
        list_results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // chiudi se premi nei risultati
                ((Menu_Activity) getActivity()).closeKeyboard();
                if (sv != null)
                    sv.clearFocus();

                if (position != 0) { // se non premi l'header fallo

                    String url = "";
                    boolean twin = false;

                    for (int i = 0; i < TWINS.size(); i++) {
                        // The tapped row's name is looked up in TWINS; a match means more than one
                        // company has that capitalized name.
                        if (TWINS.get(i).equals(RESULTS.get(position - 1))) {

                            Log.d("twin", TWINS.get(i) + "");
                            Log.d("twin id", TWINS_ID.get(i) + "");
                            twin = true;
                            break;
                        }
                    }

                    if (twin == false) {

                        // Opens Scheda_Convenzionato for the company in convs whose id equals
                        // RESULTS_ID at the row. With only the "Nessun risultato" row, RESULTS_ID
                        // is empty, position - 1 is 0 and not below its size, so nothing opens.
                        for (int i = 0; i < convs.size(); i++) {
                            if (convs.size() > 0 && position - 1 < RESULTS_ID.size()) {
                                if (convs.get(i).getid() != null && convs.get(i).getid().equals(RESULTS_ID.get(position - 1))) {
                                    try {
                                        Intent intent = new Intent(getActivity(), Scheda_Convenzionato.class);
                                        intent.putExtra("id", convs.get(i).getid());
                                        intent.putExtra("type", String.valueOf(convs.get(i).getTipo()));
                                        intent.putStringArrayListExtra("nomi_provincie", ((Menu_Activity) getActivity()).nomi_provincie);
                                        intent.putStringArrayListExtra("id_provincie", ((Menu_Activity) getActivity()).id_provincie);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Log.d("ERROR", "E: " + e);
                                        if (getActivity() != null)
                                            ((Menu_Activity) getActivity()).showAToast("Errore di ricezione dati del convenzionato selezionato");
                                    }

                                }
                            }
                        }
                    } else {
                        try {
                            // The name is URL-encoded with spaces as %20, so "Bar Roma" gives
                            // "?nome=Bar%20Roma". The name is also stored on the activity with the
                            // same encoding, as the filters append it to their URL as it is.
                            url = URL_RICERCA + "?nome=" + URLEncoder.encode(RESULTS.get(position - 1), "utf-8");
                            url = url.replaceAll("\\+", "%20");
                            nome_selected = URLEncoder.encode(RESULTS.get(position - 1), "utf-8").replaceAll("\\+", "%20");
                            ((Menu_Activity) getActivity()).nome_selected = nome_selected;

                        } catch (Exception e) {
                            // If encoding fails, url stays "" and that empty string is still
                            // handed to the activity below.
                            e.printStackTrace();
                        }
                        ((Menu_Activity) getActivity()).URL_RICERCA = url;
                        ((Menu_Activity) getActivity()).displayView(21);
                    }
                }
            }
        });

        // Handles the two category levels. A tap at top level lists that category's subcategories
        // in the same ListView. A tap at subcategory level stores the chosen id on the activity,
        // sets the category search URL and shows view 21.
        list_categs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                //chiudi se premi le altre voci
                ((Menu_Activity) getActivity()).closeKeyboard();

                AutoCompleteTextView textView = (AutoCompleteTextView) sv.findViewById(R.id.search_src_text);
                if (sv != null)
                    sv.clearFocus();

                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    textView.setBackgroundDrawable(getDrawable(getContext(), R.drawable.edittext_white));
                } else {
                    textView.setBackground(getDrawable(getContext(), R.drawable.edittext_white));
                }
                Log.d("test textView", "" + textView.getText().toString().length());

                if (position != 0) { // se non premi l'header fai

                    // At top level, the names (index 1) of that category's sub rows fill
                    // sub_categs, and actualSubPosition records which category they belong to.
                    if (!inSubCategs) {
                        sub_categs.clear();
                        for (int i = 0; i < sub_cat_rows.get(position - 1).size(); i++) {
                            Log.d("subcatr.get(pos).get(i)", "" + sub_cat_rows.get(position - 1).get(i));
                            sub_categs.add(sub_cat_rows.get(position - 1).get(i).get(1));
                        }
                        ArrayAdapter<String> a_adapter3 = new ArrayAdapter<String>(getActivity(), R.layout.list_item_black_text, sub_categs);
                        a_adapter3.notifyDataSetChanged();
                        list_categs.requestLayout();
                        list_categs.setAdapter(a_adapter3);

                        actualSubPosition = position - 1;
                        inSubCategs = true;
                    } else {
                        // At subcategory level, position - 1 indexes into the row saved in
                        // actualSubPosition: index 0 gives the id and index 1 the name.
                        List<List<String>> catList = sub_cat_rows.get(actualSubPosition);
                        actualCategId = catList.get(position - 1).get(0);
                        actualCategName = sub_cat_rows.get(actualSubPosition).get(position - 1).get(1);

                        ((Menu_Activity) getActivity()).id_sub_cat_selected = actualCategId;
                        String url = "";

                        try {
                            // Spaces in the id become %20; id "4" gives
                            // ".../get_companies.php?categorie=4". The name filter on the activity
                            // is emptied so only the category applies.
                            url = URL_RICERCA + "?categorie=" + actualCategId.replace(" ", "%20");
                            url = url.replaceAll("\\+", "%20");
                            ((Menu_Activity) getActivity()).nome_selected = "";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        ((Menu_Activity) getActivity()).URL_RICERCA = url;

                        // The top category id decides TIPO on the activity: "8" sets 1 and any
                        // other id sets 0.
                        if (top_id_categorie.get(actualSubPosition).equals("8")) {
                            ((Menu_Activity) getActivity()).TIPO = 1;
                        } else {
                            ((Menu_Activity) getActivity()).TIPO = 0;
                        }

                        // Reset before leaving, so the screen reopens at the top category level.
                        inSubCategs = false;
                        ((Menu_Activity) getActivity()).displayView(21);

                        Log.d("top_nomi_categorie", "" + top_nomi_categorie.get(actualSubPosition));
                        Log.d("top_id_categorie", "" + top_id_categorie.get(actualSubPosition));
                        Log.d("actualCategId", "" + actualCategId);
                        Log.d("actualCategName", "" + actualCategName);
                    }
                }
            }
        });

        // Without a connection a dialog that cannot be dismissed offers two choices: retry, which
        // shows view 1000, or back, which finishes the activity.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
            builder.setMessage(getResources().getString(R.string.messaggio_connessione));
            builder.setPositiveButton(getResources().getString(R.string.messaggio_ritenta),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Log.d("RICERCA 1", "displayView(1000)");
                            ((Menu_Activity) getActivity()).displayView(1000);
                        }
                    }
            );
            builder.setNegativeButton(getResources().getString(R.string.messaggio_indietro),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            getActivity().finish();
                        }
                    }
            );
            builder.show();
        } else {

            // set_graphic runs only when every shared list is non-empty; otherwise the view is
            // returned as built.
            if (top_id_categorie == null || top_id_categorie.size() == 0) {
                return rootView;
            } else if (top_nomi_categorie == null || top_nomi_categorie.size() == 0) {
                return rootView;
            } else if (sub_cat_rows == null || sub_cat_rows.size() == 0) {
                return rootView;
            } else if (id_provincie == null || id_provincie.size() == 0) {
                return rootView;
            } else if (nomi_provincie == null || nomi_provincie.size() == 0) {
                return rootView;
            } else if (sub_city_rows == null || sub_city_rows.size() == 0) {
                return rootView;
            } else {
                set_graphic();
            }
        }

        return rootView;
    }

    /**
     * Lowercases the string, then uppercases the first letter of each word. A word starts at the
     * beginning or after whitespace, '.', '\'', '/', '\\' or '-'. "BAR DELL'ORSO-ROSSO" gives "Bar
     * Dell'Orso-Rosso". Non-letters do not end the search for a first letter, so "3BAR" gives
     * "3Bar". An empty string returns "". Because of this, "PIZZA ROMA" and "pizza roma" compare
     * equal in onPostExecute.
     */
    public static String capitalizeString(String string) {
        char[] chars = string.toLowerCase().toCharArray();
        boolean found = false;
        for (int i = 0; i < chars.length; i++) {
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
     * True only when there is an active network that reports itself connected; with no active
     * network the system returns null and this gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Copies the activity's chosen category and subcategory names onto the two buttons, but only
     * when a button exists and the name is not its placeholder prompt.
     */
    private void set_graphic() {
        Log.d(".cat_selected", "- " + ((Menu_Activity) getActivity()).cat_selected);
        Log.d(".sub_cat_selected", "- " + ((Menu_Activity) getActivity()).sub_cat_selected);

        if (sel_cat != null && !((Menu_Activity) getActivity()).cat_selected.equals("Scegli una categoria")) {
            sel_cat.setText(((Menu_Activity) getActivity()).cat_selected);
            String cat_selected = ((Menu_Activity) getActivity()).cat_selected;
        }
        if (sel_sott_cat != null && !((Menu_Activity) getActivity()).sub_cat_selected.equals("Scegli una sotto categoria")) {
            sel_sott_cat.setText(((Menu_Activity) getActivity()).sub_cat_selected);
            String sub_cat_selected = ((Menu_Activity) getActivity()).sub_cat_selected;
        }
    }

    /**
     * Restores the base endpoint each time the fragment resumes, before any new DownConvs reads
     * it.
     */
    public void onResume() {
        super.onResume();
        URL_RICERCA = Server.HOST + "/smartApp/json/get_companies.php";
    }

    public void onPause() {
        super.onPause();

    }

    /**
     * Fetches the companies matching NOME_RICERCA and turns them into the rows of list_results.
     * Network and parsing run in doInBackground; the lists and views are touched only in
     * onPostExecute on the UI thread. A task cancelled by a newer search never reaches
     * onPostExecute.
     */
    private class DownConvs extends AsyncTask<Void, Void, List<JSON_Conv_Result>> {

        @Override
        protected void onPreExecute() {
            if (getActivity() != null) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

        }

        @Override
        protected List<JSON_Conv_Result> doInBackground(Void... params) {

            // found starts empty, so a failed request returns an empty list rather than the
            // previous search's companies.
            List<JSON_Conv_Result> found = new ArrayList<JSON_Conv_Result>();
            try {
                URL url = null;

                // URLEncoder writes spaces as '+', which are turned into %20: "bar roma" becomes
                // "?nome=bar%20roma".
                url = new URL(URL_RICERCA + "?nome=" + URLEncoder.encode(NOME_RICERCA, "utf-8").replaceAll("\\+", "%20"));
                Log.d("url", URL_RICERCA + "?nome=" + URLEncoder.encode(NOME_RICERCA, "utf-8").replaceAll("\\+", "%20"));

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = null;
                // The whole response is read into one string; lines are joined without separators,
                // which JSON tolerates. The finally block closes the reader and disconnects even
                // when reading fails.
                try {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    if (reader != null)
                        reader.close();
                    urlConnection.disconnect();
                }

                Gson gson = new Gson();
                Type listType = new TypeToken<List<JSON_Conv_Result>>() {
                }.getType();

                // Parses a JSON array into JSON_Conv_Result objects; the TypeToken keeps the
                // element type that a plain List class would lose.
                found = gson.fromJson(sb.toString(), listType);

            } catch (final Exception e) {
                // Bad URLs, I/O errors and malformed JSON all end here before found is reassigned.
                Log.d("Qui", "Allarme!");
                e.printStackTrace();
                Log.d("ERRORE DOWNLOAD ", "Il Download dei Convenzionati non è andato a buon fine [1]. Si prega di riprovare");
            }

            return found;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(List<JSON_Conv_Result> result) {

            if (aDialog != null)
                aDialog.dismiss();

            // convs keeps the full parsed list, duplicates included, so the click handler can find
            // any id listed in RESULTS_ID.
            convs = result;

            // Entries with a null or empty name are skipped. For example, "BAR ROMA" (id 1), "bar
            // roma" (id 2) and "Pizza" (id 3) give RESULTS ["Bar Roma", "Pizza"] and RESULTS_ID
            // ["1", "3"], plus TWINS ["Bar Roma"] and TWINS_ID ["2"].
            for (int i = 0; i < result.size(); i++) {
                if (result.get(i).getNome() != null && !result.get(i).getNome().equals("")) {
                    if (!RESULTS.contains(capitalizeString(result.get(i).getNome()))) {
                        RESULTS.add(capitalizeString(result.get(i).getNome()));
                        RESULTS_ID.add(result.get(i).getid());
                    } else {
                        TWINS.add(capitalizeString(result.get(i).getNome()));
                        TWINS_ID.add(result.get(i).getid());
                    }
                }
            }

            // The "Nessun risultato" placeholder is added only for typed searches; it has no id,
            // so tapping it opens nothing.
            if (!inVocal && RESULTS.size() == 0) {
                RESULTS.add("Nessun risultato");
            }

            // The adapter wraps RESULTS itself, keeping row position minus one for the header
            // equal to the index in RESULTS and RESULTS_ID.
            ArrayAdapter<String> a_adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.list_item_black_text, RESULTS);
            a_adapter2.notifyDataSetChanged();
            list_results.requestLayout();
            list_results.setAdapter(a_adapter2);
            list_results.setVisibility(ListView.VISIBLE);

            list_categs.setVisibility(View.GONE);
        }

    }

}
