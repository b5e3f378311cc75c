package it.torvirel.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.torvirel.app.adapter.NavDrawerListAdapter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Home menu fragment that reads its state from the host activity. Every getActivity() call is cast
 * to Menu_Activity, so this fragment works only inside that activity.
 */
public class Menu_Fragment extends Fragment {
    String TAG = "Menu_Fragment";
	ListView list_categories;
	TextView text_banner, text_banner2, text_speciale;
	RelativeLayout layout_speciale, layout_banner, layout_banner2;
	RelativeLayout lay_sep1, lay_sep2, lay_sep3;
	TextView button_accedi;
	View rootView;
	LinearLayout container_lay;

	Custom_List_topCategories adaptertop;
	TextView no_topcat;
	/**
	 * Base search address. A tapped top category appends "?categorie=" and its comma-separated ids
	 * before handing it to the activity.
	 */
	String URL_RICERCA = Server.HOST + "/smartApp/json/get_companies.php";

	/**
	 * These flags and URLs keep their defaults (false and "") unless setGraphic copies them from
	 * an attached activity.
	 */
	boolean STATUS_SPECIAL = false;
	boolean STATUS_BANNER = false;
	boolean STATUS_BANNER2 = false;
	String urlBannerSpecialeFeste = "";
	String urlBanner = "";
	String urlBanner2 = "";

    /**
     * Builds the whole menu from rootView and the activity's current fields, so rootView must be
     * inflated before this runs. Click handlers read the activity's fields when tapped, not when
     * attached.
     */
    private void setGraphic(){
        Log.i(TAG, "setGraphic");
        ((Menu_Activity) getActivity()).USER = getPref("username", getActivity().getApplicationContext());
        ((Menu_Activity) getActivity()).PASS = getPref("password", getActivity().getApplicationContext());
        layout_speciale = (RelativeLayout)rootView.findViewById(R.id.layout_speciale);
        layout_speciale.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((Menu_Activity) getActivity()).displayView(101);
            }
        });
        if(((Menu_Activity) getActivity()).USER != null && ((Menu_Activity) getActivity()).PASS != null){
            hideAccedi();
        } else {
            showAccedi();
        }
        button_accedi = (TextView)rootView.findViewById(R.id.button_accedi);
        button_accedi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("button_accedi", "open");
                // Checked again on each tap, because the login dialog may have set USER and PASS
                // since setGraphic ran.
                if(((Menu_Activity) getActivity()).USER != null && ((Menu_Activity) getActivity()).PASS != null){
                    Log.i("button_accedi", "!= null");

                    ((Menu_Activity) getActivity()).adapter = new NavDrawerListAdapter(getActivity().getApplicationContext(),
                            getActivity(), ((Menu_Activity) getActivity()).navDrawerItems, ((Menu_Activity) getActivity()).NOME,
                            ((Menu_Activity) getActivity()).COGNOME, ((Menu_Activity) getActivity()).USER);
                    ((Menu_Activity) getActivity()).mDrawerList.setAdapter(((Menu_Activity) getActivity()).adapter);
                }
                else {
                    Log.i("button_accedi", "== null");

                    // The drawer is closed only when the activity has one; the dialog opens either
                    // way.
                    if(((Menu_Activity) getActivity()).mDrawerLayout != null)
                        ((Menu_Activity) getActivity()).mDrawerLayout.closeDrawer(((Menu_Activity) getActivity()).mDrawerList);
                    ((Menu_Activity) getActivity()).loginDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    ((Menu_Activity) getActivity()).loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    ((Menu_Activity) getActivity()).loginDialog.setContentView(R.layout.alert_login);

                    final EditText edituser = (EditText)((Menu_Activity) getActivity()).loginDialog.findViewById(R.id.editemail);
                    final EditText editpass = (EditText)((Menu_Activity) getActivity()).loginDialog.findViewById(R.id.editpass);
                    final TextView loginButton = (TextView)((Menu_Activity) getActivity()).loginDialog.findViewById(R.id.buttonlogin);
                    // Register opens its screen before dismissing the dialog. Remember (below)
                    // dismisses first.
                    TextView registerButton = (TextView)((Menu_Activity) getActivity()).loginDialog.findViewById(R.id.buttonregister);
                    registerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d("buttonRegister ", "Click");
                            ((Menu_Activity) getActivity()).displayView(1002);
                            ((Menu_Activity) getActivity()).loginDialog.dismiss();
                        }
                    });
                    TextView remenberButton = (TextView)((Menu_Activity) getActivity()).loginDialog.findViewById(R.id.buttonremember);
                    remenberButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d("buttonRemember ", "Click");
                            ((Menu_Activity) getActivity()).loginDialog.dismiss();
                            ((Menu_Activity) getActivity()).displayView(1001);
                        }
                    });
                    loginButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d("buttonlogin ", "Click");
                            String username =edituser.getText().toString();
                            String password =editpass.getText().toString();

                            ((Menu_Activity) getActivity()).USER = username;
                            Log.i("LOGIN", "username: "+((Menu_Activity) getActivity()).USER);
                            try {
                                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                                // getBytes() with no argument uses the platform default charset,
                                // so the hash covers those bytes.
                                digest.update(password.getBytes());
                                byte[] messageDigest = digest.digest();

                                // Create Hex String
                                StringBuilder hexString = new StringBuilder();
                                // Each byte becomes exactly two lowercase hex digits. Adding 0x100
                                // forces a three-digit result and substring(1) drops the leading
                                // 1. Example: 0x0a gives 10+256=266, "10a", "0a". Byte -1 gives
                                // 255+256=511, "1ff", "ff". The 32-byte digest yields 64
                                // characters.
                                for (int i = 0; i < messageDigest.length; i++)
                                    hexString.append(Integer.toString((messageDigest[i] & 0xff) + 0x100, 16).substring(1));
                                Log.d("LOGIN", "pass hashed");

                                ((Menu_Activity) getActivity()).PASS = hexString.toString();
                                try{
                                    // Any failure to start the task is only logged, and the dialog
                                    // stays open.
                                    new DownLogin().execute();
                                }
                                catch (Throwable t) {
                                    Log.d("ERRORE:", ""+t);
                                }
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    TextView exitButton = (TextView)((Menu_Activity) getActivity()).loginDialog.findViewById(R.id.buttoncancel);
                    exitButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ((Menu_Activity) getActivity()).loginDialog.dismiss();
                        }
                    });
                    ((Menu_Activity) getActivity()).loginDialog.show();
                }
            }
        });
        layout_banner = (RelativeLayout)rootView.findViewById(R.id.layout_banner);
        layout_banner2 = (RelativeLayout)rootView.findViewById(R.id.layout_banner2);

        layout_banner.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Routing for the first banner. Types "0" to "3" need an id that is non-null,
                // non-empty and not the literal text "null". "0" opens Scheda_Convenzionato with
                // banner_risto as its type. "1", "2" and "3" open Notizie_Dettagli with type "3",
                // "2" and "1", in reverse order. "4" needs no id. Any other value, or a missing
                // id, makes the tap do nothing.
                if(((Menu_Activity) getActivity()).banner_type != null && ((Menu_Activity) getActivity()).banner_type.equals("0")
                        && ((Menu_Activity) getActivity()).banner_id != null && !((Menu_Activity) getActivity()).banner_id.equals("")
                        && !((Menu_Activity) getActivity()).banner_id.equals("null")) {
                    Intent intent = new Intent(getActivity(), Scheda_Convenzionato.class);
                    intent.putExtra("id", ((Menu_Activity) getActivity()).banner_id);
                    intent.putExtra("type", ((Menu_Activity) getActivity()).banner_risto);
                    startActivity(intent);
                }
                else if(((Menu_Activity) getActivity()).banner_type != null && ((Menu_Activity) getActivity()).banner_type.equals("1")
                        && ((Menu_Activity) getActivity()).banner_id != null && !((Menu_Activity) getActivity()).banner_id.equals("")
                        && !((Menu_Activity) getActivity()).banner_id.equals("null")) {

                    Intent intent = new Intent(getActivity(), Notizie_Dettagli.class);
                    intent.putExtra("id", ((Menu_Activity) getActivity()).banner_id);
                    intent.putExtra("type", "3");
                    startActivity(intent);
                }
                else if(((Menu_Activity) getActivity()).banner_type != null && ((Menu_Activity) getActivity()).banner_type.equals("2")
                        && ((Menu_Activity) getActivity()).banner_id != null && !((Menu_Activity) getActivity()).banner_id.equals("")
                        && !((Menu_Activity) getActivity()).banner_id.equals("null")) {

                    Intent intent = new Intent(getActivity(), Notizie_Dettagli.class);
                    intent.putExtra("id", ((Menu_Activity) getActivity()).banner_id);
                    intent.putExtra("type", "2");
                    startActivity(intent);
                }
                else if(((Menu_Activity) getActivity()).banner_type != null && ((Menu_Activity) getActivity()).banner_type.equals("3")
                        && ((Menu_Activity) getActivity()).banner_id != null && !((Menu_Activity) getActivity()).banner_id.equals("")
                        && !((Menu_Activity) getActivity()).banner_id.equals("null")) {

                    Intent intent = new Intent(getActivity(), Notizie_Dettagli.class);
                    intent.putExtra("id", ((Menu_Activity) getActivity()).banner_id);
                    intent.putExtra("type", "1");
                    startActivity(intent);
                }
                else if(((Menu_Activity) getActivity()).banner_type != null && ((Menu_Activity) getActivity()).banner_type.equals("4")) {
                    ((Menu_Activity) getActivity()).displayView(4);
                }
            }
        });
        layout_banner2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same routing as the first banner, driven by the banner2_* fields.
                if(((Menu_Activity) getActivity()).banner2_type != null && ((Menu_Activity) getActivity()).banner2_type.equals("0")
                        && ((Menu_Activity) getActivity()).banner2_id != null && !((Menu_Activity) getActivity()).banner2_id.equals("")
                        && !((Menu_Activity) getActivity()).banner2_id.equals("null")) {
                    Intent intent = new Intent(getActivity(), Scheda_Convenzionato.class);
                    intent.putExtra("id", ((Menu_Activity) getActivity()).banner2_id);
                    intent.putExtra("type", ((Menu_Activity) getActivity()).banner2_risto);
                    startActivity(intent);
                }
                else if(((Menu_Activity) getActivity()).banner2_type != null && ((Menu_Activity) getActivity()).banner2_type.equals("1")
                        && ((Menu_Activity) getActivity()).banner2_id != null && !((Menu_Activity) getActivity()).banner2_id.equals("")
                        && !((Menu_Activity) getActivity()).banner2_id.equals("null")) {

                    Intent intent = new Intent(getActivity(), Notizie_Dettagli.class);
                    intent.putExtra("id", ((Menu_Activity) getActivity()).banner2_id);
                    intent.putExtra("type", "3");
                    startActivity(intent);
                }
                else if(((Menu_Activity) getActivity()).banner2_type != null && ((Menu_Activity) getActivity()).banner2_type.equals("2")
                        && ((Menu_Activity) getActivity()).banner2_id != null && !((Menu_Activity) getActivity()).banner2_id.equals("")
                        && !((Menu_Activity) getActivity()).banner2_id.equals("null")) {

                    Intent intent = new Intent(getActivity(), Notizie_Dettagli.class);
                    intent.putExtra("id", ((Menu_Activity) getActivity()).banner2_id);
                    intent.putExtra("type", "2");
                    startActivity(intent);
                }
                else if(((Menu_Activity) getActivity()).banner2_type != null && ((Menu_Activity) getActivity()).banner2_type.equals("3")
                        && ((Menu_Activity) getActivity()).banner2_id != null && !((Menu_Activity) getActivity()).banner2_id.equals("")
                        && !((Menu_Activity) getActivity()).banner2_id.equals("null")){

                    Intent intent = new Intent(getActivity(), Notizie_Dettagli.class);
                    intent.putExtra("id", ((Menu_Activity) getActivity()).banner2_id);
                    intent.putExtra("type", "1");
                    startActivity(intent);

                }
                else if(((Menu_Activity) getActivity()).banner2_type != null && ((Menu_Activity) getActivity()).banner2_type.equals("4")){
                    ((Menu_Activity) getActivity()).displayView(4);
                }
            }
        });
        lay_sep1 = (RelativeLayout)rootView.findViewById(R.id.lay_sep1);
        lay_sep2 = (RelativeLayout)rootView.findViewById(R.id.lay_sep2);
        lay_sep3 = (RelativeLayout)rootView.findViewById(R.id.lay_sep3);
        text_speciale = (TextView)rootView.findViewById(R.id.textView2);
        text_banner = (TextView)rootView.findViewById(R.id.textView_banner);
        text_banner2 = (TextView)rootView.findViewById(R.id.textView_banner2);
        // A title is shown only when it is non-null, non-empty and not the text "null". Otherwise
        // the view keeps the visibility set by the layout.
        if(((Menu_Activity) getActivity()).banner_title != null && !((Menu_Activity) getActivity()).banner_title.equals("") &&
                !((Menu_Activity) getActivity()).banner_title.equals("null")){
            text_banner.setVisibility(View.VISIBLE);
            text_banner.setText(((Menu_Activity) getActivity()).banner_title);
        }
        if(((Menu_Activity) getActivity()).banner2_title != null && !((Menu_Activity) getActivity()).banner2_title.equals("") &&
                !((Menu_Activity) getActivity()).banner2_title.equals("null")){
            text_banner2.setVisibility(View.VISIBLE);
            text_banner2.setText(((Menu_Activity) getActivity()).banner2_title);
        }
        if(((Menu_Activity) getActivity()).speciale_feste_title != null && !((Menu_Activity) getActivity()).speciale_feste_title.equals("") &&
                !((Menu_Activity) getActivity()).speciale_feste_title.equals("null")){
            text_speciale.setVisibility(View.VISIBLE);
            text_speciale.setText(((Menu_Activity) getActivity()).speciale_feste_title);
        }
        // Each copy runs only with an attached activity. Without one, the field keeps its default.
        if(getActivity() != null)
            STATUS_SPECIAL = ((Menu_Activity) getActivity()).BANNER_SPECIALE_FESTE;
        if(getActivity() != null)
            urlBannerSpecialeFeste = ((Menu_Activity) getActivity()).urlSpecialeFeste;
        if(getActivity() != null)
            STATUS_BANNER = ((Menu_Activity) getActivity()).BANNER_BANNER;
        if(getActivity() != null)
            urlBanner = ((Menu_Activity) getActivity()).urlBanner;
        if(getActivity() != null)
            STATUS_BANNER2 = ((Menu_Activity) getActivity()).BANNER2_BANNER;
        if(getActivity() != null)
            urlBanner2 = ((Menu_Activity) getActivity()).urlBanner2;
        setSpecialeFeste();
        setBanner();
        setBanner2();

        list_categories = (ListView)rootView.findViewById(R.id.list_top_categories);
        // Neither the list nor its rows take focus, so row taps reach the item click listener.
        list_categories.setFocusable(false);
        list_categories.setItemsCanFocus(false);

        no_topcat = (TextView)rootView.findViewById(R.id.no_topcat);

        // The list is used only when all three activity collections exist and are non-empty.
        // Otherwise the placeholder text is shown instead.
        if(((Menu_Activity) getActivity()).top_categories != null && ((Menu_Activity) getActivity()).top_categories.size() > 0 &&
                ((Menu_Activity) getActivity()).top_images != null && ((Menu_Activity) getActivity()).top_images.size() > 0  &&
                ((Menu_Activity) getActivity()).mappa_top_categories != null && ((Menu_Activity) getActivity()).mappa_top_categories.size() > 0) {
            adaptertop = new Custom_List_topCategories((AppCompatActivity) getActivity(),
                    ((Menu_Activity) getActivity()).top_categories, ((Menu_Activity) getActivity()).top_images);
            list_categories.setAdapter(adaptertop);
            // The value passed depends on the screen size bucket: 10 for xlarge, large and
            // unrecognised sizes, 30 for normal, and 0 for small.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                setListViewHeightBasedOnItems(10, list_categories);
                Log.d("SIZE: ", "extra large");
            }
            else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
                setListViewHeightBasedOnItems(10, list_categories);
                Log.d("SIZE: ", "large");
            }
            else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL){
                setListViewHeightBasedOnItems(30, list_categories);
                Log.d("SIZE: ", "normal");
            }
            else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL){
                setListViewHeightBasedOnItems(0, list_categories);
                Log.d("SIZE: ", "small");
            }
            else{
                setListViewHeightBasedOnItems(10, list_categories);
                Log.d("SIZE: ", "else");
            }
            list_categories.setScrollContainer(false);
            list_categories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // em ends as the index of the last category whose id list contains "0". If
                    // none does, em stays 0 and the first entry takes that role.
                    int em = 0;
                    for (int i = 0; i < ((Menu_Activity) getActivity()).top_categories.size(); i++) {
                        // Map keys are the category names as strings.
                        ArrayList<String> lis = ((Menu_Activity) getActivity()).mappa_top_categories.get(""+((Menu_Activity) getActivity()).top_categories.get(i));
                        if(lis.contains("0")){
                            Log.d("CHECK OK", "" + lis);
                            em = i;
                        }
                        else{
                            Log.d("CHECK NO", "" + lis);
                        }
                    }
                    // The entry at em opens view 2. Every other entry builds a filtered search and
                    // opens view 21.
                    if(pos != em){
                        ArrayList<String> num = ((Menu_Activity) getActivity()).mappa_top_categories.get("" + ((Menu_Activity) getActivity()).top_categories.get(pos));
                        // join the category ids of the selected entry into a comma-separated list
                        String categorie = "";
                        // Example: ids ["5", "12"] give "5,12".
                        for (int i = 0; i < num.size(); i++) {
                            if(i == 0){
                                categorie = num.get(i);
                            }
                            else{
                                categorie = categorie + "," + num.get(i);
                            }
                        }
                        // With no ids, the activity's URL_RICERCA is left as it was, possibly from
                        // an earlier selection.
                        if(!categorie.equals("")){
                            ((Menu_Activity) getActivity()).URL_RICERCA = URL_RICERCA + "?categorie=" + categorie;
                        }
                        // Only an exact, case-sensitive match on "Ristorazione" sets TIPO to 1.
                        if (((Menu_Activity) getActivity()).top_categories.get(pos).equals("Ristorazione")) {
                            ((Menu_Activity) getActivity()).TIPO = 1;
                        } else {
                            ((Menu_Activity) getActivity()).TIPO = 0;
                        }
                        ((Menu_Activity) getActivity()).displayView(21);
                        ((Menu_Activity) getActivity()).FROM_TOP_CATEGORIES = 1;
                    }
                    else{
                        ((Menu_Activity) getActivity()).displayView(2);
                    }


                }
            });
        } else {
            no_topcat.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the list's space in the layout, unlike GONE.
            list_categories.setVisibility(View.INVISIBLE);
        }


        // A layout pass is requested only when a container is present.
        if(container_lay != null)
            container_lay.requestLayout();
        freeSpaceNew();
    }

}
