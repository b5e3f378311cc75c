/*
 * Shows the detail card of one affiliate that the host Scheda_Convenzionato activity has already
 * loaded, reading its conv, TIPO, CATEGORIA, USER and PASS fields. onCreateView checks the record
 * and the network, inflates one of two layouts chosen by TIPO, and calls set_graphic. set_graphic
 * fills the header, rating stars, review count, logo and cover image, then calls add_contatti to
 * build address, phone, mobile, email and website rows in code, and add_sconti to place a discount
 * fragment. When no credentials are stored, the reviews button opens a login dialog. Its DownLogin
 * task checks the credentials on the server and writes the outcome back into the activity's
 * fields.
 */
package it.torvirel.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import it.torvirel.app.model.ImageModel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Every cast of getActivity() to Scheda_Convenzionato assumes the fragment is hosted by that
 * activity. The affiliate record, its type, the category label and the login credentials all live
 * on the host, and this fragment reads and writes them there instead of keeping its own copies.
 */
public class Scheda_Convenzionato_Fragment extends Fragment {
    String TAG = "Scheda_Convenzionato_Fragment";

    /**
     * Photo list handed to the gallery activity when the cover image is tapped. It is cleared
     * before each fill, so a second tap rebuilds the list instead of appending the same photos
     * again.
     */
    ArrayList<ImageModel> data = new ArrayList<>();

    View rootView;
    /**
     * Each row field holds only the row built by the latest loop pass in add_contatti; earlier
     * rows are reachable only through contatti, the container they are added to. contatti itself
     * is looked up in set_graphic and must be assigned before add_contatti runs.
     */
    LinearLayout l_quality, l_address, l_tel, l_email, l_cell, l_web, contatti;
    RelativeLayout contentview;
    /**
     * Used by add_sconti to place the discount fragment; a fresh transaction is begun inside each
     * branch before the commit.
     */
    FragmentTransaction fragmentTransaction;
    FragmentManager fragmentManager;
    /**
     * Both image views are filled asynchronously by Glide in set_graphic, so their bitmaps may
     * arrive after the method has returned.
     */
    SmartImageView logo, img;
    TextView nomeconv, voti_giudizi, categoria;
    ImageView star1, star2, star3, star4, star5;
    /**
     * Full-screen login dialog built by the reviews button; kept as a field so
     * DownLogin.onPostExecute can close it once the server has answered.
     */
    Dialog loginDialog;
    /**
     * Progress dialog created in DownLogin.onPreExecute. It is dismissed in onPostExecute, in
     * onPause (which also sets it to null), and on the TIPO -1 error path, so every user must
     * check for null first.
     */
    ProgressDialog aDialog;

    /**
     * Looked up once in set_graphic and kept, so later calls and onResume reuse the same
     * ScrollView to reset the position to the top.
     */
    ScrollView scroll;

    /**
     * Copied from the host in onCreateView and shown verbatim in the category label; it stays an
     * empty string until then.
     */
    String CATEGORIA = "";

    /**
     * Set to 1 when the reviews button opens the login dialog; DownLogin.onPostExecute reads it
     * back after a successful login.
     */
    int loginCase = 0;

    /**
     * Replaced in onCreateView by the host's own instance, so this field and the activity point at
     * the same object, and any change made through one is seen by the other.
     */
    Object_Convenzionato conv = new Object_Convenzionato();

    /**
     * Returns rootView, which is inflated only when the network is available and TIPO is not -1.
     * In the offline case the method returns null, and the alert's only button closes the host
     * activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        String URL = ((Scheda_Convenzionato) getActivity()).URL_RICERCA;

        // Both the category label and the record are read from the host on each creation, so a
        // recreated fragment shows whatever the activity holds at that moment.
        CATEGORIA = ((Scheda_Convenzionato) getActivity()).CATEGORIA;

        conv = ((Scheda_Convenzionato) getActivity()).conv;

        // A record counts as loaded only when it has an id that is non-null, non-empty and not the
        // literal text "null". Any of those three failures takes the error branch below.
        if(conv != null && conv.getid() != null && !conv.getid().equals("") && !conv.getid().equals("null")){

            Object_Convenzionato.Location l = conv.new Location();

            Object_Convenzionato.Contatti c = conv.new Contatti();

            Log.d(TAG, "TIPO: " + ((Scheda_Convenzionato) getActivity()).TIPO);

            // The activity title becomes the affiliate name as soon as the record passes the id
            // check, before any layout is inflated.
            getActivity().setTitle(conv.getNome());

            Log.d("test", ""+conv.getid());

        }else {
            // No valid id: a toast explains the failure and the host activity is finished, since
            // there is nothing to display.
            Log.d("ERRORE DOWNLOAD", "Il Download del Convenzionato non è andato a buon fine [0].");
            if (getActivity() != null) {
                ((Scheda_Convenzionato) getActivity()).showAToast("Il Download del Convenzionato non è andato a buon fine");
            }

            getActivity().finish();
        }



        // Without an active connected network no layout is inflated. The user only sees this
        // blocking alert, because the screen's images and login both need the server.
        if(!isNetworkAvailable()){
            // setCancelable(false) blocks dismissal with the back key or an outside tap, so the
            // negative button, which finishes the activity, is the only way out.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
            builder.setMessage(getResources().getString(R.string.messaggio_connessione));

            builder.setNegativeButton(getResources().getString(R.string.messaggio_indietro), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });

            builder.show();

        } else {

            // TIPO selects the layout: 1 inflates the restaurant layout and 0 the standard one,
            // while -1 marks a failed type download. add_sconti branches on the same value, so
            // each layout must contain the fragment container that matches its type.
            if(((Scheda_Convenzionato) getActivity()).TIPO != -1){

               if(((Scheda_Convenzionato) getActivity()).TIPO == 1){
                    rootView = inflater.inflate(R.layout.fragment_scheda_convenzionato_risto, container, false);
                } else if(((Scheda_Convenzionato) getActivity()).TIPO == 0){
                    rootView = inflater.inflate(R.layout.fragment_scheda_convenzionato_standard, container, false);
                }

                // Both views are looked up in the freshly inflated layout; set_graphic below also
                // relies on rootView being non-null.
                LinearLayout main = rootView.findViewById(R.id.container);
                contentview = rootView.findViewById(R.id.contentview);

                // Focus is requested on the outer container and then on contentview. Together with
                // the later setFocusable(false) calls on the scroll view and the contact rows,
                // this keeps focus on these containers while set_graphic builds the page.
                main.requestFocus();
                contentview.requestFocus();

                // set_graphic runs only after rootView has been inflated, because every lookup it
                // makes goes through rootView.
                set_graphic();

            } else {
                // A progress dialog left over from a login is closed before the activity is
                // finished, so it does not outlive the screen.
                if(aDialog != null){
                    aDialog.dismiss();
                }

                Log.d(TAG, "ERRORE DOWNLOAD - Il Download del tipo di Convenzionato non è andato a buon fine [3_0].");
                Log.d(TAG, "ERRORE DOWNLOAD - TIPO: " + ((Scheda_Convenzionato) getActivity()).TIPO);
                if (getActivity() != null) {
                    ((Scheda_Convenzionato) getActivity()).showAToast("Il Download del tipo di Convenzionato non è andato a buon fine");
                }

                getActivity().finish();
            }


            }

        return rootView;
    }


    /**
     * Fills the inflated layout from conv in a fixed order: quality badge, scroll reset, fonts,
     * reviews button, name, stars, review count, category, logo, cover image, contact rows and
     * discount fragment. Callers must have inflated rootView first. contatti is assigned just
     * before add_contatti, which depends on it.
     */
    public void set_graphic() {
        Log.d(TAG, "set_graphic() - start");

        l_quality = rootView.findViewById(R.id.cert_ecc);

        // Looked up only on the first call; later calls keep the stored reference.
        if(scroll == null){
            scroll = rootView.findViewById(R.id.scroll);
        }
        // Scrolls to the top before content is built; the same reset repeats at the end and again
        // in onResume.
        scroll.scrollTo(0, 0);

        scroll.setFocusable(false);


        // The quality badge is hidden only when conv has a quality value other than "1". For
        // example, "0" hides it, while "1" or a null quality shows it.
        if(conv != null && conv.getQuality() != null && !conv.getQuality().equals("1") && l_quality != null){
            l_quality.setVisibility(View.GONE);
        }else {
            l_quality.setVisibility(View.VISIBLE);
        }

        if (rootView != null) {

            // Screen density is only logged here; add_contatti reads it again to turn its dp
            // values into pixels.
            float density_screen = getResources().getDisplayMetrics().density;
            Log.d(TAG, "Screen_Density: " + density_screen);


            // The three Roboto weights are loaded from the app's assets. They are declared final
            // so the listeners and views created below can use them.
            final Typeface tf_bold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Bold.ttf");
            final Typeface tf_medium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
            final Typeface tf_reg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");

            //----------------------------------------------------------------------------------
            //SEZIONE GIUDIZI

            TextView giudizi_button = rootView.findViewById(R.id.button_giudizi);
            // The reviews button either opens the review form directly or, if no credentials are
            // stored on the host, opens the login dialog first.
            giudizi_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // USER and PASS must both be non-null and non-empty. PASS is the SHA-256 hex
                    // string stored by the login dialog, and DownLogin clears both fields when a
                    // login fails, so after a successful login later taps skip the dialog.
                    if (getActivity() != null && ((Scheda_Convenzionato)getActivity()).USER != null && !((Scheda_Convenzionato)getActivity()).USER.equals("") && ((Scheda_Convenzionato)getActivity()).PASS != null && !((Scheda_Convenzionato)getActivity()).PASS.equals("")) {

                        // The review form receives the type as a string, plus the stored username,
                        // hashed password, affiliate name and id, all taken from the host's
                        // record.
                        Intent intent = new Intent(getActivity(), Invio_Giudizio.class);
                        intent.putExtra("type", "" + ((Scheda_Convenzionato)getActivity()).conv.getTipo());
                        intent.putExtra("username", ((Scheda_Convenzionato)getActivity()).USER);
                        intent.putExtra("password", ((Scheda_Convenzionato)getActivity()).PASS);
                        intent.putExtra("name", ((Scheda_Convenzionato)getActivity()).conv.getNome());
                        intent.putExtra("id", ((Scheda_Convenzionato)getActivity()).conv.getid());
                        startActivity(intent);

                    } else {

                        // Records that the dialog was opened from the reviews button before it is
                        // shown.
                        loginCase = 1;

                        if(getActivity() != null &&  getActivity() != null) {

                            Log.i("LOGIN", "open");

                            Log.d("TEST", "user: "+ ((Scheda_Convenzionato)getActivity()).USER);

                            // A plain Dialog with the fullscreen no-title theme; its content comes
                            // from the alert_login layout, where the views below are looked up.
                            loginDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            loginDialog.setContentView(R.layout.alert_login);

                            // Declared final so the OK button's listener can read what the user
                            // typed when it is pressed.
                            final EditText email = loginDialog.findViewById(R.id.editemail);
                            final EditText pass  = loginDialog.findViewById(R.id.editpass);

                            TextView buttonOk;

                            TextView buttonRegister = loginDialog.findViewById(R.id.buttonregister);

                            // The register button only closes the dialog; no registration happens
                            // in this fragment.
                            buttonRegister.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.d("buttonRegister ", "Click");
                                    loginDialog.dismiss();
                                }
                            });

                            TextView buttonRemember = loginDialog.findViewById(R.id.buttonremember);
                            // Like the register button, the remember button only closes the
                            // dialog.
                            buttonRemember.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.d("buttonRemember ", "Click");
                                    loginDialog.dismiss();
                                }
                            });

                            buttonOk = loginDialog.findViewById(R.id.buttonlogin);
                            // Pressing OK stores the typed email as USER right away, hashes the
                            // password into PASS, and starts DownLogin. The task clears both
                            // fields again if the server rejects them.
                            buttonOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String user = email.getText().toString();
                                    String password = pass.getText().toString();

                                    ((Scheda_Convenzionato)getActivity()).USER = user;
                                    Log.i("LOGIN", "email: "+ ((Scheda_Convenzionato)getActivity()).USER);
                                    // SHA-256 is one of the digest names every Java platform must
                                    // support. The checked exception still has to be caught
                                    // because getInstance declares it.
                                    MessageDigest md = null;
                                    try {
                                        md = MessageDigest.getInstance("SHA-256");

                                        // getBytes() with no argument uses the platform default
                                        // charset, so the hash of a password with non-ASCII
                                        // characters depends on that charset.
                                        md.update(password.getBytes());

                                        // The digest is always 32 bytes, so the hex string built
                                        // below is always 64 characters long.
                                        byte byteData[] = md.digest();
                                        StringBuilder sb = new StringBuilder();
                                        for (int i = 0; i < byteData.length; i++) {
                                            // Each byte becomes exactly two lowercase hex digits.
                                            // Masking with 0xff turns it into 0..255, and adding
                                            // 0x100 forces a three-digit hex number whose leading
                                            // 1 is cut off. For example, byte 0x0a gives 10 + 256
                                            // = 266, which is "10a", and the substring yields
                                            // "0a".
                                            sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
                                        }
                                        ((Scheda_Convenzionato)getActivity()).PASS = sb.toString();

                                        try {
                                            Log.d("TEST 1", "OK");

                                            // A new task is created on each press because an
                                            // AsyncTask instance can be executed only once.
                                            DownLogin download = new DownLogin();
                                            download.execute();

                                        } catch (Throwable t) {
                                            Log.d("TEST 1", "ERRORE");
                                            Log.d("ERRORE:", "" + t);
                                        }

                                    } catch (NoSuchAlgorithmException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            TextView buttonCancel = loginDialog.findViewById(R.id.buttoncancel);
                            buttonCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    loginDialog.dismiss();
                                }
                            });

                            // The dialog is shown only after all four buttons have their
                            // listeners.
                            loginDialog.show();
                        }
                    }
                }
            });

            // The name label stays empty when the record has no name or the name is the literal
            // text "null".
            nomeconv = rootView.findViewById(R.id.nomeconv);
            nomeconv.setTypeface(tf_bold);
            if(conv != null && conv.getNome() != null && !conv.getNome().equals("null")){
                nomeconv.setText(""+conv.getNome());
            }

            star1 = rootView.findViewById(R.id.star1);
            star2 = rootView.findViewById(R.id.star2);
            star3 = rootView.findViewById(R.id.star3);
            star4 = rootView.findViewById(R.id.star4);
            star5 = rootView.findViewById(R.id.star5);

            // String.valueOf turns the rating into text, so a missing value can arrive here as the
            // literal "null" and is filtered out in the next check.
            String appo = String.valueOf(conv.getRating());
            Log.d(TAG, "GIUDIZIO: " + appo );
            // An empty, "null" or "0" rating leaves all five star views with the images set in the
            // layout.
            if(appo.equals("") || appo.equals("null") || appo.equals("0")){
                Log.d(TAG, "STELLE VUOTE 1");
            } else {

                String aux = "";

                    // keep at most two decimals of the rating
                    int index = appo.indexOf(".");
                    // The rating text is cut to at most two digits after the point before parsing.
                    // For example, "4.567" (length 5) has its point at index 1 and becomes
                    // substring(0, 4) = "4.56", while "4.5" (length 3) is kept whole as
                    // substring(0, 3).
                    if(appo.length() > 3){
                        aux = appo.substring(0, index+3);
                    } else {
                        aux = appo.substring(0, index+2);
                    }

                    // For example, the truncated text "3.46" parses to 3.46 and then falls into
                    // the 3.25 to 3.75 band below.
                    Double raat = Double.parseDouble(aux);


                    // Rounds the rating to the nearest half star in bands 0.5 wide, centred on
                    // each half point. For example, 3.46 gives three full stars and a half fourth,
                    // 4.8 gives five full stars, and anything under 0.25 changes nothing. Stars a
                    // band does not touch keep the layout's image.
                    if(raat < 0.25){
                        Log.d(TAG, "STELLE VUOTE 2");
                    } else if(raat >= 0.25 && raat < 0.75){
                        star1.setImageResource(R.drawable.star_half);
                    } else if(raat >= 0.75 && raat < 1.25){
                        star1.setImageResource(R.drawable.star);
                    } else if(raat >= 1.25 && raat < 1.75){
                        star1.setImageResource(R.drawable.star);
                        star2.setImageResource(R.drawable.star_half);
                    } else if(raat >= 1.75 && raat < 2.25){
                        star1.setImageResource(R.drawable.star);
                        star2.setImageResource(R.drawable.star);
                    } else if(raat >= 2.25 && raat < 2.75){
                        star1.setImageResource(R.drawable.star);
                        star2.setImageResource(R.drawable.star);
                        star3.setImageResource(R.drawable.star_half);
                    } else if(raat >= 2.75 && raat < 3.25){
                        star1.setImageResource(R.drawable.star);
                        star2.setImageResource(R.drawable.star);
                        star3.setImageResource(R.drawable.star);
                    } else if(raat >= 3.25 && raat < 3.75){
                        star1.setImageResource(R.drawable.star);
                        star2.setImageResource(R.drawable.star);
                        star3.setImageResource(R.drawable.star);
                        star4.setImageResource(R.drawable.star_half);
                    } else if(raat >= 3.75 && raat < 4.25){
                        star1.setImageResource(R.drawable.star);
                        star2.setImageResource(R.drawable.star);
                        star3.setImageResource(R.drawable.star);
                        star4.setImageResource(R.drawable.star);
                    } else if(raat >= 4.25 && raat < 4.75){
                        star1.setImageResource(R.drawable.star);
                        star2.setImageResource(R.drawable.star);
                        star3.setImageResource(R.drawable.star);
                        star4.setImageResource(R.drawable.star);
                        star5.setImageResource(R.drawable.star_half);
                    } else if(raat >= 4.75){
                        star1.setImageResource(R.drawable.star);
                        star2.setImageResource(R.drawable.star);
                        star3.setImageResource(R.drawable.star);
                        star4.setImageResource(R.drawable.star);
                        star5.setImageResource(R.drawable.star);
                    }

            }

            // The label counts the reviews in the record's array, not the rating value.
            voti_giudizi = rootView.findViewById(R.id.voti_giudizi);
            voti_giudizi.setTypeface(tf_reg);

            // Singular text for exactly one review and the plural for more; a null array and an
            // empty array both fall to the zero text.
            if(conv.getGiudizi() != null && conv.getGiudizi().length == 1){
                voti_giudizi.setText("1 Giudizio");
            } else if(conv.getGiudizi() != null && conv.getGiudizi().length > 1){
                voti_giudizi.setText(""+conv.getGiudizi().length+" Giudizi");
            } else {
                voti_giudizi.setText("  0 Giudizi");
            }


            // The category label comes from the host's CATEGORIA field, which was copied in
            // onCreateView.
            categoria = rootView.findViewById(R.id.categoria);
            categoria.setTypeface(tf_medium);
            categoria.setText(""+CATEGORIA);

            logo = rootView.findViewById(R.id.logo);

            Log.d("TEST", "getLogo: "+conv.getLogo());
            Log.d("TEST", "getId: "+conv.getid());
            // A logo filename counts as usable unless it is null, empty, "null" or "n.d." (the
            // last two checked case-insensitively). Any of these falls back to the default logo
            // image.
            if (conv.getLogo() != null && !conv.getLogo().equals("") && !conv.getLogo().toLowerCase().equals("null") && !conv.getLogo().toLowerCase().equals("n.d.")) {
                // The logo URL is built from the server host, the affiliate id and the URI-encoded
                // filename. For example, a file named "my logo.png" is requested as
                // "my%20logo.png" inside that affiliate's logo folder.
                Glide.with(getContext()).load(Server.HOST + "/files/convenzionati/"+conv.getid()+"/logo/"+Uri.encode(conv.getLogo())).asBitmap().centerCrop().into(logo);
            } else {
                Glide.with(getContext()).load(Server.HOST + "/img/logo_vuoto.png").asBitmap().centerCrop().into(logo);
            }

            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });


            img = rootView.findViewById(R.id.img);
            // Unlike the logo, the big image value is loaded as a complete URL, with no server
            // host in front of it.
            if (conv != null && (conv.getImgBig() != null && !conv.getImgBig().equals("") && !conv.getImgBig().toLowerCase().equals("null"))) {
                // DiskCacheStrategy.RESULT makes Glide store the cropped, resized bitmap on disk
                // rather than the original download.
                Glide.with(getContext()).load(conv.getImgBig()).asBitmap().centerCrop().diskCacheStrategy(DiskCacheStrategy.RESULT).into(img);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int i;
                        // With no photo array, the tap does nothing. Otherwise the list is rebuilt
                        // from the photo URLs and the gallery always opens at position 0.
                        if(conv.getFoto() != null) {

                            data.clear();
                            for (i = 0; i < conv.getFoto().length; i++) {
                                ImageModel imageModel = new ImageModel();
                                // Labels count from one. For example, the first of three photos is
                                // named "Foto 1/3" and the last "Foto 3/3".
                                imageModel.setName("Foto " + (i + 1) + "/" + conv.getFoto().length);
                                imageModel.setUrl(conv.getFoto()[i]);
                                data.add(imageModel);
                            }


                            Intent intent = new Intent(getActivity(), Scheda_Convenzionato_Fragment_Foto_Detail_Activity.class);
                            // The gallery activity receives the whole list as a parcelable extra,
                            // so ImageModel must be Parcelable.
                            intent.putParcelableArrayListExtra("data", data);
                            intent.putExtra("pos", 0);
                            startActivity(intent);

                        }
                    }
                });
            } else {
                // The default cover uses the same crop and disk cache settings as a real cover.
                Glide.with(getContext()).load(Server.HOST + "/img/cover_default.jpg").asBitmap().centerCrop().diskCacheStrategy(DiskCacheStrategy.RESULT).into(img);
            }


            // contatti must be assigned here, before add_contatti, which adds every generated row
            // to it.
            contatti = rootView.findViewById(R.id.contatti);
            add_contatti();

            // add_sconti runs only while the fragment is attached, since it needs the host's TIPO
            // and a fragment manager.
            if(getActivity() != null){
                add_sconti();
            }

        } else {
            if (getActivity() != null) {
                ((Scheda_Convenzionato) getActivity()).showAToast("Errore nella creazione della pagina del convenzionato [1]");
            }
        }

        // The scroll position is reset again now that the contact rows have been added and the
        // page has changed height.
        scroll.scrollTo(0, 0);

        contatti.setFocusable(false);

    }

    /**
     * Places the discount list under the card: a Sconti_Standard fragment for TIPO 0, a
     * Sconti_Risto fragment for TIPO 1, and nothing for any other value. Failures are only logged,
     * so the rest of the card still appears.
     */
    public void add_sconti() {
        if(getActivity() != null) {
            try {
                // getFragmentManager() returns the manager this fragment belongs to, so the
                // discount fragment is added through the activity's manager into a container
                // inside this fragment's view.
                fragmentManager = getFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();


                if (((Scheda_Convenzionato)getActivity()).TIPO == 0) {

                    try {
                        Sconti_Standard s_f = new Sconti_Standard();

                        fragmentTransaction = fragmentManager.beginTransaction();

                        // replace() removes any fragment already in the standard container before
                        // adding the new one, so a rebuilt card does not stack two discount lists.
                        fragmentTransaction.replace(R.id.fragment_container_standard, s_f, "SCONTI_NORMALE");
                        // Because the transaction is on the back stack, the first back press pops
                        // it and removes the discount fragment instead of leaving the screen.
                        fragmentTransaction.addToBackStack("SCONTI_NORMALE");
                        fragmentTransaction.commit();
                    } catch (Exception e) {
                        Log.d("Error add scontNormal 1", "" + e);
                    }

                } else if (((Scheda_Convenzionato)getActivity()).TIPO == 1) {

                    try {
                        Sconti_Risto s_f = new Sconti_Risto();

                        fragmentTransaction = fragmentManager.beginTransaction();

                        // The restaurant variant uses its own container id and tag, and that
                        // container must exist in the restaurant layout inflated when TIPO is 1.
                        fragmentTransaction.replace(R.id.fragment_container_risto, s_f, "SCONTI_RISTO");
                        fragmentTransaction.addToBackStack("SCONTI_RISTO");
                        fragmentTransaction.commit();
                    } catch (Exception e) {
                        Log.d("Error add scont risto 1", "" + e);
                    }

                }
            }catch (Exception e) {
                Log.d("ERRORE add sconti", ""+e);
            }


        }
    }

    /**
     * Builds one horizontal row per address, phone, mobile, email and website, each with an icon
     * and a card-style TextView, and appends the rows to contatti in that order. Tapping a row
     * opens a map, a call, an email or a browser, and a long press copies its text.
     */
    public void add_contatti(){

        // Masking screenLayout with SCREENLAYOUT_SIZE_MASK keeps only the size class bits. The
        // switch maps small, normal, large and xlarge to 1 to 4, and any other size leaves 0.
        int layout = getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;

        int red = 0;

        switch(layout) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                Log.d("", "Large screen");
                red = 3;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                Log.d("", "Normal screen");
                red = 2;
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                Log.d("", "Small screen");
                red = 1;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                Log.d("", "XLarge screen");
                red = 4;
                break;
            default:
                Log.d("", "Screen size is neither large, normal or small");
        }

        // The size is given in scaled pixels: 25 on xlarge screens and 14 on every other size
        // class.
        int size_minus = 14;
        if (red == 4){
            size_minus = 25;
        }

        // The dp constants are turned into whole pixels by truncation. At density 2.0 they give a
        // 100 px side margin, 60 px top margin, 40 px first-row padding, 30 px side padding and 10
        // px vertical padding.
        float density = getActivity().getResources().getDisplayMetrics().density;
        int density_margin_left_r = (int) (50 * density);
        int density_margin_top    = (int) (30 * density);
        int density_padding_top   = (int) (20 * density);
        int density_padding_left  = (int) (15 * density);
        int density_padding_top_s = (int) (5 * density);

        final Typeface tf_reg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");

        //CREO INDIRIZZI
        if (conv.getLocation() != null && conv.getLocation().getIndirizzo_arr() != null && conv.getLocation().getIndirizzo_arr().size() > 0) {
            Log.d("test C_location - OK", "count: "+conv.getLocation().getIndirizzo_arr().size());
            // Addresses are skipped only when the list holds exactly one entry and that entry is
            // "" or "null". A single null entry, or a list of two or more entries, is still drawn
            // row by row.
            if (conv.getLocation().getIndirizzo_arr().size() != 1 || conv.getLocation().getIndirizzo_arr().get(0) == null || (!conv.getLocation().getIndirizzo_arr().get(0).equals("") && !conv.getLocation().getIndirizzo_arr().get(0).equals("null"))) {

                // Index i is also read from the zipcode, city and province lists, so those
                // parallel lists must be at least as long as the street list.
                for (int i = 0; i < conv.getLocation().getIndirizzo_arr().size(); i++) {
                    ImageView img1;
                    l_address = new LinearLayout(getActivity());
                    l_address.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams_contatti = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Every address row gets the same outer margins.
                    params1.setMargins(density_margin_left_r, density_margin_top, density_margin_left_r, 0);
                    l_address.setLayoutParams(params1);

                    // Only the first row of a section gets extra top padding, which separates it
                    // from the section above.
                    if (i == 0) {
                        l_address.setPadding(0, density_padding_top, 0, 0);
                    }


                    //ADD ICONS
                    if (i == 0) {
                        // Only the first row shows the section icon. Later rows get the
                        // tel_transparent drawable, so each row still starts with an image view.
                        img1 = new ImageView(getActivity());
                        img1.setImageResource(R.drawable.map);
                        l_address.addView(img1);
                    } else {
                        img1 = new ImageView(getActivity());
                        img1.setImageResource(R.drawable.tel_transparent);
                        l_address.addView(img1);
                    }


                    // Declared final so the long-press listener can copy this exact view's text.
                    final TextView indirizzo = new TextView(getActivity());
                    indirizzo.setTextColor(Color.BLACK);
                    // The zipcode is included whenever the street entry is non-null. For example,
                    // a row reads "street" on one line and "zip city (prov)" on the next.
                    if (conv.getLocation().getIndirizzo_arr() != null && conv.getLocation().getIndirizzo_arr().size() > 0 && conv.getLocation().getIndirizzo_arr().get(i) != null) {
                        indirizzo.setText(conv.getLocation().getIndirizzo_arr().get(i) + "\n" + conv.getLocation().getZipcode_arr().get(i) + " " + conv.getLocation().getCitta_arr().get(i) + " (" + conv.getLocation().getProvincia_arr().get(i) + ")");
                    } else {
                        indirizzo.setText(conv.getLocation().getIndirizzo_arr().get(i) + "\n" + conv.getLocation().getCitta_arr().get(i) + " (" + conv.getLocation().getProvincia_arr().get(i) + ")");
                    }
                    indirizzo.setBackgroundResource(R.drawable.card_background);
                    try {
                        // setElevation exists only from API 21, so older devices get the card
                        // background without a shadow.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            indirizzo.setElevation(2.0f);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    indirizzo.setTextSize(size_minus);
                    indirizzo.setTypeface(tf_reg);
                    indirizzo.setPadding(density_padding_left, density_padding_top_s, density_padding_left, density_padding_top_s);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The first card has no top margin because its row already carries the top
                    // padding; later cards get a small gap above them.
                    if (i == 0) {
                        params.setMargins(density_padding_left, 0, density_padding_left, 0);
                    } else {
                        params.setMargins(density_padding_left, density_padding_top_s, density_padding_left, 0);
                    }
                    indirizzo.setLayoutParams(params);

                    l_address.addView(indirizzo);

                    // The index is copied into a final local so each row's click listener keeps
                    // its own position.
                    final int temp_i = i;
                    indirizzo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (conv != null && conv.getLocation() != null) {
                                // Only the first address sends stored coordinates to the map
                                // screen. Every later address sends 0.0 for both, so only its text
                                // fields locate it.
                                if (temp_i == 0) {

                                    Intent intent = new Intent(getActivity(), Mappa_Convenzionato_Sel.class);
                                    intent.putExtra("name", conv.getNome());
                                    intent.putExtra("c_lat", conv.getLocation().getLat(temp_i));
                                    intent.putExtra("c_lon", conv.getLocation().getLon(temp_i));
                                    intent.putExtra("c_address", conv.getLocation().getIndirizzo(temp_i));
                                    intent.putExtra("c_city", conv.getLocation().getCitta(temp_i));
                                    intent.putExtra("c_province", conv.getLocation().getProvincia(temp_i));
                                    startActivity(intent);
                                } else {

                                    Intent intent = new Intent(getActivity(), Mappa_Convenzionato_Sel.class);
                                    intent.putExtra("name", conv.getNome());
                                    intent.putExtra("c_lat", 0.0);
                                    intent.putExtra("c_lon", 0.0);
                                    intent.putExtra("c_address", conv.getLocation().getIndirizzo(temp_i));
                                    intent.putExtra("c_city", conv.getLocation().getCitta(temp_i));
                                    intent.putExtra("c_province", conv.getLocation().getProvincia(temp_i));
                                    startActivity(intent);
                                }
                            }
                        }
                    });

                    // A long press copies the address text shown on the card, including the city
                    // line, to the clipboard.
                    indirizzo.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Below API 11 only the older android.text.ClipboardManager exists,
                            // and it takes plain text. Newer devices use the android.content
                            // version with a ClipData item.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(indirizzo.getText());
                                if (getActivity() != null) {
                                    ((Scheda_Convenzionato) getActivity()).showAToast("Elemento copiato negli appunti");
                                }
                            } else {
                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", indirizzo.getText());
                                clipboard.setPrimaryClip(clip);
                                if (getActivity() != null) {
                                    ((Scheda_Convenzionato) getActivity()).showAToast("Elemento copiato negli appunti");
                                }
                            }
                            // Returning true consumes the long press, so the tap listener does not
                            // also fire and open the map.
                            return true;
                        }
                    });

                    l_address.setFocusable(false);
                    // Rows are added with MATCH_PARENT width params, which replace the
                    // WRAP_CONTENT params set earlier when the row is attached to contatti.
                    contatti.addView(l_address, layoutParams_contatti);

                }

            }
        } else {
            // With no usable address list, the count is only logged when the list exists but is
            // empty.
            if (conv.getLocation() != null && conv.getLocation().getIndirizzo_arr() != null) {
                Log.d("test C_location", conv.getLocation() + " - " + conv.getLocation().getIndirizzo_arr().size());
            }
        }

        if (conv.getContatti() != null) {
            if (conv.getContatti() != null) {
                // The left padding on the whole contatti block is applied only when the record has
                // a contact object and at least one non-empty contact array or address.
                if ((conv.getContatti().getTelefono() != null && conv.getContatti().getTelefono().length > 0) || (conv.getContatti().getCellulare() != null && conv.getContatti().getCellulare().length > 0) || (conv.getContatti().getEmail() != null && conv.getContatti().getEmail().length > 0) || (conv.getContatti().getSito() != null && conv.getContatti().getSito().length > 0) || (conv.getLocation() != null && conv.getLocation().getIndirizzo_arr() != null && conv.getLocation().getIndirizzo_arr().size() > 0)) {
                    contatti.setPadding(density_margin_left_r, 0, 0, 0);
                }
            }
        }

        // The phone section follows the address pattern: nothing is drawn for a null or empty
        // array, or for a single "" entry.
        if (conv.getContatti() != null && conv.getContatti() != null && conv.getContatti().getTelefono() != null && conv.getContatti().getTelefono().length > 0) {
            if (conv.getContatti().getTelefono().length != 1 || conv.getContatti().getTelefono()[0] == null || !conv.getContatti().getTelefono()[0].equals("")) {

                for (int i = 0; i < conv.getContatti().getTelefono().length; i++) {
                    l_tel = new LinearLayout(getActivity());
                    l_tel.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams_contatti = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params1.setMargins(density_margin_left_r, density_margin_top, density_margin_left_r, 0);
                    l_tel.setLayoutParams(params1);

                    if (i == 0) {
                        l_tel.setPadding(0, density_padding_top, 0, 0);
                    }



                    //ADD ICONS
                    ImageView img1;
                    if (i == 0) {
                        img1 = new ImageView(getActivity());
                        img1.setImageResource(R.drawable.tel);
                        l_tel.addView(img1);
                    } else {
                        img1 = new ImageView(getActivity());
                        img1.setImageResource(R.drawable.tel_transparent);
                        l_tel.addView(img1);
                    }




                    // Every character except '+' and the digits 0 to 9 is removed, so spaces,
                    // dashes, dots and brackets disappear. For example, "06 123-45" becomes
                    // "0612345".
                    String number = conv.getContatti().getTelefono()[i];
                    for (int z = 0; z < number.length(); z++) {
                        if (!(
                                number.charAt(z) == '+' ||
                                        number.charAt(z) == '0' ||
                                        number.charAt(z) == '1' ||
                                        number.charAt(z) == '2' ||
                                        number.charAt(z) == '3' ||
                                        number.charAt(z) == '4' ||
                                        number.charAt(z) == '5' ||
                                        number.charAt(z) == '6' ||
                                        number.charAt(z) == '7' ||
                                        number.charAt(z) == '8' ||
                                        number.charAt(z) == '9'
                        )) {
                            // replace removes every copy of the rejected character at once, and
                            // z-- cancels the loop's increment so the character now at the same
                            // index is checked next. For example, in "1 2 3" the first space
                            // removes both spaces in one pass, leaving "123".
                            number = number.replace(String.valueOf(number.charAt(z--)), "");
                        }
                    }

                    final TextView numero = new TextView(getActivity());
                    numero.setBackgroundResource(R.drawable.card_background);

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            numero.setElevation(2.0f);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    numero.setTextColor(Color.BLACK);
                    numero.setText(number);
                    numero.setTextSize(size_minus);
                    numero.setTypeface(tf_reg);
                    // If the scaled paddings truncate to zero on a very low density screen, fixed
                    // pixel values are used instead, so the card text is never flush with its
                    // edges.
                    if (density_padding_left != 0 && density_padding_top_s != 0) {
                        numero.setPadding(density_padding_left, density_padding_top_s, density_padding_left, density_padding_top_s);
                    } else {
                        numero.setPadding(15, 5, 15, 5);
                    }


                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (i == 0) {
                        params.setMargins(density_padding_left, 0, density_padding_left, 0);
                    } else {
                        params.setMargins(density_padding_left, density_padding_top_s, density_padding_left, 0);
                    }
                    numero.setLayoutParams(params);

                    l_tel.addView(numero);

                    // A tap asks for confirmation first; the call is only attempted from the
                    // dialog's positive button.
                    numero.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            new AlertDialog.Builder(getActivity()).setCancelable(true).setMessage("Chiamata verso " + numero.getText()).setNegativeButton(getResources().getString(R.string.messaggio_annulla), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).setPositiveButton("Chiama", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d("Chiamata conv", "start");

                                    // The call is placed only if the device reports
                                    // FEATURE_TELEPHONY; without it an error dialog is shown
                                    // instead.
                                    PackageManager pm = getActivity().getPackageManager();

                                    if (numero.getText() != null && !numero.getText().equals("")) {
                                        Log.d("Chiamata conv", "pre FEATURE_TELEPHONY");
                                        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                                            Log.d("Chiamata conv", "FEATURE_TELEPHONY start");
                                            try {
                                                // From API 23 the number goes to the host's
                                                // getCallWrapper, and on older versions straight to
                                                // doCall. Any exception from either path becomes a
                                                // toast that mentions a missing feature or a refused
                                                // permission.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    Log.d("Chiamata conv", "FEATURE_TELEPHONY ok");

                                                    ((Scheda_Convenzionato) getActivity()).getCallWrapper("" + numero.getText().toString());

                                                } else {
                                                    Log.d("Chiamata conv", "FEATURE_TELEPHONY ok");
                                                    ((Scheda_Convenzionato) getActivity()).doCall("" + numero.getText().toString());
                                                }
                                            } catch (Exception e) {
                                                Log.d("Chiamata conv", "FEATURE_TELEPHONY ko");

                                                if (getActivity() != null) {
                                                    ((Scheda_Convenzionato) getActivity()).showAToast("Questo dispositivo non dispone della funzionalità di chiamata o non è stato data il permesso di chiamata");
                                                }
                                            }
                                        } else {

                                            // Shown on devices without telephony, such as many
                                            // tablets, so the tap always gives visible feedback.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
                                        // Reached when the cleaned number text is judged empty.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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


                    // Copies the cleaned number, not the original text from the record.
                    numero.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(numero.getText());
                                if (getActivity() != null) {
                                    ((Scheda_Convenzionato) getActivity()).showAToast("Elemento copiato negli appunti");
                                }
                            } else {
                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", numero.getText());
                                clipboard.setPrimaryClip(clip);
                                if (getActivity() != null) {
                                    ((Scheda_Convenzionato) getActivity()).showAToast("Elemento copiato negli appunti");
                                }
                            }
                            return true;
                        }
                    });

                    l_tel.setFocusable(false);
                    contatti.addView(l_tel, layoutParams_contatti);
                }
            }
        }

        // Mobile numbers use the same filter, cleaning and dialogs as landline numbers. Only the
        // messages differ: one of them names a mobile number, and the failure toast omits the
        // permission hint.
        if (conv.getContatti() != null && conv.getContatti() != null && conv.getContatti().getCellulare() != null && conv.getContatti().getCellulare().length > 0) {
            if (conv.getContatti().getCellulare().length != 1 || conv.getContatti().getCellulare()[0] == null || !conv.getContatti().getCellulare()[0].equals("")) {

                for (int i = 0; i < conv.getContatti().getCellulare().length; i++) {
                    l_cell = new LinearLayout(getActivity());
                    l_cell.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams_contatti = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params1.setMargins(density_margin_left_r, density_margin_top, density_margin_left_r, 0);
                    l_cell.setLayoutParams(params1);

                    if (i == 0) {
                        l_cell.setPadding(0, density_padding_top, 0, 0);
                    }

                    //ADD ICONS
                    ImageView img1;
                    if (i == 0) {
                        img1 = new ImageView(getActivity());
                        img1.setImageResource(R.drawable.tel);
                        l_cell.addView(img1);
                    } else {
                        img1 = new ImageView(getActivity());
                        img1.setImageResource(R.drawable.tel_transparent);
                        l_cell.addView(img1);
                    }

                    String number = conv.getContatti().getCellulare()[i];
                    for (int z = 0; z < number.length(); z++) {
                        if (!(
                                number.charAt(z) == '+' ||
                                        number.charAt(z) == '0' ||
                                        number.charAt(z) == '1' ||
                                        number.charAt(z) == '2' ||
                                        number.charAt(z) == '3' ||
                                        number.charAt(z) == '4' ||
                                        number.charAt(z) == '5' ||
                                        number.charAt(z) == '6' ||
                                        number.charAt(z) == '7' ||
                                        number.charAt(z) == '8' ||
                                        number.charAt(z) == '9'
                        )) {
                            // Same in-place removal as for landline numbers: every copy of the
                            // rejected character goes at once, and the index steps back by one.
                            number = number.replace(String.valueOf(number.charAt(z--)), "");
                        }
                    }

                    final TextView numero = new TextView(getActivity());

                    numero.setBackgroundResource(R.drawable.card_background);

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            numero.setElevation(2.0f);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    numero.setTextColor(Color.BLACK);
                    numero.setText(number);
                    numero.setTextSize(size_minus);
                    numero.setTypeface(tf_reg);
                    if (density_padding_left != 0 && density_padding_top_s != 0) {
                        numero.setPadding(density_padding_left, density_padding_top_s, density_padding_left, density_padding_top_s);
                    } else {
                        numero.setPadding(15, 5, 15, 5);
                    }

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (i == 0) {
                        params.setMargins(density_padding_left, 0, density_padding_left, 0);
                    } else {
                        params.setMargins(density_padding_left, density_padding_top_s, density_padding_left, 0);
                    }
                    numero.setLayoutParams(params);

                    l_cell.addView(numero);

                    numero.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            new AlertDialog.Builder(getActivity()).setCancelable(true).setMessage("Chiamata verso " + numero.getText()).setNegativeButton(getResources().getString(R.string.messaggio_annulla), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).setPositiveButton("Chiama", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d("Chiamata conv", "start");

                                    PackageManager pm = getActivity().getPackageManager();

                                    if (numero.getText() != null && !numero.getText().equals("")) {
                                        Log.d("Chiamata conv", "pre FEATURE_TELEPHONY");
                                        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                                            Log.d("Chiamata conv", "FEATURE_TELEPHONY start");
                                            try {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    Log.d("Chiamata conv", "FEATURE_TELEPHONY ok");

                                                    ((Scheda_Convenzionato) getActivity()).getCallWrapper("" + numero.getText().toString());

                                                } else {
                                                    Log.d("Chiamata conv", "FEATURE_TELEPHONY ok");
                                                    ((Scheda_Convenzionato) getActivity()).doCall("" + numero.getText().toString());
                                                }
                                            } catch (Exception e) {
                                                Log.d("Chiamata conv", "FEATURE_TELEPHONY ko");

                                                // On failure this toast omits the permission hint
                                                // that the landline version includes.
                                                if (getActivity() != null) {
                                                    ((Scheda_Convenzionato) getActivity()).showAToast("Questo dispositivo non dispone della funzionalità di chiamata");
                                                }
                                            }
                                        } else {

                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setCancelable(false);
                                        builder.setTitle("Errore:");
                                        builder.setMessage("Il numero di cellulare non è valido");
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

                    numero.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(numero.getText());
                                if (getActivity() != null) {
                                    ((Scheda_Convenzionato) getActivity()).showAToast("Elemento copiato negli appunti");
                                }
                            } else {
                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", numero.getText());
                                clipboard.setPrimaryClip(clip);
                                if (getActivity() != null) {
                                    ((Scheda_Convenzionato) getActivity()).showAToast("Elemento copiato negli appunti");
                                }
                            }
                            return true;
                        }
                    });

                    l_cell.setFocusable(false);
                    contatti.addView(l_cell, layoutParams_contatti);
                }
            }
        }

        // Email rows follow the same empty-array and single-blank-entry rules as the other
        // sections, but the address text is shown as stored, without any filtering.
        if (conv.getContatti() != null && conv.getContatti() != null && conv.getContatti().getEmail() != null && conv.getContatti().getEmail().length > 0) {
            if (conv.getContatti().getEmail().length != 1 || conv.getContatti().getEmail()[0] == null || !conv.getContatti().getEmail()[0].equals("")) {

                for (int i = 0; i < conv.getContatti().getEmail().length; i++) {
                    l_email = new LinearLayout(getActivity());
                    l_email.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams_contatti = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params1.setMargins(density_margin_left_r, density_margin_top, density_margin_left_r, 0);
                    l_email.setLayoutParams(params1);

                    if (i == 0) {
                        l_email.setPadding(0, density_padding_top, 0, 0);
                    }

                    //ADD ICONS
                    ImageView img1;
                    if (i == 0) {
                        img1 = new ImageView(getActivity());
                        img1.setImageResource(R.drawable.email);
                        l_email.addView(img1);
                    } else {
                        img1 = new ImageView(getActivity());
                        img1.setImageResource(R.drawable.tel_transparent);
                        l_email.addView(img1);
                    }

                    final TextView numero = new TextView(getActivity());
                    numero.setBackgroundResource(R.drawable.card_background);

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            numero.setElevation(2.0f);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    numero.setTextColor(Color.BLACK);
                    numero.setText(conv.getContatti().getEmail()[i]);
                    numero.setTextSize(size_minus);
                    numero.setTypeface(tf_reg);
                    if (density_padding_left != 0 && density_padding_top_s != 0) {
                        numero.setPadding(density_padding_left, density_padding_top_s, density_padding_left, density_padding_top_s);
                    } else {
                        numero.setPadding(15, 5, 15, 5);
                    }

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (i == 0) {
                        params.setMargins(density_padding_left, 0, density_padding_left, 0);
                    } else {
                        params.setMargins(density_padding_left, density_padding_top_s, density_padding_left, 0);
                    }
                    numero.setLayoutParams(params);

                    l_email.addView(numero);

                    numero.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                // Building and showing the confirmation is wrapped in a try, so a
                                // failure there shows the error dialog below instead of a crash.
                                new AlertDialog.Builder(getActivity()).setCancelable(true).setMessage("Invio email a " + numero.getText()).setNegativeButton(getResources().getString(R.string.messaggio_annulla), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).setPositiveButton("Invia", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (numero.getText() != null && !numero.getText().equals("")) {
                                            // ACTION_SENDTO with a mailto URI limits the targets
                                            // to apps that handle email. The subject is a fixed
                                            // label followed by the same address.
                                            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", numero.getText().toString(), null));
                                            i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Contatti App Demo Club - "+ numero.getText());
                                            // The chooser lets the user pick among all matching
                                            // mail apps every time instead of a saved default.
                                            startActivity(Intent.createChooser(i, "Invia email tramite"));
                                        } else {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
                                // The error text tells the user to check that a mail account is
                                // set up on the device.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setCancelable(false);
                                builder.setTitle("Errore:");
                                builder.setMessage("Impossibile inviare delle email da questo dispositivo.\nControlla di avere almeno una account di posta impostato correttamente o contattaci per ulteriori informazioni.");
                                builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });
                                builder.show();
                            }
                        }
                    });

                    numero.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(numero.getText());
                                if (getActivity() != null) {
                                    ((Scheda_Convenzionato) getActivity()).showAToast("Elemento copiato negli appunti");
                                }
                            } else {
                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", numero.getText());
                                clipboard.setPrimaryClip(clip);
                                if (getActivity() != null) {
                                    ((Scheda_Convenzionato) getActivity()).showAToast("Elemento copiato negli appunti");
                                }
                            }
                            return true;
                        }
                    });

                    l_email.setFocusable(false);
                    contatti.addView(l_email, layoutParams_contatti);
                }
            }
        }

        // Website rows follow the same empty-array and single-blank-entry rules. The text is shown
        // as stored and is only adjusted when the browser is opened.
        if (conv.getContatti() != null && conv.getContatti() != null && conv.getContatti().getSito() != null && conv.getContatti().getSito().length > 0) {
            if (conv.getContatti().getSito().length != 1 || conv.getContatti().getSito()[0] == null || !conv.getContatti().getSito()[0].equals("")) {

                for (int i = 0; i < conv.getContatti().getSito().length; i++) {
                    l_web = new LinearLayout(getActivity());
                    l_web.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams_contatti = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params1.setMargins(density_margin_left_r, density_margin_top, density_margin_left_r, 0);
                    l_web.setLayoutParams(params1);

                    if (i == 0) {
                        l_web.setPadding(0, density_padding_top, 0, 0);
                    }


                    //ADD ICONS
                    ImageView img1;
                    if (i == 0) {
                        img1 = new ImageView(getActivity());
                        img1.setImageResource(R.drawable.earth);
                        l_web.addView(img1);
                    } else {
                        img1 = new ImageView(getActivity());
                        img1.setImageResource(R.drawable.tel_transparent);
                        l_web.addView(img1);
                    }

                    final TextView numero = new TextView(getActivity());
                    numero.setBackgroundResource(R.drawable.card_background);

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            numero.setElevation(2.0f);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    numero.setTextColor(Color.BLACK);
                    numero.setText(conv.getContatti().getSito()[i]);
                    numero.setTextSize(size_minus);
                    numero.setTypeface(tf_reg);
                    if (density_padding_left != 0 && density_padding_top_s != 0) {
                        numero.setPadding(density_padding_left, density_padding_top_s, density_padding_left, density_padding_top_s);
                    } else {
                        numero.setPadding(15, 5, 15, 5);
                    }

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (i == 0) {
                        params.setMargins(density_padding_left, 0, density_padding_left, 0);
                    } else {
                        params.setMargins(density_padding_left, density_padding_top_s, density_padding_left, 0);
                    }
                    numero.setLayoutParams(params);

                    l_web.addView(numero);

                    numero.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            new AlertDialog.Builder(getActivity()).setCancelable(true).setMessage("Apertura sito web " + numero.getText()).setNegativeButton(getResources().getString(R.string.messaggio_annulla), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).setPositiveButton("Vai", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (numero.getText() != null && !numero.getText().equals("")) {
                                        String site = numero.getText().toString();
                                        if(!site.startsWith("http://") && !site.startsWith("https://")){
                                            site = "http://"+site;
                                        }

                                        // ACTION_VIEW with a web URI hands the address to
                                        // whichever browser the system picks.
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(site));
                                        startActivity(i);
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setCancelable(false);
                                        builder.setTitle("Errore:");
                                        builder.setMessage("Indirizzo web non valido");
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

                    numero.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(numero.getText());
                                if (getActivity() != null) {
                                    ((Scheda_Convenzionato) getActivity()).showAToast("Elemento copiato negli appunti");
                                }
                            } else {
                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", numero.getText());
                                clipboard.setPrimaryClip(clip);
                                if (getActivity() != null) {
                                    ((Scheda_Convenzionato) getActivity()).showAToast("Elemento copiato negli appunti");
                                }
                            }
                            return true;
                        }
                    });

                    l_web.setFocusable(false);
                    contatti.addView(l_web, layoutParams_contatti);
                }
            }
        }

    }


    /**
     * Reports a network as available only when there is an active network and it is connected;
     * airplane mode, for example, gives null and so false. It needs the ACCESS_NETWORK_STATE
     * permission.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * When the fragment comes back to the foreground, the scroll view is laid out again and
     * returned to the top, but only if set_graphic has already stored it.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        if(scroll != null){
            scroll.requestLayout();
            scroll.scrollTo(0, 0);
        }

    }

    /**
     * The progress dialog is dismissed and dropped before pausing, so it is not left attached to a
     * window that is going away. onPostExecute tolerates the null this leaves.
     */
    @Override
    public void onPause() {

        Log.d("Scheda_Conv_Frag", "onPause");

        if (getActivity() != null) {
            if (aDialog != null) {
                aDialog.dismiss();
                aDialog = null;
            }
        }

        super.onPause();
    }


    /**
     * Checks the stored credentials against the server off the main thread. The result comes back
     * through the host activity: USER and PASS are set to null on any failure, and CARD, NOME and
     * COGNOME are filled on success. onPostExecute decides success from those fields, not from the
     * returned vector.
     */
    public class DownLogin extends AsyncTask<Void, Void, Vector<String>> {

        /**
         * The host activity is captured on the main thread in onPreExecute, so doInBackground
         * works with that reference instead of calling getActivity() from the worker thread.
         */
        Scheda_Convenzionato activity;

        @Override
        protected void onPreExecute() {

            activity = (Scheda_Convenzionato) getActivity();
            // The progress dialog is non-cancelable and is stored in aDialog, so onPostExecute and
            // onPause can close it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    aDialog = ProgressDialog.show(getActivity(), "", "Login in corso...", true);
                    aDialog.setIndeterminate(false);
                    aDialog.setCancelable(false);
                    aDialog.show();
                }
            });

        }

        @Override
        protected Vector<String> doInBackground(Void... voids) {
            Vector<String> all = new Vector<>();
            try {
                // The username is URI-encoded, so "user name" is sent as "user%20name". The hash
                // needs no encoding, because it contains only lowercase hex digits.
                URL url = new URL(Server.HOST + "/smartApp/json/login_new.php?username=" + Uri.encode(activity.USER) + "&hash=" + activity.PASS);

                HttpURLConnection urlConnection = null;
                urlConnection = (HttpURLConnection) url.openConnection();

                BufferedReader r = null;
                String line;
                StringBuilder sb = new StringBuilder();
                try {
                    // Lines are joined without separators. That is enough for the JSON parser,
                    // which ignores whitespace between tokens.
                    InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    r = new BufferedReader(new InputStreamReader(inputStream));
                    while ((line = r.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    // The reader is closed and the connection released even when reading throws.
                    // The exception still reaches the outer catch, which clears the credentials.
                    if (r != null) {
                        r.close();
                    }
                    urlConnection.disconnect();
                }
                // A body that is not a JSON object makes this constructor throw, which also ends
                // in the outer catch as a failed login.
                JSONObject jsonObject = new JSONObject(sb.toString());

                // A missing, null, empty or "null" message counts as a failed login and takes the
                // last else branch.
                if (!jsonObject.isNull("message") && !jsonObject.getString("message").equals("") && !jsonObject.getString("message").toLowerCase().equals("null")) {

                    // Only the exact, case-sensitive text "Ok" counts as success. Any other
                    // message clears the credentials.
                    if (jsonObject.getString("message").equals("Ok")) {

                        JSONObject jsonObject1 = jsonObject.getJSONObject("data");


                        // getString throws when cardID is missing, which leads to the outer catch.
                        // A present but empty cardID takes the else branch and counts as a failed
                        // login.
                        if (jsonObject1.getString("cardID") != null && !jsonObject1.getString("cardID").equals("")) {

                            // The card id is required for success, while first and last name are
                            // copied only when present and non-empty, so earlier values on the
                            // host stay otherwise.
                            activity.CARD = jsonObject1.getString("cardID");
                            Log.i("LOGIN NOW", "cardID: " + activity.CARD);

                            if (jsonObject1.getString("firstName") != null && !jsonObject1.getString("firstName").equals("")) {
                                activity.NOME = jsonObject1.getString("firstName");
                                Log.i("LOGIN NOW", "Nome: " + activity.NOME);
                            }

                            if (jsonObject1.getString("lastName") != null && !jsonObject1.getString("lastName").equals("")) {
                                activity.COGNOME = jsonObject1.getString("lastName");
                                Log.i("LOGIN NOW", "Cognome: " + activity.COGNOME);
                            }

                        } else {
                            // A rejected login clears both fields, so the reviews button will show
                            // the login dialog again. The toast is posted to the main thread
                            // because this code runs in the background.
                            activity.USER = null;
                            activity.PASS = null;


                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("ERRORE LOGIN", "Il Login non è andato a buon fine");
                                    if (getActivity() != null) {
                                        ((Scheda_Convenzionato) getActivity()).showAToast("Il Login non è andato a buon fine");
                                    }
                                }
                            });
                        }


                    } else {

                        // A message other than "Ok" gets the same treatment: the credentials are
                        // cleared and a failure toast is posted to the main thread.
                        activity.USER = null;
                        activity.PASS = null;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("ERRORE LOGIN", "Il Login non è andato a buon fine");
                                if (getActivity() != null) {
                                    ((Scheda_Convenzionato) getActivity()).showAToast("Il Login non è andato a buon fine");
                                }
                            }
                        });

                    }
                } else {
                    // Reached when the message is missing, null, empty or "null"; the credentials
                    // are cleared as in the other failure branches.
                    activity.USER = null;
                    activity.PASS = null;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("ERRORE LOGIN", "Il Login non è andato a buon fine");
                            if (getActivity() != null) {
                                ((Scheda_Convenzionato) getActivity()).showAToast("Il Login non è andato a buon fine");
                            }
                        }
                    });
                }

            } catch (Exception e) {
                // Network errors, unreadable responses and missing JSON keys all land here. They
                // clear the credentials and show a failure toast that is logged with the [1]
                // marker.
                Log.d("Qui", "Allarme!");
                e.printStackTrace();
                activity.USER = null;
                activity.PASS = null;


                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("ERRORE LOGIN", "Il Login non è andato a buon fine [1]");
                        if (getActivity() != null) {
                            ((Scheda_Convenzionato) getActivity()).showAToast("Il Login non è andato a buon fine");
                        }
                    }
                });
            }


            // The vector is returned as created; the login outcome has already been written to the
            // host activity.
            return all;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        /**
         * Runs on the main thread after doInBackground. It closes both dialogs whatever the
         * outcome, so after a failure the user taps the reviews button again to retry.
         */
        @Override
        protected void onPostExecute(Vector<String> result) {


            if (aDialog != null) {
                aDialog.dismiss();
            }

            if (loginDialog != null) {
                loginDialog.dismiss();
            }

            // USER and PASS are non-null here only if no failure branch cleared them, so this test
            // detects a successful login. The next tap on the reviews button then goes straight to
            // the review form.
            if (getActivity() != null && ((Scheda_Convenzionato) getActivity()).USER != null && ((Scheda_Convenzionato) getActivity()).PASS != null) {

                int id = loginCase;
                if (getActivity() != null) {
                    ((Scheda_Convenzionato) getActivity()).showAToast("Login effettuato con successo");
                }
            }
        }
    }

}
