package it.torvirel.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import it.torvirel.app.model.Award;
import it.torvirel.app.model.Film;
import it.torvirel.app.model.HeightWrappingViewPager;
import it.torvirel.app.model.Point;
import it.torvirel.app.model.Search_Flag;
import it.torvirel.app.model.SectionFilmsDataModel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public class Menu_Fragment extends Fragment {
	View rootView;
	ProgressDialog aDialog;
	String TAG = "Menu_Fragment";
	
	
	/** CUSTOM ADAPTERS**/
	Custom_List_topCategories adaptertop;
	
	//LAYOUT
	RelativeLayout layout_banner;
	TextView text_banner;
	ImageView banner_banner;
	RelativeLayout layout_banner2;
	TextView text_banner2;
	ImageView banner2_banner;
	RelativeLayout layout_speciale;
	TextView text_speciale;
	ImageView banner_special;
	
	RelativeLayout layout_accedi;
	TextView text_accedi;
	String banner_accedi_text;
	TextView button_accedi;
	TextView no_topcat;
	String banner_accedi_label;
	private SwipeRefreshLayout swipeContainer;
	
	LinearLayout container_lay;
	TextView labelTutti;
	RelativeLayout layFilms;
	RelativeLayout lay_results;
	RelativeLayout lay_sep1;
	RelativeLayout lay_sep2;
	RelativeLayout lay_sep3;
	ListView list_categories;
	ViewPager viewPager;
	HeightWrappingViewPager viewPagerFilms;
	
	
	/** ARRAYLIST DEI DATI **/
	Timer swipeTimer;
	ArrayList<SectionFilmsDataModel> allSampleData;
	ArrayList<Award> new_awards_list = new ArrayList<>();
	/**
	 * This field and the new_ user and points fields below start as null. Only after freeSpaceNew
	 * do they hold empty lists or empty strings, so code reading them earlier must handle null.
	 */
	ArrayList<Search_Flag> new_flags0;
	ArrayList<Search_Flag> new_flags1;
	ArrayList<String> new_top_categories = new ArrayList<>();
	ArrayList<String> new_top_images = new ArrayList<>();
	HashMap<String,ArrayList<String>> new_mappa_top_categories = new HashMap<>();
	ArrayList<String> new_top_id_categorie = new ArrayList<>();
	ArrayList<String> new_top_nomi_categorie = new ArrayList<>();
	ArrayList<String> new_id_provincie = new ArrayList<>();
	ArrayList<String> new_nomi_provincie = new ArrayList<>();
	
	String new_urlSpecialeFeste = "";
	String new_urlBanner2 = "";
	boolean new_BANNER_SPECIALE_FESTE = false;
	boolean new_BANNER_BANNER = false;
	boolean new_BANNER2_BANNER = false;
	ArrayList<Film> new_films = new ArrayList<>();
	String new_banner_type = "";
	String new_banner_id = "";
	String new_banner_title = "";
	String new_banner_risto = "";
	
	String new_banner2_type = "";
	String new_banner2_id = "";
	String new_banner2_title = "";
	String new_banner2_risto = "";
	
	String new_speciale_feste_title = "";
	List<Object_Convenzionato> new_convs_new = new ArrayList<>();
	ArrayList<List<List<String>>> new_sub_cat_rows = new ArrayList<>();
	ArrayList<List<List<String>>> new_sub_city_rows = new ArrayList<>();
	String new_Nome;
	String new_Cognome;
	String new_Nascita;
	String new_Email;
	String new_Num_Carta;
	String new_Scadenza_Carta;
	String new_Cod_Punti;
	String new_Barcode;
	String new_stato_carta;
	String new_limitSx;
	String new_limitDx;
	String new_no_points_title;
	String new_no_points_desc;
	String new_url_rinnovo;
	ArrayList<Point> new_points_list;
	String new_points_total;
	
	/**
	 * The default label is paired with an empty province id. freeSpaceNew leaves both unchanged.
	 */
	String prov_selected = "Tutte le provincie";
	String id_prov_selected = "";
	
	// Flag di download completati
	boolean down_categs = false;
	boolean down_cities = false;
	boolean down_newConvs = false;
	boolean down_awardsPoints = false;
	boolean down_homeContent = false;
	boolean down_profile = false;
	
	String URL_RICERCA = Server.HOST + "/smartApp/json/get_companies.php";
	boolean STATUS_SPECIAL = false;
	boolean STATUS_BANNER = false;
	boolean STATUS_BANNER2 = false;
	int NUM_NEW_CONVS_PAGES = 6;
	int current_newconvs_page = 0;
	String urlBannerSpecialeFeste = "";
	String urlBanner = "";
	String urlBanner2 = "";
	ArrayList<String> newNome = new ArrayList<>();
	ArrayList<String> newType = new ArrayList<>();
	ArrayList<String> newLogo = new ArrayList<>();
	ArrayList<String> newImgBig = new ArrayList<>();
	ArrayList<String> newId = new ArrayList<>();
	ArrayList<String> newVia = new ArrayList<>();
	ArrayList<String> newCitta = new ArrayList<>();
	
	public Menu_Fragment() {
		new ArrayList<>();
		new HashMap<>();
	}
	
	/**
	 * Offline, this shows a dialog and stops the refresh spinner without touching any data.
	 * Online, it hands off to refreshAllData.
	 */
	public void fetchTimelineAsync() {
		if(!isNetworkAvailable()) {
		  	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    // The dialog can't be dismissed by back or an outside tap, so the close button is the
		    // only way out. Its listener is empty because the button already dismisses the dialog.
		    builder.setCancelable(false); 
          	builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
          	builder.setMessage(getResources().getString(R.string.messaggio_connessione));
          	
            builder.setPositiveButton(getResources().getString(R.string.messaggio_chiudi), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	
                }
            });
            builder.show();
            
		    // The spinner has to be stopped here, since no refresh runs offline to stop it. The
		    // null check covers a call made before the layout has been bound.
		    if (swipeContainer!=null)
		    	swipeContainer.setRefreshing(false);
		}else{
			refreshAllData();
		}
			
		
	}
	
	
	
	/**
	 * Resets every new_* staging field and rewinds current_newconvs_page to 0. Lists and maps get
	 * fresh instances rather than being cleared, so any adapter still holding an old reference
	 * keeps the old contents. The down_* flags and the selected province are left as they are.
	 */
	public void freeSpaceNew() {
		
		this.current_newconvs_page = 0;
		
		// Inizializza le liste per i bottoni top (new)
		this.new_top_categories = new ArrayList<String>();
		this.new_top_images = new ArrayList<String>();
		this.new_mappa_top_categories = new HashMap<String, ArrayList<String>>();
		
		// Inizializza le liste per le flag (new)
		this.new_flags0 = new ArrayList<Search_Flag>();
		this.new_flags1= new ArrayList<Search_Flag>();
		

		
		// Inizializza le liste di categorie e provincie (new)
		this.new_top_id_categorie = new ArrayList<String>();
		this.new_top_nomi_categorie = new ArrayList<String>();
		this.new_id_provincie = new ArrayList<String>();
		this.new_nomi_provincie = new ArrayList<String>();
		
		// Inizializza i dati di banner e film (new)
		this.new_urlSpecialeFeste = "";
		this.new_urlBanner2 = "";
		this.new_BANNER_SPECIALE_FESTE = false;
		this.new_BANNER_BANNER = false;
		this.new_BANNER2_BANNER = false;
		this.new_films = new ArrayList<Film>();
		this.new_banner_type = "";
		this.new_banner_id = "";
		this.new_banner_title = "";
		this.new_banner_risto = "";
		this.new_banner2_type = "";
		this.new_banner2_id = "";
		this.new_banner2_title = "";
		this.new_banner2_risto = "";
		this.new_speciale_feste_title = "";
		
		// Inizializza i convenzionati e le righe di sottocategorie e citta (new)
		this.new_convs_new = new ArrayList<Object_Convenzionato>();
		this.new_sub_cat_rows = new ArrayList<List<List<String>>>();
		this.new_sub_city_rows = new ArrayList<List<List<String>>>();
		
		// Inizializza le strings per la sezione utente (new)
		this.new_Nome = "";
		this.new_Cognome = "";
		this.new_Nascita = "";
		this.new_Email = "";
		this.new_Num_Carta = "";
		this.new_Scadenza_Carta = "";
		this.new_Cod_Punti = "";
		this.new_Barcode = "";
		this.new_stato_carta = "";
		this.new_limitSx = "";
		this.new_limitDx = "";
		this.new_no_points_title = "";
		this.new_no_points_desc = "";
		this.new_url_rinnovo = "";
		this.new_points_list = new ArrayList<Point>();
		this.new_points_total = "";
		
	}
	
	
	/**
	 * Does nothing while swipeContainer is unset, so it is safe to call before the view is built.
	 */
	private void enableDisableSwipeRefresh( boolean enable ) {
	    if( swipeContainer != null  ) {
	        swipeContainer.setEnabled( enable );
	    }
	}
	
}
