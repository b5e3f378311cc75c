/*
 * Shows the detail page of one company whose id arrives in the launching intent. onCreate builds a
 * query URL, and DownConv downloads and parses the JSON reply into the shared conv model off the
 * UI thread. Its onPostExecute then sets the title, adds a discount fragment chosen by TIPO, fills
 * the static tabs list and installs the pager. The heart icon follows the FAVORITE flag through
 * setFavorite, which repaints the icon or starts SetFavorite, UnsetFavorite or a login dialog that
 * feeds DownLogin. USER and PASS are shared by every request URL, and calls and shares wait in
 * pending fields while a permission prompt is open.
 */
package it.torvirel.app;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import it.torvirel.app.model.Ball;
import it.torvirel.app.model.Film;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State lives in instance fields that both the UI thread and the AsyncTask background threads read
 * and write; the inner task classes reach them through their implicit link to this activity.
 */
public class Scheda_Convenzionato extends AppCompatActivity
{
    /**
     * Log tag used by the lifecycle and menu callbacks; the tasks and dialogs log under their own
     * literal tags.
     */
    String TAG = "Scheda_Convenzionato";
    /**
     * Kept between calls so showAToast can reuse one toast and replace its text instead of
     * queueing a new one per message; it is null until the first toast is created.
     */
    Toast toast;
    /**
     * Single progress dialog slot shared by DownConv and DownLogin, which both show into it; the
     * onPostExecute of every task dismisses whatever dialog the field holds at that moment.
     */
    ProgressDialog aDialog;
    /**
     * Full-screen login dialog, rebuilt each time it is opened; DownLogin's onPostExecute
     * dismisses it after every login attempt, successful or not.
     */
    Dialog loginDialog;
    /**
     * Only touched in onResume, and only when non-null.
     */
    ScrollView scroll;

    /**
     * Parent view used as the anchor for Snackbar messages in showAToast; looked up in onCreate
     * right after the layout is set.
     */
    RelativeLayout container;

    /**
     * Province ids and names start empty and are replaced by the intent extras of the same name
     * when those extras are present.
     */
    public ArrayList<String> id_provincie = new ArrayList<>();
    public ArrayList<String> nomi_provincie = new ArrayList<>();

    /**
     * USER and PASS go into every server URL as username and hash. After a dialog login PASS holds
     * the lowercase hex SHA-256 of the typed password; otherwise it holds the stored "password"
     * preference. CARD, NOME and COGNOME are filled only by a successful DownLogin, and a failed
     * login sets USER and PASS back to null.
     */
    public String USER, PASS, CARD, NOME, COGNOME;
    /**
     * The two request codes let onRequestPermissionsResult tell a phone-call permission answer
     * from a storage permission answer.
     */
    int TELEPHONY_PERMISSIONS_REQUEST = 103;
    int SHARE_PERMISSIONS_REQUEST = 104;
    /**
     * Arguments parked while a permission prompt is open; onRequestPermissionsResult replays them
     * into doCall or shareImage once every requested permission is granted.
     */
    private String pendingPhone, pendingImgID, pendingName, pendingUrl;
    private Bitmap pendingBitmap;

    /**
     * Current bookmark state. It is set from "preferito" during the download and from the server's
     * confirmation in SetFavorite and UnsetFavorite, and it decides both the heart icon and which
     * task a tap on the heart starts.
     */
    boolean FAVORITE = false;
    /**
     * Full detail request URL; it starts empty in the constructor and onCreate appends the base
     * endpoint, the id, optional credentials and the app version to it.
     */
    String URL_RICERCA;

    String URL_DETTAGLI_STANDARD;
    String ID, CATEGORIA;

    /**
     * -1 until a download parses "ristorazione", which then sets it (0 when the key is missing). 0
     * selects the standard discount fragment and an optional Film tab; 1 selects the other
     * discount fragment and the Menu tab; -1 or any other value adds no discount fragment.
     */
    int TIPO;
    /**
     * conv is the one model instance for the screen; the part objects below are inner-class
     * instances created through conv, recreated at the start of each download, filled, and then
     * attached back to conv.
     */
    Object_Convenzionato conv;
    Object_Convenzionato.Location C_location;
    Object_Convenzionato.Contatti C_contatti;
    Object_Convenzionato.Sconti_Risto C_sconti_r;
    Object_Convenzionato.Menu_Fissi C_menu_fissi;

    /**
     * Built only for type 0 discounts; with an empty discount array it keeps its previous value,
     * which is null on the first load.
     */
    Object_Convenzionato.Sconti_Standard[] Array_sconti_s;
    Object_Convenzionato.Giudizio[] C_giudizi;
    /**
     * Flag entries from the "flags" key; only entries that carry both a text and an image path are
     * kept.
     */
    ArrayList<Ball> balls;

    /**
     * Null until the options menu is created, which is why every icon update checks it first.
     */
    MenuItem menu_heart;
    /**
     * The share action reads the bitmap currently drawn by this view; when it is null or has no
     * drawable, a text-only share is used.
     */
    SmartImageView logo;

    /**
     * Reused by each fragment transaction started in DownConv.onPostExecute.
     */
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;

    /**
     * Runs before onCreate, so it only sets plain defaults: the base detail endpoint, an empty
     * search URL and category, TIPO of -1, and a fresh model whose part objects exist before any
     * download fills them.
     */
    public Scheda_Convenzionato()
    {
        new DownConv();
        ArrayList<String> array_annunci = new ArrayList<>();

        URL_RICERCA = "";
        // Base detail endpoint; onCreate appends "?id=" and the id to it.
        URL_DETTAGLI_STANDARD = Server.HOST + "/smartApp/json/get_company_details.php";
        CATEGORIA = "";
        TIPO = -1;

        conv = new Object_Convenzionato();
        C_location = conv.new Location();
        C_contatti = conv.new Contatti();
        C_sconti_r = conv.new Sconti_Risto();
        C_menu_fissi = conv.new Menu_Fissi();
        balls = new ArrayList<>();
    }
    //endregion


    //region LIFECYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Sets up the layout and back button, then either shows the offline dialog or builds
        // URL_RICERCA from the intent and preferences and starts DownConv.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheda_convenzionato);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_back);
        }

        container = (RelativeLayout) findViewById(R.id.container);

        // Without an active network nothing is requested: a non-cancellable dialog offers retry,
        // which recreates the activity and runs this check again, or going back, which finishes
        // it.
        if(isNetworkAvailable()==false)
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(Scheda_Convenzionato.this);
            dialog.setCancelable(false);
            dialog.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
            dialog.setMessage(getResources().getString(R.string.messaggio_connessione));
            dialog.setPositiveButton(getResources().getString(R.string.messaggio_ritenta),new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {Scheda_Convenzionato.this.recreate();}});
            dialog.setNegativeButton(getResources().getString(R.string.messaggio_indietro),new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {Scheda_Convenzionato.this.finish();}});
            dialog.show();
        }
        else
        {
            //SE PASSO L'ID CONVENZIONATO, COSTRUISCO L'URL DI RICERCA
            Intent i = getIntent();
            // The download starts only when an "id" extra is present; without it no tabs are ever
            // installed, because install_viewpager is reached only from DownConv.onPostExecute.
            if (i.hasExtra("id"))
            {
                ID = i.getStringExtra("id");

                URL_RICERCA += URL_DETTAGLI_STANDARD + "?id=" + ID;

                //RECUPERO ED ASSEGNO ALCUNE VARIABILI DALLE SHARED_PREFERENCES
                if (getPref("username", this.getApplicationContext()) != null)
                {
                    USER = getPref("username", this.getApplicationContext());

                    if (getPref("password", this.getApplicationContext()) != null) {
                        PASS = getPref("password", this.getApplicationContext());
                    }
                }

                // Holds "a_" plus the package versionName, so versionName "2.1" gives "a_2.1". It
                // stays empty when package info cannot be read, which still appends an empty
                // "&app_v=" parameter below.
                String appv = "";

                if (getPackageManager() != null)
                {

                    PackageManager manager = getPackageManager();
                    PackageInfo mPackageInfo = null;
                    try {
                        mPackageInfo = manager.getPackageInfo(
                                getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    if(mPackageInfo!=null)
                    {
                        appv = "a_" + mPackageInfo.versionName;
                    }
                }


                // Credentials are appended only for a non-empty username other than the literal
                // text "null". With id 42 the URL becomes
                // ".../get_company_details.php?id=42&username=<encoded>&hash=<PASS>&app_v=a_<version>".
                // Uri.encode escapes characters such as @ in the username, while the hash is
                // appended as is.
                if (USER != null && !USER.equals("") && !USER.equals("null"))
                {
                    // Picks "&" when a query string is already present and "?" when it is not.
                    if (URL_RICERCA != null && URL_RICERCA.contains("?id="))
                    {
                        URL_RICERCA += "&username=" + Uri.encode(USER) + "&hash=" + PASS;
                    }
                    else
                    {
                        URL_RICERCA += "?username=" + Uri.encode(USER) + "&hash=" + PASS;
                    }
                }

                // Appended with "&" because the id parameter always comes first here.
                URL_RICERCA += "&app_v=" + appv;

                // The hash value is replaced with asterisks before the URL is written to the log.
                Log.d(TAG,"URL_RICERCA: " + URL_RICERCA.replace("&hash=" + PASS, "&hash=***"));

                try
                {
                    // Runs the download on a background thread; the task shows and later dismisses
                    // its own progress dialog.
                    new DownConv().execute();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // Each list is replaced only when its extra exists, so an intent without them leaves
            // the empty lists from the field initialisers.
            if (i.hasExtra("id_provincie"))
            {
                id_provincie = i.getStringArrayListExtra("id_provincie");
            }

            if (i.hasExtra("nomi_provincie"))
            {
                nomi_provincie = i.getStringArrayListExtra("nomi_provincie");
            }
        }
    }

    /**
     * Must run after tabs has been filled, because the adapter takes its page count and titles
     * from that static list. DownConv.onPostExecute calls it right after building the list.
     * TabLayout then mirrors the adapter's titles, and the pager opens on the first page.
     */
    public void install_viewpager()
    {
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.pager);

        // TIPO is passed in, but the constructor below does not keep it; the page set comes only
        // from tabs.
        adapterViewPager = new MyPagerAdapter(getSupportFragmentManager(),TIPO);
        viewPager.setAdapter(adapterViewPager);

        // All three callbacks are empty, so page changes trigger no extra work here.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabLayout.setupWithViewPager(viewPager);
        try
        {
            // Selects the first page, which is always "Info" in the list built by DownConv.
            viewPager.setCurrentItem(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    //endregion


    //region MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        Log.d(TAG,"onCreateOptionsMenu");
        // Both menu callbacks store the heart item and call checkFav, so the icon matches FAVORITE
        // whether the menu appears before or after the download finishes.
        getMenuInflater().inflate(R.menu.scheda__convenzionato, menu);

        menu_heart = menu.findItem(R.id.preferiti);
        checkFav();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is about to be shown, so the heart item is looked up again from
        // the current Menu.
        menu_heart = menu.findItem(R.id.preferiti);
        checkFav();

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.preferiti:
            {
                // With both credentials present, a tap toggles the bookmark: setFavorite(1, false,
                // true) leads to UnsetFavorite when FAVORITE is true, and setFavorite(1, true,
                // true) leads to SetFavorite otherwise. Without credentials this branch builds the
                // login dialog inline. A successful login only stores the credentials, so the user
                // taps again to change the bookmark.
                if (USER != null && !USER.equals("") && PASS != null && !PASS.equals(""))
                {
                    if (FAVORITE == true)
                    {
                        setFavorite(1,false,true);
                    }
                    else
                    {
                        setFavorite(1,true,true);
                    }
                }
                else
                {
                    Log.i("LOGIN", "open");
                    Log.d("TEST", "user: " + USER);
                    // Full-screen theme with no title bar, so the login layout covers the whole
                    // page.
                    loginDialog = new Dialog(Scheda_Convenzionato.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    loginDialog.setContentView(R.layout.alert_login);

                    final EditText editemail = (EditText) loginDialog.findViewById(R.id.editemail);
                    final EditText editpass = (EditText) loginDialog.findViewById(R.id.editpass);

                    TextView buttonlogin = (TextView) loginDialog.findViewById(R.id.buttonlogin);
                    TextView buttonregister = (TextView) loginDialog.findViewById(R.id.buttonregister);
                    TextView buttonremember = (TextView) loginDialog.findViewById(R.id.buttonremember);

                    buttonregister.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            // Hides the soft keyboard before leaving for another activity; the
                            // null checks cover the case where no view has focus and there is no
                            // window token.
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            if(imm!=null && getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null)
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                            Intent t = new Intent(Scheda_Convenzionato.this, Registrazione.class);
                            startActivity(t);
                            loginDialog.dismiss();
                        }
                    });

                    buttonremember.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            Log.d("buttonRemember ", "Click");
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            if(imm!=null && getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null)
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                            Intent t = new Intent(Scheda_Convenzionato.this, Recupero_Dati.class);
                            startActivity(t);
                            loginDialog.dismiss();
                        }
                    });

                    // USER takes the typed email before hashing, and PASS is replaced by the hex
                    // SHA-256 of the typed password; DownLogin then sends both. The dialog stays
                    // open until DownLogin finishes.
                    buttonlogin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            String email = editemail.getText().toString();
                            String pass = editpass.getText().toString();

                            USER = email;
                            Log.i("LOGIN", "email: " + USER);

                            try {
                                // getBytes uses the platform default charset, so the digest is
                                // taken over those bytes of the password.
                                MessageDigest md = MessageDigest.getInstance("SHA-256");
                                md.update(pass.getBytes());

                                byte byteData[] = md.digest();

                                //convert the byte to hex format method 1
                                StringBuilder sb = new StringBuilder();
                                // Each byte becomes exactly two hex digits: adding 0x100 forces a
                                // three-digit result whose first digit is dropped. Byte -1 gives
                                // 255 + 256 = 511, which is "1ff" and becomes "ff"; byte 5 gives
                                // 261, which is "105" and becomes "05". A 32-byte digest yields 64
                                // characters.
                                for (int i = 0; i < byteData.length; i++) {
                                    sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
                                }

                                PASS = sb.toString();

                                try
                                {
                                    Log.d("TEST 1", "OK");
                                    // Login runs on a background thread; any Throwable raised
                                    // while starting it is only logged.
                                    DownLogin dl = new DownLogin();
                                    dl.execute();
                                }
                                catch (Throwable tr)
                                {
                                    Log.d("TEST 1", "ERRORE");
                                    Log.d("ERRORE:", "" + tr);
                                }

                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Cancelling closes the dialog without touching USER or PASS.
                    TextView buttoncancel = (TextView) loginDialog.findViewById(R.id.buttoncancel);
                    buttoncancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            loginDialog.dismiss();
                        }
                    });
                    loginDialog.show();
                }

                break;
            }

            case R.id.share:
            {
                // Collects the link, a display name and the logo bitmap for sharing; a name equal
                // to the text "null" is treated as no name.
                String stringUrl = conv.getUrl();
                String nomeImpianto = "";

                if (conv != null)
                {
                    if (conv.getNome() != null && !conv.getNome().equals("null")) {
                        nomeImpianto = conv.getNome();
                    }
                }

                Bitmap immagine = null;

                // Uses the logo's current bitmap when the view shows one; otherwise immagine stays
                // null and the share falls back to text.
                if (logo != null && logo.getDrawable() != null && ((BitmapDrawable) logo.getDrawable().getCurrent()).getBitmap() != null)
                {
                    immagine = ((BitmapDrawable) logo.getDrawable().getCurrent()).getBitmap();
                }

                // Storage permissions are requested only on Android M or later and only when there
                // is an image to write; every other case goes straight to shareImage, which shares
                // plain text when the bitmap is null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && immagine != null)
                {
                    shareImageWrapper(conv.getid(), nomeImpianto, stringUrl, immagine);
                }
                else
                {
                    shareImage(conv.getid(), nomeImpianto, stringUrl, immagine);
                }

                break;
            }

            case android.R.id.home:
            {
                // Up navigation closes the activity instead of going to a parent screen.
                this.finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion


    //region LOGIN
    public void setFavorite(int set,boolean caso,boolean loading)
    {
        // set 0 only repaints the heart, while set 1 asks the server to change the bookmark. caso
        // is the desired state, and loading says whether missing credentials should open the login
        // dialog. The first block exits early whenever USER or PASS is missing or empty, opening
        // the dialog only when loading is true. With credentials present, execution falls through
        // whether loading is true or false.
        Log.i("setFavorite", "set: " + set + " - caso: " + caso + " - FAVORITE: " + FAVORITE);

        if (USER == null || USER.equals("") || PASS == null || PASS.equals("") || loading == true)
        {
            if (USER == null || USER.equals("") || PASS == null || PASS.equals("") || loading == false)
            {
                // Only interactive calls (loading true) open the dialog; checkFav passes false, so
                // a menu refresh without credentials changes nothing.
                if (loading == true)
                {
                    Log.i("LOGIN", "open");
                    Log.d("TEST", "user: " + USER);
                    loginDialog = new Dialog(Scheda_Convenzionato.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    loginDialog.setContentView(R.layout.alert_login);


                    final EditText editemail = (EditText) loginDialog.findViewById(R.id.editemail);
                    final EditText editpass = (EditText) loginDialog.findViewById(R.id.editpass);

                    TextView buttonlogin = (TextView) loginDialog.findViewById(R.id.buttonlogin);
                    TextView buttonregister = (TextView) loginDialog.findViewById(R.id.buttonregister);
                    TextView buttonremember = (TextView) loginDialog.findViewById(R.id.buttonremember);

                    buttonregister.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            if(imm!=null && getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null)
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                            Intent t = new Intent(Scheda_Convenzionato.this, Registrazione.class);
                            startActivity(t);
                            loginDialog.dismiss();
                        }
                    });

                    buttonremember.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            Log.d("buttonRemember ", "Click");
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            if(imm!=null && getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null)
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                            Intent t = new Intent(Scheda_Convenzionato.this, Recupero_Dati.class);
                            startActivity(t);
                            loginDialog.dismiss();
                        }
                    });

                    buttonlogin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            String email = editemail.getText().toString();
                            String pass = editpass.getText().toString();

                            USER = email;
                            Log.i("LOGIN", "email: " + USER);

                            try {
                                MessageDigest md = MessageDigest.getInstance("SHA-256");
                                md.update(pass.getBytes());

                                byte byteData[] = md.digest();

                                //convert the byte to hex format method 1
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < byteData.length; i++) {
                                    sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
                                }

                                PASS = sb.toString();

                                try
                                {
                                    Log.d("TEST 1", "OK");
                                    DownLogin dl = new DownLogin();
                                    dl.execute();
                                }
                                catch (Throwable tr)
                                {
                                    Log.d("TEST 1", "ERRORE");
                                    Log.d("ERRORE:", "" + tr);
                                }
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    TextView buttoncancel = (TextView) loginDialog.findViewById(R.id.buttoncancel);
                    buttoncancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loginDialog.dismiss();
                        }
                    });


                    loginDialog.show();
                }

                return;
            }
        }

        // The outcome depends on caso and FAVORITE together: false/true repaints a filled heart or
        // unbookmarks, true/false repaints an empty heart or bookmarks, and true/true only
        // repaints a filled heart. false/false matches no branch and leaves the icon untouched.
        if (caso == false && FAVORITE == true)
        {
            if (set == 0)
            {
                try
                {
                    // Posted to the UI thread because menu items may only be changed there; the
                    // null check covers calls made before the menu exists.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (menu_heart != null)
                            {
                                menu_heart.setTitle("Rimuovi Preferito");
                                menu_heart.setIcon(R.drawable.heart);
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                try
                {
                    // FAVORITE is changed only later, in onPostExecute, once the server reply
                    // confirms the removal.
                    UnsetFavorite uf = new UnsetFavorite();
                    uf.execute();
                }
                catch (Throwable tr)
                {
                    Log.d("ERRORE:",""+tr);
                }
            }

        }
        else if (caso == true && FAVORITE == false)
        {
            if (set == 0)
            {
                try
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (menu_heart != null)
                            {
                                menu_heart.setTitle("Aggiungi Preferito");
                                menu_heart.setIcon(R.drawable.heart_empty);
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                try
                {
                    // FAVORITE is changed only later, in onPostExecute, once the server reply
                    // lists this company's id.
                    SetFavorite sf = new SetFavorite();
                    sf.execute();
                }
                catch (Throwable tr)
                {
                    Log.d("ERRORE:",""+tr);
                }
            }
        }
        else if (caso == true && FAVORITE == true)
        {
            // With caso and FAVORITE both true, set 1 does nothing because the item is already a
            // favourite.
            if (set == 0)
            {
                try
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (menu_heart != null)
                            {
                                menu_heart.setTitle("Rimuovi Preferito");
                                menu_heart.setIcon(R.drawable.heart);
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks the credentials against the login endpoint. Success needs a "message" of "Ok" and a
     * non-empty "cardID" inside "data"; every other reply, and any exception including a missing
     * key, clears USER and PASS and shows a failure message. The returned Vector is always empty,
     * so onPostExecute judges success by USER alone.
     */
    public class DownLogin extends AsyncTask<Void, Void, Vector<String>>
    {

        @Override
        protected void onPreExecute() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cancelling is disabled, so the dialog stays until onPostExecute dismisses
                    // it.
                    aDialog = ProgressDialog.show(Scheda_Convenzionato.this, "", "Login in corso...", true);
                    aDialog.setIndeterminate(false);
                    aDialog.setCancelable(false);
                    aDialog.show();
                }
            });
        }

        @Override
        protected Vector<String> doInBackground(Void... params) {
            Vector<String> array_ricerche = new Vector<String>();

            HttpURLConnection urlConnection = null;

            try {

                // URLEncoder applies form encoding, so a space in the username is sent as "+";
                // PASS is already hex and needs no encoding.
                String login_url = Server.HOST + "/smartApp/json/login_new.php?username=" + URLEncoder.encode(USER, "UTF-8") + "&hash=" + PASS;
                URL url = new URL(login_url);

                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder total = new StringBuilder();
                String line;

                // Lines are concatenated without their line breaks, which JSON parsing does not
                // need.
                while ((line = reader.readLine()) != null) {
                    total.append(line);
                }

                // A body that is not a JSON object throws here and ends in the catch block, which
                // is treated as a failed login.
                JSONObject json = new JSONObject(total.toString());

                // A missing message, an empty one, or the text "null" in any case all count as
                // failure.
                if (json.isNull("message") == false && json.getString("message").equals("") == false && json.getString("message").toLowerCase().equals("null") == false)
                {
                    if (json.getString("message").equals("Ok"))
                    {
                        JSONObject dati_user = json.getJSONObject("data");

                        // getString throws when "cardID" is absent, so that case reaches the catch
                        // block rather than the else branch below; it fails the login either way.
                        if (dati_user.getString("cardID") != null && !dati_user.getString("cardID").equals(""))
                        {
                            CARD = dati_user.getString("cardID");
                            Log.i("LOGIN NOW", "cardID: " + CARD);

                            // First and last name are optional; if either is missing, getString
                            // throws and the whole attempt is handled as a failed login.
                            if (dati_user.getString("firstName") != null && !dati_user.getString("firstName").equals("")) {
                                NOME = dati_user.getString("firstName");
                                Log.i("LOGIN NOW", "Nome: " + NOME);
                            }

                            if (dati_user.getString("lastName") != null && !dati_user.getString("lastName").equals("")) {
                                COGNOME = dati_user.getString("lastName");
                                Log.i("LOGIN NOW", "Cognome: " + COGNOME);
                            }
                        }
                        else
                        {
                            USER = null;
                            PASS = null;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    Log.d("ERRORE LOGIN", "Il Login non \u00e8 andato a buon fine");
                                    if (Scheda_Convenzionato.this != null) {
                                        showAToast("Il Login non \u00e8 andato a buon fine");
                                    }
                                }
                            });
                        }
                    }
                    else
                    {
                        USER = null;
                        PASS = null;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                Log.d("ERRORE LOGIN", "Il Login non \u00e8 andato a buon fine");
                                if (Scheda_Convenzionato.this != null) {
                                    showAToast("Il Login non \u00e8 andato a buon fine");
                                }
                            }
                        });
                    }
                }
                else
                {
                    USER = null;
                    PASS = null;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            Log.d("ERRORE LOGIN", "Il Login non \u00e8 andato a buon fine");
                            if (Scheda_Convenzionato.this != null) {
                                showAToast("Il Login non \u00e8 andato a buon fine");
                            }
                        }
                    });
                }
            }
            catch (Exception e)
            {
                Log.d("Qui", "Allarme!");
                e.printStackTrace();

                USER = null;
                PASS = null;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        Log.d("ERRORE LOGIN", "Il Login non \u00e8 andato a buon fine [1]");
                        if (Scheda_Convenzionato.this != null) {
                            showAToast("Il Login non \u00e8 andato a buon fine");
                        }
                    }
                });
            }
            finally
            {
                // The connection is released on every path, including after exceptions.
                if (urlConnection != null) urlConnection.disconnect();
            }

            return array_ricerche;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * Always closes the progress and login dialogs. The success message depends on USER, which
         * every failure path above resets.
         */
        protected void onPostExecute(Vector<String> array_annunci) {
            if (aDialog != null) {
                aDialog.dismiss();
            }

            if (loginDialog != null) {
                loginDialog.dismiss();
            }

            // a failed login clears USER
            if (Scheda_Convenzionato.this != null && USER != null) {
                showAToast("Login effettuato con successo");
            }
        }
    }

    /**
     * Removes the bookmark for conv's id. The reply is a JSON array of objects whose "id" values
     * are collected, and removal counts as confirmed only when conv's id no longer appears among
     * them.
     */
    public class UnsetFavorite extends AsyncTask<Void, Void, List<String>>
    {

        @Override
        protected void onPreExecute()
        {
            // Posts an empty runnable; this task opens no progress dialog of its own.
            if(Scheda_Convenzionato.this!=null)
            {
                Scheda_Convenzionato.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        }

        @Override
        protected List<String> doInBackground(Void... voids)
        {
            List<String> fav = new ArrayList<>();

            HttpURLConnection urlConnection = null;

            try
            {
                // The id comes from conv, so this task depends on DownConv having set it.
                String login_url = Server.HOST + "/smartApp/json/remove_bookmark_new.php?username=" + Uri.encode(USER) + "&hash=" + PASS + "&id=" + conv.getid();
                URL url = new URL(login_url);

                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream inn = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(inn));
                StringBuilder total = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    total.append(line);
                }

                JSONArray json = new JSONArray(total.toString());

                for (int index = 0; index < json.length(); index++)
                {
                    JSONObject bookMark = json.getJSONObject(index);

                    // An entry without a usable id triggers a message, but the loop goes on and
                    // still collects the remaining ids.
                    if ( bookMark.isNull("id") == false && bookMark.getString("id") != null && bookMark.getString("id").equals("") == false && bookMark.getString("id").toLowerCase().equals("null") == false)
                    {
                        fav.add(bookMark.getString("id"));
                    }
                    else
                    {
                        if(Scheda_Convenzionato.this==null)
                        {
                            return fav;
                        }

                        Scheda_Convenzionato.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("ERRORE", "Il Download dell'impostazione di preferito non \u00e8 andato a buon fine [1_3].");
                                if(Scheda_Convenzionato.this!=null)
                                {
                                    showAToast("Il Download dell'impostazione di preferito non \u00e8 andato a buon fine.");
                                }
                            }
                        });
                    }
                }
            }
            catch (Exception e)
            {
                Log.d("Qui", "Allarme!");
                e.printStackTrace();
                // A null list tells onPostExecute that the request itself failed, which is
                // reported as a generic error.
                fav = null;

                if(Scheda_Convenzionato.this==null)
                {
                    return fav;
                }

                Scheda_Convenzionato.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        Log.d("ERRORE", "Il Download dell'impostazione di preferito non \u00e8 andato a buon fine [2_3].");
                        if(Scheda_Convenzionato.this!=null)
                        {
                            showAToast("Il Download dell'impostazione di preferito non \u00e8 andato a buon fine.");
                        }
                    }
                });
            }
            finally
            {
                if (urlConnection != null) urlConnection.disconnect();
            }

            return fav;
        }

        @Override
        protected void onProgressUpdate(Void... voids) {

        }

        @Override
        protected void onPostExecute(List<String> fav)
        {
            // Dismisses whatever dialog aDialog still holds, even though this task never opened
            // one.
            if(aDialog!=null)
            {
                aDialog.dismiss();
            }

            // With reply [{"id":"7"}] and conv id "42" the id is absent, so the heart empties,
            // FAVORITE becomes false and "Preferito rimosso" is shown. With [{"id":"42"}] the
            // bookmark is still listed and "Errore" is shown.
            if(fav!=null)
            {
                boolean temp = false;

                for(int index=0;index<fav.size();index++)
                {
                    if(fav.get(index).equals(conv.getid()))
                    {
                        temp = true;
                        break;
                    }
                }

                if(!temp)
                {
                    if(menu_heart!=null)
                    {
                        menu_heart.setTitle("Aggiungi Preferito");
                        menu_heart.setIcon(R.drawable.heart_empty);
                    }

                    FAVORITE = false;

                    if(Scheda_Convenzionato.this!=null)
                    {
                        showAToast("Preferito rimosso");
                    }
                }
                else
                {
                    if(Scheda_Convenzionato.this!=null)
                    {
                        showAToast("Errore");
                    }
                }
            }
            else
            {
                if(Scheda_Convenzionato.this!=null)
                {
                    showAToast("Errore");
                }
            }
        }
    }

    /**
     * Adds a bookmark for conv's id. Success requires the reply array to contain conv's id; only
     * then does FAVORITE become true and the heart fill.
     */
    public class SetFavorite extends AsyncTask<Void, Void, List<String>>
    {

        @Override
        protected void onPreExecute()
        {
            if(Scheda_Convenzionato.this!=null)
            {
                Scheda_Convenzionato.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        }

        @Override
        protected List<String> doInBackground(Void... voids)
        {
            List<String> fav = new ArrayList<>();

            HttpURLConnection urlConnection = null;

            try
            {
                String login_url = Server.HOST + "/smartApp/json/add_bookmark_new.php?username=" + Uri.encode(USER) + "&hash=" + PASS + "&id=" + conv.getid();

                URL url = new URL(login_url);
                // The hash is masked before the request URL is logged.
                Log.d("url",login_url.replace("&hash=" + PASS, "&hash=***"));

                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream inn = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(inn));
                StringBuilder total = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    total.append(line);
                }

                JSONArray json = new JSONArray(total.toString());

                for (int index = 0; index < json.length(); index++)
                {
                    JSONObject bookMark = json.getJSONObject(index);

                    // Ids that are missing, empty or the text "null" are skipped with a message,
                    // so only usable ids reach the list.
                    if ( bookMark.isNull("id") == false && bookMark.getString("id") != null && bookMark.getString("id").equals("") == false && bookMark.getString("id").toLowerCase().equals("null") == false)
                    {
                        fav.add(bookMark.getString("id"));
                    }
                    else
                    {
                        if(Scheda_Convenzionato.this==null)
                        {
                            return fav;
                        }

                        Scheda_Convenzionato.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("ERRORE", "Il Download dell'impostazione di preferito non \u00e8 andato a buon fine [1_2].");
                                if(Scheda_Convenzionato.this!=null)
                                {
                                    showAToast("Il Download dell'impostazione di preferito non \u00e8 andato a buon fine.");
                                }
                            }
                        });
                    }
                }
            }
            catch (Exception e)
            {
                // Unlike UnsetFavorite, this path keeps fav as a list instead of setting it to
                // null, so onPostExecute sees the ids parsed before the failure, usually none, and
                // then shows "Errore".
                Log.d("Qui", "Allarme!");
                e.printStackTrace();

                if(Scheda_Convenzionato.this==null)
                {
                    return fav;
                }

                Scheda_Convenzionato.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        Log.d("ERRORE", "Il Download dell'impostazione di preferito non \u00e8 andato a buon fine [2_2].");
                        if(Scheda_Convenzionato.this!=null)
                        {
                            showAToast("Il Download dell'impostazione di preferito non \u00e8 andato a buon fine.");
                        }
                    }
                });
            }
            finally
            {
                if (urlConnection != null) urlConnection.disconnect();
            }

            return fav;
        }

        @Override
        protected void onProgressUpdate(Void... voids) {

        }

        @Override
        protected void onPostExecute(List<String> fav)
        {
            if(aDialog!=null)
            {
                aDialog.dismiss();
            }

            if(fav!=null)
            {
                // The reply must contain at least one id and must include conv's id. With reply
                // [{"id":"42"}] and conv id "42", temp becomes true, the heart fills and
                // "Preferito salvato" is shown.
                if(fav.size()>0)
                {
                    // The filter in doInBackground rejects empty ids, so a first entry that got
                    // into the list is never empty.
                    if(!fav.get(0).equals(""))
                    {
                        boolean temp = false;

                        for (int index = 0; index < fav.size(); index++)
                        {
                            if (fav.get(index).equals(conv.getid()))
                            {
                                temp = true;
                                break;
                            }
                        }

                        if (temp)
                        {
                            if (menu_heart != null)
                            {
                                menu_heart.setTitle("Rimuovi Preferito");
                                menu_heart.setIcon(R.drawable.heart);
                            }

                            FAVORITE = true;

                            if (Scheda_Convenzionato.this != null)
                            {
                                showAToast("Preferito salvato");
                            }
                        }
                        else
                        {
                            if (Scheda_Convenzionato.this != null)
                            {
                                showAToast("Errore");
                            }
                        }
                    }
                    else
                    {
                        if(Scheda_Convenzionato.this!=null)
                        {
                            showAToast("Errore");
                        }
                    }
                }
                else
                {
                    if(Scheda_Convenzionato.this!=null)
                    {
                        showAToast("Errore");
                    }
                }
            }
            else
            {
                if(Scheda_Convenzionato.this!=null)
                {
                    showAToast("Errore");
                }
            }
        }
    }

    private void checkFav()
    {
        // Only repaints the icon from FAVORITE, never calls the server and never opens the login
        // dialog, because loading is false. FAVORITE true leads to setFavorite(0, true, false),
        // which shows a filled heart. FAVORITE false leads to setFavorite(0, false, false), which
        // matches no branch and leaves the icon as inflated. Without credentials setFavorite
        // returns before any of this.
        Log.d("Conv_Frag_Info","checkFav");

        if (FAVORITE)
        {
            setFavorite(0, true,false);
        }
        else
        {
            setFavorite(0, false,false);
        }
    }
    //endregion


    //region VIEWPAGER
    public static class MyPagerAdapter extends FragmentPagerAdapter
    {

        /**
         * As a static nested class, the adapter has no link to the activity and reads its labels
         * from the static tabs list; each label maps to one fragment type. The tipo argument is
         * accepted but not stored.
         */
        public MyPagerAdapter(FragmentManager fm, int tipo)
        {
            super(fm);
        }


        @Override
        public int getCount()
        {
            // The count follows tabs: three pages (Info, Foto, Giudizi) or four when Film or Menu
            // is added.
            return  tabs.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            // Switches on the label string. A label outside these five would return null;
            // DownConv.onPostExecute only adds labels from this set.
            switch (tabs.get(position)) {
                case "Info":
                    return new Scheda_Convenzionato_Fragment();
                case "Foto":
                    return new Scheda_Convenzionato_Fragment_Foto();
                case "Menu":
                    return new Scheda_Convenzionato_Fragment_Menu();
                case "Film":
                    return new Scheda_Convenzionato_Fragment_Films();
                case "Giudizi":
                    return new Scheda_Convenzionato_Fragment_Giudizi();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // The tab titles are the same labels used to pick the fragments.
            return tabs.get(position);
        }

    }

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Static, so it is shared by every instance of this activity and replaced with a fresh list
     * each time a download completes.
     */
    static ArrayList<String> tabs;
    private FragmentPagerAdapter adapterViewPager;
    //endregion


    //region METODI STATICI
    public  static String capitalizeString(String string)
    {
        // Lowercases the whole string and then uppercases the first letter at the start and after
        // any whitespace, '.', apostrophe, slash, backslash or hyphen. "VIA DELL'ORSO-NORD"
        // becomes "Via Dell'Orso-Nord". Digits neither count as a letter nor reset, so "3a strada"
        // becomes "3A Strada". toLowerCase uses the default locale, and a null argument throws.
        char[] chars = string.toLowerCase().toCharArray();
        boolean found = false;

        for (int i = 0; i < chars.length; i++)
        {
            if (!found && Character.isLetter(chars[i]))
            {
                chars[i] = Character.toUpperCase(chars[i]);
                found = true;
            }
            else if (Character.isWhitespace(chars[i]) || chars[i]=='.' || chars[i]=='\'' || chars[i]=='/' || chars[i]=='\\' || chars[i]=='-')
            { // You can add other chars here
                found = false;
            }
        }

        return String.valueOf(chars);
    }
    //endregion


    public class DownConv extends AsyncTask<Void, Void, String>
    {

        /**
         * DownConv fetches URL_RICERCA, copies each JSON key into conv and the activity fields,
         * and then builds the UI in onPostExecute. onPreExecute opens a progress dialog that,
         * unlike the login dialog, the user can cancel; the download keeps running even then.
         */
        @Override
        protected void onPreExecute()
        {
            if(Scheda_Convenzionato.this!=null)
            {
                Scheda_Convenzionato.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aDialog = ProgressDialog.show(Scheda_Convenzionato.this, "", "Download in corso...", true);
                        aDialog.setIndeterminate(false);
                        aDialog.setCancelable(true);
                        aDialog.show();
                    }
                });
            }
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            // The part objects are recreated on every run, so nothing parsed earlier survives in
            // them. conv itself is not recreated, so keys missing from a later reply (such as
            // films) leave conv's earlier values in place.
            C_contatti = conv.new Contatti();
            C_location = conv.new Location();
            C_sconti_r = conv.new Sconti_Risto();
            C_menu_fissi = conv.new Menu_Fissi();
            balls = new ArrayList<>();

            // The logo defaults to an empty string, so a reply without "logoSrc" leaves no earlier
            // logo behind.
            conv.setLogo("");

            HttpURLConnection urlConnection = null;

            try
            {
                Log.d("DownConv","" + URL_RICERCA.replace("&hash=" + PASS, "&hash=***"));

                // The URL already carries the id and optional credentials from onCreate.
                URL url = new URL(URL_RICERCA);

                // Create an HTTP connection
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                {
                    total.append(line);
                }

                // Create JSONObject
                JSONObject json = new JSONObject(total.toString());

                // This test recurs for most keys: a value counts only when present, non-null,
                // non-empty and not the text "null" in any case. isNull is also true for an absent
                // key, so a missing key gets the default. The id is read first because the photo
                // URLs below are built from it.
                if (json.isNull("id") == false && json.getString("id") != null && json.getString("id").equals("") == false && json.getString("id").toLowerCase().equals("null") == false)
                {
                    conv.setId(json.getString("id"));
                }
                else
                {
                    conv.setId("");
                }

                if (json.isNull("name") == false && json.getString("name") != null && json.getString("name").equals("") == false && json.getString("name").toLowerCase().equals("null") == false)
                {
                    conv.setNome(capitalizeString(json.getString("name")));
                }
                else
                {
                    conv.setNome("");
                }

                // The value must be an integer string. A non-numeric value throws
                // NumberFormatException, which ends parsing in the catch block with TIPO unchanged
                // (still -1 on the first load), so no discount fragment is added.
                if (json.isNull("ristorazione") == false && json.getString("ristorazione") != null && json.getString("ristorazione").equals("") == false && json.getString("ristorazione").toLowerCase().equals("null") == false)
                {
                    conv.setTipo(Integer.parseInt(json.getString("ristorazione")));
                    TIPO = Integer.parseInt(json.getString("ristorazione"));
                }
                else
                {
                    conv.setTipo(0);
                    TIPO = 0;
                }

                // Quality is kept as a string, with "0" when absent.
                if (json.isNull("quality") == false && json.getString("quality") != null && json.getString("quality").equals("") == false && json.getString("quality").toLowerCase().equals("null") == false)
                {
                    conv.setQuality(json.getString("quality"));
                }
                else
                {
                    conv.setQuality("0");
                }

                // Rules are always set: either the listed strings or an empty list, never null.
                if (json.isNull("regolamenti") == false && json.getJSONArray("regolamenti") != null && json.getJSONArray("regolamenti").length() > 0)
                {
                    JSONArray rules = json.getJSONArray("regolamenti");
                    ArrayList<String> regolamenti = new ArrayList<>();

                    for (int index = 0; index < rules.length(); index++)
                    {
                        regolamenti.add(rules.getString(index));
                    }

                    conv.setRules(regolamenti);
                }
                else
                {
                    ArrayList<String> regolamenti = new ArrayList<>();

                    conv.setRules(regolamenti);
                }

                // Only film entries with an "id_film" are kept, and their title, genre and times
                // are HTML-decoded. conv's films are replaced only when the array is non-empty,
                // which is what later decides whether a Film tab appears.
                if (json.isNull("film") == false && json.getJSONArray("film") != null && json.getJSONArray("film").length() > 0)
                {
                    JSONArray films = json.getJSONArray("film");
                    ArrayList<Film> listaFilm = new ArrayList<>();

                    for (int i1 = 0; i1 < films.length(); i1++)
                    {
                        JSONObject tempFilm = films.getJSONObject(i1);
                        Film film = new Film();

                        if (tempFilm.isNull("id_film") == false && tempFilm.getString("id_film") != null && tempFilm.getString("id_film").equals("") == false)
                        {
                            film.setId(tempFilm.getString("id_film"));

                            if (tempFilm.isNull("titolo") == false && tempFilm.getString("titolo") != null && tempFilm.getString("titolo").equals("") == false)
                            {
                                // From Android N on, the two-argument fromHtml with flags 0
                                // (legacy mode) is used; older versions only have the one-argument
                                // form. The same split recurs for every decoded field below.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                {
                                    film.setTitle(Html.fromHtml(tempFilm.getString("titolo"), 0).toString());
                                }
                                else
                                {
                                    film.setTitle(Html.fromHtml(tempFilm.getString("titolo")).toString());
                                }
                            }

                            if (tempFilm.isNull("genere") == false && tempFilm.getString("genere") != null && tempFilm.getString("genere").equals("") == false)
                            {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                {
                                    film.setCateg(Html.fromHtml(tempFilm.getString("genere"), 0).toString());
                                }
                                else
                                {
                                    film.setCateg(Html.fromHtml(tempFilm.getString("genere")).toString());
                                }
                            }

                            if (tempFilm.isNull("orari") == false && tempFilm.getString("orari") != null && tempFilm.getString("orari").equals("") == false)
                            {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                {
                                    film.setOrari(Html.fromHtml(tempFilm.getString("orari"), 0).toString());
                                }
                                else
                                {
                                    film.setOrari(Html.fromHtml(tempFilm.getString("orari")).toString());
                                }
                            }

                            if (tempFilm.isNull("yt_id") == false && tempFilm.getString("yt_id") != null && tempFilm.getString("yt_id").equals("") == false)
                            {
                                film.setYtId(tempFilm.getString("yt_id"));
                            }

                            listaFilm.add(film);
                        }
                    }

                    conv.setFilms(listaFilm);
                }

                // Up to three category names are joined with newlines. "Ristoranti" and "Pizzerie"
                // give "Ristoranti\nPizzerie". The first name replaces CATEGORIA rather than
                // appending to it, so repeated downloads do not pile up names; when only the
                // second exists, the result starts with "\n".
                if (json.isNull("nome_categoria_1") == false && json.getString("nome_categoria_1").equals("") == false && json.getString("nome_categoria_1").toLowerCase().equals("null") == false)
                {
                    CATEGORIA = json.getString("nome_categoria_1");
                    Log.d("NOME CATEGORIA_1", "" + CATEGORIA);
                }

                if (json.isNull("nome_categoria_2") == false && json.getString("nome_categoria_2").equals("") == false && json.getString("nome_categoria_2").toLowerCase().equals("null") == false)
                {
                    CATEGORIA += "\n" + json.getString("nome_categoria_2");
                    Log.d("NOME CATEGORIA_2", "" + CATEGORIA);
                }

                if (json.isNull("nome_categoria_3") == false && json.getString("nome_categoria_3").equals("") == false && json.getString("nome_categoria_3").toLowerCase().equals("null") == false)
                {
                    CATEGORIA += "\n" + json.getString("nome_categoria_3");
                    Log.d("NOME CATEGORIA_3", "" + CATEGORIA);
                }

                // "1" marks a favourite and any other usable value clears it; a missing key leaves
                // FAVORITE as it was.
                if (json.isNull("preferito") == false && json.getString("preferito").equals("") == false && json.getString("preferito").toLowerCase().equals("null") == false)
                {
                    if (json.getString("preferito").equals("1"))
                    {
                        FAVORITE = true;
                    }
                    else
                    {
                        FAVORITE = false;
                    }
                }

                if (CATEGORIA == null || CATEGORIA.equals(""))
                {
                    CATEGORIA = "";
                }

                // The flags value arrives as JSON text and is parsed again into an array of
                // objects with "text" and "img".
                if (json.isNull("flags") == false && json.getString("flags") != null && json.getString("flags").equals("") == false && json.getString("flags").toLowerCase().equals("null") == false)
                {
                    String sub_balls = json.getString("flags");
                    JSONArray pallini = new JSONArray(sub_balls);

                    for (int g = 0; g < pallini.length(); g++)
                    {
                        Ball ball = new Ball();

                        JSONObject palla = pallini.getJSONObject(g);

                        String tipo_pallino = "";
                        String path_pallino = "";

                        if (palla.isNull("text") == false && palla.getString("text") != null && palla.getString("text").equals("") == false && palla.getString("text").toLowerCase().equals("null") == false)
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            {
                                tipo_pallino = Html.fromHtml(palla.getString("text"), 0).toString();
                            }
                            else
                            {
                                tipo_pallino = Html.fromHtml(palla.getString("text")).toString();
                            }
                        }

                        if (palla.isNull("img") == false && palla.getString("img") != null && palla.getString("img").equals("") == false && palla.getString("img").toLowerCase().equals("null") == false)
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            {
                                path_pallino = palla.getString("img");
                            }
                            else
                            {
                                path_pallino = palla.getString("img");
                            }
                        }

                        // A flag is kept only when both its decoded text and its image path are
                        // usable; otherwise it is silently dropped.
                        if (tipo_pallino != null && !tipo_pallino.equals("") && !tipo_pallino.equals("null") && path_pallino != null && !path_pallino.equals("") && !path_pallino.equals("null"))
                        {
                            ball.setFile(path_pallino);
                            ball.setMessage(tipo_pallino);
                            balls.add(ball);
                        }
                    }
                }

                // A rating string such as "4.5" becomes 4.5f; a non-numeric value throws and ends
                // parsing in the catch block.
                if (json.isNull("rating") == false && json.getString("rating") != null && json.getString("rating").equals("") == false && json.getString("rating").toLowerCase().equals("null") == false)
                {
                    conv.setRating(Float.parseFloat(json.getString("rating")));
                }

                if (json.isNull("logoSrc") == false && json.getString("logoSrc") != null && json.getString("logoSrc").equals("") == false && json.getString("logoSrc").toLowerCase().equals("null") == false)
                {
                    conv.setLogo(json.getString("logoSrc"));
                }

                // The location value is parsed as an array, and six parallel lists are filled with
                // one entry per location, so index i in every list refers to the same place.
                // Missing text fields default to "" and missing coordinates to 0.0, keeping the
                // lists the same length.
                if (json.isNull("location") == false && json.getString("location") != null && json.getString("location").equals("") == false && json.getString("location").toLowerCase().equals("null") == false)
                {
                    final String locations = json.getString("location");
                    JSONArray json_locations = new JSONArray(locations);
                    ArrayList<String> indirizzi = new ArrayList<>();
                    ArrayList<String> citta = new ArrayList<>();
                    ArrayList<String> provincie = new ArrayList<>();
                    ArrayList<String> zipcode = new ArrayList<>();
                    ArrayList<Double> latitudini = new ArrayList<>();
                    ArrayList<Double> longitudini = new ArrayList<>();

                    for (int i = 0; i < json_locations.length(); i++)
                    {
                        JSONObject loc = json_locations.getJSONObject(i);
                        String indirizzo_enc = "";
                        String citta_nome = "";
                        String nome_prov = "";
                        String zipCode = "";
                        double lati = 0.0;
                        double longi = 0.0;


                        // Addresses, cities and provinces are HTML-decoded and then capitalised.
                        if (loc.isNull("address") == false && loc.getString("address") != null && loc.getString("address").equals("") == false && loc.getString("address").toLowerCase().equals("null") == false)
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            {
                                indirizzo_enc = capitalizeString(Html.fromHtml(loc.getString("address"), 0).toString());
                            }
                            else
                            {
                                indirizzo_enc = capitalizeString(Html.fromHtml(loc.getString("address")).toString());
                            }
                        }

                        if (loc.isNull("city") == false && loc.getString("city") != null && loc.getString("city").equals("") == false && loc.getString("city").toLowerCase().equals("null") == false)
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            {
                                citta_nome = capitalizeString(Html.fromHtml(loc.getString("city"), 0).toString());
                            }
                            else
                            {
                                citta_nome = capitalizeString(Html.fromHtml(loc.getString("city")).toString());
                            }
                        }

                        if (loc.isNull("province") == false && loc.getString("province") != null && loc.getString("province").equals("") == false && loc.getString("province").toLowerCase().equals("null") == false)
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            {
                                nome_prov = capitalizeString(Html.fromHtml(loc.getString("province"), 0).toString());
                            }
                            else
                            {
                                nome_prov = capitalizeString(Html.fromHtml(loc.getString("province")).toString());
                            }
                        }

                        if (loc.isNull("zipCode") == false && loc.getString("zipCode") != null && loc.getString("zipCode").equals("") == false && loc.getString("zipCode").toLowerCase().equals("null") == false)
                        {
                            zipCode = loc.getString("zipCode");
                        }

                        // getDouble also accepts a numeric string such as "41.9".
                        if (loc.isNull("latitude") == false && loc.getString("latitude") != null && loc.getString("latitude").equals("") == false && loc.getString("latitude").toLowerCase().equals("null") == false)
                        {
                            lati = loc.getDouble("latitude");
                        }

                        if (loc.isNull("longitude") == false && loc.getString("longitude") != null && loc.getString("longitude").equals("") == false && loc.getString("longitude").toLowerCase().equals("null") == false)
                        {
                            longi = loc.getDouble("longitude");
                        }

                        if (indirizzo_enc.equals("null"))
                        {
                            indirizzo_enc = "N.D.";
                        }

                        if (citta_nome.equals("null"))
                        {
                            citta_nome = "N.D.";
                        }

                        if (nome_prov.equals("null"))
                        {
                            nome_prov = "N.D.";
                        }

                        if (nome_prov.equals("null"))
                        {
                            nome_prov = "N.D.";
                        }

                        // optString returns the raw text, so a literal "null" coordinate resets
                        // the value to 0.0.
                        if (loc.optString("latitude").toLowerCase().equals("null"))
                        {
                            lati = 0.0;
                        }

                        if (loc.optString("longitude").toLowerCase().equals("null"))
                        {
                            longi = 0.0;
                        }

                        // Every location adds exactly one entry to each list, keeping the lists
                        // aligned by index.
                        indirizzi.add(indirizzo_enc);
                        citta.add(citta_nome);
                        provincie.add(nome_prov);
                        zipcode.add(zipCode);
                        latitudini.add(lati);
                        longitudini.add(longi);
                    }

                    C_location.setIndirizzo(indirizzi);
                    C_location.setCitta(citta);
                    C_location.setProvincia(provincie);
                    C_location.setZipcode(zipcode);
                    C_location.setLat(latitudini);
                    C_location.setLon(longitudini);

                    conv.setLocation(C_location);
                }

                // getString returns the contact object as text, so this only checks that something
                // usable is there; the sub-keys are then read from the object itself. A sub-key
                // that is present but not an array throws and ends parsing in the catch block.
                if (json.isNull("contact") == false && json.getString("contact") != null && json.getString("contact").equals("") == false && json.getString("contact").toLowerCase().equals("null") == false)
                {
                    final String contact = json.getString("contact");

                    if (json.getJSONObject("contact").isNull("phone") == false && json.getJSONObject("contact").getString("phone") != null && json.getJSONObject("contact").getString("phone").equals("") == false && json.getJSONObject("contact").getString("phone").toLowerCase().equals("null") == false)
                    {
                        JSONArray tel = json.getJSONObject("contact").getJSONArray("phone");
                        String[] tel_ = new String[tel.length()];

                        for (int i = 0; i < tel.length(); i++)
                        {
                            tel_[i] = tel.getString(i);
                        }

                        // A missing sub-key leaves that field unset on the freshly created
                        // Contatti.
                        C_contatti.setTelefono(tel_);
                    }

                    if (json.getJSONObject("contact").isNull("mobile") == false && json.getJSONObject("contact").getString("mobile") != null && json.getJSONObject("contact").getString("mobile").equals("") == false && json.getJSONObject("contact").getString("mobile").toLowerCase().equals("null") == false)
                    {
                        JSONArray cell = json.getJSONObject("contact").getJSONArray("mobile");
                        String[] cell_ = new String[cell.length()];

                        for (int i = 0; i < cell.length(); i++)
                        {
                            cell_[i] = cell.getString(i);
                        }

                        C_contatti.setCellulare(cell_);
                    }

                    if (json.getJSONObject("contact").isNull("email") == false && json.getJSONObject("contact").getString("email") != null && json.getJSONObject("contact").getString("email").equals("") == false && json.getJSONObject("contact").getString("email").toLowerCase().equals("null") == false)
                    {
                        JSONArray email = json.getJSONObject("contact").getJSONArray("email");
                        String[] email_ = new String[email.length()];

                        for (int i = 0; i < email.length(); i++)
                        {
                            email_[i] = email.getString(i);
                        }

                        C_contatti.setEmail(email_);
                    }

                    if (json.getJSONObject("contact").isNull("web") == false && json.getJSONObject("contact").getString("web") != null && json.getJSONObject("contact").getString("web").equals("") == false && json.getJSONObject("contact").getString("web").toLowerCase().equals("null") == false)
                    {
                        JSONArray web = json.getJSONObject("contact").getJSONArray("web");
                        String[] web_ = new String[web.length()];

                        for (int i = 0; i < web.length(); i++)
                        {
                            web_[i] = web.getString(i);
                        }

                        C_contatti.setSito(web_);
                    }

                    conv.setContatti(C_contatti);
                }
                else
                {
                    // Without contact data, all four fields get zero-length arrays, so readers can
                    // loop over them without null checks.
                    String[] tel_ = new String[]{};
                    String[] cell_ = new String[]{};
                    String[] email_ = new String[]{};
                    String[] web_ = new String[]{};
                    C_contatti.setTelefono(tel_);
                    C_contatti.setCellulare(cell_);
                    C_contatti.setEmail(email_);
                    C_contatti.setSito(web_);

                    conv.setContatti(C_contatti);
                }

                // The description is HTML whose list items become "- " bullets and whose line
                // breaks become <br> before decoding. "<ul><li>Wifi\n<li>Bar" turns into "-
                // Wifi<br>- Bar", which decodes to two lines.
                if (json.isNull("descrizione") == false && json.getString("descrizione").equals("") == false && json.getString("descrizione").toLowerCase().equals("null") == false)
                {
                    String html = json.getString("descrizione");
                    String desc = html;
                    // Order matters: the combined newline-tab-item sequence is handled before lone
                    // tabs and newlines are turned into <br>; done the other way round, it would
                    // become "<br><br><li>" and the bullet would be lost.
                    desc = html.replace("\n\t<li>", "<br>- ");
                    desc = desc.replace("<ul><li>", "- ");
                    desc = desc.replace("<ol><li>", "- ");
                    desc = desc.replace("\n<li>", "<br>- ");
                    desc = desc.replace("\t", "<br>");
                    desc = desc.replace("\n", "<br>");
                    // Replaces the literal escape text "%u2019" with a plain apostrophe.
                    desc = desc.replace("%u2019", "'");

                    String descrizione = "";

                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
                    {
                        desc = descrizione = Html.fromHtml(desc,0).toString();
                    }
                    else
                    {
                        desc = descrizione = Html.fromHtml(desc).toString();
                    }

                    // conv gets the decoded plain text, not the HTML.
                    conv.setDescrizione(descrizione);
                }
                else
                {
                    conv.setDescrizione("");
                }

                if (json.isNull("url") == false && json.getString("url").equals("") == false && json.getString("url").toLowerCase().equals("null") == false)
                {
                    String url_ = json.getString("url");

                    // This URL is the link later offered in the share text.
                    conv.setUrl(url_);
                }
                else
                {
                    conv.setUrl("");
                }

                // Each photo name becomes a server URL under the company's id, which is why the id
                // is parsed first.
                if (json.isNull("photos") == false && json.getJSONArray("photos").length() > 0)
                {
                    final JSONArray photos = json.getJSONArray("photos");
                    final String[] urls = new String[photos.length()];


                    for (int index = 0; index < photos.length(); index++)
                    {
                        urls[index] = Server.HOST + "/files/convenzionati/" + conv.getid() + "/galleria-fotografica/" + photos.getString(index);
                        // Spaces are percent-encoded, so "foto 1.jpg" becomes "foto%201.jpg"; no
                        // other characters are escaped.
                        urls[index] = urls[index].replaceAll(" ", "%20");

                        // The first photo also becomes the large image.
                        if (index == 0)
                        {
                            conv.setImgBig(urls[index]);
                        }
                    }

                    conv.setFoto(urls);
                }

                if (json.isNull("thumbnails") == false && json.getJSONArray("thumbnails").length() > 0)
                {
                    final JSONArray thumbnails = json.getJSONArray("thumbnails");
                    final String[] anteprime = new String[thumbnails.length()];

                    for (int index = 0; index < thumbnails.length(); index++)
                    {
                        // Thumbnails are stored exactly as received, unlike photos, which get a
                        // host prefix.
                        anteprime[index] = thumbnails.getString(index);
                    }

                    conv.setAnteprime(anteprime);
                }

                if (json.isNull("evaluations") == false && json.getJSONArray("evaluations").length() > 0)
                {
                    final JSONArray evaluations = json.getJSONArray("evaluations");
                    // One review object per evaluation entry. "username", "date", "descr" and
                    // "value" must all be present, or the exception ends parsing in the catch
                    // block.
                    C_giudizi = new Object_Convenzionato.Giudizio[evaluations.length()];

                    for (int index = 0; index < evaluations.length(); index++)
                    {
                        Object_Convenzionato.Giudizio temp = conv.new Giudizio();
                        String user = evaluations.getJSONObject(index).getString("username");
                        temp.setUser(user);

                        // "date" holds seconds and is scaled to milliseconds: "90" becomes 90000
                        // ms.
                        long timestamp = Long.parseLong(evaluations.getJSONObject(index).getString("date")) * 1000L;
                        Date date = new Date(timestamp);

                        String data_timestamp = "N.D.";

                        try
                        {
                            // Dates are shown as day/month/year; if formatting fails, the "N.D."
                            // default stays.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN);
                            data_timestamp = sdf.format(date);
                        }
                        catch (Exception e)
                        {

                        }

                        temp.setData(data_timestamp);
                        final JSONArray descArray = evaluations.getJSONObject(index).getJSONArray("descr");
                        String[] descStringArray = new String[descArray.length()];

                        // Description and value strings are HTML-decoded one element at a time
                        // into arrays of the same length as their sources.
                        for (int y = 0; y < descArray.length(); y++)
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            {
                                descStringArray[y] = Html.fromHtml(descArray.getString(y), 0).toString();
                            }
                            else
                            {
                                descStringArray[y] = Html.fromHtml(descArray.getString(y)).toString();
                            }
                        }

                        temp.setDescrizione(descStringArray);
                        final JSONArray valArray = evaluations.getJSONObject(index).getJSONArray("value");
                        String[] valStringArray = new String[valArray.length()];

                        for (int z = 0; z < valArray.length(); z++)
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            {
                                valStringArray[z] = Html.fromHtml(valArray.getString(z), 0).toString();
                            }
                            else
                            {
                                valStringArray[z] = Html.fromHtml(valArray.getString(z)).toString();
                            }
                        }

                        temp.setValore(valStringArray);

                        C_giudizi[index] = temp;
                    }

                    conv.setGiudizi(C_giudizi);
                }
                else
                {
                    // With no evaluations, conv receives an empty array rather than null.
                    C_giudizi = new Object_Convenzionato.Giudizio[]{};
                    conv.setGiudizi(C_giudizi);
                }

                // Menus are cleared first; only a type 1 reply with an object-valued "discount"
                // sets them again.
                conv.setMenuFissi(null);

                // getString throws when "discount" is absent, sending control to the catch block.
                // Since discounts are parsed last, everything above has already been stored in
                // conv by then.
                if (json.getString("discount") == null || json.getString("discount").equals("") || json.getString("discount").toLowerCase().equals("null"))
                {
                    conv.setSconti_Standard(null);
                }
                else
                {
                    // Type 1 expects "discount" to be an object with "lunch" and "dinner" arrays
                    // plus optional "note" and fixed-menu arrays.
                    if (conv.getTipo() == 1)
                    {
                        // optJSONObject returns null when "discount" is not an object; this block
                        // is then skipped, but C_sconti_r is still attached below with no fields
                        // set.
                        if (json.optJSONObject("discount") != null)
                        {
                            // "lunch" and "dinner" are required inside the object; a missing one
                            // throws and ends parsing.
                            final JSONArray now = json.getJSONObject("discount").getJSONArray("lunch");
                            String[] now_ = new String[now.length()];

                            conv.setSconti_Risto(null);

                            for (int i = 0; i < now.length(); i++)
                            {
                                now_[i] = now.getString(i);
                            }

                            C_sconti_r.setLunch(now_);

                            final JSONArray aft = json.getJSONObject("discount").getJSONArray("dinner");
                            String[] aft_ = new String[aft.length()];

                            for (int i = 0; i < aft.length(); i++)
                            {
                                aft_[i] = aft.getString(i);
                            }

                            C_sconti_r.setDinner(aft_);

                            if (json.getJSONObject("discount").has("note"))
                            {
                                final JSONArray note = json.getJSONObject("discount").getJSONArray("note");
                                String[] note_ = new String[note.length()];

                                for (int i = 0; i < note.length(); i++)
                                {
                                    String temp = note.getString(i);
                                    // Line breaks are swapped for a marker before HTML decoding,
                                    // because decoding treats a raw line break as plain
                                    // whitespace; the marker is turned back into "\n" afterwards.
                                    temp = temp.replace("\r\n", "abcdefg");

                                    String desc = temp;

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    {
                                        desc = Html.fromHtml(desc,0).toString();
                                    }
                                    else
                                    {
                                        desc = Html.fromHtml(desc).toString();
                                    }

                                    desc = desc.replace("abcdefg", "\n");

                                    // Trailing newlines are stripped one at a time: "Solo a
                                    // pranzo\n\n" becomes "Solo a pranzo".
                                    if (desc.endsWith("\n"))
                                    {
                                        while (desc.endsWith("\n"))
                                        {
                                            desc = desc.substring(0, desc.length() - 1);
                                            Log.d("test", "in - " + desc);
                                        }
                                    }

                                    note_[i] = desc;

                                    // The same array is passed on every pass, so after the loop
                                    // the notes hold every entry.
                                    C_sconti_r.setNote(note_);
                                }
                            }

                            // Running position counter for fixed menus, starting at 1 and shared
                            // across the three kinds. If only meat and fish menus exist, meat gets
                            // position 1 and fish position 2.
                            int lol = 1;

                            // Menus of types 1, 2 and 3 are deleted before the new ones are added.
                            C_menu_fissi.deleteMenusInType(1);
                            C_menu_fissi.deleteMenusInType(2);
                            C_menu_fissi.deleteMenusInType(3);

                            if (json.getJSONObject("discount").has("mf_pizza"))
                            {
                                Log.d("mf_pizza", "ok");
                                final JSONArray pizza = json.getJSONObject("discount").getJSONArray("mf_pizza");
                                String[] pizza_ = new String[pizza.length()];

                                for (int i = 0; i < pizza.length(); i++)
                                {
                                    pizza_[i] = pizza.getString(i);
                                }

                                // Type 1 holds pizza menus, 2 meat and 3 fish; the counter
                                // advances only after a menu is actually added.
                                C_menu_fissi.addMenu(1, lol, pizza_);

                                lol++;
                            }

                            if (json.getJSONObject("discount").has("mf_carne"))
                            {
                                Log.d("mf_carne", "ok");
                                final JSONArray carne = json.getJSONObject("discount").getJSONArray("mf_carne");
                                String[] carne_ = new String[carne.length()];

                                for (int i = 0; i < carne.length(); i++)
                                {
                                    carne_[i] = carne.getString(i);
                                }

                                C_menu_fissi.addMenu(2, lol, carne_);

                                lol++;
                            }

                            if (json.getJSONObject("discount").has("mf_pesce"))
                            {
                                Log.d("mf_pesce", "ok");
                                final JSONArray pesce = json.getJSONObject("discount").getJSONArray("mf_pesce");
                                String[] pesce_ = new String[pesce.length()];

                                for (int i = 0; i < pesce.length(); i++)
                                {
                                    pesce_[i] = pesce.getString(i);
                                }

                                C_menu_fissi.addMenu(3, lol, pesce_);
                            }

                            if (C_menu_fissi != null)
                            {
                                conv.setMenuFissi(C_menu_fissi);
                            }
                        }

                        // Attached in every type 1 case, including when "discount" was not an
                        // object.
                        conv.setSconti_Risto(C_sconti_r);
                    }
                    else if (conv.getTipo() == 0)
                    {
                        // Type 0 expects "discount" to be an array; an object here throws and ends
                        // parsing.
                        final JSONArray sconti = json.getJSONArray("discount");

                        conv.setSconti_Standard(null);

                        if (sconti != null && sconti.length() > 0)
                        {
                            Array_sconti_s = new Object_Convenzionato.Sconti_Standard[sconti.length()];

                            for (int i = 0; i < sconti.length(); i++)
                            {
                                Object_Convenzionato.Sconti_Standard temp = conv.new Sconti_Standard();

                                String sconto = "";
                                String note = "";

                                // The amount is built from "sconto" with "%" appended and then
                                // from "importo" with the euro sign. When both are set, the amount
                                // wins: sconto "10" gives "10%", and importo "5" then replaces it
                                // with "5€".
                                if (sconti.getJSONObject(i).isNull("sconto") == false && sconti.getJSONObject(i).getString("sconto").equals("") == false)
                                {
                                    sconto = sconti.getJSONObject(i).getString("sconto") + "%";
                                }

                                if (sconti.getJSONObject(i).isNull("importo") == false && sconti.getJSONObject(i).getString("importo").equals("") == false)
                                {
                                    sconto = sconti.getJSONObject(i).getString("importo") + "\u20ac";
                                }

                                // A present note is copied as is; without one it stays empty.
                                if (sconti.getJSONObject(i).isNull("note") == false)
                                {
                                    note = sconti.getJSONObject(i).getString("note");
                                }

                                temp.setNote(note);
                                temp.setSconto(sconto);
                                Array_sconti_s[i] = temp;
                            }
                        }

                        // Passes the array built above, or Array_sconti_s's earlier value when the
                        // discount array was empty.
                        conv.setSconti_Standard(Array_sconti_s);
                    }
                    else
                    {
                        // Any other type value leaves conv without standard discounts.
                        conv.setSconti_Standard(null);
                    }
                }


            }
            catch (Exception e)
            {
                // A parse failure keeps whatever was stored before it, shows a failure message and
                // still returns normally, so onPostExecute runs and builds the tabs from the
                // partial data.
                Log.d("Qui", "Allarme!");
                e.printStackTrace();

                if(Scheda_Convenzionato.this==null)
                {
                    return "";
                }

                Scheda_Convenzionato.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("ERRORE DOWNLOAD", "Il Download del Convenzionato non \u00e8 andato a buon fine [1].");
                        showAToast("Il Download del Convenzionato non \u00e8 andato a buon fine.");
                    }
                });
            }
            finally
            {
                if (urlConnection != null) urlConnection.disconnect();
            }

            // The returned string is not used by onPostExecute.
            return "";
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {

        }

        @Override
        protected void onPostExecute(String aString)
        {
            // onPostExecute runs on the UI thread, so the runOnUiThread calls below run their code
            // right away.
            if(conv!=null && conv.getNome()!=null)
            {
                Scheda_Convenzionato.this.setTitle(conv.getNome());
            }

            // The unqualified Sconti_Standard and Sconti_Risto here are fragment classes, distinct
            // from the model's nested types. TIPO 0 replaces the content of the standard
            // container; TIPO 1 adds to the other container. Both go on the back stack, but
            // onBackPressed finishes the activity instead of popping them.
            if(TIPO == 0)
            {
                Scheda_Convenzionato.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            fragmentManager = Scheda_Convenzionato.this.getSupportFragmentManager();
                            fragmentTransaction = fragmentManager.beginTransaction();
                            Sconti_Standard fragment = new Sconti_Standard();
                            fragmentTransaction.replace(R.id.fragment_container_standard, fragment, "SCONTI_NORMALE");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                        catch (Exception e)
                        {
                            Log.d("ERR ADD SCONT NORMALE 2", "" + e);
                        }
                    }
                });
            }
            else if(TIPO == 1)
            {
                Scheda_Convenzionato.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            fragmentManager = Scheda_Convenzionato.this.getSupportFragmentManager();
                            fragmentTransaction = fragmentManager.beginTransaction();
                            Sconti_Risto fragment = new Sconti_Risto();
                            fragmentTransaction.add(R.id.fragment_container_risto, fragment, "SCONTI_RISTO");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                        catch (Exception e)
                        {
                            Log.d("ERROR add SCONT_RISTO 2", "" + e);
                        }
                    }
                });
            }

            // Dismissed after the fragment transactions have been queued.
            if (aDialog != null)
            {
                aDialog.dismiss();
            }

            // Tabs are rebuilt on every completed download: Info and Foto first, then Film for
            // type 0 with at least one film or Menu for type 1, then Giudizi last.
            tabs = new ArrayList<String>();
            tabs.add("Info");
            tabs.add("Foto");

            // getTipo is read before the null check, so the check does not guard that first call.
            if(conv.getTipo()==0 && conv!=null && conv.getFilms()!=null && conv.getFilms().size()>0)
            {
                tabs.add("Film");
            }
            else if(conv.getTipo()==1)
            {
                tabs.add("Menu");
            }


            tabs.add("Giudizi");

            // The order is required: install_viewpager reads tabs, and checkFav uses the FAVORITE
            // value that this download may have just set.
            Scheda_Convenzionato.this.install_viewpager();
            checkFav();

        }
    }

    public static String getPref(String key, Context context)
    {
        // Reads the private "UserData" preferences file; a missing key returns null, which
        // onCreate uses to detect the absence of saved credentials.
        SharedPreferences prefs = null;

        prefs = context.getSharedPreferences(
                "UserData", Context.MODE_PRIVATE);

        String pref = null;
        pref = prefs.getString(key, null);
        return pref;
    }


    //region TOAST STYLE
    private boolean isNetworkAvailable() {
        // A network counts as available only when an active network exists and reports itself
        // connected; a null active network means none.
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }
        return false;
    }

    public void showAToast(final String string)
    {
        // Callable from any thread, because the work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Below Lollipop a toast is used. The isShown call throws while toast is still
                // null, which creates a new toast; later calls reuse that toast and only change
                // its text.
                if(Build.VERSION.SDK_INT< Build.VERSION_CODES.LOLLIPOP)
                {

                    try
                    {
                        toast.getView().isShown();
                        toast.setText(string);
                    }
                    catch(Exception e)
                    {
                        toast = Toast.makeText(Scheda_Convenzionato.this,string,Toast.LENGTH_LONG);
                    }

                    toast.show();
                }
                else
                {
                    try
                    {
                        // From Lollipop on, a Snackbar anchored on container is shown, with a
                        // close action that dismisses it early.
                        final Snackbar snackBar = Snackbar.make(container,string,Snackbar.LENGTH_LONG);

                        snackBar.setAction(getResources().getString(R.string.messaggio_chiudi), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackBar.dismiss();
                            }
                        });

                        snackBar.show();
                    }
                    catch(Exception e)
                    {
                        // If the Snackbar cannot be built, for example when container is null, the
                        // same reuse-or-create toast logic runs instead.
                        e.printStackTrace();

                        try
                        {
                            toast.getView().isShown();
                            toast.setText(string);
                        }
                        catch(Exception k)
                        {
                            k.printStackTrace();

                            toast = Toast.makeText(Scheda_Convenzionato.this,string,Toast.LENGTH_LONG);
                        }

                        toast.show();
                    }
                }
            }
        });
    }
    //endregion


    @Override
    public void onResume()
    {
        // When scroll is set, it is laid out again and moved back to the top each time the
        // activity resumes.
        super.onResume();

        Log.d(TAG,"onResume");

        if(scroll!=null)
        {
            scroll.requestLayout();
            scroll.scrollTo(0, 0);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Log.d(TAG,"onPause()");
    }

    @Override
    public void onBackPressed()
    {
        // Finishes directly, so the back key closes the page instead of first popping the discount
        // fragment transactions added to the back stack.
        this.finish();
    }


    //region PERMESSI
    private boolean addPermission(List<String> permissionsList, String permission)
    {
        // Adds the permission to the list whenever it is missing on Android M or later, whether or
        // not it returns true. It returns false only when the permission is missing and no
        // rationale should be shown; before M it always returns true and adds nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            {
                permissionsList.add(permission);

                // Check for Rationale Option
                if (!shouldShowRequestPermissionRationale(permission))
                {
                    return false;
                }
            }
        }

        return true;
    }

    public void getCallWrapper(final String phone)
    {
        // Before M, or once CALL_PHONE is granted, the list stays empty and the call starts at
        // once. Otherwise the number is kept in pendingPhone and the request result decides.
        List<String> permissionsNeeded = new ArrayList<String>();

        List<String> permissionsList = new ArrayList<String>();
        if (!addPermission(permissionsList, Manifest.permission.CALL_PHONE))
        {
            permissionsNeeded.add("Call Phone");
        }

        if (permissionsList.size() > 0)
        {
            // Need Permissions
            pendingPhone = phone;
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                    TELEPHONY_PERMISSIONS_REQUEST);

            return;
        }

        Log.d("getCallWrapper", "3.0");
        doCall(phone);
    }

    void doCall(String phone)
    {
        // ACTION_CALL places the call directly rather than opening the dialer, which is why the
        // CALL_PHONE check comes first.
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Proceeds only if at least one result came back and every one is granted; an empty
        // results array, as after a cancelled prompt, counts as denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
        {
            if (result != PackageManager.PERMISSION_GRANTED)
            {
                granted = false;
            }
        }

        if (!granted)
        {
            return;
        }

        // The request code picks the action to replay; a call also needs a parked phone number.
        if (requestCode == TELEPHONY_PERMISSIONS_REQUEST && pendingPhone != null)
        {
            doCall(pendingPhone);
        }
        else if (requestCode == SHARE_PERMISSIONS_REQUEST)
        {
            // Replays the share with the arguments saved by shareImageWrapper.
            shareImage(pendingImgID, pendingName, pendingUrl, pendingBitmap);
        }
    }

    public void shareImageWrapper(final String imgID, final String name, final String url, final Bitmap bitmap)
    {
        // Asks for both write and read external storage in one prompt, because shareImage writes a
        // temporary JPEG there. When both are granted, or before M, it shares at once; otherwise
        // the arguments are parked until onRequestPermissionsResult.
        Log.d("shareImageWrapper", "start");
        List<String> permissionsNeeded = new ArrayList<String>();

        List<String> permissionsList = new ArrayList<String>();
        if (!addPermission(permissionsList, Manifest.permission
                .WRITE_EXTERNAL_STORAGE))
        {
            permissionsNeeded.add("Write External Storage");
        }

        if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            permissionsNeeded.add("Read External Storage");
        }

        if (permissionsList.size() > 0)
        {
            // Need Permissions
            pendingImgID = imgID;
            pendingName = name;
            pendingUrl = url;
            pendingBitmap = bitmap;
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                    SHARE_PERMISSIONS_REQUEST);

            return;
        }

        Log.d("shareImageWrapper", "3.0");
        shareImage(imgID, name, url, bitmap);
    }

    void shareImage(String imgID, String name, String url, Bitmap bitmap)
    {
        try
        {
            // Only checks for and logs an existing temporary file from an earlier share; the real
            // delete happens below.
            File oldFile = new File(Environment.getExternalStorageDirectory().getPath()+ File.separator+"temp_file_"+imgID+".jpg");

            if (oldFile.exists())
            {
                Log.d("oldFile","sameasbefore");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // With a bitmap the share carries a JPEG plus subject and text; without one only subject
        // and text are shared.
        if (bitmap != null)
        {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG setting; the whole image is held in memory before it
            // is written.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

            // One file per company id, so sharing the same company again reuses and overwrites the
            // same name.
            File file = new File(Environment.getExternalStorageDirectory().getPath()+ File.separator+"temp_file_"+imgID+".jpg");

            try
            {
                // The old file is deleted and recreated so the bytes written below are the only
                // content.
                if (file.exists())
                {
                    file.delete();
                    Log.d("file","deleted");
                }

                file.createNewFile();

                // The stream is closed in the finally block even when write or flush throws.
                FileOutputStream fo = new FileOutputStream(file);
                try
                {
                    fo.write(bytes.toByteArray());
                    fo.flush();
                }
                finally
                {
                    fo.close();
                }
            }
            catch (IOException e)
            {
                // If the file cannot be written, the share falls back to the same subject and text
                // without an attachment and returns before the image path below.
                e.printStackTrace();

                Intent share_ = new Intent(Intent.ACTION_SEND);
                share_.setType("text/plain");

                if (name != null && !name.equals("") && !name.equals("null"))
                {
                    share_.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sconti di " + name + " con Club Sconti");
                }
                else
                {
                    share_.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sconti con Club Sconti");
                }


                if (url != null && !url.equals("") && !url.equals("null"))
                {
                    if (name != null && !name.equals("") && !name.equals("null"))
                    {
                        share_.putExtra(android.content.Intent.EXTRA_TEXT, "Scopri gli sconti di " + name + " con Club Sconti.\n\nClicca su: " + url);
                    }
                    else
                    {
                        share_.putExtra(android.content.Intent.EXTRA_TEXT, "Scopri gli sconti con Club Sconti.\n\nClicca su: " + url);
                    }
                }
                else
                {
                    if (name != null && !name.equals("") && !name.equals("null"))
                    {
                        share_.putExtra(android.content.Intent.EXTRA_TEXT, "Scopri gli sconti di " + name + " con Club Sconti.");
                    }
                    else
                    {
                        share_.putExtra(android.content.Intent.EXTRA_TEXT, "Scopri gli sconti con Club Sconti.");
                    }
                }

                startActivity(Intent.createChooser(share_, "Condividi con:"));
                return;
            }

            // The attachment is passed as a file URI to the written JPEG.
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

            // The subject names the company only when a usable name exists; the text then appends
            // the link on a new line when a usable URL exists, giving four possible wordings.
            if (name != null && !name.equals("") && !name.equals("null"))
            {
                share.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sconti di " + name + " con Club Sconti");
            }
            else
            {
                share.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sconti con Club Sconti");
            }


            if (url != null && !url.equals("") && !url.equals("null"))
            {
                if (name != null && !name.equals("") && !name.equals("null"))
                {
                    share.putExtra(android.content.Intent.EXTRA_TEXT, "Scopri gli sconti di " + name + " con Club Sconti.\n\nClicca su: " + url);
                }
                else
                {
                    share.putExtra(android.content.Intent.EXTRA_TEXT, "Scopri gli sconti con Club Sconti.\n\nClicca su: " + url);
                }
            }
            else
            {
                if (name != null && !name.equals("") && !name.equals("null"))
                {
                    share.putExtra(android.content.Intent.EXTRA_TEXT, "Scopri gli sconti di " + name + " con Club Sconti.");
                }
                else
                {
                    share.putExtra(android.content.Intent.EXTRA_TEXT, "Scopri gli sconti con Club Sconti.");
                }
            }

            startActivity(Intent.createChooser(share, "Condividi con:"));
        }
        else
        {
            // Text-only branch: same subject and text rules as above, with no attachment.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");

            if (name != null && !name.equals("") && !name.equals("null"))
            {
                share.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sconti di " + name + " con Club Sconti");
            }
            else
            {
                share.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sconti con Club Sconti");
            }

            if (url != null && !url.equals("") && !url.equals("null"))
            {
                if (name != null && !name.equals("") && !name.equals("null"))
                {
                    share.putExtra(android.content.Intent.EXTRA_TEXT, "Scopri gli sconti di " + name + " con Club Sconti.\n\nClicca su: " + url);
                }
                else
                {
                    share.putExtra(android.content.Intent.EXTRA_TEXT, "Scopri gli sconti con Club Sconti.\n\nClicca su: " + url);
                }
            }
            else
            {
                if (name != null && !name.equals("") && !name.equals("null"))
                {
                    share.putExtra(android.content.Intent.EXTRA_TEXT, "Scopri gli sconti di " + name + " con Club Sconti.");
                }
                else
                {
                    share.putExtra(android.content.Intent.EXTRA_TEXT, "Scopri gli sconti con Club Sconti.");
                }
            }

            startActivity(Intent.createChooser(share, "Condividi con:"));
        }
    }
    //endregion
}
