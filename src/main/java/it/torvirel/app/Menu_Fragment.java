/*
 * Builds and refreshes the home screen: a login prompt, up to three image banners, a list of top
 * categories, an auto-scrolling pager of new companies and a strip of films. A pull to refresh
 * starts six AsyncTasks (categories, provinces, new companies, awards, home content, user
 * profile). Each fills its staging fields and raises its own volatile done flag in onPostExecute.
 * A separate thread waits for all six flags, copies each group that passes its checks into
 * Menu_Activity, and then calls onResume on the UI thread. onResume redraws everything from the
 * activity through setGraphic, which ends with freeSpaceNew, so staged data is cleared on every
 * draw. Banner bitmaps are downloaded on plain threads and cached in the activity, and the login
 * dialog hashes the password before DownLogin and then DownUserProfile run.
 */
package it.torvirel.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import it.torvirel.app.adapter.NavDrawerListAdapter;
import it.torvirel.app.adapter.RecyclerFilmsDataAdapter;
import it.torvirel.app.model.Award;
import it.torvirel.app.model.Film;
import it.torvirel.app.model.HeightWrappingViewPager;
import it.torvirel.app.model.Point;
import it.torvirel.app.model.Search_Flag;
import it.torvirel.app.model.SectionFilmsDataModel;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen fragment. It shows up to three optional banners, a pager of new conventions and a
 * strip of films, all read from data held by Menu_Activity.
 * Every getActivity() call is cast to Menu_Activity, so this fragment must only be attached to
 * that activity.
 */
public class Menu_Fragment extends Fragment {
	/**
	 * Set in onCreateView. Every findViewById in this class goes through it, so no method that
	 * touches views may run before onCreateView has inflated the layout.
	 */
	View rootView;
	/**
	 * Progress dialog opened by DownLogin.onPreExecute. DownHomeContent, DownAwards, DownNewConvs,
	 * DownCit and DownUserProfile dismiss it in onPostExecute when it is set, so after a login it
	 * is closed by whichever of those finishes first. In the login flow that is DownUserProfile.
	 */
	ProgressDialog aDialog;
	/**
	 * Last no-connection dialog shown by onResume. It is kept so the next offline onResume can
	 * dismiss it before showing a new one, which keeps offline dialogs from piling up.
	 */
	AlertDialog connDialog;
	String TAG = "Menu_Fragment";
	
	
	/** CUSTOM ADAPTERS**/
	Custom_List_topCategories adaptertop;
	
	//LAYOUT
	RelativeLayout layout_banner;
	/**
	 * The first banner is layout_banner, text_banner and banner_banner. The *banner2 fields mirror
	 * it for the second banner, and the *speciale fields for the special banner. setGraphic looks
	 * up the layouts and titles, and setBanner, setBanner2 and setSpecialeFeste look up and fill
	 * the image views.
	 */
	TextView text_banner;
	ImageView banner_banner;
	RelativeLayout layout_banner2;
	TextView text_banner2;
	ImageView banner2_banner;
	RelativeLayout layout_speciale;
	TextView text_speciale;
	ImageView banner_special;
	
	/**
	 * Login prompt row and its views. showAccedi always looks them up again. hideAccedi looks them
	 * up only while layout_accedi is still null, so it works even if showAccedi never ran.
	 */
	RelativeLayout layout_accedi;
	TextView text_accedi;
	/**
	 * Staged login-prompt texts. onCreate seeds them from the activity, DownHomeContent overwrites
	 * them from the accedi object, and the refresh thread copies them back only when both are
	 * non-null. showAccedi reads the activity's copies, not these fields.
	 */
	String banner_accedi_text;
	TextView button_accedi;
	TextView no_topcat;
	String banner_accedi_label;
	/**
	 * Pull-to-refresh container. Its spinner is stopped by the refresh thread once the data is
	 * published, by fetchTimelineAsync and onResume when offline, and by onPause and onDestroy.
	 */
	private SwipeRefreshLayout swipeContainer;
	
	/**
	 * Root content layout. It is asked to lay out again after the login prompt, the films or the
	 * category list change visibility, because those changes alter its height.
	 */
	LinearLayout container_lay;
	TextView labelTutti;
	RelativeLayout layFilms;
	RelativeLayout lay_results;
	/**
	 * Separators that follow their banner's visibility: lay_sep1 goes with the special banner,
	 * lay_sep2 with the first banner and lay_sep3 with the second.
	 */
	RelativeLayout lay_sep1;
	RelativeLayout lay_sep2;
	RelativeLayout lay_sep3;
	ListView list_categories;
	/**
	 * Pager of new companies. onPause sets it to null, and both auto-scroll runnables check for
	 * null, so a step queued before the pause then changes nothing.
	 */
	ViewPager viewPager;
	/**
	 * Films pager, used only below API 22. From API 22 up the films go into the horizontal
	 * RecyclerView instead, and hideFilms hides both views whichever one was used.
	 */
	HeightWrappingViewPager viewPagerFilms;
	
	
	/** ARRAYLIST DEI DATI **/
	Timer swipeTimer;
	/**
	 * Single-section list handed to RecyclerFilmsDataAdapter. setupViewPagerFilms rebuilds it on
	 * each call from the activity's current films.
	 */
	ArrayList<SectionFilmsDataModel> allSampleData;
	/**
	 * Staging area for downloads. The Down* tasks write these new_* fields on worker threads, the
	 * refresh thread copies them to Menu_Activity, and freeSpaceNew resets all of them except
	 * new_awards_list.
	 */
	ArrayList<Award> new_awards_list = new ArrayList<>();
	ArrayList<Search_Flag> new_flags0;
	ArrayList<Search_Flag> new_flags1;
	ArrayList<String> new_top_categories = new ArrayList<>();
	ArrayList<String> new_top_images = new ArrayList<>();
	/**
	 * Maps each top category name to the list of category ids it groups. A tap on a category joins
	 * that list into the categorie parameter of the search URL.
	 */
	HashMap<String,ArrayList<String>> new_mappa_top_categories = new HashMap<>();
	ArrayList<String> new_top_id_categorie = new ArrayList<>();
	ArrayList<String> new_top_nomi_categorie = new ArrayList<>();
	/**
	 * Province ids and names from DownCit. Ids are added only for provinces that have a non-empty
	 * id, and each id has its city row list at the same index in new_sub_city_rows.
	 */
	ArrayList<String> new_id_provincie = new ArrayList<>();
	ArrayList<String> new_nomi_provincie = new ArrayList<>();
	
	/**
	 * Full URL of the special banner image, built by DownHomeContent from Server.HOST, the
	 * img_path and the file name picked for the screen size.
	 */
	String new_urlSpecialeFeste = "";
	String new_urlBanner2 = "";
	/**
	 * Show flags for the three banners. DownHomeContent sets them to false at its start and to
	 * true when the matching JSON object has an attivo value other than "0". The refresh thread
	 * copies them to the activity even when the banner's other fields fail their check.
	 */
	boolean new_BANNER_SPECIALE_FESTE = false;
	boolean new_BANNER_BANNER = false;
	boolean new_BANNER2_BANNER = false;
	/**
	 * Films from the home content. An empty result makes the refresh thread store an empty list in
	 * the activity, and setupViewPagerFilms then hides the films section.
	 */
	ArrayList<Film> new_films = new ArrayList<>();
	/**
	 * First banner target. type picks what a tap opens, id is the target, risto is passed as the
	 * type extra for company targets, and title is the caption. The banner2 fields below do the
	 * same for the second banner.
	 */
	String new_banner_type = "";
	String new_banner_id = "";
	String new_banner_title = "";
	String new_banner_risto = "";
	
	String new_banner2_type = "";
	String new_banner2_id = "";
	String new_banner2_title = "";
	String new_banner2_risto = "";
	
	String new_speciale_feste_title = "";
	/**
	 * Companies parsed by DownNewConvs. They are copied to the activity only when the list is
	 * non-empty, and onResume then flattens them into the parallel new* lists used by the pager.
	 */
	List<Object_Convenzionato> new_convs_new = new ArrayList<>();
	/**
	 * One row list per category that has an id, aligned by index with new_top_id_categorie. Each
	 * row is a three-string list of subcategory id, capitalized name and number of companies.
	 */
	ArrayList<List<List<String>>> new_sub_cat_rows = new ArrayList<>();
	/**
	 * One row list per province that has an id, aligned by index with new_id_provincie. Each row
	 * is a two-string list of city id and capitalized name.
	 */
	ArrayList<List<List<String>>> new_sub_city_rows = new ArrayList<>();
	/**
	 * Profile values written by DownUserProfile, with "Errore Download" or "" in place of missing
	 * items. freeSpaceNew sets them to "", so new_points_total stays empty and the refresh
	 * thread's profile copy is skipped until a profile download fills it.
	 */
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
	/**
	 * Replaced only when the profile has a non-empty Punti array. Otherwise it keeps the empty
	 * list set by freeSpaceNew.
	 */
	ArrayList<Point> new_points_list;
	String new_points_total;
	
	/**
	 * Province last read from preferences by readSavedCity. The name "Tutte le provincie" with an
	 * empty id stands for no province chosen, and isChangedCity compares this id with the
	 * activity's.
	 */
	String prov_selected = "Tutte le provincie";
	String id_prov_selected = "";
	
	// Flag di download completati
	volatile boolean down_categs = false;
	/**
	 * Done flags, one per Down* task, each raised in that task's onPostExecute on the UI thread.
	 * They are volatile so the waiting thread in refreshAllData sees those writes, and they are
	 * cleared on the UI thread once a refresh has been published.
	 */
	volatile boolean down_cities = false;
	volatile boolean down_newConvs = false;
	volatile boolean down_awardsPoints = false;
	volatile boolean down_homeContent = false;
	volatile boolean down_profile = false;
	
	/**
	 * Base company search URL. onResume resets it, and a top-category tap stores this base plus
	 * "?categorie=..." in the activity's URL_RICERCA.
	 */
	String URL_RICERCA = Server.HOST + "/smartApp/json/get_companies.php";
	/**
	 * Copied from the activity by setGraphic, just before setSpecialeFeste, setBanner and
	 * setBanner2 read them to decide whether each banner is shown at all.
	 */
	boolean STATUS_SPECIAL = false;
	boolean STATUS_BANNER = false;
	boolean STATUS_BANNER2 = false;
	/**
	 * Page count of the new-companies pager. onResume replaces the 6 with the number of companies
	 * before setupViewPager builds the adapter, and the auto-scroll wraps at this count.
	 */
	int NUM_NEW_CONVS_PAGES = 6;
	/**
	 * Page the auto-scroll advances from. onPageSelected sets it to the shown page, and
	 * freeSpaceNew and onPause reset it to 0.
	 */
	int current_newconvs_page = 0;
	/**
	 * Image URLs in use for the three banners. setGraphic copies them from the activity before
	 * drawing. urlBanner and urlBanner2 are also written directly by DownHomeContent while it
	 * parses.
	 */
	String urlBannerSpecialeFeste = "";
	String urlBanner = "";
	String urlBanner2 = "";
	/**
	 * Parallel lists built by onResume from the activity's convs_new, one slot per company.
	 * MyPagerAdapter reads slot pos of each list to fill page pos.
	 */
	ArrayList<String> newNome = new ArrayList<>();
	ArrayList<String> newType = new ArrayList<>();
	ArrayList<String> newLogo = new ArrayList<>();
	ArrayList<String> newImgBig = new ArrayList<>();
	ArrayList<String> newId = new ArrayList<>();
	ArrayList<String> newVia = new ArrayList<>();
	ArrayList<String> newCitta = new ArrayList<>();
	
	/**
	 * Public no-argument constructor, which the framework needs to recreate the fragment.
	 */
	public Menu_Fragment() {
		new ArrayList<>();
		new HashMap<>();
	}
	
	/**
	 * Pull-to-refresh entry point. When offline it shows a one-button error dialog and stops the
	 * spinner at once. When online it leaves the spinner running and calls refreshAllData, whose
	 * thread stops the spinner after publishing.
	 */
	public void fetchTimelineAsync() {
		if(!isNetworkAvailable()) {
		  	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setCancelable(false); 
          	builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
          	builder.setMessage(getResources().getString(R.string.messaggio_connessione));
          	
            builder.setPositiveButton(getResources().getString(R.string.messaggio_chiudi), new DialogInterface.OnClickListener() {
                // The button only closes the dialog. Nothing is retried, and the user has to pull
                // again.
                public void onClick(DialogInterface dialog, int which) {
                	
                }
            });
            builder.show();
            
		    if (swipeContainer!=null)
		    	swipeContainer.setRefreshing(false);
		}else{
			refreshAllData();
		}
			
		
	}
	
	
	
	/**
	 * Resets the new_* staging fields (all but new_awards_list) and the pager position to empty
	 * values. setGraphic calls it at the end of each draw, so each onCreateView and onResume drops
	 * staged data. A refresh must therefore copy its results to the activity before it calls
	 * onResume.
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
	 * Turns pull-to-refresh on or off while a pager is being dragged, so a sideways drag is not
	 * taken for a pull. Calls made before swipeContainer exists are ignored.
	 */
	private void enableDisableSwipeRefresh( boolean enable ) {
	    if( swipeContainer != null  ) {
	        swipeContainer.setEnabled( enable );
	    }
	}
	
	/**
	 * Starts the six downloads plus one waiting thread. Each task resets its own staging fields in
	 * doInBackground and raises its flag in onPostExecute, and the thread publishes once all flags
	 * are up. It must be called on the UI thread, as AsyncTask.execute requires.
	 */
	public void refreshAllData() {
		
		Log.d( "refreshAllData", "start" );
		
		// utente autenticato: si reimposta il token; altrimenti (guest) si ricaricano i tipi di notifica
		if( ( ( Menu_Activity ) getActivity() ).USER != null && ( ( Menu_Activity ) getActivity() ).PASS != null ) {
			( ( Menu_Activity ) getActivity() ).setToken();
		} else { 
			( ( Menu_Activity ) getActivity() ).getNotificationTypes();
		}
		
		// Each task is started in its own try, so a throw while starting one task does not keep
		// the later ones from starting.
		try {
			new DownCat().execute();
		} catch ( Throwable e ) {
			Log.d( "ERRORE:", "" + e );
		}
		
		try {
			new DownUserProfile().execute();
		} catch ( Throwable e ) {
			Log.d( "ERRORE:", "" + e );
		}
		
		try {
			new DownCit().execute();
		} catch ( Throwable e ) {
			Log.d( "ERRORE:", "" + e );
		}
		
		try {
			new DownNewConvs().execute();
		} catch ( Throwable e ) {
			Log.d( "ERRORE:", "" + e );
		}
		
		try {
			new DownAwards().execute();
		} catch ( Throwable e ) {
			Log.d( "ERRORE:", "" + e );
		}
		
		try {
			new DownHomeContent().execute();
		} catch ( Throwable e ) {
			Log.d( "ERRORE:", "" + e );
		}
		
		// ora devo fermarmi con l'esecuzione e aspettare che tutti i dati vengano scaricati..
		// lo faccio in un thread separato:
		
		new Thread() {
			public void run() {
				
				// The loop below spins without sleeping until all six done flags are true. Because
				// the flags are volatile, each pass reads the values the UI thread last wrote.
				try {
					
					while ( !( down_categs && down_cities && down_newConvs && down_homeContent && down_awardsPoints && down_profile ) );
					
					Log.d( "check_data_downloaded", "start" );
					
					// The activity can be gone by the time the downloads end. In that case nothing
					// is copied into it.
					if( getActivity() != null ) {
						
						// The prompt texts are copied only as a pair, so the activity never gets a
						// new label with an old button text.
						if( banner_accedi_label != null && banner_accedi_text != null ) {
							( ( Menu_Activity ) getActivity() ).banner_accedi_label = banner_accedi_label;
							( ( Menu_Activity ) getActivity() ).banner_accedi_text = banner_accedi_text;
						}
						
						// Category data is published only as a group and only when all six
						// structures are non-empty. A partial download therefore never mixes new
						// and old category data in the activity.
						if(
								new_top_id_categorie != null && new_top_id_categorie.size() > 0 &&
								new_top_nomi_categorie != null && new_top_nomi_categorie.size() > 0 &&
								new_top_categories != null && new_top_categories.size() > 0 &&
								new_sub_cat_rows != null && new_sub_cat_rows.size() > 0 &&
								new_mappa_top_categories != null && new_mappa_top_categories.size() > 0 &&
								new_top_images != null && new_top_images.size() > 0
							) {
							// se tutti gli array non sono vuoti
							( ( Menu_Activity ) getActivity() ).top_id_categorie = new_top_id_categorie;
							( ( Menu_Activity ) getActivity() ).top_nomi_categorie = new_top_nomi_categorie;
							( ( Menu_Activity ) getActivity() ).top_categories = new_top_categories;
							( ( Menu_Activity ) getActivity() ).sub_cat_rows = new_sub_cat_rows;
							( ( Menu_Activity ) getActivity() ).mappa_top_categories = new_mappa_top_categories;
							( ( Menu_Activity ) getActivity() ).top_images = new_top_images;
						} else {
							Log.d( "check_categorie", "error" );
						}
						
						// The profile is published when every field is non-null and
						// new_points_total is non-empty. After a failed profile download the total
						// is still the "" set by freeSpaceNew, so the activity keeps the old
						// profile. The points list and total themselves are copied in
						// DownUserProfile.onPostExecute, not here.
						if( 
								new_Nome != null && new_Cognome != null && new_Nascita != null && new_Email != null && 
								new_Num_Carta != null && new_Scadenza_Carta != null && new_Cod_Punti != null && 
								new_Barcode != null && new_stato_carta != null && new_limitSx != null && new_limitDx != null &&
								new_url_rinnovo != null && new_points_list != null && new_points_total != null && new_points_total.length() > 0
							) {
							( ( Menu_Activity ) getActivity() ).Nome = new_Nome;
							( ( Menu_Activity ) getActivity() ).Cognome = new_Cognome;
							( ( Menu_Activity ) getActivity() ).Nascita = new_Nascita;
							( ( Menu_Activity ) getActivity() ).Email = new_Email;
							( ( Menu_Activity ) getActivity() ).Num_Carta = new_Num_Carta;
							( ( Menu_Activity ) getActivity() ).Scadenza_Carta = new_Scadenza_Carta;
							( ( Menu_Activity ) getActivity() ).Cod_Punti = new_Cod_Punti;
							( ( Menu_Activity ) getActivity() ).Barcode = new_Barcode;
							( ( Menu_Activity ) getActivity() ).stato_carta = new_stato_carta;
							( ( Menu_Activity ) getActivity() ).limitSx = new_limitSx;
							( ( Menu_Activity ) getActivity() ).limitDx = new_limitDx;
							( ( Menu_Activity ) getActivity() ).no_points_title = new_no_points_title;
							( ( Menu_Activity ) getActivity() ).no_points_desc = new_no_points_desc;
							( ( Menu_Activity ) getActivity() ).url_rinnovo = new_url_rinnovo;
							
						} else {
							Log.d( "check_profile", "error" );
						}
						
						// Provinces are published only when ids, names and city rows are all
						// non-empty.
						if( 
								new_id_provincie != null && new_id_provincie.size() > 0 && 
								new_nomi_provincie != null && new_nomi_provincie.size() > 0 && 
								new_sub_city_rows != null && new_sub_city_rows.size() > 0 
							) {
							
							( ( Menu_Activity ) getActivity() ).id_provincie = new_id_provincie;
							( ( Menu_Activity ) getActivity() ).nomi_provincie = new_nomi_provincie;
							( ( Menu_Activity ) getActivity() ).sub_city_rows = new_sub_city_rows;
						} else {
							Log.d( "check_città", "error" );
						}
						
						( ( Menu_Activity ) getActivity() ).BANNER_BANNER = new_BANNER_BANNER;
						// The show flag above is copied even when this check fails. An active
						// banner with an incomplete payload therefore keeps the activity's earlier
						// id, title, type and URL.
						if( 
								new_banner_id != null && new_banner_id.length() > 0 &&
								new_banner_title != null && new_banner_title.length() > 0 &&
								new_banner_risto != null && new_banner_risto.length() > 0 &&
								new_banner_type != null && new_banner_type.length() > 0 &&
								urlBanner != null && urlBanner.length() > 0
							) {
							
							( ( Menu_Activity ) getActivity() ).banner_id = new_banner_id;
							( ( Menu_Activity ) getActivity() ).banner_title = new_banner_title;
							( ( Menu_Activity ) getActivity() ).banner_risto = new_banner_risto;
							( ( Menu_Activity ) getActivity() ).banner_type = new_banner_type;
							
							( ( Menu_Activity ) getActivity() ).urlBanner = urlBanner;
							
						} else {
							Log.d( "check_banner_1", "error" );
						}
						
						( ( Menu_Activity ) getActivity() ).BANNER2_BANNER = new_BANNER2_BANNER;
						// Same rule as the first banner: the flag is always copied, and the
						// details only when all five are non-empty.
						if( 
								new_banner2_id != null && new_banner2_id.length() > 0 &&
								new_banner2_title != null && new_banner2_title.length() > 0 &&
								new_banner2_risto != null && new_banner2_risto.length() > 0 &&
								new_banner2_type != null && new_banner2_type.length() > 0 &&
								urlBanner2 != null && urlBanner2.length() > 0
							) {
							
							( ( Menu_Activity ) getActivity() ).banner2_id = new_banner2_id;
							( ( Menu_Activity ) getActivity() ).banner2_title = new_banner2_title;
							( ( Menu_Activity ) getActivity() ).banner2_risto = new_banner2_risto;
							( ( Menu_Activity ) getActivity() ).banner2_type = new_banner2_type;
							
							( ( Menu_Activity ) getActivity() ).urlBanner2 = urlBanner2;
							
						} else {
							Log.d( "check_banner_2", "error" );
						}
						
						( ( Menu_Activity ) getActivity() ).BANNER_SPECIALE_FESTE = new_BANNER_SPECIALE_FESTE;
						// The special banner needs both a title and a URL. DownHomeContent's
						// fallback title "SPECIALE FESTE" means the title is rarely empty when the
						// banner is active.
						if( 
								new_speciale_feste_title != null && new_speciale_feste_title.length() > 0 &&
								new_urlSpecialeFeste != null && new_urlSpecialeFeste.length() > 0
							) {

							( ( Menu_Activity ) getActivity() ).speciale_feste_title = new_speciale_feste_title;
							
							( ( Menu_Activity ) getActivity() ).urlSpecialeFeste = new_urlSpecialeFeste;
							
						} else {
							Log.d( "check_banner_sp", "error" );
						}
						
						// New companies replace the activity's list only when some arrived, so a
						// failed download keeps the previous carousel.
						if( new_convs_new != null && new_convs_new.size() > 0 ) {
							( ( Menu_Activity ) getActivity() ).convs_new = new_convs_new;								
						} else {
							Log.d( "check_new_convs", "error" );
						}
						
						// Awards replace the activity's list only when non-empty.
						if( new_awards_list != null && new_awards_list.size() > 0 ) {
							( ( Menu_Activity ) getActivity() ).awards_list = new_awards_list;
						} else {
							Log.d( "check_new_awards_list", "error" );
						}
						
						// Unlike the other groups, films are always replaced. An empty download
						// stores an empty list, which makes setupViewPagerFilms hide the section.
						if( new_films != null && new_films.size() > 0 ) {
							( ( Menu_Activity ) getActivity() ).films = new_films;
						} else {
							Log.d( "new_films", "error" );
							( ( Menu_Activity ) getActivity() ).films = new ArrayList<Film>();
						}
					}
					
					// Posted only after all copies are done, so onResume reads the new data. It runs
					// only while the fragment is still added: the user may have left home meanwhile.
					getActivity().runOnUiThread( new Runnable() {
						
						@Override
						public void run() {
							Log.d( "UI thread", "I am the UI thread" );
							if( isAdded() )
								onResume();
						}
					} );
					
					// Posted after the onResume runnable. The UI thread runs posted runnables in
					// order, so the flags are cleared only after onResume has drawn the new data,
					// and a new refresh cannot start mixing with this one.
					getActivity().runOnUiThread( new Runnable() {
						
						@Override
						public void run() {
							Log.d( "UI thread 2", "I am the UI thread" );
							swipeContainer.setRefreshing( false );
							// Clearing all six flags arms the wait condition for the next
							// refreshAllData.
							down_categs = down_cities = down_newConvs = down_awardsPoints = down_homeContent = down_profile = false;
						}
					} );
					
					Log.d( "check data downloaded", "end" );
					
				} catch ( Exception e ) {
					// Any exception while publishing drops the staged data, then still stops the
					// spinner and clears the flags on the UI thread, so the next pull starts from
					// a clean state.
					e.printStackTrace();
					freeSpaceNew();
					
					if( getActivity() != null ) {
						getActivity().runOnUiThread( new Runnable() {
										
										@Override
										public void run() {
											Log.d( "UI thread 3","I am the UI thread" );
											if( swipeContainer != null )
												swipeContainer.setRefreshing( false );
											down_categs = down_cities = down_newConvs = down_awardsPoints = down_homeContent = down_profile = false;
										}
						} );
					}
				}
			}
		}.start();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putAll(outState);
        Log.i("TAG", "Activity state saved");
    }

    /**
     * Called because onCreateView calls setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Search opens view 2 of the activity.
            case R.id.action_search:
                ((Menu_Activity) getActivity()).displayView(2);
                return true;
            // get_location runs first so that the activity's locationManager is set before the
            // check. The near view opens only when GPS or network location is enabled; otherwise a
            // toast says GPS is off.
            case R.id.action_near:
                ((Menu_Activity) getActivity()).get_location();
                if (((Menu_Activity) getActivity()).locationManager != null && (((Menu_Activity) getActivity()).locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || ((Menu_Activity) getActivity()).locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                    ((Menu_Activity) getActivity()).nearFromHome = true;
                    ((Menu_Activity) getActivity()).displayView(2213);
                } else {
                    ((Menu_Activity) getActivity()).showAToast("GPS non attivo");
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs before onCreateView. It seeds the login-prompt texts from the activity, so a refresh
     * that gets no accedi object keeps them. It then prepares notifications the same way
     * refreshAllData does: setToken for a stored user, getNotificationTypes for a guest.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        banner_accedi_label = ((Menu_Activity) getActivity()).banner_accedi_label;
        banner_accedi_text = ((Menu_Activity) getActivity()).banner_accedi_text;

        if (((Menu_Activity) getActivity()).USER != null && ((Menu_Activity) getActivity()).PASS != null)
            ((Menu_Activity) getActivity()).setToken();
        else
            ((Menu_Activity) getActivity()).getNotificationTypes();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        getActivity().setTitle("Diamond Card");

        // CONTENITORE SWIPE
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // A pull goes through fetchTimelineAsync, so the network check comes before any download
        // starts.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchTimelineAsync();
            }
        });
        swipeContainer.setColorSchemeResources(R.color.colorSecondary,
                R.color.colorPrimary,
                R.color.colorPrimaryDark);


        container_lay = (LinearLayout) rootView.findViewById(R.id.container);

        // Draws the screen from whatever the activity already holds. Later updates come from
        // onResume, which calls setGraphic again.
        setGraphic();

        // Without this call onCreateOptionsMenu would not be called and the search and near
        // actions would not appear.
        setHasOptionsMenu(true);

        // A pending push is handled once. push_splash is cleared before pushNotificationAction
        // runs, and only when the launch intent has both a title and a message extra.
        if (((Menu_Activity) getActivity()).push_splash && getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null && getActivity().getIntent().getStringExtra("title") != null && getActivity().getIntent().getStringExtra("message") != null) {
            ((Menu_Activity) getActivity()).push_splash = false;
            ((Menu_Activity) getActivity()).pushNotificationAction(getActivity().getIntent());
        }

        return rootView;
    }

    /**
     * Shows the login prompt when the activity holds a label that is neither empty nor the text
     * "null". The button takes the activity's button text under the same checks, else "Accedi".
     * The fragment's own banner_accedi_* fields are only logged here.
     */
    public void showAccedi() {

        Log.d("Menu_Fragment", "showAccedi");

        layout_accedi = (RelativeLayout) rootView.findViewById(R.id.layout_accedi);
        text_accedi = (TextView) rootView.findViewById(R.id.textview_accedi);
        button_accedi = (TextView) rootView.findViewById(R.id.button_accedi);

        Log.d("banner_accedi_label", ": " + banner_accedi_label);
        Log.d("banner_accedi_text", ": " + banner_accedi_text);

        // A label of "" (set by DownHomeContent when accedi.attivo is not "1") or "null" hides the
        // whole prompt.
        if (((Menu_Activity) getActivity()).banner_accedi_label != null && !((Menu_Activity) getActivity()).banner_accedi_label.equals("") && !((Menu_Activity) getActivity()).banner_accedi_label.equals("null")) {
            layout_accedi.setVisibility(View.VISIBLE);
            text_accedi.setText(((Menu_Activity) getActivity()).banner_accedi_label);

            if (((Menu_Activity) getActivity()).banner_accedi_text != null && !((Menu_Activity) getActivity()).banner_accedi_text.equals("") && !((Menu_Activity) getActivity()).banner_accedi_text.equals("null"))
                button_accedi.setText(((Menu_Activity) getActivity()).banner_accedi_text);
            else button_accedi.setText("Accedi");
        } else layout_accedi.setVisibility(View.GONE);

        if (container_lay != null)
            container_lay.requestLayout();
    }

    /**
     * Hides the login prompt for a logged-in user and makes the container lay out again.
     */
    public void hideAccedi() {

        Log.d("Menu_Fragment", "hideAccedi");

        // Looks the views up only when showAccedi has not done so, which is the case when
        // setGraphic finds stored credentials on the first draw.
        if (layout_accedi == null) {
            layout_accedi = (RelativeLayout) rootView.findViewById(R.id.layout_accedi);
            text_accedi = (TextView) rootView.findViewById(R.id.textview_accedi);
            button_accedi = (TextView) rootView.findViewById(R.id.button_accedi);
        }
        layout_accedi.setVisibility(View.GONE);

        if (container_lay != null)
            container_lay.requestLayout();
    }

    /**
     * Hides the films layout, the pager and the RecyclerView together, since either of the latter
     * may have been shown depending on the API level.
     */
    public void hideFilms() {

        Log.d(TAG, "hideFilms");

        layFilms = (RelativeLayout) rootView.findViewById(R.id.relLayFilms);
        layFilms.setVisibility(View.GONE);

        viewPagerFilms = (HeightWrappingViewPager) rootView.findViewById(R.id.pagerFilms);
        viewPagerFilms.setVisibility(View.GONE);

        RecyclerView recyclerFilms = (RecyclerView) rootView.findViewById(R.id.recyclerFilms);
        recyclerFilms.setVisibility(View.GONE);

        if (container_lay != null)
            container_lay.requestLayout();
    }

    /**
     * Reloads USER and PASS from the UserData preferences, so login state follows what DownLogin
     * last stored. It then wires the click handlers, fills the banner titles, copies the banner
     * flags and URLs from the activity into the STATUS_* and url* fields, and draws the three
     * banners and the top-category list. It ends by clearing all staging fields with freeSpaceNew.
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
        // A null user name or hash means a guest, who sees the login prompt.
        if(((Menu_Activity) getActivity()).USER != null && ((Menu_Activity) getActivity()).PASS != null){
            hideAccedi();
        } else {
            showAccedi();
        }
        button_accedi = (TextView)rootView.findViewById(R.id.button_accedi);
        // The handler tests login state at tap time, not at draw time, because a login can finish
        // between the two.
        button_accedi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("button_accedi", "open");
                // For a logged-in user the tap only rebuilds the drawer adapter with the stored
                // first name, last name and user name.
                if(((Menu_Activity) getActivity()).USER != null && ((Menu_Activity) getActivity()).PASS != null){
                    Log.i("button_accedi", "!= null");

                    ((Menu_Activity) getActivity()).adapter = new NavDrawerListAdapter(getActivity().getApplicationContext(),
                            getActivity(), ((Menu_Activity) getActivity()).navDrawerItems, ((Menu_Activity) getActivity()).NOME,
                            ((Menu_Activity) getActivity()).COGNOME, ((Menu_Activity) getActivity()).USER);
                    ((Menu_Activity) getActivity()).mDrawerList.setAdapter(((Menu_Activity) getActivity()).adapter);
                }
                else {
                    Log.i("button_accedi", "== null");

                    // For a guest the drawer is closed when present, then a full-screen login
                    // dialog is built. The dialog is held in the activity's loginDialog so that
                    // DownUserProfile can close it after the login.
                    if(((Menu_Activity) getActivity()).mDrawerLayout != null)
                        ((Menu_Activity) getActivity()).mDrawerLayout.closeDrawer(((Menu_Activity) getActivity()).mDrawerList);
                    ((Menu_Activity) getActivity()).loginDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    ((Menu_Activity) getActivity()).loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    ((Menu_Activity) getActivity()).loginDialog.setContentView(R.layout.alert_login);

                    // These views belong to the alert_login layout set just above, so they exist
                    // only after setContentView.
                    final EditText edituser = (EditText)((Menu_Activity) getActivity()).loginDialog.findViewById(R.id.editemail);
                    final EditText editpass = (EditText)((Menu_Activity) getActivity()).loginDialog.findViewById(R.id.editpass);
                    final TextView loginButton = (TextView)((Menu_Activity) getActivity()).loginDialog.findViewById(R.id.buttonlogin);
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
                            // The typed user name goes into the activity at once, because
                            // DownLogin reads USER and PASS from there.
                            String username =edituser.getText().toString();
                            String password =editpass.getText().toString();

                            ((Menu_Activity) getActivity()).USER = username;
                            Log.i("LOGIN", "username: "+((Menu_Activity) getActivity()).USER);
                            try {
                                // PASS gets the SHA-256 digest of the typed password, taken over
                                // its bytes in the platform default charset. It is stored as 64
                                // lowercase hex characters, not as the typed text.
                                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                                digest.update(password.getBytes());
                                byte[] messageDigest = digest.digest();

                                // Create Hex String
                                StringBuilder hexString = new StringBuilder();
                                // Adding 0x100 forces three hex digits and substring(1) keeps the
                                // last two, so each byte gives exactly two digits. Byte 0x0a gives
                                // 266, "10a", then "0a"; byte -1 gives 255 + 256 = 511, "1ff",
                                // then "ff".
                                for (int i = 0; i < messageDigest.length; i++)
                                    hexString.append(Integer.toString((messageDigest[i] & 0xff) + 0x100, 16).substring(1));
                                Log.d("LOGIN", "pass hashed");

                                ((Menu_Activity) getActivity()).PASS = hexString.toString();
                                try{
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

        // Opens the first banner's target by type. "0" opens Scheda_Convenzionato with
        // banner_risto as its type extra. "1", "2" and "3" open Notizie_Dettagli with type "3",
        // "2" and "1". Types 0 to 3 need an id that is neither empty nor "null". "4" calls
        // displayView(4) without an id, and any other case does nothing.
        layout_banner.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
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
        // Same dispatch as the first banner, driven by the activity's banner2_* fields.
        layout_banner2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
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
        // A title is shown only when it is set and is not the text "null"; otherwise its text view
        // keeps its current visibility.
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
        // These copies feed setSpecialeFeste, setBanner and setBanner2 just below, so they have to
        // be made before those calls.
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
        // Each of these either reuses the bitmap cached in the activity or starts its own download
        // thread, so the three banners load in parallel.
        setSpecialeFeste();
        setBanner();
        setBanner2();

        // Focus is turned off for the list and its rows, so they do not take focus.
        list_categories = (ListView)rootView.findViewById(R.id.list_top_categories);
        list_categories.setFocusable(false);
        list_categories.setItemsCanFocus(false);

        no_topcat = (TextView)rootView.findViewById(R.id.no_topcat);

        // The list is drawn only when the activity has the names, the icons and the name-to-ids
        // map. Otherwise the no_topcat text takes its place.
        if(((Menu_Activity) getActivity()).top_categories != null && ((Menu_Activity) getActivity()).top_categories.size() > 0 &&
                ((Menu_Activity) getActivity()).top_images != null && ((Menu_Activity) getActivity()).top_images.size() > 0  &&
                ((Menu_Activity) getActivity()).mappa_top_categories != null && ((Menu_Activity) getActivity()).mappa_top_categories.size() > 0) {
            adaptertop = new Custom_List_topCategories((AppCompatActivity) getActivity(),
                    ((Menu_Activity) getActivity()).top_categories, ((Menu_Activity) getActivity()).top_images);
            list_categories.setAdapter(adaptertop);
            // The list is sized to fit every row, so it shows in full inside the page. The extra
            // margin in pixels depends on the screen size: 10 for xlarge, large and unknown sizes,
            // 30 for normal and 0 for small.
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
                    // em ends as the index of the last category whose id list contains "0", or 0
                    // when none does. Tapping that row opens displayView(2), and any other row
                    // opens the filtered results view.
                    int em = 0;
                    for (int i = 0; i < ((Menu_Activity) getActivity()).top_categories.size(); i++) {
                        ArrayList<String> lis = ((Menu_Activity) getActivity()).mappa_top_categories.get(""+((Menu_Activity) getActivity()).top_categories.get(i));
                        if(lis.contains("0")){
                            Log.d("CHECK OK", "" + lis);
                            em = i;
                        }
                        else{
                            Log.d("CHECK NO", "" + lis);
                        }
                    }
                    if(pos != em){
                        ArrayList<String> num = ((Menu_Activity) getActivity()).mappa_top_categories.get("" + ((Menu_Activity) getActivity()).top_categories.get(pos));
                        // join the category ids of the selected entry into a comma-separated list
                        String categorie = "";
                        for (int i = 0; i < num.size(); i++) {
                            if(i == 0){
                                categorie = num.get(i);
                            }
                            else{
                                categorie = categorie + "," + num.get(i);
                            }
                        }
                        // With ids ["12","15"] the activity's URL_RICERCA becomes the base URL
                        // plus "?categorie=12,15". An empty id list, or one holding a single empty
                        // id, leaves the activity's URL unchanged.
                        if(!categorie.equals("")){
                            ((Menu_Activity) getActivity()).URL_RICERCA = URL_RICERCA + "?categorie=" + categorie;
                        }
                        // TIPO is 1 only for the category whose name is exactly "Ristorazione",
                        // and 0 for every other category. FROM_TOP_CATEGORIES tells the results
                        // view where the search came from.
                        if (((Menu_Activity) getActivity()).top_categories.get(pos).equals("Ristorazione")) {
                            ((Menu_Activity) getActivity()).TIPO = 1;
                        } else {
                            ((Menu_Activity) getActivity()).TIPO = 0;
                        }
                        ((Menu_Activity) getActivity()).FROM_TOP_CATEGORIES = 1;
                        ((Menu_Activity) getActivity()).displayView(21);
                    }
                    else{
                        ((Menu_Activity) getActivity()).displayView(2);
                    }


                }
            });
        } else {
            // INVISIBLE keeps the list's space in the layout, unlike GONE.
            no_topcat.setVisibility(View.VISIBLE);
            list_categories.setVisibility(View.INVISIBLE);
        }


        if(container_lay != null)
            container_lay.requestLayout();
        // Clearing here, at the end of every draw, is why the refresh thread copies staged data to
        // the activity before it calls onResume.
        freeSpaceNew();
    }


    /**
     * Shows the special banner when STATUS_SPECIAL is set. A bitmap cached in the activity is
     * shown at once. Otherwise a new thread downloads it from urlBannerSpecialeFeste, passes it to
     * setImage, shows or hides the layout and separator on the UI thread, and caches the result in
     * the activity.
     */
    public void setSpecialeFeste() {

        if(STATUS_SPECIAL) {
            banner_special = (ImageView) rootView.findViewById(R.id.banner_special);
            try{
                // A cached bitmap means an earlier download worked, so no network call is made.
                if(((Menu_Activity) getActivity()).bit_speciale_feste == null) {
                    // The download runs off the UI thread because getBitmap does blocking network
                    // I/O, which Android does not allow on the main thread.
                    Thread thread = new Thread( new Runnable() { @Override public void run() {
                        Log.d("urlBannerSpecialeFeste", ""+ urlBannerSpecialeFeste);
                        Bitmap bit_speciale_feste = getBitmap(urlBannerSpecialeFeste, getContext());

                        setImage(bit_speciale_feste,"speciale_feste");

                        // A null bitmap means the download, the decode or the rounding failed, so
                        // the banner and its separator are hidden.
                        if(bit_speciale_feste == null) {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        layout_speciale.setVisibility(View.GONE);
                                        lay_sep1.setVisibility(View.GONE);
                                        Log.d("layout_speciale", "GONE");
                                    }
                                });
                            }
                        } else {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        layout_speciale.setVisibility(View.VISIBLE);
                                        lay_sep1.setVisibility(View.VISIBLE);
                                        Log.d("layout_speciale", "VISIBLE");
                                    }
                                });
                            }
                        }

                        // The result is cached even when it is null. A later call then reuses a
                        // good bitmap and downloads again after a failure.
                        if(getActivity() != null) {
                            ((Menu_Activity) getActivity()).bit_speciale_feste = bit_speciale_feste;
                        }
                    }}); thread.start();

                } else {
                    // Cache hit: the views are shown directly, since this branch already runs on
                    // the UI thread.
                    layout_speciale.setVisibility(View.VISIBLE);
                    lay_sep1.setVisibility(View.VISIBLE);
                    setImage(((Menu_Activity) getActivity()).bit_speciale_feste,"speciale_feste");
                }
            }catch (Exception e){
                // Errors while starting the download hide the banner and its separator.
                Log.d("ERROR","E: "+e);
                layout_speciale.setVisibility(View.GONE);
                lay_sep1.setVisibility(View.GONE);
            }
        } else {
            // An inactive banner takes no space: both the layout and its separator are GONE.
            layout_speciale.setVisibility(View.GONE);
            lay_sep1.setVisibility(View.GONE);
        }
    }

    /**
     * Same flow as setSpecialeFeste for the first banner. It reads STATUS_BANNER and urlBanner,
     * caches in the activity's bit_banner_banner, and shows or hides lay_sep2 together with
     * layout_banner.
     */
    public void setBanner() {

        Log.d("STATUS_BANNER", ""+STATUS_BANNER);
        if(STATUS_BANNER) {
            banner_banner = (ImageView) rootView.findViewById(R.id.banner_banner);
            try {
                // The cache is checked before any network work, so a redraw after onResume does
                // not download the banner again.
                if(((Menu_Activity) getActivity()).bit_banner_banner == null) {
                    Log.d("bit_banner_banner", " == null");
                    Thread thread = new Thread( new Runnable() { @Override public void run() {
                        Log.d("urlBanner", ""+ urlBanner);
                        Bitmap bit_banner_banner = getBitmap(urlBanner, getContext());

                        setImage(bit_banner_banner,"banner");

                        if(bit_banner_banner == null) {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        layout_banner.setVisibility(View.GONE);
                                        lay_sep2.setVisibility(View.GONE);
                                        Log.d("layout_banner", "GONE");
                                    }
                                });
                            }
                        } else {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        layout_banner.setVisibility(View.VISIBLE);
                                        lay_sep2.setVisibility(View.VISIBLE);
                                        Log.d("layout_banner", "VISIBLE");
                                    }
                                });
                            }
                        }

                        if(getActivity() != null) {
                            ((Menu_Activity) getActivity()).bit_banner_banner = bit_banner_banner;
                        }
                    }}); thread.start();

                } else {
                    Log.d("bit_banner_banner", " != null");
                    layout_banner.setVisibility(View.VISIBLE);
                    lay_sep2.setVisibility(View.VISIBLE);
                    setImage(((Menu_Activity) getActivity()).bit_banner_banner,"banner");
                }
            }catch (Exception e){
                Log.d("ERROR","E: "+e);
                layout_banner.setVisibility(View.GONE);
                lay_sep2.setVisibility(View.GONE);
            }
        } else {
            layout_banner.setVisibility(View.GONE);
            lay_sep2.setVisibility(View.GONE);
        }
    }

    /**
     * Same flow as setBanner for the second banner. It reads STATUS_BANNER2 and urlBanner2, caches
     * in bit_banner2_banner, and pairs layout_banner2 with lay_sep3.
     */
    public void setBanner2() {

        Log.d("STATUS_BANNER2", ""+STATUS_BANNER2);
        if(STATUS_BANNER2){
            banner2_banner = (ImageView) rootView.findViewById(R.id.banner2_banner);
            try {
                if(((Menu_Activity) getActivity()).bit_banner2_banner == null) {
                    Log.d("bit_banner2_banner", " == null");
                    Thread thread = new Thread( new Runnable() { @Override public void run() {
                        Log.d("urlBanner", ""+ urlBanner2);
                        Bitmap bit_banner2_banner = getBitmap(urlBanner2, getContext());

                        setImage(bit_banner2_banner,"banner2");

                        if(bit_banner2_banner == null) {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        layout_banner2.setVisibility(View.GONE);
                                        lay_sep3.setVisibility(View.GONE);
                                        Log.d("layout_banner2", "GONE");
                                    }
                                });
                            }
                        } else {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        layout_banner2.setVisibility(View.VISIBLE);
                                        lay_sep3.setVisibility(View.VISIBLE);
                                        Log.d("layout_banner2", "VISIBLE");
                                    }
                                });
                            }
                        }

                        if(getActivity() != null) {
                            ((Menu_Activity) getActivity()).bit_banner2_banner = bit_banner2_banner;
                        }
                    }}); thread.start();
                } else {
                    Log.d("bit_banner2_banner", " != null");
                    layout_banner2.setVisibility(View.VISIBLE);
                    lay_sep3.setVisibility(View.VISIBLE);
                    setImage(((Menu_Activity) getActivity()).bit_banner2_banner,"banner2");
                }
            } catch (Exception e) {
                Log.d("ERROR","E: "+e);
                layout_banner2.setVisibility(View.GONE);
                lay_sep3.setVisibility(View.GONE);
            }
        } else {
            layout_banner2.setVisibility(View.GONE);
            lay_sep3.setVisibility(View.GONE);
        }
    }

    /**
     * True only when there is an active network that reports itself connected. No active network
     * at all counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Stops the spinner in case a refresh is still running when the fragment goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(false);
        }
    }

    /**
     * On each resume: offline, it shows a blocking dialog; online, it redraws from the activity's
     * data in this order: setGraphic, the new-companies lists and pager, the films, and a full
     * refresh if the saved province changed. The refresh thread also calls this method directly to
     * show freshly published data.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        ((Menu_Activity) getActivity()).nearFromHome = true;
        URL_RICERCA = Server.HOST + "/smartApp/json/get_companies.php";

        // Offline, nothing is redrawn and no download starts.
        if(!isNetworkAvailable()) {

            if (connDialog != null) {
                connDialog.dismiss();
            }

            // The dialog cannot be cancelled. The user either retries through displayView(1000) or
            // closes the app by finishing the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
            builder.setMessage(getResources().getString(R.string.messaggio_connessione));
            builder.setPositiveButton(getResources().getString(R.string.messaggio_ritenta),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Log.d("MENU_FRAGMENT 1","displayView(1000)");
                            ((Menu_Activity) getActivity()).displayView(1000);
                        }
                    });
            builder.setNegativeButton("Chiudi l'App", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            AlertDialog alert11 = builder.create();
            alert11.show();
            // Kept so the next offline resume dismisses this dialog before showing another.
            connDialog = alert11;

            if (swipeContainer != null) {
                swipeContainer.setRefreshing(false);
            }
        } else {

            setGraphic();

            // The new* lists are cleared only when the activity has new companies. With none, they
            // keep their earlier entries and the pager shows those again.
            if (((Menu_Activity) getActivity()).convs_new != null && ((Menu_Activity) getActivity()).convs_new.size() > 0) { // convs_new

                Log.d("onResume", "clear newId, newNome etc...");

                if(newId != null) {
                    newId.clear();
                }
                if(newNome != null) {
                    newNome.clear();
                }
                if(newType != null) {
                    newType.clear();
                }
                if(newLogo != null) {
                    newLogo.clear();
                }
                if(newImgBig != null) {
                    newImgBig.clear();
                }
                if(newVia != null) {
                    newVia.clear();
                }
                if(newCitta != null) {
                    newCitta.clear();
                }
            }

            // One slot is appended to each list per non-null company, so index i of every list
            // refers to the same company.
            for (int i = 0; i < ((Menu_Activity) getActivity()).convs_new.size(); i++) { // convs_new

                if (((Menu_Activity) getActivity()).convs_new.get(i) != null) {

                    newId.add(((Menu_Activity) getActivity()).convs_new.get(i).getid());
                    newNome.add(((Menu_Activity) getActivity()).convs_new.get(i).getNome());
                    newType.add(String.valueOf(((Menu_Activity) getActivity()).convs_new.get(i).getTipo()));

                    // With id 42 and logo "a.png" the logo URL is Server.HOST +
                    // "/files/convenzionati/42/logo/a.png". A missing logo, or the text "null",
                    // gives the default logo image, and covers follow the same rule with a default
                    // cover.
                    if (((Menu_Activity) getActivity()).convs_new.get(i).getLogo() != null && !((Menu_Activity) getActivity()).convs_new.get(i).getLogo().equals("") && !((Menu_Activity) getActivity()).convs_new.get(i).getLogo().equals("null")) {
                        newLogo.add(Server.HOST + "/files/convenzionati/" + ((Menu_Activity) getActivity()).convs_new.get(i).getid() + "/logo/" + ((Menu_Activity) getActivity()).convs_new.get(i).getLogo());
                    } else {
                        newLogo.add(Server.HOST + "/img/logo_vuoto.png");
                    }

                    if (((Menu_Activity) getActivity()).convs_new.get(i).getImgBig() != null && !((Menu_Activity) getActivity()).convs_new.get(i).getImgBig().equals("") && !((Menu_Activity) getActivity()).convs_new.get(i).getImgBig().equals("null")) {
                        newImgBig.add(Server.HOST + "/files/convenzionati/" + ((Menu_Activity) getActivity()).convs_new.get(i).getid() + "/galleria-fotografica/" + ((Menu_Activity) getActivity()).convs_new.get(i).getImgBig());
                    } else {
                        newImgBig.add(Server.HOST + "/img/cover_default.jpg");
                    }

                    // Street and place are added only when the company has a location, so newVia
                    // and newCitta can be shorter than newId. MyPagerAdapter checks each list's
                    // size before reading slot pos.
                    if (((Menu_Activity) getActivity()).convs_new.get(i).getLocation() != null) {

                        if (((Menu_Activity) getActivity()).convs_new.get(i).getLocation().getIndirizzo() != null) {
                            newVia.add(((Menu_Activity) getActivity()).convs_new.get(i).getLocation().getIndirizzo());
                        }

                        // CITTA E PROVINCIA
                        if (((Menu_Activity) getActivity()).convs_new.get(i) != null && ((Menu_Activity) getActivity()).convs_new.get(i).getLocation() != null) {

                            String citta = "";
                            String provincia = "";

                            if (((Menu_Activity) getActivity()).convs_new.get(i).getLocation().getCitta() != null && !((Menu_Activity) getActivity()).convs_new.get(i).getLocation().getCitta().equals("")) {
                                citta = "" + ((Menu_Activity) getActivity()).convs_new.get(i).getLocation().getCitta();
                            }

                            if (((Menu_Activity) getActivity()).convs_new.get(i).getLocation().getProvincia() != null && !((Menu_Activity) getActivity()).convs_new.get(i).getLocation().getProvincia().equals("")) {
                                provincia = "" + ((Menu_Activity) getActivity()).convs_new.get(i).getLocation().getProvincia();
                            }

                            // Place text: city "Lecce" with province "Le" gives "Lecce (Le)". Only
                            // one of them gives that one alone, and neither gives "".
                            if (provincia.equals("") && !citta.equals("")) {
                                newCitta.add(citta);
                            } else if (!provincia.equals("") && citta.equals("")) {
                                newCitta.add(provincia);
                            } else if (provincia.equals("") && citta.equals("")) {
                                newCitta.add("");
                            } else {
                                newCitta.add(citta + " (" + provincia + ")");
                            }
                        }

                    }
                }
            }

            // The pager gets one page per company collected above. MyPagerAdapter captures this
            // count when setupViewPager creates it, so the count must be set first.
            NUM_NEW_CONVS_PAGES = newId.size();

            labelTutti = (TextView) rootView.findViewById(R.id.labelTutti);
            // "Tutti" opens the activity's view 5.
            labelTutti.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Menu_Activity) getActivity()).displayView(5);
                }
            });

            setupViewPager();

            setupViewPagerFilms();

            // When the saved province differs from the activity's, a full refresh starts with the
            // spinner on, so the home content is downloaded again for the new province.
            if (isChangedCity()) {
                swipeContainer.setRefreshing(true);
                refreshAllData();
            }
        }
    }

    /**
     * Shows the films when the activity holds any, using a RecyclerView or a pager depending on
     * the API level. Any failure hides the whole section.
     */
    public void setupViewPagerFilms() {

        if(((Menu_Activity) getActivity()).films != null && ((Menu_Activity) getActivity()).films.size() > 0) {

            Log.d("setupViewPagerFilms", ": "+((Menu_Activity) getActivity()).films.size());

            layFilms = (RelativeLayout) rootView.findViewById(R.id.relLayFilms);
            layFilms.setVisibility(View.VISIBLE);

            try {

                // From API 22 up the films use a horizontal RecyclerView with one section that
                // holds all films. Older versions use the HeightWrappingViewPager with
                // MyPagerAdapterFilms.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {

                    SectionFilmsDataModel dm = new SectionFilmsDataModel(); // first RecyclerView Item

                    dm.setAllItemsInSection(((Menu_Activity) getActivity()).films);
                    allSampleData = new ArrayList<SectionFilmsDataModel>();
                    allSampleData.add(dm);

                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

                    RecyclerView my_recycler_view = (RecyclerView) rootView.findViewById(R.id.recyclerFilms);

                    my_recycler_view.setHasFixedSize(true);
                    my_recycler_view.setLayoutManager(linearLayoutManager);
                    my_recycler_view.setAdapter(new RecyclerFilmsDataAdapter(getContext(), allSampleData));
                    my_recycler_view.setVisibility(View.VISIBLE);

                } else {
                    viewPagerFilms = null;
                    viewPagerFilms = (HeightWrappingViewPager) rootView.findViewById(R.id.pagerFilms);
                    viewPagerFilms.setAdapter(new MyPagerAdapterFilms(getChildFragmentManager()));
                    viewPagerFilms.setVisibility(View.VISIBLE);

                    // getCount reads the activity's list, so a zero count here means the list
                    // became empty after the check above.
                    if(viewPagerFilms.getAdapter().getCount() == 0) {
                        hideFilms();
                    } else {

                        // As in setupViewPager, pull-to-refresh is off while this pager is
                        // dragged.
                        viewPagerFilms.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrollStateChanged(int arg0) {
                                enableDisableSwipeRefresh(arg0 == ViewPager.SCROLL_STATE_IDLE || arg0 == ViewPager.SCROLL_STATE_SETTLING);
                            }

                            @Override
                            public void onPageScrolled(int arg0, float arg1, int arg2) {
                            }

                            @Override
                            public void onPageSelected(int arg0) {
                            }
                        });

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                hideFilms();
            }

        } else {
            hideFilms();
        }
    }
	
	/* ******************* */
	/* DOWNLOAD DEL CONTENUTO */
	/* ******************* */
	

    /*
     ___________SEZIONE ASYNCTASK (THREAD)
    */
    private class DownHomeContent extends AsyncTask<Void, Void, Vector<String>> {
		
		@Override
		protected void onPreExecute() {
			if(getActivity()!=null){
				getActivity().runOnUiThread(new Runnable() {
				    public void run() {
				    }
				});
			}
		}
        /**
         * Downloads get_home_content.php and parses the login-prompt texts, three banners, films,
         * search flags and top categories. The staging lists and banner flags are reset first, so
         * a failed download leaves them empty or false instead of holding an older result. Search
         * flags go straight to the activity; everything else waits for the refresh thread.
         */
        @Override
        protected Vector<String> doInBackground(Void... params) {

            Vector<String> vector = new Vector<>();

            //SVUOTO LA MIA STRUTTURA DATI PER SICUREZZA
            new_films = new ArrayList<>();
            new_top_categories = new ArrayList<>();
            new_top_images = new ArrayList<>();
            new_mappa_top_categories = new HashMap<>();
            new_flags0 = new ArrayList<>();
            new_flags1 = new ArrayList<>();


            /*
            INIZIALIZZO I FLAG DEI VARI BANNER
             */
            new_BANNER_BANNER = false;
            new_BANNER2_BANNER = false;
            new_BANNER_SPECIALE_FESTE = false;


            //VERSIONE DELL'APP (calcolata una sola volta e salvata nell'activity)
            String APP_VERSION = "";
            try {
                // The version string, "a_" plus versionName, is worked out once and cached in the
                // activity's APP_V. If the package info cannot be read, APP_V becomes "" and is
                // worked out again on the next download.
                if (((Menu_Activity) getActivity()).APP_V == null || ((Menu_Activity) getActivity()).APP_V.equals(""))
                {
                    PackageManager manager = getActivity().getPackageManager();
                    PackageInfo info = null;
                    try {
                        info = manager.getPackageInfo(
                                getActivity().getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (info != null) {
                        APP_VERSION = info.versionName;
                        APP_VERSION = "a_" + APP_VERSION;
                    }
                    ((Menu_Activity) getActivity()).APP_V = APP_VERSION;

                } else {
                    APP_VERSION = ((Menu_Activity) getActivity()).APP_V;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }


            //LETTURA DELLE PREFERENZE DELL'UTENTE
            String PROVINCIA_CORR ="";
            String COMUNE_CORR = "";
            try {
                String cit_name = "";
                String cit_id = "";
                // A commune id is read only when a commune name is saved. If the name or the id is
                // missing, the parameter is sent empty.
                cit_name = ((Menu_Activity) getActivity()).getPref("cit_name", getActivity().getApplicationContext());
                if (cit_name !=null) {
                    cit_id = ((Menu_Activity) getActivity()).getPref("cit_id", getActivity().getApplicationContext());
                }
                // The same rule applies to the province just below: an id is sent only when both
                // the name and the id are saved.
                if (cit_name != null && cit_id != null)
                    COMUNE_CORR = cit_id;

                String prov_name = "";
                String prov_id = "";
                prov_name = ((Menu_Activity) getActivity()).getPref("prov_name", getActivity().getApplicationContext());
                if (prov_name !=null) {
                    prov_id = ((Menu_Activity) getActivity()).getPref("prov_id", getActivity().getApplicationContext());
                } if (prov_name != null && prov_id != null)
                    PROVINCIA_CORR = prov_id;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                PROVINCIA_CORR = "";
                COMUNE_CORR = "";
            }

            try {
                // Guest URL, sending the app version with the province and commune.
                URL url = new URL(Server.HOST + "/smartApp/json/get_home_content.php?app_v=" + APP_VERSION + "&provincia=" + PROVINCIA_CORR +
                        "&comune=" + COMUNE_CORR);

                String username = "";
                String hash = "";

                if (getActivity()!=null)
                    if (getActivity().getApplicationContext()!=null) {
                        username = getPref("username", getActivity().getApplicationContext());
                        hash = getPref("password", getActivity().getApplicationContext());
                    }

                // With stored credentials the URL sends the URL-encoded user name and the stored
                // hash instead of app_v. The log line puts *** in place of the hash.
                if (username!=null && !username.equals("") && !username.equals("null") && hash!=null && !hash.equals("") && !hash.equals("null")) {
                    url = new URL(Server.HOST + "/smartApp/json/get_home_content.php?username=" + URLEncoder.encode(username, "UTF-8") + "&hash=" + hash + "&provincia=" +
                            PROVINCIA_CORR + "&comune=" + COMUNE_CORR);
                    Log.d("get_home_content",
                            Server.HOST + "/smartApp/json/get_home_content.php?username=" + username + "&hash=***" + "&app_v=" + APP_VERSION + "&provincia=" +
                                    PROVINCIA_CORR + "&comune=" + COMUNE_CORR);
                } else
                    Log.d("get_home_content",
                            Server.HOST + "/smartApp/json/get_home_content.php?app_v=" + APP_VERSION + "&provincia=" + PROVINCIA_CORR +
                                    "&comune=" + COMUNE_CORR);

                // The whole body is read line by line into one string. Line breaks are dropped,
                // which JSON parsing does not need.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                JSONObject mainObject = new JSONObject(result.toString());

                //DETERMINAZIONE DEL BANNER "ACCEDI"
                if (!mainObject.isNull("accedi")) {

                    // Prompt texts are set only when accedi.attivo is "1". Label and button text
                    // are decoded from HTML, with Italian defaults when they are missing or
                    // "null". Without an accedi object the texts keep their earlier values.
                    if (mainObject.getJSONObject("accedi") != null)
                    {
                        if (!mainObject.getJSONObject("accedi").isNull("attivo") &&
                                mainObject.getJSONObject("accedi").getString("attivo") != null &&
                                mainObject.getJSONObject("accedi").getString("attivo").equals("1"))
                        {
                            JSONObject accedi = mainObject.getJSONObject("accedi");

                            if (!accedi.isNull("label") && accedi.getString("label") != null &&
                                    !accedi.getString("label").equals("") && !accedi.getString("label").equals("null"))
                            {
                                String label = accedi.getString("label");

                                // Html.fromHtml decodes entities and drops tags, so "Caff&egrave;"
                                // becomes "Caffè". The mode argument exists only from API 24,
                                // hence the two calls.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    banner_accedi_label = Html.fromHtml(label, Html.FROM_HTML_MODE_LEGACY).toString();
                                else
                                    banner_accedi_label = Html.fromHtml(label).toString();
                            }
                            else
                                banner_accedi_label = "Ciao, accedi per un'esperienza migliore";

                            if (!accedi.isNull("button_text") && accedi.getString("button_text") != null &&
                                    !accedi.getString("button_text").equals("") && !accedi.getString("button_text").equals("null"))
                            {
                                String text = accedi.getString("button_text");

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    banner_accedi_text = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
                                else
                                    banner_accedi_text = Html.fromHtml(text).toString();
                            }
                            else
                                banner_accedi_text = "Accedi";
                        }
                        else
                        {
                            // Any attivo other than "1" clears both texts. Once copied to the
                            // activity, the empty label makes showAccedi hide the prompt.
                            banner_accedi_label = "";
                            banner_accedi_text = "";
                        }
                    }

                }

                //DETERMINAZIONE DEL BANNER SPECIALE FESTE
                JSONObject speciale_feste = null;
                // For an object value getString returns its JSON text, so this test only rejects a
                // missing, null or empty-string value before getJSONObject reads it.
                if (!mainObject.isNull("speciale_feste") && mainObject.getString("speciale_feste") != null &&
                        !mainObject.getString("speciale_feste").equals(""))
                    speciale_feste = mainObject.getJSONObject("speciale_feste");


                //DETERMINAZIONE DI BANNER E BANNER2
                JSONObject banner = null; JSONObject banner2 = null;
                // The two banner objects are only picked up here. They are read further down,
                // after the search flags and top categories.
                if (!mainObject.isNull("banner") && mainObject.getString("banner") != null && !mainObject.getString("banner").equals(""))
                    banner = mainObject.getJSONObject("banner");
                if (!mainObject.isNull("banner2") && mainObject.getString("banner2") != null && !mainObject.getString("banner2").equals(""))
                    banner2 = mainObject.getJSONObject("banner2");

                // Films are read only when the "movies" array is non-empty and its first entry's
                // text is not "null".
                if (!mainObject.isNull("movies") && mainObject.getJSONArray("movies") !=null && mainObject.getJSONArray("movies").length()>0) {
                    JSONArray jsonArray = mainObject.getJSONArray("movies");
                    Log.d("TEST_LENGTH",jsonArray.length() +"");
                    Log.d("TEST_LENGTH",jsonArray.get(0).toString()+"");
                    // Each film keeps its id and its title and genre decoded from HTML, plus one
                    // Film_Luogo per cinema with that cinema's province and commune ids.
                    if (!jsonArray.get(0).toString().equals("null")) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            if (object != null) {
                                Film film = new Film();
                                ArrayList<Film.Film_Luogo> film_luogo = new ArrayList<>();


                                if (!object.isNull("id_film") && object.getString("id_film") != null &&
                                        !object.getString("id_film").equals(""))
                                    film.setId(object.getString("id_film"));

                                if (!object.isNull("titolo") && object.getString("titolo") != null &&
                                        !object.getString("titolo").equals(""))
                                {
                                    String title = "";
                                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
                                    {
                                        title = Html.fromHtml(object.getString("titolo"), Html.FROM_HTML_MODE_LEGACY).toString();
                                    }
                                    else
                                    {
                                        title = Html.fromHtml(object.getString("titolo")).toString();
                                    }
                                    film.setTitle(title);
                                }

                                if (!object.isNull("genere") && object.getString("genere") != null &&
                                        !object.getString("genere").equals(""))
                                {
                                    String genere = "";
                                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
                                    {
                                        genere = Html.fromHtml(object.getString("genere"), Html.FROM_HTML_MODE_LEGACY).toString();
                                    }
                                    else
                                    {
                                        genere = Html.fromHtml(object.getString("genere")).toString();
                                    }
                                    film.setCateg(genere);
                                }

                                //estraggo la lista di cinema
                                if (!object.isNull("cinema") && object.getString("cinema") != null && !object.getString("cinema").equals("")) {
                                    JSONArray cinema = object.getJSONArray("cinema");

                                    for (int j = 0; j < cinema.length(); j++) {
                                        JSONObject object2 = cinema.getJSONObject(j);
                                        if (object2 != null) {
                                            // Film_Luogo is an inner class of Film, so each one is
                                            // created through the film it belongs to.
                                            Film.Film_Luogo singolo_luogo = film.new Film_Luogo();



                                            if (!object2.isNull("provincia_id") && object2.getString("provincia_id") != null &&
                                                    !object2.getString("provincia_id").equals(""))
                                                singolo_luogo.setProvinciaId(object2.getString("provincia_id"));
                                            if (!object2.isNull("comune_id") && object2.getString("comune_id") != null &&
                                                    !object2.getString("comune_id").equals(""))
                                                singolo_luogo.setComuneId(object2.getString("comune_id"));

                                            film_luogo.add(singolo_luogo);
                                        }
                                    }

                                }


                                film.setCinema(film_luogo);

                                new_films.add(film);
                            }


                        }
                    }

                }

                // Each search flag gets a name decoded from HTML, its var and a starting value of
                // -1. Its ristorazione value defaults to "-1" when missing.
                if (!mainObject.isNull("search_flags") && mainObject.getString("search_flags") != null && !mainObject.getString("search_flags").equals(""))
                {
                    JSONArray jsonArray = mainObject.getJSONArray("search_flags");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        if (object != null) {
                            Search_Flag sf0 = new Search_Flag();

                            String var = "";
                            String title = "";
                            String ristorazione = "-1";

                            if (!object.isNull("var") && object.getString("var") != null && !object.getString("var").equals(""))
                                var = object.getString("var");
                            if (!object.isNull("nome") && object.getString("nome") != null && !object.getString("nome").equals(""))
                            {
                                String appo_title = object.getString("nome");
                                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
                                {
                                    title = Html.fromHtml(appo_title, Html.FROM_HTML_MODE_LEGACY).toString();
                                }
                                else
                                {
                                    title = Html.fromHtml(appo_title).toString();
                                }
                            }

                            if (!object.isNull("ristorazione") && object.getString("ristorazione") != null && !object.getString("ristorazione").equals(""))
                                ristorazione = object.getString("ristorazione");

                            sf0.setTitle(title);
                            sf0.setVar(var);
                            sf0.setType(ristorazione);
                            sf0.setVal(-1);

                            // Flags go by type: "0" into flags0, "1" into flags1, "2" into both,
                            // and any other type, including the default "-1", into neither.
                            if (sf0.getType().equals("0"))
                                new_flags0.add(sf0);
                            else if (sf0.getType().equals("1"))
                                new_flags1.add(sf0);
                            else if (sf0.getType().equals("2")) {
                                new_flags0.add(sf0);
                                new_flags1.add(sf0);
                            }
                        }
                    }
                }

                //rendo le liste disponibili all'activity
                ((Menu_Activity) getActivity()).flags0 = new_flags0;
                ((Menu_Activity) getActivity()).flags1 = new_flags1;


                // Only picked up here. It is parsed after the banners, at the end of the try.
                JSONObject topCategoriesObject = null;
                if (!mainObject.isNull("top_categories") &&  mainObject.getJSONObject("top_categories")!=null &&
                        !mainObject.getString("top_categories").equals(""))
                    topCategoriesObject = mainObject.getJSONObject("top_categories");

                //DETERMINO IL BANNER SPECIALE FESTE
                if (speciale_feste != null)
                    if (!speciale_feste.isNull("attivo") && speciale_feste.getString("attivo") != null
                            && !speciale_feste.getString("attivo").equals("0")) {

                        //true --> significa che bisogna mette il banner Speciale Feste
                        new_BANNER_SPECIALE_FESTE = true;

                        // The image URL joins img_path and the chosen file name onto Server.HOST.
                        // A missing title falls back to "SPECIALE FESTE".
                        String img_path = "";
                        if (!speciale_feste.isNull("img_path") && speciale_feste.getString("img_path") != null && !speciale_feste.getString("img_path").equals(""))
                            img_path = speciale_feste.getString("img_path");
                        if (!speciale_feste.isNull("titolo") && speciale_feste.getString("titolo") != null && !speciale_feste.getString("titolo").equals(""))
                            new_speciale_feste_title = speciale_feste.getString("titolo");
                        else
                            new_speciale_feste_title = "SPECIALE FESTE";

                        //estraggo i link android
                        JSONArray array = speciale_feste.getJSONArray("android");

                        String img_xlarge = "";
                        String img_large = "";
                        String img_normal = "";
                        String img_low = "";

                        // The android array lists file names by size, from position 0 for small
                        // screens to position 3 for xlarge. Positions past 3 are ignored and
                        // missing ones stay "".
                        for (int i = 0; i < array.length(); i++) {

                            if (i == 0)
                                img_low = array.getString(i);
                            else if (i == 1)
                                img_normal = array.getString(i);
                            else if (i == 2)
                                img_large = array.getString(i);
                            else if (i == 3)
                                img_xlarge = array.getString(i);
                        }

                        // Screen size picks the file: small takes position 0, normal 1, large 2,
                        // and xlarge and unknown sizes 3. A missing entry leaves a URL that ends
                        // with img_path.
                        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                            new_urlSpecialeFeste = Server.HOST + "" + img_path + img_xlarge;
                        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                            new_urlSpecialeFeste = Server.HOST + "" + img_path + img_large;
                        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                            new_urlSpecialeFeste = Server.HOST + "" + img_path + img_normal;
                        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                            new_urlSpecialeFeste = Server.HOST + "" + img_path + img_low;
                        } else {
                            new_urlSpecialeFeste = Server.HOST + "" + img_path + img_xlarge;
                        }

                    }


                //DETERMINO LE PROPRIETà DEL BANNER
                if (banner != null)
                    if (!banner.isNull("attivo") && banner.getString("attivo") != null
                            && !banner.getString("attivo").equals("0")) {

                    //true --> significa che bisogna mette il Banner
                    new_BANNER_BANNER = true;


                    // Type, id, title and ristorazione are copied only when non-empty, so a
                    // missing value keeps the "" set by freeSpaceNew or an earlier draw.
                    String img_path = "";
                    if (!banner.isNull("img_path") && banner.getString("img_path") != null && !banner.getString("img_path").equals(""))
                        img_path = banner.getString("img_path");
                    if (!banner.isNull("type") && banner.getString("type") != null && !banner.getString("type").equals(""))
                        new_banner_type = banner.getString("type");
                    if (!banner.isNull("id") && banner.getString("id") != null && !banner.getString("id").equals(""))
                        new_banner_id = banner.getString("id");
                    if (!banner.isNull("titolo") && banner.getString("titolo") != null && !banner.getString("titolo").equals(""))
                        new_banner_title = banner.getString("titolo");
                    if (!banner.isNull("ristorazione") && banner.getString("ristorazione") != null && !banner.getString("ristorazione").equals(""))
                        new_banner_risto = banner.getString("ristorazione");

                    //estraggo i link android
                    JSONArray array = banner.getJSONArray("android");

                    String img_xlarge = "";
                    String img_large = "";
                    String img_normal = "";
                    String img_low = "";

                    // The variable names differ from the special banner's, but the array position
                    // used for each screen size comes out the same.
                    for (int i = 0; i < array.length(); i++) {
                        if (i == 0)
                            img_xlarge = array.getString(i);
                        else if (i == 1)
                            img_large = array.getString(i);
                        else if (i == 2)
                            img_low = array.getString(i);
                        else if (i == 3)
                            img_normal = array.getString(i);
                    }

                    // Tracing the names back to positions: small uses position 0 (img_xlarge),
                    // normal 1 (img_large), large 2 (img_low), and xlarge and others 3
                    // (img_normal). With ["a.jpg","b.jpg","c.jpg","d.jpg"] a normal screen gets
                    // img_path + "b.jpg".
                    if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                        urlBanner = Server.HOST + "" + img_path + img_normal;
                    } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                        urlBanner = Server.HOST + "" + img_path + img_low;
                    } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                        urlBanner = Server.HOST + "" + img_path + img_large;
                    } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                        urlBanner = Server.HOST + "" + img_path + img_xlarge;
                    } else {
                        urlBanner = Server.HOST + "" + img_path + img_normal;
                    }

                }

                //DETERMINO LE PROPRIETà DEL BANNER 2
                if (banner2 != null)
                    if (!banner2.isNull("attivo") && banner2.getString("attivo") != null
                            && !banner2.getString("attivo").equals("0")) {

                        //true --> significa che bisogna mette il Secondo Banner
                        new_BANNER2_BANNER = true;

                        // Second banner: same fields and the same position-per-screen-size rule as
                        // the first, written to the new_banner2_* fields and urlBanner2.
                        String img_path = "";
                        if (!banner2.isNull("img_path") && banner2.getString("img_path") != null && !banner2.getString("img_path").equals(""))
                            img_path = banner2.getString("img_path");
                        if (!banner2.isNull("type") && banner2.getString("type") != null && !banner2.getString("type").equals(""))
                            new_banner2_type = banner2.getString("type");
                        if (!banner2.isNull("id") && banner2.getString("id") != null && !banner2.getString("id").equals(""))
                            new_banner2_id = banner2.getString("id");
                        if (!banner2.isNull("titolo") && banner2.getString("titolo") != null && !banner2.getString("titolo").equals(""))
                            new_banner2_title = banner2.getString("titolo");
                        if (!banner2.isNull("ristorazione") && banner2.getString("ristorazione") != null && !banner2.getString("ristorazione").equals(""))
                            new_banner2_risto = banner2.getString("ristorazione");

                        //estraggo i link android
                        JSONArray array = banner2.getJSONArray("android");

                        String img_xlarge = "";
                        String img_large = "";
                        String img_normal = "";
                        String img_low = "";

                        // Same assignment of names to positions as the first banner: 0 img_xlarge,
                        // 1 img_large, 2 img_low, 3 img_normal.
                        for (int i = 0; i < array.length(); i++) {

                            if (i == 0)
                                img_xlarge = array.getString(i);
                            else if (i == 1)
                                img_large = array.getString(i);
                            else if (i == 2)
                                img_low = array.getString(i);
                            else if (i == 3)
                                img_normal = array.getString(i);

                        }

                        // As for the first banner: small takes position 0, normal 1, large 2, and
                        // xlarge and others 3.
                        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                            urlBanner2 = Server.HOST + "" + img_path + img_normal;
                        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                            urlBanner2 = Server.HOST + "" + img_path + img_low;
                        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                            urlBanner2 = Server.HOST + "" + img_path + img_large;
                        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                            urlBanner2 = Server.HOST + "" + img_path + img_xlarge;
                        } else {
                            urlBanner2 = Server.HOST + "" + img_path + img_normal;
                        }

                    }

                // Active top categories add, for each entry with a name, the name, an icon URL of
                // Server.HOST + img_path + icon, and the name's list of category ids.
                if (topCategoriesObject != null)
                    if (!topCategoriesObject.isNull("attivo") && topCategoriesObject.getString("attivo") != null
                            && !topCategoriesObject.getString("attivo").equals("0")) {

                        String img_path = "";
                        if (!topCategoriesObject.isNull("img_path") && topCategoriesObject.getString("img_path") != null && !topCategoriesObject.getString("img_path").equals(""))
                            img_path = topCategoriesObject.getString("img_path");

                        JSONArray array = topCategoriesObject.getJSONArray("list");
                        if (array !=null && array.length()>0)
                            for (int i = 0; i<array.length(); i++) {
                                JSONObject singola_top = array.getJSONObject(i);

                                ArrayList<String> appo_arr_associati = new ArrayList<>();

                                if (!singola_top.isNull("name") && singola_top.getString("name") != null &&
                                        !singola_top.getString("name").equals("") )
                                {
                                    new_top_categories.add(singola_top.getString("name"));
                                    new_top_images.add(Server.HOST + "" + img_path + singola_top.getString("icon"));
                                    Log.d("icona top caregoria: " + singola_top.getString("name"), Server.HOST + "/smartApp" + img_path + singola_top.getString("icon"));

                                    // The "list" value is read as JSON text and stripped by hand:
                                    // ["12","15"] loses its brackets and quotes to give "12,15",
                                    // then the split gives 12 and 15. An empty array "[]" gives a
                                    // list holding one empty string.
                                    String [] appo_list_arr = singola_top.getString("list").substring(1,singola_top.getString("list").length()-1).replace("\"","").split(",");
                                    for (int g = 0; g<appo_list_arr.length; g++)
                                        appo_arr_associati.add(appo_list_arr[g]);

                                    new_mappa_top_categories.put(singola_top.getString("name"), appo_arr_associati);
                                }
                            }

                    }



            } catch (Exception e1) {
                // An exception ends the rest of the parse. Values set before it stay staged, and
                // the user sees a toast.
                Log.d("Qui","Allarme!");
                e1.printStackTrace();
                if (getActivity() == null)
                    return vector;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("ERRORE REFRESH", "L'aggiornamento dei contenuti della home page non è andato a buon fine [0_0].");
                        if (getActivity() != null)
                            ((Menu_Activity) getActivity()).showAToast("L'aggiornamento dei contenuti della home page non è andato a buon fine");
                    }
                });
            }


            return vector;
        }


		@Override
		protected void onProgressUpdate(Void... progress) {}


		/*
		 * Chiamata quando il metodo doInBackground(...) ha terminato la sua esecuzione.
		 */
		@Override
		protected void onPostExecute(Vector<String> result) {
			// Up to three toasts, one for each empty top-category structure. down_homeContent is
			// raised whether or not the download worked.
			if (aDialog != null) {
				aDialog.dismiss();
			}
			Log.d("NUMERO TOP CATEGORIES", new_top_categories.size()+"");
			if (new_top_categories == null || new_top_categories.size() == 0) {
				Log.d("ERRORE REFRESH", "L'aggiornamento delle top-categorie non è andato a buon fine [1].");
				if (getActivity() != null) {
					((Menu_Activity) getActivity()).showAToast("L'aggiornamento delle top-categorie non è andato a buon fine");
				}
			}
			if (new_top_images == null || new_top_images.size() == 0) {
				Log.d("ERRORE REFRESH", "L'aggiornamento delle top-categorie non è andato a buon fine [2].");
				if (getActivity() != null) {
					((Menu_Activity) getActivity()).showAToast("L'aggiornamento delle top-categorie non è andato a buon fine");
				}
			}
			if (new_mappa_top_categories == null || new_mappa_top_categories.size() == 0) {
				Log.d("ERRORE REFRESH", "L'aggiornamento delle top-categorie non è andato a buon fine [3].");
				if (getActivity() != null) {
					((Menu_Activity) getActivity()).showAToast("L'aggiornamento delle top-categorie non è andato a buon fine");
				}
			}
			// The refresh thread waits for this flag as one of its six.
			down_homeContent = true;
		}
    }
	
	/**
	 * Builds the new-companies pager and its auto-scroll. The Timer fires once after 4000 ms and
	 * posts Update to a Handler on the UI thread, and Update moves to the next page. Each page
	 * selection, including one made by Update, cancels the timer and schedules a new single run,
	 * which keeps the carousel moving every 4 s and restarts the delay after a manual swipe.
	 */
	public void setupViewPager() {

		try{

			 viewPager = null;
			
			 viewPager = (ViewPager) rootView.findViewById(R.id.pager);
	
			MyPagerAdapter adapter = new MyPagerAdapter(getChildFragmentManager());
	    	viewPager.setAdapter(adapter);
	    	
	    	// With no pages there is no auto-scroll and no listener.
	    	if(viewPager.getAdapter().getCount() == 0) { Log.d("setupViewPager", "ERRORE DOWNLOAD NUOVI CONVENZIONATI"); }
	    	else {
	    	
	        // Created on the UI thread, so the posted Update runs there and may touch the pager.
	        final Handler handler = new Handler();
	        final Runnable Update = new Runnable() {
	            public void run() {
	            
	            	// With 5 pages, page 4 steps to 5, which is >= 5, so it wraps to 0.
	            	current_newconvs_page++;
	            	if (current_newconvs_page >= NUM_NEW_CONVS_PAGES) current_newconvs_page = 0;
	            	
	            	if (viewPager != null) {
	            		viewPager.setCurrentItem(current_newconvs_page, true);
	            	}
	            }
	        };
	        
	        // schedule with only a delay runs once. The repeat comes from onPageSelected
	        // scheduling the next run.
	        swipeTimer = new Timer();
	        swipeTimer.schedule(new TimerTask() {

	            @Override
	            public void run() {
	                handler.post(Update);
	            }
	        }, 4000);
	        
	        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
	        	//0 = fermo
	        	//1 = in trascinamento
	        	//2 = in settling
				@Override
				public void onPageScrollStateChanged(int arg0) {
					// Pull-to-refresh is off only while the user drags (state 1).
					enableDisableSwipeRefresh(arg0 == 0 || arg0 == 2);
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					// Arrivati all'ultima pagina si torna alla prima dopo il ritardo
					if (arg0 >= NUM_NEW_CONVS_PAGES - 1) {
						// Each scroll report on the last page queues its own jump back to page 0
						// after 4000 ms, so one scroll can queue several jumps. The runnable does
						// nothing to the pager after onPause has set viewPager to null.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								if (viewPager != null && viewPager.getChildAt(0) != null) {
									viewPager.setCurrentItem(0, true);
								}
								current_newconvs_page = 0;
							}
						}, 4000);
					}
				}
				
				@Override
				public void onPageSelected(final int position) {
					// Riavvia il timer dello scorrimento automatico dalla pagina selezionata
					current_newconvs_page = position;
					// Dropping any queued Update and replacing the timer leaves only one pending
					// step at a time.
					handler.removeCallbacks(Update);
					swipeTimer.cancel();
					swipeTimer.purge();
					swipeTimer = new Timer();
					swipeTimer.schedule(new TimerTask() {

						@Override
						public void run() {
							handler.post(Update);
						}
					}, 4000);
				}

			});
	    	}
			
		}
		catch(Exception e){ e.printStackTrace(); }
	   
	}
	
	//  Metodo di conversione 

	public static float convertDpToPixel(float dp, Context context){
		// Dp are scaled by densityDpi / 160: 7 dp at 320 dpi gives 7 * 2 = 14 px, and at 160 dpi
		// gives 7 px.
		float px = dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
		return px;
	}
	
	/**
	 * Downloads an image and returns a copy with rounded corners, or null on any failure: an I/O
	 * error, an undecodable stream or lack of memory. The stream and the connection are closed in
	 * finally. It blocks, so callers run it off the UI thread.
	 */
	@SuppressWarnings("unused")
	public static Bitmap getBitmap(String path, Context context) {

	    Bitmap bitmap = null;
	    Bitmap temp_bitmap = null;
	    HttpURLConnection connection = null;
	    InputStream input = null;
	    try {
	    	
	    	URL url = new URL(path);

	    	connection = (HttpURLConnection) url.openConnection();
	    	connection.setDoInput(true);
	    	connection.connect();
	    	input = connection.getInputStream();
	    	// decodeStream returns null for data it cannot decode. The size read just below then
	    	// throws, and the inner catch returns null.
	    	temp_bitmap = BitmapFactory.decodeStream(input);
		    
	    	try{
			  
	    			// The corners are rounded by drawing a filled rounded rectangle on a
	    			// transparent bitmap of the same size, then drawing the image over it with
	    			// SRC_IN.
	    			bitmap = Bitmap.createBitmap(temp_bitmap.getWidth(), temp_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    			Canvas canvas = new Canvas(bitmap);
	    			Paint paint = new Paint();
	    			final Rect rect = new Rect(0, 0, temp_bitmap.getWidth(), temp_bitmap.getHeight());
	    			final RectF rectF = new RectF(rect);
	    			paint.setAntiAlias(true);
	    			canvas.drawARGB(0, 0, 0, 0);
	    			paint.setColor(0xff424242);
	    			switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
	    			case Configuration.SCREENLAYOUT_SIZE_SMALL:
	    				canvas.drawRoundRect(rectF, convertDpToPixel(7, context), convertDpToPixel(7, context), paint);
	    				break;
	    			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
	    				canvas.drawRoundRect(rectF, convertDpToPixel(7, context), convertDpToPixel(7, context), paint);
	    				break;
	    			  case Configuration.SCREENLAYOUT_SIZE_LARGE:
	    				  canvas.drawRoundRect(rectF, convertDpToPixel(16, context), convertDpToPixel(16, context), paint);
	    				  break;
	    			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
	    				  canvas.drawRoundRect(rectF, convertDpToPixel(16, context), convertDpToPixel(16, context), paint);
	    				  break;
	    			default:
	    				canvas.drawRoundRect(rectF, convertDpToPixel(7, context), convertDpToPixel(7, context), paint);
	    			}
	    			// SRC_IN keeps image pixels only where the rectangle is opaque, so the corners
	    			// outside it stay transparent. The radius is 16 dp on large and xlarge screens
	    			// and 7 dp on the others.
	    			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    			canvas.drawBitmap(temp_bitmap, rect, rect, paint);
	    			// The decoded original is recycled once copied, since only the rounded copy is
	    			// returned.
	    			temp_bitmap.recycle();
	    	
	    	} catch(Exception e){
	    		e.printStackTrace();
				Log.d("ERROR", "Exception 1") ;
	    		return null;
	    	} catch(OutOfMemoryError e){
	    		e.printStackTrace();
				Log.d("ERROR", "OutOfMemoryError 1");
	    		return null;
	    	}
	    		    		         		         		    
	    } catch (Exception e) {
	        e.printStackTrace();
			Log.d("ERROR", "Exception 2");
	        return null;
	    }catch(OutOfMemoryError e){
	    	e.printStackTrace();
			Log.d("ERROR", "OutOfMemoryError 2");
			return null;
	    } finally {
	    	// The stream and the connection are closed on both the success and the failure paths.
	    	if (input != null) {
	    		try { input.close(); } catch (Exception e) { }
	    	}
	    	if (connection != null) connection.disconnect();
	    }
	    return bitmap;
	}
	
	//--- end metodo di conversione
	
	public void setImage(final Bitmap bitmap, final String type){
		// Puts a downloaded bitmap into the ImageView named by type ("banner", "banner2" or
		// "speciale_feste") on the UI thread. A null bitmap, a missing activity or any other type
		// does nothing.
		if(bitmap!=null){
			if(getActivity()!=null)
			if(getActivity()!=null){
				getActivity().runOnUiThread(new Runnable() {
				    public void run() {
						// ... Update the UI
				    	if(type.equals("banner")){ banner_banner.setImageBitmap(bitmap); }
				    	else if(type.equals("banner2")){ banner2_banner.setImageBitmap(bitmap); }
				    	else if(type.equals("speciale_feste")){ banner_special.setImageBitmap(bitmap); }
					}
				});
			}
		}
	}
	
	public void close_LayResults(){
		lay_results.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Stores a string in the private "UserData" preferences. apply writes to disk in the
	 * background. getPref reads the same file, so both must use the same name.
	 */
	public static void putPref(String key, String _string, Context context)
	{
	    SharedPreferences settings = context.getSharedPreferences("UserData", 0);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString(key, _string);
	    editor.apply();
	}
	
	/**
	 * Returns null for a key that was never stored. Callers treat a null USER or PASS as a guest.
	 */
	public static String getPref(String key, Context context) {
	    SharedPreferences settings = context.getSharedPreferences("UserData", 0);
	    String silent = settings.getString(key,null);
	    return silent;
	}
	
	/**
	* Restituisce true se la provincia salvata differisce da quella dell'activity,
	* aggiornando in tal caso la selezione dell'activity
	*/
	boolean isChangedCity(){
		// readSavedCity also updates prov_selected and id_prov_selected from the preferences, so
		// the fields copied next hold the saved province. Example: activity "12", nothing saved,
		// so the activity gets "" and "Tutte le provincie" and the result is true. A null activity
		// id never counts as a change.
		if(((Menu_Activity)getActivity()).id_prov_selected!=null){
			if(!((Menu_Activity)getActivity()).id_prov_selected.equals(readSavedCity())){
				((Menu_Activity)getActivity()).id_prov_selected = id_prov_selected;
				((Menu_Activity)getActivity()).prov_selected = prov_selected;
				return true;
			}
		}return false;
	}
	
	/**
	 * Both the name and the id must be saved. If either is missing, the selection falls back to
	 * all provinces with an empty id.
	 */
	String readSavedCity(){
		if(((Menu_Activity)getActivity()).getPref("prov_name", getActivity().getApplicationContext()) !=null){
			if(((Menu_Activity)getActivity()).getPref("prov_id", getActivity().getApplicationContext()) !=null){
			    prov_selected = ((Menu_Activity)getActivity()).getPref("prov_name", getActivity().getApplicationContext());
			    id_prov_selected = ((Menu_Activity)getActivity()).getPref("prov_id", getActivity().getApplicationContext());
			}
			else{
				prov_selected = "Tutte le provincie";
				id_prov_selected = "";
			}
		}else{
			prov_selected = "Tutte le provincie";
			id_prov_selected = "";
		}
		return id_prov_selected;
	}
	
	/* *************** */
	/* DOWNLOAD DEL LOGIN */
	/* *************** */
	  
    public class DownLogin extends AsyncTask<Void, Void, Vector<String>>{

		/**
		 * Captured in onPreExecute on the UI thread, so doInBackground uses this reference instead
		 * of calling getActivity from the worker thread.
		 */
		Menu_Activity activity;

    	/**
    	 * Shows a non-cancellable progress dialog stored in aDialog. It is closed later by
    	 * DownUserProfile, which onPostExecute starts after both success and failure.
    	 */
    	@Override
		protected void onPreExecute(){
			activity = (Menu_Activity) getActivity();
    		getActivity().runOnUiThread(new Runnable() {
 			    public void run() {
 			    	aDialog = ProgressDialog.show(getActivity(), "", "Login in corso...", true);
    		    	aDialog.setIndeterminate(false);
    		    	aDialog.setCancelable(false);
    		    	aDialog.show();
 			    }
 			});
    	}

    	/**
    	 * Sends the URL-encoded USER and the PASS hash to login_new.php. A login succeeds only
    	 * when message is "ok" in any letter case and data.cardID is non-empty; then CARD, and the
    	 * first and last names when present, go into the activity. Every other outcome, an
    	 * exception included, sets USER and PASS to null and shows a failure toast.
    	 */
    	@Override
		protected Vector<String> doInBackground(Void... arg0) {
    		Vector<String> ret = new Vector<String>();
			URL url = null;
			HttpURLConnection urlConnection = null;
			BufferedInputStream in = null;
			StringBuilder sb = null;
			String line = null;
			BufferedReader reader = null;

			try {
				//Contatto il server con le credenziali per ottenere i dati
				url = new URL(Server.HOST + "/smartApp/json/login_new.php?username=" + URLEncoder.encode(activity.USER, "UTF-8") + "&hash=" + activity.PASS);

				// Only the protocol, host and path are logged, so the query holding the
				// credentials stays out of the log.
				Log.d("DownLogin Menu_Fragment", "url: " + url.getProtocol() + "://" + url.getHost() + url.getPath());
				urlConnection = (HttpURLConnection) url.openConnection();
				in = new BufferedInputStream(urlConnection.getInputStream());
				reader = new BufferedReader(new InputStreamReader(in));
				sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				JSONObject data = new JSONObject(sb.toString());
				// A missing, empty or "null" message all count as a failed login.
				if(data.isNull("message")) {
					activity.USER = null;
					activity.PASS = null;

					activity.runOnUiThread(new Runnable() {
						public void run() {
							Log.d("ERRORE LOGIN", "Il Login non è andato a buon fine");
							activity.showAToast("Il Login non è andato a buon fine");
						}
					});

				} else if (data.getString("message").equals("") || (data.getString("message").toLowerCase().equals("null"))){
					activity.USER = null;
					activity.PASS = null;

					activity.runOnUiThread(new Runnable() {
						public void run() {
							Log.d("ERRORE LOGIN", "Il Login non è andato a buon fine");
							activity.showAToast("Il Login non è andato a buon fine");
						}
					});

				} else if (data.getString("message").toLowerCase().equals("ok")) {

					//Se il login è andato a buon fine
					JSONObject myData = data.getJSONObject("data");

					// A missing cardID makes getString throw, which reaches the catch below with
					// the same result as an empty one.
					if(myData.getString("cardID") == null || myData.getString("cardID").equals("")){
						activity.USER = null;
						activity.PASS = null;

						activity.runOnUiThread(new Runnable() {
							public void run() {
								Log.d("ERRORE LOGIN", "Il Login non è andato a buon fine");
								activity.showAToast("Il Login non è andato a buon fine");
							}
						});
					}else{
						//salvo i dati di login
						activity.CARD = myData.getString("cardID");
						Log.i("LOGIN NOW", "cardID: " + activity.CARD);

						if (myData.getString("firstName") != null && !myData.getString("firstName").equals("")) {
							activity.NOME = myData.getString("firstName");
							Log.i("LOGIN NOW", "Nome: " + activity.NOME);
						}

						if (myData.getString("lastName") != null && !myData.getString("lastName").equals("")) {
							activity.COGNOME = myData.getString("lastName");
							Log.i("LOGIN NOW", "Cognome: " + activity.COGNOME);
						}
					}

				} else {
					activity.USER = null;
					activity.PASS = null;

					activity.runOnUiThread(new Runnable() {
						public void run() {
							Log.d("ERRORE LOGIN", "Il Login non è andato a buon fine");
							activity.showAToast("Il Login non è andato a buon fine");
						}
					});
				}

			} catch (Exception e) {
				Log.d("Qui", "Allarme!");
				e.printStackTrace();
				activity.USER = null;
				activity.PASS = null;

				activity.runOnUiThread(new Runnable() {
					public void run() {
						Log.d("ERRORE LOGIN", "Il Login non è andato a buon fine [1]");
						activity.showAToast("Il Login non è andato a buon fine");
					}
				});
			} finally {
				if (reader != null) {
					try { reader.close(); } catch (Exception e) { }
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return ret;
		}

		@Override
	    protected void onProgressUpdate(Void... progress){
	    }

		/**
		 * Writes the login outcome to preferences in every case. After a failure USER and PASS are
		 * null here and those nulls are what gets stored, so setGraphic then treats the user as a
		 * guest. On success it shows a toast, calls setToken and onResume, then starts
		 * DownUserProfile.
		 */
		@Override
	    protected void onPostExecute(final Vector<String> result){
			if (getActivity() == null)
				return;
    		((Menu_Activity) getActivity()).adapter = new NavDrawerListAdapter(getActivity().getApplicationContext(), getActivity(),
					((Menu_Activity) getActivity()).navDrawerItems, ((Menu_Activity) getActivity()).NOME, ((Menu_Activity) getActivity()).COGNOME, ((Menu_Activity) getActivity()).USER);
			((Menu_Activity) getActivity()).mDrawerList.setAdapter(((Menu_Activity) getActivity()).adapter);

			// These keys are the ones setGraphic and DownHomeContent read back through getPref.
			putPref("username", ((Menu_Activity) getActivity()).USER, getActivity().getApplicationContext());
			putPref("password", ((Menu_Activity) getActivity()).PASS, getActivity().getApplicationContext());
			putPref("name", ((Menu_Activity) getActivity()).NOME, getActivity().getApplicationContext());
			putPref("surname", ((Menu_Activity) getActivity()).COGNOME, getActivity().getApplicationContext());
			putPref("card", ((Menu_Activity) getActivity()).CARD, getActivity().getApplicationContext());

			// onResume runs only after the credentials are stored, so its setGraphic reads the new
			// login from preferences and hides the prompt.
			if (((Menu_Activity) getActivity()).USER != null) {
				if (((Menu_Activity) getActivity()).PASS != null) {
					((Menu_Activity) getActivity()).showAToast("Login effettuato con successo");
					((Menu_Activity) getActivity()).setToken();
					onResume();
				}
			}
			try {
				//prova il metodo per il download del profilo (dopo onResume, il cui freeSpaceNew azzererebbe i suoi new_*)
				DownUserProfile downUserProfile = new DownUserProfile();
				downUserProfile.execute();
			}catch (Throwable t) {
				Log.d("ERROR", "" + t);
			}
	    }
	}

	/**
	 * Stops the carousel. The timer is cancelled, viewPager is set to null so queued runnables
	 * skip the pager, and the page index goes back to 0. The spinner is stopped as well.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(swipeTimer!=null)
			swipeTimer.cancel();
		viewPager = null;
		current_newconvs_page = 0;
		if(swipeContainer!=null)
			swipeContainer.setRefreshing(false);
		// The activity's locationManager is dropped. The near action calls get_location before it
		// checks the manager again.
		if(((Menu_Activity) getActivity()).locationManager != null)
			((Menu_Activity) getActivity()).locationManager = null;
    }
    
    /**
     * Sets a ListView's height to the sum of its rows' heights, its dividers and margin, so the
     * whole list shows inside a scrolling parent. Example: 3 rows of 40 px, 2 px dividers and
     * margin 30 give 120 + 4 + 30 = 154 px. Returns false and changes nothing when the list has no
     * adapter.
     */
    public static boolean setListViewHeightBasedOnItems(int margin, ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            // Each row is built by the adapter and measured with measure(0, 0), that is with no
            // size limit, so it reports its natural height.
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Dividers sit only between rows, hence numberOfItems - 1 of them.
            params.height = totalItemsHeight + totalDividersHeight + margin;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }
    
    /**
     * Lowercases the text, then uppercases the first letter of each word. "via dell'ORTO-nuovo"
     * becomes "Via Dell'Orto-Nuovo", and "ab12" becomes "Ab12".
     */
    public static String capitalizeString(String str) {
        char[] ca = str.toLowerCase().toCharArray();
        boolean toUp = false;
        for (int i = 0; i < ca.length; i++) {
            // A letter is uppercased only when it is the first letter since the start or since a
            // space, '.', apostrophe, '/', '\\' or '-'. Digits and other characters leave the
            // state as it is, so "3a" gives "3A".
            if(toUp == false && Character.isLetter (ca[ i ])){
                ca [ i ] = Character.toUpperCase(ca[i]);
                toUp = true;
            } else if (Character.isWhitespace(ca[i]) || ca[i]=='.' || ca[i]=='\'' || ca[i]=='/' || ca[i]=='\\' || ca[i]=='-')
                toUp = false;
        }
        return String.valueOf(ca);
    }

	// Effettua il Download del Profilo Utente.
	public class DownUserProfile extends AsyncTask<Void, Void, Vector<String>> {
		@Override
		protected void onPreExecute() {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}


		/*
		 * Scarica il profilo utente e ne salva i dati nei campi new_*.
		 */
		@Override
		protected Vector<String> doInBackground(Void... values) {
			// Missing values get "Errore Download" or "" instead of staying unset. An exception
			// keeps whatever freeSpaceNew or the earlier lines set, and onPostExecute then decides
			// what to publish.
			Vector<String> response = new Vector<>();
			URL url = null;
			try {
				// String.valueOf turns a null USER or PASS into the text "null", so a guest still
				// sends a request with those values.
				String encodedUser = URLEncoder.encode(String.valueOf(((Menu_Activity) getActivity()).USER), "UTF-8");
				String encodedPass = URLEncoder.encode(String.valueOf(((Menu_Activity) getActivity()).PASS), "UTF-8");
				url = new URL(Server.HOST + "/smartApp/json/get_user_details_new.php?username=" + encodedUser + "&hash="+ encodedPass);
				// The log leaves out the hash.
				Log.d("Profile url", Server.HOST + "/smartApp/json/get_user_details_new.php?username=" + encodedUser);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
				BufferedReader bin = new BufferedReader(new InputStreamReader(in));
				String inputLine;
				StringBuilder jsonResponse = new StringBuilder();
				// Fintanto che ci sono dati nell'InputStream, continua a leggerli.
				while ((inputLine = bin.readLine()) != null) {
					jsonResponse.append(inputLine);
				}
				JSONObject obj =  new JSONObject(jsonResponse.toString());
				if (!obj.isNull("firstName") && obj.getString("firstName") != null && !obj.getString("firstName").equals("")) {
					new_Nome = capitalizeString(obj.getString("firstName"));
				} else {
					new_Nome = "Errore Download";
				}
				if (!obj.isNull("lastName") && obj.getString("lastName") != null && !obj.getString("lastName").equals("")) {
					new_Cognome = capitalizeString(obj.getString("lastName"));
				} else {
					new_Cognome = "Errore Download";
				}
				if (!obj.isNull("url_rinnovo") && obj.getString("url_rinnovo") != null && !obj.getString("url_rinnovo").equals("")) {
					new_url_rinnovo = obj.getString("url_rinnovo");
				} else {
					new_url_rinnovo = Server.HOST + "/possessori/acquista.html";
				}
				if (!obj.isNull("birthDate") && obj.getString("birthDate") != null && !obj.getString("birthDate").equals("") && !obj.getString("birthDate").toLowerCase().equals("null")) {
					// birthDate is in seconds and is multiplied by 1000 for Date. 86400 gives
					// 86400000 ms, one day after the epoch, shown as dd/MM/yyyy. A format failure
					// leaves "N.D.".
					long millisecond = Long.parseLong(obj.getString("birthDate"))*1000;
					String dateString = "N.D.";
					try {
						dateString = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN).format(new Date(millisecond));
					} catch (Exception e) {
					}
					new_Nascita = dateString;
				} else {
					new_Nascita = "Errore Download";
				}
				if (!obj.isNull("email") && obj.getString("email") != null && !obj.getString("email").equals("") && !obj.getString("email").toLowerCase().equals("null")) {
					new_Email = obj.getString("email");
				} else {
					new_Email = "Errore Download";
				}
				if (!obj.isNull("cardID") && obj.getString("cardID") != null && !obj.getString("cardID").equals("") && !obj.getString("cardID").toLowerCase().equals("null")) {
					// The card number goes through capitalizeString, which lowercases it and
					// uppercases the first letter: "ab12cd" gives "Ab12cd".
					new_Num_Carta = capitalizeString(obj.getString("cardID"));
				} else {
					new_Num_Carta = "Errore Download";
				}
				if (!obj.isNull("codicePunti") && obj.getString("codicePunti") != null && !obj.getString("codicePunti").equals("") && !obj.getString("codicePunti").toLowerCase().equals("null")) {
					new_Cod_Punti = obj.getString("codicePunti");
				} else {
					new_Cod_Punti = "Errore Download";
				}
				// With points, each entry that has an id_conv becomes a Point, and missing parts
				// get the text "null". Without points, the no-points title and description are set
				// instead and the list keeps its earlier content.
				if (!obj.isNull("Punti") && obj.getJSONArray("Punti") != null && obj.getJSONArray("Punti").length() > 0) {
					// Se l'Utente ha Punti.
					new_points_list = new ArrayList<>();
					JSONArray temp_arr = obj.getJSONArray("Punti");
					for (int i = 0; i < temp_arr.length(); i++) {
						if (temp_arr.getJSONObject(i) != null) {
							if (!temp_arr.getJSONObject(i).isNull("id_conv")) {
								JSONObject temp_obj = temp_arr.getJSONObject(i);
								Point temp_point = new Point();
								if (!temp_obj.isNull("id_conv")) {
									temp_point.setId_conv(temp_obj.getString("id_conv"));
								} else {
									temp_point.setId_conv("null");
								}
								if (!temp_obj.isNull("desc")) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										temp_point.setDesc(Html.fromHtml(temp_obj.getString("desc"), Html.FROM_HTML_MODE_LEGACY).toString());
									} else {
										temp_point.setDesc(Html.fromHtml(temp_obj.getString("desc")).toString());
									}
								} else {
									temp_point.setDesc("null");
								}
								if (!temp_obj.isNull("qta")) {
									temp_point.setQta(temp_obj.getString("qta"));
								} else {
									temp_point.setQta("null");
								}
								if (!temp_obj.isNull("prezzo")) {
									// Prices use a decimal comma and a euro sign: "12.50" gives
									// "12,50€".
									temp_point.setPrezzo(temp_obj.getString("prezzo").replace(".", ",") + "€");
								} else {
									temp_point.setPrezzo("null");
								}
								if (!temp_obj.isNull("data")) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										temp_point.setData(Html.fromHtml(temp_obj.getString("data"), Html.FROM_HTML_MODE_LEGACY).toString());
									} else {
										temp_point.setData(Html.fromHtml(temp_obj.getString("data")).toString());
									}
								} else {
									temp_point.setData("null");
								}
								new_points_list.add(temp_point);
							}
						}
					}
				} else {
					// Se l'Utente NON ha Punti.
					if (!obj.isNull("no_points_title") && obj.getString("no_points_title") != null && !obj.getString("no_points_title").equals("") && !obj.getString("no_points_title").toLowerCase().equals("null")) {
						// The no-points title is decoded from HTML, with an Italian default when
						// it is missing or "null".
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							new_no_points_title = Html.fromHtml(obj.getString("no_points_title"), Html.FROM_HTML_MODE_LEGACY).toString();
						} else {
							new_no_points_title = Html.fromHtml(obj.getString("no_points_title")).toString();
						}
					} else {
						new_no_points_title = "Non hai ancora ottenuto punti";
					}
					if (!obj.isNull("no_points_desc") && obj.getString("no_points_desc") != null && !obj.getString("no_points_desc").equals("") && !obj.getString("no_points_desc").toLowerCase().equals("null")) {
						// Both the escaped "\\n" text and real newlines become <br>, so the
						// description can be shown as HTML later.
						new_no_points_desc = obj.getString("no_points_desc").replace("\\n", "<br>").replace("\n", "<br>");
					} else {
						new_no_points_desc = "";
					}
				}
				// Barcode, limits and card state fall back to "", not to "Errore Download".
				if (!obj.isNull("bc_string") && obj.getString("bc_string") != null && !obj.getString("bc_string").equals("") && !obj.getString("bc_string").toLowerCase().equals("null")) {
					new_Barcode = obj.getString("bc_string");
				} else {
					new_Barcode = "";
				}
				if (!obj.isNull("limitSx") && obj.getString("limitSx") != null && !obj.getString("limitSx").equals("") && !obj.getString("limitSx").toLowerCase().equals("null")) {
					new_limitSx = obj.getString("limitSx");
				} else {
					new_limitSx = "";
				}
				if (!obj.isNull("limitDx") && obj.getString("limitDx") != null && !obj.getString("limitDx").equals("") && !obj.getString("limitDx").toLowerCase().equals("null")) {
					new_limitDx = obj.getString("limitDx");
				} else {
					new_limitDx = "";
				}
				if (!obj.isNull("stato_carta") && obj.getString("stato_carta") != null && !obj.getString("stato_carta").equals("") && !obj.getString("stato_carta").toLowerCase().equals("null")) {
					new_stato_carta = obj.getString("stato_carta");
				} else {
					new_stato_carta = "";
				}
				if (!obj.isNull("stringa_scadenza") && obj.getString("stringa_scadenza") != null && !obj.getString("stringa_scadenza").equals("") && !obj.getString("stringa_scadenza").toLowerCase().equals("null")) {
					String temp_scadenza = "";
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						temp_scadenza = Html.fromHtml(obj.getString("stringa_scadenza"), Html.FROM_HTML_MODE_LEGACY).toString();
					} else {
						temp_scadenza = Html.fromHtml(obj.getString("stringa_scadenza")).toString();
					}
					new_Scadenza_Carta = temp_scadenza;
				} else {
					new_Scadenza_Carta = "Errore Download";
				}
				if (!obj.isNull("saldoPunti") && obj.getString("saldoPunti") != null && !obj.getString("saldoPunti").equals("") && !obj.getString("saldoPunti").toLowerCase().equals("null")) {
					new_points_total = obj.getString("saldoPunti");
				} else {
					new_points_total = "Errore Download";
				}
			} catch(Exception e) {
				// Only a log line: no toast is shown for a failed profile download.
				Log.d("Qui", "Allarme!");
				e.printStackTrace();
				if (getActivity() != null) {
					Log.d("ERRORE DOWNLOAD", "Il Download dei dati non è andato a buon fine [1]");
				}
			}
			return response;
		}


		@Override
		protected void onProgressUpdate(Void... progress) {}


		/*
		 * Chiamata quando il metodo doInBackground(...) ha terminato la sua esecuzione.
		 */
		@Override
		protected void onPostExecute(Vector<String> result) {
			// Closes the login progress and login dialogs, then publishes the profile itself, so a
			// login does not need the refresh thread. It raises down_profile last.
			if (aDialog != null) {
				aDialog.dismiss();
			}
			if (getActivity() != null && ((Menu_Activity) getActivity()).loginDialog != null) {
				((Menu_Activity) getActivity()).loginDialog.dismiss();
			}
			// Points are copied when the list, the limits and a non-empty total are all set.
			if (getActivity() != null && new_points_list != null && new_points_total != null && new_points_total.length() > 0 && new_limitSx != null && new_limitDx != null) {
				if (((Menu_Activity) getActivity()).points_list == null) {
					((Menu_Activity) getActivity()).points_list = new ArrayList<>();
				}
				((Menu_Activity) getActivity()).points_list = new_points_list;
				((Menu_Activity) getActivity()).points_total = new_points_total;
				((Menu_Activity) getActivity()).no_points_title = new_no_points_title;
				((Menu_Activity) getActivity()).no_points_desc = new_no_points_desc;
				((Menu_Activity) getActivity()).limitSx = new_limitSx;
				((Menu_Activity) getActivity()).limitDx = new_limitDx;
			}
			// The other profile fields are copied when all are non-null and the total is
			// non-empty, the same rule the refresh thread uses.
			if (getActivity() != null && new_Nome != null && new_Cognome != null && new_Nascita != null && new_Email != null && new_Num_Carta != null && new_Scadenza_Carta != null && new_Cod_Punti != null && new_Barcode != null && new_stato_carta != null && new_url_rinnovo != null && new_points_total != null && new_points_total.length() > 0) {
				((Menu_Activity) getActivity()).Nome = new_Nome;
				((Menu_Activity) getActivity()).Cognome = new_Cognome;
				((Menu_Activity) getActivity()).Nascita = new_Nascita;
				((Menu_Activity) getActivity()).Email = new_Email;
				((Menu_Activity) getActivity()).Num_Carta = new_Num_Carta;
				((Menu_Activity) getActivity()).Scadenza_Carta = new_Scadenza_Carta;
				((Menu_Activity) getActivity()).Cod_Punti = new_Cod_Punti;
				((Menu_Activity) getActivity()).Barcode = new_Barcode;
				((Menu_Activity) getActivity()).stato_carta = new_stato_carta;
				((Menu_Activity) getActivity()).url_rinnovo = new_url_rinnovo;
			}
			down_profile = true;
		}
	}


    /**
     * Downloads the awards list. Nothing is read unless the top-level attivo is "1". The
     * description goes straight to the activity, awards without an id are skipped, other missing
     * fields get placeholder texts (the image gets ""), and the list is staged in new_awards_list.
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

            // Reset first, so a failed or inactive download leaves an empty list that the refresh
            // thread will not copy.
            new_awards_list = new ArrayList<>();

            try {

                URL url;
                url = new URL(Server.HOST + "/smartApp/json/get_awards.php");

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                JSONObject resultAll = new JSONObject(result.toString());

                // An inactive list returns early. onPostExecute still raises the flag, so the
                // refresh does not wait on it.
                if (resultAll.isNull("attivo") ||
                        !resultAll.getString("attivo").equals("1")) return downs;

                //set descrizione premi smartApp
                if (!resultAll.isNull("desc")
                        && !resultAll.getString("desc").equals("")
                        && !resultAll.getString("desc").equals("null"))
                    ((Menu_Activity) getActivity()).desc_awards = resultAll.getString("desc");

                if (!resultAll.isNull("lista")
                        && resultAll.getJSONArray("lista").length() > 0) {

                    JSONArray result_awards = resultAll.getJSONArray("lista");

                    for (int i = 0; i < result_awards.length(); i++) {

                        JSONObject isingola_award = result_awards.getJSONObject(i);
                        Award award = new Award();

                        // Awards with a missing, empty or "null" id are skipped and the rest are
                        // kept.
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
                Log.d("Qui", "Allarme!");
                e.printStackTrace();
                // The runnable only logs; no toast is shown for awards.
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

            if (null != aDialog) aDialog.dismiss();
            // down_awardsPoints is raised whatever the outcome.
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

        /**
         * Parses get_new_companies.php, a JSON array of companies, into Object_Convenzionato
         * entries and skips those without an id. Each entry is added to new_convs_new before its
         * fields are filled, so an exception part way through leaves that entry partly filled and
         * ends the loop.
         */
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

                JSONArray resultAll = new JSONArray(result.toString());

                for (int k = 0; k < resultAll.length(); k++) {

                    JSONObject isingola_conv = resultAll.getJSONObject(k);

                    // A missing, empty or "null" id (in any letter case) skips the company.
                    if (isingola_conv.isNull("id")
                            || (isingola_conv.getString("id") == null)
                            || isingola_conv.getString("id").equals("")
                            || isingola_conv.getString("id").toLowerCase().equals("null"))
                        continue;

                    Object_Convenzionato conv = new Object_Convenzionato();
                    // The company is added here, ahead of its fields.
                    new_convs_new.add(conv);

                    conv.setId(isingola_conv.getString("id"));

                    //nome
                    if ((!isingola_conv.isNull("name")) && (isingola_conv.getString("name") != null) && (!isingola_conv.getString("name").equals("")))
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Names are decoded from HTML and capitalized, then " E " goes back to
                            // " e ": "PIZZA E BIRRA" gives "Pizza e Birra".
                            String nome = capitalizeString(Html.fromHtml(isingola_conv.getString("name"), Html.FROM_HTML_MODE_LEGACY).toString());
                            nome = nome.replace(" E ", " e ");
                            conv.setNome(nome);
                        } else {
                            String nome = capitalizeString(Html.fromHtml(isingola_conv.getString("name")).toString());
                            nome = nome.replace(" E ", " e ");
                            conv.setNome(nome);
                        }
                    else
                        conv.setNome("");

                    //rating
                    if ((!isingola_conv.isNull("rating")) && (isingola_conv.getString("rating") != null) && (!isingola_conv.getString("rating").equals("")))
                        conv.setRating(Float.parseFloat(isingola_conv.getString("rating")));
                    else
                        conv.setRating(0f);

                    //tipo ristorazione
                    if ((!isingola_conv.isNull("ristorazione")) && (isingola_conv.getString("ristorazione") != null) && (!isingola_conv.getString("ristorazione").equals("")))
                        conv.setTipo(Integer.parseInt(isingola_conv.getString("ristorazione")));
                    else
                        conv.setTipo(-1);

                    //logo
                    if ((!isingola_conv.isNull("logoSrc")) && (isingola_conv.getString("logoSrc") != null) && (!isingola_conv.getString("logoSrc").equals("")))
                    {
                        String nome_logo = isingola_conv.getString("logoSrc");

                        // Spaces in file names are turned into %20 because the names are later put
                        // into URLs as they are: "logo 1.png" gives "logo%201.png".
                        if (nome_logo.contains(" "))
                            nome_logo = nome_logo.replace(" ", "%20");

                        conv.setLogo(nome_logo);
                    }
                    else
                        conv.setLogo("");

                    //immagine big
                    if ((!isingola_conv.isNull("imgBig")) && (isingola_conv.getString("imgBig") != null) && (!isingola_conv.getString("imgBig").equals("")))
                    {
                        String nome_img = isingola_conv.getString("imgBig");

                        if (nome_img.contains(" "))
                            nome_img = nome_img.replace(" ", "%20");

                        conv.setImgBig(nome_img);
                    }
                    else
                        conv.setImgBig("");

                    //location
                    if ((!isingola_conv.isNull("location")) && (isingola_conv.getString("location") != null) && (!isingola_conv.getString("location").equals("")))
                    {
                        String isingola_locations_string = isingola_conv.getString("location");

                        // location holds a JSON array as text. Every element is written into the
                        // same Location object, so the values of the last element are the ones the
                        // company keeps.
                        JSONArray isingola_location = new JSONArray(isingola_locations_string);

                        Object_Convenzionato.Location location = conv.new Location();

                        String indirizzo, citta, provincia, cap;
                        double lat, lon;

                        // Text parts are decoded from HTML and capitalized, and missing ones
                        // become "".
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


                            if (indirizzo.toLowerCase().equals("null")) indirizzo = "";
                            if (citta.toLowerCase().equals("null")) citta = "";
                            if (provincia.toLowerCase().equals("null")) provincia = "";
                            if (cap.toLowerCase().equals("null")) cap = "";
                            // Coordinates: a missing value or "null" gives 0.0, while an empty
                            // string keeps the -1.0 set above.
                            if (isingola_loc.isNull("latitude") || isingola_loc.getString("latitude").toLowerCase().equals("null"))lat = 0.0;
                            if (isingola_loc.isNull("longitude") || isingola_loc.getString("longitude").toLowerCase().equals("null"))lon = 0.0;

                            //aggiungere location
                            location.setIndirizzo(indirizzo);
                            location.setCitta(citta);
                            location.setProvincia(provincia);
                            location.setZipcode(cap);
                            location.setLat(lat);
                            location.setLon(lon);

                            conv.setLocation(location);
                        }
                    }
                    else {
                        // Without a location the company still gets an empty Location at 0.0, 0.0,
                        // so onResume finds a non-null location.
                        Object_Convenzionato.Location location = conv.new Location();
                        location.setIndirizzo("");
                        location.setCitta("");
                        location.setProvincia("");
                        location.setZipcode("");
                        location.setLat(0.0);
                        location.setLon(0.0);

                        conv.setLocation(location);

                    }


                    //contatti
                    if ((!isingola_conv.isNull("contact")) && (isingola_conv.getString("contact") != null) && (!isingola_conv.getString("contact").equals(""))) {

                        //telefono
                        JSONArray jContactsFisso = isingola_conv.getJSONObject("contact").getJSONArray("phone");
                        // contact must be an object holding the arrays phone, mobile, email and
                        // web. getJSONArray throws when any of them is missing, which ends the
                        // whole parse through the outer catch.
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

                        Object_Convenzionato.Contatti contacts = conv.new Contatti();

                        //aggiungere i contatti
                        contacts.setTelefono(contactsFisso);
                        contacts.setCellulare(contactsCell);
                        contacts.setEmail(contactsMail);
                        contacts.setSito(contactsSito);

                        conv.setContatti(contacts);
                    }
                    else {
                        Object_Convenzionato.Contatti contacts = conv.new Contatti();

                        // Without contacts every list is an empty array, never null.
                        String[] contactsFisso = new String[0];

                        String[] contactsCell = new String[0];

                        String[] contactsMail = new String[0];

                        String[] contactsSito = new String[0];

                        //aggiungere i contatti
                        contacts.setTelefono(contactsFisso);
                        contacts.setCellulare(contactsCell);
                        contacts.setEmail(contactsMail);
                        contacts.setSito(contactsSito);

                        conv.setContatti(contacts);
                    }

                }
            } catch (Exception e) {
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

            // A toast also shows when the download worked but the list was empty. down_newConvs is
            // raised either way.
            if (new_convs_new == null || new_convs_new.size() == 0) {
                Log.d("ERRORE REFRESH", "L'aggiornamento dei nuovi convenzionati non è andato a buon fine [4].");
                if (getActivity() != null)
                    ((Menu_Activity)getActivity()).showAToast("L'aggiornamento dei nuovi convenzionati non è andato a buon fine");
            }

            down_newConvs = true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
	
	// Classe per il download delle categorie via Json, in AsyncTask in background.
	public class DownCat extends AsyncTask<Void, Void, Vector<String>>
	{
		@Override
		protected void onPreExecute() {
			if (getActivity() != null) 
			{	
				getActivity().runOnUiThread(new Runnable() 
				{
					public void run() 
					{	
					}
				});
			}
		}
		    
		/**
		 * Parses get_categories.php. Each category with an id adds the id, its capitalized name or
		 * "", and one subcategory list, which keeps the three lists aligned by index. Categories
		 * without an id add nothing.
		 */
		@Override
		protected Vector<String> doInBackground(Void... v)
		{
			HttpURLConnection con = null ;
			BufferedInputStream is = null;
			
			// Vettore restituito dal task (resta vuoto)
			Vector<String> vecnomicategory = new Vector<String>();
			
			// Comodi ai fini del download corretto
			new_top_id_categorie = new ArrayList<String>();
			new_top_nomi_categorie = new ArrayList<String>();
			new_sub_cat_rows = new ArrayList<List<List<String>>>();
			
			try 
			{
				URL u = new URL(Server.HOST + "/smartApp/json/get_categories.php");
				con = (HttpURLConnection) u.openConnection();
				is = new BufferedInputStream(con.getInputStream());
			    
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) 
				{
			    	sb.append(line);
			    }  
			    
			    // Inserisco tutto questo trattato insieme nello stringbuilder
			    String tmp = sb.toString();
			    
			    JSONArray jArray = new JSONArray(tmp);
    			
    			// Mi faccio dare una lista delle categorie e una delle ID delle categorie e creo subito i due vettori di ids e di nomi delle categorie
    			for (int i=0; i < jArray.length(); i++) 
    			{
    				JSONObject jObject = jArray.getJSONObject(i);
    			
    				// The id decides whether the category is kept; the name and subcategories are
    				// then always added for it.
    				if(!jObject.isNull("id") && jObject.getString("id") != null && !jObject.getString("id").equals(""))
    				{
    					new_top_id_categorie.add(jObject.getString("id"));
    				}
    				else
    					continue;
    				if(!jObject.isNull("nome") && jObject.getString("nome") != null && !jObject.getString("nome").equals(""))
    				{
	    				String tmpname = capitalizeString(jObject.getString("nome"));
	    				new_top_nomi_categorie.add(tmpname);
    				}
    				else
    					new_top_nomi_categorie.add("");
        			
        			// Subcategories arrive as a JSON array in text form. The category's row list
        			// is added before parsing, so it keeps its index even when the parse fails.
        			if(!jObject.isNull("subcategories") && jObject.getString("subcategories") != null && !jObject.getString("subcategories").equals(""))
        			{
	        			JSONArray jArray2 = null;
	        			String subc = jObject.getString("subcategories");
	        			
	        			// Per ogni raggruppamento di sotto categorie mi salvo i suoi elementi	        			
	        			List<List <String>> temp = new ArrayList<List <String>>();
	        			
	        			// ...e metto subito il vettore temp nel vettore globale di vettori
	        			new_sub_cat_rows.add(temp);
	        			
	        			// A subcategory parse error shows a toast and moves on to the next
	        			// category. It returns early only when the activity is gone.
	        			try {
	        				
        					jArray2 = new JSONArray(subc);
	            			
	            			for (int g=0; g < jArray2.length(); g++)
	            			{
	        					JSONObject jObject2 = jArray2.getJSONObject(g);
	        					
	        					// Each subcategory row holds id, capitalized name and company
	        					// count, in that order. Rows with an empty name are skipped.
	        					if(jObject2.getString("nome") != null && !jObject2.getString("nome").equals(""))
	        					{
	        						String probablename = capitalizeString(jObject2.getString("nome"));
	        						String numconvs = jObject2.getString("n_conv");
	        						
	        						List<String> q = new ArrayList<String>();
	        						q.add(jObject2.getString("id"));
	        						q.add(probablename);
	        						q.add(numconvs);
	        						temp.add(q);
	        						
	        					}
	            			}
	        			} catch (Exception e) {
	        				Log.d("Qui", "Allarme!");
	        				e.printStackTrace();
	        				
	        				// Senza activity il download si interrompe, altrimenti si segnala l'errore e si prosegue
	        				if (getActivity() == null)
	        					return vecnomicategory;
	        				
							getActivity().runOnUiThread(new Runnable() 
							{
								public void run() 
								{	
									Log.d("ERRORE REFRESH", "L'aggiornamento delle Sotto Categorie non \u00e8 andato a buon fine [0_0].");
									// Toast di aggiornamento non riuscito
									if(getActivity() != null)
										((Menu_Activity)getActivity()).showAToast("L'aggiornamento delle Sotto Categorie non \u00e8 andato a buon fine");
								}
							});	
						}
        			}
        			else
        				new_sub_cat_rows.add(new ArrayList<List<String>>());
    			}   			
			} 
			catch (Exception e) 
			{
				Log.d("Qui", "Allarme!");
				e.printStackTrace();
			
				if (getActivity() != null) 
				{	
					getActivity().runOnUiThread(new Runnable() 
					{
						public void run() 
						{	
							Log.d("ERRORE REFRESH", "L'aggiornamento delle Categorie non \u00e8 andato a buon fine [0_1].");
							// Toast di aggiornamento non riuscito
							if(getActivity() != null)
								((Menu_Activity)getActivity()).showAToast("L'aggiornamento delle Categorie non \u00e8 andato a buon fine");
						}
					});	
				}
			}
			
			return vecnomicategory;
		}
		
		protected void onProgressUpdate(Void... v) {
		}
			
		/**
		 * Shows at most one toast, for the first empty list in the order ids, names, subcategory
		 * rows. down_categs is raised either way.
		 */
		protected void onPostExecute(Vector <String>  v)
		{	
			if(new_top_id_categorie == null || new_top_id_categorie.size() == 0)
			{
				Log.d("ERRORE REFRESH", "L'aggiornamento delle Categorie non \u00e8 andato a buon fine [1].");
				// Toast di aggiornamento non riuscito
				if(getActivity() != null)
					((Menu_Activity)getActivity()).showAToast("L'aggiornamento delle Categorie non \u00e8 andato a buon fine");
			}
			else if(new_top_nomi_categorie == null || new_top_nomi_categorie.size() == 0)
			{
				Log.d("ERRORE REFRESH", "L'aggiornamento delle Categorie non \u00e8 andato a buon fine [2].");
				// Toast di aggiornamento non riuscito
				if(getActivity() != null)
					((Menu_Activity)getActivity()).showAToast("L'aggiornamentodelle Categorie non \u00e8 andato a buon fine");
			}
			else if(new_sub_cat_rows == null || new_sub_cat_rows.size() == 0)
			{
				Log.d("ERRORE REFRESH", "L'aggiornamento delle Sotto Categorie non \u00e8 andato a buon fine [1].");
				// Toast di aggiornamento non riuscito
				if(getActivity() != null)
					((Menu_Activity)getActivity()).showAToast("L'aggiornamento delle Sotto Categorie non \u00e8 andato a buon fine");
			}
			
			down_categs = true;
		}
	}
	
	// Classe per il download delle provincie via Json, in AsyncTask in background.
	private class DownCit extends AsyncTask<Void, Void, Vector<String>>
	{	
		@Override
		protected void onPreExecute() {
			if (getActivity() != null) 
			{	
				getActivity().runOnUiThread(new Runnable() 
				{
					public void run() 
					{	
					}
				});
			}
		}
		    
		/**
		 * Parses get_locations.php into province ids, names and city rows. Each province with an
		 * id adds its id and a city row list at the same index, and provinces without an id add
		 * nothing.
		 */
		@Override
		protected Vector<String> doInBackground(Void... v)
		{
			HttpURLConnection con2 = null ;
			BufferedInputStream is2 = null;
			
			// Vettore restituito dal task (resta vuoto)
			Vector<String> vecprovincie = new Vector<String>();
			
			// Comodi ai fini del download corretto
			new_id_provincie = new ArrayList<String>();
			new_nomi_provincie = new ArrayList<String>();
			new_sub_city_rows = new ArrayList<List<List<String>>>();
			
			try 
			{
				URL u = new URL(Server.HOST + "/smartApp/json/get_locations.php");
				con2 = (HttpURLConnection) u.openConnection();
				is2 = new BufferedInputStream(con2.getInputStream());
				
				// Avvoltolare il contenuto della pagina
				BufferedReader reader = new BufferedReader(new InputStreamReader(is2));
				StringBuilder sb = new StringBuilder();
				
				// Prelevo tutto direttamente in formato String dallo streambuilder
				String line = null;
				String tmp = "";
				while ((line = reader.readLine()) != null) 
				{
			    	sb.append(line);
			    }
				
			    // Inserisco tutto questo frammentato in uno stringbuilder
			    tmp = sb.toString();
			    
			    JSONArray jArray = new JSONArray(tmp);
    			
    			// Mi faccio dare una lista delle province e una delle ID delle città
    			for (int i=0; i < jArray.length(); i++) 
    			{
    				JSONObject jObject = jArray.getJSONObject(i);
    				
    				// True se ha un id e se questo non è vuoto e nullo!
    				if(!jObject.isNull("id") && jObject.getString("id") != null && !jObject.getString("id").equals(""))
    				{
    					// The city row list is added right after the id, so the two lists stay
    					// aligned even when the city parse fails.
    					new_id_provincie.add(jObject.getString("id"));
	    				List<List<String>> temp = new ArrayList<List<String>>();
	    				
	        			// ...e metto subito il vettore temp nel vettore globale di vettori
	        			new_sub_city_rows.add(temp);
	        			
	        			// True se ha un nome e se questo non è vuoto e nullo!
	        			if(!jObject.isNull("nome") && jObject.getString("nome") != null && !jObject.getString("nome").equals(""))
        				{
    	    				// A province without a name adds its id and row but no name, so names
    	    				// line up with ids only while every province has a name.
    	    				String tmpname = capitalizeString(jObject.getString("nome"));
    	    				new_nomi_provincie.add(tmpname);
        				}
        				
    	    			// True se ha delle città pertinenti alla provincia selezionata. Se True, le citta saranno salvate in un Json Array
    	    			if(!jObject.isNull("citta") && jObject.getString("citta") != null && !jObject.getString("citta").equals(""))
        				{
        	    			JSONArray jArray2 = null;
    	        			String tempComm = jObject.getString("citta");
    	        			try 
    	        			{   
    	            			jArray2 = new JSONArray(tempComm);
    	            			
    	            			// Each city with a name becomes a two-item row of id and
    	            			// capitalized name.
    	            			for (int g=0; g < jArray2.length(); g++ )
    	            			{
    	            				JSONObject jObject2 = jArray2.getJSONObject(g);
    	            				
    	        					// True soltanto nel caso in cui ha il nome e questo non è di campo vuoto e nullo.
    	        					if(!jObject2.isNull("nome") && jObject2.getString("nome") != null && !jObject2.getString("nome").equals(""))
    	        					{
    	        						// La citta è diversa da null
    	        						String nomecitta = capitalizeString(jObject2.getString("nome"));
    	        						
    	        						List<String> q = new ArrayList<String>();
    									
    									q.add(jObject2.getString("id"));
    									q.add(nomecitta);
    									
    	        						// ...inserisco la città q nella lista temp della provincia
    									temp.add(q);
    	        					}
    	            			}//for
    	        			} 
    	        			catch (Exception e) 
    	        			{
    	        				// A city parse error only logs and moves on to the next province.
    	        				// No toast is shown for it.
    	        				Log.d("Qui", "Allarme!");
    							e.printStackTrace();
    	        			}
        				}//if
    				}
    				else // Non fa niente.
    					continue;
    			}//For di Citta (indice i)
			}
			catch (Exception e) 
			{
				Log.d("Qui", "Allarme!");
				e.printStackTrace();
				
				if (getActivity() != null) 
				{	
					getActivity().runOnUiThread(new Runnable() 
					{
						public void run() 
						{	
							Log.d("ERRORE REFRESH", "L'aggiornamento delle Citt\u00e0 non \u00e8 andato a buon fine [0_0].");
							// Toast di aggiornamento non riuscito
							if(getActivity() != null)
								((Menu_Activity)getActivity()).showAToast("L'aggiornamento delle Citt\u00e0 non \u00e8 andato a buon fine");
						}
					});	
				}
			}
				
			
			return vecprovincie;
		}
		
		protected void onProgressUpdate(Void... v) {
		}
			
		/**
		 * Shows at most one toast, for the first empty list in the order ids, names, city rows.
		 * down_cities is raised either way.
		 */
		protected void onPostExecute(Vector <String>  v)
		{	
			// Cancella aDialog
			if(aDialog != null)
				aDialog.dismiss();
			
			if(new_id_provincie == null || new_id_provincie.size() == 0)
			{
				Log.d("ERRORE REFRESH", "L'aggiornamento delle Provincie non \u00e8 andato a buon fine [1].");
				// Toast di aggiornamento non riuscito
				if(getActivity() != null)
					((Menu_Activity)getActivity()).showAToast("L'aggiornamento delle Provincie non \u00e8 andato a buon fine");
			}
			else if(new_nomi_provincie == null || new_nomi_provincie.size() == 0)
			{
				Log.d("ERRORE REFRESH", "L'aggiornamento delle Provincie non \u00e8 andato a buon fine [2].");
				// Toast di aggiornamento non riuscito
				if(getActivity() != null)
					((Menu_Activity)getActivity()).showAToast("L'aggiornamento delle Provincie non \u00e8 andato a buon fine");
			}
			else if(new_sub_city_rows == null || new_sub_city_rows.size() == 0)
			{
				Log.d("ERRORE REFRESH", "L'aggiornamento delle Citt\u00e0 non \u00e8 andato a buon fine [1].");
				// Toast di aggiornamento non riuscito
				if(getActivity() != null)
					((Menu_Activity)getActivity()).showAToast("L'aggiornamento delle Citt\u00e0 non \u00e8 andato a buon fine");
			}
			
			down_cities = true;
		}
	}
	
	// Classe ViewPager del Carosello di Filmati
	private class MyPagerAdapterFilms extends FragmentStatePagerAdapter 
	{
						
		/**
		 * Pager adapter for the films, used below API 22. It reads the activity's films list each
		 * time it is asked.
		 */
		public MyPagerAdapterFilms(FragmentManager fm) 
		{
		     super(fm);
		}

		/**
		 * Builds a CoverFilmFragment for film pos, with its cover at
		 * Server.HOST/films/<id>/locandina_big.jpg. A position past the list gives an empty page
		 * with id "-1".
		 */
		@Override
		public Fragment getItem(int pos) 
		{
			CoverFilmFragment myFrag = new CoverFilmFragment();
		     
			if(((Menu_Activity)getActivity()).films.size() > 0 && ((Menu_Activity)getActivity()).films.size() > pos)
			{
		    	 myFrag.nome = ((Menu_Activity)getActivity()).films.get(pos).getTitle();
		    	 myFrag.categ = ((Menu_Activity)getActivity()).films.get(pos).getCateg();
		    	 myFrag.id = ((Menu_Activity)getActivity()).films.get(pos).getId();
		    	 myFrag.coverUrl = Server.HOST + "/films/" + ((Menu_Activity)getActivity()).films.get(pos).getId() + "/locandina_big.jpg";
			}
		   	 else // Fragment senza niente: il film in questa posizione non c'è
		   	 {
		   		 myFrag.nome = "";
		   		 myFrag.categ = "";
		   		 myFrag.id = "-1";
		   		 myFrag.coverUrl = "";
		   	 }

		   	 return myFrag;
		}
		   
		@Override
		public int getCount() 
		{
			// Read live from the activity, so the count follows the current films list.
			return ((Menu_Activity)getActivity()).films.size();
		}
		 
		@Override
		public float getPageWidth(int position) 
		{
		     // Each page takes 0.30 of the pager width, so a little over three covers show at once
		     // (1 / 0.30 ≈ 3.3).
		     return 0.30f;
		}
	}
	
	// Classe ViewPager del Carosello
	private class MyPagerAdapter extends FragmentStatePagerAdapter 
	{
		// The count is taken when setupViewPager makes the adapter, so it changes only with setAdapter.
		final int count = NUM_NEW_CONVS_PAGES;

		/**
		 * The page count is taken when this adapter is created, so NUM_NEW_CONVS_PAGES has to be
		 * set before setupViewPager calls this constructor.
		 */
		public MyPagerAdapter(FragmentManager fm) 
		{
			super(fm);
		}
	
		@Override
		public Fragment getItem(int pos) 
		{
			// Builds a NewConvsFragment from slot pos of the new* lists. The logo, cover, street
			// and place lists are each size-checked, so a shorter list gives "" for that field.
			NewConvsFragment myFrag = new NewConvsFragment();   	     
			
			if(newId.size() > 0 && newId.size() > pos)
			{
				myFrag.nome = newNome.get(pos);
				String localtype = newType.get(pos);
				myFrag.ids = newId.get(pos);
				myFrag.pos = pos;
				
				if(newLogo != null && newLogo.size() > 0 && newLogo.size() > pos)
				{
					if(newLogo.get(pos) != null)
						myFrag.logo = newLogo.get(pos);
					else
						myFrag.logo = "";
				}
				else
					myFrag.logo = "";
					
				if(newImgBig != null && newImgBig.size() > 0 && newImgBig.size() > pos)
				{
					if(newImgBig.get(pos) != null)
						myFrag.imgbig = newImgBig.get(pos);
					else
						myFrag.imgbig = "";
				}
				else
					myFrag.imgbig = "";
				
				if(newVia != null && newVia.size() > 0 && newVia.size() > pos)
				{
					if(newVia.get(pos) != null)
						myFrag.via = newVia.get(pos);
					else
						myFrag.via = "";
				}
				else
					myFrag.via = "";
				
				if(newCitta != null && newCitta.size() > 0 && newCitta.size() > pos)
				{
					if(newCitta.get(pos) != null)
						myFrag.citta = newCitta.get(pos);
					else
						myFrag.citta = "";
				}
				else
					myFrag.citta = "";
			}
			else
			{
				// This page appears when the count captured at creation is larger than the current
				// newId list.
				myFrag.nome = "Errore download";
				myFrag.ids = "-1";
				myFrag.logo = "";
				myFrag.via = "";
				myFrag.citta = "";
			}
		   	 
			return myFrag;
		}
		   
		@Override
		public int getCount() 
		{
			// One page per company of newId at the adapter's making. Pages past the downloaded data
			// show "Errore download" with id "-1".
			return count;
		}
	}

}
