/*
 * Shows one row per push-notification topic, with a title, an optional description and a switch,
 * and sends each switch change to the server as a token registration request. getView binds each
 * row from four parallel lists and attaches a listener. The listener checks login and network,
 * updates the activation list at once and calls sendToServer. sendToServer stores the pending
 * position and wanted state in fields and starts SetToken. SetToken's background step builds and
 * sends the set_token.php request, and its onPostExecute puts the switch and the list back on any
 * failure. The fields tryPosition, tryActivation and tryControl carry the pending change from the
 * listener to the task, and a tryPosition above -1 marks a request in progress.
 */
package it.torvirel.app.adapter;

import it.torvirel.app.Server;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import it.torvirel.app.Menu_Activity;
import it.torvirel.app.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The base adapter counts rows from fb_names, while titles, descriptions and activations are read
 * at the same index, so each of them needs at least as many items.
 */
public class Adapter_Push_Personal extends ArrayAdapter<String> {

    private String TAG = "Adapter_Push_Topics";

    /**
     * Must be a Menu_Activity: the listener and the task cast it to read USER and PASS, check the
     * network and show toasts.
     */
    private final AppCompatActivity context;
    private final ArrayList<String> fb_names;
    private final ArrayList<String> titles;
    private final ArrayList<String> descriptions;
    /**
     * The adapter keeps the caller's list, so the set calls below change that list; a null item is
     * shown as unchecked.
     */
    private final ArrayList<Boolean> activations;

    /**
     * These four are overwritten on every getView call and hold only the row built last; the
     * listener works from its buttonView argument instead.
     */
    private Switch control;
    private TextView title;
    private TextView description;
    private View rowView;

    /**
     * Position of the request in flight, or -1 when none; SetToken reads it to pick the topic key
     * and onPostExecute resets it.
     */
    private int tryPosition = -1;
    /**
     * State asked for by the pending request, sent as 1 or 0 and used to choose which way to
     * revert on failure.
     */
    private boolean tryActivation;
    /**
     * The switch toggled last, which onPostExecute checks or unchecks to undo a failed change.
     */
    private CompoundButton tryControl;

    /**
     * Shown in onPreExecute and dismissed in onPostExecute; it is not cancelable, so the user
     * cannot close it while the request runs.
     */
    private ProgressDialog aDialog;

    public Adapter_Push_Personal(AppCompatActivity context, ArrayList<String> fb_names, ArrayList<String> titles, ArrayList<String> descriptions, ArrayList<Boolean> activations) {
        super(context, R.layout.row_push_setting, fb_names);
        this.context = context;
        this.fb_names = fb_names;
        this.titles = titles;
        this.descriptions = descriptions;
        this.activations = activations;
    }

    /**
     * The task takes no arguments, so the wanted state and position go into fields before it
     * starts, and doInBackground reads them from there.
     */
    private void sendToServer(final boolean check, final int position) {

        Log.d("sendToServer", "check: " + check + " - position: " + position);

        tryActivation = check;
        tryPosition = position;

        try {
            // A new task is built for each change, since an AsyncTask instance can be executed
            // only once.
            new SetToken().execute();
        } catch (Throwable e) {
            tryActivation = false;
            Log.d("getNotificationTypes", "ERRORE");
            Log.d("ERRORE", e + "");
        }
    }

    /**
     * A fresh row is inflated on every call and the recycled view is not used, so no checked state
     * or listener carries over from another position.
     */
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();

        try {
            rowView = inflater.inflate(R.layout.row_push_setting, parent, false);
        } catch (InflateException ignored) {

        }

        control = (Switch) rowView.findViewById(R.id.control);
        control.setTag(position + "");

        title = (TextView) rowView.findViewById(R.id.title);
        title.setTag(position + "");

        description = (TextView) rowView.findViewById(R.id.description);
        description.setTag(position + "");

        Log.d("fb_names.size", "" + fb_names.size());
        Log.d("titles.size", "" + titles.size());
        Log.d("descriptions.size", "" + descriptions.size());
        Log.d("activations.size", "" + activations.size());

        // A row is shown only when both its topic key and its title are non-empty and not the text
        // "null"; otherwise the title, description and switch are all hidden.
        if(fb_names.size() > 0 && !fb_names.get(position).equals("") && !fb_names.get(position).equals("null")
                && titles.size() > 0 && !titles.get(position).equals("") && !titles.get(position).equals("null")) {

            title.setText(titles.get(position));

            // An empty or "null" description removes its view, so the row shows only the title and
            // the switch.
            if(descriptions.size() > 0 && !descriptions.get(position).equals("") && !descriptions.get(position).equals("null")) {
                description.setText(descriptions.get(position));
            } else {
                description.setVisibility(View.GONE);
            }

            if(activations.size() > 0 && activations.get(position) != null) {
                control.setChecked(activations.get(position));
            } else {
                control.setChecked(false);
            }

            // The checked state is set above before this listener is attached, so binding a row
            // does not send a request.
            control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (tryPosition > -1) return; // put back by onPostExecute: nothing to send
                    // Reaching here means no request is pending, because the check above also
                    // drops toggles made while one runs; the switch is saved so onPostExecute can
                    // revert this exact control.
                    tryControl = buttonView;

                    // Login needs USER and PASS to be non-null, non-empty and not the text "null";
                    // the task checks them again, but without the "null" text test.
                    if(((Menu_Activity)context).USER != null && !((Menu_Activity)context).USER.equals("") && !((Menu_Activity)context).USER.equals("null") &&
                            ((Menu_Activity)context).PASS != null && !((Menu_Activity)context).PASS.equals("") && !((Menu_Activity)context).PASS.equals("null")) {

                        if (isChecked) {
                            Log.d(TAG + " set", "SET");
                            // The list changes before the network check and the request, and each
                            // failure path below sets it back, so it follows what the switch
                            // shows.
                            activations.set(position, Boolean.TRUE);

                            // When offline, no request is made: the list and the switch go back to
                            // off and an alert explains the connection problem.
                            if (!((Menu_Activity) context).isNetworkAvailable()) {

                                activations.set(position, Boolean.FALSE);
                                buttonView.setChecked(false);

                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setCancelable(false);
                                alert.setTitle(context.getResources().getString(R.string.messaggio_errore_connessione));
                                alert.setMessage(context.getResources().getString(R.string.messaggio_connessione));
                                // The close button does nothing beyond dismissing the dialog, and
                                // setCancelable(false) makes it the only way to close it.
                                alert.setPositiveButton(context.getResources().getString(R.string.messaggio_chiudi), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });

                                alert.show();

                            } else {
                                try {
                                    sendToServer(true, position);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.d("Error", "n_02");
                                    activations.set(position, Boolean.FALSE);
                                    buttonView.setChecked(false);
                                }
                            }
                        } else {
                            Log.d(TAG + " uns", "UNSET");
                            // Mirrors the branch for turning on: the list goes to false at once,
                            // and if offline both it and the switch go back to on.
                            activations.set(position, Boolean.FALSE);

                            if (!((Menu_Activity) context).isNetworkAvailable()) {

                                activations.set(position, Boolean.TRUE);
                                buttonView.setChecked(true);

                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setCancelable(false);
                                alert.setTitle(context.getResources().getString(R.string.messaggio_errore_connessione));
                                alert.setMessage(context.getResources().getString(R.string.messaggio_connessione));
                                alert.setPositiveButton(context.getResources().getString(R.string.messaggio_chiudi), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });

                                alert.show();

                            } else {
                                try {
                                    sendToServer(false, position);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.d("Error", "n_03");
                                    activations.set(position, Boolean.TRUE);
                                    buttonView.setChecked(true);
                                }
                            }
                        }
                    } else {
                        // Without login, the switch is forced off even when the user was turning
                        // it off, and nothing is sent.
                        activations.set(position, Boolean.FALSE);
                        buttonView.setChecked(false);

                        if (context != null) {
                            ((Menu_Activity) context).showAToast("E' necessario effettuare il login");
                        }
                    }
                }
            });

        } else {
            Log.d(TAG, "corrupted_data");
            title.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            control.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Sends one set_token.php request for the pending position; onPreExecute and onPostExecute run
     * on the main thread and doInBackground runs off it.
     */
    private class SetToken extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            aDialog = ProgressDialog.show(context, "", "Salvataggio in corso...", true);
            aDialog.setIndeterminate(false);
            aDialog.setCancelable(false);
            aDialog.show();
        }

        protected String doInBackground(Void... params) {

            // The version name is sent as app_v with an "a_" prefix; if the package lookup fails,
            // app_v is sent empty.
            PackageManager manager = context.getPackageManager();
            PackageInfo version = null;

            try {
                version = manager.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Log.d("Error", "n_00");
            }

            String version_s = "";
            if(version != null) {
                version_s = "a_" + version.versionName;
            }

            // Missing credentials give "error_1", which onPostExecute reports as a login problem;
            // every other failure below falls through to "error".
            if(((Menu_Activity)context).USER != null && !((Menu_Activity)context).USER.equals("") &&
                    ((Menu_Activity)context).PASS != null && !((Menu_Activity)context).PASS.equals("")) {

                String oldToken = "";

                // The previously stored Firebase token, read from the "lastToken" preference,
                // stays empty when none is saved.
                if(Menu_Activity.getPref("lastToken", context.getApplicationContext()) != null) {
                    oldToken = Menu_Activity.getPref("lastToken", context.getApplicationContext());
                    Log.d("setToken", "oldToken presente");
                }
                // getToken can return null before Firebase has issued a token; then no request is
                // made and the result is "error".
                String token = FirebaseInstanceId.getInstance().getToken();

                if(token != null && !token.equals("") && !token.equals("null")) {

                    // Guards the read from fb_names: a tryPosition of -1 or one past the end of
                    // the list gives "error".
                    if(fb_names != null && fb_names.size() > tryPosition && tryPosition > -1) {

                        boolean setter = tryActivation;

                        try {

                            String finalSetter;
                            URL url;

                            if(setter) {
                                finalSetter = "1";
                            } else {
                                finalSetter = "0";
                            }

                            // old_token is added only when a stored token exists and differs from
                            // the current one: with stored token A and current token B the query
                            // carries token=B and old_token=A.
                            if(oldToken == null || oldToken.equals("") || oldToken.equals("null") || oldToken.equals(token)) {
                                // The topic key from fb_names is the parameter name itself,
                                // followed by 1 to enable or 0 to disable, so turning on topic
                                // news adds news=1 before app_v.
                                url = new URL(Server.HOST + "/smartApp/json/set_token.php?" +
                                        "username=" + URLEncoder.encode(((Menu_Activity) context).USER, "UTF-8") + "&" +
                                        "hash=" + URLEncoder.encode(((Menu_Activity) context).PASS, "UTF-8") + "&" +
                                        "token=" + URLEncoder.encode(token, "UTF-8") + "&" +
                                        fb_names.get(tryPosition) + "=" + finalSetter + "&" +
                                        "app_v=" + version_s
                                );
                            } else {
                                url = new URL(Server.HOST + "/smartApp/json/set_token.php?" +
                                        "username=" + URLEncoder.encode(((Menu_Activity) context).USER, "UTF-8") + "&" +
                                        "hash=" + URLEncoder.encode(((Menu_Activity) context).PASS, "UTF-8") + "&" +
                                        "token=" + URLEncoder.encode(token, "UTF-8") + "&" +
                                        "old_token=" + URLEncoder.encode(oldToken, "UTF-8") + "&" +
                                        fb_names.get(tryPosition) + "=" + finalSetter + "&" +
                                        "app_v=" + version_s
                                );
                            }

                            // The logged URL leaves out the username, hash and tokens, and shows
                            // the state as true or false rather than 1 or 0.
                            Log.d("SetToken url", Server.HOST + "/smartApp/json/set_token.php?" +
                                    fb_names.get(tryPosition) + "=" + tryActivation + "&" +
                                    "app_v=" + version_s);

                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                            StringBuilder total = new StringBuilder();
                            try {
                                // The whole body is read into one string, with lines joined
                                // without separators, and the finally blocks close the reader and
                                // disconnect even when reading fails.
                                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                                try {
                                    String line;
                                    while ((line = r.readLine()) != null) {
                                        total.append(line);
                                    }
                                } finally {
                                    r.close();
                                }
                            } finally {
                                urlConnection.disconnect();
                            }
                            // Success needs a "response" object whose "success" value equals the
                            // string "1"; any other shape, including a numeric 1, a parse error or
                            // a network error, ends in "error".
                            JSONObject setTokenRes = new JSONObject(total.toString());

                            if (!setTokenRes.isNull("response")) {

                                JSONObject response = setTokenRes.getJSONObject("response");
                                if (response != null) {
                                    if (!response.isNull("success") && response.get("success").equals("1")) {
                                        return "success";
                                    }
                                }
                            } else {
                                Log.d("SetToken", "KO");
                            }
                        } catch (Exception e) {
                            Log.d("Qui", "Allarme!");
                            e.printStackTrace();
                            Log.d("Error", "n_01");
                        }
                    }
                }

                return "error";
            } else {
                return "error_1";
            }
        }

        //Serve per aggiornare l'interfaccia grafica
        protected void onProgressUpdate(Void... progress) {

        }

        /**
         * Dismisses the dialog, undoes the change on "error_1" or "error", and then clears the
         * pending state; on "success" the switch and the list keep the new state.
         */
        @Override
        protected void onPostExecute(String result) {
            Log.d("SetToken", "onPostExecute: " + result);

            if(aDialog != null) {
                aDialog.dismiss();
            }

            // Both error results revert in the same way and differ only in the toast: a switch
            // being turned on goes back to off, and one being turned off goes back to on.
            if(result != null && result.equals("error_1")) {
                if(tryActivation) {
                    if (context != null) {
                        ((Menu_Activity) context).showAToast("E' necessario effettuare il login");
                    }

                    activations.set(tryPosition, Boolean.FALSE);
                    tryControl.setChecked(false);

                } else {
                    activations.set(tryPosition, Boolean.TRUE);
                    tryControl.setChecked(true);

                    if (context != null) {
                        ((Menu_Activity) context).showAToast("E' necessario effettuare il login");
                    }
                }
            } else if(result != null && result.equals("error")) {
                if(tryActivation) {
                    if (context != null) {
                        ((Menu_Activity) context).showAToast("L'operazione non \u00e8 andata a buon fine");
                    }

                    activations.set(tryPosition, Boolean.FALSE);
                    tryControl.setChecked(false);

                } else {
                    if (context != null) {
                        ((Menu_Activity) context).showAToast("L'operazione non \u00e8 andata a buon fine");
                    }

                    activations.set(tryPosition, Boolean.TRUE);
                    tryControl.setChecked(true);
                }
            }

            // Cleared only after the reverts above, so the listener calls they trigger still see a
            // pending request and send nothing; -1 then lets the next toggle through.
            tryActivation = false;
            tryPosition = -1;
        }
    }

}
