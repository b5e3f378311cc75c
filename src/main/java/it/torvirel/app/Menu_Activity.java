/*
 * A single activity that hosts the app's screens in frame_container behind a navigation drawer,
 * with its public fields as the state those screens read and write. displayView turns an integer
 * code into a fragment transaction or an activity start; the drawer rows, the back key and tapped
 * pushes all route through it, and it starts on Splash. The login is read from the "UserData"
 * preferences, and background threads fetch server JSON through download and post results back
 * with runOnUiThread. Push launches set push_splash for the home screen, and
 * pushNotificationAction routes a push by its type; location updates keep MY_LAT and MY_LON
 * current.
 */
package it.torvirel.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import it.torvirel.app.adapter.NavDrawerListAdapter;
import it.torvirel.app.model.Award;
import it.torvirel.app.model.Film;
import it.torvirel.app.model.NavDrawerItem;
import it.torvirel.app.model.Point;
import it.torvirel.app.model.Search_Flag;

/**
 * The app's main activity: it shows Splash, then the home screen, and holds the state that the
 * screens share (login, profile, home content, search and filters, map data, push settings).
 */
public class Menu_Activity extends AppCompatActivity
{
    // Drawer and UI
    public DrawerLayout mDrawerLayout;
    public ListView mDrawerList;
    public NavDrawerListAdapter adapter;
    private ActionBarDrawerToggle mDrawerToggle;
    // displayView code of each drawer row (row 0 is the header): home, profile, favourites, news, contacts, rules, settings
    private static final int[] DRAWER_CODES = {0, 0, 6, 3, 7, 8, 9, 10};
    /**
     * Set by displayView(0), so callers can reach the home screen it just showed.
     */
    public Menu_Fragment fragment_menu;
    public ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<>();
    public Dialog loginDialog;
    public Bitmap bit_speciale_feste, bit_banner_banner, bit_banner2_banner;
    public Parcelable state_SpecialeFesteList;
    public LocationManager locationManager;
    /**
     * The last toast, cancelled before the next is shown; it is only touched on the UI thread.
     */
    private Toast toast;

    // Flags
    public boolean push_splash = false, fromPush = false, nearFromHome = false;
    /**
     * The id from a "special" push, set just before displayView(102).
     */
    public String menu_push_id;
    public int SET_FILTER = 0, FROM_FILTERS = 0, FROM_TOP_CATEGORIES = 0, TIPO = 0;

    // Login
    public String USER, PASS, NOME, COGNOME, CARD, APP_V;

    // Profile (get_user_details_new.php)
    public String Nome, Cognome, Nascita, Email, Num_Carta, Scadenza_Carta, Cod_Punti, Barcode, stato_carta, url_rinnovo;
    public String limitSx, limitDx, no_points_title, no_points_desc, points_total;
    public ArrayList<Point> points_list = new ArrayList<>();
    public ArrayList<Award> awards_list = new ArrayList<>();
    public String desc_awards;
    public ArrayList<ArrayList<String>> regolamenti = new ArrayList<>();
    public Profilo_Fragment fragment_profilo;
    public Profilo_Punti_Fragment fragment_profilo_punti;

    // Home content
    public String banner_accedi_label, banner_accedi_text;
    public boolean BANNER_SPECIALE_FESTE = false, BANNER_BANNER = false, BANNER2_BANNER = false;
    public String urlSpecialeFeste, urlBanner, urlBanner2;
    public String speciale_feste_title, banner_title, banner2_title;
    public String banner_type, banner2_type, banner_id, banner2_id, banner_risto, banner2_risto;
    /**
     * Built from Server.HOST when the activity object is constructed.
     */
    public String URL_SPECIALE_FESTE = Server.HOST + "/smartApp/json/get_special_menus.php";
    public ArrayList<Film> films = new ArrayList<>();
    public List<Object_Convenzionato> convs_new = new ArrayList<>();
    public ArrayList<String> top_categories = new ArrayList<>(), top_images = new ArrayList<>();
    public HashMap<String, ArrayList<String>> mappa_top_categories = new HashMap<>();
    public ArrayList<String> top_id_categorie = new ArrayList<>(), top_nomi_categorie = new ArrayList<>();
    public ArrayList<List<List<String>>> sub_cat_rows = new ArrayList<>();
    public ArrayList<String> id_provincie = new ArrayList<>(), nomi_provincie = new ArrayList<>();
    public ArrayList<List<List<String>>> sub_city_rows = new ArrayList<>();
    public ArrayList<Search_Flag> flags0 = new ArrayList<>(), flags1 = new ArrayList<>();

    // Search and filter state
    public String URL_RICERCA, CATEGORIA;
    /**
     * These placeholder texts are also written back by reset_ricerca_avanzata, so the two must
     * change together.
     */
    public String cat_selected = "Scegli una categoria", sub_cat_selected = "Scegli una sotto categoria";
    public String id_cat_selected = "", id_sub_cat_selected = "", nome_selected = "";
    /**
     * -1 means no value chosen; reset_ricerca_avanzata restores it.
     */
    public int metri = -1, sconto_m = -1, giudizio_m = -1, pranzo = -1, cena = -1;
    public String settimana;
    public ArrayList<CheckBox> altro_check = new ArrayList<>();
    public String prov_selected, id_prov_selected = "", cit_selected, id_cit_selected;
    /**
     * -1 until locationListener receives a first fix.
     */
    public double MY_LAT = -1, MY_LON = -1;
    public List<Object_Convenzionato> convs = new ArrayList<>();
    /**
     * Static, so it belongs to the class and outlives any one activity instance.
     */
    public static HashMap<String, String> conv_sel = new HashMap<>();
    public HashMap<String, String> menu_sel = new HashMap<>();
    public List<Object_Menu> menus = new ArrayList<>();
    public List<Object_Convenzionato> convs_pref = new ArrayList<>();
    public ArrayList<String> Mappa_Convs_Id = new ArrayList<>(), Mappa_Convs_Nomi = new ArrayList<>();
    public ArrayList<Integer> Mappa_Convs_Tipo = new ArrayList<>();
    public double[] Mappa_Convs_Lat, Mappa_Convs_Lon;
    /**
     * Kept so codes 3 and 4 reuse one instance.
     */
    public Preferiti_Fragment frag_Preferiti;

    // Push settings
    public ArrayList<String> topics_fb_names = new ArrayList<>(), topics_titles = new ArrayList<>(), topics_descriptions = new ArrayList<>();
    public ArrayList<Boolean> topics_activations = new ArrayList<>();
    public ArrayList<String> personal_fb_names = new ArrayList<>(), personal_titles = new ArrayList<>(), personal_descriptions = new ArrayList<>();
    public ArrayList<Boolean> personal_activations = new ArrayList<>();

    public static String getPref(String key, Context context)
    {
        // Mode 0 is private to the app; a key that was never stored gives null.
        SharedPreferences preferences = context.getSharedPreferences("UserData", 0);
        return preferences.getString(key, null);
    }

    public static void putPref(String key, String value, Context context)
    {
        // apply updates the in-memory values at once and writes to disk later, so a getPref right
        // after sees the new value.
        SharedPreferences.Editor editor = context.getSharedPreferences("UserData", 0).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void logoutPref()
    {
        // Removes only the five login keys; the USER and NOME fields, lastToken and the
        // push_topic_ keys keep their values.
        SharedPreferences.Editor editor = getSharedPreferences("UserData", 0).edit();
        editor.remove("username");
        editor.remove("password");
        editor.remove("name");
        editor.remove("surname");
        editor.remove("card");
        editor.apply();
    }

    /** Shows one toast at a time; callable from any thread (the download tasks call it in the background). */
    public void showAToast(final String message)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) toast.cancel();
                toast = Toast.makeText(Menu_Activity.this, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    public boolean isNetworkAvailable()
    {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when the service is missing or there is no active connected network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void closeKeyboard()
    {
        View view = getCurrentFocus();
        // Does nothing when no view has focus.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        FirebaseApp.initializeApp(this); // what the library's FirebaseInitProvider does where a manifest merger adds it
        try {
            // A versionName of "2.3" gives "a_2.3", which the server URLs send as app_v.
            APP_V = "a_" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            APP_V = "";
        }
        // The stored login (written by the login dialog).
        USER = getPref("username", this);
        PASS = getPref("password", this);
        NOME = getPref("name", this);
        COGNOME = getPref("surname", this);
        CARD = getPref("card", this);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
        // The order of these rows must match DRAWER_CODES.
        navDrawerItems.add(new NavDrawerItem("", 0)); // position 0 is the header
        navDrawerItems.add(new NavDrawerItem("Home", R.drawable.ic_launcher));
        navDrawerItems.add(new NavDrawerItem("Profilo", R.drawable.ic_contact_img));
        navDrawerItems.add(new NavDrawerItem("Preferiti", R.drawable.heart));
        navDrawerItems.add(new NavDrawerItem("Notizie", R.drawable.earth));
        navDrawerItems.add(new NavDrawerItem("Contatti", R.drawable.tel));
        navDrawerItems.add(new NavDrawerItem("Regolamento", R.drawable.lista_premi));
        navDrawerItems.add(new NavDrawerItem("Impostazioni", R.drawable.star));
        // Needs mDrawerList, so it runs after findViewById.
        refreshMenu();
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                displayView(DRAWER_CODES[position]);
            }
        });
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Makes the toggle icon match the drawer's current open or closed state.
        mDrawerToggle.syncState();

        // Opened from a push notification: the home screen acts on it once it is shown.
        push_splash = getIntent().getStringExtra("title") != null && getIntent().getStringExtra("message") != null;
        // Only on first creation; after recreation the fragment manager restores the screen that
        // was showing, so Splash does not run again.
        if (savedInstanceState == null)
            displayView(1000);
    }

    /** A push tapped while the app runs (singleTop): home acts on it. */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Later getIntent calls see the push extras, not the launch intent's.
        setIntent(intent);
        if (intent.getStringExtra("title") != null && intent.getStringExtra("message") != null) {
            push_splash = true;
            // Goes straight to home and skips Splash.
            displayView(0);
        }
    }

    @Override
    protected void onDestroy()
    {
        // home's onPause drops locationManager, so the service is looked up again
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        super.onDestroy();
    }

    /**
     * Shows the screen of a code: a content fragment, or an activity.
     * Codes: 0 home, 2 search, 3/4 favourites, 5 new companies, 6 profile, 7 news, 8 contacts,
     * 9 rules, 10 settings, 21 results, 101/102 holiday specials, 201/202 filters, 221/2212 map,
     * 2213 near me, 1000 reload (Splash), 1001 credentials recovery, 1002 registration.
     */
    public void displayView(int position)
    {
        // Stays null for the codes that start an activity and for unknown codes: then no
        // transaction runs, but the drawer still closes.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment_menu = new Menu_Fragment();
                fragment = fragment_menu;
                break;
            case 2:
                fragment = new Ricerca_Fragment();
                break;
            case 5:
                URL_RICERCA = Server.HOST + "/smartApp/json/get_new_companies.php?";
                TIPO = 0;
                fragment = new Risultati_Ricerca_Fragment();
                break;
            case 21:
                fragment = new Risultati_Ricerca_Fragment();
                break;
            case 201:
                fragment = new Filtri_Standard();
                break;
            case 202:
                fragment = new Filtri_Risto();
                break;
            case 221:
            case 2212:
                fragment = new Fragment_Mappa_Convenzionati();
                break;
            case 2213:
                fragment = new Fragment_Near();
                break;
            case 6:
                fragment_profilo = new Profilo_Fragment();
                fragment_profilo_punti = new Profilo_Punti_Fragment();
                fragment = new Profilo_Container_Fragment();
                break;
            case 7:
                startActivity(new Intent(this, Notizie.class));
                break;
            case 8:
                startActivity(new Intent(this, Contatti.class));
                break;
            case 9:
                startActivity(new Intent(this, Regolamento.class));
                break;
            case 10:
                fragment = new Fragment_Impostazioni();
                break;
            case 101:
                fragment = new Risultati_Speciale_Feste_Fragment();
                break;
            case 102:
                fragment = new Menu_Speciale_Dettagli_Fragment();
                break;
            case 1000:
                fragment = new Splash();
                break;
            case 1001:
                startActivity(new Intent(this, Recupero_Dati.class));
                break;
            case 1002:
                startActivity(new Intent(this, Registrazione.class));
                break;
            case 3:
            case 4:
                // one instance: the delete in its list redraws it right after displayView(3)
                if (frag_Preferiti == null)
                    frag_Preferiti = new Preferiti_Fragment();
                fragment = frag_Preferiti;
                break;
            default:
                break;
        }
        if (fragment != null) {
            // commitAllowingStateLoss does not throw when called after the state was saved, but
            // such a change can be lost if the activity is restored.
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commitAllowingStateLoss();
            try {
                // At once where possible, so callers can use the new screen (e.g. fragment_menu.showAccedi()).
                getSupportFragmentManager().executePendingTransactions();
            } catch (IllegalStateException e) {
                // called during another transaction: this one runs right after it
            }
        }
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * The favourites' sort and map items (handled in Preferiti_Fragment); the holiday specials'
     * voice search and "show all" (the list handles "alfabeto"); the results' sort, map and filters,
     * the filters' save, the maps' type and near me's pin filters (handled in those screens).
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The items depend on the fragment showing when the menu is built; other screens get none.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (current instanceof Preferiti_Fragment)
            getMenuInflater().inflate(R.menu.preferiti, menu);
        else if (current instanceof Risultati_Speciale_Feste_Fragment)
            getMenuInflater().inflate(R.menu.speciale_feste, menu);
        else if (current instanceof Risultati_Ricerca_Fragment)
            getMenuInflater().inflate(R.menu.risultati_ricerca, menu);
        else if (current instanceof Filtri_Standard || current instanceof Filtri_Risto)
            getMenuInflater().inflate(R.menu.filtri, menu);
        else if (current instanceof Fragment_Mappa_Convenzionati)
            getMenuInflater().inflate(R.menu.mappa__convenzionati, menu);
        else if (current instanceof Fragment_Near)
            getMenuInflater().inflate(R.menu.fragment_near, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.voice) {
            // The list gets the speech result in its onActivityResult, as request 1.
            Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it-IT");
            try {
                // Started from the fragment, so the result reaches that fragment's
                // onActivityResult. The catch covers a device with no recognizer and an empty
                // container.
                getSupportFragmentManager().findFragmentById(R.id.frame_container).startActivityForResult(speech, 1);
            } catch (Exception e) {
                showAToast("Error initializing speech to text engine");
            }
            return true;
        }
        // The drawer toggle handles the home icon first.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // The order matters: an open drawer closes first. Home and Splash get the default back,
        // which leaves the activity; search handles its own back, special details return to the
        // list (101), and every other screen goes home.
        if (mDrawerLayout.isDrawerOpen(mDrawerList))
            mDrawerLayout.closeDrawer(mDrawerList);
        else if (current instanceof Menu_Fragment || current instanceof Splash)
            super.onBackPressed();
        else if (current instanceof Ricerca_Fragment)
            ((Ricerca_Fragment) current).onBack();
        else if (current instanceof Menu_Speciale_Dettagli_Fragment)
            displayView(101);
        else
            displayView(0);
    }

    /** Rebuilds the drawer, whose header shows the login held in NOME, COGNOME and USER. */
    public void refreshMenu()
    {
        // A new adapter each call; call this after NOME, COGNOME or USER change so the header
        // shows them.
        adapter = new NavDrawerListAdapter(getApplicationContext(), this, navDrawerItems, NOME, COGNOME, USER);
        mDrawerList.setAdapter(adapter);
    }

    /**
     * Logged in: loads the push settings and registers this device's FCM token for the user on the
     * server (set_token.php); the token is kept as lastToken once the server accepts it.
     */
    public void setToken()
    {
        // Runs first, even when there is no token or login.
        getNotificationTypes();
        final String token = FirebaseInstanceId.getInstance().getToken();
        // The token can be null before FCM has issued one.
        if (token == null || token.equals("") || USER == null || PASS == null)
            return;
        String old = getPref("lastToken", this);
        try {
            // With a stored old token "A" and a new token "B", &old_token=A is added; it is left
            // out when the old token is empty or equal to the new one. USER and the token are
            // URL-encoded, PASS and APP_V are not.
            final String url = Server.HOST + "/smartApp/json/set_token.php?username=" + URLEncoder.encode(USER, "UTF-8") + "&hash=" + PASS
                    + "&token=" + URLEncoder.encode(token, "UTF-8")
                    + (old != null && !old.equals("") && !old.equals(token) ? "&old_token=" + URLEncoder.encode(old, "UTF-8") : "")
                    + "&app_v=" + APP_V;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Expects {"response":{"success":"1"}}. Any other reply or failure is only
                        // logged and lastToken stays unchanged, so the next call sends the stored
                        // token again as old_token.
                        JSONObject response = new JSONObject(download(url)).getJSONObject("response");
                        if (response.getString("success").equals("1"))
                            putPref("lastToken", token, getApplicationContext());
                    } catch (Exception e) {
                        Log.d("setToken", "" + e);
                    }
                }
            }).start();
        } catch (UnsupportedEncodingException e) {
            Log.d("setToken", "" + e);
        }
    }

    /**
     * Loads the push notification types (get_notification_types.php): the FCM topics, on by
     * default (push_topic_NAME = "1" and subscribed the first time), and the personal ones, with the
     * logged-in user's choices.
     */
    public void getNotificationTypes()
    {
        // The user part is added only when both USER and PASS are set.
        final String url = Server.HOST + "/smartApp/json/get_notification_types.php?app_v=" + APP_V
                + (USER != null && PASS != null ? "&username=" + Uri.encode(USER) + "&hash=" + PASS : "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject json = new JSONObject(download(url));
                    // The lists are filled on the UI thread, where the screens read them.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                fillNotificationTypes(json);
                            } catch (JSONException e) {
                                Log.d("getNotificationTypes", "" + e);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.d("getNotificationTypes", "" + e);
                }
            }
        }).start();
    }

    private void fillNotificationTypes(JSONObject json) throws JSONException
    {
        // Each list is cleared, then filled; a missing key throws JSONException and leaves the
        // lists filled only up to that point.
        topics_fb_names.clear(); topics_titles.clear(); topics_descriptions.clear(); topics_activations.clear();
        JSONArray topics = json.getJSONArray("topics");
        for (int i = 0; i < topics.length(); i++) {
            JSONObject topic = topics.getJSONObject(i);
            String name = topic.getString("fb_name");
            // The first time a topic appears it is stored as "1" and subscribed. After that the
            // stored value is kept, so a topic the user set to "0" stays off and is not subscribed
            // again.
            if (getPref("push_topic_" + name, this) == null) {
                putPref("push_topic_" + name, "1", this);
                FirebaseMessaging.getInstance().subscribeToTopic(name);
            }
            topics_fb_names.add(name);
            topics_titles.add(topic.getString("title"));
            topics_descriptions.add(topic.getString("description"));
            topics_activations.add("1".equals(getPref("push_topic_" + name, this)));
        }
        personal_fb_names.clear(); personal_titles.clear(); personal_descriptions.clear(); personal_activations.clear();
        JSONArray personal = json.getJSONArray("personal");
        for (int i = 0; i < personal.length(); i++) {
            JSONObject type = personal.getJSONObject(i);
            personal_fb_names.add(type.getString("fb_name"));
            personal_titles.add(type.getString("title"));
            personal_descriptions.add(type.getString("description"));
            // optString gives "" when "active" is missing, which counts as off.
            personal_activations.add(type.optString("active").equals("1"));
        }
    }

    /**
     * Acts on a tapped push, by its data "type" (company, news, offer, event, special, points) and
     * "id" (company pushes also carry "ristorazione").
     */
    public void pushNotificationAction(Intent intent)
    {
        String type = intent.getStringExtra("type"), id = intent.getStringExtra("id");
        // A push without a type, or with a type not listed below, does nothing.
        if (type == null)
            return;
        switch (type) {
            case "company":
                Intent company = new Intent(this, Scheda_Convenzionato.class);
                company.putExtra("id", id);
                company.putExtra("type", intent.getStringExtra("ristorazione"));
                company.putStringArrayListExtra("nomi_provincie", nomi_provincie);
                company.putStringArrayListExtra("id_provincie", id_provincie);
                startActivity(company);
                break;
            case "news":
            case "offer":
            case "event":
                Intent news = new Intent(this, Notizie_Dettagli.class);
                news.putExtra("id", id);
                // news maps to "3", offer to "2" and event to "1".
                news.putExtra("type", type.equals("news") ? "3" : type.equals("offer") ? "2" : "1");
                startActivity(news);
                break;
            case "special":
                menu_sel.clear(); // an offer chosen earlier would win over the pushed one
                menu_push_id = id;
                displayView(102);
                break;
            case "points":
                fromPush = true;
                displayView(6);
                break;
        }
    }

    /** Starts location updates into MY_LAT / MY_LON from the enabled providers. */
    public void get_location()
    {
        // Kept in the field so other code can reach the manager.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // GPS first, then network; each enabled provider gets its own updates, and whichever
            // reports last sets the position.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    Location last = locationManager.getLastKnownLocation(provider);
                    // Feeds the last known fix at once, so MY_LAT and MY_LON are set before any
                    // update arrives.
                    if (last != null)
                        locationListener.onLocationChanged(last);
                    // Updates at most every 60000 ms and only after a move of 50 metres or more.
                    locationManager.requestLocationUpdates(provider, 60000, 50, locationListener);
                }
            }
        } catch (SecurityException e) {
            // Thrown when location permission is missing; the request uses code 1, and updates
            // start only when get_location is called again.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /**
     * One listener object, so onDestroy removes the same one that was registered.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            MY_LAT = location.getLatitude();
            MY_LON = location.getLongitude();
        }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onProviderDisabled(String provider) { }
    };

    /** Clears the advanced search: categories, name, filters and the search address. */
    public void reset_ricerca_avanzata()
    {
        cat_selected = "Scegli una categoria";
        sub_cat_selected = "Scegli una sotto categoria";
        id_cat_selected = "";
        id_sub_cat_selected = "";
        nome_selected = "";
        CATEGORIA = null;
        URL_RICERCA = null;
        // The chained assignment sets all five values to -1.
        metri = sconto_m = giudizio_m = pranzo = cena = -1;
        settimana = null;
        SET_FILTER = FROM_FILTERS = 0;
        // altro_check holds the filter views themselves, so this unchecks them on screen.
        for (CheckBox check : altro_check) check.setChecked(false);
        for (Search_Flag flag : flags0) flag.setVal(-1);
        for (Search_Flag flag : flags1) flag.setVal(-1);
    }

    /**
     * Blocks the calling thread, so callers run it off the UI thread, where Android forbids
     * network access. Lines are joined without their line breaks, and an HTTP error status makes
     * getInputStream throw an IOException.
     */
    static String download(String address) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                text.append(line);
            return text.toString();
        } finally {
            connection.disconnect();
        }
    }
}
