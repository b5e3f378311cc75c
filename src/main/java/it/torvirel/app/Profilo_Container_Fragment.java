/*
 * Shows the user's profile as a two-tab pager (card details and points) inside a swipe-to-refresh
 * container, and refreshes it by downloading the profile JSON and storing the parsed values in
 * fields of the hosting Menu_Activity. A refresh starts DownUserProfile on an AsyncTask while a
 * separate thread polls the volatile down_profile flag, which the task's onPostExecute sets; the
 * thread then re-runs onResume and stops the spinner on the UI thread, clearing the flag again.
 * onPostExecute also copies the activity's values into the two child fragments the activity holds
 * and rebuilds the pager. The options menu offers logout: it clears the profile fields, sends the
 * push token to the server through UnsetToken and, only on success, clears the session and
 * switches the activity to view 0.
 */
package it.torvirel.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.iid.FirebaseInstanceId;

import it.torvirel.app.adapter.NavDrawerListAdapter;
import it.torvirel.app.model.Point;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most members cast getActivity() to Menu_Activity, so this fragment works only when attached to
 * that activity; any other host makes those casts throw ClassCastException.
 */
public class Profilo_Container_Fragment extends Fragment {


    /**
     * Inflated in onCreateView; setup_graphic and onResume look views up in it, so both need
     * onCreateView to have run first.
     */
    View rootView;

    String TAG = "Profilo_Cont_Fragment";


    /**
     * Refresh spinner; the pager listener enables it only while the pager is idle or settling, so
     * a horizontal tab drag does not start a vertical pull-to-refresh.
     */
    private SwipeRefreshLayout swipeContainer;
    TabLayout tabLayout;
    SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Progress dialog created by UnsetToken.onPreExecute; both tasks' onPostExecute dismiss it if
     * it exists.
     */
    ProgressDialog aDialog;


    /**
     * Hands the token from unsetToken to the UnsetToken task; UnsetToken.onPostExecute resets it
     * to "" after every attempt, so each logout starts from an empty value.
     */
    private String tempToken = "";

    /**
     * Written on the UI thread (onPostExecute and the runnables below) and read in a spin loop on
     * a background thread; volatile makes the loop see the change.
     */
    volatile boolean down_profile = false;
    /**
     * Index of the last page reported by the pager listener; set_graphic and onResume reselect it
     * so a rebuild keeps the same tab, and logout resets it to 0.
     */
    private int vPosition = 0;


    /**
     * Does nothing while the refresh layout has not been looked up yet.
     */
    private void enableDisableSwipeRefresh(boolean enable) {
        if (this.swipeContainer != null) {
            this.swipeContainer.setEnabled(enable);
        }
    }

    /**
     * Runs from the swipe gesture. When offline it shows a non-cancelable alert whose only button
     * just closes it; otherwise refreshAllData does the work and its thread stops the spinner.
     */
    public void fetchTimelineAsync() {
        if (!isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Profilo_Container_Fragment.this.getActivity());
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
            builder.setMessage(getResources().getString(R.string.messaggio_connessione));
            builder.setPositiveButton(getResources().getString(R.string.messaggio_chiudi), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            // On the offline path no task runs, so the spinner must be stopped here or it would
            // keep spinning.
            if (this.swipeContainer != null) {
                this.swipeContainer.setRefreshing(false);
            }
        } else {
            refreshAllData();
        }
    }


    /**
     * Asks the activity to set the token or load notification types, starts the profile download,
     * then waits on a second thread for down_profile to turn true before refreshing the UI.
     */
    public void refreshAllData(){

        Log.d("refreshAllData","start");
        // With both credentials present the activity's setToken runs; with either one missing,
        // getNotificationTypes runs instead.
        if (((Menu_Activity) getActivity()).USER != null && ((Menu_Activity)getActivity()).PASS != null){
            ((Menu_Activity) getActivity()).setToken();
        }
        else {
            ((Menu_Activity) getActivity()).getNotificationTypes();
        }
        // Any Throwable raised while starting the task is only logged.
        try{
            new DownUserProfile().execute();
        }catch (Throwable e){
            Log.d("ERRORE:",""+e);
        }


        // The download reports completion only through down_profile, so this thread waits for that
        // flag instead of being chained to the task.
        new Thread() {
            @Override
            public void run() {
                // The while loop spins until DownUserProfile.onPostExecute sets down_profile to
                // true.
                try {
                    //ATTENDERE CHE TUTTE LE REQUEST SIANO COMPLETE
                    while(!down_profile){
                    }

                    /** CONTROLLO GLI ELEMENTI SCARICATI **/
                    Log.d("check_data_downloaded","start");
                    // The fragment may have been detached while waiting; the field check below
                    // runs only while an activity is attached.
                    if(getActivity()!=null) {

                        Log.d("Nome","" + ((Menu_Activity) getActivity()).Nome);
                        Log.d("Cognome","" + ((Menu_Activity) getActivity()).Cognome);
                        Log.d("Nascita","" + ((Menu_Activity) getActivity()).Nascita);
                        Log.d("Email","" + ((Menu_Activity) getActivity()).Email);
                        Log.d("Num_Carta","" + ((Menu_Activity) getActivity()).Num_Carta);
                        Log.d("Scadenza_Carta","" + ((Menu_Activity) getActivity()).Scadenza_Carta);
                        Log.d("Cod_Punti","" + ((Menu_Activity) getActivity()).Cod_Punti);
                        Log.d("Barcode","" + ((Menu_Activity) getActivity()).Barcode);
                        Log.d("stato_carta","" + ((Menu_Activity) getActivity()).stato_carta);
                        Log.d("limitSx","" + ((Menu_Activity) getActivity()).limitSx);
                        Log.d("limitDx","" + ((Menu_Activity) getActivity()).limitDx);
                        Log.d("no_points_desc","" + ((Menu_Activity) getActivity()).no_points_desc);
                        Log.d("no_points_title","" + ((Menu_Activity) getActivity()).no_points_title);
                        Log.d("url_rinnovo","" + ((Menu_Activity) getActivity()).url_rinnovo);
                        Log.d("points_total","" + ((Menu_Activity) getActivity()).points_total);
                        Log.d("points_list","" + ((Menu_Activity) getActivity()).points_list.size());
                        // A null in any of these fields only logs "error"; nothing else changes.
                        // no_points_title and no_points_desc are logged above but are not part of
                        // this check.
                        if ( ((Menu_Activity) getActivity()).Nome == null ||
                                ((Menu_Activity) getActivity()).Cognome == null ||
                                ((Menu_Activity) getActivity()).Nascita == null ||
                                ((Menu_Activity) getActivity()).Email == null ||
                                ((Menu_Activity) getActivity()).Num_Carta == null ||
                                ((Menu_Activity) getActivity()).Scadenza_Carta == null ||
                                ((Menu_Activity) getActivity()).Cod_Punti == null ||
                                ((Menu_Activity) getActivity()).Barcode == null ||
                                ((Menu_Activity) getActivity()).stato_carta == null ||
                                ((Menu_Activity) getActivity()).limitSx == null ||
                                ((Menu_Activity) getActivity()).limitDx == null ||
                                ((Menu_Activity) getActivity()).url_rinnovo == null ||
                                ((Menu_Activity) getActivity()).points_list == null ||
                                ((Menu_Activity) getActivity()).points_total == null
                                ){

                            Log.d("check_profile","error");
                        }
                    }
                    /** ************************************* **/


                    getActivity().runOnUiThread(new Runnable() {
                        // onResume is called directly to re-lay-out the root view and reselect the
                        // saved page after the pager was rebuilt.
                        public void run() {
                            //AGGIORNO L'UI
                            Log.d("UI thread", "I am the UI thread");

                            //refresh fragments
                            onResume();
                        }
                    });

                    //TERMINO EVENTUALI "REFRESHING"
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            //AGGIORNO L'UI
                            Log.d("UI thread 2", "I am the UI thread");
                            // Clearing down_profile here, after the spinner stops, makes the next
                            // refreshAllData wait for its own download instead of passing straight
                            // through.
                            swipeContainer.setRefreshing(false);

                            down_profile = false;
                        }
                    });

                    Log.d("check data downloaded","end");


                } catch (Exception e) {
                    // Any exception, including a detached activity, still stops the spinner and
                    // clears the flag when an activity is available to post to.
                    e.printStackTrace();
                    //Richiamerò sicuramente da un altro thread, per aggiornare la UI
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                //AGGIORNO L'UI
                                Log.d("UI thread 3", "I am the UI thread");
                                if (swipeContainer != null) {
                                    swipeContainer.setRefreshing(false);
                                }

                                down_profile = false;
                            }
                        });
                    }
                }
            }
        }.start();
    }


    //CHIAMATE API

    // Metodo per ottenere il numero carta, ecc.
    public class DownUserProfile extends AsyncTask<Void,Void,Vector<String>> {
        @Override
        protected void onPreExecute() {

            if(getActivity()!=null){
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
        }

        /**
         * Fetches the profile JSON with the session credentials and writes each parsed field into
         * Menu_Activity. A missing, null or empty value gets a fallback: "Errore Download" for the
         * main fields, "" for barcode, limits and card state. Every failure is caught here, so
         * onPostExecute always runs.
         */
        @Override
        protected Vector<String> doInBackground(Void... params) {
            // Returned unchanged as the task result; the parsed data reaches the UI through
            // Menu_Activity fields instead.
            Vector<String> elementi = new Vector<String>();

            try {
                // USER and PASS are percent-encoded before being concatenated.
                URL profile_url = new URL(Server.HOST + "/smartApp/json/get_user_details_new.php?username=" +
                        Uri.encode(((Menu_Activity) getActivity()).USER) + "&hash=" +
                        Uri.encode(((Menu_Activity) getActivity()).PASS)
                );
                // The logged URL shows the username but replaces the hash with asterisks.
                Log.d("Profile url",Server.HOST + "/smartApp/json/get_user_details_new.php?username=" +
                        ((Menu_Activity) getActivity()).USER + "&hash=***"
                );

                HttpURLConnection urlConnection = (HttpURLConnection) profile_url.openConnection();
                // HttpURLConnection throws from getInputStream on a 4xx or 5xx status, which lands
                // in the catch below and shows the error toast.
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder total = new StringBuilder();
                String line;
                // readLine drops line breaks, so total holds the body joined into one line, which
                // is still valid JSON text.
                while ((line = reader.readLine()) != null) {
                    total.append(line);
                }
                reader.close();
                urlConnection.disconnect();

                JSONObject jsonResult = null;
                jsonResult = new JSONObject(total.toString());

                // firstName and lastName are case-normalised by capitalizeString, for example
                // "MARIO ROSSI" becomes "Mario Rossi". Unlike later fields, these two do not
                // reject the literal text "null".
                if (!jsonResult.isNull("firstName")&& jsonResult.getString("firstName")!=null && !jsonResult.getString("firstName").equals("")) {
                    ((Menu_Activity) getActivity()).Nome = capitalizeString(jsonResult.getString("firstName"));
                }
                else{
                    ((Menu_Activity) getActivity()).Nome = "Errore Download";
                }

                if (!jsonResult.isNull("lastName")&& jsonResult.getString("lastName")!=null && !jsonResult.getString("lastName").equals("")) {
                    ((Menu_Activity) getActivity()).Cognome = capitalizeString(jsonResult.getString("lastName"));
                }
                else{
                    ((Menu_Activity) getActivity()).Cognome = "Errore Download";
                }

                // An absent or empty renewal URL falls back to a fixed path on Server.HOST.
                if (!jsonResult.isNull("url_rinnovo")&& jsonResult.getString("url_rinnovo")!=null && !jsonResult.getString("url_rinnovo").equals("")) {
                    ((Menu_Activity) getActivity()).url_rinnovo = jsonResult.getString("url_rinnovo");
                }
                else{
                    ((Menu_Activity) getActivity()).url_rinnovo = Server.HOST + "/possessori/acquista.html";
                }

                // birthDate holds seconds since the epoch as text and is scaled to milliseconds.
                // In UTC, "86400" gives 86,400,000 ms and formats as 02/01/1970; the formatter
                // uses the device's default time zone. A non-numeric value throws from parseLong
                // outside the inner try, so the outer catch ends parsing of every later field.
                if (!jsonResult.isNull("birthDate")&& jsonResult.getString("birthDate")!=null && !jsonResult.getString("birthDate").equals("") && !jsonResult.getString("birthDate").toLowerCase().equals("null")) {
                    long milliSeconds = Long.parseLong(jsonResult.getString("birthDate"))*1000;
                    // Stays "N.D." if formatting throws, since that exception is swallowed.
                    String out_data = "N.D.";
                    try{
                        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN);
                        out_data = formatter.format(new Date(milliSeconds));

                    }catch (Exception e){}
                    ((Menu_Activity) getActivity()).Nascita = out_data;
                }
                else{
                    ((Menu_Activity) getActivity()).Nascita = "Errore Download";
                }

                if (!jsonResult.isNull("email") && jsonResult.getString("email")!=null && !jsonResult.getString("email").equals("") && !jsonResult.getString("email").toLowerCase().equals("null")) {
                    ((Menu_Activity) getActivity()).Email = jsonResult.getString("email");
                }
                else{
                    ((Menu_Activity) getActivity()).Email = "Errore Download";
                }

                // The card number passes through capitalizeString too, so letters are lowercased
                // except the first of each segment: "AB-12CD" becomes "Ab-12Cd".
                if (!jsonResult.isNull("cardID")&& jsonResult.getString("cardID")!=null && !jsonResult.getString("cardID").equals("") && !jsonResult.getString("cardID").toLowerCase().equals("null")) {
                    ((Menu_Activity) getActivity()).Num_Carta = capitalizeString(jsonResult.getString("cardID"));
                }
                else{
                    ((Menu_Activity) getActivity()).Num_Carta = "Errore Download";
                }

                if (!jsonResult.isNull("codicePunti")&& jsonResult.getString("codicePunti")!=null && !jsonResult.getString("codicePunti").equals("") && !jsonResult.getString("codicePunti").toLowerCase().equals("null")) {
                    ((Menu_Activity) getActivity()).Cod_Punti = jsonResult.getString("codicePunti");
                }
                else{
                    ((Menu_Activity) getActivity()).Cod_Punti = "Errore Download";
                }

                // A non-empty Punti array replaces points_list with a fresh list. When the array
                // is absent or empty only the no_points texts are set and points_list keeps
                // whatever it held before.
                if (!jsonResult.isNull("Punti")&& jsonResult.getJSONArray("Punti")!=null &&jsonResult.getJSONArray("Punti").length()>0) {
                    /**Punti**/
                    ((Menu_Activity) getActivity()).points_list = new ArrayList<Point>();
                    JSONArray points = jsonResult.getJSONArray("Punti");
                    for (int k = 0; k < points.length(); k++) {
                        if(points.getJSONObject(k)!=null) {
                            // Entries that are absent or whose id_conv is missing or null are
                            // skipped entirely.
                            if (!points.getJSONObject(k).isNull("id_conv")) {
                                JSONObject curPoint = points.getJSONObject(k);
                                Point new_point = new Point();

                                if (!curPoint.isNull("id_conv")) {
                                    new_point.setId_conv(curPoint.getString("id_conv"));
                                } else {
                                    new_point.setId_conv("null");
                                }
                                // Html.fromHtml(...).toString() strips markup to plain text; API
                                // 24 and above use the flag overload, older releases the
                                // single-argument form. Absent fields are stored as the text
                                // "null", not as a null reference.
                                if (!curPoint.isNull("desc")) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        new_point.setDesc(Html.fromHtml(curPoint.getString("desc"), Html.FROM_HTML_MODE_LEGACY).toString());
                                    } else {
                                        new_point.setDesc(Html.fromHtml(curPoint.getString("desc")).toString());
                                    }
                                } else {
                                    new_point.setDesc("null");
                                }
                                if (!curPoint.isNull("qta")) {
                                    new_point.setQta(curPoint.getString("qta"));
                                } else {
                                    new_point.setQta("null");
                                }
                                if (!curPoint.isNull("prezzo")) {
                                    // The decimal point becomes a comma and a euro sign is
                                    // appended: "12.50" becomes "12,50€".
                                    new_point.setPrezzo(curPoint.getString("prezzo").replace(".", ",") + "\u20AC");
                                } else {
                                    new_point.setPrezzo("null");
                                }
                                if (!curPoint.isNull("data")) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        new_point.setData(Html.fromHtml(curPoint.getString("data"), Html.FROM_HTML_MODE_LEGACY).toString());
                                    } else {
                                        new_point.setData(Html.fromHtml(curPoint.getString("data")).toString());
                                    }
                                } else {
                                    new_point.setData("null");
                                }

                                ((Menu_Activity) getActivity()).points_list.add(new_point);
                            }
                        }
                    }
                }
                else{
                    // The title is converted from HTML to plain text; without a usable value a
                    // fixed Italian message is used.
                    if (!jsonResult.isNull("no_points_title") && jsonResult.getString("no_points_title")!=null && !jsonResult.getString("no_points_title").equals("") && !jsonResult.getString("no_points_title").toLowerCase().equals("null")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            ((Menu_Activity) getActivity()).no_points_title = Html.fromHtml(jsonResult.getString("no_points_title"), Html.FROM_HTML_MODE_LEGACY).toString();
                        }
                        else{
                            ((Menu_Activity) getActivity()).no_points_title = Html.fromHtml(jsonResult.getString("no_points_title")).toString();
                        }
                    }
                    else{
                        ((Menu_Activity) getActivity()).no_points_title = "Non hai ancora ottenuto punti";
                    }
                    // Unlike the title, the description is stored as HTML text with <br> line
                    // breaks, and falls back to an empty string.
                    if (!jsonResult.isNull("no_points_desc") && jsonResult.getString("no_points_desc")!=null && !jsonResult.getString("no_points_desc").equals("") && !jsonResult.getString("no_points_desc").toLowerCase().equals("null")) {
                        // Both the two-character sequence backslash-n and a real newline become
                        // "<br>". For example, "a\nb" in either form becomes "a<br>b".
                        String text = jsonResult.getString("no_points_desc").replace("\\n","<br>");
                        text = text.replace("\n","<br>");
                        ((Menu_Activity) getActivity()).no_points_desc = text;
                    }
                    else{
                        ((Menu_Activity) getActivity()).no_points_desc = "";
                    }
                }


                // Barcode, limitSx, limitDx and stato_carta fall back to "" rather than the
                // "Errore Download" placeholder.
                if (!jsonResult.isNull("bc_string")&& jsonResult.getString("bc_string")!=null && !jsonResult.getString("bc_string").equals("") && !jsonResult.getString("bc_string").toLowerCase().equals("null")) {
                    ((Menu_Activity) getActivity()).Barcode = jsonResult.getString("bc_string");
                }
                else{
                    ((Menu_Activity) getActivity()).Barcode = "";
                }

                if (!jsonResult.isNull("limitSx")&& jsonResult.getString("limitSx")!=null && !jsonResult.getString("limitSx").equals("") && !jsonResult.getString("limitSx").toLowerCase().equals("null")) {
                    ((Menu_Activity) getActivity()).limitSx = jsonResult.getString("limitSx");
                }
                else{
                    ((Menu_Activity) getActivity()).limitSx = "";
                }

                if (!jsonResult.isNull("limitDx")&& jsonResult.getString("limitDx")!=null && !jsonResult.getString("limitDx").equals("") && !jsonResult.getString("limitDx").toLowerCase().equals("null")) {
                    ((Menu_Activity) getActivity()).limitDx = jsonResult.getString("limitDx");
                }
                else{
                    ((Menu_Activity) getActivity()).limitDx = "";
                }

                if (!jsonResult.isNull("stato_carta")&& jsonResult.getString("stato_carta")!=null && !jsonResult.getString("stato_carta").equals("") && !jsonResult.getString("stato_carta").toLowerCase().equals("null")) {
                    ((Menu_Activity) getActivity()).stato_carta = jsonResult.getString("stato_carta");
                }
                else{
                    ((Menu_Activity) getActivity()).stato_carta = "";
                }

                // The expiry text arrives as HTML and is stored as plain text in Scadenza_Carta.
                if (!jsonResult.isNull("stringa_scadenza")&& jsonResult.getString("stringa_scadenza")!=null && !jsonResult.getString("stringa_scadenza").equals("") && !jsonResult.getString("stringa_scadenza").toLowerCase().equals("null")) {
                    String text = "";
                    if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.N) {
                        text = Html.fromHtml(jsonResult.getString("stringa_scadenza"),Html.FROM_HTML_MODE_LEGACY).toString();
                    }
                    else{
                        text = Html.fromHtml(jsonResult.getString("stringa_scadenza")).toString();
                    }
                    ((Menu_Activity) getActivity()).Scadenza_Carta = text;
                }
                else{
                    ((Menu_Activity) getActivity()).Scadenza_Carta = "Errore Download";
                }
                // The point balance is kept as the raw string from saldoPunti.
                if (!jsonResult.isNull("saldoPunti")&& jsonResult.getString("saldoPunti")!=null && !jsonResult.getString("saldoPunti").equals("") && !jsonResult.getString("saldoPunti").toLowerCase().equals("null")) {
                    ((Menu_Activity) getActivity()).points_total = jsonResult.getString("saldoPunti");
                }
                else{
                    ((Menu_Activity) getActivity()).points_total = "Errore Download";
                }


            } catch (Exception e) {
                // Fields assigned before the failure keep their new values and the rest keep their
                // previous ones; the toast is posted to the UI thread because this runs in the
                // background.
                Log.d("Qui","Allarme!");
                e.printStackTrace();
                if(getActivity()!=null){
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            //AGGIORNO L'UI
                            Log.d("ERRORE DOWNLOAD","Il Download dei dati non è andato a buon fine [1]");
                            // Checked again because the activity can detach between posting the
                            // runnable and running it.
                            if (getActivity() != null) {
                                ((Menu_Activity) getActivity()).showAToast("Il Download dei dati non è andato a buon fine");
                            }
                        }
                    });
                }
            }
            return elementi;
        }
        /**
         * Runs on the UI thread after doInBackground, whether or not the download succeeded.
         */
        @Override
        protected void onPostExecute(Vector<String> result) {
            if (aDialog != null) {
                aDialog.dismiss();
            }

            // Set before the detached-activity return so the waiting thread in refreshAllData is
            // released even when the fragment is gone.
            down_profile = true;
            if (getActivity() == null) {
                return;
            }

            // The child fragments keep their own copies of the values; points_list is passed by
            // reference, so the activity and the points fragment share one list.
            if( ((Menu_Activity) getActivity()).fragment_profilo != null){
                ((Menu_Activity) getActivity()).fragment_profilo.Nome = ((Menu_Activity) getActivity()).Nome;
                ((Menu_Activity) getActivity()).fragment_profilo.Cognome = ((Menu_Activity) getActivity()).Cognome;
                ((Menu_Activity) getActivity()).fragment_profilo.Nascita = ((Menu_Activity) getActivity()).Nascita;
                ((Menu_Activity) getActivity()).fragment_profilo.Email = ((Menu_Activity) getActivity()).Email;
                ((Menu_Activity) getActivity()).fragment_profilo.Num_Carta = ((Menu_Activity) getActivity()).Num_Carta;
                ((Menu_Activity) getActivity()).fragment_profilo.Scadenza_Carta = ((Menu_Activity) getActivity()).Scadenza_Carta;
                ((Menu_Activity) getActivity()).fragment_profilo.Cod_Punti = ((Menu_Activity) getActivity()).Cod_Punti;
                ((Menu_Activity) getActivity()).fragment_profilo.Barcode = ((Menu_Activity) getActivity()).Barcode;
                ((Menu_Activity) getActivity()).fragment_profilo.stato_carta = ((Menu_Activity) getActivity()).stato_carta;
                ((Menu_Activity) getActivity()).fragment_profilo.url_rinnovo = ((Menu_Activity) getActivity()).url_rinnovo;

            }
            if( ((Menu_Activity) getActivity()).fragment_profilo_punti != null){

                ((Menu_Activity) getActivity()).fragment_profilo_punti.points_total = ((Menu_Activity) getActivity()).points_total;
                ((Menu_Activity) getActivity()).fragment_profilo_punti.points_list = ((Menu_Activity) getActivity()).points_list;
                ((Menu_Activity) getActivity()).fragment_profilo_punti.no_points_title = ((Menu_Activity) getActivity()).no_points_title;
                ((Menu_Activity) getActivity()).fragment_profilo_punti.no_points_desc = ((Menu_Activity) getActivity()).no_points_desc;
                ((Menu_Activity) getActivity()).fragment_profilo_punti.limitSx = ((Menu_Activity) getActivity()).limitSx;
                ((Menu_Activity) getActivity()).fragment_profilo_punti.limitDx = ((Menu_Activity) getActivity()).limitDx;

            }
            // Builds a new adapter and reattaches the pager and tabs; set_graphic then reselects
            // vPosition or the push-requested tab.
            setup_graphic();
            set_graphic();
        }
        @Override
        protected void onProgressUpdate(Void... a) {
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    /**
     * Stops the spinner so it is not left running while the fragment is not in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.swipeContainer != null) {
            this.swipeContainer.setRefreshing(false);
        }
    }

    /**
     * Same spinner reset as onPause, on destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.swipeContainer != null) {
            this.swipeContainer.setRefreshing(false);
        }
    }

    /**
     * Also called directly from refreshAllData's thread through runOnUiThread. rootView must
     * already be inflated, and the saved page is reselected only once the pager has child views.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        rootView.requestLayout();


        if (this.mViewPager != null) {
            ViewPager viewPager = this.mViewPager;
            if (viewPager.getChildCount() > 0) {
                this.mViewPager.setCurrentItem(vPosition);
            }
        }

    }

    /**
     * Inflates the layout, enables the options menu, wires the refresh gesture, builds the pager,
     * then copies any data the activity already holds into the child fragments. It does not start
     * a download itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_profilo_container, container, false);

        // Needed so onCreateOptionsMenu runs and the logout item appears.
        setHasOptionsMenu(true);

        // The layout must contain a SwipeRefreshLayout with this id; the listener call on the next
        // line needs a non-null result.
        this.swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        this.swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchTimelineAsync();
            }
        });
        // Configure the refreshing colors
        this.swipeContainer.setColorSchemeResources(R.color.colorSecondary,
                R.color.colorPrimary,
                R.color.colorPrimaryDark);




        // setup_graphic must run before set_graphic, which uses the pager, adapter and tab layout
        // it assigns.
        setup_graphic();
        set_graphic();


        //AGGIORNO I FRAGMENT (nel caso in cui non abbiano finito il download)
        if( ((Menu_Activity) getActivity()).fragment_profilo != null){
            ((Menu_Activity) getActivity()).fragment_profilo.Nome = ((Menu_Activity) getActivity()).Nome;
            ((Menu_Activity) getActivity()).fragment_profilo.Cognome = ((Menu_Activity) getActivity()).Cognome;
            ((Menu_Activity) getActivity()).fragment_profilo.Nascita = ((Menu_Activity) getActivity()).Nascita;
            ((Menu_Activity) getActivity()).fragment_profilo.Email = ((Menu_Activity) getActivity()).Email;
            ((Menu_Activity) getActivity()).fragment_profilo.Num_Carta = ((Menu_Activity) getActivity()).Num_Carta;
            ((Menu_Activity) getActivity()).fragment_profilo.Scadenza_Carta = ((Menu_Activity) getActivity()).Scadenza_Carta;
            ((Menu_Activity) getActivity()).fragment_profilo.Cod_Punti = ((Menu_Activity) getActivity()).Cod_Punti;
            ((Menu_Activity) getActivity()).fragment_profilo.Barcode = ((Menu_Activity) getActivity()).Barcode;
            ((Menu_Activity) getActivity()).fragment_profilo.stato_carta = ((Menu_Activity) getActivity()).stato_carta;
            ((Menu_Activity) getActivity()).fragment_profilo.url_rinnovo = ((Menu_Activity) getActivity()).url_rinnovo;
        }
        if( ((Menu_Activity) getActivity()).fragment_profilo_punti != null){

            ((Menu_Activity) getActivity()).fragment_profilo_punti.points_total = ((Menu_Activity) getActivity()).points_total;
            ((Menu_Activity) getActivity()).fragment_profilo_punti.points_list = ((Menu_Activity) getActivity()).points_list;
            ((Menu_Activity) getActivity()).fragment_profilo_punti.no_points_title = ((Menu_Activity) getActivity()).no_points_title;
            ((Menu_Activity) getActivity()).fragment_profilo_punti.no_points_desc = ((Menu_Activity) getActivity()).no_points_desc;
            ((Menu_Activity) getActivity()).fragment_profilo_punti.limitSx = ((Menu_Activity) getActivity()).limitSx;
            ((Menu_Activity) getActivity()).fragment_profilo_punti.limitDx = ((Menu_Activity) getActivity()).limitDx;

        }



        return rootView;
    }


    /**
     * Creates a new adapter on every call; it uses the child fragment manager because the pages
     * are nested inside this fragment.
     */
    private void setup_graphic() {
        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) rootView.findViewById(R.id.container);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

    }

    /**
     * Attaches the adapter, replaces the page listener, links the tab bar and chooses the visible
     * page.
     */
    private void set_graphic() {
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Clears the old listener first, so repeated calls from onPostExecute do not stack
        // listeners.
        mViewPager.clearOnPageChangeListeners();
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // During a drag this reports the leftmost visible page, so vPosition follows the
                // scroll and not only completed selections.
                vPosition = i;
            }

            @Override
            public void onPageSelected(int i) {
                vPosition = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Refresh is disabled only in SCROLL_STATE_DRAGGING. The non-short-circuit | on
                // two booleans gives the same result as ||.
                enableDisableSwipeRefresh( (i == ViewPager.SCROLL_STATE_IDLE) | (i == ViewPager.SCROLL_STATE_SETTLING));
            }
        });
        tabLayout.setupWithViewPager(mViewPager);

        // A launch from a push notification opens the points tab (index 1) once; the flag is then
        // cleared so later rebuilds return to vPosition.
        if(((Menu_Activity) getActivity()).fromPush){
            mViewPager.setCurrentItem(1);
            ((Menu_Activity) getActivity()).fromPush =false;
        }
        else{
            mViewPager.setCurrentItem(vPosition);
        }
    }



    /**
     * getActiveNetworkInfo returns null when no network is active, which counts as offline here.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }




    //Metodi  per il Profilo
    public static String capitalizeString(String str) {
        // Lowercases the text, then uppercases the first letter after the start or after a
        // whitespace, '.', '\'', '/', '\\' or '-'. Digits do not reset the state: "ab-12cd" gives
        // "Ab-12Cd", and "o'neil" gives "O'Neil". A null argument throws NullPointerException.
        char[] chars = str.toLowerCase().toCharArray();
        boolean found = false;
        for (int i = 0; i < chars.length; i++) {
            if (!found && Character.isLetter(chars[i])) {
                chars[i] = Character.toUpperCase(chars[i]);
                found = true;
            } else if (Character.isWhitespace(chars[i]) || chars[i]=='.' || chars[i]=='\'' || chars[i]=='/' || chars[i]=='\\' || chars[i]=='-') { // You can add other chars here
                found = false;
            }
        }
        return String.valueOf(chars);
    }


    /**
     * Adds the menu whose item is handled in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.profilo_container, menu);
    }

    /**
     * Only the logout item is handled here; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_profilo_logout) {

            // Logout is confirmed first; "ANNULLA" closes the dialog without changing anything.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Logout")
                    .setMessage("Sei sicuro di voler effettuare il logout?")
                    .setPositiveButton("LOGOUT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The profile fields are cleared right away, before the server call,
                            // whatever its outcome; USER and PASS stay set until UnsetToken
                            // succeeds.
                            vPosition = 0;
                            ((Menu_Activity) getActivity()).Nome = null;
                            ((Menu_Activity) getActivity()).Cognome = null;
                            ((Menu_Activity) getActivity()).Nascita = null;
                            ((Menu_Activity) getActivity()).Email = null;
                            ((Menu_Activity) getActivity()).Num_Carta = null;
                            ((Menu_Activity) getActivity()).Scadenza_Carta = null;
                            ((Menu_Activity) getActivity()).Cod_Punti = null;
                            ((Menu_Activity) getActivity()).Barcode = null;
                            ((Menu_Activity) getActivity()).stato_carta = null;
                            ((Menu_Activity) getActivity()).limitSx = null;
                            ((Menu_Activity) getActivity()).limitDx = null;
                            ((Menu_Activity) getActivity()).no_points_title = null;
                            ((Menu_Activity) getActivity()).no_points_desc = null;
                            ((Menu_Activity) getActivity()).url_rinnovo = null;
                            ((Menu_Activity) getActivity()).points_list = null;
                            ((Menu_Activity) getActivity()).points_total = null;

                            /** UNSET DEL TOKEN */
                            if (((Menu_Activity) getActivity()).getPref("lastToken",getActivity().getApplicationContext())!=null && !((Menu_Activity) getActivity()).getPref("lastToken",getActivity().getApplicationContext()).equals("")){
                                // A previously stored lastToken is preferred; otherwise the
                                // current Firebase token is saved as lastToken and then sent. If
                                // neither is usable only a log line is written, so no logout
                                // request is made and the session stays.
                                unsetToken(((Menu_Activity) getActivity()).getPref("lastToken",getActivity().getApplicationContext()));
                            }
                            else{
                                // FirebaseInstanceId.getToken() returns null while no token has
                                // been generated yet, which the check below treats as invalid.
                                String token = FirebaseInstanceId.getInstance().getToken();
                                if(token !=null && !token.equals("") && !token.equals("null")){
                                    // salvo il token corrente prima di rimuoverlo dal server
                                    ((Menu_Activity) getActivity()).putPref("lastToken",token,getActivity().getApplicationContext());
                                    Log.d("UnsetToken", "PRIMO TOKEN O DATI CANCELLATI: "+token);

                                    unsetToken(((Menu_Activity) getActivity()).getPref("lastToken",getActivity().getApplicationContext()));
                                }
                                else{
                                    Log.d("UnsetToken", "received an invalid token");
                                }
                            }
                            /** FINE UNSET DEL TOKEN **/

                        }
                    })
                    .setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Stores the token for the task and starts UnsetToken only while both credentials are present;
     * otherwise it shows a failure toast. If starting the task throws, tempToken is reset so no
     * stale token remains.
     */
    void unsetToken(String mTok){
        tempToken = mTok;
        Log.d("tempToken",""+mTok);
        if (((Menu_Activity) getActivity()).USER != null && ((Menu_Activity) getActivity()).PASS != null){
            try{
                new UnsetToken().execute();
            }catch (Throwable e){
                tempToken ="";
                Log.d("unsetToken" ,"ERRORE");
                Log.d("ERRORE",""+e);
            }
        }
        else{
            ((Menu_Activity) getActivity()).showAToast("L'operazione non è andata a buon fine");
        }
    }


    /**
     * Asks the server to detach the push token from the account and, only on confirmed success,
     * clears the local session.
     */
    private class UnsetToken extends AsyncTask<Void, Void, String> {
        /**
         * Shows a non-cancelable progress dialog, kept in aDialog so onPostExecute can dismiss it.
         */
        @Override
        protected void onPreExecute() {
            aDialog = ProgressDialog.show(Profilo_Container_Fragment.this.getActivity(), "", "Operazione in corso...", true);
            aDialog.setIndeterminate(false);
            aDialog.setCancelable(false);
            aDialog.show();
        }

        /**
         * Returns "success", "error" (server refusal or any exception) or "" (no usable token);
         * onPostExecute logs out only on "success".
         */
        @Override
        protected String doInBackground(Void... params) {
            String LOG = "success";
            //SET TOKEN DB

            String APP_V = "";
            // The app version tag is computed once as "a_" plus versionName, for versionName v it
            // is "a_v", and cached on the activity. If the package lookup fails an empty tag is
            // cached instead.
            if (((Menu_Activity) getActivity()).APP_V == null || ((Menu_Activity) getActivity()).APP_V.equals("")) {
                PackageManager packageManager = getActivity().getPackageManager();
                PackageInfo packageInfo = null;
                try {
                    packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if(packageInfo !=null) {
                    APP_V = "a_" + packageInfo.versionName;
                }
                ((Menu_Activity) getActivity()).APP_V = APP_V;
            }
            else{
                APP_V=((Menu_Activity) getActivity()).APP_V;
            }

            // An empty token or the literal text "null" skips the request and yields "".
            String token = tempToken;
            if(!token.equals("") && !token.equals("null")) {
                //AGGIORNO IL SERVER
                try {
                    URL url = new URL(Server.HOST + "/smartApp/json/unset_token.php?username=" + Uri.encode(((Menu_Activity) getActivity()).USER) + "&hash=" + Uri.encode(((Menu_Activity) getActivity()).PASS) + "&token=" + Uri.encode(token) + "&app_v=" + APP_V);
                    Log.d("UnsetToken url", Server.HOST + "/smartApp/json/unset_token.php?username=" + ((Menu_Activity) getActivity()).USER + "&hash=***" + "&token=" + token + "&app_v=" + APP_V);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        total.append(line);
                    }
                    reader.close();
                    urlConnection.disconnect();


                    JSONObject jsonResult = new JSONObject(total.toString());

                    // Success requires a non-null "success" value whose text is "1"; getString
                    // turns the number 1 into "1", so both 1 and "1" pass, while "true" does not.
                    if (!jsonResult.isNull("success") && jsonResult.getString("success").toLowerCase().equals("1")) {
                        //ELIMINAZIONE EFFETTUATA CON SUCCESSO
                        Log.d("UnsetToken", "OK");

                        tempToken = "";
                    } else {
                        //GESTIONE ERRORE
                        Log.d("UnsetToken", "KO");
                        tempToken = "";
                        LOG = "error";

                    }

                } catch (Exception e) {
                    // Network, HTTP-status and JSON failures all count as "error" and clear the
                    // pending token.
                    LOG = "error";
                    Log.d("Qui", "Allarme!");
                    e.printStackTrace();

                    tempToken = "";
                }
            }
            else {
                // nessun token valido: l'operazione non viene considerata riuscita
                LOG = "";
            }

            return LOG;

        }
        @Override
        protected void onProgressUpdate(Void... a) {
        }
        /**
         * Dismisses the dialog and clears the pending token, then on "success" clears local
         * preferences through logoutPref. If that throws, the result is downgraded to "error" so
         * the session is kept.
         */
        @Override
        protected void onPostExecute(String LOG) {

            //UNSET DEL TOKEN E LOGOUT

            if (aDialog != null) {
                aDialog.dismiss();
            }


            tempToken = "";

            // Elimino le info nel proprio profilo
            if (LOG!=null && LOG.equals("success")) {
                try {
                    ((Menu_Activity) getActivity()).logoutPref();
                } catch (Exception e) {
                    e.printStackTrace();
                    LOG="error";
                }
            }
            if(LOG!=null && LOG.equals("success")){
                //RISULTATO OK
                if (((Menu_Activity) getActivity()).personal_activations != null) {
                    // Each element is set to FALSE in place, so the list keeps its size.
                    for (int i = 0; i < ((Menu_Activity) getActivity()).personal_activations.size(); i++) {
                        ((Menu_Activity) getActivity()).personal_activations.set(i,Boolean.FALSE);
                    }
                }
                ((Menu_Activity) getActivity()).showAToast("Logout effettuato con successo");

                // Credentials and drawer names are cleared before the drawer adapter is rebuilt
                // below, so the new adapter receives nulls for name, surname and user.
                if (((Menu_Activity) getActivity()).USER != null) {
                    ((Menu_Activity) getActivity()).USER = null;
                }
                if (((Menu_Activity) getActivity()).PASS != null) {
                    ((Menu_Activity) getActivity()).PASS = null;
                }
                if (((Menu_Activity) getActivity()).NOME != null) {
                    ((Menu_Activity) getActivity()).NOME = null;
                }
                if (((Menu_Activity) getActivity()).COGNOME != null) {
                    ((Menu_Activity) getActivity()).COGNOME = null;
                }
                if (((Menu_Activity) getActivity()).CARD != null) {
                    ((Menu_Activity) getActivity()).CARD = null;
                }

                ((Menu_Activity) getActivity()).adapter.notifyDataSetInvalidated();
                ((Menu_Activity) getActivity()).adapter = new NavDrawerListAdapter(getActivity().getApplicationContext(),getActivity(),((Menu_Activity) getActivity()).navDrawerItems, ((Menu_Activity) getActivity()).NOME, ((Menu_Activity) getActivity()).COGNOME, ((Menu_Activity) getActivity()).USER);
                ((Menu_Activity) getActivity()).mDrawerList.setAdapter(((Menu_Activity) getActivity()).adapter);

                ((Menu_Activity) getActivity()).displayView(0);
            }
            else{
                ((Menu_Activity) getActivity()).showAToast("L'operazione di logout non è andato a buon fine");
            }
        }
    }





    /**
     * Serves the two fragments the activity already holds instead of creating new ones, so both
     * the pager and the refresh code work on the same instances.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {



        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            if (position == 0) {
                return ((Menu_Activity) getActivity()).fragment_profilo;
            } else if (position == 1) {
                return ((Menu_Activity) getActivity()).fragment_profilo_punti;
            }

            // Any position other than 0 and 1 falls back to the card fragment.
            return ((Menu_Activity) getActivity()).fragment_profilo;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        /**
         * Titles come from string resources; a position beyond the two pages gets an empty title.
         */
        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case 0:
                    return getResources().getString(R.string.profilo_card);
                case 1:
                    return getResources().getString(R.string.profilo_punti);
            }
            return "";
        }


    }

}
