/*
 * Shows a points-collection screen: the user's point total comes in as an Intent extra, and an
 * award list is downloaded from the server each time the activity resumes. onResume either shows a
 * blocking retry dialog when offline or starts a fresh DownAwards task. That task's background
 * step parses the JSON into the shared fields awards_list and desc_awards. Its completion step
 * then calls setupGraphic on the UI thread, which rebuilds one row per award and marks each as
 * redeemable when the total reaches its cost. The progress dialog aDialog is shared between the
 * task, setupGraphic and the lifecycle callbacks, which all dismiss it.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import it.torvirel.app.model.Award;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Lista_Premi extends AppCompatActivity {

    /**
     * Log tag used by the lifecycle callbacks below.
     */
    String TAG = "Lista_Premi";

    LinearLayout list_awards;

    TextView textView;

    ProgressDialog aDialog;
    AlertDialog connDialog;

    /**
     * Replaced with a new instance on every onResume, because an AsyncTask instance can be
     * executed only once.
     */
    DownAwards d_awards = new DownAwards();
    /**
     * Set to true each time a download finishes, just before the list is rebuilt.
     */
    boolean down_awardsPoints;

    /**
     * Kept as a string and converted with Integer.parseInt only when each award's redeemability is
     * checked; defaults to "0".
     */
    String total_points = "0";

    /**
     * HTML text from the server's top-level "desc" field; while it is empty or "null", the block
     * that holds textView is hidden.
     */
    String desc_awards = "";

    /**
     * Replaced by a new list at the start of every download and read by setupGraphic once the task
     * completes.
     */
    ArrayList<Award> awards_list = new ArrayList<>();

    LinearLayout linearLay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_premi);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled (true);
            getSupportActionBar().setIcon (R.drawable.ic_back);
        }
        setTitle("Raccolta Punti");

        textView = findViewById(R.id.text_message);
        // Placeholder shown until the download ends; the same view later receives the award
        // description or the error message.
        textView.setText("In attesa del download...");

        Intent extra = this.getIntent();
        // The extra is used only if present, non-empty and not the literal "null"; for example an
        // extra of "null" leaves total_points at "0", so only awards costing 0 points appear
        // redeemable.
        if(extra.hasExtra("total_points") &&
                extra.getStringExtra("total_points") != null &&
                !extra.getStringExtra("total_points").equals("") &&
                        !extra.getStringExtra("total_points").equals("null")){

            total_points = extra.getStringExtra("total_points");
        }
        else{
            total_points = "0";
        }


    }

    /**
     * Runs on the UI thread from onPostExecute; it clears and rebuilds the whole list, then closes
     * the progress dialog opened by the task.
     */
    void setupGraphic(){

        findViewById(R.id.scrollView);
        list_awards = findViewById(R.id.list_awards);
        // Clearing is needed because every onResume starts a new download, and without it
        // returning to the screen would append a second copy of each row.
        list_awards.removeAllViewsInLayout();

        linearLay = findViewById(R.id.linearLay);

        if(desc_awards != null && !desc_awards.equals("") && !desc_awards.equals("null")){

            // Passed to Html.fromHtml as the image getter, so it is asked for a drawable for each
            // img tag in the description.
            URLImageParser p = new URLImageParser(textView, this);
            Spanned htmlSpan;
            // FROM_HTML_MODE_LEGACY on API 24+ keeps the same parsing as the older two-argument
            // overload used below.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                htmlSpan = Html.fromHtml(desc_awards,Html.FROM_HTML_MODE_LEGACY, p, null);
            } else {
                htmlSpan = Html.fromHtml(desc_awards, p, null);
            }

            textView.setText(htmlSpan);

            linearLay.setVisibility(View.VISIBLE);

        }else{

            linearLay.setVisibility(View.GONE);
        }

        LayoutInflater aInflater = LayoutInflater.from(this);

        for(int j= 0; j<awards_list.size(); j++){

            // Each row is inflated without a parent and only added to list_awards at the end of
            // the iteration.
            View menuItemView = aInflater.inflate(R.layout.awards_list_item, null, false);

            ImageView img = menuItemView.findViewById(R.id.img);
            TextView name = menuItemView.findViewById(R.id.name);
            TextView desc = menuItemView.findViewById(R.id.desc);
            TextView obtain = menuItemView.findViewById(R.id.obtain);
            TextView text_points = menuItemView.findViewById(R.id.text_points);
            TextView text_points3 = menuItemView.findViewById(R.id.text_points_2);

            // Awards with an image address load it through Glide with the transformed result
            // cached on disk; the others show the bundled premio drawable.
            if(awards_list.get(j).getImg() != null && !awards_list.get(j).getImg().equals("") && !awards_list.get(j).getImg().equals("null")){
                try{

                    Glide.with(this)
                            .load(awards_list.get(j).getImg())
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(img);

                }catch(Exception e){

                    // Exceptions are only printed, so one failing image load does not stop the
                    // remaining rows from being built.
                    e.printStackTrace();
                }

            }else{
                try{

                    Glide.with(this)
                            .load(R.drawable.premio)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(img);

                }catch(Exception e){

                    e.printStackTrace();
                }
            }

            // SETTING DELLA CELLA NEL NAME
            if(awards_list != null &&
                    awards_list.size() > 0 &&
                    awards_list.size() > j &&
                    awards_list.get(j) != null &&
                    awards_list.get(j).getNome() != null &&
                    !awards_list.get(j).getNome().equals("") &&
                    !awards_list.get(j).getNome().equals("null")){

                // doInBackground already substitutes "Nome non disponibile" for a missing name, so
                // this check is a second guard using the same text.
                name.setText(awards_list.get(j).getNome());

            }else{
                name.setText("Nome non disponibile");
            }

            // SETTING DELLA CELLA NELLA DESC
            if(awards_list != null &&
                    awards_list.size() > 0 &&
                            awards_list.size() > j &&
                    awards_list.get(j) != null &&
                    awards_list.get(j).getDesc() != null &&
                    !awards_list.get(j).getDesc().equals("") &&
                    !awards_list.get(j).getDesc().equals("null")){

                desc.setText(awards_list.get(j).getDesc());

            }else{
                desc.setText("Descrizione non disponibile");
            }

            // SETTING DELL'OBTAIN
            if(awards_list != null &&
                    awards_list.size() > 0 &&
                    awards_list.size() > j &&
                    awards_list.get(j) != null &&
                    awards_list.get(j).getPunti() != null &&
                    !awards_list.get(j).getPunti().equals("") &&
                    !awards_list.get(j).getPunti().equals("Errore Download") &&
                    !awards_list.get(j).getPunti().equals("Numero di punti non disponibile") &&
                    total_points != null &&
                    !total_points.equals("Errore Download") &&
                    !awards_list.get(j).getPunti().equals("null") &&
                    Integer.parseInt(total_points) >= Integer.parseInt(awards_list.get(j).getPunti())){

                // Reached only when the cost is a real value and not one of the placeholder
                // strings, and the total is at least that cost after both are parsed as integers:
                // a total of "120" against "100" is redeemable, against "150" it is not.
                obtain.setText("Premio riscattabile");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From API 23 the two-argument getColor resolves the colour against the
                    // current theme; older versions use the single-argument form.
                    obtain.setTextColor(getResources().getColor(R.color.expire_3, getTheme()));

                } else {

                    obtain.setTextColor(getResources().getColor(R.color.expire_3));
                }

            }else{
                obtain.setText("Premio non riscattabile");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    obtain.setTextColor(getResources().getColor(R.color.expire_0, getTheme()));
                } else {

                    obtain.setTextColor(getResources().getColor(R.color.expire_0));
                }

            }

            // SETTING DEL TEXT POINTS
            if(awards_list != null &&
                    awards_list.size() > 0 &&
                    awards_list.size() > j &&
                    awards_list.get(j) != null &&
                    awards_list.get(j).getPunti() != null &&
                    !awards_list.get(j).getPunti().equals("") &&
                    !awards_list.get(j).getPunti().equals("null")){

                // A missing cost arrives here as the placeholder "Numero di punti non
                // disponibile", which passes this check and is shown as the point text.
                text_points.setText(awards_list.get(j).getPunti());
                // Only an exact "1" takes the singular "punto"; "0" and every other value read
                // "punti".
                if(awards_list.get(j).getPunti().equals("1")){

                    text_points3.setText("punto");
                }else{

                    text_points3.setText("punti");
                }

            }else{
                // Reached only when the stored points value is null, empty or "null", which the
                // download step never produces.
                text_points.setText("N.D.");
                text_points3.setText("");
            }

            list_awards.addView(menuItemView);

        }

        // Asks for a new layout pass once all rows have been added.
        list_awards.requestLayout();

        // aDialog is null if the activity has already paused, so this check avoids dismissing a
        // dialog that is no longer there.
        if(aDialog != null){
            aDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Called after the default back handling, so the activity is closed even if that handling
        // did not finish it.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_rules:

                // The rules menu item opens the Regolamento screen on top of this one.
                Intent intent2 = new Intent(this, Regolamento.class);
                startActivity(intent2);
                return true;

            case android.R.id.home:

                // The action bar's up arrow closes this screen instead of navigating to a parent
                // activity.
                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.lista_premi, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Connectivity is checked on every resume, so the download is retried whenever the user
        // returns to the screen.
        if(!isNetworkAvailable()){

            // Any previous offline dialog is closed first, so repeated retries do not stack
            // several copies.
            if(connDialog != null){
                connDialog.dismiss();
            }

            // ALLARME CONNESSIONE INTERNET
            android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
            // Not cancelable, so the user must choose either retry or back.
            dialog.setCancelable(false);
            dialog.setTitle(getResources().getString(R.string.messaggio_errore_connessione));

            dialog.setMessage(getResources().getString(R.string.messaggio_connessione));

            dialog.setPositiveButton(getResources().getString(R.string.messaggio_ritenta), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Calls onResume directly, which repeats the connectivity check and either
                    // shows a new dialog or starts the download.
                    onResume();
                }
            });

            dialog.setNegativeButton(getResources().getString(R.string.messaggio_indietro), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    finish();
                }
            });

            connDialog = dialog.show();

        }else{

            try{

                // A fresh task is created here because the previous instance may already have run.
                d_awards = new DownAwards();
                d_awards.execute();

            }catch (Throwable e){

                String MY_DEBUG_TAG = "ERRORE:";
                Log.d(MY_DEBUG_TAG, ""+e);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(""+TAG, "onPause");
        // The same dismiss-and-clear is repeated in onStop and onDestroy, so the dialog is
        // released whichever callback runs, and setupGraphic skips it once it is null.
        if(aDialog != null){
            aDialog.dismiss();
        }
        aDialog = null;
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d(""+TAG, "onStop");
        if(aDialog != null){
            aDialog.dismiss();
        }
        aDialog = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(""+TAG, "onDestroy");
        if(aDialog != null){
            aDialog.dismiss();
        }
        aDialog = null;
    }

    private boolean isNetworkAvailable() {

        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    //AsyncTask to download the awards list
    private class DownAwards extends AsyncTask<Void, Void, Vector<String>> {

        @Override
        protected void onPreExecute() {

            // onPreExecute already runs on the UI thread, so runOnUiThread runs this block
            // immediately.
            runOnUiThread(new Runnable() {
                public void run() {
                    aDialog = ProgressDialog.show(Lista_Premi.this, "", "Download in corso...", true);
                    aDialog.setIndeterminate(false);
                    // Cancelling the dialog with back only closes the dialog; the download task
                    // keeps running.
                    aDialog.setCancelable(true);
                    aDialog.show();
                }
            });
        }

        @Override
        protected Vector<String> doInBackground(Void... params) {

            // This vector is returned empty on every path; results reach the UI only through
            // awards_list and desc_awards.
            Vector<String> ret = new Vector<String>();
            // A new list is assigned before the request, so a failed or inactive download leaves
            // an empty or partly filled list rather than the previous one.
            awards_list = new ArrayList<>();

            HttpURLConnection urlConnection = null;
            BufferedReader ro = null;

            try {

                URL url = new URL(Server.HOST + "/smartApp/json/get_awards.php");
                Log.d("DownAwards", ""+url);

                urlConnection = (HttpURLConnection) url.openConnection();
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                ro = new BufferedReader(new InputStreamReader(in));
                String line;
                StringBuilder sb = new StringBuilder();

                // readLine drops line breaks, which does not affect JSON parsing of the joined
                // text.
                while ((line = ro.readLine()) != null) {

                    sb.append(line);
                }

                JSONObject object = new JSONObject(sb.toString());

                // Unless "attivo" is exactly "1", the task ends here with no awards; onPostExecute
                // still runs and shows an empty list.
                if(object.isNull("attivo") || !object.getString("attivo").equals("1")){

                    return ret;
                }

                if(!object.isNull("desc") && !object.getString("desc").equals("") && !object.getString("desc").equals("null")){

                    // desc_awards is only overwritten with a non-empty value, so a description
                    // from an earlier download stays when the new response has none.
                    desc_awards = object.getString("desc");
                }

                if(!object.isNull("lista") && object.getJSONArray("lista").length() > 0){

                    JSONArray lista = object.getJSONArray("lista");

                    for(int i = 0; i<lista.length(); i++){

                        JSONObject element = lista.getJSONObject(i);

                        Award aAward = new Award();

                        // ID AWARD
                        if((element.isNull("id") || element.getString("id") == null || element.getString("id").equals("") || element.getString("id").equals("null"))){

                            // Awards without a usable id are skipped entirely and never shown.
                            continue;
                        }else{
                            aAward.setId(element.getString("id"));
                        }

                        // NOME DEL PREMIO
                        if((element.isNull("nome") || element.getString("nome") == null || element.getString("nome").equals("") || element.getString("nome").equals("null"))){

                            aAward.setNome("Nome non disponibile");
                        }else{
                            aAward.setNome(element.getString("nome"));
                        }

                        // DESCRIZIONE DEL PREMIO
                        if((element.isNull("desc") || element.getString("desc") == null || element.getString("desc").equals("") || element.getString("desc").equals("null"))){

                            aAward.setDesc("Descrizione non disponibile");
                        }else{
                            aAward.setDesc(element.getString("desc"));
                        }

                        // NUMERO DI PUNTI PER CAPIRE SE SBLOCCATO O MENO
                        if((element.isNull("punti") || element.getString("punti") == null || element.getString("punti").equals("") || element.getString("punti").equals("null"))){

                            // Placeholder text used in place of a cost; setupGraphic excludes it
                            // before parsing the points.
                            aAward.setPunti("Numero di punti non disponibile");
                        }else{
                            aAward.setPunti(element.getString("punti"));
                        }

                        // QUANTITÀ RESIDUA DI PREMI OTTENIBILI
                        if((element.isNull("qta") || element.getString("qta") == null || element.getString("qta").equals("") || element.getString("qta").equals("null"))){

                            aAward.setQta("Quantità residua non disponibile");
                        }else{
                            aAward.setQta(element.getString("qta"));
                        }

                        // IMMAGINE
                        if((element.isNull("img") || element.getString("img") == null || element.getString("img").equals("") || element.getString("img").equals("null"))){

                            // An empty image makes setupGraphic fall back to the bundled drawable.
                            aAward.setImg("");
                        }else{
                            aAward.setImg(element.getString("img"));
                        }

                        awards_list.add(aAward);
                    }
                }

            } catch (Exception ex) {
                // Any failure, whether network, HTTP or JSON, ends up here; awards parsed before
                // the failure stay in awards_list and are still rendered.
                Log.d("Qui", "Allarme!");
                ex.printStackTrace();
                Log.d("ERRORE DOWNLOAD", "Il Download dei premi non è andato a buon fine [0_0].");

                // QUI POTETE MODIFICARE IL MESSAGGIO IN CASO DI ERRORE
                runOnUiThread(new Runnable() {
                    public void run() {

                        // Posted to the UI thread because the view cannot be changed from the
                        // background thread.
                        textView.setText("Il download dei premi non è andato a buon fine.");
                    }
                });

                if(aDialog != null){
                    aDialog.dismiss();
                }
            } finally {
                // The reader is closed and the connection released on every path, including the
                // early return for an inactive list.
                if(ro != null){
                    try{
                        ro.close();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                if(urlConnection != null){
                    urlConnection.disconnect();
                }
            }

            return ret;
        }

        @Override
        protected void onProgressUpdate(Void... voids) {
        }

        @Override
        protected void onPostExecute(Vector<String> values) {

            // onPostExecute runs on the UI thread after doInBackground returns, whether the
            // download succeeded or failed.
            down_awardsPoints = true;
            setupGraphic();
        }
    }
}
