/*
 * Shows a registration form and sends its values to the server in a background request, after
 * first checking that the device has a network connection. If there is no connection, a blocking
 * dialog offers to retry by recreating the activity or to leave. Otherwise set_graphic wires the
 * form, and the send button copies the trimmed field values into instance strings that GetUserData
 * reads on its worker thread. GetUserData builds a URL-encoded GET request, parses the JSON reply
 * into requestState, tempcode and a message, then shows that message in a dialog whose close
 * button finishes the activity only after a "200" reply. The static StartDatePicker fragment
 * shares the static date fields and editDate with the activity so it can write the chosen date as
 * dd-MM-yyyy.
 */
package it.torvirel.app;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class Registrazione extends AppCompatActivity {

    /**
     * The form fields are static so the static StartDatePicker, which holds no activity reference,
     * can write into editDate; they are assigned only in set_graphic, so they are not set while
     * the no-connection dialog is showing.
     */
    static EditText editName;
    static EditText editSurname;
    static EditText editDate;
    static EditText editCard;
    static EditText editEmail;
    static EditText editUsername;
    static EditText editPassword;
    Button send;
    /**
     * The calendar is read once when the class loads, so the picker starts on today's date; each
     * chosen date then overwrites these statics, and later pickers in the same process reopen on
     * the last chosen date.
     */
    static Calendar c = Calendar.getInstance();
    static int startYear = c.get(Calendar.YEAR);
    static int startMonth = c.get(Calendar.MONTH);
    static int startDay = c.get(Calendar.DAY_OF_MONTH);
    /**
     * Reused by showAToast below Lollipop, and as a fallback when a Snackbar fails; it stays null
     * until the first message, and that first call's null access is caught to create it.
     */
    Toast toast;
    String TAG = "Registrazione";
    /**
     * Set to "200" only on a successful reply; onPostExecute reads it to choose the dialog title
     * and whether closing the dialog finishes the activity, and the close button resets it to "".
     */
    String tempcode = "";
    /**
     * Filled on the UI thread by the send handler just before GetUserData starts, then read by
     * doInBackground on the worker thread.
     */
    String userName = "";
    String userSurname = "";
    String numberCard = "";
    String bornDate = "";
    String userEmail = "";
    String userUsername = "";
    String userPassword = "";
    /**
     * True only when the reply carried code "200"; written from the background thread.
     */
    boolean requestState;
    ProgressDialog aDialog;
    TextView TerminiCondizioni;
    RelativeLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_registrazione);
        content = (RelativeLayout) findViewById(R.id.relative_layout);
        this.setTitle("Registrazione");

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ITALY);

        // The dialog cannot be cancelled, so the user must choose: retry runs recreate(), which
        // repeats this check in a new onCreate, and back finishes.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Registrazione.this);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder
                    .setTitle(this.getResources().getString(R.string.messaggio_errore_connessione))
                    .setMessage(this.getResources().getString(R.string.messaggio_connessione));
            alertDialogBuilder.setPositiveButton(this.getResources().getString(R.string.messaggio_ritenta), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    recreate();
                }
            });
            alertDialogBuilder.setNegativeButton(this.getResources().getString(R.string.messaggio_indietro), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
            });
            alertDialogBuilder.show();
        } else {
            set_graphic();
        }
    }

    // creo il metodo che permette di popolare la grafica della pagina
    private void set_graphic() {
        Log.d(TAG, "set_graphic");

        TerminiCondizioni = (TextView) findViewById(R.id.terminiCondizioni);
        TerminiCondizioni.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent Registrazione_Privacy = new Intent(
                        Registrazione.this,
                        Registrazione_Privacy.class);
                startActivity(Registrazione_Privacy);
            }
        });

        editName = (EditText) findViewById(R.id.editNome);
        editSurname = (EditText) findViewById(R.id.editCognome);
        editDate = (EditText) findViewById(R.id.editDate);
        editCard = (EditText) findViewById(R.id.editCard);
        editEmail = (EditText) findViewById(R.id.editEmail);
        editUsername = (EditText) findViewById(R.id.editUsername);
        editPassword = (EditText) findViewById(R.id.editPassword);
        editPassword.setTransformationMethod(new PasswordTransformationMethod());

        editDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // StartDatePicker's onDateSet writes the chosen date into editDate.
                DialogFragment newFragment = new Registrazione.StartDatePicker();
                newFragment.show(getFragmentManager(), "start_date_picker");
            }
        });


        send = (Button)findViewById(R.id.button1);
        send.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "send.onClick()");
                try {

                    //dati inseriti dall'utente, con eventuali spazi rimossi
                    userName = "" +  editName.getText().toString();
                    if(userName.startsWith(" ") || userName.endsWith(" ")){
                        userName = userName.trim();
                    }
                    userSurname = "" +  editSurname.getText().toString();
                    if(userSurname.startsWith(" ") || userSurname.endsWith(" ")){
                        userSurname = userSurname.trim();
                    }
                    numberCard = "" +  editCard.getText().toString().replace(" ", "");
                    bornDate = "" + editDate.getText().toString().replace(" ", "");
                    userEmail = "" + editEmail.getText().toString().replace(" ", "");
                    userUsername = "" + editUsername.getText().toString().replace(" ", "");
                    userPassword = "" + editPassword.getText().toString().replace(" ", "");
                    // A new task is created on each click because an AsyncTask instance can run
                    // only once; each click starts its own request.
                    new GetUserData().execute();
                } catch (Throwable e) {
                    Log.d("ERRORE:", "" + e);
                    showAToast("La registrazione non è andata a buon fine");
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //  controllo se il dispositivo è connesso alla rete
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Safe to call from any thread because the work is posted to the UI thread. Below Lollipop a
     * single Toast is reused, so a new message replaces the visible text instead of stacking
     * another toast. From Lollipop on, a Snackbar with a close action is shown on content, falling
     * back to the same toast logic if building it throws.
     */
    public void showAToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    try{
                        toast.getView().isShown(); // true if visible
                        toast.setText(message);
                    } catch (Exception e) {         // invisible if exception
                        toast = Toast.makeText(Registrazione.this, message, Toast.LENGTH_LONG);
                    }
                    toast.show();  //finally display it
                } else {
                    try {
                        final Snackbar snackBar = Snackbar.make(content, message, Snackbar.LENGTH_LONG);
                        snackBar.setAction(Registrazione.this.getResources().getString(R.string.messaggio_chiudi), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackBar.dismiss();
                            }
                        });
                        snackBar.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        try{
                            toast.getView().isShown(); // true if visible
                            toast.setText(message);
                        } catch (Exception e2) {         // invisible if exception
                            e2.printStackTrace();
                            toast = Toast.makeText(Registrazione.this, message, Toast.LENGTH_LONG);
                        }
                        toast.show();  //finally display it
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the progress dialog if the activity is destroyed while a request is still
        // running, so the dialog does not outlive its window.
        if (aDialog != null && aDialog.isShowing())
            aDialog.dismiss();
        super.onDestroy();
    }

    public class GetUserData extends AsyncTask<Void, Void, String> {
    // classe che estende async task, invia al server la richiesta di registrazione e mostra l'esito una volta finita
        @Override
        protected void onPreExecute() {
            // onPreExecute already runs on the UI thread, so runOnUiThread runs this Runnable at
            // once, before doInBackground starts.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    aDialog = ProgressDialog.show(Registrazione.this, "", "Attendere prego...", true);
                    aDialog.setIndeterminate(false);
                    // Cancelling only closes the wait dialog; the task is not cancelled, and its
                    // result dialog still appears later.
                    aDialog.setCancelable(true);
                    aDialog.show();
                }
            });
        }

        @Override
        protected String doInBackground(Void... params) {
            // "KO" is returned when an exception occurs before any message is read, for example
            // when the server cannot be reached.
            String result = "KO";

            try {
                // URLEncoder writes spaces as "+"; a literal "+" has already become %2B, so this
                // replace turns only spaces into %20, e.g. "Anna Maria" becomes "Anna%20Maria".
                String encodedName = URLEncoder.encode(userName, "UTF-8").replace("+", "%20");
                String encodedSurname = URLEncoder.encode(userSurname, "UTF-8").replace("+", "%20");
                Log.d("url", Server.HOST + "/smartApp/json/register.php?nome=" + userName + "&cognome=" + userSurname + "&data_nascita=" + bornDate + "&numero_card=" + numberCard + "&email=" + userEmail + "&username=" + userUsername);
                // Every value travels as a UTF-8 URL-encoded query parameter of a plain GET
                // request.
                URL url = new URL(Server.HOST + "/smartApp/json/register.php?nome=" + encodedName + "&cognome=" + encodedSurname
                        + "&data_nascita=" + URLEncoder.encode(bornDate, "UTF-8")
                        + "&numero_card=" + URLEncoder.encode(numberCard, "UTF-8")
                        + "&email=" + URLEncoder.encode(userEmail, "UTF-8")
                        + "&username=" + URLEncoder.encode(userUsername, "UTF-8")
                        + "&password=" + URLEncoder.encode(userPassword, "UTF-8"));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // For HTTP status 400 or higher getInputStream throws, which sends control to the
                // outer catch.
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // readLine drops line breaks, so the body is joined into one string before JSON
                // parsing.
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line);
                }
                reader.close();
                urlConnection.disconnect();
                // A body that is not a JSON object throws JSONException, which is handled by the
                // outer catch.
                JSONObject json = new JSONObject(sb.toString());

                // getString converts non-string values, so a numeric 200 in the reply also matches
                // "200".
                if (!json.isNull("code") && json.getString("code") != null && json.getString("code").equals("200")) {
                    requestState = true;
                    Log.d("CODE TEST", "" + json.getString("code"));
                    tempcode = json.getString("code");
                    try {
                        // Html.fromHtml strips markup and decodes entities in the server message;
                        // from API 24 the flag-taking overload is used.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            result = Html.fromHtml(json.getString("message"), Html.FROM_HTML_MODE_LEGACY).toString();
                        } else {
                            result = Html.fromHtml(json.getString("message")).toString();
                        }
                        // A message that is JSON null reads as the text "null", so it is replaced
                        // by the fixed account-created text, as is an empty message.
                        if (result.equals("") || result.equals("null")) {
                            result = "Il tuo account è stato appena creato. Per confermarlo ti basta cliccare sul link presente nell'email";
                        }
                    } catch (Error e) {
                        result = "Il tuo account è stato appena creato. Per confermarlo ti basta cliccare sul link presente nell'email";
                    }
                } else {
                    // For any code other than "200" the server message is shown as an error, with
                    // the same fallback text when it is empty or "null".
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        result = Html.fromHtml(json.getString("message"), Html.FROM_HTML_MODE_LEGACY).toString();
                    } else {
                        result = Html.fromHtml(json.getString("message")).toString();
                    }
                    if (result.equals("") || result.equals("null")) {
                        result = "Il tuo account è stato appena creato. Per confermarlo ti basta cliccare sul link presente nell'email";
                    }
                    requestState = false;
                }
            } catch (Exception e) {
                Log.d("Qui", "Allarme!");
                e.printStackTrace();
                if (result.equals("") || result.equals("null")) {
                    result = "Il tuo account è stato appena creato. Per confermarlo ti basta cliccare sul link presente nell'email";
                }
                requestState = false;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String s) {
            // aDialog is assigned in onPreExecute; the null check covers the case where it was
            // never created.
            if (aDialog != null)
                aDialog.dismiss();
            Log.d("TEST", "s: "+s);
            if (s != null) {
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Registrazione.this);
                alertDialogBuilder.setCancelable(false);
                // The error title is added only when tempcode is not "200", so a successful reply
                // shows just the message.
                if (!tempcode.equals("200")) {
                    alertDialogBuilder
                            .setTitle(Registrazione.this.getResources().getString(R.string.messaggio_errore));
                }
                alertDialogBuilder
                        .setMessage(s);
                alertDialogBuilder.setNegativeButton(Registrazione.this.getResources().getString(R.string.messaggio_chiudi), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Log.d(TAG, "result.onClick - " + tempcode);
                        // After a success closing the dialog ends registration; after a failure
                        // the form stays open with its values so the user can correct them and
                        // resend. Both branches reset tempcode so the next attempt starts clean.
                        if (tempcode.equals("200")) {
                            tempcode = "";
                            finish();
                        } else {
                            tempcode = "";
                        }
                    }
                });
                alertDialogBuilder.show();
            }
        }
    }

    /**
     * Static so the framework can rebuild it without an activity instance; it reads and writes the
     * outer class's static date fields and editDate directly.
     */
    @SuppressLint("ValidFragment")
    public static class StartDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Opens on the last chosen date, or on today's date when none was chosen yet in this
            // process.
            return new DatePickerDialog(getActivity(), this, startYear, startMonth, startDay);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            startYear = year;
            startMonth = month;
            startDay = day;
            String yearStr = "" + startYear;
            // DatePicker months are zero-based, hence +1; day and month are padded to two digits,
            // so day 2 of month index 2 in 1990 becomes "02-03-1990", matching the dd-MM-yyyy
            // layout.
            String monthStr = "" + (startMonth+1);
            String dayStr = "" + startDay;
            if (monthStr.length() == 1) {
                monthStr = "0" + monthStr;
            }
            if (dayStr.length() == 1) {
                dayStr = "0" + dayStr;
            }
            editDate.setText(dayStr + "-" + monthStr + "-" + yearStr +"");
            Log.d("editDate", "" + editDate.getText().toString());
        }
    }
}
