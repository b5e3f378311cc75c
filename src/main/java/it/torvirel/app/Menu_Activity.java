package it.torvirel.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
    public ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<>();
    public Dialog loginDialog;
    public Bitmap bit_speciale_feste, bit_banner_banner, bit_banner2_banner;
    public Parcelable state_SpecialeFesteList;
    public LocationManager locationManager;
    private Toast toast;

    // Flags
    public boolean push_splash = false, fromPush = false, nearFromHome = false;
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
    public String cat_selected = "Scegli una categoria", sub_cat_selected = "Scegli una sotto categoria";
    public String id_cat_selected, id_sub_cat_selected, nome_selected;
    public int metri = -1, sconto_m = -1, giudizio_m = -1, pranzo = -1, cena = -1;
    public String settimana;
    public ArrayList<CheckBox> altro_check = new ArrayList<>();
    public String prov_selected, id_prov_selected = "", cit_selected, id_cit_selected;
    public double MY_LAT = -1, MY_LON = -1;
    public List<Object_Convenzionato> convs = new ArrayList<>();
    public static HashMap<String, String> conv_sel = new HashMap<>();
    public HashMap<String, String> menu_sel = new HashMap<>();
    public List<Object_Menu> menus = new ArrayList<>();
    public List<Object_Convenzionato> convs_pref = new ArrayList<>();
    public ArrayList<String> Mappa_Convs_Id = new ArrayList<>(), Mappa_Convs_Nomi = new ArrayList<>();
    public ArrayList<Integer> Mappa_Convs_Tipo = new ArrayList<>();
    public double[] Mappa_Convs_Lat, Mappa_Convs_Lon;

    // Push settings
    public ArrayList<String> topics_fb_names = new ArrayList<>(), topics_titles = new ArrayList<>(), topics_descriptions = new ArrayList<>();
    public ArrayList<Boolean> topics_activations = new ArrayList<>();
    public ArrayList<String> personal_fb_names = new ArrayList<>(), personal_titles = new ArrayList<>(), personal_descriptions = new ArrayList<>();
    public ArrayList<Boolean> personal_activations = new ArrayList<>();

    public static String getPref(String key, Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("UserData", 0);
        return preferences.getString(key, null);
    }

    public static void putPref(String key, String value, Context context)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("UserData", 0).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void logoutPref()
    {
        SharedPreferences.Editor editor = getSharedPreferences("UserData", 0).edit();
        editor.remove("username");
        editor.remove("password");
        editor.remove("name");
        editor.remove("surname");
        editor.remove("card");
        editor.apply();
    }

    public void showAToast(String message)
    {
        if (toast != null) toast.cancel();
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    public boolean isNetworkAvailable()
    {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void closeKeyboard()
    {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void displayView(int position)
    {
        // Filled with the screens (issue 3 and the screens' issues).
    }

    public void refreshMenu() { }

    public void setToken() { }

    public void getNotificationTypes() { }

    public void pushNotificationAction(android.content.Intent intent) { }

    public void get_location() { }

    public void reset_ricerca_avanzata() { }
}
