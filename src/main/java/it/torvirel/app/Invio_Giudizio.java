/*
 * Lets the user rate a company. After checking connectivity, onCreate starts DownGiud, which
 * downloads the rating items for the company type into the lists voci, id_voti and id_voci. Its
 * onPostExecute calls set_graphic, which builds one picker button per item through add_voci and
 * wires the send button. Each picker stores a grade from 1 to 5 in voti at the item's index,
 * starting at 3. Sending runs SetGiud, which folds voti into a comma-separated list ordered by
 * item id and issues the save request; success closes the screen.
 */
package it.torvirel.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Invio_Giudizio extends AppCompatActivity {
    /**
     * voci_layout is the container from the layout that receives the item rows; l_voce holds the
     * row most recently built by add_voci.
     */
    LinearLayout voci_layout, l_voce;
    /**
     * Holds one grade per entry of voci at the same index, stored as the strings "1" to "5";
     * add_voci sizes it and fills it with "3".
     */
    String[] voti;
    /**
     * DownGiud fills these: id_voci gets every valid id, while voci and id_voti get an entry only
     * when that id also has a description, so those two stay aligned by index.
     */
    List<String> voci = new ArrayList<String>(), id_voci = new ArrayList<String>(), id_voti = new ArrayList<String>();
    
    /**
     * Company type sent with the download request; -1 means the "type" extra was missing or the
     * "id" extra was unusable, and it blocks the download.
     */
    int TIPO = -1;
    /**
     * Credentials and company id taken from the intent extras; they stay empty when the extras are
     * absent.
     */
    String USER = "", PASS = "", CONV_ID = "";
    /**
     * Values read from the form at send time: "1" or "0" from the switch, and the raw comment
     * text.
     */
    String d_respect="", d_comment="";
    
    Switch rispetto;
    EditText commento;
    
    Toast toast;
    
    /**
     * Progress dialog created by DownGiud and dismissed by whichever task finishes next.
     */
    ProgressDialog aDialog;

    
    RelativeLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invio_giudizio);

        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_back);
        }

        
        
        ///////////////////////////////////////////
        Intent intent = getIntent();
        // Each extra is accepted only if it is present, non-empty and not the literal text "null".
        // The others are read only when a usable id exists, so without one TIPO stays -1 and the
        // error dialog below is shown.
        if (intent.hasExtra("id") && intent.getStringExtra("id") != null && !intent.getStringExtra("id").equals("") && !intent.getStringExtra("id").equals("null")){
            this.CONV_ID = intent.getStringExtra("id");
            if (intent.hasExtra("username") && intent.getStringExtra("username") != null && !intent.getStringExtra("username").equals("") && !intent.getStringExtra("username").equals("null")){
                this.USER = intent.getStringExtra("username");
            }
            if (intent.hasExtra("password") && intent.getStringExtra("password") != null && !intent.getStringExtra("password").equals("") && !intent.getStringExtra("password").equals("null")){
                this.PASS = intent.getStringExtra("password");
            }
            if(intent.hasExtra("name") && intent.getStringExtra("name")!=null && !intent.getStringExtra("name").equals("") && !intent.getStringExtra("name").equals("null")) setTitle(intent.getStringExtra("name"));
            if (intent.hasExtra("type") && intent.getStringExtra("type") != null && !intent.getStringExtra("type").equals("") && !intent.getStringExtra("type").equals("null"))
            {    this.TIPO = Integer.parseInt(intent.getStringExtra("type"));    }
                else    this.TIPO=-1;
        }

        ///////////////////////////////////////////
        
        USER = USER.trim();
        // Surrounding whitespace is removed from both credentials before SetGiud places them in
        // the request.
        PASS = PASS.trim();
        
        // Without a connected network the screen only shows a non-cancelable dialog whose button
        // closes the activity.
        if(!isNetworkAvailable()){
            AlertDialog.Builder builder = new AlertDialog.Builder(Invio_Giudizio.this);
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
            builder.setMessage(getResources().getString(R.string.messaggio_connessione));

            builder.setNegativeButton(getResources().getString(R.string.messaggio_indietro),new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,int which)
                {
                    finish();
                }

            });
            builder.show();
        }
        else {
            // With no valid company type nothing can be downloaded, so the same kind of blocking
            // dialog closes the screen.
            if(TIPO==-1)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(Invio_Giudizio.this);
                builder.setCancelable(false);
                builder.setTitle(getResources().getString(R.string.messaggio_errore));
                builder.setMessage(getResources().getString(R.string.messaggio_ritenta));

                builder.setNegativeButton(getResources().getString(R.string.messaggio_indietro),new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int which)
                    {
                        finish();
                    }

                });
                builder.show();
            }
            else
            {
                try {
                    Log.d("TEST 1", "OK");
                    // The form is built only after this download finishes, in
                    // DownGiud.onPostExecute.
                    new DownGiud().execute();
                }
                catch (Throwable e)
                {
                    Log.d("TEST 1", "ERRORE");
                    Log.d("ERRORE:", "" + e);
                }
            }
        }

    }

    public Invio_Giudizio() {
        new Object_Convenzionato();
        new HashMap<String, String>();
    }

    /**
     * Runs after DownGiud has filled the item lists. It builds the item rows, applies the two
     * fonts loaded from assets to the fixed labels, the switch and the comment field, and sets up
     * the send button.
     */
    @SuppressWarnings("deprecation")
    public void set_graphic() {
        
        /* Setting Typeface per etichette e testi */
        Typeface typeace1 = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Medium.ttf");
        Typeface typeace2 = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Regular.ttf");
        /* Fine : Setting Typeface per etichette e testi */

        
        /* INSERIMENTO VOCI DI GIUDIZIO */
        voci_layout = (LinearLayout) findViewById(R.id.voci_layout);

        // Must run while voci is filled, since add_voci sizes voti from it and SetGiud later reads
        // voti.
        add_voci();

        /* FINE INSERIMENTO VOCI DI GIUDIZIO */

        
        /* TITOLI - ETICHETTE: SETTO FONT - TIPO DI CARATTERE */
        TextView textView=(TextView)this.findViewById(R.id.textView1);
        textView.setTypeface(typeace1);

        textView=(TextView)this.findViewById(R.id.textView2);
        textView.setTypeface(typeace1);

        rispetto=(Switch)this.findViewById(R.id.switch1);
        rispetto.setTypeface(typeace2);

        commento=(EditText)this.findViewById(R.id.editText1);
        commento.setTypeface(typeace2);
        /*FINE : TITOLI - ETICHETTE: SETTO FONT - TIPO DI CARATTERE*/

        /*INSERISCO IL FONT DEL PULSANTE 'INVIA'*/
        final Button button=(Button) this.findViewById(R.id.button1);
        button.setTypeface(typeace2);



        // Connectivity is checked again when the button is tapped; with no network only an
        // informational dialog appears and nothing is sent.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isNetworkAvailable()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Invio_Giudizio.this);
                    builder.setCancelable(false);
                    builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
                    builder.setMessage(getResources().getString(R.string.messaggio_connessione));

                    builder.setNegativeButton(getResources().getString(R.string.messaggio_chiudi), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }

                    });
                    builder.show();
                } else {


                    // Form values are copied into fields here because SetGiud reads them from its
                    // background thread.
                    if (rispetto.isChecked()) {
                        d_respect = "1";
                    } else {
                        d_respect = "0";
                    }

                    d_comment = "" + commento.getText().toString();
                    
                    try
                    {
                        Log.d("TEST 2","OK");
                        // A new task is started on each tap, so each tap issues a separate save
                        // request.
                        new SetGiud().execute();
                    }
                    catch (Throwable e)
                    {
                        Log.d("TEST 2","ERRORE");
                        Log.d("ERRORE:", ""+e);
                    }

                    Log.i("UPLOAD GIUDIZIO", "START");

                }
            }

        });

    }
    
    /**
     * For each entry of voci, creates a vertical row with a centred title and a full-width button
     * showing the current grade, then appends it to voci_layout. Text sizes default to 18 for
     * titles and 14 for buttons, and are raised to 30 and 25 only on extra-large screens.
     */
    public void add_voci()
    {
        int screens = 0;

        // Masking screenLayout leaves only the size bucket; any unknown bucket leaves screens at 0
        // and keeps the default sizes.
        int a = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch(a) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                Log.d("", "Large screen");
                screens=3;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                Log.d("", "Normal screen");
                screens=2;
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                Log.d("", "Small screen");
                screens=1;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                Log.d("", "XLarge screen");
                screens=4;
                break;
            default:
                Log.d("", "Screen size is neither large, normal or small");
        }

        // setTextSize reads these values as sp; the small, normal and large buckets all keep them.
        int dimen_titoli = 18;
        int dimen_txt = 14;

        if(screens==0) {}
        else if (screens==4)
        {
            dimen_txt = 25;
            dimen_titoli = 30;
        }

        
        
        // One slot per item; an empty voci gives an empty array and no rows.
        voti=new String [voci.size()];
        
        // Margins and paddings are given in dp and converted to pixels: with density 2.0, i_dp50 =
        // 100 and i_dp5 = 10. The int cast drops fractions, so 5 * 1.5 = 7.5 becomes 7.
        float scale = getResources().getDisplayMetrics().density;
        int i_dp50=(int)(50*scale);
        int i_dp20=(int)(20*scale);
        int i_dp15=(int)(15*scale);
        int i_dp10=(int)(10*scale);
        int i_dp5=(int)(5*scale);
        
        Typeface typeace_titoli = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Medium.ttf");
        Typeface typeace_txt = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Regular.ttf");
        
        if(voci!=null && voci.size()>0) {
            for (int i = 0; i < voci.size(); i++) {

                l_voce = new LinearLayout(this);

                l_voce.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                lp2.setMargins(i_dp50, i_dp10, i_dp50, 0);
                l_voce.setLayoutParams(lp2);

                // Only the first row gets extra top padding and tighter title and button margins,
                // so the list starts close to the top.
                if(i==0) l_voce.setPadding(0, i_dp10, 0, 0);

                TextView voce_t=new TextView(this);
                voce_t.setTextColor(Color.BLACK); 
                voce_t.setText(voci.get(i));

                voce_t.setTextSize(dimen_titoli);
                voce_t.setTypeface(typeace_titoli);

                voce_t.setPadding(i_dp15, i_dp5, i_dp15, i_dp5);

                LinearLayout.LayoutParams linLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
                linLp.gravity = Gravity.CENTER_HORIZONTAL;
                if(i==0) linLp.setMargins(i_dp15, 0, i_dp15, 0);
                    else linLp.setMargins(i_dp15, i_dp5, i_dp15, 0);

                voce_t.setLayoutParams(linLp);

                l_voce.addView(voce_t);


                // Declared final so the click listener below can read and change this button's
                // text.
                final Button button=new Button(this);
                button.setBackgroundResource(R.drawable.card_background);
                try {
                    // setElevation exists only from API 21, so the version check keeps older
                    // devices from calling it.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        button.setElevation(2);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                button.setTextColor(Color.BLACK);
                button.setText("Sufficiente");
                // Every item starts at the middle grade, so an item the user never touches is sent
                // as 3.
                voti[i]="3";

                button.setTextSize(dimen_txt);
                button.setTypeface(typeace_txt);

                button.setPadding(i_dp15, i_dp5, i_dp15, i_dp5);

                LinearLayout.LayoutParams linLp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linLp2.gravity = Gravity.CENTER_HORIZONTAL;
                if(i==0) linLp2.setMargins(i_dp50, 0, i_dp50, i_dp20);
                    else linLp2.setMargins(i_dp50, i_dp5, i_dp50, i_dp20);

                button.setLayoutParams(linLp2);

                l_voce.addView(button);
            
                // Copies the loop index so each listener writes to its own slot of voti.
                final int count=i;
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Grades in ascending order; list position p corresponds to the stored
                        // grade p + 1.
                        final String[] items={"Scarso", "Mediocre", "Sufficiente", "Buono", "Ottimo"};

                        // Preselects the entry that matches the button's current text; any
                        // unrecognized text falls back to index 2, the default grade.
                        int sel=0;
                        if(button.getText()!=null && button.getText().equals("Scarso")) sel=0;
                        else if(button.getText()!=null && button.getText().equals("Mediocre")) sel=1;
                        else if (button.getText()!=null && button.getText().equals("Sufficiente")) sel=2;
                        else if (button.getText()!=null && button.getText().equals("Buono")) sel=3;
                        else if (button.getText()!=null && button.getText().equals("Ottimo")) sel=4;
                        else sel=2;


                        new AlertDialog.Builder(Invio_Giudizio.this).setSingleChoiceItems(items, sel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                button.setText(items[which]);
                                // Picking the fourth entry (which = 3) stores "4" for this item,
                                // and its label is shown on the button.
                                voti[count]=""+(which+1);
                                dialog.dismiss();
                            }
                        }).show();
                    }
                });

                // Adding with layoutParams replaces the row's own lp2, which makes the row full
                // width.
                voci_layout.addView(l_voce, layoutParams);

            }
        }
    }

    /**
     * Sends the evaluation as a GET request. The response is read to the end and discarded, and
     * the returned list is empty, or null when the request fails.
     */
    private class SetGiud extends AsyncTask<Void, Void, List<String>> {

        /**
         * The posted runnable is empty, so no progress indicator is shown while sending.
         */
        protected void onPreExecute() { 
            if(Invio_Giudizio.this!=null) Invio_Giudizio.this.runOnUiThread(new Runnable() 
            {
                public void run()
                {   }
            }); 
        }

        @Override
        protected List<String> doInBackground(Void... params) {

            // Stays empty; onPostExecute only checks that it is non-null to know the request went
            // through.
            List<String> ris=new ArrayList<String>();

            String url_save="";
            try {

                // n has one slot for each id from 1 up to the numeric value of the last downloaded
                // id. Slots start as the text "null", so ids without a description are sent as
                // null. For example, id_voci ["1","2","3"], id_voti ["1","3"] and voti ["4","2"]
                // give 4,null,2. An id above that value, an empty id_voci or a non-numeric id
                // throws and lands in the catch below.
                String[] n = new String[Integer.parseInt(id_voci.get(id_voci.size()-1))];

                Log.d("TEST L", "" + Integer.parseInt(id_voci.get(id_voci.size()-1)));

                for(int i=0;i<n.length;i++) n[i]="null";
                
                
                // Pairs voti[i] with id_voti.get(i), the id of the item described by voci.get(i).
                for(int i=0;i<voti.length;i++) 
                {
                    n[Integer.parseInt(id_voti.get(i))-1]=voti[i];
                }

                String final_votes="";
                // Joins the slots with commas and no trailing separator; each grade sits at
                // position id - 1.
                for(int i=0;i<n.length;i++)
                {
                    if(i==0)
                        final_votes+=n[i];
                    else
                        final_votes+=","+n[i];
                }

                // URLEncoder writes spaces as '+', so they are rewritten as %20: "a b" becomes
                // "a%20b".
                String encoded_username = URLEncoder.encode(USER, "utf-8").replaceAll("\\+", "%20");

                // Base request without a comment; the remaining values are appended as they are,
                // without encoding.
                url_save=Server.HOST + "/smartApp/json/save_evaluation_new.php?username="+encoded_username+"&hash="+PASS+"&companyID="+CONV_ID+"&discountRespect="+d_respect+"&votes="+final_votes;
                
                // the hash is masked in the log
                Log.d("save_test_url", "" +url_save.replace("&hash="+PASS+"&", "&hash=***&"));

                // A non-empty comment rebuilds the URL with an encoded comment parameter; an empty
                // comment keeps the base URL.
                if(d_comment!=null && !d_comment.equals(""))
                {
                    try {
                        String encoded_comment = URLEncoder.encode(d_comment, "utf-8").replaceAll("\\+", "%20");
                        url_save=Server.HOST + "/smartApp/json/save_evaluation_new.php?username="+encoded_username+"&hash="+PASS+"&companyID="+CONV_ID+"&discountRespect="+d_respect+"&votes="+final_votes+"&comment="+encoded_comment;                    
                    }
                    catch (UnsupportedEncodingException uee)
                    {
                        uee.printStackTrace();
                        Log.d("ERRORE",""+uee);
                        // "error" is not a valid URL, so the request below fails and the task
                        // returns null.
                        url_save="error";
                    }
                }
            
            }
            catch (Exception localException) {
                // An empty URL also fails at new URL. Any error while building the URL therefore
                // ends with a null result, and onPostExecute shows a second error message.
                url_save="";
                localException.printStackTrace();
                Log.d("ERRORE",""+localException);
                showAToast("Errore di connessione");
            }

            Log.d("TEST", "Url: " + url_save.replace("&hash="+PASS+"&", "&hash=***&"));
            
            HttpURLConnection urlConnection = null;
            URL url = null;
            InputStream inputStream = null;

            try {
                // Opening the input stream sends the request; a failure here or while reading
                // returns null.
                url = new URL(url_save);
                urlConnection = (HttpURLConnection) url.openConnection();
                inputStream = new BufferedInputStream(
                        urlConnection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream));

                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    // the response is read through and ignored
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (inputStream != null) {
                    try { inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
                }
                if (urlConnection != null) urlConnection.disconnect();
            }

            return ris;            

        }

        /**
         * Runs on the UI thread. A null result shows an error and keeps the form open for another
         * try; otherwise the screen closes and the success message is shown.
         */
        protected void onPostExecute(List<String> a) {
            
            if(aDialog!=null) aDialog.dismiss();
            if(a==null) {
                showAToast("Errore di connessione");
                return;
            }
            finish();
            showAToast("Giudizio inviato con successo.");

        }

        protected void onProgressUpdate(Void... values) {
        }
    }
    
    /**
     * Downloads the rating items for TIPO and fills voci, id_voti and id_voci; its onPostExecute
     * builds the form.
     */
    private class DownGiud extends AsyncTask<Void, Void, List<String>> {

        /**
         * Shows a non-cancelable progress dialog before the download starts and stores it in
         * aDialog so onPostExecute can dismiss it.
         */
        protected void onPreExecute() { 
            if(Invio_Giudizio.this!=null) Invio_Giudizio.this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    aDialog=ProgressDialog.show(Invio_Giudizio.this, "", "Download in corso...", true);
                    aDialog.setIndeterminate(false);
                    aDialog.setCancelable(false);
                    aDialog.show();
                }
            }); 
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            List<String> ris=new ArrayList<String>();
            HttpURLConnection urlConnection = null;
            InputStream in = null;
            try {
                // The response is parsed as a JSON array of objects with "id" and "descrizione"
                // fields; lines are joined without separators before parsing.
                URL url = new URL(Server.HOST + "/smartApp/json/get_evaluation_types.php?companyType="+TIPO);
                urlConnection = (HttpURLConnection) url.openConnection();
                in = new BufferedInputStream(
                        urlConnection.getInputStream());
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line);

                }

                JSONArray array = new JSONArray(total.toString());

                for(int i=0;i<array.length();i++) {
                    JSONObject temp = array.getJSONObject(i);

                    // Entries whose id is missing, JSON null, empty or the text "null" in any
                    // letter case are skipped entirely.
                    if(temp.isNull("id")==false && temp.getString("id")!=null && !temp.getString("id").equals("") && !temp.getString("id").toLowerCase().equals("null"))
                    {
                        String id = temp.getString("id");
                        // Added to id_voci even without a description, so the id still counts when
                        // SetGiud sizes the votes array from the last id.
                        id_voci.add(id);
                        
                        if(temp.isNull("descrizione")==false && temp.getString("descrizione")!=null && !temp.getString("descrizione").equals("") && !temp.getString("descrizione").toLowerCase().equals("null"))
                        {
                            final String s=temp.getString("descrizione");
                            String d="";
                            // Descriptions may contain HTML markup or entities and are reduced to
                            // plain text, e.g. "&amp;" becomes "&". From API 24 the flagged
                            // overload is used.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                            {
                                d = Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString();
                            }
                            else
                            {
                                d = Html.fromHtml(s).toString();
                            }

                            voci.add(d);
                            // Added together with the description so voci and id_voti keep
                            // matching indexes.
                            id_voti.add(id);
                            Log.d("TEMP TEST", ""+d);
                        }
                    }
                }

            } catch (Exception e) {
                Log.d("Down_Giud_doInBack", "catch!");
                e.printStackTrace();
                // On any failure, including a malformed array, a message is posted and the
                // activity is finished from the UI thread. The lists keep whatever was added
                // before the error.
                Invio_Giudizio.this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        Log.d("ERRORE DOWNLOAD", "Il Download delle voci di giudizio non è andato a buon fine [1].");
                        showAToast("Il Download delle voci di giudizio non è andato a buon fine");
                        finish();
                    }
                });
            } finally {
                if (in != null) {
                    try { in.close(); } catch (IOException e) { e.printStackTrace(); }
                }
                if (urlConnection != null) urlConnection.disconnect();
            }
            // The list is returned even after an error, so onPostExecute still runs set_graphic.
            return ris;
        }

        protected void onPostExecute(List<String> a) {
            if(aDialog!=null) aDialog.dismiss();
            
            // Builds the form from the downloaded lists; with no items, only the fixed fields and
            // the send button remain.
            set_graphic();

        }

        protected void onProgressUpdate(Void... values) {
        }
    }



    /*****************************************************  UTILS DI PROGRAMMA  **********************************************************/

    public void showAToast(final String st){
        // Posts to the UI thread so background tasks can call it. Before API 21 a single Toast is
        // reused, and while toast is still unset the call on it throws and the catch creates it.
        // From API 21 a Snackbar with a close action is shown on container, falling back to the
        // same Toast logic if that throws.
        this.runOnUiThread(new Runnable() {
            public void run() {

                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        // The result is unused; the call only throws while toast has not yet been
                        // created, which sends control to the catch.
                        boolean a = toast.getView().isShown();

                        toast.setText(st);

                    } catch (Exception e) {
                        toast = Toast.makeText(Invio_Giudizio.this, st, Toast.LENGTH_LONG);
                    }

                    toast.show();
                }else{


                    try{
                        final Snackbar snackBar = Snackbar.make(container, st, Snackbar.LENGTH_LONG);

                        snackBar.setAction(getResources().getString(R.string.messaggio_chiudi), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackBar.dismiss();
                            }
                        });

                        snackBar.show();



                    }catch (Exception e){
                        e.printStackTrace();
                        try {
                            boolean a = toast.getView().isShown();
                            toast.setText(st);

                        } catch (Exception e1) {
                            e1.printStackTrace();
                            toast = Toast.makeText(Invio_Giudizio.this, st, Toast.LENGTH_LONG);
                        }
                        toast.show();
                    }
                }
            }
        });
    }
    
    /**
     * Returns true only when there is an active network that reports itself connected; it does not
     * check that the server can be reached.
     */
    private boolean isNetworkAvailable(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info !=null && info.isConnected();
    }

    /***************************************************** FINE UTILS DI PROGRAMMA  **********************************************************/
    
    
}
