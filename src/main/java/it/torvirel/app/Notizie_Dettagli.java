/*
 * Shows the detail screen for one event, offer or news item, and lets the user share it. onCreate
 * reads the launching Intent. With an id and a type, it starts DownNews, which fetches a JSON list
 * from the server off the main thread and fills the n_* fields from the entry whose id matches.
 * With a title and a description, it skips the download. Both paths end in setGraphic, which reads
 * title, descr, url and url_page and binds them to the views. The share menu item builds a send
 * Intent from the same fields, with the loaded image when one is available.
 */
package it.torvirel.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import it.torvirel.app.model.ImageModel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Notizie_Dettagli extends AppCompatActivity {

    /**
     * Created in onPreExecute and dismissed in onPostExecute; the two methods share it through
     * this field.
     */
    ProgressDialog aDialog;

    private ActionBar actionBar;
    /**
     * Stays null until the first Toast fallback in showAToast creates it; later calls reuse the
     * same instance and only change its text.
     */
    Toast toast = null;
    TextView titolo, testo;
    SmartImageView img;
    RelativeLayout content;
    Button btn_conv;
    DownNews down;

    /**
     * These are the values setGraphic displays. They come straight from the Intent, or from the
     * n_* fields once DownNews finishes.
     */
    String title, descr, url = "", url_page = "";

    /**
     * Request code passed to requestPermissions when sharing needs storage access.
     */
    int SHARE_PERMISSIONS_REQUEST = 104;

    /**
     * Set from the "id" and "type" Intent extras. The type picks the endpoint and the image and
     * page paths ("1", "2" or "3"), and the id picks the JSON entry.
     */
    String banner_id = "";
    String banner_type = "";
    String n_date;
    /**
     * Written by DownNews on its worker thread and read only after onPostExecute. The empty-string
     * defaults survive when no JSON entry matches, so the screen then shows empty text and no
     * image.
     */
    String n_title = "";
    String n_text = "";
    String n_img = "";
    String n_url = "";
    String n_risto = "";
    String n_id = "";

    /**
     * Runs the download in doInBackground, which returns nothing useful and leaves its parsed
     * values in the outer n_* fields. onPostExecute then copies those fields into the displayed
     * ones on the UI thread.
     */
    public class DownNews extends AsyncTask<Void, Void, Vector<String>> {

        protected void onPreExecute()
        {
            // onPreExecute already runs on the UI thread, so runOnUiThread runs this block at
            // once.
            runOnUiThread(new Runnable() { public void run() {
                aDialog = ProgressDialog.show(Notizie_Dettagli.this, "", "Download in corso della notizia...", true);
                aDialog.setIndeterminate(false);
                // Cancelling the dialog only closes it. The task keeps running, and onPostExecute
                // still fills the screen.
                aDialog.setCancelable(true);
                aDialog.show();
            }});
        }

        @Override
        protected Vector<String> doInBackground(Void... params)
        {
            // This vector is returned empty; results travel through the n_* fields instead.
            Vector<String> vettore = new Vector<>();

            try
            {
                // URL della richiesta
                URL inuri_get_news = new URL(Server.HOST + "");
                // Picks the endpoint from banner_type. Any other value leaves the bare Server.HOST
                // URL built above.
                if(banner_type.equals("1")){//EVENTI
                    try
                    {
                        inuri_get_news = new URL(Server.HOST + "/smartApp/json/get_events.php");
                    }
                    catch (Exception e1){Log.d("Qui", "Allarme!"); e1.printStackTrace();}
                }
                else if(banner_type.equals("2")){//PROMOZIONI
                    try
                    {
                        inuri_get_news = new URL(Server.HOST + "/smartApp/json/get_offers.php");
                    }
                    catch (Exception e1){Log.d("Qui", "Allarme!"); e1.printStackTrace();}
                }
                else if(banner_type.equals("3")){//NEWS
                    try
                    {
                        inuri_get_news = new URL(Server.HOST + "/smartApp/json/get_news.php");
                    }
                    catch (Exception e1){Log.d("Qui", "Allarme!"); e1.printStackTrace();}
                }
                // Apertura connessione
                HttpURLConnection connection_get_news = (HttpURLConnection) inuri_get_news.openConnection();

                // Lettura stream
                BufferedInputStream stream_connessione = new BufferedInputStream(connection_get_news.getInputStream());
                // The reader uses the platform default charset. Lines are appended with no
                // separator, which JSON does not need between tokens.
                BufferedReader reader_connessione = new BufferedReader(new InputStreamReader(stream_connessione));
                StringBuilder StrB = new StringBuilder();
                String line;
                while ((line = reader_connessione.readLine()) != null)
                {
                    StrB.append(line);
                }
                reader_connessione.close();
                // Reached only when reading succeeds. An exception above jumps straight to the
                // catch and skips close and disconnect.
                connection_get_news.disconnect();
                // Divido il JSON con un JSON Array
                JSONArray array = new JSONArray(StrB.toString());

                // Cerco l'elemento con l'id del banner
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject ogg = array.getJSONObject(i);
                    boolean id_null = ogg.isNull("id");
                    // Ids are compared as strings. The loop does not stop at a match, so if
                    // several entries share the id, the last one's values win.
                    if( !id_null && ogg.getString("id") != null && ogg.getString("id").equals(banner_id) )
                    {
                        // Analizzo la data
                        if(!ogg.isNull("date") && ogg.getString("date") != null && !ogg.getString("date").equals("") && !ogg.getString("date").toLowerCase().equals("null") ){
                            // The date is read as Unix seconds, and the empty and literal "null"
                            // checks above keep non-numeric placeholders out of getLong.
                            long unix_seconds = ogg.getLong("date");
                            //convert seconds to milliseconds
                            Calendar mydate = Calendar.getInstance();
                            // Uses a fixed GMT+2 offset whatever the device zone. For example, 0
                            // seconds becomes 1 January 1970 at 02:00.
                            mydate.setTimeZone(TimeZone.getTimeZone("GMT+2"));

                            // Seconds are widened to milliseconds as a long, so large values do
                            // not overflow int arithmetic.
                            mydate.setTimeInMillis(unix_seconds * 1000L);

                            int anno = mydate.get(Calendar.YEAR);
                            // Calendar.MONTH counts from zero, so adding one gives 1 to 12 for the
                            // name table below.
                            int mese = mydate.get(Calendar.MONTH) + 1;
                            String mese_str = "" + mese;
                            int giorno = mydate.get(Calendar.DAY_OF_MONTH);
                            int ora = mydate.get(Calendar.HOUR_OF_DAY);
                            int minuti = mydate.get(Calendar.MINUTE);

                            // Replaces the number with the Italian month name. The numeric string
                            // from above stays only if mese is outside 1 to 12, which Calendar
                            // never returns.
                            if(mese == 1){mese_str = "Gennaio";}
                            else if(mese == 2){mese_str = "Febbraio";}
                            else if(mese == 3){mese_str = "Marzo";}
                            else if(mese == 4){mese_str = "Aprile";}
                            else if(mese == 5){mese_str = "Maggio";}
                            else if(mese == 6){mese_str = "Giugno";}
                            else if(mese == 7){mese_str = "Luglio";}
                            else if(mese == 8){mese_str = "Agosto";}
                            else if(mese == 9){mese_str = "Settembre";}
                            else if(mese == 10){mese_str = "Ottobre";}
                            else if(mese == 11){mese_str = "Novembre";}
                            else if(mese == 12){mese_str = "Dicembre";}

                            String giorno_str = "" + giorno;
                            // Pads single-digit days, so 5 becomes "05".
                            if(giorno_str.length() == 1){ giorno_str = "0" + giorno;}

                            // Example: 0 seconds gives "01 Gennaio 1970".
                            String data = giorno_str + " " + mese_str + " " + anno;
                            n_date = data;
                        }
                        else{
                            // Used whenever the date is missing, empty or the text "null".
                            n_date = "N.D.";
                        }
                        // Aggiungo il Titolo
                        if(!ogg.isNull("title") && ogg.getString("title") != null && !ogg.getString("title").equals("") && !ogg.getString("title").toLowerCase().equals("null") ){
                            // Html.fromHtml collapses newlines and tabs and rewrites list tags.
                            // Marker tokens stand in for them here so the next line cannot remove
                            // them.
                            String title = ogg.getString("title").replace("\n\t<li>", "^.^.^").replace("<ul><li>", "_^-^_").replace("\n", "-?_?-").replace("\t","_?-?_");
                            // Decodes entities and strips the remaining tags.
                            // FROM_HTML_MODE_LEGACY is only available from Android N, so older
                            // versions use the one-argument form.
                            title = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(title,Html.FROM_HTML_MODE_LEGACY).toString() : Html.fromHtml(title).toString());
                            // Turns the markers back into "<br>- " for list items, "- " for the
                            // first item, "<br>" for newlines and a real tab. Example:
                            // "<ul><li>A\n\t<li>B" gives "- A<br>- B".
                            title = title.replace("^.^.^", "<br>- ").replace("_^-^_", "- ").replace("-?_?-", "<br>").replace("_?-?_","\t");
                            n_title = title;
                        }
                        else{
                            n_title = "";
                        }
                        // Aggiungo il Link del convenzionato (se esiste)
                        if(!ogg.isNull("id_conv") && ogg.getString("id_conv") != null && !ogg.getString("id_conv").equals("") && !ogg.getString("id_conv").toLowerCase().equals("null") ){
                            // Together with n_risto, this decides whether setGraphic shows
                            // btn_conv and what that button passes on.
                            n_id = ogg.getString("id_conv");
                        }
                        else{
                            n_id = "";
                        }
                        // Aggiungo il Riferimento alla Ristorazione del Convenzionato (se esiste)
                        if(!ogg.isNull("risto") && ogg.getString("risto") != null && !ogg.getString("risto").equals("") && !ogg.getString("risto").toLowerCase().equals("null") ){
                            n_risto = ogg.getString("risto");
                        }
                        else{
                            n_risto = "";
                        }
                        // Aggiungo il Testo
                        if(!ogg.isNull("content") && ogg.getString("content") != null && !ogg.getString("content").equals("") && !ogg.getString("content").toLowerCase().equals("null") ){
                            // Gets the same marker round trip as the title. The "<br>" markers
                            // left here become real line breaks when setGraphic runs Html.fromHtml
                            // on descr a second time.
                            String descr = ogg.getString("content").replace("\n\t<li>", "^.^.^").replace("<ul><li>", "_^-^_").replace("\n", "-?_?-").replace("\t","_?-?_");
                            descr = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(descr,Html.FROM_HTML_MODE_LEGACY).toString() : Html.fromHtml(descr).toString());
                            descr = descr.replace("^.^.^", "<br>- ").replace("_^-^_", "- ").replace("-?_?-", "<br>").replace("_?-?_","\t");
                            n_text = descr;
                        }
                        else{
                            n_text = "";
                        }

                        // Aggiungo l'Immagine del Banner
                        if(!ogg.isNull("src") && ogg.getString("src") != null && !ogg.getString("src").equals("") && !ogg.getString("src").toLowerCase().equals("null") ){
                            // Spaces are percent-encoded, so a file name with spaces still forms a
                            // loadable URL.
                            String img_src = ogg.getString("src").replace(" ","%20");
                            if(banner_type.equals("1")){
                                // Event images sit in a subfolder named after the entry id; offer
                                // and news images do not. If the type is none of the three, n_img
                                // keeps its previous value.
                                n_img = Server.HOST + "/files/eventi/" + ogg.getString("id") + "/" + img_src;
                            }
                            else if(banner_type.equals("2")){
                                n_img = Server.HOST + "/files/promo/" + img_src;
                            }
                            else if(banner_type.equals("3")){
                                n_img = Server.HOST + "/files/news/" + img_src;
                            }
                        }
                        else{
                            // An empty n_img makes setGraphic skip the image load and its click
                            // handler.
                            n_img = "";
                        }
                        // Aggiungo la Url del Banner
                        if(!ogg.isNull("url") && ogg.getString("url") != null && !ogg.getString("url").equals("") && !ogg.getString("url").toLowerCase().equals("null") ){
                            // Turns JSON-escaped "\/" back into "/" and encodes spaces before
                            // prefixing the section path.
                            String banner_url = ogg.getString("url").replace(" ","%20").replace("\\/","/");

                            if(banner_type.equals("1")){
                                n_url = Server.HOST + "/eventi/" + banner_url;
                            }
                            else if(banner_type.equals("2")){
                                n_url = Server.HOST + "/promozioni/" + banner_url;
                            }
                            else if(banner_type.equals("3")){
                                n_url = Server.HOST + "/news/" + banner_url;
                            }
                        }
                        else{
                            n_url = "";
                        }
                    }

                }
            }
            catch (Exception e){Log.d("Qui", "Allarme!"); e.printStackTrace();

                // Any failure in connecting, reading or parsing ends here. The log and the message
                // are posted to the UI thread, and the n_* fields keep whatever was set before the
                // failure.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d("ERRORE DOWNLOAD", "Il Download delle Informazioni non è andato a buon fine [1].");
                        showAToast("Il Download delle Informazioni non è andato a buon fine");
                    }
                });
            }

            // The task still completes normally after an error, so onPostExecute always dismisses
            // the dialog.
            return vettore;
        }

        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected void onPostExecute(Vector<String> result)
        {
            // The null check covers the case where onPreExecute has not yet created the dialog.
            if(aDialog != null){aDialog.dismiss();}

            // The n_* fields are initialised to "", so these checks only skip a copy if something
            // set them to null.
            if(n_title != null){title = n_title;}
            if(n_text != null){descr = n_text;}
            if(n_img != null){url = n_img;}
            if(n_url != null){url_page = n_url;}

            // Runs on the UI thread, after the fields above are set.
            setGraphic();
        }
    }

    /**
     * Adds the permission to the list whenever it is not granted, on Android M and later. It
     * returns false only when the permission is missing and no rationale should be shown. Below M
     * it adds nothing and returns true.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
     * On Android M and later, shares only when both storage permissions are already granted.
     * Otherwise it requests them and returns, so the user must pick share again after granting.
     */
    public void shareImageWrapper(String diamond_card, String banner_t, String banner_d, String banner_u, Bitmap ddd){

        Log.d("shareImageWrapper","start");
        List<String> permissionsNeeded = new ArrayList<String>();
        List<String> permissionsList = new ArrayList<String>();
        if (!addPermission(permissionsList, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("Write External Storage");
        if (!addPermission(permissionsList, android.Manifest.permission.READ_EXTERNAL_STORAGE))
            permissionsNeeded.add("Read External Storage");

        // If anything is missing, the request goes out with SHARE_PERMISSIONS_REQUEST and
        // shareImage is not called on this pass.
        if (permissionsList.size() > 0) {
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), SHARE_PERMISSIONS_REQUEST);
            return;
        }

        Log.d("shareImageWrapper","3.0");
        shareImage(diamond_card, banner_t, banner_d, banner_u, ddd);
    }

    /**
     * Shares a text-only Intent when there is no bitmap. Otherwise it writes the bitmap as a JPEG
     * to external storage and shares it as a stream. If writing fails, it falls back to the text
     * form. In every variant the subject is the title, or "Club Vantaggi" when the title is
     * missing, and the text is the description (or title) plus the page link when there is one.
     */
    void shareImage(String diamond_card, String banner_t, String banner_d, String banner_u, Bitmap ddd){
        boolean esiste_img = false;
        try{
            File f = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "temp_file_"+diamond_card+".jpg");
            // The file name depends only on the first argument, so the file is the one written by
            // an earlier share of the same item.
            esiste_img = f.exists();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // If the file from an earlier share of this item still exists, this branch runs too, so
        // later shares go out as text only.
        if(ddd == null || esiste_img){
            Intent intent2 = new Intent(Intent.ACTION_SEND);
            intent2.setType("text/plain");
            if(banner_t != null && !banner_t.equals("") && !banner_t.equals("null")){
                intent2.putExtra(Intent.EXTRA_SUBJECT, banner_t);
            }
            else{
                intent2.putExtra(Intent.EXTRA_SUBJECT, "Club Vantaggi");
            }
            // With a link, the text ends in a "Clicca per maggiori info:" line. For example, the
            // title "Sconto" with link L gives "Sconto\n\nClicca per maggiori info: L". The menu
            // passes an empty description, so the title is used.
            if(banner_u != null && !banner_u.equals("") && !banner_u.equals("null")){
                if(banner_d != null && !banner_d.equals("") && !banner_d.equals("null")) {
                    intent2.putExtra(Intent.EXTRA_TEXT, banner_d + "\n\nClicca per maggiori info: " + banner_u);
                }
                else{
                    intent2.putExtra(Intent.EXTRA_TEXT, banner_t + "\n\nClicca per maggiori info: " + banner_u);
                }
            }
            else{
                if(banner_d != null && !banner_d.equals("") && !banner_d.equals("null")) {
                    intent2.putExtra(Intent.EXTRA_TEXT, banner_d);
                }
                else{
                    intent2.putExtra(Intent.EXTRA_TEXT, banner_t);
                }
            }
            // The chooser lets the user pick the receiving app every time, instead of a saved
            // default.
            startActivity(Intent.createChooser(intent2, "Condividi con:"));
        }
        else {

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            // Compresses fully in memory at JPEG quality 100 before anything touches the file.
            ddd.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            File f = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "temp_file_" + diamond_card + ".jpg");

            try {
                // Deletes any old file first so createNewFile starts from an empty file.
                if(f.exists()){f.delete();}
                f.createNewFile();
                FileOutputStream fo = new FileOutputStream(f);
                fo.write(bytes.toByteArray());
                fo.flush();
                fo.close();
            } catch (IOException e) {
                // If the file cannot be written, the user still gets the text share, built by the
                // same rules as the text-only branch.
                e.printStackTrace();

                Intent intent2 = new Intent(Intent.ACTION_SEND);
                intent2.setType("text/plain");
                if(banner_t != null && !banner_t.equals("") && !banner_t.equals("null")){
                    intent2.putExtra(Intent.EXTRA_SUBJECT, banner_t);
                }
                else{
                    intent2.putExtra(Intent.EXTRA_SUBJECT, "Club Vantaggi");
                }
                if(banner_u != null && !banner_u.equals("") && !banner_u.equals("null")){
                    if(banner_d != null && !banner_d.equals("") && !banner_d.equals("null")) {
                        intent2.putExtra(Intent.EXTRA_TEXT, banner_d + "\n\nClicca per maggiori info: " + banner_u);
                    }
                    else{
                        intent2.putExtra(Intent.EXTRA_TEXT, banner_t + "\n\nClicca per maggiori info: " + banner_u);
                    }
                }
                else{
                    if(banner_d != null && !banner_d.equals("") && !banner_d.equals("null")) {
                        intent2.putExtra(Intent.EXTRA_TEXT, banner_d);
                    }
                    else{
                        intent2.putExtra(Intent.EXTRA_TEXT, banner_t);
                    }
                }
                startActivity(Intent.createChooser(intent2, "Condividi con:"));
                // Returns so the image Intent below, whose file was not written, is never started.
                return;
            }

            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)); // putting uri of image to be shared
            if (banner_t != null && !banner_t.equals("") && !banner_t.equals("null")) {
                intent.putExtra(Intent.EXTRA_SUBJECT, banner_t);
            } else {
                intent.putExtra(Intent.EXTRA_SUBJECT, "Club Vantaggi");
            }
            if (banner_u != null && !banner_u.equals("") && !banner_u.equals("null")) {
                if (banner_d != null && !banner_d.equals("") && !banner_d.equals("null")) {
                    intent.putExtra(Intent.EXTRA_TEXT, banner_d + "\n\nClicca per maggiori info: " + banner_u);
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, banner_t + "\n\nClicca per maggiori info: " + banner_u);
                }
            } else {
                if (banner_d != null && !banner_d.equals("") && !banner_d.equals("null")) {
                    intent.putExtra(Intent.EXTRA_TEXT, banner_d);
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, banner_t);
                }
            }

            startActivity(Intent.createChooser(intent, "Condividi con:"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById, here and in setGraphic.
        setContentView(R.layout.activity_notizia_dettagli );

        content = (RelativeLayout) findViewById(R.id.relative_layout);

        // getSupportActionBar returns null if the theme has no action bar; the next line assumes
        // one exists.
        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        // The custom back arrow is set only on API 18 (JELLY_BEAN_MR2) and later.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        }
        setTitle("Dettagli Notizia");

        Intent intent = getIntent();
        // Takes the download path when both "id" and "type" are present. The title/desc path below
        // is tried only otherwise. With neither pair, the screen stays unfilled.
        if (intent != null && (intent.getStringExtra("id") != null) && (intent.getStringExtra("type") != null) ){

            banner_id = intent.getStringExtra("id");
            banner_type = intent.getStringExtra("type");

            Log.d("banner_id", ""+banner_id);
            Log.d("banner_type", ""+banner_type);

            // Fare il download

            down = new DownNews();
            // Runs asynchronously, so onCreate returns before any data arrives and setGraphic runs
            // later from onPostExecute.
            down.execute();
        }
        else if (intent != null && (intent.getStringExtra("title") != null) && (intent.getStringExtra("desc") != null) ){

            // Here the content comes ready from the caller and no network call is made.
            title = intent.getStringExtra("title");
            descr = intent.getStringExtra("desc");

            Log.d("title", ""+title);

            // "url" is the image and "urlpage" is the link used when sharing. Either may be
            // missing, in which case the empty default remains.
            if (intent.getStringExtra("url") != null){
                url = intent.getStringExtra("url");
            }
            if (intent.getStringExtra("urlpage") != null){
                url_page = intent.getStringExtra("urlpage");
            }

            // n_id and n_risto are still empty on this path, so btn_conv stays hidden.
            setGraphic();
        }
    }

    /**
     * Binds the current field values to the views. It can run from onCreate or from onPostExecute,
     * and it catches every exception so a missing view only logs instead of crashing.
     */
    private void setGraphic(){

        Log.d("Notizie_Dettagli","setGraphic()");

        try{
            titolo = (TextView)findViewById(R.id.titolo);
            testo = (TextView)findViewById(R.id.desc);
            img = (SmartImageView)findViewById(R.id.img);

            btn_conv = (Button)findViewById(R.id.btn_conv);

            // The button shows only when both the id and the type are non-empty and not the text
            // "null".
            if(n_id != null && n_risto != null && !n_id.equals("") && !n_risto.equals("") && !n_id.equals("null") && !n_risto.equals("null")){
                btn_conv.setVisibility(View.VISIBLE);
            }
            else{
                btn_conv.setVisibility(View.GONE);
            }

            if(img != null && url != null && !url.equals("") && !url.equals("null")) {
                // Glide loads the image asynchronously and center-crops it into the view. A
                // failure thrown here is caught, and the click handler is still attached.
                try{Glide.with(this).load(url).asBitmap().centerCrop().into(img);}
                catch (Exception e){e.printStackTrace();}

                if(img != null){
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Opens the photo viewer with a one-item list holding the current url,
                            // starting at position 0.
                            final ArrayList<ImageModel> data = new ArrayList<>();
                            ImageModel idc = new ImageModel();
                            idc.setUrl("");
                            idc.setUrl(url);
                            data.add(0, idc);

                            int start = 0;
                            Intent intent = new Intent(Notizie_Dettagli.this, Scheda_Convenzionato_Fragment_Foto_Detail_Activity.class);
                            intent.putParcelableArrayListExtra("data", data);
                            intent.putExtra("pos", start);
                            startActivity(intent);
                        }
                    });
                }
            }

            // The title is set as returned, with no second HTML pass.
            if(titolo != null && title != null){
                titolo.setText(title);
            }

            if(testo != null && descr != null){
                // This second fromHtml pass turns the "<br>" markers left by doInBackground into
                // line breaks.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    testo.setText(Html.fromHtml(descr, Html.FROM_HTML_MODE_LEGACY).toString());
                }
                else {
                    testo.setText(Html.fromHtml(descr).toString());
                }
            }

            // Passes the id and the type to the detail screen under "id" and "type". This only
            // makes sense while the button is visible.
            btn_conv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(Notizie_Dettagli.this, Scheda_Convenzionato.class);
                    intent.putExtra("id", n_id);
                    intent.putExtra("type", n_risto);
                    startActivity(intent);
                }
            });
        }catch (Exception e){
            // Exceptions are logged and swallowed, so any views bound before the failure keep
            // their new content.
            e.printStackTrace();
        }
    }


    /**
     * Can be called from any thread because it posts its work to the UI thread. DownNews calls it
     * from its worker thread.
     */
    public void showAToast (final String st) {
        runOnUiThread(new Runnable() {
            public void run() {
                // From Lollipop on, it tries a Snackbar with a close action first and falls back
                // to a Toast if that fails. Earlier versions use only the Toast.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){

                    try{
                        // The Snackbar is anchored to the root RelativeLayout captured in
                        // onCreate.
                        final Snackbar snackBar = Snackbar.make(content, st, Snackbar.LENGTH_LONG);
                        snackBar.setAction(getResources().getString(R.string.messaggio_chiudi), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackBar.dismiss();
                            }
                        });
                        snackBar.show();
                    }catch (Exception e){
                        e.printStackTrace();
                        // Reuses the existing toast when it has a view, by replacing its text.
                        // Otherwise it creates a new one, so repeated messages update one Toast
                        // instead of stacking new ones.
                        try{
                            // throws while no toast view exists yet
                            toast.getView().isShown();
                            toast.setText(st);
                        }
                        catch (Exception e2)
                        {
                            e2.printStackTrace();
                            toast = Toast.makeText(Notizie_Dettagli.this, st, Toast.LENGTH_LONG);
                        }
                        toast.show();
                    }

                }
                else{

                    // Uses the same reuse-or-create logic as the fallback above.
                    try{
                        // throws while no toast view exists yet
                        toast.getView().isShown();
                        toast.setText(st);
                    }
                    catch (Exception e)
                    {
                        toast = Toast.makeText(Notizie_Dettagli.this, st, Toast.LENGTH_LONG);
                    }
                    toast.show();

                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.notizie_dettagli, menu);

        // Returning the super result keeps the inflated menu shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The Up arrow just closes this activity.
            case android.R.id.home:

                finish();
                break;
            case R.id.share:

                Bitmap ddd = null;
                // Takes the bitmap currently shown, but only when the drawable is a
                // BitmapDrawable. Any other drawable throws here, is caught, and leaves ddd null,
                // which leads to a text-only share.
                try{if(img != null && img.getDrawable() != null && (((BitmapDrawable)img.getDrawable().getCurrent()).getBitmap()) != null){ddd = (((BitmapDrawable)img.getDrawable().getCurrent()).getBitmap());}}catch(Exception e){e.printStackTrace();}
                try{
                    // Only Android M and later need the runtime storage permission check. Earlier
                    // versions share directly.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The description is passed empty, so the shared text is built from the
                        // title and url_page.
                        shareImageWrapper(banner_id, title, "", url_page, ddd);
                    }
                    else {
                        shareImage(banner_id, title, "", url_page, ddd);
                    }
                }
                catch (Exception ex){ex.printStackTrace();}

                /*
                Potrai vedere il tasto condividi che ti mostrerà una specie di activity con tutte le applicazioni installate nel tuo cellulare attraverso le quali è possibile condividere il contenuto selezionato.
                */
                break;
        }

        // Both handled items still fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * These lifecycle overrides only delegate to the superclass. They do not touch DownNews or the
     * dialog.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }
}
