/*
 * Shows a contacts screen built from a JSON download. onCreate checks connectivity: when offline
 * it shows a dialog with retry or back, and when online it starts DownCont. DownCont shows a
 * progress dialog, then parses the "centers" list on a worker thread into the activity's string
 * fields and lists. On the UI thread it hides the dialog and calls add_contatti, which builds one
 * card per non-empty section. Tapping a phone, WhatsApp or email row opens a confirmation dialog
 * that leads to a direct call, a device contact insert followed by a WhatsApp chat, or an email
 * chooser. On API 23+ the call and contact paths first go through wrapper methods that request
 * runtime permissions; onRequestPermissionsResult handles the call denial and can open the app
 * settings page.
 */
package it.torvirel.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Contatti extends AppCompatActivity {

    /**
     * container is only used as the anchor view for the Snackbar in showAToast; contenitore is the
     * parent that add_contatti appends every section card to, in the order the cards are built.
     */
    LinearLayout container, contenitore;
    /**
     * Section cards created by add_contatti. l_tel also receives one horizontal row per WhatsApp
     * number, below the plain phone rows, and l_whatsapp is reassigned for each such row.
     */
    LinearLayout l_indirizzo, l_tel, l_whatsapp, l_apertura, l_email;
    /**
     * Created in DownCont.onPreExecute and dismissed in onPostExecute; onDestroy also dismisses it
     * so a download that outlives the activity does not leave the dialog attached to a destroyed
     * window.
     */
    ProgressDialog aDialog;
    /**
     * Written by doInBackground on the worker thread and read by add_contatti and the WhatsApp
     * flow. Each center in the response overwrites them, so the last center's values remain.
     * Missing or null-like values become "", and a failed download sets name, address, zip and
     * city to "N.D.".
     */
    String S_nome, S_indirizzo, S_zipcode, S_citta, S_orari, S_slogan;
    /**
     * Recreated empty at the start of every doInBackground and then appended across all centers,
     * so they hold the numbers, addresses and opening entries of every center together. Null until
     * the first download starts.
     */
    ArrayList<String> Tel, Whatsapp, Apertura, Email;
    /**
     * Kept between calls so that, below Lollipop, showAToast updates the text of one Toast instead
     * of stacking a new one for each message.
     */
    Toast toast;
    /**
     * Receives a URL built from Server.HOST in onCreate; loading the image is left to
     * SmartImageView.
     */
    SmartImageView logo_contatti;

    // Request Permissions
    int TELEPHONY_PERMISSIONS_REQUEST = 103;
    /**
     * Passed to requestPermissions by getCallWrapper (103) and getWhatsappWrapper (105).
     * onRequestPermissionsResult switches on the literal values 103 and 104, so a 105 result
     * reaches its default branch.
     */
    int CONTACTS_PERMISSIONS_REQUEST = 105;

    /**
     * Only logs when the user comes back from the settings page opened by goToSettings with code
     * 168; every result, including that one, is then passed on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==168) {
            Log.d("onActivityResult","REQUEST_APP_SETTINGS");
            Log.d("MENU_ACTIVITY 1","displayview(1000)");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On API 23+, appends the permission to permissionsList when it is not yet granted. It returns
     * false only when the permission is missing and the system says no rationale is needed, which
     * is the case on a first request or after "don't ask again". When the permission is granted,
     * or below API 23, the list is untouched and the method returns true, so callers decide
     * whether to request by the list size, not by this return value.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
                // Check for Rationale Option
                if (!shouldShowRequestPermissionRationale(permission))
                    return false;
            }
        }
        return true;
    }

    /**
     * Handles the answer to a runtime permission request. Each case builds a name-to-result map,
     * finds out whether the needed permissions ended up granted and, if not, explains the need and
     * offers a shortcut to the app settings. Nothing here retries the action that triggered the
     * request.
     */
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Base text of the denial dialog; each case appends the human-readable names of the
        // missing permission group.
        String message = "Per continuare è necessario garantire all'app l'autorizzazione per ";
        switch (requestCode) {
            // CALL_PHONE request from getCallWrapper. The map is seeded with GRANTED, so a
            // permission that is absent from the result arrays, for example when the request was
            // interrupted and both arrays are empty, counts as granted and no dialog appears; only
            // an explicit denial reaches the dialog.
            case 103: {
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initial
                perms.put(Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for CALL_PHONE
                if (perms.get(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // Permission Denied
                    List<String> permissionsRequired = new ArrayList<String>();
                    // Only permissionsRequired feeds the message; with the single entry "Chiamate"
                    // the dialog text becomes the base sentence followed by "Chiamate".
                    List<String> permissionsName = new ArrayList<String>();
                    String permName = "Chiamate";
                    permissionsRequired.add(permName);
                    if (permissionsRequired.size() > 0) {
                        message += permissionsRequired.get(0);
                        for (int i = 1; i < permissionsRequired.size(); i++)
                            message = message + ", " + permissionsRequired.get(i);
                        // IMPOSTAZIONI opens this app's details page through goToSettings so the
                        // user can grant the permission by hand; CHIUDI only closes the dialog,
                        // and the call is not placed either way.
                        new AlertDialog.Builder(this)
                                .setTitle("Permessi App")
                                .setMessage(message)
                                .setPositiveButton("IMPOSTAZIONI", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goToSettings();
                                    }
                                })
                                .setNegativeButton("CHIUDI", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();

                    } else {
                        Toast.makeText(this, "Alcuni permessi risultano negati", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
            break;
            // Storage result: both WRITE_ and READ_EXTERNAL_STORAGE must be granted. As in case
            // 103, a permission missing from the results is treated as granted, and a denial shows
            // the same settings dialog with "Archiviazione" appended.
            case 104: {
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initial
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for WRITE_EXTERNAL_STORAGE and READ_EXTERNAL_STORAGE
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Permission Denied
                    List<String> permissionsRequired = new ArrayList<String>();
                    List<String> permissionsName = new ArrayList<String>();
                    // The message ends with "Archiviazione" because this is the only name added to
                    // the list.
                    String permName = "Archiviazione";
                    permissionsRequired.add(permName);
                    if (permissionsRequired.size() > 0) {
                        message += permissionsRequired.get(0);
                        for (int i = 1; i < permissionsRequired.size(); i++)
                            message = message + ", " + permissionsRequired.get(i);
                        new AlertDialog.Builder(this)
                                .setTitle("Permessi App")
                                .setMessage(message)
                                .setPositiveButton("IMPOSTAZIONI", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goToSettings();
                                    }
                                })
                                .setNegativeButton("CHIUDI", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();

                    } else {
                        Toast.makeText(this, "Alcuni permessi risultano negati", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
            break;
            // Any other request code, including 105 from getWhatsappWrapper, is left to the
            // superclass, so no dialog appears for a contacts denial.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Inflates the layout, starts the logo load, then picks between the offline dialog and the
     * download; add_contatti only runs later, from DownCont.onPostExecute.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contatti);
        container = (LinearLayout) findViewById(R.id.container);
        contenitore = (LinearLayout) findViewById(R.id.lay_contatti);
        logo_contatti = (SmartImageView) findViewById(R.id.img_logo);
        // The logo request is issued before the connectivity check, so it is attempted even when
        // the rest of the screen will not load.
        logo_contatti.setImageUrl(Server.HOST + "/smartApp/img/logo_contatti.png");

        // When there is no active connection, no download is attempted. The dialog cannot be
        // dismissed by tapping outside it: retry restarts from Menu_Activity and closes this
        // screen, and back just closes it.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setTitle(getResources()
                    .getString(R.string.messaggio_errore_connessione));
            alert.setMessage(getResources()
                    .getString(R.string.messaggio_connessione));
            alert.setPositiveButton(
                    getResources().getString(R.string.messaggio_ritenta),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent homepage = new Intent(Contatti.this,
                                    Menu_Activity.class);
                            startActivity(homepage);
                            finish();
                        }
                    });
            alert.setNegativeButton(
                    getResources().getString(R.string.messaggio_indietro),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            alert.show();
        } else {
            // Anything thrown while creating or starting the task is only logged; the screen then
            // stays with just the logo and no section cards.
            try {
                Log.d("TEST 1", "OK");
                new DownCont().execute();
            } catch (Throwable t) {
                Log.d("TEST 1", "ERRORE");
                Log.d("ERRORE:", "" + t);
            }
        }
    }

    /**
     * Dismissing before super.onDestroy prevents the window leak that occurs when a dialog is
     * still showing as its activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (aDialog != null && aDialog.isShowing())
            aDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Downloads the contact data in three steps: onPreExecute shows the progress dialog on the UI
     * thread, doInBackground fetches and parses into the activity fields, and onPostExecute hides
     * the dialog and builds the cards. It holds an implicit reference to the enclosing activity.
     */
    public class DownCont extends AsyncTask<Void, Void, Vector<String>> {

        @Override
        protected void onPreExecute() {
            // ProgressDialog.show already displays the dialog; the later setters make it
            // non-cancelable, so the user cannot dismiss it by tapping outside or pressing back
            // while the download runs.
            if (Contatti.this != null)
                Contatti.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        aDialog = ProgressDialog
                                .show(Contatti.this,
                                        "",
                                        getResources().getString(
                                                R.string.messaggio_login_loading),
                                        true);
                        aDialog.setIndeterminate(false);
                        aDialog.setCancelable(false);
                        aDialog.show();
                    }
                });
        }


        /**
         * Runs off the UI thread. It reads the whole HTTP response into one string, parses it as
         * JSON and fills the S_ fields and the four lists. Any exception in reading or parsing
         * ends the loop and goes to the catch block, which keeps entries already added and marks
         * the address fields "N.D.".
         */
        @Override
        protected Vector<String> doInBackground(Void... arg0) {
            Vector<String> json_vec = new Vector<String>();
            // The lists are rebuilt before any I/O, so they are non-null even if the request fails
            // at once, which lets add_contatti read their sizes safely.
            Tel = new ArrayList<String>();
            Whatsapp = new ArrayList<String>();
            Email = new ArrayList<String>();
            Apertura = new ArrayList<String>();
            try {

                URL url = new URL(Server.HOST + "/smartApp/json/get_dcg_info.php");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                StringBuilder result = new StringBuilder();
                // The inner finally disconnects whether or not reading succeeds, while any
                // IOException still propagates to the outer catch. Lines are appended without
                // separators, so line breaks in the response body are dropped before parsing.
                try {
                    BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();
                } finally {
                    urlConnection.disconnect();
                }
                // Expects an object with a "centers" key. getString followed by new JSONArray
                // accepts either a real JSON array or a string that contains array JSON, because
                // getString returns the array's text form in the first case.
                JSONObject json_prods = new JSONObject(result.toString());
                JSONArray array = new JSONArray(json_prods.getString("centers"));
                // Scalar fields are overwritten on every iteration, while list entries accumulate.
                // For example, with two centers the name shown is the second one, but phones from
                // both appear.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);

                    // isNull is checked first so getString, which throws on a missing key, is
                    // never reached for an absent field. A value equal to "null" in any letter
                    // case, for example "NULL", is stored as "".
                    if (obj.isNull("name") || obj.getString("name") == null || obj.getString("name").equals("") || obj.getString("name").toLowerCase().equals("null"))
                        S_nome = "";
                    else
                        S_nome = obj.getString("name");

                    if (obj.isNull("slogan") || obj.getString("slogan") == null || obj.getString("slogan").equals("") || obj.getString("slogan").toLowerCase().equals("null"))
                        S_slogan = "";
                    else
                        S_slogan = obj.getString("slogan");

                    // Same rule as name and slogan. Address, zip and city all need to be non-empty
                    // later for add_contatti to show the address card.
                    if (obj.isNull("address") || obj.getString("address") == null || obj.getString("address").equals("") || obj.getString("address").toLowerCase().equals("null"))
                        S_indirizzo = "";
                    else
                        S_indirizzo = obj.getString("address");

                    if (obj.isNull("zipCode") || obj.getString("zipCode") == null || obj.getString("zipCode").equals("") || obj.getString("zipCode").toLowerCase().equals("null"))
                        S_zipcode = "";
                    else
                        S_zipcode = obj.getString("zipCode");

                    if (obj.isNull("city") || obj.getString("city") == null || obj.getString("city").equals("") || obj.getString("city").toLowerCase().equals(""))
                        S_citta = "";
                    else
                        S_citta = obj.getString("city");

                    // An absent, JSON-null or empty "phones" value leaves Tel unchanged. Otherwise
                    // the string is parsed as a JSON array and each element is appended as text,
                    // so ["061234","800111"] adds two entries.
                    if (obj.isNull("phones") ||  obj.getString("phones")==null || obj.getString("phones").equals("")) {

                    } else {
                        String tel = obj.getString("phones");
                        JSONArray array_tel = new JSONArray(tel);
                        for (int k = 0; k < array_tel.length(); k++)
                            Tel.add(array_tel.getString(k));
                    }

                    // Same parsing as phones, feeding the Whatsapp list that drives both the
                    // WhatsApp rows and the "+39" contact entries.
                    if (obj.isNull("whatsapp") ||  obj.getString("whatsapp")==null || obj.getString("whatsapp").equals("")) {

                    } else {
                        String tel = obj.getString("whatsapp");
                        JSONArray array_whatsapp = new JSONArray(tel);
                        for (int k = 0; k < array_whatsapp.length(); k++)
                            Whatsapp.add(array_whatsapp.getString(k));
                    }

                    // Same parsing as phones; each element becomes one tappable row in the email
                    // card and one work email in the inserted contact.
                    if (obj.isNull("emails") ||  obj.getString("emails")==null || obj.getString("emails").equals("")) {

                    } else {
                        String email = obj.getString("emails");
                        JSONArray array_email = new JSONArray(email);
                        for (int k = 0; k < array_email.length(); k++)
                            Email.add(array_email.getString(k));
                    }

                    // Turns list markup into "- " bullets and <br> breaks before rendering. The
                    // replace order matters: "\n\t<li>" and "\n<li>" must be matched before lone
                    // "\t" and "\n" become <br>, or those patterns would never be found. For
                    // example, "<ul><li>Mon 9-18\n<li>Tue 9-18" becomes "- Mon 9-18<br>- Tue
                    // 9-18", which renders as two lines. The literal "%u2019" is replaced by an
                    // apostrophe.
                    if (obj.isNull("orari") || obj.getString("orari") == null || obj.getString("orari").equals("") || obj.getString("orari").toLowerCase().equals(""))
                        S_orari = "";
                    else {

                        String orari = obj.getString("orari")
                                .replace("\n\t<li>","<br>- ")
                                .replace("<ul><li>","- ")
                                .replace("<ol><li>","- ")
                                .replace("\n<li>", "<br>- ")
                                .replace("\t", "<br>")
                                .replace("\n", "<br>")
                                .replace("%u2019", "'");
                        // Html.fromHtml(String) is deprecated from API 24 on, so the mode flag is
                        // passed there. Both branches return the rendered text with tags removed
                        // and <br> turned into newlines, and that text later becomes the contact
                        // note.
                        String corOr = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(orari, Html.FROM_HTML_MODE_LEGACY).toString() : Html.fromHtml(orari).toString();
                        S_orari = corOr;
                    }

                    // Entries are appended like phones. They are shown as plain, non-clickable
                    // rows and are also looked up as phone numbers by openWhatsApp.
                    if (obj.isNull("apertura") ||  obj.getString("apertura")==null || obj.getString("apertura").equals("")) {

                    } else {
                        String apertura = obj.getString("apertura");
                        JSONArray array_apertura = new JSONArray(apertura);
                        for (int k = 0; k < array_apertura.length(); k++)
                            Apertura.add(array_apertura.getString(k));
                    }
                }

            } catch (final Exception e) {
                Log.d("Qui", "Allarme!");
                e.printStackTrace();
                Contatti.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Log.d("ERRORE LOGIN", "Il Download dei Contatti non è andato a buon fine [1]");
                        if (Contatti.this != null)
                            showAToast("Il Download dei Contatti non è andato a buon fine");
                        S_nome = "N.D.";
                        S_indirizzo = "N.D.";
                        S_zipcode = "N.D.";
                        S_citta = "N.D.";
                    }
                });
            }
            return json_vec;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        /**
         * Runs on the UI thread once doInBackground has returned, so the fields and lists are
         * complete by the time add_contatti reads them.
         */
        @Override
        protected void onPostExecute(Vector<String> result) {
            if (aDialog != null)
                aDialog.dismiss();
            add_contatti();
        }
    }

    /**
     * Appends up to four cards to contenitore in a fixed order: address, phone (with WhatsApp
     * rows), opening entries and email. Each card is built only when its data is present. Nothing
     * is removed first, so calling it a second time would add a duplicate set of cards.
     */
    public void add_contatti() {

        // All three values must be non-null and non-empty, yet only the address and city are
        // displayed; the zip code only gates the card and is used later in the WhatsApp contact
        // address.
        if (S_indirizzo != null && !S_indirizzo.equals("") && S_zipcode != null && !S_zipcode.equals("") && S_citta != null && !S_citta.equals("")) {

            // Indirizzo
            l_indirizzo = new LinearLayout(this);
            l_indirizzo.setBackgroundColor(getResources().getColor(R.color.light_text_color));
            l_indirizzo.setOrientation(LinearLayout.VERTICAL);

            final LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Converts dp to pixels with truncation. At density 2.0 the padding is 20 px and the
            // bottom margin 4 px; at 0.75 they become 7 px and 1 px.
            float dpi = getResources().getDisplayMetrics().density;
            int valori_padding = (int) (10 * dpi);
            int valori_margin_b = (int) (2 * dpi);

            param1.setMargins(valori_padding, 0, valori_padding, valori_margin_b);
            l_indirizzo.setPadding(0, valori_padding, 0, valori_padding);
            contenitore.addView(l_indirizzo, param1);

            final TextView label_testo1 = new TextView(this);
            label_testo1.setText("Indirizzo:");
            label_testo1.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            label_testo1.setTextColor(getResources().getColor(R.color.standard_text_color));
            label_testo1.setTypeface(Typeface.DEFAULT_BOLD);
            label_testo1.setGravity(Gravity.CENTER_HORIZONTAL);
            l_indirizzo.addView(label_testo1);

            final TextView label_testo2 = new TextView(this);
            label_testo2.setText(S_indirizzo + " - " + S_citta);
            label_testo2.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            label_testo2.setTextColor(getResources().getColor(R.color.blue_text_color));
            label_testo2.setGravity(Gravity.CENTER_HORIZONTAL);
            l_indirizzo.addView(label_testo2);
        }

        // Tel
        if (Tel != null && (Tel.size() > 0 || (Whatsapp != null && Whatsapp.size() > 0))) {
            l_tel = new LinearLayout(this);
            l_tel.setBackgroundColor(getResources().getColor(R.color.light_text_color));
            l_tel.setOrientation(LinearLayout.VERTICAL);

            final LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            float dpi = getResources().getDisplayMetrics().density;
            int valori_padding = (int) (10 * dpi);
            int valori_margin_b = (int) (2 * dpi);

            param2.setMargins(valori_padding, 0, valori_padding, valori_margin_b);
            l_tel.setPadding(0, valori_padding, 0, valori_padding);
            contenitore.addView(l_tel, param2);

            final TextView label_testo1_a = new TextView(this);
            label_testo1_a.setText("Telefono:");
            label_testo1_a.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            label_testo1_a.setTextColor(getResources().getColor(R.color.standard_text_color));
            label_testo1_a.setTypeface(Typeface.DEFAULT_BOLD);
            label_testo1_a.setGravity(Gravity.CENTER_HORIZONTAL);
            l_tel.addView(label_testo1_a);

            // One centered, tappable row per phone number, in the order the server listed them.
            for (int i = 0; i < Tel.size(); i++) {
                final TextView label_testo2_a = new TextView(this);
                label_testo2_a.setText(Tel.get(i));
                label_testo2_a.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                label_testo2_a.setTextColor(getResources().getColor(R.color.blue_text_color));
                label_testo2_a.setGravity(Gravity.CENTER_HORIZONTAL);
                l_tel.addView(label_testo2_a);

                // The confirmation dialog reads the number back from the row's text. "Chiama"
                // checks for a non-empty number, then for telephony hardware. On API 23+ the call
                // goes through getCallWrapper for the CALL_PHONE permission; older versions call
                // doCall directly. Any exception from those calls is shown as a "no calling
                // feature" message.
                label_testo2_a.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(Contatti.this)
                                .setCancelable(true)
                                .setTitle("Conferma Chiamata:")
                                .setMessage("Sei sicuro di voler effettuare la telefonata verso il numero: "+label_testo2_a.getText()+"?")
                                .setNegativeButton(getResources().getString(R.string.messaggio_annulla),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                .setPositiveButton("Chiama",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                PackageManager pm = getPackageManager();
                                                if (label_testo2_a.getText()!=null && !label_testo2_a.getText().equals("")) {
                                                    if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
                                                        try {
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                                Log.d("Chiamata conv", "FEATURE_TELEPHONY ok");
                                                                getCallWrapper(""+label_testo2_a.getText());
                                                            } else {
                                                                Log.d("Chiamata conv", "FEATURE_TELEPHONY ok");
                                                                doCall(""+label_testo2_a.getText());
                                                            }
                                                        } catch (Exception e) {
                                                                Log.d("Chiamata conv", "FEATURE_TELEPHONY ko");
                                                                    if (Contatti.this != null)
                                                                        showAToast("Questo dispositivo non dispone della funzionalità di chiamata");
                                                        }
                                                    else {
                                                        // Reached when the device reports no telephony
                                                        // feature, so no call intent is ever started.
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(Contatti.this);
                                                        builder.setCancelable(false);
                                                        builder.setTitle("Errore:");
                                                        builder.setMessage("Impossibile effettuare la chiamata");
                                                        builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {

                                                            }
                                                        });
                                                        builder.show();
                                                    }
                                                } else {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(Contatti.this);
                                                    builder.setCancelable(false);
                                                    builder.setTitle("Errore:");
                                                    builder.setMessage("Il numero di telefono non è valido");
                                                    builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {

                                                        }
                                                    });
                                                    builder.show();
                                                }
                                            }
                                        }).show();
                        }
                });
            }

            // Whatsapp
            for (int u = 0; u < Whatsapp.size(); u++) {
                l_whatsapp = new LinearLayout(this);
                l_whatsapp.setOrientation(LinearLayout.HORIZONTAL);
                l_whatsapp.setGravity(Gravity.CENTER);

                final LinearLayout.LayoutParams param_row_whatsapp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                l_whatsapp.setLayoutParams(param_row_whatsapp);

                ImageView img_whatsapp = new ImageView(this);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    img_whatsapp.setImageDrawable(getResources().getDrawable(R.drawable.whatsapp, getApplicationContext().getTheme()));
                else {
                    img_whatsapp.setImageDrawable(getResources().getDrawable(R.drawable.whatsapp));
                }

                // Icon size in pixels chosen by density bucket. For example, an XHIGH screen (320
                // dpi) gets 65x65, while any density not listed, such as 420 dpi, falls to the
                // 50x50 default.
                final int resizeX;
                final int resizeY;
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                Log.d("density", "" + metrics.densityDpi);
                switch (metrics.densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        Log.d("DENSITY", "LOW");
                        resizeX = 15;
                        resizeY = 15;
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        Log.d("DENSITY", "MEDIUM");
                        resizeX = 30;
                        resizeY = 30;
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        Log.d("DENSITY", "HIGH");
                        resizeX = 40;
                        resizeY = 40;
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        Log.d("DENSITY", "XHIGH");
                        resizeX = 65;
                        resizeY = 65;
                        break;
                    case DisplayMetrics.DENSITY_XXHIGH:
                        Log.d("DENSITY", "XXHIGH");
                        resizeX = 75;
                        resizeY = 75;
                        break;
                    case DisplayMetrics.DENSITY_XXXHIGH:
                        Log.d("DENSITY", "XXXHIGH");
                        resizeX = 100;
                        resizeY = 100;
                        break;


                    default:
                        Log.d("DENSITY", "default");
                        resizeX = 50;
                        resizeY = 50;
                        break;
                }

                // The 50x50 size here is replaced straight away by resizeX and resizeY; only the
                // side margins of valori_margin_b pixels survive from these params. FIT_XY
                // stretches the drawable to that square.
                final LinearLayout.LayoutParams param_img_lp = new LinearLayout.LayoutParams(50, 50);
                param_img_lp.setMargins(valori_margin_b, 0, valori_margin_b, 0);

                img_whatsapp.setLayoutParams(param_img_lp);
                img_whatsapp.getLayoutParams().height = resizeY;
                img_whatsapp.getLayoutParams().width = resizeX;
                img_whatsapp.setScaleType(ImageView.ScaleType.FIT_XY);
                img_whatsapp.requestLayout();

                l_whatsapp.addView(img_whatsapp);

                final TextView label_testo2_g = new TextView(this);
                label_testo2_g.setText(Whatsapp.get(u));
                label_testo2_g.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                label_testo2_g.setTextColor(getResources().getColor(R.color.blue_text_color));
                l_whatsapp.addView(label_testo2_g);

                l_tel.addView(l_whatsapp, param2);

                // "Continua" builds a single postal string "address, zip, city", for example "Main
                // St 1, 12345, Springfield", even when those fields are empty. On API 23+ it goes
                // through getWhatsappWrapper for the contacts permissions; older versions call
                // doWhatsapp directly. The shared lists and S_orari become the contact's numbers,
                // emails and note.
                label_testo2_g.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(Contatti.this)
                                .setCancelable(true)
                                .setTitle("Apertura Whatsapp:")
                                .setMessage("Vuoi contattarci tramite l'applicazione Whatsapp?")
                                .setNegativeButton(getResources().getString(R.string.messaggio_annulla),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                .setPositiveButton("Continua",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (label_testo2_g.getText()!=null && !label_testo2_g.getText().equals("")) {
                                                    ArrayList<String> indirizzi = new ArrayList<String>();
                                                    indirizzi.add(S_indirizzo + ", " + S_zipcode + ", " + S_citta);
                                                    try {
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                                            Log.d("Whatsapp", "FEATURE_READ_CONTACTS ok");
                                                            getWhatsappWrapper(label_testo2_g.getText().toString(), Tel, Email, Whatsapp, Apertura, indirizzi, S_orari);
                                                        } else {
                                                            Log.d("Whatsapp", "FEATURE_READ_CONTACTS ok");
                                                            doWhatsapp(label_testo2_g.getText().toString(), Tel, Email, Whatsapp, Apertura, indirizzi, S_orari);
                                                        }
                                                    } catch (Exception e) {
                                                        Log.d("Chiamata conv", "FEATURE_TELEPHONY ko");
                                                        if (Contatti.this != null)
                                                            showAToast("Questo dispositivo non dispone della funzionalità di chiamata");
                                                    }
                                                } else {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(Contatti.this);
                                                    builder.setCancelable(false);
                                                    builder.setTitle("Errore:");
                                                    builder.setMessage("Il numero di telefono non è valido");
                                                    builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {

                                                        }
                                                    });
                                                    builder.show();
                                                }
                                            }
                                        }).show();
                    }
                });
            }
        }

        // Apertura
        if (Apertura != null && Apertura.size() > 0) {
            l_apertura = new LinearLayout(this);
            l_apertura.setBackgroundColor(getResources().getColor(R.color.light_text_color));
            l_apertura.setOrientation(LinearLayout.VERTICAL);

            final LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            float dpi = getResources().getDisplayMetrics().density;
            int valori_padding = (int) (10 * dpi);
            int valori_margin_b = (int) (2 * dpi);

            param3.setMargins(valori_padding, 0, valori_padding, valori_margin_b);
            l_apertura.setPadding(0, valori_padding, 0, valori_padding);
            contenitore.addView(l_apertura, param3);

            final TextView label_testo1_r = new TextView(this);
            label_testo1_r.setText("Apertura:");
            label_testo1_r.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            label_testo1_r.setTextColor(getResources().getColor(R.color.standard_text_color));
            label_testo1_r.setTypeface(Typeface.DEFAULT_BOLD);
            label_testo1_r.setGravity(Gravity.CENTER_HORIZONTAL);
            l_apertura.addView(label_testo1_r);

            for (int p = 0; p < Apertura.size(); p++) {
                final TextView label_testo2_r = new TextView(this);
                label_testo2_r.setText(Apertura.get(p));
                label_testo2_r.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                label_testo2_r.setTextColor(getResources().getColor(R.color.blue_text_color));
                label_testo2_r.setGravity(Gravity.CENTER_HORIZONTAL);
                l_apertura.addView(label_testo2_r);
            }
        }

        // Email
        if (Email != null && Email.size() > 0) {
            l_email = new LinearLayout(this);
            l_email.setBackgroundColor(getResources().getColor(R.color.light_text_color));
            l_email.setOrientation(LinearLayout.VERTICAL);

            final LinearLayout.LayoutParams paramE = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            float dpi = getResources().getDisplayMetrics().density;
            int valori_padding = (int) (10 * dpi);
            int valori_margin_b = (int) (2 * dpi);

            paramE.setMargins(valori_padding, 0, valori_padding, valori_margin_b);
            l_email.setPadding(0, valori_padding, 0, valori_padding);
            contenitore.addView(l_email, paramE);

            final TextView label_testo1_e = new TextView(this);
            label_testo1_e.setText("Email:");
            label_testo1_e.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            label_testo1_e.setTextColor(getResources().getColor(R.color.standard_text_color));
            label_testo1_e.setTypeface(Typeface.DEFAULT_BOLD);
            label_testo1_e.setGravity(Gravity.CENTER_HORIZONTAL);
            l_email.addView(label_testo1_e);

            for (int i = 0; i < Email.size(); i++) {
                final TextView label_testo2_e = new TextView(this);
                label_testo2_e.setText(Email.get(i));
                label_testo2_e.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                label_testo2_e.setTextColor(getResources().getColor(R.color.blue_text_color));
                label_testo2_e.setGravity(Gravity.CENTER_HORIZONTAL);
                l_email.addView(label_testo2_e);

                label_testo2_e.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            new AlertDialog.Builder(Contatti.this)
                                    .setCancelable(true)
                                    .setTitle("Conferma Email:")
                                    .setMessage("Sei sicuro di voler inviare una email a " + label_testo2_e.getText())
                                    .setNegativeButton(getResources().getString(R.string.messaggio_annulla),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            })
                                    .setPositiveButton("Invia",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (label_testo2_e.getText() != null && !label_testo2_e.getText().equals("")) {
                                                        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                                                "mailto", "" + label_testo2_e.getText().toString(), null));
                                                        // Subject is a fixed prefix followed by the tapped
                                                        // address.
                                                        email.putExtra(Intent.EXTRA_SUBJECT, "Contatti App Acme Rewards - " + label_testo2_e.getText());
                                                        startActivity(Intent.createChooser(email, "Invia email tramite"));
                                                    } else {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(Contatti.this);
                                                        builder.setCancelable(false);
                                                        builder.setTitle("Errore:");
                                                        builder.setMessage("Indirizzo email non valido");
                                                        builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {

                                                            }
                                                        });
                                                        builder.show();
                                                    }
                                                }
                                            }).show();
                        } catch (Exception e) {
                            // Shown when building or showing the confirmation dialog throws.
                            AlertDialog.Builder builder = new AlertDialog.Builder(Contatti.this);
                            builder.setCancelable(false);
                            builder.setTitle("Errore:");
                            builder.setMessage("Impossibile inviare email da questo dispositivo.\nControlla di avere almeno una account di posta impostato correttamente o contattaci per ulteriori informazioni.");
                            builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                            builder.show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts to the UI thread so it can be called from any thread. Below Lollipop it reuses the
     * toast field: on the first call toast is null, so toast.getView() throws and the catch
     * creates a new Toast; later calls only replace the text. From Lollipop on it shows a Snackbar
     * on container with a close action, and if that throws it falls back to the same toast logic.
     */
    public void showAToast(final String toast_string) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (Contatti.this != null) {
                        try {
                            toast.getView().isShown();
                            toast.setText(toast_string);
                        } catch (Exception e) {
                            toast = Toast.makeText(Contatti.this,
                                    toast_string, Toast.LENGTH_LONG);
                        }
                        toast.show();
                    }
                } else {
                    try {
                        final Snackbar snackBar = Snackbar.make(container, toast_string, Snackbar.LENGTH_LONG);
                        snackBar.setAction(getResources().getString(R.string.messaggio_chiudi), new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                snackBar.dismiss();
                            }
                        });
                        snackBar.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (Contatti.this != null) {
                            try {
                                toast.getView().isShown();
                                toast.setText(toast_string);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                toast = Toast.makeText(
                                        Contatti.this,
                                        toast_string, Toast.LENGTH_LONG);
                            }

                            toast.show();
                        }
                    }
                }
            }
        });
    }

    void doWhatsapp(String whatsapp, ArrayList<String> Tel, ArrayList<String> Email, ArrayList<String> Whatsapp, ArrayList<String> Apertura, ArrayList<String> posizioni, String note) {
        try {
            if (whatsappInstalledOrNot("com.whatsapp")) {
                openWhatsApp(whatsapp, Tel, Email, Whatsapp, Apertura, posizioni, note);
            } else {
                showAToast("L'applicazione Whatsapp non è installata sul dispositivo");
                Uri uri = Uri.parse("market://details?id=com.whatsapp");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showAToast("Errore nell'apertura di Whatsapp");
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which is the only
     * path to false.
     */
    private boolean whatsappInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Makes sure a device contact exists before opening the chat. It checks every phone, opening
     * entry and WhatsApp number against the phone lookup; once a match is found, the later lists
     * are skipped. With no match it inserts one contact in a single batch. The chat is then opened
     * in every case.
     */
    private void openWhatsApp(String whatsapp, ArrayList<String> Tel, ArrayList<String> Email, ArrayList<String> Whatsapp, ArrayList<String> Apertura, ArrayList<String> posizioni, String note) {
        boolean isContactExist = false;
        if (Tel != null)
            for (int i = 0; i < Tel.size(); i++)
                isContactExist |= contactExists(this, Tel.get(i));
        if (!isContactExist && Apertura != null)
            for (int i = 0; i < Apertura.size(); i++)
                isContactExist |= contactExists(this, Apertura.get(i));
        if (!isContactExist && Whatsapp != null)
            for (int i = 0; i < Whatsapp.size(); i++)
                isContactExist |= contactExists(this, Whatsapp.get(i));

        if (!isContactExist) {
            //ROW CONTACT CREATED
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            //Set Names
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Acme Rewards")
                    .build());

            //Note
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE, note)
                    .build());

            //Website
            String website_contatti = Server.HOST + "";
            // The website row stores Server.HOST as it is.
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Website.URL, website_contatti)
                    .build());

            //Indirizzo
            if (posizioni != null)
                for (int i = 0; i < posizioni.size(); i++) {
                    // One work postal entry per element, with the whole combined string placed in
                    // STREET; the caller passes a single-element list.
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, posizioni.get(i))
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
                            .build());
                }

            // Servizio Clienti
            if (Tel != null)
                for (int i = 0; i < Tel.size(); i++)
                    if (Tel.get(i) != null && !Tel.get(i).startsWith("800"))
                        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, Tel.get(i))
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                                .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "Servizio Clienti")
                                .build());

            // Whatsapp
            if (Whatsapp != null)
                for (int i = 0; i < Whatsapp.size(); i++)
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, "+39" + Whatsapp.get(i))
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                            .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "Whatsapp")
                            .build());

            // Numero Verde
            if (Tel != null)
                for (int i = 0; i < Tel.size(); i++)
                    if (Tel.get(i) != null && Tel.get(i).startsWith("800"))
                        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, Tel.get(i))
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                                .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "Numero Verde")
                                .build());

            // Email
            if (Email != null) {
                for (int i = 0; i < Email.size(); i++)
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, Email.get(i))
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                            .build());
            }

            //Organizzazione
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, "Acme Rewards")
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                    .build());

            //Foto
            try {
                Bitmap icon = BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_contact_img);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (icon != null) {
                    icon.compress(Bitmap.CompressFormat.PNG, 75, stream);
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY, 1)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray())
                            .build());
                    try {
                        stream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // All rows are written in one applyBatch call; on failure a message is shown, and the
            // chat below is still opened.
            try {
                getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            } catch (Exception e) {
                e.printStackTrace();
                showAToast("Errore nella creazione del contatto in rubrica");
            }
        }


        // Uses the tapped number exactly as displayed, without the "+39" prefix. An smsto: SENDTO
        // intent restricted to the com.whatsapp package opens a chat with that number.
        Uri uri = Uri.parse("smsto:" + whatsapp);
        Intent i = new Intent(Intent.ACTION_SENDTO, uri);
        i.setPackage("com.whatsapp");
        i.putExtra("chat", true);
        startActivity(i);
    }

    /**
     * Adds WRITE_CONTACTS and READ_CONTACTS to the list when they are not granted. If either is
     * missing, it requests them with code 105 and stops, so the user must tap again after
     * granting. When both are already granted it goes straight to doWhatsapp.
     */
    public void getWhatsappWrapper(String whatsapp, ArrayList<String> Tel, ArrayList<String> Email, ArrayList<String> Whatsapp, ArrayList<String> Apertura, ArrayList<String> posizioni, String note) {
        List<String> permissionsList = new ArrayList<String>();
        List<String> permissionsStrings = new ArrayList<String>();
        //Add Permissions
        if (!addPermission(permissionsList, Manifest.permission.WRITE_CONTACTS))
            permissionsStrings.add("Write Contacts");
        if (!addPermission(permissionsList, Manifest.permission.READ_CONTACTS))
            permissionsStrings.add("Read Contacts");

        if (permissionsList.size() > 0) {
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                    CONTACTS_PERMISSIONS_REQUEST);
        } else {
            Log.d("getContactsWrapper", "3.0");
            doWhatsapp(whatsapp, Tel, Email, Whatsapp, Apertura, posizioni, note);
        }
    }

    /**
     * Queries PhoneLookup with the URL-encoded number and returns true as soon as one row exists;
     * a null number returns false without a query. Matching is done by the contacts provider's
     * phone-number comparison, not by exact string equality.
     */
    public boolean contactExists(AppCompatActivity a, String number) {
        /// number is the phone number
        if (number != null) {
            Uri lookupUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};
            Cursor cur = a.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
            try {
                if (cur.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cur != null)
                    cur.close();
            }
        }
        return false;
    }

    /**
     * Requests CALL_PHONE with code 103 when it is missing and does not call; a denial is then
     * handled by case 103 in onRequestPermissionsResult. When the permission is already granted it
     * calls doCall at once.
     */
    public void getCallWrapper(String telefono) {
        List<String> permissionsList = new ArrayList<String>();
        List<String> permissionsStrings = new ArrayList<String>();
        //Add Permissions
        if (!addPermission(permissionsList, Manifest.permission.CALL_PHONE))
            permissionsStrings.add("Call Phone");

        if (permissionsList.size() > 0)
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                    TELEPHONY_PERMISSIONS_REQUEST);
        else {
            Log.d("getCallWrapper", "3.0");
            doCall(telefono);
        }
    }

    /**
     * ACTION_CALL dials immediately, without the dialer's confirmation, and needs CALL_PHONE; the
     * number is appended to "tel:" without encoding.
     */
    void doCall(String numero) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + numero));
        startActivity(intent);
    }

    // Opens the app details settings; the result comes back with request code 168
    private void goToSettings() {
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(myAppSettings, 168);
    }

    /**
     * Returns true only when there is an active network that reports itself connected. It does not
     * check that Server.HOST can be reached, so a download can still fail and end in the "N.D."
     * path.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Contatti.this.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
