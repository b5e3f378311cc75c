/*
 * Shows a list of companies for a search URL held by Menu_Activity, using the JSON array that the
 * URL returns. onCreateView reads the search URL, position, radius and any companies already
 * loaded from the activity. It fills in the province and city filters from the URL or from saved
 * preferences and writes the adjusted URL back. If the activity already holds companies, they are
 * sorted and shown at once. Otherwise DownConv fetches and parses them into the convs field, and
 * its onPostExecute sorts them, adds a header row and calls update_list, which builds the parallel
 * columns for Custom_List_Results. Menu items re-sort the list, store the order in shared
 * preferences or pass the shown rows to the activity's map view; the ListView scroll state is
 * saved and restored around these steps.
 */
package it.torvirel.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import it.torvirel.app.adapter.Custom_List_Results;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every lifecycle and menu path casts getActivity() to Menu_Activity, so the fragment must be
 * hosted by that activity.
 */
public class Risultati_Ricerca_Fragment extends Fragment {
	
	String TAG = "Risultati_Ricerca_Fragment";

	View rootView;
	TextView testo;
	ListView list;
	ProgressDialog aDialog;
	/**
	 * Replaced by every update_list call; the map menu item reads its items and its ids list, so
	 * it reflects what is currently shown, filter included.
	 */
	Custom_List_Results adapter2;

    /**
     * Filled by onActivityResult from speech recognition results; only the first entry is used, as
     * a name filter, and then the list is cleared.
     */
    protected ArrayList<String> RESULTS = new ArrayList<String>();
	
    /**
     * Holds a shared reference: onCreateView points it at Menu_Activity's list, and doInBackground
     * replaces it with a new list. The sorts reorder whichever list it holds in place.
     */
    List<Object_Convenzionato> convs = new ArrayList<Object_Convenzionato>();
	/**
	 * -1 means no known position; DownConv picks its parsing format by testing these against -1.
	 */
	double MY_LAT = -1;
	double MY_LON = -1;
    /**
     * Radius copied from Menu_Activity: values above 0 turn the request into a radius search, and
     * values below 1 let the province and city filters be appended to the URL.
     */
    int metri = -1;
	String URL_RICERCA = "";
	/**
	 * Current sort mode: "r" sorts by rating, and "" or "d" sort by name; the same string picks
	 * the last adapter column in update_list.
	 */
	String MODALITA = "";
	/**
	 * Picks the view that the filters item and the header row open: 1 gives displayView(202),
	 * anything else gives 201. A row click overwrites it with the clicked company's type.
	 */
	int TIPO = -1;
	
	/**
	 * Empty ids mean no filter; the labels are only used for the header text and fall back to
	 * these defaults.
	 */
	String prov_selected = "Tutte le provincie";
	String cit_selected = "Tutte le città";
	String id_prov_selected = "";
	String id_cit_selected = "";
	
	/**
	 * ListView scroll state, saved on pause, stop and row click, and restored by onResume and
	 * after each list rebuild.
	 */
	Parcelable state;

	
	/**
	 * Returns the value for key_string: it scans from the first occurrence of the key to the next
	 * '=', then up to the next '&' or the end of the string. For
	 * "...?push=1&provincia=12&comuni=34", "provincia" gives "12" and "comuni" gives "34", because
	 * no '&' follows. A key that is absent or at position 0 gives "".
	 */
	String parseUrlValue(String main_string, String key_string) {
		int index = main_string.indexOf(key_string);
		int start_int = 0;
		int end_int = main_string.length();
		// start_int == 0 doubles as "no '=' seen yet"; this works because the key is never at
		// position 0 here.
		if (index == 0 || index == -1) { return ""; } else {
			boolean get_end_index = false;
			for (int i=index;i<main_string.length();i++) {
				if (start_int == 0) {
					if (main_string.charAt(i) == '=') {
						start_int = i+1;
					}
				} else if (!get_end_index) {
					if (main_string.charAt(i) == '&') {
						end_int = i;
						get_end_index = true;
                        break;
					}
				}
			}
		}
		return main_string.substring(start_int, end_int);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
        rootView = inflater.inflate(R.layout.fragment_risultati_ricerca, container, false);
        testo = (TextView) rootView.findViewById(R.id.testo);

		// Reads the search URL from the activity, which owns it; provincia and comuni parameters
		// may be added below, and the result is written back to the activity.
		String CATEGORIA = ((Menu_Activity) getActivity()).CATEGORIA;

		URL_RICERCA = ((Menu_Activity) getActivity()).URL_RICERCA;
		
		// For a push=1 URL that carries a provincia value, the filters come from its own
		// parameters. For that URL without provincia, and for all other URLs, they come from the
		// saved preferences prov_id, prov_name, cit_id and cit_name; a null or empty value gives
		// an empty id or the "all" label.
		if (URL_RICERCA != null && URL_RICERCA.contains("push=1")) {
			Log.d("push=1", "start");
			if (parseUrlValue(URL_RICERCA, "provincia").equals("")) {
				if (((Menu_Activity)this.getActivity()).getPref("prov_id", this.getActivity().getApplicationContext()) != null && 
						!((Menu_Activity)this.getActivity()).getPref("prov_id", this.getActivity().getApplicationContext()).equals("")) {
					id_prov_selected = ((Menu_Activity)this.getActivity()).getPref("prov_id", this.getActivity().getApplicationContext());
				} else {
					id_prov_selected = "";
				}
				if (((Menu_Activity)this.getActivity()).getPref("prov_name", this.getActivity().getApplicationContext()) != null && 
						!((Menu_Activity)this.getActivity()).getPref("prov_name", this.getActivity().getApplicationContext()).equals("")) {
					prov_selected = ((Menu_Activity)this.getActivity()).getPref("prov_name", this.getActivity().getApplicationContext());
				} else {
					prov_selected = "Tutte le provincie";
				}
				if (((Menu_Activity)this.getActivity()).getPref("cit_name", this.getActivity().getApplicationContext()) != null && 
						!((Menu_Activity)this.getActivity()).getPref("cit_name", this.getActivity().getApplicationContext()).equals("")) {
					cit_selected = ((Menu_Activity)this.getActivity()).getPref("cit_name", this.getActivity().getApplicationContext());
				} else {
					cit_selected = "Tutte le città";
				}
				if (((Menu_Activity)this.getActivity()).getPref("cit_id", this.getActivity().getApplicationContext()) != null && 
						!((Menu_Activity)this.getActivity()).getPref("cit_id", this.getActivity().getApplicationContext()).equals("")) {
					id_cit_selected = ((Menu_Activity)this.getActivity()).getPref("cit_id", this.getActivity().getApplicationContext());
				} else {
					id_cit_selected = "";
				}
			} else {
				// Only the city label is reset here; when comuni is present, the default city
				// label stays until the lookup below finds the city's name.
				id_prov_selected = parseUrlValue(URL_RICERCA, "provincia");
				if (parseUrlValue(URL_RICERCA, "comuni").equals("")) {
					id_cit_selected = "";
					cit_selected = "Tutte le città";
				} else {
					id_cit_selected = parseUrlValue(URL_RICERCA, "comuni");
				}
			}
			
			// Labels for ids taken from the URL are looked up in Menu_Activity's parallel lists:
			// id_provincie and nomi_provincie by index. sub_city_rows is indexed like
			// id_provincie, and each of its rows holds a city id at 0 and a city name at 1. An id
			// with no match keeps the current label.
			if (!id_prov_selected.equals("")) {
				for (int i=0;i<((Menu_Activity)this.getActivity()).id_provincie.size();i++) {
					if (((Menu_Activity)this.getActivity()).id_provincie.get(i).equals(parseUrlValue(URL_RICERCA, "provincia"))) {
						prov_selected = ((Menu_Activity)this.getActivity()).nomi_provincie.get(i);
						break;
					}
				}
				if (!id_cit_selected.equals("")) {
					for (int i=0;i<((Menu_Activity)this.getActivity()).id_provincie.size();i++) {
						if (id_prov_selected != null && ((Menu_Activity)this.getActivity()).id_provincie.get(i).equals(id_prov_selected)) {
							for (int k=0;k<((Menu_Activity)this.getActivity()).sub_city_rows.get(i).size();k++) {
								if (((Menu_Activity)this.getActivity()).sub_city_rows.get(i).get(k).get(0).equals(parseUrlValue(URL_RICERCA, "comuni"))) {
									cit_selected = ((Menu_Activity)this.getActivity()).sub_city_rows.get(i).get(k).get(1);
									break;
								}
							}
						}
					}
				}
			}
		} else {
			if (((Menu_Activity)this.getActivity()).getPref("prov_id", this.getActivity().getApplicationContext()) != null && 
					!((Menu_Activity)this.getActivity()).getPref("prov_id", this.getActivity().getApplicationContext()).equals("")) {
				id_prov_selected = ((Menu_Activity)this.getActivity()).getPref("prov_id", this.getActivity().getApplicationContext());
			} else {
				id_prov_selected = "";
			}
			if (((Menu_Activity)this.getActivity()).getPref("prov_name", this.getActivity().getApplicationContext()) != null && 
					!((Menu_Activity)this.getActivity()).getPref("prov_name", this.getActivity().getApplicationContext()).equals("")) {
				prov_selected = ((Menu_Activity)this.getActivity()).getPref("prov_name", this.getActivity().getApplicationContext());
			} else {
				prov_selected = "Tutte le provincie";
			}
			if (((Menu_Activity)this.getActivity()).getPref("cit_name", this.getActivity().getApplicationContext()) != null && 
					!((Menu_Activity)this.getActivity()).getPref("cit_name", this.getActivity().getApplicationContext()).equals("")) {
				cit_selected = ((Menu_Activity)this.getActivity()).getPref("cit_name", this.getActivity().getApplicationContext());
			} else {
				cit_selected = "Tutte le città";
			}
			if (((Menu_Activity)this.getActivity()).getPref("cit_id", this.getActivity().getApplicationContext()) != null && 
					!((Menu_Activity)this.getActivity()).getPref("cit_id", this.getActivity().getApplicationContext()).equals("")) {
				id_cit_selected = ((Menu_Activity)this.getActivity()).getPref("cit_id", this.getActivity().getApplicationContext());
			} else {
				id_cit_selected = "";
			}
		}
		
		metri = ((Menu_Activity) getActivity()).metri;

        // Filters are appended only when the URL lacks them and no radius is set. The bare
        // get_companies.php URL takes '?' and any other URL takes '&'. For example, province 12
        // and city 34 on the bare URL give ?provincia=12&comuni=34, because after the first append
        // the URL no longer equals the bare one.
        if (!URL_RICERCA.contains("provincia")) {
            if (id_prov_selected != null && !id_prov_selected.equals("") && metri < 1) {
                if (URL_RICERCA.equals(Server.HOST + "/smartApp/json/get_companies.php")) {
                    URL_RICERCA += "?provincia=" + id_prov_selected;
                } else {
                    URL_RICERCA += "&provincia=" + id_prov_selected;
                }
            }
        }
		if (!URL_RICERCA.contains("comuni")) {
            if (id_cit_selected != null && !id_cit_selected.equals("") && metri < 1) {
                if (URL_RICERCA.equals(Server.HOST + "/smartApp/json/get_companies.php")) {
                    URL_RICERCA += "?comuni=" + id_cit_selected;
                } else {
                    URL_RICERCA += "&comuni=" + id_cit_selected;
                }
            }
        }
		((Menu_Activity) getActivity()).URL_RICERCA = URL_RICERCA;

		Log.d("id_cit_selected", "" + id_cit_selected);
		Log.d("id_prov_selected", "" + id_prov_selected);

		// convs becomes the same list object as the activity's, so the sorts below also reorder
		// the activity's list.
		MY_LAT = ((Menu_Activity) getActivity()).MY_LAT;
		MY_LON = ((Menu_Activity) getActivity()).MY_LON;
		TIPO = ((Menu_Activity) getActivity()).TIPO;
		convs = ((Menu_Activity) getActivity()).convs;

		HashMap<String, String> conv_sel = ((Menu_Activity) getActivity()).conv_sel;
		
		Log.d("URL_RICERCA", ""+URL_RICERCA);
		Log.d("metri", ""+metri);
		Log.d("MY LAT", ""+MY_LAT);
		Log.d("MY LON", ""+MY_LON);
		Log.d("TIPO", ""+TIPO);
	
		// Without a network the list is never set up. The dialog cannot be cancelled: it either
		// retries through displayView(1000) or finishes the activity.
		if (!isNetworkAvailable()) {
			if (getActivity() != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCancelable(false);
				builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
				builder.setMessage(getResources().getString(R.string.messaggio_connessione));
				builder.setPositiveButton(getResources().getString(R.string.messaggio_ritenta),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d("RISULTATI_RICERCA 1", "displayView(1000)");
						((Menu_Activity) getActivity()).displayView(1000);
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.messaggio_indietro),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				});
				builder.show();
			}
		} else {
			list = (ListView) rootView.findViewById(R.id.list);
			// Positions below getHeaderViewsCount() belong to the header row that DownConv adds,
			// and they open the filters view the same way the menu item does. Other rows are
			// matched to convs by the id in the row's hidden id_hidden TextView rather than by
			// position, so filtered or re-sorted lists still find the right company.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						String clickedItem;
						double lat = 0;
						double lon = 0;
						
						String id_selected = "";
						String nome_selected = "";
						String convs_rating = "";
						int tipo_selected = -1;
						float rating = 0;
						
						String indirizzo = "";
						String citta = "";
						String provincia = "";
						String zipCode = "";
						String telefono = "";
						String cellulare = "";
						String email_address = "";
						String sito_web = "";
						
						if (position < list.getHeaderViewsCount()) {
							if (TIPO == 1) {
								((Menu_Activity) getActivity()).displayView(202);
							} else {
								((Menu_Activity) getActivity()).displayView(201);
							}
						} else {
							clickedItem = (String) list.getItemAtPosition(position);
							// Each entry with the clicked id is visited: scalar fields take the
							// values of the last match, while the contact strings are appended for
							// every match.
							for (int i=0;i<convs.size();i++) {
								String clicked_id = "" + ((TextView) view.findViewById(R.id.id_hidden)).getText();
								if (convs.get(i).getid().equals(clicked_id)) {
									Log.d("TEST ID", "" + clicked_id);
			    					try {
			    						id_selected = convs.get(i).getid();
							    		nome_selected = convs.get(i).getNome();
							    		rating =  convs.get(i).getRating();
							    		tipo_selected = convs.get(i).getTipo();
										// After this, the filters menu item follows the clicked
										// company's type.
										TIPO = tipo_selected;
										lat = convs.get(i).getLocation().getLat();
										lon = convs.get(i).getLocation().getLon();
										indirizzo = convs.get(i).getLocation().getIndirizzo();
										zipCode = convs.get(i).getLocation().getZipcode();
										citta = convs.get(i).getLocation().getCitta();
										provincia = convs.get(i).getLocation().getProvincia();
										convs_rating = convs.get(i).getLogo();
			    					} catch (Exception e) {
										e.printStackTrace();
									}
									// Contacts are null for entries from DownConv's radius parse,
									// which never sets them. Each array is joined with commas, so
									// phones {"06 1", "06 2"} become "06 1,06 2".
									if (convs.get(i).getContatti() != null && convs.get(i).getContatti().getTelefono() != null) {
										for (int k=0;k<convs.get(i).getContatti().getTelefono().length;k++) {
											if (k == 0) {
												telefono += convs.get(i).getContatti().getTelefono()[k];
											} else {
												telefono += "," + convs.get(i).getContatti().getTelefono()[k];
											}
										}
									}
									if (convs.get(i).getContatti() != null && convs.get(i).getContatti().getCellulare() != null) {
										for (int k=0;k<convs.get(i).getContatti().getCellulare().length;k++) {
											if (k == 0) {
												cellulare += convs.get(i).getContatti().getCellulare()[k];
											} else {
												cellulare += "," + convs.get(i).getContatti().getCellulare()[k];
											}
										}
									}
									if (convs.get(i).getContatti() != null && convs.get(i).getContatti().getEmail() != null) {
										for (int k=0;k<convs.get(i).getContatti().getEmail().length;k++) {
											if (k == 0) {
												email_address += convs.get(i).getContatti().getEmail()[k];
											} else {
												email_address += "," + convs.get(i).getContatti().getEmail()[k];
											}
										}
									}
									if (convs.get(i).getContatti() != null && convs.get(i).getContatti().getSito() != null) {
										for (int k=0;k<convs.get(i).getContatti().getSito().length;k++) {
											if (k == 0) {
												sito_web += convs.get(i).getContatti().getSito()[k];
											} else {
												sito_web += "," + convs.get(i).getContatti().getSito()[k];
											}
										}
									}
								}
							}
							
							// The scroll state is saved before the detail screen opens, so that
							// onResume and update_list can restore it. Only the id and the type,
							// as a string, are passed along with the province lists; the other
							// values gathered above are only logged.
							try {
				                if (list != null) {
				                	Log.d("test", "saved");
				                    state =  list.onSaveInstanceState();
				                }
				                
								Intent intent = new Intent(getActivity(), Scheda_Convenzionato.class);
					            intent.putExtra("id", id_selected);
					            intent.putExtra("type", String.valueOf(tipo_selected));
					            intent.putStringArrayListExtra("nomi_provincie", ((Menu_Activity) getActivity()).nomi_provincie);
					            intent.putStringArrayListExtra("id_provincie", ((Menu_Activity) getActivity()).id_provincie);
					            startActivity(intent);
								
					            Log.d("DATI CONV CLICCATO", "TIPO: " + TIPO + "\nID: " + id_selected + "\nNOME: " + nome_selected + "\nTIPO: " + tipo_selected + "\nRATING: " + rating + "\nLAT: " + lat + "\nLON: " + lon);
			                } catch (Exception e) {
								e.printStackTrace();
								if (getActivity() != null) {
									((Menu_Activity) getActivity()).showAToast("Errore di ricezione dati del convenzionato selezionato");
								}
							}
						}
					}
				});

			// A non-empty list from the activity is shown without downloading. Only DownConv's
			// onPostExecute adds a header row, so none is added on this path.
			if (convs != null && convs.size() > 0) {
                Log.d("READ ORDER PREFERRED", "VALUE: " + readOrderGlobal());
                if (readOrderGlobal() != null) {
                    MODALITA = readOrderGlobal();
                } else {
                    MODALITA = "";
                }

                // The stored order decides the sort: "r" sorts by rating and anything else by
                // name, and the same mode string is then passed to update_list.
                if (MODALITA.equals("r")) {
					order_list_rating();
				} else if (MODALITA.equals("d")) {
					order_list_name();
				} else {
					order_list_name();
				}
                update_list(MODALITA, "");
			} else {
				try {
					// The task replaces convs in the background and builds the list in
					// onPostExecute.
					new DownConv().execute();
				} catch (Throwable e) {
					Log.d("ERRORE:", "" + e);
				}
			}
		}
		// Lets the fragment's items appear in the activity's options menu and reach
		// onOptionsItemSelected.
		this.setHasOptionsMenu(true);
		return rootView;
	}
	
	/**
	 * Rebuilds the adapter from convs in its current order. With a non-empty query, only companies
	 * whose lower-cased name contains the lower-cased query are kept; query "pizza" keeps
	 * "Pizzeria Roma". Each column is filled in its own pass over convs and passed to the adapter
	 * together with the mode.
	 */
	private void update_list(String modalita, String query) {
        Log.d("update_list", "mode: " + modalita);
		if (convs != null && convs.size() > 0) {
			testo.setVisibility(View.INVISIBLE);
			list.setVisibility(View.VISIBLE);
			// Clearing the old adapter empties the rows currently on screen before the replacement
			// adapter is built.
			if (adapter2!=null) {
				adapter2.clear();
			}

			ArrayList<String> images = new ArrayList<String>();
			for (int i=0;i<convs.size();i++) {
				if (query != null && !query.equals("")) {
					if (convs.get(i).getNome().toLowerCase().contains(query.toLowerCase())) {
						// The logo URL is built under Server.HOST from the company id and the
						// URL-encoded logo file name.
						images.add(Server.HOST + "/files/convenzionati/" + convs.get(i).getid() + "/logo/" + Uri.encode(convs.get(i).getLogo()));
					}
				} else {
					images.add(Server.HOST + "/files/convenzionati/" + convs.get(i).getid() + "/logo/" + Uri.encode(convs.get(i).getLogo()));
				}
			}
			
			ArrayList<String> ids = new ArrayList<String>();
			for (int i=0;i<convs.size();i++) {
				if (query != null && !query.equals("")) {
					if (convs.get(i).getNome().toLowerCase().contains(query.toLowerCase())) {
						ids.add(convs.get(i).getid());
					}
				} else {
					ids.add(convs.get(i).getid());
				}
			}
			
			ArrayList<String> names = new ArrayList<String>();
			for (int i=0;i<convs.size();i++) {
				if (query != null && !query.equals("")) {
					if (convs.get(i).getNome().toLowerCase().contains(query.toLowerCase())) {
						names.add(convs.get(i).getNome());
					}
				} else {
					names.add(convs.get(i).getNome());
				}
			}
			
			ArrayList<Integer> OS = new ArrayList<Integer>();
			for (int i=0;i<convs.size();i++) {
				if (query != null && !query.equals("") && !convs.get(i).getNome().toLowerCase().contains(query.toLowerCase())) {
					continue;
				}
				// OS holds 1 for quality "1" and 0 for any other value, including null; DownConv
				// stores "0" when quality is missing.
				if (convs.get(i)!=null && convs.get(i).getQuality()!=null && convs.get(i).getQuality().equals("1")) {
					OS.add(1);
				} else {
					OS.add(0);
				}
			}
			
			ArrayList<String> addresses = new ArrayList<String>();
			for (int i=0;i<convs.size();i++) {
				if (query != null && !query.equals("")) {
					if (convs.get(i).getNome().toLowerCase().contains(query.toLowerCase())) {
						addresses.add(convs.get(i).getLocation().getIndirizzo());
					}
				} else {
                    // Without a query, an address is added only when the entry, its Location and
                    // the address are all non-null.
                    if (convs!=null && convs.get(i)!=null && convs.get(i).getLocation()!=null && convs.get(i).getLocation().getIndirizzo()!=null) {
                        addresses.add(convs.get(i).getLocation().getIndirizzo());
                    }
				}
			}
			
			ArrayList<String> locations = new ArrayList<String>();
			for (int i=0;i<convs.size();i++) {
				// The location text is "zip - city (province)" when the zip is set and not "null",
				// "city (province)" when it is not, and empty when the city or province is
				// missing. For example, 00100, Roma and Rm give "00100 - Roma (Rm)"; "N.D." counts
				// as a set value.
				if (convs.get(i).getNome().toLowerCase().contains(query.toLowerCase())) {
					if (convs.get(i).getLocation() != null) {
						if (convs.get(i).getLocation().getCitta() != null && !convs.get(i).getLocation().getCitta().equals("") && 
								convs.get(i).getLocation().getProvincia() != null && !convs.get(i).getLocation().getProvincia().equals("")) {
							if (convs.get(i).getLocation().getZipcode() != null && !convs.get(i).getLocation().getZipcode().equals("") && !convs.get(i).getLocation().getZipcode().toLowerCase().equals("null")) {
								locations.add(convs.get(i).getLocation().getZipcode() + " - " + convs.get(i).getLocation().getCitta() + " (" + convs.get(i).getLocation().getProvincia() + ")");
							} else {
								locations.add(convs.get(i).getLocation().getCitta() + " (" + convs.get(i).getLocation().getProvincia() + ")");
							}
						} else {
							locations.add("");
						}
					} else {
						locations.add("");
					}
				}
			}
			
			// The last column and its tag depend on the mode. "r" shows each rating as text and
			// tags the adapter "r", but only if at least one row was added. "d" gives empty cells
			// tagged "d", and any other mode gives empty cells with an empty tag.
			String tipo_ordinamento = "";
			ArrayList<String> distance = new ArrayList<String>();
			if (modalita.equals("d")) {
				tipo_ordinamento = "d";
				for (int i=0;i<convs.size();i++) {
					if (MY_LAT != -1 && MY_LON != -1) {
						distance.add("");
					} else {
						distance.add("");
					}
				}
			} else if (modalita.equals("r")) {
				for (int i=0;i<convs.size();i++) {
					if (query != null && !query.equals("")) {
						if (convs.get(i).getNome().toLowerCase().contains(query.toLowerCase())) {
							distance.add(String.valueOf(convs.get(i).getRating()));
							tipo_ordinamento = "r";
						}
					} else {
						distance.add(String.valueOf(convs.get(i).getRating()));
						tipo_ordinamento = "r";
					}
				}
			} else {
				for (int i=0;i<convs.size();i++) {
					if (query != null && !query.equals("")) {
						distance.add("");
					} else {
						distance.add("");
					}
				}
			}
			
			if (getActivity() != null) {
				adapter2 = new Custom_List_Results((AppCompatActivity) getActivity(), images, ids, names, OS, addresses, locations, distance, tipo_ordinamento);
			}

			if (getActivity() != null) {
				// notifyDataSetChanged is posted to the UI thread, because update_list also runs
				// from onActivityResult and onPostExecute.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (adapter2 != null) {
							adapter2.notifyDataSetChanged();
						}
					}
				});
			}

			try {
				if (list != null) {
					// An adapter with no rows, for example when the query matched nothing, is not
					// set, so the ListView keeps its previous adapter.
					if (adapter2 != null && adapter2.getCount() > 0) {
						list.setAdapter(adapter2);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Restoring the saved state keeps the scroll position after re-sorts and after
			// returning from the detail screen; without saved state the list moves to the top.
			if (state != null && list != null) {
                Log.d("test position listview", "trying to restore listview state..");
                list.onRestoreInstanceState(state);
			} else {
				if (list != null) {
					Log.d("test position listview", "setSelection(0)..");
					list.setSelection(0);
				}
			}
		} else {
			// Empty result: the message view is made visible, and the list gets an adapter with
			// empty columns tagged "empty".
			testo.setVisibility(View.VISIBLE);
			if (getActivity() != null) {
				ArrayList<String> ids = new ArrayList<String>();
				ArrayList<String> names = new ArrayList<String>();
				ArrayList<String> images = new ArrayList<String>();
				ArrayList<Integer> OS = new ArrayList<Integer>();
				ArrayList<String> addresses = new ArrayList<String>();
				ArrayList<String> locations = new ArrayList<String>();
				ArrayList<String> distances = new ArrayList<String>();
				adapter2 = new Custom_List_Results((AppCompatActivity) getActivity(), images, ids, names, OS, addresses, locations, distances, "empty");
			}
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter2.notifyDataSetChanged();
					}
				});
			}

			if (list != null && adapter2 != null) {
				try {
					list.setAdapter(adapter2);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sorts convs in place by name using String.compareTo, which is case-sensitive; names are
	 * capitalized during parsing.
	 */
	private void order_list_name() {
		if (convs!=null && convs.size()>0) {
			Collections.sort(convs, new CustomComparator_name());
		}
	}
	
	/**
	 * Reversing the rating comparator puts the highest ratings first.
	 */
	private void order_list_rating() {
		if (convs!=null && convs.size()>0) {
			Collections.sort(convs , Collections.reverseOrder(new CustomComparator_rating()));
		}
	}
	
	/**
	 * The rating and alphabetical items need an adapter with at least one row; they sort, save the
	 * mode and rebuild the list, and otherwise a toast reports no results.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	     // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.rating:
	        	if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
		        	order_list_rating();
		        	MODALITA = "r";
                    saveOrderGlobal(MODALITA);
		        	update_list(MODALITA, "");
		        	Log.d("R.id.rating", "RIORDINAMENTO_R");
	        	} else {
                    if (getActivity() != null) {
                        ((Menu_Activity) getActivity()).showAToast("La ricerca effettuata non ha prodotto nessun risultato");
                    }
				}
	            return true;
	        // This item only sorts convs by name; the mode, the saved order and the rows on screen
	        // stay unchanged until the next rebuild.
	        case R.id.distanza:
	        	if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
		        	order_list_name();
	        	} else {
                    if (getActivity() != null) {
                        ((Menu_Activity) getActivity()).showAToast("La ricerca effettuata non ha prodotto nessun risultato");
                    }
				}
	        	return true;
	        case R.id.alfabeto:
		    	if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
			    	order_list_name();
			    	MODALITA = "";
                    saveOrderGlobal(MODALITA);
			    	update_list(MODALITA, "");
			    	Log.d("R.id.alfabeto", "RIORDINAMENTO_A");
		    	} else {
                    if (getActivity() != null) {
                        ((Menu_Activity) getActivity()).showAToast("La ricerca effettuata non ha prodotto nessun risultato");
                    }
				}
		    	return true;
	        case R.id.map:
	        	// Names and ids come from the adapter's rows, so a name filter limits the map to
	        	// the filtered companies. The five parallel lists are handed to Menu_Activity
	        	// before displayView(2212).
	        	if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
					ArrayList<String> Mappa_Convs_Nomi_Temp = new ArrayList<String>();
					ArrayList<Integer> Mappa_Convs_Tipo_Temp = new ArrayList<Integer>();
					ArrayList<String> Mappa_Convs_Id_Temp = new ArrayList<String>();
					// Header rows are left out of the count, and adapter items are shifted by one
					for (int i=1;i<=list.getAdapter().getCount()-list.getHeaderViewsCount();i++) {
						if (adapter2!=null && adapter2.getItem(i-1)!=null) {
							Mappa_Convs_Nomi_Temp.add(adapter2.getItem(i-1));
							Mappa_Convs_Id_Temp.add(adapter2.ids.get(i-1));
							Mappa_Convs_Tipo_Temp.add(-1);
						}
					}
					double[] Mappa_Convs_Lat_Temp = new double[Mappa_Convs_Nomi_Temp.size()];
					double[] Mappa_Convs_Lon_Temp = new double[Mappa_Convs_Nomi_Temp.size()];
					
					// Coordinates and type are found by matching the row's id against convs. An id
					// with no match keeps lat/lon 0 and type -1.
					for (int i=0;i<Mappa_Convs_Nomi_Temp.size();i++) {
						for (int j=0;j<convs.size();j++) {
							if (Mappa_Convs_Id_Temp.get(i)!=null && Mappa_Convs_Id_Temp.get(i).equals(convs.get(j).getid())) {
								Mappa_Convs_Lat_Temp[i] = convs.get(j).getLocation().lat;
								Mappa_Convs_Lon_Temp[i] = convs.get(j).getLocation().lon;
								Mappa_Convs_Tipo_Temp.set(i, convs.get(j).getTipo());
							}
						}
					}
					Log.i("MAPPA", "OPEN");
					((Menu_Activity) getActivity()).Mappa_Convs_Id = Mappa_Convs_Id_Temp;
					((Menu_Activity) getActivity()).Mappa_Convs_Nomi = Mappa_Convs_Nomi_Temp;
					((Menu_Activity) getActivity()).Mappa_Convs_Tipo = Mappa_Convs_Tipo_Temp;
					((Menu_Activity) getActivity()).Mappa_Convs_Lat = Mappa_Convs_Lat_Temp;
					((Menu_Activity) getActivity()).Mappa_Convs_Lon = Mappa_Convs_Lon_Temp;
					((Menu_Activity) getActivity()).displayView(2212);
                    return true;
	        	} else {
                    if (getActivity() != null) {
                        ((Menu_Activity) getActivity()).showAToast("La ricerca effettuata non ha prodotto nessun risultato");
                    }
                }
                return true;
	        // Opens the same filters view as a click on the header row, chosen by TIPO.
	        case R.id.filters:
	        	Log.d("click_to_filters", ""+TIPO);
	        	if (TIPO == 1) {
					((Menu_Activity) getActivity()).displayView(202);
				} else {
					((Menu_Activity) getActivity()).displayView(201);
				}
	    		return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

    /**
     * Stores the mode under orderList in the OrderListPreference file; a null mode or a detached
     * fragment stores nothing.
     */
    public void saveOrderGlobal(String type) {
        if (type != null) {
            if (getActivity() != null && getActivity().getApplicationContext() != null) {
                putPref("orderList", type, this.getActivity().getApplicationContext());
            }
        }
        Log.d("RISULTATI_RICERCA", "ORDER SAVED: " + type);
    }

    /**
     * Returns "" when the fragment is detached and null when nothing was ever stored, which is why
     * callers check for null before comparing.
     */
    public String readOrderGlobal() {
        String order = "";
        if (getActivity() != null && getActivity().getApplicationContext() != null) {
            order = getPref("orderList", getActivity().getApplicationContext());
        }
        Log.d("RISULTATI_RICERCA", "ORDER READ: " + order);
        return order;
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background.
     */
    public static void putPref(String key, String value, Context context) {
        SharedPreferences settings = context.getSharedPreferences("OrderListPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Reads from the same OrderListPreference file that putPref writes; a missing key gives null.
     */
    public static String getPref(String key, Context context) {
        SharedPreferences settings = context.getSharedPreferences("OrderListPreference", Context.MODE_PRIVATE);
        return settings.getString(key, null);
    }
	
	
	/**
	 * Lower-cases the text, then upper-cases the first letter after the start or after a space,
	 * '.', apostrophe, '/', '\\' or '-'. "VIA DEL CORSO-NORD" gives "Via Del Corso-Nord", and
	 * "l'aquila" gives "L'Aquila". Digits do not reset the flag, so "12abc" gives "12Abc".
	 */
	public static String capitalizeString(String str) {
        char[] chars = str.toLowerCase().toCharArray();
        boolean found = false;
        for (int i=0; i<chars.length; i++) {
          if (!found && Character.isLetter(chars[i])) {
            chars[i] = Character.toUpperCase(chars[i]);
            found = true;
          } else if (Character.isWhitespace(chars[i]) || chars[i]=='.' || chars[i]=='\'' || chars[i]=='/' || chars[i]=='\\' || chars[i]=='-') {
            found = false;
          }
        }
        return String.valueOf(chars);
      }
	
	
	/**
	 * A detached fragment counts as having no network.
	 */
	private boolean isNetworkAvailable() {
			if (getActivity() != null) {
				ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
				return activeNetworkInfo != null && activeNetworkInfo.isConnected();
			} else {
				return false;
			}
	}
	
	/**
	 * Runs the request for URL_RICERCA off the UI thread and parses the JSON array into the
	 * fragment's convs field; onPostExecute receives that same list.
	 */
	private class DownConv extends AsyncTask<Void, Void, List<Object_Convenzionato> > {
		/**
		 * Set by either catch. It keeps the failure text from being replaced by the no-results
		 * message, and it triggers a toast after the list is rebuilt.
		 */
		boolean download_failed = false;
		@Override
	    protected void onPreExecute () {
			if (getActivity() != null) {
				// Shows a progress dialog that the user can cancel and sets the message view text
				// while the request runs.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						aDialog = ProgressDialog.show(getActivity(), "", "Download in corso...", true);
						aDialog.setIndeterminate(false);
						aDialog.setCancelable(true);
						aDialog.show();
						testo.setText("Download in corso...");
					}
				});
			}
		}
		
		@Override
		protected List<Object_Convenzionato> doInBackground(Void... params) {
			// convs is replaced before the request, so after a failure the field holds only the
			// entries parsed before the exception.
			convs = new ArrayList<Object_Convenzionato>();
			try { 
				// Spaces and '+' are both sent as %20.
				String url_richiesta = URL_RICERCA.replace(" ", "%20");
				url_richiesta = url_richiesta.replaceAll("\\+", "%20");
				// A positive radius turns a filtered URL into a radius search: provincia and
				// comuni are removed, and metri, lat and lon are appended with '&'. A URL with
				// neither filter is sent unchanged, without the radius parameters.
				if (metri > 0 && (url_richiesta.contains("provincia") || url_richiesta.contains("comuni"))) {
					if (url_richiesta.contains("provincia")) {
                        url_richiesta = deleteUrlValue(url_richiesta, "provincia");
					}
					if (url_richiesta.contains("comuni")) {
						url_richiesta = deleteUrlValue(url_richiesta, "comuni");
                    }
                    url_richiesta += "&metri=" + metri + "&lat=" + MY_LAT + "&lon=" + MY_LON;
				}
            	URL url = new URL(url_richiesta);
				Log.d("url", ""+url_richiesta);
				// The body is read line by line and joined without line breaks, which JSON parsing
				// does not need. The reader and the connection are closed in finally blocks even
				// when reading throws.
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                StringBuilder responseStrBuilder = new StringBuilder(); 
				try {
					BufferedInputStream reader = new BufferedInputStream(urlConnection.getInputStream()); 
					BufferedReader streamReader = new BufferedReader(new InputStreamReader(reader)); 
					try {
						String inputStr; 
						while ((inputStr = streamReader.readLine()) != null) {
							responseStrBuilder.append(inputStr); 
						}
					} finally {
						streamReader.close();
					}
				} finally {
					urlConnection.disconnect();
				}
				// The body must be a JSON array; anything else throws and ends up in the catch
				// below.
				JSONArray jArray = new JSONArray(responseStrBuilder.toString());
				// With a known position and a radius other than -1, the first format is parsed.
				// One company entry is added per element of each company's location array; missing
				// text fields become "N.D.", and contacts are never set.
				if (MY_LAT != -1 && MY_LON != -1 && metri != -1) {
					for (int i=0; i<jArray.length(); i++) {
						JSONObject json_data = jArray.getJSONObject(i); // Data obj of the array
						
						// EXTRACT LOCATION INFORMATIONS
						String string_convs_location;
						JSONArray jArray_location;
						if (!json_data.isNull("location") && json_data.getString("location")!=null && !json_data.getString("location").equals("")) {
							string_convs_location = json_data.getString("location");
							jArray_location = new JSONArray(string_convs_location); // Location obj of the array
							for (int j=0; j<jArray_location.length(); j++) {
								if (!json_data.isNull("id") && json_data.getString("id")!=null && !json_data.getString("id").equals("")) {
									Object_Convenzionato e = new Object_Convenzionato();
									convs.add(e);
									convs.get(convs.size()-1).setId(json_data.getString("id")); // Id of the company
									if (!json_data.isNull("name") && json_data.getString("name")!=null && !json_data.getString("name").equals("")) { // Name of the company
										// The name is capitalized and then " E " is lowered, so
										// "PANE E VINO" becomes "Pane e Vino".
										String text = capitalizeString(json_data.getString("name"));
										convs.get(convs.size()-1).setNome(text.replace(" E ", " e ")); 
									}

									if (!json_data.isNull("rating") && json_data.getString("rating")!=null && !json_data.getString("rating").equals("")) { // Rating of the company
										// Non-numeric rating text makes parseFloat throw, which
										// ends the whole parse through the outer catch.
										convs.get(convs.size()-1).setRating(Float.parseFloat(json_data.getString("rating")));
									}
									
									// Quality defaults to "0", which update_list shows as 0 in the
									// OS column.
									if (!json_data.isNull("quality") && json_data.getString("quality")!=null && !json_data.getString("quality").equals("") && !json_data.getString("quality").toLowerCase().equals("null")) { // Quality of the company
										e.setQuality(json_data.getString("quality"));
									} else {
										e.setQuality("0");
									}
									
									if (!json_data.isNull("ristorazione") && json_data.getString("ristorazione")!=null && !json_data.getString("ristorazione").equals("")) { // Type of the company
										// The ristorazione value becomes the company type, with -1
										// when it is missing; a row click copies it into TIPO.
										convs.get(convs.size()-1).setTipo(Integer.parseInt(json_data.getString("ristorazione")));
									} else {
										convs.get(convs.size()-1).setTipo(-1);
									}
									
									if (!json_data.isNull("logoSrc") && json_data.getString("logoSrc")!=null && !json_data.getString("logoSrc").equals("")) { // Logo of the company
										convs.get(convs.size()-1).setLogo(json_data.getString("logoSrc"));
									}
									
									if (!json_data.isNull("location") && json_data.getString("location")!=null && !json_data.getString("location").equals("")) {
										string_convs_location = json_data.getString("location");
										JSONArray jArray_location_copy = new JSONArray(string_convs_location); // Location obj of the array
									
										// Location is an inner class, so it is created on the
										// company entry it belongs to.
										Object_Convenzionato.Location l = convs.get(convs.size()-1).new Location();
										for (int k=0; k<jArray_location_copy.length(); k++) {
											JSONObject json_data_location = jArray_location.getJSONObject(j); 
											
											String indirizzo = "";
											if (!json_data_location.isNull("address") && json_data_location.getString("address")!=null && !json_data_location.getString("address").equals("")) {
												// fromHtml strips tags and decodes entities; API N
												// and later need the flags argument, and older
												// versions use the single-argument form.
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
												    indirizzo = Html.fromHtml(json_data_location.getString("address"), 0).toString(); // Address of the company
												} else {
												    indirizzo = Html.fromHtml(json_data_location.getString("address")).toString(); // Address of the company
												}
												indirizzo = capitalizeString(indirizzo);
											} else {
												indirizzo = "N.D.";
											}
											String citta = "";
											if (!json_data_location.isNull("city") && json_data_location.getString("city")!=null && !json_data_location.getString("city").equals("")) {
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
													citta = Html.fromHtml(json_data_location.getString("city"), 0).toString();
												} else {
													citta = Html.fromHtml(json_data_location.getString("city")).toString();
												}
												citta = capitalizeString(citta);
											} else {
												citta = "N.D.";
											}
											String provincia = "";
											if (!json_data_location.isNull("province") && json_data_location.getString("province")!=null && !json_data_location.getString("province").equals("")) {
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
													provincia = Html.fromHtml(json_data_location.getString("province"), 0).toString();
												} else {
													provincia = Html.fromHtml(json_data_location.getString("province")).toString();
												}
												provincia = capitalizeString(provincia);
											} else {
												provincia = "N.D.";
											}
											String zipCode = "";
											if (!json_data_location.isNull("zipCode") && json_data_location.getString("zipCode")!=null && !json_data_location.getString("zipCode").equals("")) {
												zipCode = json_data_location.getString("zipCode");
											} else {
												zipCode = "N.D.";
											}
											
											// Coordinates start at -1. The checks below set them
											// to 0 when the key is null or the text is "null", so
											// only an empty-string coordinate stays at -1.
											double lat = -1;
											if (!json_data_location.isNull("latitude") && json_data_location.getString("latitude")!=null && !json_data_location.getString("latitude").equals("")) { 
												lat = json_data_location.getDouble("latitude");
											}
											
											double lon = -1;
											if (!json_data_location.isNull("longitude") && json_data_location.getString("longitude")!=null && !json_data_location.getString("longitude").equals("")) {
												lon = json_data_location.getDouble("longitude");
											}
											
											if (indirizzo.equals("null")) {
												indirizzo = "N.D.";
											}
											if (citta.equals("null")) {
												citta = "N.D.";
											}
											if (provincia.equals("null")) {
												provincia = "N.D.";
											}
											if (provincia.equals("null")) {
												provincia = "N.D.";
											}
											if (json_data_location.isNull("latitude") || json_data_location.getString("latitude").equals("null")) {
												lat = 0;
											} 
											if (json_data_location.isNull("longitude") || json_data_location.getString("longitude").equals("null")) {
												lon = 0;
											}
											l.setIndirizzo(indirizzo);
											l.setCitta(citta);
											l.setProvincia(provincia);
											l.setZipcode(zipCode);
											l.setLat(lat);
											l.setLon(lon);
											
											convs.get(convs.size()-1).setLocation(l);
										}
									}
								}
							}
						}	
					}
				} else {
					// In this branch n walks jArray and i is the index in convs of the company
					// added in the current step, so an element skipped for a missing id does not
					// shift later companies.
					for (int n=0, i=convs.size(); n<jArray.length(); n++, i=convs.size()) {
						JSONObject json_data = jArray.getJSONObject(n); // Data obj of the array
						if (!json_data.isNull("id") && json_data.getString("id")!=null && !json_data.getString("id").equals("")) {
							Object_Convenzionato e = new Object_Convenzionato();
							convs.add(e);
							convs.get(i).setId(json_data.getString("id")); // Id of the company
							if (!json_data.isNull("name") && json_data.getString("name")!=null && !json_data.getString("name").equals("")) { // Name of the company
								String text = capitalizeString(json_data.getString("name"));
                                convs.get(i).setNome(text.replace(" E ", " e ")); 
                            } else {
								// A company without a name gets a placeholder, so sorting by name
								// and filtering by query always have text in this branch.
								convs.get(i).setNome("Nome Convenzionato");
							}
							// In this branch the text "null" is also skipped, so the rating keeps
							// its default.
							if (!json_data.isNull("rating") && json_data.getString("rating")!=null && !json_data.getString("rating").equals("") && !json_data.getString("rating").toLowerCase().equals("null")) { // Rating of the company
								convs.get(i).setRating(Float.parseFloat(json_data.getString("rating")));
							}
							if (!json_data.isNull("quality") && json_data.getString("quality")!=null && !json_data.getString("quality").equals("") && !json_data.getString("quality").toLowerCase().equals("null")) { // Quality of the company
								e.setQuality(json_data.getString("quality"));
							} else {
								e.setQuality("0");
							}
							if (!json_data.isNull("ristorazione") && json_data.getString("ristorazione")!=null && !json_data.getString("ristorazione").equals("")) { // Type of the company
								convs.get(i).setTipo(Integer.parseInt(json_data.getString("ristorazione")));
							} else {
								convs.get(i).setTipo(-1);
							}
							if (!json_data.isNull("logoSrc") && json_data.getString("logoSrc")!=null && !json_data.getString("logoSrc").equals("") && !json_data.getString("logoSrc").toLowerCase().equals("null")) { // Logo of the company
								convs.get(i).setLogo(json_data.getString("logoSrc"));
							}
							// Every element of the location array writes into the same Location
							// object, so the company ends up with the last element's values.
							// Missing fields stay "" and coordinates stay 0.
							if (!json_data.isNull("location") && json_data.getString("location")!=null && !json_data.getString("location").equals("") && !json_data.getString("location").toLowerCase().equals("null")) {
								
								// EXTRACT LOCATION INFORMATIONS
								String string_convs_location = json_data.getString("location");
								JSONArray jArray_location = new JSONArray(string_convs_location); // Location obj of the array
								
								Object_Convenzionato.Location l = convs.get(i).new Location();
								for (int j=0; j<jArray_location.length(); j++) {
									JSONObject json_data_location = jArray_location.getJSONObject(j); 
									
									String indirizzo = "";
									if (!json_data_location.isNull("address") && json_data_location.getString("address")!=null && !json_data_location.getString("address").equals("") && !json_data_location.getString("address").toLowerCase().equals("null")) {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
											indirizzo = Html.fromHtml(json_data_location.getString("address"), 0).toString(); // Address of the company
										} else {
											indirizzo = Html.fromHtml(json_data_location.getString("address")).toString(); // Address of the company
										}
										indirizzo = capitalizeString(indirizzo);
									}
									String citta = "";
									if (!json_data_location.isNull("city") && json_data_location.getString("city")!=null && !json_data_location.getString("city").equals("") && !json_data_location.getString("city").toLowerCase().equals("null")) {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
											citta = Html.fromHtml(json_data_location.getString("city"), 0).toString();
										} else {
											citta = Html.fromHtml(json_data_location.getString("city")).toString();
										}
										citta = capitalizeString(citta);
									}
									String provincia = "";
									if (!json_data_location.isNull("province") && json_data_location.getString("province")!=null && !json_data_location.getString("province").equals("") && !json_data_location.getString("province").toLowerCase().equals("null")) {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
											provincia = Html.fromHtml(json_data_location.getString("province"), 0).toString();
										} else {
											provincia = Html.fromHtml(json_data_location.getString("province")).toString();
										}
										provincia = capitalizeString(provincia);
									}
									String zipCode = "";
									if (!json_data_location.isNull("zipCode") && json_data_location.getString("zipCode")!=null && !json_data_location.getString("zipCode").equals("") && !json_data_location.getString("zipCode").toLowerCase().equals("null")) {
										zipCode = json_data_location.getString("zipCode");
									}
									
									double lat = 0;
									if (!json_data_location.isNull("latitude") && json_data_location.getString("latitude")!=null && !json_data_location.getString("latitude").equals("") && !json_data_location.getString("latitude").toLowerCase().equals("null")) { 
										lat = json_data_location.getDouble("latitude");
									}
									
									double lon = 0;
									if (!json_data_location.isNull("longitude") && json_data_location.getString("longitude")!=null && !json_data_location.getString("longitude").equals("") && !json_data_location.getString("longitude").toLowerCase().equals("null")) { 
										lon = json_data_location.getDouble("longitude");
									}
									
									if (indirizzo.equals("null")) {
										indirizzo = "N.D.";
									}
									if (citta.equals("null")) {
										citta = "N.D.";
									}
									if (provincia.equals("null")) {
										provincia = "N.D.";
									}
									if (provincia.equals("null")) {
										provincia = "N.D.";
									}
									if (json_data_location.isNull("latitude") || json_data_location.getString("latitude").toLowerCase().equals("null")) {
										lat = 0;
									} 
									if (json_data_location.isNull("longitude") || json_data_location.getString("longitude").toLowerCase().equals("null")) {
										lon = 0;
									}
									
									l.setIndirizzo(indirizzo);
									l.setCitta(citta);
									l.setProvincia(provincia);
									l.setZipcode(zipCode);
									l.setLat(lat);
									l.setLon(lon);
									convs.get(i).setLocation(l);
								}
							} else {
								// Without location data, an empty Location with coordinates 0 is
								// set, so update_list and the click handler always find one in
								// this branch.
								Object_Convenzionato.Location l = convs.get(i).new Location();
								l.setIndirizzo("");
								l.setCitta("");
								l.setProvincia("");
								l.setZipcode("");
								l.setLat(0);
								l.setLon(0);
								convs.get(i).setLocation(l);
							}
							
							// contact must be an object holding phone, mobile, email and web
							// arrays. A missing array throws JSONException, which ends the parse
							// and keeps the entries parsed so far.
							if (!json_data.isNull("contact") && json_data.getString("contact")!=null && !json_data.getString("contact").equals("") && !json_data.getString("contact").toLowerCase().equals("null")) {
								// EXTRACT CONTACT INFORMATIONS
								json_data.getString("contact");
								JSONObject json_data_phones = json_data.getJSONObject("contact");
								JSONArray jArray_phones = json_data_phones.getJSONArray("phone"); // Phones obj of the array
								String[] t = new String[jArray_phones.length()];
								for (int k=0; k<jArray_phones.length(); k++) {
									t[k] = jArray_phones.getString(k);
								}
								JSONArray jArray_mobiles = json_data_phones.getJSONArray("mobile"); // Mobile obj of the array
								String[] c = new String[jArray_mobiles.length()];
								for (int k=0; k<jArray_mobiles.length(); k++) {
									c[k] = jArray_mobiles.getString(k);
								}
								JSONArray jArray_emails = json_data_phones.getJSONArray("email"); // Emails obj of the array
								String[] email = new String[jArray_emails.length()];
								for (int k=0; k<jArray_emails.length(); k++) {
									email[k] = jArray_emails.getString(k);
								}
								JSONArray jArray_sites = json_data_phones.getJSONArray("web"); // Sites obj of the array
								String[] web = new String[jArray_sites.length()];
								for (int k=0; k<jArray_sites.length(); k++) {
									web[k] = jArray_sites.getString(k);
								}
								
								Object_Convenzionato.Contatti c2 = convs.get(i).new Contatti();
								c2.setTelefono(t);
								c2.setCellulare(c);
								c2.setEmail(email);
								c2.setSito(web);
								convs.get(i).setContatti(c2);
							} else {
								// Without contact, empty arrays are set, so the click handler
								// joins nothing and passes no contact text.
								Object_Convenzionato.Contatti c2 = convs.get(i).new Contatti();
								String[] t = new String[]{};
								String[] c = new String[]{};
								String[] email = new String[]{};
								String[] web = new String[]{};
								c2.setTelefono(t);
								c2.setCellulare(c);
								c2.setEmail(email);
								c2.setSito(web);
								convs.get(i).setContatti(c2);
							}
						}
					}
				}
			} catch (Exception ex) {
				// Any failure marks the download as failed and shows an error text in the message
				// view; the partly filled convs is still returned.
				download_failed = true;
				Log.d("Qui", "Allarme!");
				ex.printStackTrace();
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() { 
						  public void run() {
							  Log.d("ERRORE DOWNLOAD", "Il Download dei convenzionati non è andato a buon fine [0_1].");
							  testo.setText("Il Download dei menu non è andato a buon fine.");
						  }
					});
				} else {
					return convs;
				}
			} catch (OutOfMemoryError em) {
				// An out-of-memory error is handled like the other failures, but with its own text
				// in the message view.
				download_failed = true;
				Log.d("Qui", "Allarme!");
				em.printStackTrace();
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() { 
						  public void run() {
							  Log.d("ERRORE DOWNLOAD", "Il Download dei convenzionati non è andato a buon fine [0_2].");
							  testo.setText("Il Download dei menu non è andato a buon fine per un errore di memoria del dispositivo.");
						  }
					});
				} else {
					return convs;
				}
			}
			return convs;
		}
		
		@Override
	    protected void onProgressUpdate (Void... values) {}

		@Override
	    protected void onPostExecute(List<Object_Convenzionato>  convs) {
			if (aDialog != null) {
				aDialog.dismiss();
			}
			// The activity's list is replaced only when it already holds entries.
			if (getActivity() != null && ((Menu_Activity) getActivity()).convs!= null && ((Menu_Activity) getActivity()).convs.size() > 0) {
				((Menu_Activity) getActivity()).convs = convs;
			}
			if (convs != null && convs.size() > 0) {
                Log.d("READ ORDER PREFERRED", "VALUE: " + readOrderGlobal());
                if (readOrderGlobal() != null) {
                    MODALITA = readOrderGlobal();
                    if (MODALITA.equals("p")) {
                        MODALITA = "";
                    }
                } else {
                    MODALITA = "";
                }

        		if (MODALITA.equals("r")) {
    				order_list_rating();
    			} else if (MODALITA.equals("d")) {
    				order_list_name();
    			} else {
    				order_list_name();
    			}
			} else {

                Log.d("READ ORDER PREFERRED", "VALUE: " + readOrderGlobal());
                if (readOrderGlobal() != null) {
                    MODALITA = readOrderGlobal();
                    if (MODALITA.equals("p")) {
                        MODALITA = "";
                    }
                } else {
                    MODALITA = "";
                }

				if (MODALITA.equals("r")) {
					order_list_rating();
				} else if (MODALITA.equals("d")) {
					order_list_name();
				} else {
					order_list_name();
				}
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d("ERRORE DOWNLOAD", "Il Download dei convenzionati non è andato a buon fine [0_1].");
							// Without this check, a failed download would have its error text
							// overwritten by the no-results message.
							if (!download_failed) {
								testo.setText("La ricerca effettuata non ha prodotto nessun risultato");
							}
						}
					});
				}
			}
			
			// Inflating needs an attached activity; if it fails, header stays null and no header
			// text is set.
			View header= null;
			try {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				header = inflater.inflate(R.layout.header_results, list, false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			
			if (header != null) {
				
				TextView textView1;
				
				textView1 = (TextView) header.findViewById(R.id.textView1);
				
				if (textView1 != null) {
				
					// Header text: with a radius, "Distanza in metri: 500"; otherwise the city
					// name when a city is selected, "Roma e provincia" for a province alone, and
					// "Località: tutte" when neither is set. Push URLs use the fields, and other
					// URLs read the activity's preferences again.
					if (URL_RICERCA != null && URL_RICERCA.contains("push=1")) {
						if (metri > 0) {
							textView1.setText("Distanza in metri: " + metri);
						} else {
							if (id_cit_selected.equals("")) {
								if (id_prov_selected.equals("")) {
									textView1.setText("Località: tutte");
								} else {
									textView1.setText("Località: " + prov_selected + " e provincia");
								}
							} else {
								textView1.setText("Località: " + cit_selected);
							}
						}
					} else {
						if (metri > 0) {
							textView1.setText("Distanza in metri: " + metri);
						} else {
							if (((Menu_Activity)getActivity()).getPref("prov_name", getActivity().getApplicationContext()) != null && 
									!((Menu_Activity)getActivity()).getPref("prov_name", getActivity().getApplicationContext()).equals("")) {
								if (((Menu_Activity)getActivity()).getPref("cit_id", getActivity().getApplicationContext()) != null && 
										!((Menu_Activity)getActivity()).getPref("cit_id", getActivity().getApplicationContext()).equals("")) {
									textView1.setText("Località: " + ((Menu_Activity)getActivity()).getPref("cit_name", getActivity().getApplicationContext()));
								} else {
									if (((Menu_Activity)getActivity()).getPref("prov_id", getActivity().getApplicationContext()) != null && 
											!((Menu_Activity)getActivity()).getPref("prov_id", getActivity().getApplicationContext()).equals("")) {
										textView1.setText("Località: " + ((Menu_Activity)getActivity()).getPref("prov_name", getActivity().getApplicationContext()) + " e provincia");
									} else {
										textView1.setText("Località: tutte");
									}
								}
							} else {
								textView1.setText("Località: tutte");
							}
						}
					}
				}
			}
			list.addHeaderView(header);
	        
            // update_list also runs on an empty result, so the empty adapter is set; when
            // download_failed is set, a failure toast follows.
            update_list(MODALITA, "");
            if (download_failed && getActivity() != null) {
                ((Menu_Activity) getActivity()).showAToast("Il Download dei convenzionati non è andato a buon fine.");
            }
		}
	}
	
	
	// Removes the key=value pair together with one '&' next to it
	String deleteUrlValue(String main_string, String key_string) {
		// Finds the value's span the same way parseUrlValue does. index - 1 is read below, so the
		// key must be present and not at position 0; callers check contains() first.
		int index = main_string.indexOf(key_string);
		int start_int = 0;
		int end_int = main_string.length();
		if (index == 0 || index == -1) {} else {
			boolean get_end_index = false;
			for (int i=index;i<main_string.length();i++) {
				if (start_int == 0) {
					if (main_string.charAt(i) == '=') {
						start_int = i+1;
					}
				} else if (!get_end_index) {
					if (main_string.charAt(i) == '&') {
						end_int = i;
						get_end_index = true;
                        break;
					}
				}
			}
		}

		// index - 1 drops the '&' in front of the key, so the kept tail starting at end_int
		// brings its own '&'. A '?' in front of the key is kept, and the tail's '&' is dropped.
		String new_url = main_string.substring(0, index - 1);
		// "...php?a=1&provincia=5&comuni=7" minus provincia gives "...php?a=1&comuni=7".
		// "...php?provincia=5&comuni=7" gives "...php?comuni=7", because end_int is moved past the
		// '&'.
		if (main_string.charAt(index - 1) == '?') {
			new_url += "?";
			if (end_int < main_string.length()) {
				end_int++;
			}
		}
		if (main_string.length() > end_int) {
			new_url += (main_string.substring(end_int, main_string.length()));
		}
		return new_url;
	}
	
	
	/**
	 * requestCode 1 with RESULT_OK carries speech recognizer results; the first one is used as a
	 * name filter for update_list. Any other result shows the "Nessun risultato" toast.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		String results_str = "";
		if (getActivity() != null) {
			RESULTS.clear();
			if (requestCode==1 && resultCode==Activity.RESULT_OK) {
				ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				for (int i=0;i<results.size();i++) {
					RESULTS.add(results.get(i));
				}
			}
			if (RESULTS != null && RESULTS.size() > 0) {
				update_list(MODALITA, results_str+RESULTS.get(0));
				RESULTS.clear();
			} else if (getActivity() != null) {
				((Menu_Activity) getActivity()).showAToast("Nessun risultato");
			}
		} else {
			if (getActivity() != null) {
				((Menu_Activity) getActivity()).showAToast("Nessun risultato");
			}
		}
	} 
    
    /**
     * Case-sensitive name order used by order_list_name.
     */
    public class CustomComparator_name implements Comparator<Object_Convenzionato> {
        @Override
        public int compare(Object_Convenzionato b1, Object_Convenzionato b2) {
           return b1.getNome().compareTo(b2.getNome());
        }
    }
    
    /**
     * Compares the Float.toString texts of the two ratings, so 4.5 and 3.0 are compared as "4.5"
     * and "3.0"; order_list_rating reverses the result.
     */
    public class CustomComparator_rating implements Comparator<Object_Convenzionato> {
        @Override
        public int compare(Object_Convenzionato b1, Object_Convenzionato b2) {
           return Float.toString(b1.getRating()).compareTo(Float.toString(b2.getRating()));
        }
    }


    /**
     * Position 0 is the header row when one has been added.
     */
    public void resetListScroll() {
        Log.i("Risultati Ricerca", "resetListScroll()");
        if (getActivity() != null && list != null) {
            list.setSelection(0);
        }
    }

	
	/**
	 * The state is restored before super.onResume, so returning from the detail screen keeps the
	 * previous scroll position.
	 */
	@Override
	public void onResume() {
		if (getActivity() != null) {
			if (list != null && state != null) {
				Log.d(TAG, "onResume");
				list.onRestoreInstanceState(state);
			} else if (list != null) {
				list.setSelection(0);
			}
		}
		super.onResume();
	}

	/**
	 * The progress dialog is dismissed and cleared so it does not outlive the visible fragment,
	 * and the scroll state is kept for onResume.
	 */
	@Override
	public void onPause() {
		if (getActivity() != null) {
			if (aDialog != null) {
				aDialog.dismiss();
				aDialog = null;
			}
			if (list != null) {
				state =  list.onSaveInstanceState();
			}
		}
		super.onPause();
	}

	/**
	 * Repeats the onPause steps, so the dialog and the saved state are handled even if only onStop
	 * runs them.
	 */
	@Override
	public void onStop() {
		if (getActivity() != null) {
			if (aDialog != null) {
				aDialog.dismiss();
				aDialog = null;
			}
			if (list != null) {
				state =  list.onSaveInstanceState();
			}
		}
		super.onStop();
	}

	
	/**
	 * System.gc only asks the runtime to collect; it does not force a collection.
	 */
	@Override
	public void onDestroy() {
		if (getActivity() != null) {
			if (aDialog != null) {
				aDialog.dismiss();
				aDialog = null;
			}
		}
		Log.i("Risultati Ricerca Frag", "System.gc();");
		System.gc();
		super.onDestroy();
	}
}
