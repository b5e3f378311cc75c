/*
 * Shows the entries returned by the host activity's conv.getGiudizi() in an expandable list, and
 * lets the user open Invio_Giudizio for this record, asking for a login first if needed.
 * onCreateView copies each entry's user, date and the average of its values into parallel lists.
 * It also copies every description/value pair, tagged with its user. set_graphic wires the button,
 * and prepareListData groups those pairs under each user for ExpandableListAdapter_Giudizi. The
 * login path stores the typed user and a SHA-256 hex hash of the password on the activity, then
 * runs DownLogin, which checks them against the server and sets them back to null on failure.
 * Every step casts getActivity() to Scheda_Convenzionato, so the fragment must be hosted by that
 * activity.
 */
package it.torvirel.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public class Scheda_Convenzionato_Fragment_Giudizi extends Fragment {

    /**
     * Gives conv a fresh Object_Convenzionato so it is non-null from construction until
     * onCreateView replaces it with the activity's instance.
     */
    public Scheda_Convenzionato_Fragment_Giudizi() {
        HashMap<String, List<String>> listDataChild = new HashMap<String, List<String>>();
        conv = new Object_Convenzionato();
    }

    /**
     * Points to the activity's own object after onCreateView, so it may be null there, which the
     * later checks allow for.
     */
    Object_Convenzionato conv;

    ExpandableListView giudizi_list_view;
    ExpandableListAdapter_Giudizi listAdapter;
    HashMap<String, List<String>> listDataChild;
    HashMap<String, List<String>> listDataChild_stars;
    List<String> listDataHeader;
    List<String> listDataHeader_date;
    List<String> listDataHeader_stars;

    /**
     * username, date and stars hold one element per entry, at the same index. The item_* lists
     * hold one element per description/value pair, and item_username records which user each pair
     * belongs to so prepareListData can regroup them.
     */
    List<String> username = new ArrayList<String>();
    List<String> date = new ArrayList<String>();
    List<String> stars = new ArrayList<String>();
    List<String> item_nome = new ArrayList<String>();
    List<String> item_stars = new ArrayList<String>();
    List<String> item_username = new ArrayList<String>();

    /**
     * Kept as a field so DownLogin.onPostExecute can dismiss the login dialog once the request
     * finishes.
     */
    Dialog loginDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    // VIEW
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Each cast throws ClassCastException if the fragment is attached to any other activity.
        conv = ((Scheda_Convenzionato) getActivity()).conv;
        String URL_RICERCA = ((Scheda_Convenzionato) getActivity()).URL_RICERCA;
        String CATEGORIA = ((Scheda_Convenzionato) getActivity()).CATEGORIA;
        int TYPE = ((Scheda_Convenzionato) getActivity()).TIPO;

        if(conv != null) {
            conv.setId(conv.getid());
            conv.setNome(conv.getNome());
            conv.setTipo(conv.getTipo());
        }

        // The lists are rebuilt only when the first entry exists and has a non-empty user.
        // Otherwise they keep whatever they already held, which is empty the first time, and
        // set_graphic then shows the no-data text.
        if (conv != null && conv.getGiudizi() != null) {
            if(conv.getGiudizi().length > 0) {

                if(conv.getGiudizi()[0] != null) {
                    if(!conv.getGiudizi()[0].user.equals("")) {

                        // New lists are created here so that a second onCreateView on the same
                        // fragment does not append the entries again.
                        username = new ArrayList<String>();
                        date = new ArrayList<String>();
                        stars = new ArrayList<String>();
                        item_nome = new ArrayList<String>();
                        item_stars = new ArrayList<String>();
                        item_username = new ArrayList<String>();

                        for (int i = 0; i < conv.getGiudizi().length; i++) {
                            username.add(conv.getGiudizi()[i].getUser());
                            date.add(conv.getGiudizi()[i].getData());

                            // Averages only the values that are non-null, non-empty and not the
                            // text "null". For example, {"4","5",""} gives 9 / 2 = 4.5, stored as
                            // "4.5". Any value that is not numeric makes Double.parseDouble throw
                            // NumberFormatException out of onCreateView.
                            double tot_stars = 0;
                            int n_stars = 0;
                            for (int j = 0; j < conv.getGiudizi()[i].getValore().length; j++) {
                                if (conv.getGiudizi()[i] != null && conv.getGiudizi()[i].getValore() != null && conv.getGiudizi()[i].getValore()[j] != null && !conv.getGiudizi()[i].getValore()[j].equals("") && !conv.getGiudizi()[i].getValore()[j].equals("null")) {
                                    tot_stars = tot_stars + Double.parseDouble(conv.getGiudizi()[i].getValore()[j]);
                                    n_stars++;
                                }
                            }

                            // With no usable values the average is "0.0" rather than a division by
                            // zero.
                            stars.add("" + (n_stars > 0 ? tot_stars / (double) n_stars : 0.0));

                            // Each description at index j is paired with the value at the same j,
                            // so getValore() must be at least as long as getDescrizione() or this
                            // throws ArrayIndexOutOfBoundsException.
                            for (int j = 0; j < conv.getGiudizi()[i].getDescrizione().length; j++) {
                                item_nome.add(conv.getGiudizi()[i].getDescrizione()[j]);
                                item_stars.add(conv.getGiudizi()[i].getValore()[j]);
                                item_username.add(conv.getGiudizi()[i].getUser());
                            }
                        }
                    }
                }
            }
        }


        rootView = inflater.inflate(R.layout.fragment_scheda_convenzionato_giudizi, container, false);


        // The button and the list are only set up once a connection is seen. Until then, a dialog
        // that cannot be dismissed by tapping outside offers a retry or a way back.
        if (!isNetworkAvailable()) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
            alertDialogBuilder.setMessage(getResources().getString(R.string.messaggio_connessione));
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.messaggio_ritenta),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("SCHEDA_CONV_GIUDIZI 1", "displayView(1000)");
                            // On retry, the builder builds and shows a new dialog each time the
                            // network is still down, so the user stays in this loop until
                            // connected or until choosing to go back.
                            if (isNetworkAvailable())
                                set_graphic();
                            else
                                alertDialogBuilder.show();
                        }
                    });

            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.messaggio_indietro),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Going back closes the whole host activity, not just this fragment.
                            getActivity().finish();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } else {
            set_graphic();
        }


        return rootView;

    }


    /**
     * Needs rootView from onCreateView. It runs either straight from there or from the retry
     * button once a network is found.
     */
    public void set_graphic() {
    //static graphic
        Button buttonReg = (Button) rootView.findViewById(R.id.giudica);
        buttonReg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Both USER and PASS on the activity must be non-null and non-empty to skip the
                // login dialog. PASS is passed on as the activity holds it, which after a login
                // through this fragment is the hex hash.
                if(getActivity() != null
                        && ((Scheda_Convenzionato)getActivity()).USER != null && !((Scheda_Convenzionato)getActivity()).USER.equals("")
                        && ((Scheda_Convenzionato)getActivity()).PASS != null && !((Scheda_Convenzionato)getActivity()).PASS.equals("")) {
                    Intent i = new Intent(getActivity(), Invio_Giudizio.class);
                    // The type is sent as a string built from conv.getTipo().
                    i.putExtra("type", ""+((Scheda_Convenzionato)getActivity()).conv.getTipo());
                    i.putExtra("username", ((Scheda_Convenzionato) getActivity()).USER);
                    i.putExtra("password", ((Scheda_Convenzionato)getActivity()).PASS);
                    i.putExtra("name", ((Scheda_Convenzionato)getActivity()).conv.getNome());
                    i.putExtra("id", ((Scheda_Convenzionato)getActivity()).conv.getid());
                    startActivity(i);
                } else {

                    // Opens a full-screen login dialog built from R.layout.alert_login. The
                    // register, remember and cancel buttons only close it.
                    if(getActivity() != null && getActivity() != null) {

                        Log.i("LOGIN", "open");
                        Log.d("TEST", "user: "+((Scheda_Convenzionato)getActivity()).USER);

                        loginDialog = new Dialog(getActivity(),
                                android.R.style.Theme_Black_NoTitleBar_Fullscreen);

                        // Dialog senza barra del titolo
                        loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        // Settare il layout per il dialog
                        loginDialog.setContentView(R.layout.alert_login);

                        // Settare i button ed i Text per i click event
                        final EditText editemail = (EditText) loginDialog.findViewById(R.id.editemail);
                        final EditText editpass = (EditText) loginDialog.findViewById(R.id.editpass);
                        final TextView buttonlogin = (TextView) loginDialog.findViewById(R.id.buttonlogin);
                        TextView buttonregister = (TextView) loginDialog.findViewById(R.id.buttonregister);
                        TextView buttonremember = (TextView) loginDialog.findViewById(R.id.buttonremember);
                        TextView buttoncancel = (TextView) loginDialog.findViewById(R.id.buttoncancel);

                        buttonregister.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                loginDialog.dismiss();
                            }
                        });


                        buttonremember.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                Log.d("buttonRemember ", "Click");

                                loginDialog.dismiss();

                            }
                        });


                        buttonlogin.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // USER is set on the activity before the server has answered.
                                // DownLogin sets it back to null if the login fails.
                                String auser = editemail.getText().toString();
                                String apass = editpass.getText().toString();

                                ((Scheda_Convenzionato)getActivity()).USER = auser;

                                Log.i("LOGIN", "email: "+((Scheda_Convenzionato)getActivity()).USER);

                                // Each byte is masked to 0–255 and 0x100 is added, so it always
                                // prints as three hex digits; substring(1) then keeps the last
                                // two. For example, byte 0x0A gives 10 + 256 = 266, which is "10a"
                                // and becomes "0a". The 32-byte SHA-256 digest therefore becomes
                                // 64 lowercase hex characters. getBytes() uses the platform's
                                // default charset.
                                try {
                                    // Create SHA-256 Hash
                                    MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
                                    digest.update(apass.getBytes());
                                    byte messageDigest[] = digest.digest();

                                    // Create Hex String
                                    StringBuilder hexString = new StringBuilder();
                                    for (int i = 0; i < messageDigest.length; i++)
                                        hexString.append(Integer.toString((messageDigest[i] & 0xFF) + 0x100, 16).substring(1));

                                    ((Scheda_Convenzionato)getActivity()).PASS = hexString.toString();

                                    try{
                                        Log.d("TEST 1", "OK");

                                        // The login dialog stays open while the request runs.
                                        // DownLogin.onPostExecute closes it whatever the outcome.
                                        new DownLogin().execute();

                                    } catch (Throwable e){
                                        Log.d("TEST 1", "ERRORE");

                                        Log.d("ERRORE:", ""+e);

                                    }

                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                        buttoncancel.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                loginDialog.dismiss();
                            }
                        });

                        loginDialog.show();
                    }

                }

            }
        });


        // The list is built only when at least one entry was loaded. Otherwise the nodata view is
        // made visible instead.
        if(username != null && username.size() > 0) {

            // DROPDOWN
            giudizi_list_view = (ExpandableListView) rootView.findViewById(R.id.giudizi_list);
            // Clears any views laid out under the previous adapter before a new one is set.
            giudizi_list_view.removeAllViewsInLayout();


            // preparing list data
            prepareListData();

            // The three header lists are parallel by group position, while the two child maps are
            // keyed by username.
            listAdapter = new ExpandableListAdapter_Giudizi(getActivity(), listDataHeader,listDataHeader_date,listDataHeader_stars, listDataChild, listDataChild_stars);

            // setting list adapter
            giudizi_list_view.setAdapter(listAdapter);

        } else {
            TextView listnodata = (TextView) rootView.findViewById(R.id.nodata);
            listnodata.setVisibility(View.VISIBLE);
        }

    }


    /*
	 * Preparing the list data
	 */
    private void prepareListData() {

        // For each header, scans every pair and keeps those whose owner equals that username. If
        // two entries share a username, say both are "anna", there are two headers and each lists
        // the pairs of both entries. Both headers then map to the same key, so the second put
        // overwrites the first with an identical list.
        listDataHeader = new ArrayList<String>();
        listDataHeader_date = new ArrayList<String>();
        listDataHeader_stars = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        listDataChild_stars = new HashMap<String, List<String>>();

        for(int i=0; i<username.size(); i++) {

            // Adding group data (parent)
            listDataHeader.add(username.get(i));
            listDataHeader_date.add(date.get(i));
            listDataHeader_stars.add(stars.get(i));

            // Adding child data (child)
            List<String> item_nome_temp = new ArrayList<String>();
            List<String> item_stars_temp = new ArrayList<String>();

            for(int p=0; p<item_username.size(); p++) {

                if(item_username.get(p).equals(username.get(i)))
                {
                    item_nome_temp.add(item_nome.get(p));

                    // A null or empty value becomes "" so the values list stays as long as, and
                    // aligned with, the descriptions list. A value that is the text "null" is kept
                    // as it is.
                    if(item_stars.get(p) != null && !item_stars.get(p).equals(""))
                        item_stars_temp.add(item_stars.get(p));
                    else
                        item_stars_temp.add("");

                }

            }

            // Header, Child data
            listDataChild.put(username.get(i), item_nome_temp);
            listDataChild_stars.put(username.get(i), item_stars_temp);
        }
    }

    // Rete disponibile?
    private boolean isNetworkAvailable() {
        // Returns true only when there is an active network that reports itself connected.
        // getActiveNetworkInfo returns null when there is no default network. It needs the
        // fragment to be attached, because it calls getActivity().
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    // ProgressDialog
    ProgressDialog aDialog;

    /**
     * The returned Vector is always empty. The outcome is signalled only by whether activity.USER
     * is still non-null when onPostExecute runs.
     */
    public class DownLogin extends AsyncTask<Void, Void, Vector<String>> {

        private Scheda_Convenzionato activity;

        @Override
        protected void onPreExecute() {
            // Takes the activity while still on the UI thread, so doInBackground reads and writes
            // USER, PASS, CARD, NOME and COGNOME on it without calling getActivity() from the
            // background thread.
            activity = (Scheda_Convenzionato) getActivity();
            //Show loading dialog
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    aDialog = ProgressDialog.show(getActivity(), "","Login in corso...", true);

                    aDialog.setIndeterminate(false);

                    aDialog.setCancelable(false);

                    aDialog.show();
                }
            });
        }

        @Override
        protected Vector<String> doInBackground(Void... params) {

            Vector<String> categorieVect = new Vector<String>();

            try {

                // The username and the hash are URL-encoded into the query string, so characters
                // such as '@' or spaces survive; for example, "a b@x" is sent as "a+b%40x".
                URL urlObj = new URL(Server.HOST + "/smartApp/json/login_new.php?username="+URLEncoder.encode(activity.USER, "UTF-8")+"&hash="+URLEncoder.encode(activity.PASS, "UTF-8"));

                // Reads the whole response line by line and joins the lines without separators.
                // The connection is disconnected in finally even if reading throws.
                HttpURLConnection c = (HttpURLConnection)urlObj.openConnection();
                StringBuilder buffer = new StringBuilder();
                try {
                    InputStream in = new BufferedInputStream(c.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {

                        buffer.append(line);

                    }
                    bufferedReader.close();
                } finally {
                    c.disconnect();
                }

                // A body that is not a JSON object throws JSONException, which is handled by the
                // catch below like any other failure.
                JSONObject jsonpagine = new JSONObject(buffer.toString());

                // The message must be present, non-empty and not "null" in any case, and only an
                // exact "Ok" counts as success. A successful reply must also carry a non-empty
                // data.cardID, while firstName and lastName are optional. A missing key makes
                // getString throw, which ends up in the catch below.
                if(!jsonpagine.isNull("message") && !jsonpagine.getString("message").equals("") && !jsonpagine.getString("message").toLowerCase().equals("null"))
                {
                    if(jsonpagine.getString("message").equals("Ok")) {

                        JSONObject jsonitem = jsonpagine.getJSONObject("data");

                        if(jsonitem.getString("cardID") != null && !jsonitem.getString("cardID").equals("")) {

                            activity.CARD = jsonitem.getString("cardID");

                            Log.i("LOGIN NOW", "cardID: "+activity.CARD );

                            if(jsonitem.getString("firstName") != null && !jsonitem.getString("firstName").equals("")) {

                                activity.NOME = jsonitem.getString("firstName");

                                Log.i("LOGIN NOW", "Nome: "+activity.NOME );
                            }

                            if(jsonitem.getString("lastName") != null && !jsonitem.getString("lastName").equals("")) {

                                activity.COGNOME = jsonitem.getString("lastName");

                                Log.i("LOGIN NOW", "Cognome: "+activity.COGNOME );
                            }
                        } else {

                            // Every failure branch sets USER and PASS back to null and shows the
                            // toast on the UI thread, since this code runs on the background
                            // thread.
                            activity.USER = null;
                            activity.PASS = null;

                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.d("ERRORE LOGIN", "Il Login non è andato a buon fine");
                                    if(getActivity() != null)
                                        ((Scheda_Convenzionato) getActivity()).showAToast("Il Login non è andato a buon fine");
                                }
                            });
                        }
                    } else {

                        activity.USER = null;
                        activity.PASS = null;

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Log.d("ERRORE LOGIN", "Il Login non è andato a buon fine");
                                if(getActivity() != null)
                                    ((Scheda_Convenzionato) getActivity()).showAToast("Il Login non è andato a buon fine");
                            }
                        });

                    }

                } else {

                    activity.USER = null;
                    activity.PASS = null;

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d("ERRORE LOGIN", "Il Login non è andato a buon fine");
                            if(getActivity() != null)
                                ((Scheda_Convenzionato) getActivity()).showAToast("Il Login non è andato a buon fine");
                        }
                    });

                }



            } catch (Exception e) {

                // Catches any exception, including network, encoding and JSON errors, and treats
                // it like a rejected login. The log line carries "[1]" to tell it apart from the
                // other failure branches.
                Log.d("Qui", "Allarme!");
                e.printStackTrace();

                activity.USER = null;
                activity.PASS = null;

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d("ERRORE LOGIN", "Il Login non è andato a buon fine [1]");
                        if(getActivity() != null)
                            ((Scheda_Convenzionato) getActivity()).showAToast("Il Login non è andato a buon fine");
                    }
                });

            }

            // Always returns the empty vector created at the start, whichever branch ran.
            return categorieVect;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Vector<String> result) {

            // Runs on the UI thread after doInBackground. It closes the progress dialog and then
            // the login dialog on success and on failure alike.
            if (aDialog != null)
                aDialog.dismiss();

            // chiudo il dialog
            if (loginDialog != null)
                loginDialog.dismiss();

            // USER viene azzerato se il login fallisce
            if(getActivity() != null && ((Scheda_Convenzionato) getActivity()).USER != null)
                ((Scheda_Convenzionato) getActivity()).showAToast("Login effettuato con successo");

        }

    }

}
