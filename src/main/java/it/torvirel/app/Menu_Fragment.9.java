package it.torvirel.app;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import it.torvirel.app.model.Award;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts two background downloads: awards into new_awards_list and new affiliates into
 * new_convs_new. Each sets its down_ flag once it has finished.
 */
public class Menu_Fragment extends Fragment{

    ProgressDialog aDialog;
    /**
     * These flags become true once the matching task's onPostExecute has run, whether the download
     * worked, failed or was switched off. A true flag means "finished", not "succeeded".
     */
    boolean down_newConvs = false, down_awardsPoints = false;


    /**
     * Both lists are replaced on the background thread at the start of each run. Readers on the UI
     * thread should wait for the matching flag before using them.
     */
    ArrayList<Award> new_awards_list = new ArrayList<>();
    List<Object_Convenzionato> new_convs_new = new ArrayList<>();


    /**
     * The Vector result is always empty. The real output is new_awards_list, plus desc_awards on
     * the host activity.
     */
    private class DownAwards extends AsyncTask<Void, Void, Vector<String>> {

        @Override
        protected void onPreExecute() {
            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        protected Vector<String> doInBackground(Void... arg0) {
            Vector<String> downs = new Vector<>();

            // A new list on each run means results are never appended to those of an earlier run.
            new_awards_list = new ArrayList<>();

            try {

                URL url;
                url = new URL(Server.HOST + "/smartApp/json/get_awards.php");

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;
                // readLine drops line breaks, so the body is joined into one line. That is
                // harmless for JSON.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                JSONObject resultAll = new JSONObject(result.toString());

                // Server-side switch: if "attivo" is missing or not exactly the string "1", the
                // run ends with an empty list and desc_awards is left as it was.
                if (resultAll.isNull("attivo") ||
                        !resultAll.getString("attivo").equals("1")) return downs;

                //set descrizione premi smartApp
                if (!resultAll.isNull("desc")
                        && !resultAll.getString("desc").equals("")
                        && !resultAll.getString("desc").equals("null"))
                    ((Menu_Activity) getActivity()).desc_awards = resultAll.getString("desc");

                // The text "null" and the empty string count as missing, like a JSON null. The
                // host must be a Menu_Activity; otherwise the cast throws and the catch below ends
                // the run.
                if (!resultAll.isNull("lista")
                        && resultAll.getJSONArray("lista").length() > 0) {

                    JSONArray result_awards = resultAll.getJSONArray("lista");

                    for (int i = 0; i < result_awards.length(); i++) {

                        JSONObject isingola_award = result_awards.getJSONObject(i);
                        Award award = new Award();

                        // An award is added only if it has a usable id. The literal text "null" is
                        // treated as absent here, compared case-sensitively.
                        if (isingola_award.isNull("id")
                                || (isingola_award.getString("id") == null)
                                || isingola_award.getString("id").equals("")
                                || isingola_award.getString("id").equals("null"))
                            continue;

                        award.setId(isingola_award.getString("id"));

                        if ((!isingola_award.isNull("nome")
                                && (isingola_award.getString("nome") != null)
                                && !isingola_award.getString("nome").equals("")
                                && !isingola_award.getString("nome").equals("null")))
                            award.setNome(isingola_award.getString("nome"));
                        else
                            award.setNome("Nome non disponibile");

                        if ((!isingola_award.isNull("desc")
                                && (isingola_award.getString("desc") != null)
                                && !isingola_award.getString("desc").equals("")
                                && !isingola_award.getString("desc").equals("null")))
                            award.setDesc(isingola_award.getString("desc"));
                        else
                            award.setDesc("Descrizione non disponibile");

                        // Points are kept as a string, so this field can hold either a number or
                        // the placeholder sentence. Parse it only after checking.
                        if ((!isingola_award.isNull("punti")
                                && (isingola_award.getString("punti") != null)
                                && !isingola_award.getString("punti").equals("")
                                && !isingola_award.getString("punti").equals("null")))
                            award.setPunti(isingola_award.getString("punti"));
                        else
                            award.setPunti("Numero di punti non disponibile");

                        if ((!isingola_award.isNull("qta")
                                && (isingola_award.getString("qta") != null)
                                && !isingola_award.getString("qta").equals("")
                                && !isingola_award.getString("qta").equals("null")))
                            award.setQta(isingola_award.getString("qta"));
                        else
                            award.setQta("Quantità residua non disponibile");

                        // An empty string means "no image" for consumers of the award.
                        if ((!isingola_award.isNull("img")
                                && (isingola_award.getString("img")) != null
                                && !isingola_award.getString("img").equals("")
                                && !isingola_award.getString("img").equals("null")))
                            award.setImg(isingola_award.getString("img"));
                        else
                            award.setImg("");

                        new_awards_list.add(award);
                    }
                }

        }  catch (Exception e) {
                // Any network, JSON or cast error ends the run here. new_awards_list then keeps
                // the awards parsed before the error, so a failure can leave a partial list.
                Log.d("Qui", "Allarme!");
                e.printStackTrace();
                if (getActivity() == null) return downs;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Log.d("ERRORE DOWNLOAD", "Il Download dei premi non è andato a buon fine [0_0].");
                        getActivity();
                    }
                });

            }
            return downs;
        }

        @Override
        protected void onPostExecute(Vector<String> result) {

            // Both tasks share one dialog. Whichever finishes first dismisses it.
            if (null != aDialog) aDialog.dismiss();
            // Set even when the response was inactive or the download failed.
            down_awardsPoints = true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    //task per scaricare nuovi convenzionati
    private class DownNewConvs extends AsyncTask<Void, Void, Vector<String>> {

        @Override
        protected void onPreExecute() {
            if (getActivity()!= null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        protected Vector<String> doInBackground(Void... arg0) {
            Vector<String> downs = new Vector<String>();

            new_convs_new = new ArrayList<>();

            try {

                URL url = new URL(Server.HOST + "/smartApp/json/get_new_companies.php");
                Log.d("DownNewConvs", Server.HOST + "/smartApp/json/get_new_companies.php");

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                // Unlike the awards endpoint, this response is a top-level JSON array, not an
                // object.
                JSONArray resultAll = new JSONArray(result.toString());

                for (int k = 0; k < resultAll.length(); k++) {

                    JSONObject isingola_conv = resultAll.getJSONObject(k);

                    // Entries without an id are skipped. Here "null" is matched in any letter
                    // case, e.g. "NULL" is skipped too.
                    if (isingola_conv.isNull("id")
                            || (isingola_conv.getString("id") == null)
                            || isingola_conv.getString("id").equals("")
                            || isingola_conv.getString("id").toLowerCase().equals("null"))
                        continue;

                    Object_Convenzionato conv = new Object_Convenzionato();
                    // The entry is added before its fields are filled. If a later field throws,
                    // the partly filled entry stays in the list when the catch ends the run.
                    new_convs_new.add(conv);

                    new_convs_new.get(k).setId(isingola_conv.getString("id"));

                    //nome
                    if ((!isingola_conv.isNull("name")) && (isingola_conv.getString("name") != null) && (!isingola_conv.getString("name").equals("")))
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // fromHtml turns HTML entities and tags into plain text. The
                            // two-argument form needs API 24 (N), so older devices use the
                            // one-argument form.
                            String nome = capitalizeString(Html.fromHtml(isingola_conv.getString("name"), Html.FROM_HTML_MODE_LEGACY).toString());
                            // Lowercases the conjunction after capitalising, e.g. "Pizza E Birra"
                            // becomes "Pizza e Birra". It only matches an E with a space on both
                            // sides.
                            nome = nome.replace(" E ", " e ");
                            new_convs_new.get(k).setNome(nome);
                        } else {
                            String nome = capitalizeString(Html.fromHtml(isingola_conv.getString("name")).toString());
                            nome = nome.replace(" E ", " e ");
                            new_convs_new.get(k).setNome(nome);
                        }
                    else
                        new_convs_new.get(k).setNome("");

                    //rating
                    if ((!isingola_conv.isNull("rating")) && (isingola_conv.getString("rating") != null) && (!isingola_conv.getString("rating").equals("")))
                        new_convs_new.get(k).setRating(Float.parseFloat(isingola_conv.getString("rating")));
                    else
                        new_convs_new.get(k).setRating(0f);

                    //tipo ristorazione
                    if ((!isingola_conv.isNull("ristorazione")) && (isingola_conv.getString("ristorazione") != null) && (!isingola_conv.getString("ristorazione").equals("")))
                        new_convs_new.get(k).setTipo(Integer.parseInt(isingola_conv.getString("ristorazione")));
                    else
                        new_convs_new.get(k).setTipo(-1);

                    //logo
                    if ((!isingola_conv.isNull("logoSrc")) && (isingola_conv.getString("logoSrc") != null) && (!isingola_conv.getString("logoSrc").equals("")))
                    {
                        String nome_logo = isingola_conv.getString("logoSrc");

                        // Only spaces are escaped, e.g. "my logo.png" becomes "my%20logo.png".
                        // Other characters that are unsafe in a URL pass through unchanged.
                        if (nome_logo.contains(" "))
                            nome_logo = nome_logo.replace(" ", "%20");

                        new_convs_new.get(k).setLogo(nome_logo);
                    }
                    else
                        new_convs_new.get(k).setLogo("");

                    //immagine big
                    if ((!isingola_conv.isNull("imgBig")) && (isingola_conv.getString("imgBig") != null) && (!isingola_conv.getString("imgBig").equals("")))
                    {
                        String nome_img = isingola_conv.getString("imgBig");

                        if (nome_img.contains(" "))
                            nome_img = nome_img.replace(" ", "%20");

                        new_convs_new.get(k).setImgBig(nome_img);
                    }
                    else
                        new_convs_new.get(k).setImgBig("");

                    //location
                    if ((!isingola_conv.isNull("location")) && (isingola_conv.getString("location") != null) && (!isingola_conv.getString("location").equals("")))
                    {
                        String isingola_locations_string = isingola_conv.getString("location");

                        // The field is read as a string and parsed again. This works whether the
                        // server sends an array or a string holding array text.
                        JSONArray isingola_location = new JSONArray(isingola_locations_string);

                        Object_Convenzionato.Location location = new_convs_new.get(k).new Location();

                        String indirizzo, citta, provincia, cap;
                        double lat, lon;

                        for (int j = 0; j < isingola_location.length(); j++) {

                            JSONObject isingola_loc = isingola_location.getJSONObject(j);

                            //indirizzo
                            if ((!isingola_loc.isNull("address")) && (isingola_loc.getString("address") != null) && (!isingola_loc.getString("address").equals("")))
                            {
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    indirizzo = capitalizeString(Html.fromHtml(isingola_loc.getString("address"), Html.FROM_HTML_MODE_LEGACY).toString());
                                else
                                    indirizzo = capitalizeString(Html.fromHtml(isingola_loc.getString("address")).toString());
                            }
                            else
                            indirizzo = "";
                            //città
                            if ((!isingola_loc.isNull("city")) && (isingola_loc.getString("city") != null) && (!isingola_loc.getString("city").equals("")))
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    citta = capitalizeString(Html.fromHtml(isingola_loc.getString("city"), Html.FROM_HTML_MODE_LEGACY).toString());
                                else
                                    citta = capitalizeString(Html.fromHtml(isingola_loc.getString("city")).toString());
                            else
                                citta = "";
                            //provincia
                            if ((!isingola_loc.isNull("province")) && (isingola_loc.getString("province") != null) && (!isingola_loc.getString("province").equals("")))
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    provincia = capitalizeString(Html.fromHtml(isingola_loc.getString("province"), Html.FROM_HTML_MODE_LEGACY).toString());
                                else
                                    provincia = capitalizeString(Html.fromHtml(isingola_loc.getString("province")).toString());
                            else
                                provincia = "";
                            //cap
                            if ((!isingola_loc.isNull("zipCode")) && (isingola_loc.getString("zipCode") != null) && (!isingola_loc.getString("zipCode").equals("")))
                                cap = isingola_loc.getString("zipCode");
                            else
                                cap = "";
                            //lat
                            if ((!isingola_loc.isNull("latitude")) && (isingola_loc.getString("latitude") != null) && (!isingola_loc.getString("latitude").equals("")))
                                lat = isingola_loc.getDouble("latitude");
                            else
                                lat = -1.0;
                            //lon
                            if ((!isingola_loc.isNull("longitude")) && (isingola_loc.getString("longitude") != null) && (!isingola_loc.getString("longitude").equals("")))
                                lon = isingola_loc.getDouble("longitude");
                            else
                                lon = -1.0;


                            // The check runs after HTML decoding and capitalising, so "null" in
                            // any letter case is cleared.
                            if (indirizzo.toLowerCase().equals("null")) indirizzo = "";
                            if (citta.toLowerCase().equals("null")) citta = "";
                            if (provincia.toLowerCase().equals("null")) provincia = "";
                            if (provincia.toLowerCase().equals("null")) provincia = "";
                            // getString throws for an absent key, so these checks need "latitude"
                            // and "longitude" to exist in the element.
                            if (isingola_loc.getString("latitude") == null || isingola_loc.getString("latitude").toLowerCase().equals("null"))lat = 0.0;
                            if (isingola_loc.getString("longitude") == null || isingola_loc.getString("longitude").toLowerCase().equals("null"))lon = 0.0;

                            //aggiungere location
                            location.setIndirizzo(indirizzo);
                            location.setCitta(citta);
                            location.setProvincia(provincia);
                            location.setZipcode(cap);
                            location.setLat(lat);
                            location.setLon(lon);

                            new_convs_new.get(k).setLocation(location);
                        }
                    }
                    else {
                        // Without location data the entry still gets a Location object, with empty
                        // strings and 0.0 coordinates, so consumers never find it null.
                        Object_Convenzionato.Location location = new_convs_new.get(k).new Location();
                        location.setIndirizzo("");
                        location.setCitta("");
                        location.setProvincia("");
                        location.setZipcode("");
                        location.setLat(0.0);
                        location.setLon(0.0);

                        new_convs_new.get(k).setLocation(location);

                    }


                    //contatti
                    if ((!isingola_conv.isNull("contact")) && (isingola_conv.getString("contact") != null) && (!isingola_conv.getString("contact").equals(""))) {

                        //telefono
                        JSONArray jContactsFisso = isingola_conv.getJSONObject("contact").getJSONArray("phone");
                        String[] contactsFisso = new String[jContactsFisso.length()];
                        for (int j = 0; j < jContactsFisso.length(); j++) {
                            contactsFisso[j] = jContactsFisso.getString(j);
                        }

                        //cellulare
                        JSONArray jContactsCell = isingola_conv.getJSONObject("contact").getJSONArray("mobile");
                        String[] contactsCell = new String[jContactsCell.length()];
                        for (int j = 0; j < jContactsCell.length(); j++) {
                            contactsCell[j] = jContactsCell.getString(j);
                        }

                        //mail
                        JSONArray jContactsMail = isingola_conv.getJSONObject("contact").getJSONArray("email");
                        String[] contactsMail = new String[jContactsMail.length()];
                        for (int j = 0; j < jContactsMail.length(); j++) {
                            contactsMail[j] = jContactsMail.getString(j);
                        }

                        //sito
                        JSONArray jContactsSito = isingola_conv.getJSONObject("contact").getJSONArray("web");
                        String[] contactsSito = new String[jContactsSito.length()];
                        for (int j = 0; j < jContactsSito.length(); j++) {
                            contactsSito[j] = jContactsSito.getString(j);
                        }

                        Object_Convenzionato.Contatti contacts = new_convs_new.get(k).new Contatti();

                        //aggiungere i contatti
                        contacts.setTelefono(contactsFisso);
                        contacts.setCellulare(contactsCell);
                        contacts.setEmail(contactsMail);
                        contacts.setSito(contactsSito);

                        new_convs_new.get(k).setContatti(contacts);
                    }
                    else {
                        // With no contact data the four arrays are empty rather than null, so
                        // callers can loop over them without checks.
                        Object_Convenzionato.Contatti contacts = new_convs_new.get(k).new Contatti();

                        String[] contactsFisso = new String[0];

                        String[] contactsCell = new String[0];

                        String[] contactsMail = new String[0];

                        String[] contactsSito = new String[0];

                        //aggiungere i contatti
                        contacts.setTelefono(contactsFisso);
                        contacts.setCellulare(contactsCell);
                        contacts.setEmail(contactsMail);
                        contacts.setSito(contactsSito);

                        new_convs_new.get(k).setContatti(contacts);
                    }

                }
            } catch (Exception e) {
                // The list keeps the entries parsed before the error. The toast is posted to the
                // UI thread because this code runs in the background.
                Log.d("Qui", "Allarme!");
                e.printStackTrace();
                if (getActivity() == null) return downs;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Log.d("ERRORE REFRESH", "L'aggiornamento dei nuovi convenzionati non è andato a buon fine [0_0].");
                        if (getActivity()!=null)
                            ((Menu_Activity)getActivity()).showAToast("L'aggiornamento dei nuovi convenzionati non è andato a buon fine");
                    }
                });
            }
            return downs;
        }

        @Override
        protected void onPostExecute(Vector<String> result) {

            if (null != aDialog)
                aDialog.dismiss();

            // This also covers a response that parsed fine but had no usable entries, e.g. an
            // empty array or all ids missing. After an exception the toast can appear both here
            // and from the catch.
            if (new_convs_new == null || new_convs_new.size() == 0) {
                Log.d("ERRORE REFRESH", "L'aggiornamento dei nuovi convenzionati non è andato a buon fine [4].");
                if (getActivity() != null)
                    ((Menu_Activity)getActivity()).showAToast("L'aggiornamento dei nuovi convenzionati non è andato a buon fine");
            }

            // Set on every outcome, like down_awardsPoints.
            down_newConvs = true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

}
