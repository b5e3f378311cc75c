package it.torvirel.app;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import it.torvirel.app.model.Point;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Menu_Fragment extends Fragment {
	ProgressDialog aDialog;
	String new_Barcode;
	String new_Cod_Punti;
	String new_Cognome;
	String new_Email;
	String new_Nascita;
	String new_Nome;
	String new_Num_Carta;
	String new_Scadenza_Carta;
	String new_limitDx;
	String new_limitSx;
	String new_no_points_desc;
	String new_no_points_title;
	ArrayList<Point> new_points_list;
	String new_points_total;
	String new_stato_carta;
	String new_url_rinnovo;

	boolean down_homeContent = false;
	boolean down_profile = false;

	ArrayList<String> new_top_categories = new ArrayList<>();
	ArrayList<String> new_top_images = new ArrayList<>();
	HashMap<String, ArrayList<String>> new_mappa_top_categories = new HashMap<>();

	// Controlla l'esito dell'aggiornamento delle top-categorie della home.
	private class DownHomeContent extends AsyncTask<Void, Void, Vector<String>> {
		@Override
		protected Vector<String> doInBackground(Void... values) {
			return new Vector<String>();
		}


		@Override
		protected void onProgressUpdate(Void... progress) {}


		/*
		 * Chiamata quando il metodo doInBackground(...) ha terminato la sua esecuzione.
		 */
		@Override
		protected void onPostExecute(Vector<String> result) {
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
			down_homeContent = true;
		}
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
			Vector<String> response = new Vector<>();
			URL url = null;
			try {
				String encodedUser = URLEncoder.encode(String.valueOf(((Menu_Activity) getActivity()).USER), "UTF-8");
				String encodedPass = URLEncoder.encode(String.valueOf(((Menu_Activity) getActivity()).PASS), "UTF-8");
				url = new URL(Server.HOST + "/smartApp/json/get_user_details_new.php?username=" + encodedUser + "&hash="+ encodedPass);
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
					new_Num_Carta = capitalizeString(obj.getString("cardID"));
				} else {
					new_Num_Carta = "Errore Download";
				}
				if (!obj.isNull("codicePunti") && obj.getString("codicePunti") != null && !obj.getString("codicePunti").equals("") && !obj.getString("codicePunti").toLowerCase().equals("null")) {
					new_Cod_Punti = obj.getString("codicePunti");
				} else {
					new_Cod_Punti = "Errore Download";
				}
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
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							new_no_points_title = Html.fromHtml(obj.getString("no_points_title"), Html.FROM_HTML_MODE_LEGACY).toString();
						} else {
							new_no_points_title = Html.fromHtml(obj.getString("no_points_title")).toString();
						}
					} else {
						new_no_points_title = "Non hai ancora ottenuto punti";
					}
					if (!obj.isNull("no_points_desc") && obj.getString("no_points_desc") != null && !obj.getString("no_points_desc").equals("") && !obj.getString("no_points_desc").toLowerCase().equals("null")) {
						new_no_points_desc = obj.getString("no_points_desc").replace("\\n", "</br>").replace("\n", "</br>");
					} else {
						new_no_points_desc = "";
					}
				}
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
			if (aDialog != null) {
				aDialog.dismiss();
			}
			if (getActivity() != null && ((Menu_Activity) getActivity()).loginDialog != null) {
				((Menu_Activity) getActivity()).loginDialog.dismiss();
			}
			if (getActivity() != null && new_points_list != null && new_points_total != null && new_limitSx != null && new_limitDx != null) {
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
			if (getActivity() != null && new_Nome != null && new_Cognome != null && new_Nascita != null && new_Email != null && new_Num_Carta != null && new_Scadenza_Carta != null && new_Cod_Punti != null && new_Barcode != null && new_stato_carta != null && new_url_rinnovo != null) {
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
}
