/*
 * Builds list rows from parallel lists (logo URL, id, name, excellence flag, street, city, extra
 * value), picking the row layout and how the extra value is shown from a mode string. In mode "p"
 * each row gets a cancel icon; confirming its dialog stores the row's id in idnow and starts
 * DeletePref. DeletePref shows a progress dialog and calls the server's bookmark-removal endpoint
 * with the user's name, hash and that id. It parses the returned JSON array into
 * Object_Convenzionato entries, using capitalizeString to normalise text, then hands them to the
 * hosting Menu_Activity and asks it to redraw its bookmarks view. The delete path casts the
 * context to Menu_Activity, so the adapter must be hosted by one when mode "p" is used.
 */
package it.torvirel.app.adapter;

import it.torvirel.app.Server;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import it.torvirel.app.Menu_Activity;
import it.torvirel.app.Object_Convenzionato;
import it.torvirel.app.R;
import it.torvirel.app.SmartImageView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backed by the name list, so the row count follows nome; every other list is read by the same
 * position index.
 */
public class Custom_List_Results extends ArrayAdapter<String> {
    private final ArrayList<String> logo;
    private final ArrayList<String> nome;
    /**
     * Row ids, read by the confirm dialog to pick the entry that DeletePref removes.
     */
    public final ArrayList<String> ids;
    /**
     * Excellence flag per row; only the value 1 shows the badge.
     */
    private final ArrayList<Integer> eccellenza;
    private final ArrayList<String> via;
    private final ArrayList<String> citta;
    /**
     * Extra value per row; its formatting depends on modalita ("r" pads it to four characters, "d"
     * and "speciale_feste" swap dots for commas).
     */
    private final ArrayList<String> extra;
    /**
     * Selects layout and extra formatting: "p" is the favourites layout with a cancel icon, "" and
     * "p" hide the extra, and "r", "d" and "speciale_feste" format it as described in getView.
     */
    private final String modalita;
    private final AppCompatActivity context;
    /**
     * View references are overwritten on every getView call, so they only point at the row being
     * built in that call.
     */
    SmartImageView immagine;
    TextView c_id, c_nome, c_via, c_citta, c_extra;
    RelativeLayout c_eccellenza;
    ProgressDialog aDialog;
    ImageView c_cancel;
    /**
     * Id of the row whose deletion was confirmed; DeletePref reads this field instead of taking a
     * parameter, so it must be set before the task starts.
     */
    String idnow="";

    public Custom_List_Results(AppCompatActivity context, ArrayList<String> logo, ArrayList<String> ids, ArrayList<String> nome,
                               ArrayList<Integer> eccellenza, ArrayList<String> via, ArrayList<String> citta, ArrayList<String> extra,
                               String modalita) {
        // Passing nome to the superclass makes getCount equal its size; logo, ids and extra are
        // indexed without a size check, so they need at least as many entries as nome.
        super(context, R.layout.risultati_list_item, nome);
        this.context = context;
        this.logo = logo;
        this.nome = nome;
        this.ids = ids;
        this.eccellenza = eccellenza;
        this.via = via;
        this.citta = citta;
        this.extra = extra;
        this.modalita = modalita;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Captured by the click listeners so the dialog can read the row's name and id when it is
        // clicked.
        final int position_now=position;
        View rowView = null;
        LayoutInflater inflater = context.getLayoutInflater();
        if (modalita.equals("p")) {
            rowView = inflater.inflate(R.layout.preferiti_list_item, null, true);
            c_cancel = (ImageView) rowView.findViewById(R.id.cancel);
            c_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks whether to remove the named entry from favourites; "Cancella" starts
                    // the deletion and "Annulla" just closes the dialog.
                    new AlertDialog.Builder(context).setMessage(
                            "Sei sicuro di voler cancellare ''" + nome.get(position_now) + "'' dai tuoi preferiti?")
                            .setPositiveButton("Cancella", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Must run before execute, because doInBackground builds the
                                    // request from this shared field.
                                    idnow = ids.get(position_now);
                                    Log.i("ELIMINAZIONE PREFERITO", "START");
                                    try {
                                        // A new task object is made on each confirmation, since an
                                        // AsyncTask can run only once; the catch only covers
                                        // failures when starting it, while errors in the request
                                        // are handled inside doInBackground.
                                        new DeletePref().execute();
                                    } catch (Throwable ex) {
                                        Log.d("TEST 1", "ERRORE");
                                        Log.d("ERRORE:",ex+"");
                                    }
                                }
                            }).setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    }).show();
                }
            });
        } else
            rowView = inflater.inflate(R.layout.risultati_list_item, null, true);
        // Both layouts have to provide these ids, because the looked-up views are used below
        // without null checks.
        immagine = (SmartImageView) rowView.findViewById(R.id.logo);
        c_id = (TextView) rowView.findViewById(R.id.id_hidden);
        c_eccellenza = (RelativeLayout) rowView.findViewById(R.id.ecc_lay);
        c_nome = (TextView) rowView.findViewById(R.id.nome);
        c_via = (TextView) rowView.findViewById(R.id.via);
        c_citta = (TextView) rowView.findViewById(R.id.citta);
        c_extra = (TextView) rowView.findViewById(R.id.extra);

        //INFORMAZIONI
        //LOGO SRC
        String logosrc = logo.get(position);
        // Skips null, empty, the text "null" in any case, and paths ending in "/null" or "/Null";
        // the image view then keeps whatever its freshly inflated layout shows.
        if (logosrc != null && !logosrc.equals("") && !logosrc.toLowerCase().equals("null") && !logosrc.endsWith("/null") && !logosrc.endsWith("/Null")) {
            // Glide centre-crops the image and caches the transformed result on disk, so later
            // rows with the same URL skip the resize.
            Glide.with(context).load(logosrc).centerCrop().diskCacheStrategy(DiskCacheStrategy.RESULT).into(immagine);
        }

        //ID
        c_id.setText(ids.get(position));
        //NOME
        if (nome != null && nome.size()>0 && nome.size()>position && nome.get(position)!=null && !nome.get(position).equals("")) {
            // Missing, null or empty names fall back to the fixed label "Nome Convenzionato".
            c_nome.setText(nome.get(position));
        }else
            c_nome.setText("Nome Convenzionato");
        //ECCELLENZA
        if (eccellenza != null && eccellenza.size()>0 && eccellenza.size()>position && eccellenza.get(position)!=null && eccellenza.get(position)==1) {
            // GONE removes the badge's space from the layout when the flag is absent, null or any
            // value other than 1.
            c_eccellenza.setVisibility(View.VISIBLE);
        }else
            c_eccellenza.setVisibility(View.GONE);
        //VIA
        if (via != null && via.size()>0 && via.size()>position && via.get(position)!=null && !via.get(position).equals("") && !via.get(position).toLowerCase().equals("null")) {
            // Street is blanked when missing, empty or the literal "null" in any case; city below
            // follows the same rule.
            c_via.setText(via.get(position));
        }else
            c_via.setText("");
        //CITTA
        if (citta != null && citta.size()>0 && citta.size()>position && citta.get(position)!=null && !citta.get(position).equals("") && !citta.get(position).toLowerCase().equals("null")) {
            c_citta.setText(citta.get(position));
        }else
            c_citta.setText("");


        //EXTRA
        if (modalita.equals("") || modalita.equals("p")) {
            // INVISIBLE keeps the extra field's space, so rows stay aligned even though nothing is
            // shown.
            c_extra.setVisibility(View.INVISIBLE);
            if (modalita.equals("p")) {
                c_cancel.setVisibility(View.VISIBLE);
                c_cancel.setEnabled(true);
            }
        }else{
            if (c_cancel!=null) {
                c_cancel.setVisibility(View.INVISIBLE);
                c_cancel.setEnabled(false);
            }
            // Rating mode: the value is forced to exactly four characters, e.g. "7" becomes "7."
            // then "7.00", "3.5" becomes "3.50", and "4.256" is cut to "4.25".
            if(modalita.equals("r")){
                // Porta il valore a esattamente 4 caratteri
                String tempStr=extra.get(position);
                // A dot is appended only to short values without one, so single or two-digit
                // integers become decimals before padding.
                if (!tempStr.contains(".") && tempStr.length()<3)
                    tempStr += ".";
                if (tempStr.length()>4)
                    tempStr=tempStr.substring(0, 4);
                else if (tempStr.length()<4)
                    do {
                        tempStr += "0";
                    } while (tempStr.length() < 4);

                // After padding, a zero value like "0" ends as "0.00" and matches here; an empty
                // source or the text "null" (four characters, left unchanged) also shows "N.D.".
                if (tempStr.equals("0") || tempStr.equals("0.0") || tempStr.equals("0.00")  || extra.get(position).equals("") || tempStr.equals("null")) {
                    c_extra.setText("N.D.");
                    // The grey background is safe to set without a reset branch because every row
                    // is inflated fresh.
                    c_extra.setBackgroundColor(Color.LTGRAY);
                } else
                    c_extra.setText(tempStr);
            }
            else if(modalita.equals("d")) {
                // Distance-style mode: an empty value hides the field, otherwise dots become
                // commas, e.g. "2.5" shows as "2,5".
                if (extra.get(position).equals(""))
                    c_extra.setVisibility(View.INVISIBLE);
                else {
                    String tempStr = extra.get(position).replace(".", ",");
                    c_extra.setText(tempStr);
                }
            } else if(modalita.equals("speciale_feste")){
                // In this mode the city line is made bold, keeping its current typeface family.
                c_citta.setTypeface(c_citta.getTypeface(), Typeface.BOLD);
                if (extra.get(position).equals(""))
                    c_extra.setVisibility(View.INVISIBLE);
                else {
                    // Shown as a price with decimal comma and euro sign, e.g. "12.5" becomes "12,5
                    // €", on a white field with black text.
                    String tempStr = extra.get(position).replace(".", ",");
                    c_extra.setText(tempStr + " €");
                    c_extra.setBackground(getContext().getResources().getDrawable(R.drawable.edittext_white));
                    c_extra.setTextColor(Color.BLACK);
                }
            }
        }
        return rowView;
    };

    /**
     * Lowercases the text, then uppercases the first letter at the start and after whitespace,
     * '.', apostrophe, '/', '\\' or '-'; e.g. "VIA DELL'ORTO-NORD" becomes "Via Dell'Orto-Nord".
     * Digits neither count as that first letter nor reset the flag, so "3rd" becomes "3Rd".
     */
    public static String capitalizeString(String string) {
        char[] chars = string.toLowerCase().toCharArray();
        boolean found = false;
        for (int i=0; i<chars.length; i++) {
            if (!found && Character.isLetter(chars[i])) {
                chars[i] = Character.toUpperCase(chars[i]);
                found = true;
            } else if (Character.isWhitespace(chars[i])||chars[i]=='.'||chars[i]=='\''||chars[i]=='/'||chars[i]=='\\'||chars[i]=='-') {
                found = false;
            }
        }
        return String.valueOf(chars);
    }

    /**
     * Background deletion of the bookmark identified by idnow; the result is the server's returned
     * list, or null on any failure.
     */
    private class DeletePref extends AsyncTask<Void, Void, List<Object_Convenzionato>> {
        @Override
        protected void onPreExecute() {

            // The dialog is stored in aDialog so onPostExecute can dismiss it; making it
            // non-cancelable keeps the user waiting until the request finishes.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    aDialog = ProgressDialog.show(context, "","Attendere prego...", true);
                    aDialog.setIndeterminate(false);
                    aDialog.setCancelable(false);
                    aDialog.show();
                }
            });

        }

        @Override
        protected List<Object_Convenzionato> doInBackground(Void... params) {
            List<Object_Convenzionato> convs_temp = new ArrayList<Object_Convenzionato>();
            Vector<String> albumList = new Vector<String>();
            HttpURLConnection url = null;
            try {
                //Lettura risposta JSON
                Log.d("test delete", Server.HOST + "/smartApp/json/remove_bookmark_new.php?username=" + ((Menu_Activity) getContext()).USER.replace(" ", "%20") + "&id=" + idnow);
                // Each parameter is URI-encoded, so spaces or '&' in the user name, hash or id
                // cannot break the query string.
                url = (HttpURLConnection) (new URL(Server.HOST + "/smartApp/json/remove_bookmark_new.php?username=" + Uri.encode(((Menu_Activity) getContext()).USER) + "&hash=" + Uri.encode(((Menu_Activity) getContext()).PASS) + "&id=" + Uri.encode(idnow))).openConnection();
                // The body is read line by line into one string; readLine drops the line breaks,
                // which JSON parsing does not need.
                InputStream in = new BufferedInputStream(url.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while((line = reader.readLine()) != null){
                    sb.append(line);
                }
                reader.close();

                // Parse JSONArray
                JSONArray jarray = new JSONArray(sb.toString());

                for (int n = 0; n < jarray.length(); n++) {
                    JSONObject object = jarray.getJSONObject(n);
                    // Entries without a usable id are skipped, so the list can be shorter than the
                    // array.
                    if (!object.isNull("id") && object.getString("id") != null && !object.getString("id").equals("") && !object.getString("id").toLowerCase().equals("null")) {
                        // i is the index of the entry just added, so the setters below address it.
                        int i = convs_temp.size();
                        convs_temp.add(new Object_Convenzionato());

                        //ID
                        convs_temp.get(i).setId(object.getString("id"));

                        //NOME
                        if (!object.isNull("name") && object.getString("name") != null && !object.getString("name").equals("")) {
                            String nome = capitalizeString(object.getString("name"));
                            convs_temp.get(i).setNome(nome);
                        }

                        //RATING
                        if (!object.isNull("rating") && object.getString("rating") != null && !object.getString("rating").equals("") && !object.getString("rating").toLowerCase().equals("null")) {
                            // A non-numeric rating makes Float.parseFloat throw, which aborts the
                            // whole parse and yields null.
                            convs_temp.get(i).setRating(Float.parseFloat(object.getString("rating")));
                        }

                        //QUALITA
                        if (!object.isNull("quality") && object.getString("quality") != null && !object.getString("quality").equals("") && !object.getString("quality").toLowerCase().equals("null")) {
                            // Quality defaults to "0" when missing, empty or "null".
                            convs_temp.get(i).setQuality(object.getString("quality"));
                        }else
                            convs_temp.get(i).setQuality("0");

                        //LOGOSRC
                        if (!object.isNull("logoSrc") && object.getString("logoSrc") != null && !object.getString("logoSrc").equals("") && !object.getString("logoSrc").toLowerCase().equals("null")) {
                            convs_temp.get(i).setLogo(object.getString("logoSrc"));
                        }

                        //LOCATION
                        if (!object.isNull("location") && object.getString("location") != null && !object.getString("location").equals("") && !object.getString("location").toLowerCase().equals("null")) {
                            // The location value holds a JSON array as text and is parsed again;
                            // one Location object is reused for every element and set each time,
                            // so it ends with the last element's values.
                            String location = object.getString("location");
                            JSONArray locarray = new JSONArray(location);
                            Object_Convenzionato.Location loc = convs_temp.get(i).new Location();
                            for (int j = 0; j < locarray.length(); j++) {
                                JSONObject locobj = locarray.getJSONObject(j);
                                String indi="", citt="", prov="", zipc="";
                                // Coordinates start at -1 but are reset to 0 below when absent or
                                // "null"; only an empty string leaves -1, e.g. latitude "" stays
                                // -1 while a missing latitude becomes 0.
                                double lati=-1, longi=-1;
                                if (!locobj.isNull("address") && locobj.getString("address") != null && !locobj.getString("address").equals("") && !locobj.getString("address").toLowerCase().equals("null"))
                                    indi=capitalizeString(Html.fromHtml(locobj.getString("address")).toString());
                                if (!locobj.isNull("city") && locobj.getString("city") != null && !locobj.getString("city").equals("") && !locobj.getString("city").toLowerCase().equals("null"))
                                    citt=capitalizeString(Html.fromHtml(locobj.getString("city")).toString());
                                if (!locobj.isNull("province") && locobj.getString("province") != null && !locobj.getString("province").equals("") && !locobj.getString("province").toLowerCase().equals("null"))
                                    prov=capitalizeString(Html.fromHtml(locobj.getString("province")).toString());
                                if (!locobj.isNull("zipCode") && locobj.getString("zipCode") != null && !locobj.getString("zipCode").equals("") && !locobj.getString("zipCode").toLowerCase().equals("null"))
                                    zipc=locobj.getString("zipCode");
                                if (!locobj.isNull("latitude") && locobj.getString("latitude") != null && !locobj.getString("latitude").equals("") && !locobj.getString("latitude").toLowerCase().equals("null"))
                                    lati=locobj.getDouble("latitude");
                                if (!locobj.isNull("longitude") && locobj.getString("longitude") != null && !locobj.getString("longitude").equals("") && !locobj.getString("longitude").toLowerCase().equals("null"))
                                    longi=locobj.getDouble("longitude");

                                if (indi.toLowerCase().equals("null"))
                                    indi = "";
                                if (citt.toLowerCase().equals("null"))
                                    citt = "";
                                if (prov.toLowerCase().equals("null"))
                                    prov = "";
                                if (prov.toLowerCase().equals("null"))
                                    prov = "";
                                if (locobj.isNull("latitude") || locobj.getString("latitude").toLowerCase().equals("null"))
                                    lati = 0;
                                if (locobj.isNull("longitude") || locobj.getString("longitude").toLowerCase().equals("null"))
                                    longi = 0;

                                loc.setIndirizzo(indi);
                                loc.setCitta(citt);
                                loc.setProvincia(prov);
                                loc.setZipcode(zipc);
                                loc.setLat(lati);
                                loc.setLon(longi);
                                convs_temp.get(i).setLocation(loc);
                            }
                        }else{
                            // Without a location the entry still gets one, with empty strings and
                            // coordinates 0,0, so readers need no null check.
                            Object_Convenzionato.Location loc = convs_temp.get(i).new Location();
                            loc.setIndirizzo("");
                            loc.setCitta("");
                            loc.setProvincia("");
                            loc.setZipcode("");
                            loc.setLat(0);
                            loc.setLon(0);
                            convs_temp.get(i).setLocation(loc);
                        }

                        //CONTATTI
                        if (!object.isNull("contact") && object.getString("contact") != null && !object.getString("contact").equals("") && !object.getString("contact").toLowerCase().equals("null")) {
                            String contact = object.getString("contact");
                            // The contact object must contain phone, mobile, email and web arrays;
                            // a missing key throws and aborts the whole parse.
                            JSONArray tel=object.getJSONObject("contact").getJSONArray("phone");
                            String arr_tel[]=new String [tel.length()];
                            for (int j=0; j<tel.length(); j++){
                                arr_tel[j]=tel.getString(j);
                            }
                            JSONArray cell=object.getJSONObject("contact").getJSONArray("mobile");
                            String arr_cell[]=new String [cell.length()];
                            for (int j=0; j<cell.length(); j++){
                                arr_cell[j]=cell.getString(j);
                            }
                            JSONArray email=object.getJSONObject("contact").getJSONArray("email");
                            String arr_email[]=new String [email.length()];
                            for (int j=0; j<email.length(); j++){
                                arr_email[j]=email.getString(j);
                            }
                            JSONArray web=object.getJSONObject("contact").getJSONArray("web");
                            String arr_web[]=new String [web.length()];
                            for (int j=0; j<web.length(); j++){
                                arr_web[j]=web.getString(j);
                            }

                            Object_Convenzionato.Contatti connn = convs_temp.get(i).new Contatti();
                            connn.setTelefono(arr_tel);
                            connn.setCellulare(arr_cell);
                            connn.setEmail(arr_email);
                            connn.setSito(arr_web);
                            convs_temp.get(i).setContatti(connn);
                        }else{
                            // Empty arrays instead of null let callers iterate contacts without
                            // checks.
                            Object_Convenzionato.Contatti connn = convs_temp.get(i).new Contatti();
                            String [] empty_tel=new String[0];
                            String [] empty_cell=new String[0];
                            String [] empty_email=new String[0];
                            String [] empty_web=new String[0];
                            connn.setTelefono(empty_tel);
                            connn.setCellulare(empty_cell);
                            connn.setEmail(empty_email);
                            connn.setSito(empty_web);
                            convs_temp.get(i).setContatti(connn);
                        }
                    }
                }
                return convs_temp;
            } catch (Exception ex) {
                Log.d("Qui", "Allarme!");
                ex.printStackTrace();

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("ERRORE LOGIN", "L'operazione non è andata a buon fine");
                        if (context!=null)
                            ((Menu_Activity)context).showAToast("L'operazione non è andata a buon fine");
                    }
                });
            } finally {
                // Runs on both success and failure, releasing the connection opened above.
                if (url != null)
                    url.disconnect();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // No progress is published, so this does nothing.
            return;
        }
        @Override
        protected void onPostExecute(List<Object_Convenzionato> convs_pref) {
            // The result replaces convs_pref only on success. The bookmarks view is then
            // shown again and redrawn with its current MODALITA.
            if (aDialog!=null)
                aDialog.dismiss();
            // On failure convs_pref keeps its previous value, yet the bookmarks view is still
            // shown and refreshed, so the old list reappears.
            if (convs_pref != null)
                ((Menu_Activity)context).convs_pref=convs_pref;
            ((Menu_Activity)context).displayView(4);
            ((Menu_Activity)context).frag_Preferiti.update_list(((Menu_Activity)context).frag_Preferiti.MODALITA, "");
        }
    }
}
