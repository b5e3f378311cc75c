/*
 * Backs the navigation drawer list: position 0 is a header showing the signed-in user's name and
 * email with a logout button, and every other position is an icon-and-title row from the
 * NavDrawerItem list. Pressing logout clears profile fields on the hosting Menu_Activity, takes
 * the FCM token from the "lastToken" preference or from Firebase, and passes it to unsetToken.
 * unsetToken stores it in tempToken and starts the UnsetToken task, which calls the server's
 * unset_token endpoint off the main thread. On success the task clears local preferences and
 * credentials, resets the header and returns the activity to view 0; context_a must be a
 * Menu_Activity, since every logout step casts it.
 */
package it.torvirel.app.adapter;

import it.torvirel.app.Server;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import it.torvirel.app.Menu_Activity;
import it.torvirel.app.R;
import it.torvirel.app.model.NavDrawerItem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class NavDrawerListAdapter extends BaseAdapter {

    /**
     * Used for inflating layouts and reading package info, while context_activity is the one cast
     * to Menu_Activity for shared state, toasts and the progress dialog.
     */
    private Context context;
    private Context context_activity;
    private ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * Header views are captured only when the header is inflated in getView, and
     * UnsetToken.onPostExecute later writes to them directly to show the logged-out state.
     */
    TextView nomecognome;
    private String nome;
    private String cognome;
    private String email;
    TextView editemail;

    ImageView logout;
    ProgressDialog aDialog;
    /**
     * Hands the token from unsetToken to the background task, because the task takes no
     * parameters; every exit path of the task resets it to "".
     */
    private String tempToken = "";

    public NavDrawerListAdapter(Context context, Context context_a, ArrayList<NavDrawerItem> navDrawerItems, String nome, String cognome, String email){
        this.context = context;
        this.context_activity = context_a;
        this.navDrawerItems = navDrawerItems;
        this.nome = nome;
        this.cognome = cognome;
        this.email = email;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    /**
     * Two view types keep the header layout and the row layout in separate recycling pools, so a
     * convertView passed to getView always matches the layout expected for its position.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The header's text and logout listener are set only here, on first inflation; a recycled
        // header view keeps them, and later changes go through the captured field references.
        if (convertView == null) {
            if (position==0) {
                LayoutInflater mInflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.header, null);
                nomecognome = (TextView) convertView.findViewById(R.id.name);
                editemail = (TextView) convertView.findViewById(R.id.email);

                logout = (ImageView) convertView.findViewById(R.id.logout);


                // All three values must be non-empty to count as signed in; if any is null or "",
                // the header shows an empty name, the sign-in prompt and a hidden logout button.
                if (nome == null || nome.equals("") || cognome == null || cognome.equals("") || email == null || email.equals("")) {
                    nomecognome.setText("");
                    editemail.setText("Accedi");
                    logout.setVisibility(View.INVISIBLE);
                } else {
                    nomecognome.setText(nome + " " + cognome);
                    editemail.setText(email + "");


                    logout.setVisibility(View.VISIBLE);
                }

                // The listener is attached only when logout is visible, so a header built while
                // signed out never gets one.
                if (logout.getVisibility()==View.VISIBLE) {
                    logout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ((Menu_Activity) context_activity).Nome = null;
                            ((Menu_Activity) context_activity).Cognome = null;
                            ((Menu_Activity) context_activity).Nascita = null;
                            ((Menu_Activity) context_activity).Email = null;
                            ((Menu_Activity) context_activity).Num_Carta= null;
                            ((Menu_Activity) context_activity).Scadenza_Carta = null;
                            ((Menu_Activity) context_activity).Cod_Punti = null;
                            ((Menu_Activity) context_activity).Barcode = null;
                            ((Menu_Activity) context_activity).stato_carta = null;
                            ((Menu_Activity) context_activity).limitSx = null;
                            ((Menu_Activity) context_activity).limitDx = null;
                            ((Menu_Activity) context_activity).no_points_title = null;
                            ((Menu_Activity) context_activity).no_points_desc = null;
                            ((Menu_Activity) context_activity).url_rinnovo = null;
                            ((Menu_Activity) context_activity).points_list = null;
                            ((Menu_Activity) context_activity).points_total=null;

                            //unsetto il token fcm
                            if (Menu_Activity.getPref("lastToken", context_activity.getApplicationContext()) == null||Menu_Activity.getPref("lastToken", context_activity.getApplicationContext()).equals("")) {
                                // No token has been saved yet, so the current Firebase token is
                                // fetched; if that is missing or the text "null", nothing is sent
                                // and the logout never reaches the server.
                                String token = FirebaseInstanceId.getInstance().getToken();
                                if (token == null || token.equals("null") || token.equals("")) {
                                    Log.d("UnsetToken", "received an invalid token");
                                } else {
                                    // The token is saved before use so that the next logout takes
                                    // the stored value rather than asking Firebase again.
                                    Menu_Activity.putPref("lastToken", token, context_activity.getApplicationContext());
                                    Log.d("UnsetToken", "PRIMO TOKEN O DATI CANCELLATI: " + token);
                                    unsetToken(Menu_Activity.getPref("lastToken", context_activity.getApplicationContext()));
                                }

                            }else{
                                unsetToken(Menu_Activity.getPref("lastToken", context_activity.getApplicationContext()));
                            }

                            // Runs whether or not the server call was started, since the task's
                            // own completion also calls showAccedi on success.
                            if (((Menu_Activity) context_activity).fragment_menu != null) {
                                ((Menu_Activity) context_activity).fragment_menu.showAccedi();
                            }

                        }
                    });
                }

            }
            else{
                LayoutInflater mInflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.drawer_list_item, null);
            }
        }
        if (position != 0) {
            ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
            TextView txtTitle = (TextView) convertView.findViewById(R.id.title);

            imgIcon.setImageResource(navDrawerItems.get(position).getIcon());
            txtTitle.setText(navDrawerItems.get(position).getTitle());
        }
        return convertView;

    }

    /**
     * Starts the server call only when the activity still holds both USER and PASS, which the
     * request needs; otherwise it just shows a failure toast.
     */
    void unsetToken(String token){
        tempToken = token;

        Log.d("tempToken", ""+tempToken);
        if (((Menu_Activity) context_activity).USER != null && ((Menu_Activity) context_activity).PASS != null) {
            try {
                new UnsetToken().execute();

            }catch (Throwable e) {
                // If starting the task throws, the token is dropped so a later attempt does not
                // reuse it.
                tempToken = "";
                Log.d("unsetToken","ERRORE");
                Log.d("ERRORE",""+e);
            }
        } else {
            ((Menu_Activity) context_activity).showAToast("L\'operazione non è andata a buon fine");

        }

    }

    private class UnsetToken extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            // The non-cancelable dialog blocks further input until onPostExecute dismisses it.
            aDialog = ProgressDialog.show(context_activity, "", "Operazione in corso...", true);
            aDialog.setIndeterminate(false);
            aDialog.setCancelable(false);
            aDialog.show();
        }


        @Override
        protected String doInBackground(Void... params) {

            boolean errore = false;

            //recupero la versione dell'app
            String app = "";
            // The version string is computed once and cached in APP_V; with versionName "2.1" it
            // becomes "a_2.1". If the package lookup fails, APP_V is stored as "" and the lookup
            // runs again on the next call.
            if (((Menu_Activity) context_activity).APP_V == null || ((Menu_Activity) context_activity).APP_V.equals("")) {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = null;
                try {
                    info = manager.getPackageInfo(context_activity.getPackageName(), 0);

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();

                }
                if (info != null) {

                    app = "a_" + info.versionName;

                }
                ((Menu_Activity) context_activity).APP_V = app;
            } else {
                app = ((Menu_Activity) context_activity).APP_V;
            }

            String temp = tempToken;

            // An empty or "null" token returns "", which onPostExecute treats as a failure because
            // it is not "success".
            if (temp.equals("")||temp.equals("null")) {
                return "";
            }

            String unsetTokenUrl = Server.HOST + "/smartApp/json/unset_token.php?";
            HttpURLConnection client = null;
            BufferedReader obj = null;
            try {
                // "%20" in the stored username is turned back into spaces before encoding, so
                // "Mario%20Rossi" is sent as "Mario+Rossi" rather than being encoded twice.
                String user = encodeParam(((Menu_Activity) context_activity).USER.replace("%20", " "));
                // Every value travels as a URL-encoded query parameter of a GET request.
                String data = "username=" + user + "&hash=" + encodeParam(((Menu_Activity) context_activity).PASS) + "&token=" + encodeParam(temp) + "&app_v=" + encodeParam(app);
                URL url = new URL(unsetTokenUrl + data);
                // the password hash is left out of the log
                Log.d("UnsetToken url", unsetTokenUrl + "username=" + user + "&token=" + encodeParam(temp) + "&app_v=" + encodeParam(app));
                client = (HttpURLConnection) url
                        .openConnection();
                BufferedInputStream buff = new BufferedInputStream(
                        client.getInputStream());
                obj = new BufferedReader(new InputStreamReader(
                        buff));
                StringBuilder data_fetch = new StringBuilder();
                String line = null;

                // The whole response is joined into one string without line breaks and must parse
                // as a single JSON object; otherwise the catch below returns "error".
                while ((line = obj.readLine()) != null) {
                    data_fetch.append(line);
                }
                JSONObject jsonTeatri = new JSONObject(data_fetch.toString());

                // Success requires a "success" field whose string value, ignoring case, is exactly
                // "1"; a missing field or any other value sets errore.
                if(!jsonTeatri.isNull("success")) {
                    if (jsonTeatri.getString("success").toLowerCase().equals("1")) {
                        Log.d("UnsetToken", "OK");
                        tempToken = "";

                    } else {
                        Log.d("UnsetToken", "KO");
                        tempToken = "";
                        errore = true;
                    }

                } else {
                    Log.d("UnsetToken", "KO");
                    tempToken = "";
                    errore = true;

                }

            } catch (Exception e) {
                Log.d("Qui", "Allarme!");
                e.printStackTrace();
                tempToken = "";
                return "error";
            } finally {
                if (obj != null) {
                    try {
                        obj.close();
                    } catch (IOException ignored) {
                    }
                }
                if (client != null) {
                    client.disconnect();
                }
            }
            if (errore)
                return "error";
            else
                return "success";
        }

        /**
         * UTF-8 form encoding; spaces become '+' and reserved characters become percent escapes.
         */
        private String encodeParam(String value) throws UnsupportedEncodingException {
            return URLEncoder.encode(value, "UTF-8");
        }

        @Override
        protected void onProgressUpdate(Void... unused) {

        }

        @Override
        protected void onPostExecute(String result) {
            if (aDialog != null)
                aDialog.dismiss();
            String r = result;
            tempToken = "";
            // Local logout preferences are cleared only after the server confirms, and an
            // exception from logoutPref turns the whole outcome into a failure.
            if (result != null && result.equals("success")) {
                try {
                    ((Menu_Activity) context_activity).logoutPref();
                } catch (Exception e){
                    e.printStackTrace();
                    r = "error";
                }
            }

            if (r == null || !r.equals("success")) {
                //mostro il messaggio
                ((Menu_Activity) context_activity).showAToast("L\'operazione di logout non è andato a buon fine");

            }
            else {
                // Relies on the header fields captured in getView, which are set because the
                // logout button that started this task belongs to that header.
                logout.setVisibility(View.INVISIBLE);

                //resettare le azioni dei film personali
                if(((Menu_Activity) context_activity).personal_activations!=null){
                    // Each flag keeps its slot and is set to false, so the list keeps its size.
                    for(int i = 0; i< ((Menu_Activity) context_activity).personal_activations.size(); i++){
                        ((Menu_Activity) context_activity).personal_activations.set(i, false);
                    }
                }
                nomecognome.setText("");
                editemail.setText("Accedi");
                ((Menu_Activity) context_activity).showAToast("Logout effettuato con successo");

                // Credentials are nulled only here, after a confirmed logout, so a failed attempt
                // leaves USER and PASS available to retry.
                if (((Menu_Activity) context_activity).USER != null) {
                    ((Menu_Activity) context_activity).USER = null;
                }
                if (((Menu_Activity) context_activity).PASS != null) {
                    ((Menu_Activity) context_activity).PASS = null;
                }
                if (((Menu_Activity) context_activity).NOME != null) {
                    ((Menu_Activity) context_activity).NOME = null;
                }
                if (((Menu_Activity) context_activity).COGNOME != null) {
                    ((Menu_Activity) context_activity).COGNOME = null;
                }
                if (((Menu_Activity) context_activity).CARD != null) {
                    ((Menu_Activity) context_activity).CARD = null;
                }

                ((Menu_Activity) context_activity).displayView(0);

                ((Menu_Activity) context_activity).fragment_menu.showAccedi();
            }
        }
    }



}
