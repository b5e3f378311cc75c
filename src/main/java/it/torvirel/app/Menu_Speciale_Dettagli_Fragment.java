/*
 * Shows one special menu offer with its name, validity period, full and discounted price, image
 * and HTML description. From it the user can open the linked business card, view the photo full
 * screen or share the offer. onCreateView first copies the selection held by the hosting
 * Menu_Activity into fields. If there is no selection but a pushed menu id is set, DownMenu
 * downloads the offer list, fills the same fields from the matching entry and then calls
 * setGraphic; otherwise setGraphic runs straight away. setGraphic alone writes the fields into the
 * views, so they must be set before it runs.
 */
package it.torvirel.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.torvirel.app.model.ImageModel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Menu_Speciale_Dettagli_Fragment extends Fragment {

    TextView titolo, periodo, prezzo, prezzo_scontato, scheda_conv, testo;
    View rootView;
    /**
     * Shared state filled either from the activity's selection map or by DownMenu, then read by
     * setGraphic, the click listeners and the share action. Fields neither path assigns stay null,
     * and setGraphic skips the matching view.
     */
    String id_conv, name_conv, text_periodo, text_prezzo, text_prezzo_scontato, imgSrc, tipo, descrizione, url_page, id_menu;
    SmartImageView img;
    private Menu mOptionsMenu;
    /**
     * Reused on every image click: it is cleared and refilled with the single current photo before
     * being handed to the photo detail activity.
     */
    ArrayList<ImageModel> data = new ArrayList<ImageModel>();
    /**
     * Prefix joined to the relative img and url paths from the downloaded JSON, so a path such as
     * "files/a.jpg" becomes site followed by that path.
     */
    String site = Server.HOST + "/";
    String URL_SPECIALE_FESTE = "";

    /**
     * Created in DownMenu.onPreExecute and dismissed in onPostExecute, so it lives only while the
     * download runs.
     */
    ProgressDialog aDialog;
    ScrollView scroll;
    /**
     * Starts empty so the lookups below do not fail when the activity has no selection; it is
     * replaced by the activity's map when one exists.
     */
    HashMap<String, String> menu_sel = new HashMap<String, String>();

    /**
     * "-1" is the type sentinel, also used whenever no type is given. The description default
     * stays for a pushed offer id that the list does not hold.
     */
    public Menu_Speciale_Dettagli_Fragment() {
        tipo = "-1";
        descrizione = "Descrizione dell'offerta non disponibile";
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dettagli_menu_speciale, container, false);

        // The cast requires the host to be a Menu_Activity; any other host throws
        // ClassCastException here.
        URL_SPECIALE_FESTE = ((Menu_Activity)getActivity()).URL_SPECIALE_FESTE;
        testo = (TextView)rootView.findViewById (R.id.desc);

        // Stays true when the activity supplies no selection with an "id", and together with push
        // it decides below whether a download is needed.
        boolean bool = true;

        if (getActivity () != null && ((Menu_Activity)getActivity()).menu_sel != null) {
            menu_sel = ((Menu_Activity)getActivity()).menu_sel;
        }
        // A selection counts only when it holds an "id"; each key is then copied with a fixed
        // fallback text when absent.
        if (getActivity () != null && menu_sel != null && menu_sel.get("id") != null) {
            if (getActivity() != null && menu_sel.get("periodo") != null) {
                // The business id is read from the activity's static conv_sel map and taken only
                // when the selection holds a "periodo" entry.
                id_conv = Menu_Activity.conv_sel.get("id");
            } else {
                id_conv = "";
            }
            if (getActivity () != null && menu_sel.get("periodo") != null) {
                text_periodo = menu_sel.get("periodo");
            } else {
                text_periodo = "Periodo di validità dell'offerta non disponibile";
            }
            if (getActivity () != null && menu_sel.get("nome") != null) {
                name_conv = menu_sel.get("nome");
            } else {
                name_conv = "Nome Convenzionato";
            }
            if (getActivity () != null && menu_sel.get("tipo") != null) {
                tipo = menu_sel.get("tipo");
            } else {
                tipo = "-1";
            }
            if (getActivity () != null && menu_sel.get("desc") != null) {
                descrizione = menu_sel.get("desc");
            } else {
                descrizione = "Descrizione dell'offerta";
            }
            if (getActivity () != null && menu_sel.get("prezzo") != null) {
                text_prezzo = menu_sel.get("prezzo");
            } else {
                text_prezzo = "€";
            }
            if (getActivity () != null && menu_sel.get("prezzo_s") != null) {
                text_prezzo_scontato = menu_sel.get("prezzo_s");
            } else {
                text_prezzo_scontato = "€";
            }
            if (getActivity () != null && menu_sel.get("imgsrc") != null) {
                imgSrc = menu_sel.get("imgsrc");
            } else {
                imgSrc = "";
            }
            if (getActivity () != null && menu_sel.get("url") != null) {
                url_page = menu_sel.get("url");
            } else {
                url_page = "";
            }

            // Marks the offer data as already present, so no download is started.
            bool = false;
        }

        boolean push = false;

        // A pushed menu id counts only when it is non-null and non-empty.
        if (((Menu_Activity)getActivity()).menu_push_id != null && ((Menu_Activity)getActivity()).menu_push_id.equals("") == false) {
            push = true;
        }

        // Offline, no content is loaded; the dialog cannot be dismissed by touching outside and
        // offers only retry or leave.
        if (isNetworkAvailable() == false) {

            AlertDialog.Builder alertDialogMapEdit = new AlertDialog.Builder(getActivity());
            alertDialogMapEdit.setCancelable(false);

            alertDialogMapEdit.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
            alertDialogMapEdit.setMessage(getResources().getString(R.string.messaggio_connessione));
            alertDialogMapEdit.setPositiveButton(getResources().getString(R.string.messaggio_ritenta), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Retry hands control back to the activity through displayView(1000) instead
                    // of reloading this fragment directly.
                    Log.d("MENU_SP_DETTAGLI 1","displayview(1000)");
                    ((Menu_Activity)getActivity()).displayView(1000);
                }
            });
            alertDialogMapEdit.setNegativeButton(getResources().getString(R.string.messaggio_indietro), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            alertDialogMapEdit.show();
        } else {

            // The download runs only when there is no selection and a push id is set. With a
            // selection (bool false) or without a push id, the fields already hold everything
            // setGraphic needs, or its null checks skip what they lack.
            if (bool == false || push == false) {
                setGraphic();
            } else {
                try {
                    new DownMenu().execute();
                } catch (Throwable th) {
                    Log.d("ERRORE:", "" + th);
                }
            }
        }

        // Needed so the framework calls onCreateOptionsMenu and the share item appears.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Finds the views, sizes the description text by screen class and writes every field into its
     * view. It also attaches the image and business-card click listeners, so it must run after the
     * fields are final.
     */
    public void setGraphic() {

        titolo = (TextView)rootView.findViewById (R.id.titolo);
        periodo = (TextView)rootView.findViewById (R.id.periodo);
        prezzo = (TextView)rootView.findViewById (R.id.prezzo);
        prezzo_scontato = (TextView)rootView.findViewById (R.id.prezzo_scontato);
        scheda_conv = (TextView)rootView.findViewById (R.id.scheda_conv);
        img = (SmartImageView)rootView.findViewById (R.id.img);
        scroll = (ScrollView)rootView.findViewById(R.id.scrollView1);

        LinearLayout.LayoutParams lp_h = new LinearLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp_w = new LinearLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp_w.setMargins(0,0,0,0);

        // Only the size bits of screenLayout matter; masking drops the other flags packed into the
        // same int.
        int screenLayout = this.getResources().getConfiguration().screenLayout;
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
        int size_screen = 0;

        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                Log.d("", "Small screen");
                size_screen = 1;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                Log.d("", "Normal screen");
                size_screen = 2;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                Log.d("", "Large screen");
                size_screen = 3;
                break;
            // Literal 4 is the value of SCREENLAYOUT_SIZE_XLARGE.
            case 4:   // SCREENLAYOUT_SIZE_XLARGE
                Log.d("", "XLarge screen");
                size_screen = 4;
                break;
            default:
                Log.d("", "Screen size is neither large, normal or small");
        }

        // An undefined size class is treated as a normal screen.
        if (size_screen == 0 ) {    //  Qualunque
            size_screen = 2;
        }

        // Description text size in sp, the unit setTextSize(float) uses: 14 for small and normal,
        // 20 for large, 22 for extra large; for example a large tablet maps to size_screen 3 and
        // then 20.
        int size = 14;

        switch (size_screen) {
            case 1:
                size = 14;
                break;
            case 2:// Normal screen
                size = 14;
                break;
            case 3:// Large screen
                size = 20;
                break;
            case 4:   // XLarge screen
                size = 22;
                break;
        }

        // The parser is passed as the image getter, so img tags inside the HTML description are
        // resolved through it.
        URLImageParser p = new URLImageParser(testo, getActivity());
        Spanned htmlSpan = Html.fromHtml(descrizione, p, null);
        testo.setText(htmlSpan);
        testo.setTextSize(size);

        img.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {

                // imgSrc is null only when setGraphic ran with neither a selection nor a download.
                if (imgSrc != null) {

                    data.clear();

                    ImageModel imageModel1 = new ImageModel ();
                    imageModel1.setName("Foto");
                    imageModel1.setUrl(imgSrc);

                    data.add (imageModel1);
                    Intent intent_foto = new Intent(getActivity(), Scheda_Convenzionato_Fragment_Foto_Detail_Activity.class);
                    // The viewer receives a one-item list and starts at position 0.
                    intent_foto.putParcelableArrayListExtra("data", data);
                    intent_foto.putExtra("pos", 0);
                    startActivity(intent_foto);
                }
            }
        });

        if (titolo != null && name_conv != null) {
            titolo.setText(name_conv);
        }
        if (periodo != null && text_periodo != null) {
            periodo.setText(text_periodo);
        }
        if (text_prezzo != null && prezzo != null) {

            // From Android N on, the flag form of Html.fromHtml is used; older versions only have
            // the one-argument form. Either way tags and entities become plain text and " €" is
            // appended, so "12,50" shows as "12,50 €".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                prezzo.setText(Html.fromHtml(text_prezzo, Html.FROM_HTML_MODE_LEGACY).toString()+" €");
            } else {
                prezzo.setText(Html.fromHtml(text_prezzo).toString()+" €");
            }
        }
        if (text_prezzo_scontato != null && prezzo_scontato != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                prezzo_scontato.setText(Html.fromHtml(text_prezzo_scontato, Html.FROM_HTML_MODE_LEGACY).toString()+" €");
            } else {
                prezzo_scontato.setText(Html.fromHtml(text_prezzo_scontato).toString()+" €");
            }
        }
        // The literal text "null" is treated like a missing image, so no load is attempted for it.
        if (img != null && imgSrc != null && !imgSrc.equals("") && !imgSrc.equals("null")) {
            img.setImageUrl(imgSrc);
        }

        scheda_conv.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                Intent intent = new Intent(getActivity(), Scheda_Convenzionato.class);
                // String.valueOf turns a null id_conv into the text "null", so the extra is always
                // a non-null string.
                intent.putExtra("id", String.valueOf(id_conv));
                intent.putExtra("type", String.valueOf(tipo));
                // The province lists are passed through from the host activity unchanged.
                intent.putStringArrayListExtra("nomi_provincie", ((Menu_Activity) getActivity()).nomi_provincie);
                intent.putStringArrayListExtra("id_provincie", ((Menu_Activity) getActivity()).id_provincie);
                startActivity(intent);
            }
        });
    }

    /**
     * Lowercases the whole string, then uppercases the first letter at the start and after each
     * whitespace, dot, apostrophe, slash, backslash or hyphen. For example "PASTA DA-mario"
     * becomes "pasta da-mario" and then "Pasta Da-Mario". Null input throws NullPointerException;
     * empty input returns empty.
     */
    public static String capitalizeString(String str)
    {
        char[] chars = str.toLowerCase().toCharArray();
        boolean found = false;
        for (int i = 0; i < chars.length; i++)
        {
            // found is true once a word has its capital; later letters are left lowercase until a
            // separator resets it.
            if (!found && Character.isLetter(chars[i]))
            {
                chars[i] = Character.toUpperCase(chars[i]);
                found = true;
            }
            else if (Character.isWhitespace(chars[i]) || chars[i]=='.' || chars[i]=='\''|| chars[i]=='/'|| chars[i]=='\\' || chars[i]=='-') // You can add other chars here
            {
                found = false;
            }
        }
        return String.valueOf(chars);
    }

    @Override public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu (menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate (R.menu.menu_special_dettagli, menu);
        // Kept so the menu can be reached after inflation.
        mOptionsMenu = menu;
    }

    @Override public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId ()) {
            case R.id.share:
                // Shares the displayed image as a JPEG file when a bitmap can be read, otherwise a
                // text-only message with the offer name and page link.
                Bitmap bitmap = null;
                Log.d ("BUTTON", "SHARE");
                if (img != null) {
                    try {
                        // Throws ClassCastException when the drawable is not a BitmapDrawable or
                        // NullPointerException when there is none; both are caught, and a null
                        // bitmap leads to the text-only share.
                        bitmap = ((BitmapDrawable) img.getDrawable ()).getBitmap ();
                    } catch (Exception e) {
                        e.printStackTrace ();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace ();
                    }
                    if (bitmap != null) {
                        Intent share = new Intent (Intent.ACTION_SEND);
                        share.setType ("image/jpeg");
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
                        // Quality 100 keeps the full JPEG quality; the bytes are then written to a
                        // fixed file on external storage, overwriting it on each share.
                        bitmap.compress (Bitmap.CompressFormat.JPEG, 100, bytes);
                        File f = new File (Environment.getExternalStorageDirectory () + File.separator + "temp_file_.jpg");
                        try {
                            f.createNewFile ();
                            FileOutputStream fo = new FileOutputStream (f);
                            fo.write (bytes.toByteArray ());
                            fo.flush ();
                            fo.close ();
                        } catch (IOException e) {
                            e.printStackTrace ();
                            // When writing the file fails, a text-only chooser is started from the
                            // catch block.
                            Intent sharingIntent = new Intent (Intent.ACTION_SEND);
                            sharingIntent.setType ("text/plain");
                            sharingIntent.putExtra (Intent.EXTRA_SUBJECT, "Gold Pass - " + name_conv);
                            sharingIntent.putExtra (Intent.EXTRA_TEXT, name_conv + "\n\n" + "Clicca qui per maggiori informazioni: " + url_page);
                            startActivity (Intent.createChooser (sharingIntent, "Condividi con:"));
                        }
                        // The file is attached as a file Uri next to the subject and text.
                        share.putExtra (Intent.EXTRA_STREAM, Uri.fromFile (f));
                        share.putExtra (Intent.EXTRA_SUBJECT, "Gold Pass - " + name_conv);
                        share.putExtra (Intent.EXTRA_TEXT, name_conv + "\n\n" + "Clicca qui per maggiori informazioni: " + url_page);
                        startActivity (Intent.createChooser (share, "Condividi con:"));
                    } else {
                        Intent sharingIntent = new Intent (Intent.ACTION_SEND);
                        sharingIntent.setType ("text/plain");
                        sharingIntent.putExtra (Intent.EXTRA_SUBJECT, "Gold Pass - " + name_conv);
                        sharingIntent.putExtra (Intent.EXTRA_TEXT, name_conv + "\n\n" + "Clicca qui per maggiori informazioni: " + url_page);
                        startActivity (Intent.createChooser (sharingIntent, "Condividi con:"));
                    }
                } else {
                    Intent sharingIntent = new Intent (Intent.ACTION_SEND);
                    sharingIntent.setType ("text/plain");
                    sharingIntent.putExtra (Intent.EXTRA_SUBJECT, "Gold Pass - " + name_conv);
                    sharingIntent.putExtra (Intent.EXTRA_TEXT, name_conv + "\n\n" + "Clicca qui per maggiori informazioni: " + url_page);
                    startActivity (Intent.createChooser (sharingIntent, "Condividi con:"));
                }
                break;
        }

        // The superclass call is still made after the share, so the result comes from it for every
        // item.
        return super.onOptionsItemSelected (item);
    }

    @Override public void onResume() {
        super.onResume();

        // scroll is assigned only in setGraphic, so it is still null when the view was built
        // offline.
        if (scroll != null) {
            scroll.smoothScrollTo(0,0);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Downloads the offer list, copies the entry whose id equals the pushed menu id into the
     * fields and then rebuilds the view through setGraphic.
     */
    private class DownMenu extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() { // carico progress dialog
            // The dialog needs a live activity as its context, so nothing is shown once the
            // fragment is detached.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        aDialog = ProgressDialog.show(getActivity(), "",
                                "Download del menu in corso...", true);
                        // Shown as indeterminate, then switched to determinate; it can be
                        // cancelled with back.
                        aDialog.setIndeterminate(false);
                        aDialog.setCancelable(true);
                        aDialog.show();
                        testo.setText("Download del menu in corso...");
                    }
                });
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                URL url = new URL(URL_SPECIALE_FESTE);
                Log.d("URL_SPECIALE_FESTE", ""+URL_SPECIALE_FESTE);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // The body is read line by line and joined without line breaks, which leaves the
                // JSON text valid.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                reader.close();
                urlConnection.disconnect();

                // The body must be a JSON array of objects; anything else throws and lands in the
                // catch below.
                JSONArray json_list = new JSONArray(stringBuilder.toString());
                for (int i = 0; i < json_list.length(); i++) {
                    // Assegnazione dell'elemento della lista
                    JSONObject convenzionato = json_list.getJSONObject(i);
                    // Every element is checked with no early exit, so with duplicate ids the last
                    // matching entry's values stand.
                    if (convenzionato.isNull("id") == false && convenzionato.getString("id") != null && convenzionato.getString("id").equals(((Menu_Activity)getActivity()).menu_push_id)) {
                        id_menu = convenzionato.getString("id");

                        if (convenzionato.isNull("name") == false && convenzionato.getString("name") != null && convenzionato.getString("name").equals("") == false) {
                            String desc = convenzionato.getString("name");
                            // After capitalizing, " E " between words goes back to lowercase, so
                            // "PASTA E FAGIOLI" becomes "Pasta e Fagioli".
                            desc = capitalizeString (desc).replace(" E ", " e ");
                            name_conv = desc;
                        } else {
                            name_conv = "Nome Convenzionato";
                        }

                        // This key is applied only when present and not the text "null"; otherwise
                        // id_conv keeps its earlier value.
                        if (convenzionato.isNull("convenzionato_id") == false && convenzionato.getString("convenzionato_id") != null && convenzionato.getString("convenzionato_id").equals("") == false && convenzionato.getString("convenzionato_id").toLowerCase().equals("null") == false) {
                            id_conv = convenzionato.getString("convenzionato_id");
                        }

                        if (convenzionato.isNull("ristorazione") == false && convenzionato.getString("ristorazione") != null && convenzionato.getString("ristorazione").equals("") == false) {
                            tipo = convenzionato.getString("ristorazione");
                        } else {
                            tipo = "-1";
                        }

                        // When prezzo is absent, text_prezzo keeps its value, which is null on
                        // this path, so setGraphic leaves the price view as laid out.
                        if (convenzionato.isNull("prezzo") == false && convenzionato.getString("prezzo") != null && convenzionato.getString("prezzo").equals("") == false && convenzionato.getString("prezzo").toLowerCase().equals("null") == false) {
                            String desc = convenzionato.getString("prezzo");
                            text_prezzo = desc;
                        }

                        if (convenzionato.isNull("prezzo_scontato") == false && convenzionato.getString("prezzo_scontato") != null && convenzionato.getString("prezzo_scontato").equals("") == false && convenzionato.getString("prezzo_scontato").toLowerCase().equals("null") == false) {
                            String desc = convenzionato.getString("prezzo_scontato");
                            text_prezzo_scontato = desc;
                        }

                        if (convenzionato.isNull("periodo") == false && convenzionato.getString("periodo") != null && convenzionato.getString("periodo").equals("") == false && convenzionato.getString("periodo").toLowerCase().equals("null") == false) {

                            String desc;

                            // The period may contain HTML and is reduced to plain text here,
                            // unlike the prices, which setGraphic converts.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                desc = Html.fromHtml(convenzionato.getString("periodo"), Html.FROM_HTML_MODE_LEGACY).toString();
                            } else {
                                desc = Html.fromHtml(convenzionato.getString("periodo")).toString();
                            }
                            text_periodo = desc;
                        }

                        // Missing description text falls back to the same message the constructor
                        // sets.
                        if (convenzionato.isNull("testo") == false && convenzionato.getString("testo") != null && convenzionato.getString("testo").equals("") == false && convenzionato.getString("testo").toLowerCase().equals("null") == false) {
                            descrizione = convenzionato.getString("testo");
                        } else {
                            descrizione = "Descrizione dell'offerta non disponibile";
                        }

                        if (convenzionato.isNull("img") == false && convenzionato.getString("img") != null && convenzionato.getString("img").equals("") == false && convenzionato.getString("img").toLowerCase().equals("null") == false) {
                            // Image and page paths are relative and get the site prefix; an empty
                            // imgSrc makes setGraphic skip loading.
                            imgSrc = site+convenzionato.getString("img");
                        } else {
                            imgSrc = "";
                        }

                        if (convenzionato.isNull("url") == false && convenzionato.getString("url") != null && convenzionato.getString("url").equals("") == false && convenzionato.getString("url").toLowerCase().equals("null") == false) {
                            url_page = site+convenzionato.getString("url");
                        } else {
                            url_page = "";
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("Qui", "Allarme!");
                e.printStackTrace();
                // Error text is posted to the UI thread because views may only be touched there.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d("ERRORE DOWNLOAD", "Il Download del menu non è andato a buon fine [0_1].");
                            testo.setText("Il Download del menu non è andato a buon fine.");
                        }
                    });
                } else {
                    // "ko" is returned only when the activity is gone; with a live activity the
                    // method falls through to "ok" after reporting the error.
                    return "ko";
                    }
                } catch (OutOfMemoryError e) {
                    Log.d ("Qui", "Allarme!");
                    e.printStackTrace ();
                    if (getActivity () != null) {
                        getActivity ().runOnUiThread (new Runnable () {
                            public void run () {
                                Log.d ("ERRORE DOWNLOAD", "Il Download del menu non è andato a buon fine [0_2].");
                                testo.setText ("Il Download del menu non è andato a buon fine per un errore di memoria del dispositivo.");
                            }
                        });
                    } else {
                        return "ko";
                    }
                }
            return "ok";
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String feed) {
            // Dismissed before the view is rebuilt; it is null if onPreExecute ran without an
            // activity.
            if (aDialog != null) {
                aDialog.dismiss();
            }
            // setGraphic looks up views and starts activities, so it is skipped once the fragment
            // is detached.
            if (getActivity() != null) {
                setGraphic();
            }
        }
    }
}
