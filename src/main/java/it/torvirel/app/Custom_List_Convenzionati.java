/*
 * Adapter that renders rows of affiliated places from parallel lists indexed by row position;
 * modalita picks the layout and what the extra column shows. In "p" mode each row gets a delete
 * button whose confirmation stores the row id in idnow and starts DeletePref. DeletePref calls the
 * remove-bookmark endpoint with the host activity's USER and PASS and parses the returned JSON
 * array into Object_Convenzionato objects. It then hands them to the activity and refreshes the
 * favorites fragment. The context must be a Menu_Activity.
 */
package it.torvirel.app;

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

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Custom_List_Convenzionati extends ArrayAdapter<String>{
	
	private final AppCompatActivity context;
	
	/**
	 * Parallel lists share one index per row. nome is also passed to super, so its size sets the
	 * row count. logo, ids and extra are read without bounds checks and must be at least that
	 * long, while eccellenza, via and citta are range-checked.
	 */
	private final ArrayList<String> logo;
	private final ArrayList<String> nome;
	private final ArrayList<String> ids;
	private final ArrayList<Integer> eccellenza;
	private final ArrayList<String> via;
	private final ArrayList<String> citta;
	private final ArrayList<String> extra;
	/**
	 * "p" shows favorites with a delete button, "r" a rating, "d" a distance, "speciale_feste" a
	 * price, and "" no extra value.
	 */
	private final String modalita;
	
	/**
	 * Set on the UI thread when a deletion is confirmed, then read by DeletePref.doInBackground to
	 * build the request URL.
	 */
	private String idnow = "";
	
	/**
	 * Overwritten on every getView call, so these hold the most recently built row. Listeners
	 * capture position rather than these fields.
	 */
	SmartImageView immagine;
	TextView c_id, c_nome, c_citta, c_via, c_extra;
	RelativeLayout c_eccellenza;
	private ImageView c_cancel;
	/**
	 * Shared by DeletePref: created in onPreExecute and dismissed in onPostExecute.
	 */
	ProgressDialog aDialog;
	
	public Custom_List_Convenzionati(AppCompatActivity context, ArrayList<String> logo, ArrayList<String> ids, ArrayList<String> nomi,
			ArrayList<Integer> ecc, ArrayList<String> indirizzo,  ArrayList<String> citta,  ArrayList<String> rating, String modalita) {
		super(context, R.layout.risultati_list_item, nomi);
		this.context = context;
		this.logo = logo;
		this.nome = nomi;
		this.ids = ids;
		this.eccellenza = ecc;
		this.via = indirizzo;
		this.citta = citta;
		this.extra = rating;
		this.modalita = modalita;
	}
	
	
	/**
	 * Lowercases everything, then uppercases the first letter at the start and after each
	 * delimiter (whitespace, '.', apostrophe, '/', '\', '-'). For example "VIA DELL'ORTO-NORD"
	 * becomes "Via Dell'Orto-Nord". Non-letters that are not delimiters leave found unchanged, so
	 * "3a" becomes "3A". A null argument throws NullPointerException.
	 */
	public static String capitalizeString(String str) {
		char[] chArray = str.toLowerCase().toCharArray();
		boolean found = false;
		
		for (int i = 0; i < chArray.length; i++) {

			// Nota: per le maiuscole occidentali.
			if (!found && Character.isLetter(chArray[i])) {
				chArray[i] = Character.toUpperCase(chArray[i]);
				found = true;
			} else if (Character.isWhitespace(chArray[i]) || chArray[i]=='.' || chArray[i]=='\'' || chArray[i]=='/' || chArray[i]=='\\' || chArray[i]=='-') {
				// Vettore delimitatore.
				found = false;
			}
		}
		
		return String.valueOf(chArray);
	}
	
	
	/**
	 * Each call inflates a new row and does not reuse the recycled view argument.
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView;
		
		
		if (modalita.equals("p")) {
			
			// Only this layout supplies the cancel view, so c_cancel stays null until the first
			// "p" row is built.
			rowView= inflater.inflate(R.layout.preferiti_list_item, null, true);
			
			c_cancel = (ImageView) rowView.findViewById(R.id.cancel);			
			c_cancel.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(final View ve) {
					// The dialog text and the deleted id both come from the position captured by
					// this row's listener.
					new AlertDialog.Builder(context)
				    .setMessage("Sei sicuro di voler cancellare ''"+nome.get(position) + "'' dai tuoi preferiti?")
				    .setPositiveButton("Cancella", new DialogInterface.OnClickListener() {
		
				        public void onClick(DialogInterface dialog, int which) { 
				        	idnow = ids.get(position);
				        	// continue with delete
				        	
				        	Log.i("ELIMINAZIONE PREFERITO", "START");
				        	
				        	// Any Throwable while starting the task is only logged; the dialog has
				        	// already closed.
				        	try {				        		
				        		new DeletePref().execute();
				        	}
					        catch (Throwable t) {
								Log.d("TEST 1", "ERRORE");
								Log.d("ERRORE:", ""+t);
							} 
				        }
				     })
				    .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
				
				        public void onClick(DialogInterface dialog, int which) { 
				            // do nothing
				        }
				     })
				     .show();
				}
			
			
			
			});
		}
		
		else {
			rowView= inflater.inflate(R.layout.risultati_list_item, null, true);
		}
		
		 
		immagine = (SmartImageView) rowView.findViewById(R.id.logo);
		c_id = (TextView) rowView.findViewById(R.id.id_hidden);
		c_eccellenza = (RelativeLayout) rowView.findViewById(R.id.ecc_lay);
		c_nome = (TextView) rowView.findViewById(R.id.nome);
		c_via = (TextView) rowView.findViewById(R.id.via);
		c_citta = (TextView) rowView.findViewById(R.id.citta);
		c_extra = (TextView) rowView.findViewById(R.id.extra);
		
		// The image loads only when the logo is non-empty and neither "null" nor ends with "/null"
		// or "/Null". Otherwise the view is left as inflated.
		String log = logo.get(position);
		if (log != null && !log.equals("") && !log.toLowerCase().equals("null") && !log.endsWith("/null") && !log.endsWith("/Null")) {
			Glide.with(context)
			.load(logo.get(position))
			.centerCrop()
			.diskCacheStrategy(DiskCacheStrategy.RESULT)
			.into(immagine);
		}
		
		c_id.setText(ids.get(position));
		
		// An out-of-range index, a null entry or an empty name falls back to the placeholder
		// label.
		if (nome != null && nome.size()>0 && nome.size()>position && nome.get(position) !=null && !nome.get(position).equals("")) {
			c_nome.setText(nome.get(position));
		}
		else {
			c_nome.setText("Nome Convenzionato");
		}
		
		// The badge shows only when the value is exactly 1; 0, null or a missing entry hides it
		// and frees its space.
		if (eccellenza != null && eccellenza.size()>0 && eccellenza.size()>position && eccellenza.get(position) != null && eccellenza.get(position)==1) {
			c_eccellenza.setVisibility(View.VISIBLE);
		}
		else {
			c_eccellenza.setVisibility(View.GONE);
		}
		
		if (via != null && via.size()>0 && via.size()>position && via.get(position) != null && !via.get(position).equals("") && !via.get(position).toLowerCase().equals("null")) {
			c_via.setText(via.get(position));		
		}
		else {
			c_via.setText("");
		}
		
		
		if (citta != null && citta.size()>0 && citta.size()>position && citta.get(position) != null && !citta.get(position).equals("") && !citta.get(position).toLowerCase().equals("null")) {
			c_citta.setText(citta.get(position));		
		}
		else {
			c_citta.setText("");
		}
		
		// In "" and "p" modes the extra field stays invisible but keeps its space; only "p"
		// enables the delete button.
		if (modalita.equals("") || modalita.equals("p")) {
			
			c_extra.setVisibility(View.INVISIBLE);
			
			if (modalita.equals("p")) {		
				c_cancel.setVisibility(View.VISIBLE);
				c_cancel.setEnabled(true);
			}
		}
		
		else {
			/*ESPOSIZIONE RATING/DISTANZA/PREZZO*/
			
			if (c_cancel != null) {			
				c_cancel.setVisibility(View.INVISIBLE);
				c_cancel.setEnabled(false);
			}
			
			// Pads or trims the rating to four characters. "4" becomes "4." and then "4.00", "3.5"
			// becomes "3.50", and "4.1234" is cut to "4.12".
			if (modalita.equals("r")) {
				
				//ESPOSIZIONE RATING
				
				String rat = extra.get(position);
						
				if (rat.length() > 4) {
					rat = rat.substring(0, 4);
				}
				
				else if (rat.length() < 4 && !rat.equals("")) {
					if (!rat.contains(".")) {
						rat = rat+".";
					}
					
					do {
						rat = rat+"0";
					}
					while (rat.length() < 4);
				}
				
				// After padding, "0" becomes "0.00", and "null" already has four characters and
				// passes through unchanged. Both land here and show "N.D." on a light gray
				// background.
				if (!rat.equals("0") && !rat.equals("0.0") && !rat.equals("0.00") && !rat.equals("") && !rat.equals("null")) {						
					
					c_extra.setText(rat);
				}					
				
				else {
					c_extra.setText("N.D.");
					
					c_extra.setBackgroundColor(Color.LTGRAY);
 				} 
				
			}
			
			else if (modalita.equals("d")) {
				// An empty distance hides the field; otherwise the decimal point becomes a comma,
				// so "1.5" shows as "1,5".
				if (extra.get(position).equals("")) {
					c_extra.setVisibility(View.INVISIBLE);
				}
				else {
					//ESPOSIZIONE DISTANZA
					
					String dist = extra.get(position);
					dist = dist.replace(".", ",");
					
					c_extra.setText(dist);
				}
			}
			
			else if (modalita.equals("speciale_feste")) {
				
				c_citta.setTypeface(c_citta.getTypeface(), Typeface.BOLD);
				
				//ESPOSIZIONE PREZZO					
				if (extra.get(position).equals("")) {
					c_extra.setVisibility(View.INVISIBLE);
				}
				else {
					// The price uses a comma decimal and a euro sign, so "12.50" shows as "12,50
					// €" on a white drawable with black text.
					String compl = extra.get(position);
					compl = compl.replace(".", ",");
					
					c_extra.setText(compl + " €");
					
					c_extra.setBackground(getContext().getResources().getDrawable(R.drawable.edittext_white));
					c_extra.setTextColor(Color.BLACK);
				}				

			}
			
		}
		
		return rowView;
	}	
	

	/**
	 * Runs the removal request off the UI thread and turns the JSON response into the favorites
	 * list that onPostExecute stores in the activity.
	 */
	public class DeletePref extends AsyncTask<Void, Void, List<Object_Convenzionato>> {
		
		@Override
	    protected void onPreExecute() {
	        // The progress dialog cannot be cancelled and stays up until onPostExecute dismisses
	        // it.
	        context.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {							
					aDialog = ProgressDialog.show (context, "", "Attendere prego...", true);
					aDialog.setIndeterminate(false);
					aDialog.setCancelable(false);						
					aDialog.show();
				}
			});					

	    }

		@Override
		protected List<Object_Convenzionato> doInBackground(Void... params) {
			
			List<Object_Convenzionato> convs_pref = new ArrayList<>();
			
			try {
				
				// Credentials are read from the host activity, so getContext() must be a
				// Menu_Activity.
				String user = ((Menu_Activity)getContext()).USER;
				String pass = ((Menu_Activity)getContext()).PASS;
				
				// The logged URL omits the hash parameter that the real request carries.
				Log.d("test delete", Server.HOST + "/smartApp/json/remove_bookmark_new.php?username="
						+user.replace(" ", "%20")+"&id="+idnow);
				
				// Only the username is URI-encoded; the hash and idnow are appended as they are.
				URL remove_bookmark_new = new URL(Server.HOST + "/smartApp/json/remove_bookmark_new.php?username="
						+Uri.encode(user)+"&hash="+pass+"&id="+idnow);
					
				HttpURLConnection urlConn = (HttpURLConnection) remove_bookmark_new.openConnection();
				StringBuilder total = new StringBuilder();
				// The finally block disconnects even when reading the response throws.
				try {
					BufferedInputStream inStream = new BufferedInputStream(urlConn.getInputStream());

					BufferedReader r = new BufferedReader(new InputStreamReader(inStream));
					String line;
					while ((line = r.readLine()) != null) {
					    total.append(line);
					}
					r.close();
				} finally {
					urlConn.disconnect();
				}
				
				// A body that is not a JSON array throws here, which sends control to the catch
				// block and yields null.
				JSONArray josonArray = new JSONArray(total.toString());
				
				for(int k = 0; k < josonArray.length(); k++)
				{
					JSONObject josonObject = josonArray.getJSONObject(k);
					
					// Entries whose id is missing, empty or "null" are skipped, so indexes in the
					// result can be fewer than in the response.
					if (!josonObject.isNull("id") && josonObject.getString("id")!=null && !josonObject.getString("id").equals("") &&  !josonObject.getString("id").toLowerCase().equals("null")) {									
							
						// i is the index of the object added next, used by every setter below.
						int i = convs_pref.size();
						convs_pref.add(new Object_Convenzionato());
						
						//RECUPERO ID
						convs_pref.get(i).setId(josonObject.getString("id"));
						
						if (!josonObject.isNull("name") && josonObject.getString("name")!=null && !josonObject.getString("name").equals("")) {
							String nome = capitalizeString(josonObject.getString("name"));
							convs_pref.get(i).setNome(nome);
						}
						
						// A rating that is not numeric throws NumberFormatException, which
						// discards the whole result through the outer catch.
						if (!josonObject.isNull("rating") && josonObject.getString("rating")!=null && !josonObject.getString("rating").equals("") &&  !josonObject.getString("rating").toLowerCase().equals("null")) {									
							convs_pref.get(i).setRating(Float.parseFloat(josonObject.getString("rating")));								
						}
						
						// A missing quality is stored as "0" rather than left unset.
						if (!josonObject.isNull("quality") && josonObject.getString("quality")!=null && !josonObject.getString("quality").equals("") &&  !josonObject.getString("quality").toLowerCase().equals("null")) { 
							convs_pref.get(i).setQuality(josonObject.getString("quality"));
						}
						
						else {
							convs_pref.get(i).setQuality("0");
						}
						
						//RECUPERO IMMAGINE
						if (!josonObject.isNull("logoSrc") && josonObject.getString("logoSrc")!=null && !josonObject.getString("logoSrc").equals("") &&  !josonObject.getString("logoSrc").toLowerCase().equals("null")) {
							convs_pref.get(i).setLogo(josonObject.getString("logoSrc"));									
						}
						
						
						// location holds a JSON array encoded as a string, so it is read with
						// getString and parsed again.
						if (!josonObject.isNull("location") && josonObject.getString("location")!=null && !josonObject.getString("location").equals("") &&  !josonObject.getString("location").toLowerCase().equals("null")) {
							
							String sloc = josonObject.getString("location");
												
							JSONArray loc = new JSONArray(sloc);
							
							// The same Location instance is filled and passed to setLocation on
							// every pass of the loop below.
							Object_Convenzionato.Location locale = convs_pref.get(i).new Location();
							
							for(int j = 0; j < loc.length(); j++)
							{
								JSONObject loc_item = loc.getJSONObject(j);
								

								String via, citta, provincia, zip;								
								double lat, lon;
								
								if (!loc_item.isNull("address") && loc_item.getString("address")!=null && !loc_item.getString("address").equals("") &&  !loc_item.getString("address").toLowerCase().equals("null")) {
									via = capitalizeString(Html.fromHtml(loc_item.getString("address")).toString());
								}
								else {
									via = "";
								}
								
								
								if (!loc_item.isNull("city") && loc_item.getString("city")!=null && !loc_item.getString("city").equals("") &&  !loc_item.getString("city").toLowerCase().equals("null")) {
									citta = capitalizeString(Html.fromHtml(loc_item.getString("city")).toString());
								}
								else {
									citta = "";
								}
								
								
								if (!loc_item.isNull("province") && loc_item.getString("province")!=null && !loc_item.getString("province").equals("") &&  !loc_item.getString("province").toLowerCase().equals("null")) {									
									provincia = capitalizeString(Html.fromHtml(loc_item.getString("province")).toString());
								}
								else {
									provincia = "";
								}
								
								
								if (!loc_item.isNull("zipCode") && loc_item.getString("zipCode")!=null && !loc_item.getString("zipCode").equals("") &&  !loc_item.getString("zipCode").toLowerCase().equals("null")) {									
									zip = loc_item.getString("zipCode");
								}
								else {
									zip = "";
								}
								
								
								// When latitude is absent, lat is -1 here, and the check further
								// down then resets it to 0. An empty-string latitude stays -1,
								// because that check only matches null or "null".
								if (!loc_item.isNull("latitude") && loc_item.getString("latitude")!=null && !loc_item.getString("latitude").equals("") &&  !loc_item.getString("latitude").toLowerCase().equals("null")) {									
									lat = loc_item.getDouble("latitude");
								}
								else {
									lat = -1;
								}
								
							
								if (!loc_item.isNull("longitude") && loc_item.getString("longitude")!=null && !loc_item.getString("longitude").equals("") &&  !loc_item.getString("longitude").toLowerCase().equals("null")) {														
									lon = loc_item.getDouble("longitude");
								}									
								else {
									lon = -1;
								}
								
								
								if (via.toLowerCase().equals("null")) {
									via = "";
								}
								if (citta.toLowerCase().equals("null")) {
									citta = "";
								}
								if (provincia.toLowerCase().equals("null")) {
									provincia = "";
								}
								if (provincia.toLowerCase().equals("null")) {
									provincia = "";
								}
								if (loc_item.isNull("latitude") || loc_item.getString("latitude").toLowerCase().equals("null")) {
									lat = 0;
								}
								if (loc_item.isNull("longitude") || loc_item.getString("longitude").toLowerCase().equals("null")) {
									lon = 0;
								}
								
								//INSERISCO NELLO SPECIFICO
								locale.setIndirizzo(via);
								locale.setCitta(citta);
								locale.setProvincia(provincia);
								locale.setZipcode(zip);
								locale.setLat(lat);
								locale.setLon(lon);
								
								convs_pref.get(i).setLocation(locale);
							}							
						}
						
						else {
							Object_Convenzionato.Location locale = convs_pref.get(i).new Location();														
							locale.setIndirizzo("");
							locale.setCitta("");
							locale.setProvincia("");
							locale.setZipcode("");
							locale.setLat(0);
							locale.setLon(0);
							
							convs_pref.get(i).setLocation(locale);
						}
						
						
						// contact passes this string check but is then read as an object. A
						// missing phone, mobile, email or web array throws JSONException and
						// discards the whole result.
						if (!josonObject.isNull("contact") && josonObject.getString("contact")!=null && !josonObject.getString("contact").equals("") &&  !josonObject.getString("contact").toLowerCase().equals("null")) {
							
							JSONArray json_telefono = josonObject.getJSONObject("contact").getJSONArray("phone");
							String[] telefono = new String[json_telefono.length()];
							
							for (int ii = 0; ii < json_telefono.length(); ii++) {
								telefono[ii] = json_telefono.getString(ii);
							}
							
							
							JSONArray json_cellulare = josonObject.getJSONObject("contact").getJSONArray("mobile");
							String[] cellulare = new String[json_cellulare.length()];
							
							for (int ii = 0; ii < json_cellulare.length(); ii++) {
								cellulare[ii] = json_cellulare.getString(ii);
							}
							
							
							JSONArray json_email = josonObject.getJSONObject("contact").getJSONArray("email");
							String[] email = new String[json_email.length()];
							
							for (int ii = 0; ii < json_email.length(); ii++) {
								email[ii] = json_email.getString(ii);
							}
							
							
							JSONArray json_sito = josonObject.getJSONObject("contact").getJSONArray("web");
							String[] sito = new String[json_sito.length()];
							
							for (int ii = 0; ii < json_sito.length(); ii++) {
								sito[ii] = json_sito.getString(ii);
							}
							
							
							Object_Convenzionato.Contatti contatti = convs_pref.get(i).new Contatti();
							
							//INSERISCO NELLO SPECIFICO
							contatti.setTelefono(telefono);
							contatti.setCellulare(cellulare);
							contatti.setEmail(email);
							contatti.setSito(sito);
							
							convs_pref.get(i).setContatti(contatti);
							
						}
						
						else {
							// Without contacts, every list is set to an empty array rather than
							// null.
							Object_Convenzionato.Contatti contatti = convs_pref.get(i).new Contatti();
							
							String[] telefono = new String[0];
							String[] cellulare = new String[0];
							String[] email = new String[0];
							String[] sito = new String[0];
							
							//INSERISCO NELLO SPECIFICO
							contatti.setTelefono(telefono);
							contatti.setCellulare(cellulare);
							contatti.setEmail(email);
							contatti.setSito(sito);
							
							convs_pref.get(i).setContatti(contatti);
						}
					}		
				}
			} catch (Exception e) {
				Log.d("Qui", "Allarme!");
				e.printStackTrace();
				convs_pref = null;

				context.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						Log.d("ERRORE LOGIN", "L'operazione non è andata a buon fine");
						
						if (context!=null) {
							((Menu_Activity)context).showAToast("L'operazione non è andata a buon fine");								
						}
					}
				});			
			}
			
	        return convs_pref;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
		    //Invocato dal metodo publishProgress()
		}				

		@Override
		protected void onPostExecute(List<Object_Convenzionato> convs_pref) {	
		    
			if (aDialog!=null) aDialog.dismiss();
			
			// The stored list is replaced only on success, but the switch to view 3 and the
			// favorites refresh happen either way.
			if (convs_pref != null) ((Menu_Activity) context).convs_pref = convs_pref;
			
			((Menu_Activity) context).displayView(3);
			((Menu_Activity) context).frag_Preferiti.update_list(((Menu_Activity) context).frag_Preferiti.MODALITA, "");
		}
	}
}
