package it.torvirel.app;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import it.torvirel.app.model.Award;
import it.torvirel.app.model.Film;
import it.torvirel.app.model.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment that downloads the home data in parallel into the new_* staging fields, then copies
 * them into Menu_Activity in one pass.
 */
public class Menu_Fragment extends Fragment {

	/**
	 * Staging values. They reach Menu_Activity only after every download has set its flag.
	 */
	String new_Nome, new_Cognome, new_Nascita, new_Email, new_Num_Carta;
	String new_Scadenza_Carta, new_Cod_Punti, new_Barcode, new_stato_carta, new_limitSx, new_limitDx, new_url_rinnovo, new_points_total, new_no_points_title, new_no_points_desc;
	ArrayList<Point> new_points_list;
	
	/**
	 * One flag per download. All six must be true before the copy starts.
	 */
	boolean down_categs = false;
	boolean down_cities = false;
	boolean down_newConvs = false;
	boolean down_awardsPoints = false;
	boolean down_homeContent = false;
	boolean down_profile = false;
	
	ArrayList<Award> new_awards_list = new ArrayList<Award>();
	ArrayList<Film> new_films = new ArrayList<Film>();
	ArrayList<String> new_top_categories = new ArrayList<String>();
	ArrayList<String> new_top_images = new ArrayList<String>();
	HashMap<String, ArrayList<String>> new_mappa_top_categories = new HashMap<String, ArrayList<String>>();
	
	ArrayList<String> new_top_id_categorie = new ArrayList<String>();
	ArrayList<String> new_top_nomi_categorie = new ArrayList<String>();
	
	ArrayList<String> new_id_provincie = new ArrayList<String>();
	ArrayList<String> new_nomi_provincie = new ArrayList<String>();
	
	String banner_accedi_label, banner_accedi_text;
	
	/**
	 * "" is the "not received" value: the checks before copying require a length above 0.
	 */
	String new_urlSpecialeFeste = "";
	String new_urlBanner2 = "";
	
	boolean new_BANNER_SPECIALE_FESTE = false;
	boolean new_BANNER_BANNER = false;
	boolean new_BANNER2_BANNER = false;
	
	String new_banner_type = "";
	String new_banner_id = "";
	String new_banner_title = "";
	String new_banner_risto = "";
	
	String new_banner2_type = "";
	String new_banner2_id = "";
	String new_banner2_title = "";
	String new_banner2_risto = "";
	
	String new_speciale_feste_title = "";
	
	List<Object_Convenzionato> new_convs_new = new ArrayList<Object_Convenzionato>();
	
	ArrayList<List<List<String>>> new_sub_cat_rows = new ArrayList<List<List<String>>>();
	ArrayList<List<List<String>>> new_sub_city_rows = new ArrayList<List<List<String>>>();
	
	String urlBanner = "";
	String urlBanner2 = "";
	
	/**
	 * Starts the six downloads, then waits on a background thread so the UI thread is never
	 * blocked. Authenticated users get their token reset; guests reload the notification types.
	 */
	public void refreshAllData() {
		
		Log.d( "refreshAllData", "start" );
		
		// utente autenticato: si reimposta il token; altrimenti (guest) si ricaricano i tipi di notifica
		if( ( ( Menu_Activity ) getActivity() ).USER != null && ( ( Menu_Activity ) getActivity() ).PASS != null ) {
			( ( Menu_Activity ) getActivity() ).setToken();
		} else { 
			( ( Menu_Activity ) getActivity() ).getNotificationTypes();
		}
		
		// Each start has its own try, so a failure starting one download does not stop the rest
		// from starting.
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
				
				// This thread proceeds only once all six down_* flags are true, so every download
				// started above has to set its flag, even when it fails, or the copy and the
				// spinner reset never happen.
				try {
					
					while ( !( down_categs && down_cities && down_newConvs && down_homeContent && down_awardsPoints && down_profile ) );
					
					Log.d( "check_data_downloaded", "start" );
					
					// If the fragment is detached by now, nothing is copied into the Activity.
					if( getActivity() != null ) {
						
						if( banner_accedi_label != null && banner_accedi_text != null ) {
							( ( Menu_Activity ) getActivity() ).banner_accedi_label = banner_accedi_label;
							( ( Menu_Activity ) getActivity() ).banner_accedi_text = banner_accedi_text;
						}
						
						// Each group is copied only when all of its checked parts are present, so
						// a partial download leaves the Activity with the previous values rather
						// than a mix of old and new.
						if(
								new_top_id_categorie != null && new_top_id_categorie.size() > 0 &&
								new_top_id_categorie != null && new_top_id_categorie.size() > 0 &&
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
						
						if( 
								new_Nome != null && new_Cognome != null && new_Nascita != null && new_Email != null && 
								new_Num_Carta != null && new_Scadenza_Carta != null && new_Cod_Punti != null && 
								new_Barcode != null && new_stato_carta != null && new_limitSx != null && new_limitDx != null &&
								new_url_rinnovo != null && new_points_list != null && new_points_total != null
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
						// The BANNER_BANNER flag above is copied unconditionally, but the banner
						// details only when all five strings are non-empty. Fields start as "", so
						// an empty string means nothing was received.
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
						if( 
								new_banner2_id != null && new_banner2_id.length() > 0 &&
								new_banner2_title != null && new_banner2_title.length() > 0 &&
								new_banner2_risto != null && new_banner2_risto.length() > 0 &&
								new_banner2_type != null && new_banner2_type.length() > 0 &&
								new_urlBanner2 != null && new_urlBanner2.length() > 0
							) {
							
							( ( Menu_Activity ) getActivity() ).banner2_id = new_banner2_id;
							( ( Menu_Activity ) getActivity() ).banner2_title = new_banner2_title;
							( ( Menu_Activity ) getActivity() ).banner2_risto = new_banner2_risto;
							( ( Menu_Activity ) getActivity() ).banner2_type = new_banner2_type;
							
							( ( Menu_Activity ) getActivity() ).urlBanner2 = new_urlBanner2;
							
						} else {
							Log.d( "check_banner_2", "error" );
						}
						
						( ( Menu_Activity ) getActivity() ).BANNER_SPECIALE_FESTE = new_BANNER_SPECIALE_FESTE;
						if( 
								new_speciale_feste_title != null && new_speciale_feste_title.length() > 0 &&
								new_urlSpecialeFeste != null && new_urlSpecialeFeste.length() > 0
							) {

							( ( Menu_Activity ) getActivity() ).speciale_feste_title = new_speciale_feste_title;
							
							( ( Menu_Activity ) getActivity() ).urlSpecialeFeste = new_urlSpecialeFeste;
							
						} else {
							Log.d( "check_banner_sp", "error" );
						}
						
						if( new_convs_new != null && new_convs_new.size() > 0 ) {
							( ( Menu_Activity ) getActivity() ).convs_new = new_convs_new;								
						} else {
							Log.d( "check_new_convs", "error" );
						}
						
						if( new_awards_list != null && new_awards_list.size() > 0 ) {
							( ( Menu_Activity ) getActivity() ).awards_list = new_awards_list;
						} else {
							Log.d( "check_new_awards_list", "error" );
						}
						
						// Unlike the other groups, films are replaced with an empty list when none
						// arrive, so old films never outlive a refresh.
						if( new_films != null && new_films.size() > 0 ) {
							( ( Menu_Activity ) getActivity() ).films = new_films;
						} else {
							Log.d( "new_films", "error" );
							( ( Menu_Activity ) getActivity() ).films = new ArrayList<Film>();
						}
					}
					
					// Posted only after all copies are done, so onResume reads the new data.
					getActivity().runOnUiThread( new Runnable() {
						
						@Override
						public void run() {
							Log.d( "UI thread", "I am the UI thread" );
							onResume();
						}
					} );
					
					// Queued after the onResume runnable, so the spinner stops and the flags reset
					// only after the screen has refreshed.
					getActivity().runOnUiThread( new Runnable() {
						
						@Override
						public void run() {
							Log.d( "UI thread 2", "I am the UI thread" );
							swipeContainer.setRefreshing( false );
							// Clearing the flags re-arms the wait, so the next refresh waits for
							// fresh downloads instead of passing at once. This runs on the UI
							// thread after the data has been copied.
							down_categs = down_cities = down_newConvs = down_awardsPoints = down_homeContent = down_profile = false;
						}
					} );
					
					Log.d( "check data downloaded", "end" );
					
				} catch ( Exception e ) {
					e.printStackTrace();
					freeSpaceNew();
					
					// The spinner and flags are reset only while the fragment is still attached to
					// an Activity.
					if( getActivity() != null ) {
						getActivity().runOnUiThread( new Runnable() {
										
										@Override
										public void run() {
											Log.d( "UI thread 3","I am the UI thread" );
											// The exception may come before the layout exists, so
											// swipeContainer is checked here.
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
	
	private SwipeRefreshLayout swipeContainer;
	
}
