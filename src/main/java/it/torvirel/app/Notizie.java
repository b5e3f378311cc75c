/*
 * Downloads news, promotions and events from the server and shows them in three swipeable tabs.
 * onCreate checks connectivity: with no network it shows a blocking dialog, otherwise it starts
 * DownNews. DownNews fetches three JSON feeds one after another on a background thread and fills
 * eighteen parallel lists, six per section (id, date, title, content, image URL, link URL), kept
 * as fields of the activity. When the task ends, onPostExecute closes the progress dialog and
 * calls install_viewpager to build the tabs. The public getters expose the lists and return null
 * until doInBackground has created them. A failing feed is reported through showAToast and does
 * not stop the other feeds.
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
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Notizie extends AppCompatActivity {

    /**
     * Created in install_viewpager only after the download has finished, so the tab fragments are
     * never built before the lists exist.
     */
    private FragmentPagerAdapter adapterViewPager;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ActionBar actionBar;
    /**
     * Progress dialog opened in onPreExecute and dismissed in onPostExecute, so it stays up for
     * all three downloads together.
     */
    ProgressDialog aDialog;
    /**
     * Tab to open, read from the "type" Intent extra as a 1-based number. The empty default leaves
     * the pager on its first tab.
     */
    private String type ="";
    /**
     * Anchor view for the Snackbar in showAToast, so it must be looked up before any download
     * error can be reported.
     */
    RelativeLayout content;

    /**
     * News lists, kept in parallel: an item processed without error appends exactly one entry to
     * each of the six, so index i refers to the same item in all of them.
     */
    ArrayList<String> N_Id;
    ArrayList<String> N_Da;
    ArrayList<String> N_Ti;
    ArrayList<String> N_Co;
    ArrayList<String> N_Im;
    ArrayList<String> N_Ur;

    /**
     * Promotion lists, filled from the offers feed with the same one-entry-per-list rule as the
     * news lists.
     */
    ArrayList<String> P_Id;
    ArrayList<String> P_Da;
    ArrayList<String> P_Ti;
    ArrayList<String> P_Co;
    ArrayList<String> P_Im;
    ArrayList<String> P_Ur;

    /**
     * Event lists, filled from the events feed with the same one-entry-per-list rule.
     */
    ArrayList<String> E_Id;
    ArrayList<String> E_Da;
    ArrayList<String> E_Ti;
    ArrayList<String> E_Co;
    ArrayList<String> E_Im;
    ArrayList<String> E_Ur;
    /**
     * Reused by showAToast so a new message replaces the text of the visible toast. It stays null
     * until the first toast is made.
     */
    Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notizie);

        content=findViewById(R.id.relative_layout);

        // Turns on the home button with a back icon. The tap is handled in onOptionsItemSelected,
        // which finishes the activity.
        actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            //noinspection ConstantConditions
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        }

        // Elevation 0 removes the shadow under the action bar on Lollipop and later. If there is
        // no support action bar the call throws, and the exception is only printed, so startup
        // goes on.
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getSupportActionBar().setElevation(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reads the optional tab number before the download starts, because install_viewpager uses
        // it once the tabs exist.
        Intent intent = getIntent();

        if(intent!=null) {
            if(intent.getStringExtra("type")!=null) {
                type = intent.getStringExtra("type");
            }
        }

        // With no active connection nothing is downloaded and the tabs are never installed. The
        // dialog cannot be dismissed, so the user must pick one of its two buttons.
        if(!isNetworkAvailable()) {

            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
            builder.setMessage(getResources().getString(R.string.messaggio_connessione));

            // Retry opens Menu_Activity and finishes this screen instead of re-checking the
            // network here.
            builder.setPositiveButton(getResources().getString(R.string.messaggio_ritenta), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Notizie.this, Menu_Activity.class);
                    startActivity(intent);
                    finish();
                }
            });

            // Back simply closes this screen.
            builder.setNegativeButton(getResources().getString(R.string.messaggio_indietro), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            builder.show();
        } else {
            // A network connection exists, so the download starts. Any throwable from creating or
            // starting the task is only logged.
            try {
                Log.d("TEST 2", "OK");
                DownNews d = new DownNews();
                d.execute();
            } catch (Throwable e) {
                Log.d("TEST 2", "ERRORE");
                Log.d("ERRORE:", "" + e);
            }
        }
    }
    /**
     * Runs the three downloads in order inside doInBackground and writes the activity's list
     * fields from the background thread. onPostExecute then runs on the UI thread after all three
     * have ended, whether or not they succeeded.
     */
    public class DownNews extends AsyncTask<Void, Void, Vector<String>> {
        @Override
        protected void onPreExecute() {

            // onPreExecute already runs on the UI thread, so this Runnable runs at once.
            runOnUiThread(new Runnable() {

                public void run() {

                    // Setting cancelable lets the user close the dialog with Back. Only the dialog
                    // closes; the task keeps running and still installs the tabs when it ends.
                    aDialog = ProgressDialog.show(Notizie.this, "", "Download in corso delle notizie...", true);
                    aDialog.setIndeterminate(false);
                    aDialog.setCancelable(true);
                    aDialog.show();
                }});
        }
        @Override
        protected Vector<String> doInBackground(Void... voids) {

            Vector<String> out = new Vector<>();

            // All eighteen lists are created before any request. A feed that fails therefore
            // leaves its lists empty, or holding only the items parsed before the error, instead
            // of null.
            N_Id = new ArrayList<>();
            N_Da = new ArrayList<>();
            N_Ti = new ArrayList<>();
            N_Co = new ArrayList<>();
            N_Im = new ArrayList<>();
            N_Ur = new ArrayList<>();
            P_Id = new ArrayList<>();
            P_Da = new ArrayList<>();
            P_Ti = new ArrayList<>();
            P_Co = new ArrayList<>();
            P_Im = new ArrayList<>();
            P_Ur = new ArrayList<>();
            E_Id = new ArrayList<>();
            E_Da = new ArrayList<>();
            E_Ti = new ArrayList<>();
            E_Co = new ArrayList<>();
            E_Im = new ArrayList<>();
            E_Ur = new ArrayList<>();

            // Shared by the three request blocks so that each finally block can release the
            // current reader and connection.
            HttpURLConnection c = null;
            BufferedReader r = null;

            try {

                // News feed, the first of the three requests.
                URL url = new URL(Server.HOST + "/smartApp/json/get_news.php");

                c = (HttpURLConnection) url.openConnection();

                // HttpURLConnection throws an IOException here for HTTP error responses. That
                // jumps to the catch below, leaving the news lists empty.
                InputStream in = new BufferedInputStream(c.getInputStream());

                r = new BufferedReader(new InputStreamReader(in));
                StringBuilder total = new StringBuilder();

                String line;

                // readLine drops line terminators, so the lines are joined with nothing between
                // them. Valid JSON is unaffected, because newlines inside JSON strings are escaped
                // and are restored by the parser.
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }

                // The body must be a top-level JSON array. Anything else throws a JSONException,
                // which is caught below.
                JSONArray vett = new JSONArray(total.toString());

                for (int i = 0; i < vett.length(); i++) {

                    JSONObject jo = vett.getJSONObject(i);

                    // Items whose id is missing, JSON null, empty, or the text "null" in any
                    // letter case are skipped and add nothing to any list. getString also accepts
                    // a numeric id and returns its text form.
                    if(!jo.isNull("id") && jo.getString("id") !=null && !jo.getString("id").equals("") && !jo.getString("id").toLowerCase().equals("null")) {

                        String id = jo.getString("id");

                        // Dates get the same emptiness test. getLong also parses numeric strings,
                        // but a non-numeric date throws and ends processing of the rest of this
                        // feed.
                        if(!jo.isNull("date") && jo.getString("date") != null && !jo.getString("date").equals("") && !jo.getString("date").toLowerCase().equals("null")) {

                            long unix_date = jo.getLong("date");
                            Calendar cal = Calendar.getInstance();

                            // The date is in Unix seconds, hence the factor 1000. It is read at a
                            // fixed GMT+2 offset whatever the device's zone is. For example, 0
                            // becomes 1 Jan 1970 02:00 and the string "01 Gennaio 1970".
                            cal.setTimeZone(TimeZone.getTimeZone("GMT+2"));
                            cal.setTimeInMillis(unix_date*1000);

                            int anno = cal.get(Calendar.YEAR);
                            // Calendar.MONTH is zero-based, so adding 1 gives 1 for January
                            // through 12 for December.
                            int mese = cal.get(Calendar.MONTH)+1;
                            int giorno = cal.get(Calendar.DAY_OF_MONTH);

                            String s_mese = mese+"";

                            // Maps the month number to its Italian name.
                            if(mese==1) s_mese = "Gennaio";
                            else if(mese==2) s_mese = "Febbraio";
                            else if(mese==3) s_mese = "Marzo";
                            else if(mese==4) s_mese = "Aprile";
                            else if(mese==5) s_mese = "Maggio";
                            else if(mese==6) s_mese = "Giugno";
                            else if(mese==7) s_mese = "Luglio";
                            else if(mese==8) s_mese = "Agosto";
                            else if(mese==9) s_mese = "Settembre";
                            else if(mese==10) s_mese = "Ottobre";
                            else if(mese==11) s_mese = "Novembre";
                            else if(mese==12) s_mese = "Dicembre";

                            String s_giorno = giorno+"";
                            // Pads one-digit days, so 9 becomes "09". For example, 1000000000
                            // seconds gives "09 Settembre 2001".
                            if(s_giorno.length()==1) s_giorno = "0"+giorno;

                            String s_data = s_giorno+" "+s_mese+" "+anno;

                            N_Da.add(s_data);

                        } else {
                            // "N.D." stands in for a missing date so that N_Da stays aligned with
                            // the other lists.
                            N_Da.add("N.D.");
                        }

                        N_Id.add(id);

                        // Html.fromHtml turns newlines and tabs into plain spaces. So before
                        // parsing, list-item starts, newlines and tabs are swapped for marker
                        // strings, which pass through the parser unchanged.
                        if(!jo.isNull("title") && jo.getString("title") !=null && !jo.getString("title").equals("") && !jo.getString("title").toLowerCase().equals("null")) {

                            String h_titolo = jo.getString("title");
                            // "\n\t<li>" has to be replaced before the single "\n" and "\t"
                            // replacements. Otherwise its newline and tab would be turned into
                            // separate markers and the list-item pattern would never match.
                            h_titolo = h_titolo.replace("\n\t<li>", "^.^.^");
                            h_titolo = h_titolo.replace("<ul><li>", "_^-^_");
                            h_titolo = h_titolo.replace("\n", "-?_?-");
                            h_titolo = h_titolo.replace("\t", "_?-?_");

                            String nuovo_titolo = null;

                            // Both branches use the legacy HTML mode. The one-argument overload is
                            // used below Android N, where the flag version does not exist.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                nuovo_titolo = Html.fromHtml(h_titolo, Html.FROM_HTML_MODE_LEGACY).toString();
                            } else {
                                nuovo_titolo = Html.fromHtml(h_titolo).toString();
                            }

                            // Turns the markers back into text. For "A\nB" the newline became
                            // "-?_?-", passed through fromHtml, and now reads "A<br>B", so the
                            // stored title is plain text that still contains literal <br> tags.
                            nuovo_titolo = nuovo_titolo.replace("^.^.^", "<br>- ");
                            nuovo_titolo = nuovo_titolo.replace("_^-^_", "- ");
                            nuovo_titolo = nuovo_titolo.replace("-?_?-", "<br>");
                            nuovo_titolo = nuovo_titolo.replace("_?-?_", "\t");

                            N_Ti.add(nuovo_titolo);

                        } else {
                            // An empty string keeps N_Ti aligned with N_Id when the title is
                            // missing.
                            N_Ti.add("");
                        }

                        // The content gets the same marker round trip as the title, so list items,
                        // line breaks and tabs survive the HTML-to-text conversion.
                        if(!jo.isNull("content") && jo.getString("content") !=null && !jo.getString("content").equals("") && !jo.getString("content").toLowerCase().equals("null")) {

                            String h_testo = jo.getString("content");
                            h_testo = h_testo.replace("\n\t<li>", "^.^.^");
                            h_testo = h_testo.replace("<ul><li>", "_^-^_");
                            h_testo = h_testo.replace("\n", "-?_?-");
                            h_testo = h_testo.replace("\t", "_?-?_");

                            String nuovo_testo;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                nuovo_testo = Html.fromHtml(h_testo, Html.FROM_HTML_MODE_LEGACY).toString();
                            } else {
                                nuovo_testo = Html.fromHtml(h_testo).toString();
                            }

                            nuovo_testo = nuovo_testo.replace("^.^.^", "<br>- ");
                            nuovo_testo = nuovo_testo.replace("_^-^_", "- ");
                            nuovo_testo = nuovo_testo.replace("-?_?-", "<br>");
                            nuovo_testo = nuovo_testo.replace("_?-?_", "\t");

                            N_Co.add(nuovo_testo);
                        } else {
                            N_Co.add("");
                        }

                        // The image name is made into a full URL with spaces encoded. For example,
                        // "foto 1.jpg" becomes Server.HOST + "/files/news/foto%201.jpg". An empty
                        // string marks a missing image.
                        if(!jo.isNull("src") && jo.getString("src") !=null && !jo.getString("src").equals("") && !jo.getString("src").toLowerCase().equals("null")) {

                            String img = jo.getString("src");
                            img = img.replace(" ", "%20");
                            N_Im.add( Server.HOST + "/files/news/"+ img);
                        } else {
                            N_Im.add("");
                        }

                        // The link is made into a full URL under /news/, with spaces encoded and
                        // any backslash-escaped "\/" sequences turned back into "/".
                        if(!jo.isNull("url") && jo.getString("url") !=null && !jo.getString("url").equals("") && !jo.getString("url").toLowerCase().equals("null")) {

                            String t_url = jo.getString("url");
                            t_url = t_url.replace(" ", "%20");
                            t_url = t_url.replace("\\/", "/");
                            N_Ur.add(Server.HOST + "/news/"+ t_url);
                        } else {
                            N_Ur.add("");
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("Qui", "Allarme!");
                e.printStackTrace();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("ERRORE DOWNLOAD", "Il Download delle Informazioni non è andato a buon fine [1].");
                        showAToast("Il Download delle Informazioni non è andato a buon fine");
                    }
                });
            } finally {
                // Nulling the variables after closing means a later block that fails before
                // opening its own connection does not close this one a second time.
                chiudi(r, c);
                r = null;
                c = null;
            }

            try {

                // Offers feed, processed exactly like the news feed into the P_ lists. Its images
                // sit under /files/promo/ and its links under /promozioni/.
                URL url = new URL(Server.HOST + "/smartApp/json/get_offers.php");

                c = (HttpURLConnection) url.openConnection();

                InputStream in = new BufferedInputStream(c.getInputStream());

                r = new BufferedReader(new InputStreamReader(in));
                StringBuilder total = new StringBuilder();
                String line;

                while ((line = r.readLine()) != null) {
                    total.append(line);
                }

                JSONArray vett = new JSONArray(total.toString());

                for (int i = 0; i < vett.length(); i++) {

                    JSONObject jo = vett.getJSONObject(i);

                    // The same id filter applies: skipped items add nothing, so the six P_ lists
                    // keep equal lengths.
                    if(!jo.isNull("id") && jo.getString("id") !=null && !jo.getString("id").equals("") && !jo.getString("id").toLowerCase().equals("null")) {

                        String id = jo.getString("id");

                        // The same fixed GMT+2 conversion from Unix seconds as in the news feed.
                        if(!jo.isNull("date") && jo.getString("date") != null && !jo.getString("date").equals("") && !jo.getString("date").toLowerCase().equals("null")) {

                            long unix_date = jo.getLong("date");
                            Calendar cal = Calendar.getInstance();

                            cal.setTimeZone(TimeZone.getTimeZone("GMT+2"));
                            cal.setTimeInMillis(unix_date*1000);

                            int anno = cal.get(Calendar.YEAR);
                            int mese = cal.get(Calendar.MONTH)+1;
                            int giorno = cal.get(Calendar.DAY_OF_MONTH);

                            String s_mese = mese+"";

                            if(mese==1) s_mese = "Gennaio";
                            else if(mese==2) s_mese = "Febbraio";
                            else if(mese==3) s_mese = "Marzo";
                            else if(mese==4) s_mese = "Aprile";
                            else if(mese==5) s_mese = "Maggio";
                            else if(mese==6) s_mese = "Giugno";
                            else if(mese==7) s_mese = "Luglio";
                            else if(mese==8) s_mese = "Agosto";
                            else if(mese==9) s_mese = "Settembre";
                            else if(mese==10) s_mese = "Ottobre";
                            else if(mese==11) s_mese = "Novembre";
                            else if(mese==12) s_mese = "Dicembre";

                            String s_giorno = giorno+"";
                            if(s_giorno.length()==1) s_giorno = "0"+giorno;

                            String s_data = s_giorno+" "+s_mese+" "+anno;

                            P_Da.add(s_data);

                        } else {
                            P_Da.add("N.D.");
                        }

                        P_Id.add(id);

                        // The same marker round trip as for news titles, so list items and line
                        // breaks survive Html.fromHtml.
                        if(!jo.isNull("title") && jo.getString("title") !=null && !jo.getString("title").equals("") && !jo.getString("title").toLowerCase().equals("null")) {

                            String h_titolo = jo.getString("title");
                            h_titolo = h_titolo.replace("\n\t<li>", "^.^.^");
                            h_titolo = h_titolo.replace("<ul><li>", "_^-^_");
                            h_titolo = h_titolo.replace("\n", "-?_?-");
                            h_titolo = h_titolo.replace("\t", "_?-?_");

                            String nuovo_titolo = null;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                nuovo_titolo = Html.fromHtml(h_titolo, Html.FROM_HTML_MODE_LEGACY).toString();
                            } else {
                                nuovo_titolo = Html.fromHtml(h_titolo).toString();
                            }

                            nuovo_titolo = nuovo_titolo.replace("^.^.^", "<br>- ");
                            nuovo_titolo = nuovo_titolo.replace("_^-^_", "- ");
                            nuovo_titolo = nuovo_titolo.replace("-?_?-", "<br>");
                            nuovo_titolo = nuovo_titolo.replace("_?-?_", "\t");

                            P_Ti.add(nuovo_titolo);
                        } else {
                            P_Ti.add("");
                        }

                        if(!jo.isNull("content") && jo.getString("content") !=null && !jo.getString("content").equals("") && !jo.getString("content").toLowerCase().equals("null")) {

                            String h_testo = jo.getString("content");
                            h_testo = h_testo.replace("\n\t<li>", "^.^.^");
                            h_testo = h_testo.replace("<ul><li>", "_^-^_");
                            h_testo = h_testo.replace("\n", "-?_?-");
                            h_testo = h_testo.replace("\t", "_?-?_");

                            String nuovo_testo;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                nuovo_testo = Html.fromHtml(h_testo, Html.FROM_HTML_MODE_LEGACY).toString();
                            } else {
                                nuovo_testo = Html.fromHtml(h_testo).toString();
                            }

                            nuovo_testo = nuovo_testo.replace("^.^.^", "<br>- ");
                            nuovo_testo = nuovo_testo.replace("_^-^_", "- ");
                            nuovo_testo = nuovo_testo.replace("-?_?-", "<br>");
                            nuovo_testo = nuovo_testo.replace("_?-?_", "\t");

                            P_Co.add(nuovo_testo);
                        } else {
                            P_Co.add("");
                        }

                        // Promotion images resolve to Server.HOST + "/files/promo/" + name, with
                        // spaces encoded.
                        if(!jo.isNull("src") && jo.getString("src") !=null && !jo.getString("src").equals("") && !jo.getString("src").toLowerCase().equals("null")) {

                            String img = jo.getString("src");
                            img = img.replace(" ", "%20");
                            P_Im.add(Server.HOST + "/files/promo/"+ img);
                        } else {
                            P_Im.add("");
                        }

                        if(!jo.isNull("url") && jo.getString("url") !=null && !jo.getString("url").equals("") && !jo.getString("url").toLowerCase().equals("null")) {

                            String t_url = jo.getString("url");
                            t_url = t_url.replace(" ", "%20");
                            t_url = t_url.replace("\\/", "/");
                            P_Ur.add(Server.HOST + "/promozioni/"+ t_url);
                        } else {
                            P_Ur.add("");
                        }

                    }
                }
            } catch (Exception e) {
                Log.d("Qui", "Allarme!");
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("ERRORE DOWNLOAD", "Il Download delle Informazioni non è andato a buon fine [3].");
                        showAToast("Il Download delle Informazioni non è andato a buon fine");
                    }
                });
            } finally {
                chiudi(r, c);
                r = null;
                c = null;
            }

            try {

                // Events feed, the last request, processed like the other two into the E_ lists.
                URL url = new URL(Server.HOST + "/smartApp/json/get_events.php");

                c = (HttpURLConnection) url.openConnection();

                InputStream in = new BufferedInputStream(c.getInputStream());

                r = new BufferedReader(new InputStreamReader(in));
                StringBuilder total = new StringBuilder();
                String line;

                while ((line = r.readLine()) != null) {
                    total.append(line);
                }


                JSONArray vett = new JSONArray(total.toString());

                for (int i = 0; i < vett.length(); i++) {

                    JSONObject jo = vett.getJSONObject(i);

                    // The same id filter as the other feeds: items without a usable id are skipped
                    // entirely.
                    if(!jo.isNull("id") && jo.getString("id") !=null && !jo.getString("id").equals("") && !jo.getString("id").toLowerCase().equals("null")) {

                        String id = jo.getString("id");

                        if(!jo.isNull("date") && jo.getString("date") !=null && !jo.getString("date").equals("") && !jo.getString("date").toLowerCase().equals("null")) {

                            long unix_date = jo.getLong("date");
                            Calendar cal = Calendar.getInstance();

                            cal.setTimeZone(TimeZone.getTimeZone("GMT+2"));
                            cal.setTimeInMillis(unix_date*1000);

                            int anno = cal.get(Calendar.YEAR);
                            int mese = cal.get(Calendar.MONTH)+1;
                            int giorno = cal.get(Calendar.DAY_OF_MONTH);

                            String s_mese = mese+"";

                            if(mese==1) s_mese = "Gennaio";
                            else if(mese==2) s_mese = "Febbraio";
                            else if(mese==3) s_mese = "Marzo";
                            else if(mese==4) s_mese = "Aprile";
                            else if(mese==5) s_mese = "Maggio";
                            else if(mese==6) s_mese = "Giugno";
                            else if(mese==7) s_mese = "Luglio";
                            else if(mese==8) s_mese = "Agosto";
                            else if(mese==9) s_mese = "Settembre";
                            else if(mese==10) s_mese = "Ottobre";
                            else if(mese==11) s_mese = "Novembre";
                            else if(mese==12) s_mese = "Dicembre";

                            String s_giorno = giorno+"";
                            if(s_giorno.length()==1) s_giorno = "0"+giorno;

                            String s_data = s_giorno+" "+s_mese+" "+anno;

                            E_Da.add(s_data);

                        } else {
                            E_Da.add("N.D.");
                        }

                        E_Id.add(id);

                        // The same marker round trip as for the other titles.
                        if(!jo.isNull("title") && jo.getString("title") !=null && !jo.getString("title").equals("") && !jo.getString("title").toLowerCase().equals("null")) {

                            String h_titolo = jo.getString("title");
                            h_titolo = h_titolo.replace("\n\t<li>", "^.^.^");
                            h_titolo = h_titolo.replace("<ul><li>", "_^-^_");
                            h_titolo = h_titolo.replace("\n", "-?_?-");
                            h_titolo = h_titolo.replace("\t", "_?-?_");

                            String nuovo_titolo = null;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                nuovo_titolo = Html.fromHtml(h_titolo, Html.FROM_HTML_MODE_LEGACY).toString();
                            } else {
                                nuovo_titolo = Html.fromHtml(h_titolo).toString();
                            }

                            nuovo_titolo = nuovo_titolo.replace("^.^.^", "<br>- ");
                            nuovo_titolo = nuovo_titolo.replace("_^-^_", "- ");
                            nuovo_titolo = nuovo_titolo.replace("-?_?-", "<br>");
                            nuovo_titolo = nuovo_titolo.replace("_?-?_", "\t");

                            E_Ti.add(nuovo_titolo);
                        } else {
                            E_Ti.add("");
                        }

                        if(!jo.isNull("content") && jo.getString("content") !=null && !jo.getString("content").equals("") && !jo.getString("content").toLowerCase().equals("null")) {

                            String h_testo = jo.getString("content");
                            h_testo = h_testo.replace("\n\t<li>", "^.^.^");
                            h_testo = h_testo.replace("<ul><li>", "_^-^_");
                            h_testo = h_testo.replace("\n", "-?_?-");
                            h_testo = h_testo.replace("\t", "_?-?_");

                            String nuovo_testo;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                nuovo_testo = Html.fromHtml(h_testo, Html.FROM_HTML_MODE_LEGACY).toString();
                            } else {
                                nuovo_testo = Html.fromHtml(h_testo).toString();
                            }

                            nuovo_testo = nuovo_testo.replace("^.^.^", "<br>- ");
                            nuovo_testo = nuovo_testo.replace("_^-^_", "- ");
                            nuovo_testo = nuovo_testo.replace("-?_?-", "<br>");
                            nuovo_testo = nuovo_testo.replace("_?-?_", "\t");

                            E_Co.add(nuovo_testo);
                        } else {
                            E_Co.add("");
                        }

                        if(!jo.isNull("src") && jo.getString("src") !=null && !jo.getString("src").equals("") && !jo.getString("src").toLowerCase().equals("null")) {

                            String img = jo.getString("src");
                            img = img.replace(" ", "%20");
                            // Unlike news and promotions, event images sit in a folder named after
                            // the item's id. For example, id 7 with "a b.png" gives Server.HOST +
                            // "/files/eventi/7/a%20b.png".
                            E_Im.add(Server.HOST + "/files/eventi/"+jo.getString("id")+"/"+ img);
                        } else {
                            E_Im.add("");
                        }

                        if(!jo.isNull("url") && jo.getString("url") !=null && !jo.getString("url").equals("") && !jo.getString("url").toLowerCase().equals("null")) {

                            String t_url = jo.getString("url");
                            t_url = t_url.replace(" ", "%20");
                            t_url = t_url.replace("\\/", "/");
                            // Event links are built under /eventi/ in the same way as the other
                            // links.
                            E_Ur.add(Server.HOST + "/eventi/"+ t_url);
                        } else {
                            E_Ur.add("");
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("Qui", "Allarme!");
                e.printStackTrace();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("ERRORE DOWNLOAD", "Il Download delle Informazioni non è andato a buon fine [5].");
                        showAToast("Il Download delle Informazioni non è andato a buon fine");
                    }
                });

            } finally {
                // This is the last request, so the variables are not reset afterwards.
                chiudi(r, c);
            }
            return out;
        }
        @Override
        protected void onProgressUpdate(Void... values) {

        }
        @Override
        protected void onPostExecute(Vector<String> result) {

            if (aDialog != null) {
                aDialog.dismiss();
            }

            // Must run only after doInBackground has finished, because the tab fragments are
            // created here.
            install_viewpager();
        }
    }

    /**
     * Connects the pager to a new MyPagerAdapter and lets the TabLayout take its tab labels from
     * getPageTitle. It then opens the tab asked for by type. For example, "3" selects position 2
     * (News). A non-numeric value throws NumberFormatException, which is only printed, and
     * ViewPager clamps numbers outside 1 to 3 to the nearest tab.
     */
    public void install_viewpager() {

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.pager);

        adapterViewPager = new MyPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapterViewPager);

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

        // The empty default skips the selection, so the pager stays on Eventi.
        if(type!=null && !type.equals("")) {

            try {
                int val = Integer.parseInt(type);
                viewPager.setCurrentItem(val - 1);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The getters return the live lists rather than copies. They return null until the download
     * task has created them.
     */
    public ArrayList<String> getNews_Id() {
        return N_Id;
    }

    public ArrayList<String> getNews_Da() {
        return N_Da;
    }

    public ArrayList<String> getNews_Ti() {
        return N_Ti;
    }

    public ArrayList<String> getNews_Co() {
        return N_Co;
    }

    public ArrayList<String> getNews_Im() {
        return N_Im;
    }

    public ArrayList<String> getNews_Ur() {
        return N_Ur;
    }

    /**
     * Promotion lists, with the same null-before-download rule as the news getters.
     */
    public ArrayList<String> getPromo_Id() {
        return P_Id;
    }

    public ArrayList<String> getPromo_Da() {
        return P_Da;
    }

    public ArrayList<String> getPromo_Ti() {
        return P_Ti;
    }

    public ArrayList<String> getPromo_Co() {
        return P_Co;
    }

    public ArrayList<String> getPromo_Im() {
        return P_Im;
    }

    public ArrayList<String> getPromo_Ur() {
        return P_Ur;
    }

    /**
     * Event lists, with the same null-before-download rule.
     */
    public ArrayList<String> getEventi_Id() {
        return E_Id;
    }

    public ArrayList<String> getEventi_Da() {
        return E_Da;
    }

    public ArrayList<String> getEventi_Ti() {
        return E_Ti;
    }

    public ArrayList<String> getEventi_Co() {
        return E_Co;
    }

    public ArrayList<String> getEventi_Im() {
        return E_Im;
    }

    public ArrayList<String> getEventi_Ur() {
        return E_Ur;
    }

    /**
     * Maps pager positions to fragments in the order Eventi, Promozioni, News. It is a static
     * class, so it keeps no reference to the activity.
     */
    public static class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * Must match the positions handled in getItem and getPageTitle.
         */
        private static int NUM_ITEMS = 3;

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment is created with its own position and title. The page order here must
            // match getPageTitle, or a tab's label would not match its content.
            switch (position) {
                case 0:
                    return Notizie_Eventi.newInstance(0, "Eventi");
                case 1:
                    return Notizie_Promo.newInstance(1, "Promozioni");
                case 2:
                    return Notizie_News.newInstance(2, "News");
                default:
                    // Not reached while getCount returns 3, since the pager only asks for
                    // positions 0 to 2.
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Labels match the order in getItem. Every position other than 1 or 2 is labeled
            // "Eventi".
            if(position==1) {
                return "Promozioni";
            } else if(position==2) {
                return "News";
            } else {
                return "Eventi";
            }
        }
    }

    /**
     * Reports only whether an active network exists and is connected. It does not check that the
     * server can be reached; that failure shows up later inside DownNews.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Closes the reader, which also closes the stream beneath it, and then disconnects. An error
     * while closing is only printed, so the disconnect still runs. Null arguments are skipped,
     * which covers a request that failed before both were assigned.
     */
    private static void chiudi(BufferedReader r, HttpURLConnection c) {
        if (r != null) {
            try {
                r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (c != null) {
            c.disconnect();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    /**
     * Can be called from the background task, because all of its work is posted to the UI thread.
     * Below Lollipop it always uses a Toast. On later versions it shows a Snackbar on the content
     * view and falls back to a Toast if the Snackbar cannot be made.
     */
    public void showAToast(final String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    // throws while no toast exists yet, so a new one is made
                    try {
                        toast.getView().isShown();
                        // Reusing the toast replaces its text instead of queueing another toast
                        // behind it.
                        toast.setText(message);
                    }
                    catch (Exception e) {
                        toast = Toast.makeText(Notizie.this, message, Toast.LENGTH_LONG);
                    }

                    toast.show();
                } else {

                    try {
                        //Creating the Snackbar Object
                        final Snackbar snackBar = Snackbar
                                .make(content, message, Snackbar.LENGTH_LONG);

                        //Setting an action for the Snackbar
                        snackBar.setAction(getResources().getString(R.string.messaggio_chiudi), new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                //closing the snackbar on button click
                                snackBar.dismiss();
                            }
                        });
                        //Displaying the snackbar
                        snackBar.show();

                    } catch (Exception e) {
                        // Fallback path: the same reuse-or-create logic as the pre-Lollipop
                        // branch.
                        e.printStackTrace();

                        try {
                            toast.getView().isShown();
                            toast.setText(message);
                        }
                        catch (Exception e2) {
                            e2.printStackTrace();
                            toast = Toast.makeText(Notizie.this, message, Toast.LENGTH_LONG);
                        }

                        toast.show();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button closes this screen and returns true to mark the event as
        // handled. Other items go to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:

                finish();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
