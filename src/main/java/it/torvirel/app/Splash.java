/*
 * Runs the app's startup download and login check, then hands the results to the hosting
 * Menu_Activity and opens its first view. Each onResume starts a 15-second watchdog timer,
 * launches DownInit (rules, provinces with cities, categories) and DownHomeContent (access banner,
 * movies, search flags, new companies, banners, top categories) together, and starts a thread that
 * polls five volatile completion flags. Once all five are true, the poller cancels the timer and
 * runs GetLogin, which reads the stored credentials. Without credentials, GetLogin copies the
 * downloaded fields into the activity and calls goTo. With credentials, it runs DownUserProfile,
 * which fills the profile, clears a rejected login, then copies the same fields and navigates. The
 * down_gen counter lets resetDown and later rounds retire an older poller, and errors or the
 * timeout show a retry dialog that calls downloadDati again.
 */
package it.torvirel.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.iid.FirebaseInstanceId;

import it.torvirel.app.adapter.NavDrawerListAdapter;
import it.torvirel.app.model.Award;
import it.torvirel.app.model.Film;
import it.torvirel.app.model.Point;
import it.torvirel.app.model.Search_Flag;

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
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds every downloaded value in its own fields until a copy step moves them into Menu_Activity,
 * so these fields are the shared state between the background tasks, the poller thread and the UI
 * thread.
 */
public class Splash extends Fragment {

	View rootView;

	/**
	 * Last result of isNetworkAvailable as read by amIConnected.
	 */
	boolean checkconnection;
	AlertDialog downalert;
	/**
	 * Progress dialog shown only by UnsetToken; every task's onPostExecute and each lifecycle
	 * callback dismisses it if present, and the lifecycle callbacks also set it back to null.
	 */
	ProgressDialog aDialog = null;
	/**
	 * User and Pass are only assigned when GetLogin returns three entries, so in other rounds they
	 * keep the values from an earlier round.
	 */
	String User;
	String Pass;
	/**
	 * Set to the activity's USER and PASS only when the profile request returns code "200" with a
	 * usable cardID; otherwise null, which makes DownUserProfile.onPostExecute wipe the stored
	 * login.
	 */
	String OnlineUser;
	String OnlinePass;
	String Id;
	/**
	 * flags0 and flags1 receive the search flags by their "ristorazione" type: "0" goes to flags0,
	 * "1" goes to flags1, "2" goes to both.
	 */
	ArrayList<Search_Flag> flags0;
	ArrayList<Search_Flag> flags1;
	/**
	 * One [id, text] pair per rule. It is replaced only when the init response has a non-empty
	 * rule array, so otherwise it keeps the previous round's value, which is null before any rule
	 * has been read.
	 */
	ArrayList<ArrayList<String>> regolamenti;
	/**
	 * One-shot watchdog created by callAsynchronousTask for each download round; cancelling it
	 * before 15 seconds pass is what stops the timeout dialog.
	 */
	Timer timer;
	/**
	 * Completion flags. They are written on the UI thread in the tasks' onPostExecute and read by
	 * the poller thread, so they are volatile to make each write visible to the poller.
	 */
	volatile boolean down_categs = false;
	volatile boolean down_cities = false;
	volatile boolean down_newConvs = false;
	volatile boolean down_homeContent = false;
	volatile boolean down_init = false;
	/**
	 * Generation counter for download rounds. downloadDati increments it and hands the new value
	 * to its poller, and resetDown increments it again, so any poller whose captured value no
	 * longer matches stops looping.
	 */
	volatile int down_gen = 0;

	/**
	 * The task instances are kept in fields so resetDown can cancel the ones of the current round;
	 * downloadDati and GetLogin replace them with fresh instances, because an AsyncTask can run
	 * only once.
	 */
	DownInit d_init = new DownInit();
	DownUserProfile d_profile = new DownUserProfile();
	DownHomeContent d_homecontent = new DownHomeContent();

	/**
	 * Push token waiting to be unregistered by UnsetToken; every path of that task resets it to
	 * "".
	 */
	private String tempToken = "";
	ArrayList<Award> awards_list = new ArrayList<Award>();
	ArrayList<Film> films = new ArrayList<Film>();

	/**
	 * top_categories and top_images are parallel lists filled by DownHomeContent, one name and one
	 * icon URL per top category, and mappa_top_categories maps each name to its sub-list.
	 */
	ArrayList<String> top_categories = new ArrayList<String>();
	ArrayList<String> top_images = new ArrayList<String>();
	HashMap<String, ArrayList<String>> mappa_top_categories = new HashMap<String, ArrayList<String>>();
	List<Object_Convenzionato> convs_new = new ArrayList<Object_Convenzionato>();

	/**
	 * Filled by DownInit. top_id_categorie, top_nomi_categorie and sub_cat_rows get one entry per
	 * kept category, so they line up by index.
	 */
	ArrayList<String> top_id_categorie = new ArrayList<String>();
	ArrayList<String> top_nomi_categorie = new ArrayList<String>();
	/**
	 * Filled by DownInit. id_provincie and sub_city_rows get one entry per province with an id,
	 * while nomi_provincie only gets the non-empty names, so it can be shorter and its indices
	 * need not match.
	 */
	ArrayList<String> id_provincie = new ArrayList<String>();
	ArrayList<String> nomi_provincie = new ArrayList<String>();
	String urlSpecialeFeste= "";
	String urlBanner= "";
	String urlBanner2= "";

	/**
	 * Banner switches and texts set by DownHomeContent when the matching response object is
	 * active; the code sets these flags to true and never sets them back to false.
	 */
	boolean BANNER_SPECIALE_FESTE = false;
	boolean BANNER_BANNER = false;
	boolean BANNER2_BANNER = false;
	String banner_type= "";
	String banner_id= "";
	String banner_title= "";
	String banner_risto= "";
	String banner2_type= "";
	String banner2_id= "";
	String banner2_title= "";
	String banner2_risto= "";
	String speciale_feste_title= "";

	/**
	 * sub_cat_rows holds, per category, rows of [id, name, n_conv]; sub_city_rows holds, per
	 * province, rows of [id, name].
	 */
	ArrayList<List<List<String>>> sub_cat_rows = new ArrayList<List<List<String>>>(); 
	ArrayList<List<List<String>>> sub_city_rows = new ArrayList<List<List<String>>>(); 

	/**
	 * Only inflates the layout; the downloads start in onResume, so each return to the foreground
	 * starts a new round.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.activity_splash, container, false);

		return rootView;
	}

	/**
	 * Reports true only when there is an active network and it is connected. It dereferences
	 * getActivity(), so the fragment must be attached when it is called.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Used as the final step of every successful path: online it opens view 0 of the activity,
	 * offline it shows the retry dialog of amIConnected.
	 */
	public void goTo(){

		if (isNetworkAvailable() == true) {
			((Menu_Activity)getActivity()).displayView(0);
		} else {
			amIConnected(true);
		}
	}

	/**
	 * Lowercases the text, then uppercases the first letter after the start or after a whitespace,
	 * '.', apostrophe, '/', '\' or '-'. Example: "SAN GIOVANNI-D'ASTI" becomes "San
	 * Giovanni-D'Asti". Digits do not reset the state, so in "3ROMA" the first letter found is
	 * uppercased, giving "3Roma". A null argument throws.
	 */
	public static String capitalizeString(String str)
	{
		char[] chars = str.toLowerCase().toCharArray();
		boolean found = false;
		for (int i = 0; i < chars.length; i++) {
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
	 * The Handler is bound to the calling thread's looper, so when this runs on the main thread
	 * the timeout work runs there too. After 15000 ms the TimerTask posts a runnable that retires
	 * the round with resetDown and shows the slowdown dialog, unless the timer was cancelled
	 * first.
	 */
	public void callAsynchronousTask() {
		final Handler handler = new Handler();
		timer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {       
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {       
						resetDown();
						messageErrorDown("Errore Download","Si è verificato un rallentamento del download dei dati. Controlla la tua connessione prima di ritentare.");
					}
				});
			}
		};
		timer.schedule(doAsynchronousTask, 15000); //timeout del download dopo 15000 ms
	}

	/**
	 * Starts one download round. The timer is started first so the timeout covers both tasks, and
	 * the poller runs last so it watches flags of this round only.
	 */
	void downloadDati() {

		callAsynchronousTask();
		// Captures this round's generation; resetDown or a later call to downloadDati changes
		// down_gen and makes this round's poller exit its loop.
		final int gen = ++down_gen;
		try {
			// New task objects are needed because an AsyncTask instance cannot be executed twice;
			// each launch is wrapped so a failure to start is only logged.
			d_init = new DownInit();
			d_init.execute();
		}
		catch (Throwable e) {
			Log.d("ERRORE:",e+"");
		}

		try {
			d_homecontent= new DownHomeContent();
			d_homecontent.execute();
		}
		catch (Throwable e) {
			Log.d("ERRORE:",e+"");
		}

		try {
			// Poller thread. It checks the flags in a loop with no pause and leaves either when
			// this round's generation is retired or after it has launched GetLogin.
			new Thread()
			{
				public void run() 
				{
					try{
						while(gen == down_gen) {
							// DownInit sets down_categs, down_cities and down_init;
							// DownHomeContent sets down_homeContent and down_newConvs. Login runs
							// only when both tasks have reported.
							if (down_categs && down_cities && down_newConvs && down_homeContent && down_init) {
								//download terminato
								try {
									// Cancelling the timer here keeps the 15-second timeout from
									// firing after a round that already finished.
									timer.cancel();
									new GetLogin().execute();
								}
								catch (Throwable e) {
									Log.d("ERRORE:",e+"");
								}
								// Leaves the loop right away so GetLogin is launched once per
								// round.
								break;
							}
						}

						return;

					}catch(Exception e){

						e.printStackTrace();

					}
				}
			}.start();
		} catch (Exception e) {
			// Reached only if the poller thread cannot be created or started; the round is retired
			// and the user is offered a retry.
			resetDown();
			messageErrorDown("Errore Download","Si è verificato un errore durante l'avvio dell'app.");
		}

	}

	/**
	 * Cancels the current timer first, so a timeout cannot open a second dialog while this one is
	 * up. The dialog cannot be dismissed by tapping outside it: "retry" starts a new round with
	 * downloadDati, and the other button finishes the activity. If building or showing the dialog
	 * throws, for example because the fragment has no activity or resources, the code restarts the
	 * download at once instead.
	 */
	void messageErrorDown(String title, String msg) {
		timer.cancel();
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setCancelable(false);
			builder.setTitle(title);
			builder.setMessage(msg);
			builder.setPositiveButton(getResources().getString(R.string.messaggio_ritenta), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					downloadDati();
				}
			});
			builder.setNegativeButton("Chiudi l'App", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			});

			builder.show();
		}catch(Exception e){e.printStackTrace(); downloadDati();}
	}

	/**
	 * Retires the current round. Raising down_gen stops its poller, clearing the flags means no
	 * leftover value can count toward the next round, and cancel(true) interrupts the tasks and
	 * makes AsyncTask call onCancelled instead of onPostExecute. d_profile may never have run;
	 * cancelling a pending task is allowed.
	 */
	void resetDown() {
		down_gen++;
		down_categs = false;
		down_cities = false;
		down_newConvs = false;
		down_homeContent = false;
		down_init = false;
		d_init.cancel(true);
		d_profile.cancel(true);
		d_homecontent.cancel(true);
	}

	/**
	 * Every resume, including the ones that amIConnected triggers directly, starts a fresh round.
	 */
	@Override
	public void onResume() {
		super.onResume();
		downloadDati();
	}

	/**
	 * Dismisses the dialogs and stops the watchdog so no timeout dialog appears while the fragment
	 * is paused. Tasks that are already running and the poller are not stopped here.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.i("called", "Activity --> onPause");
		if (aDialog != null) 
		{
			aDialog.dismiss();
		}
		aDialog =null;
		if (timer !=null) timer.cancel();

		if (downalert != null) {
			downalert.dismiss();
		}
	}

	/**
	 * Same cleanup as onPause. Calling it again is harmless because Timer.cancel can be called
	 * more than once and dismiss runs only on a non-null dialog.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (aDialog != null) 
		{
			aDialog.dismiss();
		}
		aDialog =null;
		if (timer !=null) timer.cancel();

		if (downalert != null) {
			downalert.dismiss();
		}
	}

	/**
	 * Same cleanup again for destruction, for the case where the fragment is destroyed without
	 * passing through the earlier callbacks.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (aDialog != null) 
		{
			aDialog.dismiss();
		}
		aDialog =null;
		if (timer !=null) timer.cancel();

		if (downalert != null) {
			downalert.dismiss();
		}
	}

	/**
	 * Writes one string into the "UserData" preferences file opened in private mode (mode 0);
	 * apply() saves to disk in the background, and the in-memory value can be read at once.
	 */
	public static void putPref(String key, String value, Context context) {
		SharedPreferences settings = context.getSharedPreferences("UserData", 0);
		settings.edit().putString(key, value).apply(); //save the value on storage
	}

	/**
	 * Returns null when the key is missing; callers such as GetLogin treat null the same as an
	 * empty value.
	 */
	public static String getPref(String key, Context context) {
		SharedPreferences settings = context.getSharedPreferences("UserData", 0);
		String read = settings.getString(key, null); //null if the key is not found
		return read;
	}

	/**
	 * Removes the key from "UserData"; removing a key that is not there has no effect.
	 */
	public void cancelPref(String key, Context context) {
		SharedPreferences settings = context.getSharedPreferences("UserData", 0);
		settings.edit().remove(key).apply(); //remove from storage
	}

	/**
	 * Offline, it shows a dialog that cannot be dismissed by tapping outside it and only shows it
	 * when an activity is attached. Online, it clears the completion flags and calls onResume,
	 * which starts a new download round.
	 */
	public void amIConnected(final boolean secondTry)   
	{
		checkconnection = isNetworkAvailable();
		if (checkconnection == false) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setCancelable(false);
			builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
			builder.setMessage(getResources().getString(R.string.messaggio_connessione));
			builder.setPositiveButton(getResources().getString(R.string.messaggio_ritenta), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// When secondTry is false, "retry" only closes the dialog without downloading
					// again; goTo always passes true.
					if (secondTry == true) {
						onResume();
					}
				}
			});
			builder.setNegativeButton("Chiudi l'App", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			});
			if (getActivity() !=null) {
				builder.show();
			}
		} 
		else 
		{
			// Clears the flags before the restart. The new round's downloadDati also raises
			// down_gen, so an older poller stops.
			down_categs = false;
			down_cities = false;
			down_newConvs = false;
			down_homeContent = false;
			down_init = false;
			onResume();
		}
	}

	/**
	 * Stores the token for UnsetToken, which needs the activity's USER and PASS to build its
	 * request; without them the user only gets a failure toast. If launching the task throws, the
	 * stored token is dropped.
	 */
	void unsetToken(String tt) {
		tempToken = tt;
		Log.d("tempToken",""+tt);

		if (((Menu_Activity)getActivity()).USER != null && ((Menu_Activity)getActivity()).PASS != null ){
			try{
				new UnsetToken().execute();
			}
			catch (Throwable e) {
				tempToken = "";
				Log.d("unsetToken", "ERRORE");
				Log.d("ERRORE",e+"");
			}

		}
		else {
			((Menu_Activity)getActivity()).showAToast("L'operazione non è andata a buon fine");
		}
	}

	/**
	 * Unregisters a push token on the server and, on success, logs the user out of the activity:
	 * it clears the saved login, resets the activations, empties the session fields, rebuilds the
	 * drawer and opens view 0.
	 */
	private class UnsetToken extends AsyncTask<Void, Void, String>{ 
		@Override
		protected void onPreExecute(){ 
			// A progress dialog that the user cannot cancel blocks the screen until onPostExecute
			// dismisses it.
			aDialog = ProgressDialog.show(getActivity(), "", "Operazione in corso...", true);
			aDialog.setIndeterminate(false);
			aDialog.setCancelable(false);
			aDialog.show();
		} 

		@Override
		protected String doInBackground(Void... params){ 
			String retV="success";
			String urlM= "";

			// Rewrites the activity's own USER field, so every later reader sees spaces as %20; no
			// other character of the username is encoded.
			if (((Menu_Activity)getActivity()).USER.contains(" ")) {
				((Menu_Activity)getActivity()).USER = ((Menu_Activity)getActivity()).USER.replace(" ","%20");
			}
			String username = ((Menu_Activity)getActivity()).USER;
			String password = ((Menu_Activity)getActivity()).PASS;
			String app_v = ((Menu_Activity)getActivity()).APP_V;
			// Works out the version tag "a_" plus versionName (for example versionName "2.1" gives
			// "a_2.1") and caches it in APP_V so other tasks reuse it. If the package info can't
			// be read, the tag stays "".
			if (app_v ==null || app_v.equals("")) {
				String v="";
				PackageManager manager = getActivity().getPackageManager();
				PackageInfo info = null;
				try {
					info = manager.getPackageInfo(getActivity().getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (info != null) {
					v = "a_"+info.versionName;
				}
				app_v = v;
				((Menu_Activity)getActivity()).APP_V = app_v;
			}
			String token = tempToken;

			// An empty token or the text "null" returns "" without a request; onPostExecute treats
			// any result other than "success" as a failure and shows the failure toast.
			if (token.equals("") || token.equals("null")) {
				return "";
			} else {
				try
				{
					// The query is built by plain concatenation, so the token and version are sent
					// as they are; the stored password goes in the hash parameter.
					urlM = Server.HOST + "/smartApp/json/unset_token.php?username="+username+"&hash="+password+"&token="+token+"&app_v="+app_v;

					URL url = new URL(urlM);
					// The logged URL replaces the hash value with asterisks.
					Log.d("UnsetToken url",urlM.replace("&hash="+password, "&hash=***"));
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
					BufferedReader r = new BufferedReader(new InputStreamReader(in));
					StringBuilder total = new StringBuilder();
					String line;
					// The whole body is read into one string with the line breaks dropped; the
					// finally block closes the reader and disconnects even when reading fails.
					try {
						while ((line = r.readLine()) != null) {
							total.append(line);
						}
					} finally {
						r.close();
						urlConnection.disconnect();
					}


					JSONObject jsonRootObject = new JSONObject(total.toString());
					// The server confirms only when "success" is present and its lowercased text
					// is exactly "1"; each outcome also clears tempToken.
					if (jsonRootObject.isNull("success") == false && jsonRootObject.getString("success").toLowerCase().equals("1")){
						Log.d("UnsetToken","OK");
						tempToken="";
					} else {
						Log.d("UnsetToken","KO");
						tempToken="";
						return "error";
					}
				}catch(Exception e)
				{
					Log.d("Qui","Allarme!");
					e.printStackTrace();
					tempToken="";
					return "error";
				}
			}

			return retV; 
		}

		protected void onProgressUpdate(Void... progress){ 

		} 

		@Override
		protected void onPostExecute(String result) { 
			if (aDialog != null) 
			{
				aDialog.dismiss();
			}

			tempToken="";
			// Only a "success" result goes on to logoutPref; if that call throws, the result
			// becomes "error" and the user gets the failure toast instead of a partial logout.
			if (result == null || !result.equals("success")) {

			} else {
				try {
					((Menu_Activity)getActivity()).logoutPref();
				} catch (Exception e) {
					e.printStackTrace();
					result = "error";
				}
			}

			if (result == null || !result.equals("success")) {
				((Menu_Activity)getActivity()).showAToast("L'operazione di logout non è andato a buon fine");
			} else {
				// Sets every activation to false and keeps the list size, so views that index into
				// it stay valid.
				if (((Menu_Activity)getActivity()).personal_activations != null) {
					for (int i=0; i<((Menu_Activity)getActivity()).personal_activations.size(); i++) {
						((Menu_Activity)getActivity()).personal_activations.set(i,false);
					}
				}

				((Menu_Activity)getActivity()).showAToast("Logout effettuato con successo");
				// The session fields are cleared before the new adapter is built, so the drawer is
				// created with null name, surname and user and shows the logged-out state.
				if (((Menu_Activity)getActivity()).USER != null) {((Menu_Activity)getActivity()).USER=null;}
				if (((Menu_Activity)getActivity()).PASS != null) {((Menu_Activity)getActivity()).PASS=null;}
				if (((Menu_Activity)getActivity()).NOME != null) {((Menu_Activity)getActivity()).NOME=null;}
				if (((Menu_Activity)getActivity()).COGNOME != null) {((Menu_Activity)getActivity()).COGNOME=null;}
				if (((Menu_Activity)getActivity()).CARD != null) {((Menu_Activity)getActivity()).CARD=null;}
				((Menu_Activity)getActivity()).adapter.notifyDataSetInvalidated(); 
				((Menu_Activity)getActivity()).adapter = new NavDrawerListAdapter(getActivity().getApplicationContext(), getActivity(), ((Menu_Activity)getActivity()).navDrawerItems,((Menu_Activity)getActivity()).NOME,((Menu_Activity)getActivity()).COGNOME,((Menu_Activity)getActivity()).USER); 
				((Menu_Activity)getActivity()).mDrawerList.setAdapter(((Menu_Activity)getActivity()).adapter); 
				((Menu_Activity)getActivity()).displayView(0);
			}
		} 
	}

	/**
	 * Downloads init.php and fills the rules, provinces with cities, and categories with
	 * subcategories into the fragment's fields. It returns an empty vector when the request and
	 * parse complete, and null when the outer request or parse fails, which onPostExecute turns
	 * into the error dialog.
	 */
	public class DownInit extends AsyncTask<Void, Void, Vector<String>> {
		@Override
		protected Vector<String> doInBackground(Void... params) {
			Vector<String> titleVector = new Vector<String>();

			// Fresh lists at the start of each run mean a round never appends to the previous
			// round's data; the activity keeps its old references until a copy step replaces them.
			top_id_categorie = new ArrayList<String>();
			top_nomi_categorie = new ArrayList<String>();
			sub_cat_rows = new ArrayList<List<List<String>>>(); 
			id_provincie = new ArrayList<String>();
			nomi_provincie = new ArrayList<String>();
			sub_city_rows = new ArrayList<List<List<String>>>(); 

			String app_v = "";

			// Same version lookup as in UnsetToken, done only while attached; a detached fragment
			// sends an empty app_v.
			if (getActivity() != null) {
				if (((Menu_Activity)getActivity()).APP_V ==null || ((Menu_Activity)getActivity()).APP_V.equals("")) {
					String v="";
					PackageManager manager = null;
					try {
						manager = getActivity().getPackageManager();
						PackageInfo info = null;
						try {
							info = manager.getPackageInfo(getActivity().getPackageName(), 0);
						} catch (PackageManager.NameNotFoundException e1) {
							e1.printStackTrace();
						}
						if (info != null) {
							v = "a_"+info.versionName;
						}
						app_v = v;
						((Menu_Activity)getActivity()).APP_V = app_v;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					app_v = ((Menu_Activity)getActivity()).APP_V;
				}

			}

			try{

				String urlM= Server.HOST + "/smartApp/json/init.php?app_v="+app_v;

				URL url = new URL(urlM);
				Log.d("Init url",urlM);

				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader r = new BufferedReader(new InputStreamReader(in));
				StringBuilder total = new StringBuilder();
				String line;
				try {
					while ((line = r.readLine()) != null) {
						total.append(line);
					}
				} finally {
					r.close();
					urlConnection.disconnect();
				}

				JSONObject jsonRootObject = new JSONObject(total.toString());

				// A rule is kept only when both id and text are present, non-empty and not the
				// text "null". Each kept rule is also saved to preferences under "rules_" plus its
				// id, so id "5" is stored as "rules_5".
				if (jsonRootObject.isNull("regolamenti") == false && jsonRootObject.getJSONArray("regolamenti") != null && jsonRootObject.getJSONArray("regolamenti").length() >0){
					regolamenti = new ArrayList<ArrayList <String>>();
					JSONArray arrayrule = jsonRootObject.getJSONArray("regolamenti");
					for (int i=0; i<arrayrule.length(); i++) {
						if (arrayrule.getJSONObject(i) !=null && arrayrule.getJSONObject(i).isNull("id") == false && arrayrule.getJSONObject(i).get("id") !=null && arrayrule.getJSONObject(i).get("id").equals("") == false && arrayrule.getJSONObject(i).get("id").equals("null") == false && arrayrule.getJSONObject(i).isNull("text") == false && arrayrule.getJSONObject(i).get("text") !=null && arrayrule.getJSONObject(i).get("text").equals("") == false && arrayrule.getJSONObject(i).get("text").equals("null") == false) {

							ArrayList<String> subitem = new ArrayList<String>();
							subitem.add(arrayrule.getJSONObject(i).get("id").toString());
							subitem.add(arrayrule.getJSONObject(i).get("text").toString());

							//salvo il regolamento nella preference
							Splash.putPref("rules_"+subitem.get(0),subitem.get(1),getActivity().getApplicationContext());

							regolamenti.add(subitem);
						}
					}
				}

				//locations
				if (jsonRootObject.isNull("locations") == false && jsonRootObject.getJSONArray("locations") != null && jsonRootObject.getJSONArray("locations").length() >0){

					// Every location with a non-empty id adds both an id and a city list, even
					// when it has no cities, which keeps id_provincie and sub_city_rows aligned.
					JSONArray subCity = jsonRootObject.getJSONArray("locations");
					int length = subCity.length();
					for (int i=0; i<length; i++) {
						JSONObject c = subCity.getJSONObject(i);
						if (c.isNull("id") == false && c.getString("id") != null && c.getString("id").equals("") == false) {
							id_provincie.add(c.getString("id"));

							List<List<String>> rows = new ArrayList<List<String>>();
							sub_city_rows.add(rows);

							String nome_prov = "";
							if (c.isNull("nome") == false && c.getString("nome") != null && c.getString("nome").equals("") == false) {
								nome_prov = Splash.capitalizeString(c.getString("nome"));
								nomi_provincie.add(nome_prov);
							}
							// "citta" arrives as JSON array text; getString returns that text,
							// which is then parsed again. An error inside one province's cities is
							// logged and leaves that province with the rows read so far.
							if (c.isNull("citta") != false || c.getString("citta") == null || c.getString("citta").equals("")) {
							} else {
								try{
									String subCatRow = c.getString("citta");
									JSONArray subCitRow = new JSONArray(subCatRow);
									for (int j=0; j<subCitRow.length(); j++) {

										JSONObject sic = subCitRow.getJSONObject(j);
										// Cities without a name are skipped; a city with a name
										// but no "id" throws and ends that province's list through
										// the inner catch.
										if (sic.isNull("nome") == false && sic.getString("nome") != null && sic.getString("nome").equals("") == false) {
											String nome = Splash.capitalizeString(sic.getString("nome"));
											List<String> rows_row = new ArrayList<String>();
											rows_row.add(sic.getString("id"));
											rows_row.add(nome);
											rows.add(rows_row);
										}
									}
								}catch(Exception e)
								{
									Log.d("Qui","Allarme!");
									e.printStackTrace();
								}
							}
						}
					} 
				}

				//categorie
				if (jsonRootObject.isNull("categorie") == false && jsonRootObject.getJSONArray("categorie") != null && jsonRootObject.getJSONArray("categorie").length() >0){

					//estraggo i dati delle categorie
					JSONArray cat = jsonRootObject.getJSONArray("categorie");
					int length = cat.length();
					for (int i=0; i<length; i++) {
						JSONObject c = cat.getJSONObject(i);
						// A category without an id is skipped before anything is added, so none of
						// the three parallel category lists grows for it.
						if (c.isNull("id") == false && c.getString("id") != null && c.getString("id").equals("") == false) {
							top_id_categorie.add(c.getString("id"));
						} else {
							continue;
						}
						// A category without a name is still kept, with "" as its name, to keep
						// the lists aligned.
						String nome = "";
						if (c.isNull("nome") == false && c.getString("nome") != null && c.getString("nome").equals("") == false) {
							nome = Splash.capitalizeString(c.getString("nome"));
						}
						top_nomi_categorie.add(nome);
						// A category with no subcategories gets an empty list, so sub_cat_rows
						// still has one entry per kept category.
						if (c.isNull("subcategories") != false || c.getString("subcategories") == null || c.getString("subcategories").equals("")) {
							sub_cat_rows.add(new ArrayList<List<String>>());
							continue;
						} else {
							try{
								String subCatRows = c.getString("subcategories");
								List<List<String>> rows = new ArrayList<List<String>>();
								// The row list is added before the subcategories are parsed, so a
								// parse error still leaves exactly one entry for this category.
								sub_cat_rows.add(rows);
								JSONArray subCatRow = new JSONArray(subCatRows);
								for (int j=0; j<subCatRow.length(); j++) {

									JSONObject sc = subCatRow.getJSONObject(j);
									// Unlike the other fields, "nome" is read without an isNull
									// check, so a missing name throws and ends this category's
									// subcategories through the catch below.
									if (sc.getString("nome") != null && sc.getString("nome").equals("") == false) {
										String nome_sub = Splash.capitalizeString(sc.getString("nome"));
										String n_conv = sc.getString("n_conv");
										List<String> rows_row = new ArrayList<String>();
										rows_row.add(sc.getString("id"));
										rows_row.add(nome_sub);
										rows_row.add(n_conv);
										rows.add(rows_row);
									}
								}
							}catch(Exception e)
							{
								Log.d("Qui","Allarme!");
								e.printStackTrace();
								// If the fragment has lost its activity, the method returns the
								// vector at once, skipping the remaining categories, and
								// onPostExecute treats this as a success.
								if (getActivity() == null) {
									return titleVector;
								}
								Log.d("ERRORE DOWNLOAD", "Il Download delle Sotto Categorie non è andato a buon fine [0_0].");
							}
						}
					}
				}//fine categorie

			}catch(Exception e)
			{
				Log.d("Qui","Allarme!");
				e.printStackTrace();
				Log.d("ERRORE DOWNLOAD", "Il Download dei regolamenti non è andato a buon fine [1]");
				// Null is the only value onPostExecute treats as a failed download.
				return null;
			}

			return titleVector;
		}

		protected void onProgressUpdate(Void... progress){ 
		} 

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Vector<String> result) {
			if (aDialog != null) 
			{
				aDialog.dismiss(); //Se l'aDialog è visibile la rimuove
			}

			if (result == null) {
				resetDown();
				if (getActivity() != null) {
					messageErrorDown("Errore Download","Si è verificato un errore durante il download dei dati. Controlla la tua connessione prima di ritentare.");
				}
				return;
			}

			//Controllo se il download è andato a buon fine
			if (top_id_categorie == null || top_id_categorie.size() == 0) {
				Log.d("ERRORE DOWNLOAD", "Il Download delle Categorie non è andato a buon fine [1].");
			}
			if (top_nomi_categorie == null || top_nomi_categorie.size() == 0) {
				Log.d("ERRORE DOWNLOAD", "Il Download delle Categorie non è andato a buon fine [2].");
			}
			if (sub_cat_rows == null || sub_cat_rows.size() == 0) {
				Log.d("ERRORE DOWNLOAD", "Il Download delle Sotto Categorie non è andato a buon fine [1].");
			}
			down_categs = true;

			if (id_provincie == null || id_provincie.size() == 0) {
				Log.d("ERRORE DOWNLOAD", "Il Download degli Id delle Provincie non è andato a buon fine [1].");
			}
			if (nomi_provincie == null || nomi_provincie.size() == 0) {
				Log.d("ERRORE DOWNLOAD", "Il Download dei nomi delle Provincie non è andato a buon fine [1].");
			}
			if (sub_city_rows == null || sub_city_rows.size() == 0) {
				Log.d("ERRORE DOWNLOAD", "Il Download delle Città non è andato a buon fine [1].");
			}
			down_cities = true;

			down_init = true;

			// Hands the rules to the activity here; the other lists are copied later by GetLogin
			// or DownUserProfile.
			if (getActivity() != null) {
				((Menu_Activity)getActivity()).regolamenti = regolamenti;
			}
		} 
	}

	/**
	 * Fetches the logged-in user's profile and writes it straight into Menu_Activity's fields,
	 * using "Errore Download" or "" for missing values. OnlineUser and OnlinePass record whether
	 * the login is still accepted, and onPostExecute uses them to wipe a rejected login before
	 * copying the downloaded data and navigating.
	 */
	public class DownUserProfile extends AsyncTask<Void, Void, Vector<String>> {
		@Override
		protected void onPreExecute() {
			Log.d("DownUserProfile", "onPreExecute");
		}

		@Override
		protected Vector<String> doInBackground(Void... params) {
			Vector<String> titleVector = new Vector<String>();

			try{
				// The username is URL-encoded as UTF-8, while the hash is appended as stored.
				String urlM= Server.HOST + "/smartApp/json/get_user_details_new.php?username="+URLEncoder.encode(((Menu_Activity)getActivity()).USER, "UTF-8")+"&hash="+((Menu_Activity)getActivity()).PASS;

				URL url = new URL(urlM);
				Log.d("DownUserProfile",urlM.replace("&hash="+((Menu_Activity)getActivity()).PASS, "&hash=***"));

				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader r = new BufferedReader(new InputStreamReader(in));
				StringBuilder total = new StringBuilder();
				String line;
				try {
					while ((line = r.readLine()) != null) {
						total.append(line);
					}
				} finally {
					r.close();
					urlConnection.disconnect();
				}

				//estraggo i dati
				JSONObject jsonRootObject = new JSONObject(total.toString());

				//controllo se l'accesso ad effettuato con successo
				if (jsonRootObject.isNull("code") == false && jsonRootObject.getString("code") != null && jsonRootObject.getString("code").equals("200")){

					//controllo se ho i dati di accesso altrimenti li torno
					if (jsonRootObject.isNull("cardID") == false && jsonRootObject.getString("cardID") != null && jsonRootObject.getString("cardID").equals("") == false && jsonRootObject.getString("cardID").equals("null") == false) {
						// The login counts as valid only when the reply has code "200" and a
						// cardID that is present, non-empty and not "null".
						OnlineUser=((Menu_Activity)getActivity()).USER;
						OnlinePass=((Menu_Activity)getActivity()).PASS;
					} else {
						OnlineUser=null;
						OnlinePass=null;
						Log.d("ERRORE LOGIN","Il Login non è andato a buon fine 2");
					}

					if (jsonRootObject.isNull("firstName") == false && jsonRootObject.getString("firstName") != null && jsonRootObject.getString("firstName").equals("") == false) {
						((Menu_Activity)getActivity()).Nome = capitalizeString(jsonRootObject.getString("firstName"));
					} else {
						((Menu_Activity)getActivity()).Nome = "Errore Download";
					}
					if (jsonRootObject.isNull("lastName") == false && jsonRootObject.getString("lastName") != null && jsonRootObject.getString("lastName").equals("") == false) {
						((Menu_Activity)getActivity()).Cognome = capitalizeString(jsonRootObject.getString("lastName"));
					} else {
						((Menu_Activity)getActivity()).Cognome = "Errore Download";
					}

					if (jsonRootObject.isNull("url_rinnovo") == false && jsonRootObject.getString("url_rinnovo") != null && jsonRootObject.getString("url_rinnovo").equals("") == false) {
						((Menu_Activity)getActivity()).url_rinnovo = jsonRootObject.getString("url_rinnovo");
					} else {
						((Menu_Activity)getActivity()).url_rinnovo = Server.HOST + "/possessori/acquista.html";
					}

					// birthDate is read as seconds and multiplied by 1000 to get milliseconds:
					// "946684800" gives 946684800000, which formats as 01/01/2000 in a time zone
					// at or ahead of UTC. A non-numeric value makes Long.parseLong throw outside
					// the inner try, so the outer catch nulls OnlineUser and the stored login is
					// wiped.
					if (jsonRootObject.isNull("birthDate") == false && jsonRootObject.getString("birthDate") != null && jsonRootObject.getString("birthDate").equals("") == false && jsonRootObject.getString("birthDate").toLowerCase().equals("null") == false) {
						Date date = null;
						long date1 = Long.parseLong(jsonRootObject.getString("birthDate")) * 1000;
						String formattedDate = "N.D.";
						try {
							date = new Date(date1);
							SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy",Locale.ITALIAN);
							formattedDate = df.format(date);
						} catch (Exception e) {
							formattedDate="N.D.";
						}
						
						((Menu_Activity)getActivity()).Nascita = formattedDate;
					} else {
						((Menu_Activity)getActivity()).Nascita = "Errore Download";
					}

					if (jsonRootObject.isNull("email") == false && jsonRootObject.getString("email") != null && jsonRootObject.getString("email").equals("") == false && jsonRootObject.getString("email").toLowerCase().equals("null") == false) {
						((Menu_Activity)getActivity()).Email = jsonRootObject.getString("email");
					} else {
						((Menu_Activity)getActivity()).Email = "Errore Download";
					}

					// The card number goes through capitalizeString, so "ab12cd" is stored as
					// "Ab12cd".
					if (jsonRootObject.isNull("cardID") == false && jsonRootObject.getString("cardID") != null && jsonRootObject.getString("cardID").equals("") == false && jsonRootObject.getString("cardID").toLowerCase().equals("null") == false) {
						((Menu_Activity)getActivity()).Num_Carta = capitalizeString(jsonRootObject.getString("cardID"));
					} else {
						((Menu_Activity)getActivity()).Num_Carta = "Errore Download";
					}

					if (jsonRootObject.isNull("codicePunti") == false && jsonRootObject.getString("codicePunti") != null && jsonRootObject.getString("codicePunti").equals("") == false && jsonRootObject.getString("codicePunti").toLowerCase().equals("null") == false) {
						((Menu_Activity)getActivity()).Cod_Punti = jsonRootObject.getString("codicePunti");
					} else {
						((Menu_Activity)getActivity()).Cod_Punti = "Errore Download";
					}

					// points_list is replaced only when "Punti" has entries; otherwise it keeps
					// its previous value and the no-points texts are set instead.
					if (jsonRootObject.isNull("Punti") == false && jsonRootObject.getJSONArray("Punti") != null && jsonRootObject.getJSONArray("Punti").length() >0){
						((Menu_Activity)getActivity()).points_list = new ArrayList<Point>();

						JSONArray a = jsonRootObject.getJSONArray("Punti");
						for (int i=0; i<a.length(); i++) {
							// Only entries with an id_conv are turned into points; a missing field
							// is stored as the text "null".
							if (a.getJSONObject(i) !=null && a.getJSONObject(i).isNull("id_conv") == false) {
								JSONObject rec = a.getJSONObject(i);
								Point point = new Point();

								if (rec.isNull("id_conv") == false) {
									point.setId_conv(rec.getString("id_conv"));
								} else {
									point.setId_conv("null");
								}
								if (rec.isNull("desc") == false) {
									// From Android N the two-argument Html.fromHtml is used; older
									// versions only have the one-argument form. Both strip the
									// markup to plain text.
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										point.setDesc(Html.fromHtml(rec.getString("desc"), Html.FROM_HTML_MODE_LEGACY).toString());
									} else {
										point.setDesc(Html.fromHtml(rec.getString("desc")).toString());
									}
								} else {
									point.setDesc("null");
								}
								if (rec.isNull("qta") == false) {
									point.setQta(rec.getString("qta"));
								} else {
									point.setQta("null");
								}
								if (rec.isNull("prezzo") == false) {
									// The decimal point becomes a comma and the euro sign is
									// appended, so "12.50" is shown as "12,50€".
									point.setPrezzo(rec.getString("prezzo").replace(".", ",") +"€");
								} else {
									point.setPrezzo("null");
								}
								if (rec.isNull("data") == false) {
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										point.setData(Html.fromHtml(rec.getString("data"), Html.FROM_HTML_MODE_LEGACY).toString());
									} else {
										point.setData(Html.fromHtml(rec.getString("data")).toString());
									}
								} else {
									point.setData("null");
								}

								((Menu_Activity)getActivity()).points_list.add(point);
							}
						}
					} else {
						if (jsonRootObject.isNull("no_points_title") == false && jsonRootObject.getString("no_points_title") != null && jsonRootObject.getString("no_points_title").equals("") == false && jsonRootObject.getString("no_points_title").toLowerCase().equals("null") == false) {
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								((Menu_Activity)getActivity()).no_points_title = Html.fromHtml(jsonRootObject.getString("no_points_title"), Html.FROM_HTML_MODE_LEGACY).toString();
							} else {
								((Menu_Activity)getActivity()).no_points_title = Html.fromHtml(jsonRootObject.getString("no_points_title")).toString();
							}
							
						} else {
							((Menu_Activity)getActivity()).no_points_title = "Non hai ancora ottenuto punti";
						}

						if (jsonRootObject.isNull("no_points_desc") == false && jsonRootObject.getString("no_points_desc") != null && jsonRootObject.getString("no_points_desc").equals("") == false && jsonRootObject.getString("no_points_desc").toLowerCase().equals("null") == false) {
							((Menu_Activity)getActivity()).no_points_desc = jsonRootObject.getString("no_points_desc").replace("\\n","<br>").replace("\n","<br>");
						} else {
							((Menu_Activity)getActivity()).no_points_desc = "";
						}
					}

					if (jsonRootObject.isNull("bc_string") == false && jsonRootObject.getString("bc_string") != null && jsonRootObject.getString("bc_string").equals("") == false && jsonRootObject.getString("bc_string").toLowerCase().equals("null") == false) {
						((Menu_Activity)getActivity()).Barcode = jsonRootObject.getString("bc_string");
					} else {
						((Menu_Activity)getActivity()).Barcode = "";
					}

					if (jsonRootObject.isNull("limitSx") == false && jsonRootObject.getString("limitSx") != null && jsonRootObject.getString("limitSx").equals("") == false && jsonRootObject.getString("limitSx").toLowerCase().equals("null") == false) {
						((Menu_Activity)getActivity()).limitSx = jsonRootObject.getString("limitSx");
					} else {
						((Menu_Activity)getActivity()).limitSx = "";
					}
					if (jsonRootObject.isNull("limitDx") == false && jsonRootObject.getString("limitDx") != null && jsonRootObject.getString("limitDx").equals("") == false && jsonRootObject.getString("limitDx").toLowerCase().equals("null") == false) {
						((Menu_Activity)getActivity()).limitDx = jsonRootObject.getString("limitDx");
					} else {
						((Menu_Activity)getActivity()).limitDx = "";
					}
					if (jsonRootObject.isNull("stato_carta") == false && jsonRootObject.getString("stato_carta") != null && jsonRootObject.getString("stato_carta").equals("") == false && jsonRootObject.getString("stato_carta").toLowerCase().equals("null") == false) {
						((Menu_Activity)getActivity()).stato_carta = jsonRootObject.getString("stato_carta");
					} else {
						((Menu_Activity)getActivity()).stato_carta = "";
					}
					if (jsonRootObject.isNull("stringa_scadenza") == false && jsonRootObject.getString("stringa_scadenza") != null && jsonRootObject.getString("stringa_scadenza").equals("") == false && jsonRootObject.getString("stringa_scadenza").toLowerCase().equals("null") == false) {
						String temp;
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							temp = Html.fromHtml(jsonRootObject.getString("stringa_scadenza"), Html.FROM_HTML_MODE_LEGACY).toString();
						} else {
							temp = Html.fromHtml(jsonRootObject.getString("stringa_scadenza")).toString();
						}
						
						((Menu_Activity)getActivity()).Scadenza_Carta = temp;
					} else {
						((Menu_Activity)getActivity()).Scadenza_Carta = "Errore Download";
					}
					if (jsonRootObject.isNull("saldoPunti") == false && jsonRootObject.getString("saldoPunti") != null && jsonRootObject.getString("saldoPunti").equals("") == false && jsonRootObject.getString("saldoPunti").toLowerCase().equals("null") == false) {
						((Menu_Activity)getActivity()).points_total = jsonRootObject.getString("saldoPunti");
					} else {
						((Menu_Activity)getActivity()).points_total = "Errore Download";
					}

				}else {
					OnlineUser=null;
					OnlinePass=null;
					Log.d("ERRORE LOGIN","Il Login non è andato a buon fine 1");
					if (jsonRootObject.isNull("message") == false && jsonRootObject.getString("message") != null && jsonRootObject.getString("message").equals("") == false && jsonRootObject.getString("message").equals("null") == false) {
						if (getActivity() != null) {
							((Menu_Activity)getActivity()).showAToast(jsonRootObject.getString("message"));
						}
					}
				}

			}catch(Exception e) {
				Log.d("Qui","Allarme!");
				e.printStackTrace();
				// A network or parse failure also nulls OnlineUser and OnlinePass, so
				// onPostExecute handles it like a rejected login.
				OnlineUser=null;
				OnlinePass=null;
				if (getActivity() != null) {
					Log.d("ERRORE DOWNLOAD", "Il Download dei dati non è andato a buon fine [1]");
				}
			}


			return titleVector;
		}

		protected void onProgressUpdate(Void... progress){ 
		} 

		@Override
		protected void onPostExecute(Vector<String> result) {
			Log.d("DownUserProfile", "onPostExecute");
			//dismetto l'aDialog
			if (aDialog != null) 
			{
				aDialog.dismiss();
			}


			// When the login was not confirmed, the five saved login keys and the session fields
			// are cleared before the menu is refreshed.
			if (OnlineUser == null || OnlinePass == null) {
				//cancello i dati relativi al possessore memorizzati nelle SharedPreferences
				if (getActivity() != null && getActivity().getApplicationContext() != null) {
					cancelPref("username",getActivity().getApplicationContext());
					cancelPref("password",getActivity().getApplicationContext());
					cancelPref("name",getActivity().getApplicationContext());
					cancelPref("surname",getActivity().getApplicationContext());
					cancelPref("card",getActivity().getApplicationContext());
					((Menu_Activity)getActivity()).USER=null;
					((Menu_Activity)getActivity()).PASS=null;
					((Menu_Activity)getActivity()).NOME=null;
					((Menu_Activity)getActivity()).COGNOME=null;
					((Menu_Activity)getActivity()).CARD=null;

					((Menu_Activity)getActivity()).refreshMenu();

					// Unregisters the push token: it uses the saved "lastToken" when there is one;
					// otherwise it asks Firebase for the current token and saves it as lastToken
					// first. A null, empty or "null" token is only logged.
					if (((Menu_Activity) getActivity()).getPref("lastToken",getActivity().getApplicationContext()) != null && ((Menu_Activity) getActivity()).getPref("lastToken",getActivity().getApplicationContext()).equals("") == false) {
						//SignOUT
						unsetToken(((Menu_Activity)getActivity()).getPref("lastToken",getActivity().getApplicationContext()));
					} else {
						//cancellazione dei dati di ottimizzazione delle notifiche (TOKEN)
						String newToken = FirebaseInstanceId.getInstance().getToken();
						Log.d("myToken", ""+newToken);
						if (newToken == null || newToken.equals("") || newToken.equals("null")) {
							Log.d("UnsetToken", "received an invalid token");
						} else {
							((Menu_Activity) getActivity()).putPref("lastToken",newToken,getActivity().getApplicationContext());
							Log.d("UnsetToken", "PRIMO TOKEN O DATI CANCELLATI: "+ newToken);
							unsetToken(((Menu_Activity) getActivity()).getPref("lastToken",getActivity().getApplicationContext()));
						}
					}



				}
			}

			// Copies all downloaded home and init data into the activity, the same copy that
			// GetLogin makes when there is no saved login, and then navigates. This runs whether
			// the profile was accepted or not.
			if (getActivity() != null) {
				((Menu_Activity)getActivity()).top_id_categorie = top_id_categorie;
				((Menu_Activity)getActivity()).top_nomi_categorie = top_nomi_categorie;
				((Menu_Activity)getActivity()).id_provincie = id_provincie;
				((Menu_Activity)getActivity()).nomi_provincie = nomi_provincie;
				((Menu_Activity)getActivity()).sub_cat_rows = sub_cat_rows;
				((Menu_Activity)getActivity()).sub_city_rows = sub_city_rows;
				((Menu_Activity)getActivity()).top_categories = top_categories;
				((Menu_Activity)getActivity()).top_images = top_images;
				((Menu_Activity)getActivity()).mappa_top_categories = mappa_top_categories;
				((Menu_Activity)getActivity()).convs_new = convs_new;
				((Menu_Activity)getActivity()).BANNER_SPECIALE_FESTE = BANNER_SPECIALE_FESTE;
				((Menu_Activity)getActivity()).BANNER_BANNER = BANNER_BANNER;
				((Menu_Activity)getActivity()).urlSpecialeFeste = urlSpecialeFeste;
				((Menu_Activity)getActivity()).urlBanner = urlBanner;
				((Menu_Activity)getActivity()).banner_id = banner_id;
				((Menu_Activity)getActivity()).banner_title = banner_title;
				((Menu_Activity)getActivity()).banner_risto = banner_risto;
				((Menu_Activity)getActivity()).speciale_feste_title = speciale_feste_title;
				((Menu_Activity)getActivity()).banner_type = banner_type;
				((Menu_Activity)getActivity()).BANNER2_BANNER = BANNER2_BANNER;
				((Menu_Activity)getActivity()).urlBanner2 = urlBanner2;
				((Menu_Activity)getActivity()).banner2_id = banner2_id;
				((Menu_Activity)getActivity()).banner2_title = banner2_title;
				((Menu_Activity)getActivity()).banner2_risto = banner2_risto;
				((Menu_Activity)getActivity()).banner2_type = banner2_type;
				((Menu_Activity)getActivity()).awards_list = awards_list;
				Log.d("TESTFILM",""+films.size());
				((Menu_Activity)getActivity()).films = films;

				goTo();
			}

		} 
	}

	/**
	 * Downloads get_home_content.php for the selected province and city, with the saved login when
	 * there is one, and fills the access banner, movies, search flags, new companies, three image
	 * banners and top categories. Every failure is only logged, so onPostExecute always marks its
	 * part of the round as done.
	 */
	private class DownHomeContent extends AsyncTask<Void, Void, Vector<String>>

	{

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

		@Override

		protected Vector<String> doInBackground(Void... arg0) {

			Vector<String> pdVector = new Vector<String>();

			// These lists restart empty each run; convs_new is only replaced after a response has
			// been parsed, so a failed request leaves the previous round's companies in place.
			top_categories = new ArrayList<String>();
			top_images = new ArrayList<String>();
			mappa_top_categories = new HashMap<String, ArrayList<String>>();
			flags0 = new ArrayList<Search_Flag>();
			flags1 = new ArrayList<Search_Flag>();
			films = new ArrayList<Film>();


			String app_v = "";

			if (getActivity() != null) {
				if (((Menu_Activity)getActivity()).APP_V ==null || ((Menu_Activity)getActivity()).APP_V.equals("")) {
					String v="";
					PackageManager manager = null;
					try {
						manager = getActivity().getPackageManager();
						PackageInfo info = null;
						try {
							info = manager.getPackageInfo(getActivity().getPackageName(), 0);
						} catch (PackageManager.NameNotFoundException e1) {
							e1.printStackTrace();
						}
						if (info != null) {
							v = "a_"+info.versionName;
						}
						app_v = v;
						((Menu_Activity)getActivity()).APP_V = app_v;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					app_v = ((Menu_Activity)getActivity()).APP_V;
				}
			}
			String selectedProv = "";
			String selectedCity = "";
			try{
				// A city or province id is used only when both its name and id are saved;
				// otherwise that parameter is sent empty.
				if (((Menu_Activity)getActivity()).getPref("cit_name",getActivity().getApplicationContext()) != null && ((Menu_Activity)getActivity()).getPref("cit_id",getActivity().getApplicationContext()) != null) {

					selectedCity = ((Menu_Activity)getActivity()).getPref("cit_id",getActivity().getApplicationContext());
				}

				if (((Menu_Activity)getActivity()).getPref("prov_name",getActivity().getApplicationContext()) != null && ((Menu_Activity)getActivity()).getPref("prov_id",getActivity().getApplicationContext()) != null) {

					selectedProv = ((Menu_Activity)getActivity()).getPref("prov_id",getActivity().getApplicationContext());
				}

			}catch(Exception e)
			{
				e.printStackTrace();
				selectedProv = "";
				selectedCity = "";
			}


			try {

				String u = Server.HOST + "/smartApp/json/get_home_content.php?app_v="+app_v+"&provincia="+selectedProv+"&comune="+selectedCity;
				
				String usrn = "";
				String psw = "";

				if (getActivity() != null) {
					if (getActivity().getApplicationContext() != null) {
						usrn = getPref("username",getActivity().getApplicationContext());
						psw = getPref("password",getActivity().getApplicationContext());
					}					
				}

				// The authenticated URL is used only when both saved credentials are non-empty and
				// not "null"; the username is URL-encoded and the hash is sent as stored.
				if (usrn == null || usrn.equals("") || usrn.equals("null") || psw == null || psw.equals("") || psw.equals("null")) {
					u = Server.HOST + "/smartApp/json/get_home_content.php?app_v="+app_v+"&provincia="+selectedProv+"&comune="+selectedCity;
					Log.d("get_home_content", u);
				} else {
					u = Server.HOST + "/smartApp/json/get_home_content.php?username="+URLEncoder.encode(usrn, "UTF-8")+"&hash="+psw+"&app_v="+app_v+"&provincia="+selectedProv+"&comune="+selectedCity;
					Log.d("get_home_content", u.replace("&hash="+psw, "&hash=***"));
				}


				URL url = new URL(u);

				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader r = new BufferedReader(new InputStreamReader(in));
				StringBuilder total = new StringBuilder();
				String line;
				try {
					while ((line = r.readLine()) != null) {
						total.append(line);
					}
				} finally {
					r.close();
					urlConnection.disconnect();
				}

				JSONObject jsonRootObject = new JSONObject(total.toString());

				convs_new = new ArrayList<Object_Convenzionato>();


				// With no "accedi" object the activity's texts stay as they were; when the object
				// has attivo "1", the label and button text come from the response or the Italian
				// defaults; with any other attivo value both are cleared to "".
				if (jsonRootObject.isNull("accedi") == true || jsonRootObject.getJSONObject("accedi") == null) {}
				else if (jsonRootObject.getJSONObject("accedi").isNull("attivo") == false && jsonRootObject.getJSONObject("accedi").getString("attivo") != null && jsonRootObject.getJSONObject("accedi").getString("attivo").equals("1")){
					JSONObject c_obj = jsonRootObject.getJSONObject("accedi");
					if (c_obj.isNull("label") == false && c_obj.getString("label") != null && c_obj.getString("label").equals("") == false && c_obj.getString("label").equals("null") == false) {
						String temp;
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							temp = Html.fromHtml(c_obj.getString("label"), Html.FROM_HTML_MODE_LEGACY).toString();
						} else {
							temp = Html.fromHtml(c_obj.getString("label")).toString();
						}
						
						((Menu_Activity)getActivity()).banner_accedi_label = temp;
					} else {
						((Menu_Activity)getActivity()).banner_accedi_label = "Ciao, accedi per un'esperienza migliore";
					}

					if (c_obj.isNull("button_text") == false && c_obj.getString("button_text") != null && c_obj.getString("button_text").equals("") == false && c_obj.getString("button_text").equals("null") == false) {
						String temp;
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							temp = Html.fromHtml(c_obj.getString("button_text"), Html.FROM_HTML_MODE_LEGACY).toString();
						} else {
							temp = Html.fromHtml(c_obj.getString("button_text")).toString();
						}
						((Menu_Activity)getActivity()).banner_accedi_text = temp;
					} else {
						((Menu_Activity)getActivity()).banner_accedi_text = "Accedi";
					}
				} else {
					((Menu_Activity)getActivity()).banner_accedi_label = "";
					((Menu_Activity)getActivity()).banner_accedi_text = "";
				}


				JSONObject obj;
				// The three banner objects are only read here and processed after the movies,
				// flags and companies. A value that is not a JSON object makes getJSONObject
				// throw, which skips everything that follows.
				if (jsonRootObject.isNull("speciale_feste") == false && jsonRootObject.getString("speciale_feste") != null && jsonRootObject.getString("speciale_feste").equals("") == false) {
					obj = jsonRootObject.getJSONObject("speciale_feste");
				} else {
					obj = null;
				}

				JSONObject obj_banner;
				if (jsonRootObject.isNull("banner") == false && jsonRootObject.getString("banner") != null && jsonRootObject.getString("banner").equals("") == false) {
					obj_banner = jsonRootObject.getJSONObject("banner");
				} else {
					obj_banner = null;
				}

				JSONObject obj_banner2;
				if (jsonRootObject.isNull("banner2") == false && jsonRootObject.getString("banner2") != null && jsonRootObject.getString("banner2").equals("") == false) {
					obj_banner2 = jsonRootObject.getJSONObject("banner2");
				} else {
					obj_banner2 = null;
				}

				// When the first movie is JSON null (its text is "null"), the whole list is
				// skipped.
				if (jsonRootObject.isNull("movies") == false && jsonRootObject.getJSONArray("movies") != null && jsonRootObject.getJSONArray("movies").length() >0){
					JSONArray arr_elements = jsonRootObject.getJSONArray("movies");
					Log.d("TEST_LENGTH",""+arr_elements.length());
					Log.d("TEST_LENGTH",""+arr_elements.get(0).toString());
					if (arr_elements.get(0).toString().equals("null") == false) {
						for (int i=0; i<arr_elements.length(); i++) {
							if (arr_elements.getJSONObject(i) !=null) {
								JSONObject a_el = arr_elements.getJSONObject(i);

								Film film = new Film();
								
								// Each film gets its own list of cinema places; Film_Luogo is an
								// inner class, so each place is created on its film.
								ArrayList<Film.Film_Luogo> luoghi = new ArrayList<Film.Film_Luogo>();
								
								if (a_el.isNull("id_film") == false && a_el.getString("id_film") != null && a_el.getString("id_film").equals("") == false) {
									film.setId(a_el.getString("id_film"));
								}
								if (a_el.isNull("titolo") == false && a_el.getString("titolo") != null && a_el.getString("titolo").equals("") == false) {
									String temp;
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										temp = Html.fromHtml(a_el.getString("titolo"), Html.FROM_HTML_MODE_LEGACY).toString();
									} else {
										temp = Html.fromHtml(a_el.getString("titolo")).toString();
									}
									
									film.setTitle(temp);
								}
								if (a_el.isNull("genere") == false && a_el.getString("genere") != null && a_el.getString("genere").equals("") == false) {
									String temp;
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										temp = Html.fromHtml(a_el.getString("genere"), Html.FROM_HTML_MODE_LEGACY).toString();
									} else {
										temp = Html.fromHtml(a_el.getString("genere")).toString();
									}
									
									film.setCateg(temp);
								}
								// "cinema" must be a JSON array; each entry can set a province id
								// and a comune id, and an entry without them is still added with
								// neither set.
								if (a_el.isNull("cinema") == false && a_el.getString("cinema") != null && a_el.getString("cinema").equals("") == false) {
									JSONArray arr_a_el = a_el.getJSONArray("cinema");
									for (int j=0; j<arr_a_el.length(); j++) {
										if (arr_a_el.getJSONObject(j) !=null) {
											JSONObject a_j = arr_a_el.getJSONObject(j);
											Film.Film_Luogo luogo = film.new Film_Luogo();
											if (a_j.isNull("provincia_id") == false && a_j.getString("provincia_id") != null && a_j.getString("provincia_id").equals("") == false) {
												luogo.setProvinciaId(a_j.getString("provincia_id"));
											}
											if (a_j.isNull("comune_id") == false && a_j.getString("comune_id") != null && a_j.getString("comune_id").equals("") == false) {
												luogo.setComuneId(a_j.getString("comune_id"));
											}
											luoghi.add(luogo);
										}
									}
								}
								
								film.setCinema(luoghi);

								films.add(film);
							}
						}
					} 
				}

				// Each flag starts with val -1 and type "-1". Type "0" goes to flags0, "1" to
				// flags1 and "2" to both; any other type, including the default, is dropped.
				if (jsonRootObject.isNull("search_flags") == false && jsonRootObject.getString("search_flags") != null && jsonRootObject.getString("search_flags").equals("") == false){
					JSONArray arr_flags = jsonRootObject.getJSONArray("search_flags");
					for (int i=0; i<arr_flags.length(); i++) {
						if (arr_flags.getJSONObject(i) !=null) {
							JSONObject c_flag = arr_flags.getJSONObject(i);

							Search_Flag flag = new Search_Flag();
							String var = "";
							String nome = "";
							String tipo = "-1";
							
							if (c_flag.isNull("var") == false && c_flag.getString("var") != null && c_flag.getString("var").equals("") == false) {
								var = c_flag.getString("var");
							}
							if (c_flag.isNull("nome") == false && c_flag.getString("nome") != null && c_flag.getString("nome").equals("") == false) {
								String temp;
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									temp = Html.fromHtml(c_flag.getString("nome"), Html.FROM_HTML_MODE_LEGACY).toString();
								} else {
									temp = Html.fromHtml(c_flag.getString("nome")).toString();
								}
								
								nome = temp;
							}
							if (c_flag.isNull("ristorazione") == false && c_flag.getString("ristorazione") != null && c_flag.getString("ristorazione").equals("") == false) {
								tipo = c_flag.getString("ristorazione");
							}
							flag.setTitle(nome);
							flag.setVar(var);
							flag.setType(tipo);
							flag.setVal(-1);

							//0 = solo convenzionati internazionali (non ristorazione)
							//1 = solo ristorazione
							//2 = entrambi
							if (flag.getType().equals("0")) {
								flags0.add(flag);
							} else if (flag.getType().equals("1")) {
								flags1.add(flag);
							} else if (flag.getType().equals("2")) {
								flags0.add(flag);
								flags1.add(flag);
							}

						}
					}
					((Menu_Activity)getActivity()).flags0 = flags0;
					((Menu_Activity)getActivity()).flags1 = flags1;

				}


				if (jsonRootObject.isNull("new_companies") == false && jsonRootObject.getString("new_companies") != null && jsonRootObject.getString("new_companies").equals("") == false){
					JSONArray arr_convs = jsonRootObject.getJSONArray("new_companies");
					for (int i=0; i<arr_convs.length(); i++) {
						// A company is kept only with an id that is present, non-empty and not
						// "null" in any case.
						if (arr_convs.getJSONObject(i) !=null && arr_convs.getJSONObject(i).isNull("id") == false && arr_convs.getJSONObject(i).getString("id") !=null && arr_convs.getJSONObject(i).getString("id").equals("") == false && arr_convs.getJSONObject(i).getString("id").toLowerCase().equals("null") == false) {
							JSONObject c_obj = arr_convs.getJSONObject(i);
							Object_Convenzionato toinsert = new Object_Convenzionato();

							// The object is added to the list before its fields are filled, so a
							// parse error partway leaves a half-filled company in convs_new and
							// ends the rest of the response through the outer catch.
							convs_new.add(toinsert);
							toinsert.setId(arr_convs.getJSONObject(i).getString("id"));

							//setto il nome
							String convname = "";
							if (c_obj.isNull("name") == false && c_obj.getString("name") != null && c_obj.getString("name").equals("") == false) {
								String temp;
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									temp = capitalizeString(Html.fromHtml(c_obj.getString("name"), Html.FROM_HTML_MODE_LEGACY).toString());
								} else {
									temp = capitalizeString(Html.fromHtml(c_obj.getString("name")).toString());
								}
								// After capitalizeString the connector is lowercased again: "PIZZA
								// E FICHI" becomes "Pizza E Fichi" and then "Pizza e Fichi".
								convname = temp.replace(" E "," e ");
								
								toinsert.setNome(convname);
							} else {
								toinsert.setNome("");
							}

							//setto il rating
							if (c_obj.isNull("rating") == false && c_obj.getString("rating") != null && c_obj.getString("rating").equals("") == false) {
								// A rating that Float.parseFloat can't read, or a "ristorazione"
								// that Integer.parseInt can't read, throws and ends the parse of
								// the whole response.
								toinsert.setRating(Float.parseFloat(c_obj.getString("rating")));
							} else {
								toinsert.setRating(0);
							}

							//setto il tipo
							if (c_obj.isNull("ristorazione") == false && c_obj.getString("ristorazione") != null && c_obj.getString("ristorazione").equals("") == false) {
								toinsert.setTipo(Integer.parseInt(c_obj.getString("ristorazione")));
							} else {
								toinsert.setTipo(-1);
							}

							//setto logoSrc
							if (c_obj.isNull("logoSrc") == false && c_obj.getString("logoSrc") != null && c_obj.getString("logoSrc").equals("") == false) {
								String logoname = c_obj.getString("logoSrc");
								// Spaces in image paths become %20 so the path can be appended to
								// a URL; no other character is encoded.
								if (logoname.contains(" ") == true) {
									logoname = logoname.replace(" ","%20");
								}
								toinsert.setLogo(logoname);
							} else {
								toinsert.setLogo("");
							}

							//setto imgBig
							if (c_obj.isNull("imgBig") == false && c_obj.getString("imgBig") != null && c_obj.getString("imgBig").equals("") == false) {
								String convimg = c_obj.getString("imgBig");
								if (convimg.contains(" ") == true) {
									convimg = convimg.replace(" ","%20");
								}
								toinsert.setImgBig(convimg);
							} else {
								toinsert.setImgBig("");
							}

							
							String location;
							//setto le location
							if (c_obj.isNull("location") == false && c_obj.getString("location") != null && c_obj.getString("location").equals("") == false) {
								location = c_obj.getString("location");

								JSONArray loc = new JSONArray(location);
								// One Location object is reused for every entry and set again
								// after each one, so the company ends up with the values of the
								// last address in the array.
								Object_Convenzionato.Location l =  toinsert.new Location();

								for (int j=0; j<loc.length(); j++) {
									JSONObject c_loc = loc.getJSONObject(j);

									String addr;
									String city;
									String prov;
									String y;
									String zipcode;

									if (c_loc.isNull("address") == false && c_loc.getString("address") != null && c_loc.getString("address").equals("") == false) {
										if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
											y = capitalizeString(Html.fromHtml(c_loc.getString("address"),Html.FROM_HTML_MODE_LEGACY).toString());
										} else{
											y = capitalizeString(Html.fromHtml(c_loc.getString("address")).toString());
										}
										
										addr = y;
									} else {
										addr="";
									}

									if (c_loc.isNull("city") == false && c_loc.getString("city") != null && c_loc.getString("city").equals("") == false) {
										if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
											y = capitalizeString(Html.fromHtml(c_loc.getString("city"),Html.FROM_HTML_MODE_LEGACY).toString());
										} else{
											y = capitalizeString(Html.fromHtml(c_loc.getString("city")).toString());
										}
										
										city = y;
									} else {
										city="";
									}

									if (c_loc.isNull("province") == false && c_loc.getString("province") != null && c_loc.getString("province").equals("") == false) {
										if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
											y = capitalizeString(Html.fromHtml(c_loc.getString("province"),Html.FROM_HTML_MODE_LEGACY).toString());
										} else{
											y = capitalizeString(Html.fromHtml(c_loc.getString("province")).toString());
										}
										
										prov = y;
									} else {
										prov="";
									}

									if (c_loc.isNull("zipCode") == false && c_loc.getString("zipCode") != null && c_loc.getString("zipCode").equals("") == false) {
										zipcode = c_loc.getString("zipCode");
									} else {
										zipcode="";
									}

									// capitalizeString turns "null" into "Null", so the comparison
									// is done on the lowercased text to catch both forms.
									if (addr.toLowerCase().equals("null") == true) {addr = "";}
									if (city.toLowerCase().equals("null") == true) {city = "";}
									if (prov.toLowerCase().equals("null") == true) {prov = "";}
									if (zipcode.toLowerCase().equals("null") == true) {zipcode = "";}
									l.setIndirizzo(addr);
									l.setCitta(city);
									l.setProvincia(prov);
									l.setZipcode(zipcode);
									// Parsed addresses get coordinates -1; companies without a
									// "location" get 0 below.
									l.setLat(-1);
									l.setLon(-1);
									toinsert.setLocation(l);
								}
							} else {
								// A company with no location still gets an empty Location, so
								// readers of the company always have one.
								Object_Convenzionato.Location l =  toinsert.new Location();
								l.setIndirizzo("");
								l.setCitta("");
								l.setProvincia("");
								l.setZipcode("");
								l.setLat(0);
								l.setLon(0);
								toinsert.setLocation(l);
							}
						}
					}
					((Menu_Activity)getActivity()).flags0 = flags0;
					((Menu_Activity)getActivity()).flags1 = flags1;

				}

				JSONObject elem;

				// The object is fetched before its string form is checked, so a value that is not
				// an object throws here.
				if (jsonRootObject.isNull("top_categories") == false && jsonRootObject.getJSONObject("top_categories") != null && jsonRootObject.getString("top_categories").equals("") == false)
					elem = jsonRootObject.getJSONObject("top_categories");
				else
					elem = null;

				//SPECIALE_FESTE
				if (obj != null && obj.isNull("attivo") == false && obj.getString("attivo") != null && obj.getString("attivo").equals("0") == false){
					//ho trovato il gruppo di selezionati e sono attivi
					BANNER_SPECIALE_FESTE=true;
					String link_guid_down = "";
					if (obj.isNull("img_path") == false && obj.getString("img_path") != null && obj.getString("img_path").equals("") == false){
						link_guid_down = obj.getString("img_path");
					}
					if (obj.isNull("titolo") == false && obj.getString("titolo") != null && obj.getString("titolo").equals("") == false){
						speciale_feste_title = obj.getString("titolo");
					} else {
						speciale_feste_title = "SPECIALE FESTE";
					}

					String n_txt="";
					String n_png="";
					String xlarge_png = "";
					String large_png = "";

					// The "android" array lists up to four file names by index 0 to 3; indices
					// that are missing stay "", so the URL then ends with the image path alone.
					JSONArray ja_android = obj.getJSONArray("android");
					for (int s=0; s<ja_android.length(); s++) {
						String lt = ja_android.getString(s);
						if (s==0) {
							n_txt=lt;
						} else if (s==1) {
							n_png=lt;
						} else if (s==2) {
							large_png=lt;
						} else if (s==3) {
							xlarge_png=lt;
						}
					}

					// The file is chosen by screen size: xlarge uses index 3, large index 2,
					// normal index 1, small index 0, and an undefined size uses index 3. The URL
					// is the host, then img_path, then the file name. getResources needs the
					// fragment to be attached; if it is not, it throws and the outer catch skips
					// the rest.
					if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
					{
						urlSpecialeFeste = Server.HOST + ""+link_guid_down+xlarge_png;
					}
					else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
					{
						urlSpecialeFeste = Server.HOST + ""+link_guid_down+large_png;
					}
					else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
					{
						urlSpecialeFeste = Server.HOST + ""+link_guid_down+n_png;
					}
					else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
					{
						urlSpecialeFeste = Server.HOST + ""+link_guid_down+n_txt;
					} else {
						urlSpecialeFeste = Server.HOST + ""+link_guid_down+xlarge_png;
					}
				}

				//BANNER
				if (obj_banner != null && obj_banner.isNull("attivo") == false && obj_banner.getString("attivo") != null && obj_banner.getString("attivo").equals("0") == false){
					//ho trovato il gruppo di selezionati e sono attivi
					BANNER_BANNER=true;
					String link_guid_down = "";
					if (obj_banner.isNull("img_path") == false && obj_banner.getString("img_path") != null && obj_banner.getString("img_path").equals("") == false){
						link_guid_down = obj_banner.getString("img_path");
					}
					if (obj_banner.isNull("type") == false && obj_banner.getString("type") != null && obj_banner.getString("type").equals("") == false){
						banner_type = obj_banner.getString("type");
					}
					if (obj_banner.isNull("id") == false && obj_banner.getString("id") != null && obj_banner.getString("id").equals("") == false){
						banner_id = obj_banner.getString("id");
					}
					if (obj_banner.isNull("titolo") == false && obj_banner.getString("titolo") != null && obj_banner.getString("titolo").equals("") == false){
						banner_title = obj_banner.getString("titolo");
					}
					if (obj_banner.isNull("ristorazione") == false && obj_banner.getString("ristorazione") != null && obj_banner.getString("ristorazione").equals("") == false){
						banner_risto = obj_banner.getString("ristorazione");
					}

					String n_txt="";
					String n_png="";
					String large_png = "";
					String normal_png = "";

					JSONArray ja_android = obj_banner.getJSONArray("android");
					for (int s=0; s<ja_android.length(); s++) {
						String lt = ja_android.getString(s);
						if (s==0) {
							n_txt=lt;
						} else if (s==1) {
							large_png=lt;
						} else if (s==2) {
							normal_png=lt;
						} else if (s==3) {
							n_png=lt;
						}
					}

					// The local names differ, but the index per size is the same as above: xlarge
					// and undefined take index 3, large index 2, normal index 1, small index 0.
					if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
					{
						urlBanner = Server.HOST + ""+link_guid_down+n_png;
					}
					else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
					{
						urlBanner = Server.HOST + ""+link_guid_down+normal_png;
					}
					else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
					{
						urlBanner = Server.HOST + ""+link_guid_down+large_png;
					}
					else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
					{
						urlBanner = Server.HOST + ""+link_guid_down+n_txt;
					} else {
						urlBanner = Server.HOST + ""+link_guid_down+n_png;
					}
				}

				//BANNER2
				if (obj_banner2 != null && obj_banner2.isNull("attivo") == false && obj_banner2.getString("attivo") != null && obj_banner2.getString("attivo").equals("0") == false){
					//ho trovato il gruppo di selezionati e sono attivi
					BANNER2_BANNER=true;
					String link_guid_down = "";
					if (obj_banner2.isNull("img_path") == false && obj_banner2.getString("img_path") != null && obj_banner2.getString("img_path").equals("") == false){
						link_guid_down = obj_banner2.getString("img_path");
					}
					if (obj_banner2.isNull("type") == false && obj_banner2.getString("type") != null && obj_banner2.getString("type").equals("") == false){
						banner2_type = obj_banner2.getString("type");
					}
					if (obj_banner2.isNull("id") == false && obj_banner2.getString("id") != null && obj_banner2.getString("id").equals("") == false){
						banner2_id = obj_banner2.getString("id");
					}
					if (obj_banner2.isNull("titolo") == false && obj_banner2.getString("titolo") != null && obj_banner2.getString("titolo").equals("") == false){
						banner2_title = obj_banner2.getString("titolo");
					}
					if (obj_banner2.isNull("ristorazione") == false && obj_banner2.getString("ristorazione") != null && obj_banner2.getString("ristorazione").equals("") == false){
						banner2_risto = obj_banner2.getString("ristorazione");
					}

					String n_txt="";
					String n_png="";
					String xlarge_png = "";
					String large_png = "";

					JSONArray ja_android = obj_banner2.getJSONArray("android");
					for (int s=0; s<ja_android.length(); s++) {
						String lt = ja_android.getString(s);
						if (s==0) {
							n_txt=lt;
						} else if (s==1) {
							n_png=lt;
						} else if (s==2) {
							large_png=lt;
						} else if (s==3) {
							xlarge_png=lt;
						}
					}

					// Same size-to-index mapping as the two banners above.
					if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
					{
						urlBanner2 = Server.HOST + ""+link_guid_down+xlarge_png;
					}
					else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
					{
						urlBanner2 = Server.HOST + ""+link_guid_down+large_png;
					}
					else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
					{
						urlBanner2 = Server.HOST + ""+link_guid_down+n_png;
					}
					else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
					{
						urlBanner2 = Server.HOST + ""+link_guid_down+n_txt;
					} else {
						urlBanner2 = Server.HOST + ""+link_guid_down+xlarge_png;
					}
				}

				//TOP CATEGORIES
				if (elem != null && elem.isNull("attivo") == false) {
					String attivoE = elem.getString("attivo");
					if (attivoE != null && attivoE.equals("0") == false) {
						String link_guid_down_top = "";
						if (elem.isNull("img_path") == false && elem.getString("img_path") != null && elem.getString("img_path").equals("") == false) {
							link_guid_down_top = elem.getString("img_path");
						}
						//voci
						JSONArray mLessThan5ArrTop = elem.getJSONArray("list");

						if (mLessThan5ArrTop != null && mLessThan5ArrTop.length()>0) {
							for (int j=0; j<mLessThan5ArrTop.length(); j++) {

								JSONObject c = mLessThan5ArrTop.getJSONObject(j);

								ArrayList<String> temp_cat_array = new ArrayList<String>();

								// Entries without a name are skipped; a named entry adds its name
								// and the icon URL built from the host, img_path and "icon" to the
								// parallel lists.
								if (c.isNull("name") == false && c.getString("name") != null && c.getString("name").equals("") == false) {
									top_categories.add(c.getString("name"));
									top_images.add(Server.HOST + ""+link_guid_down_top+c.getString("icon"));
								} else {continue;}

								String subCatRows = c.getString("list");
								// "list" is read as JSON array text: the first and last character
								// are removed, quotes are deleted and the rest is split on commas,
								// so "[\"12\",\"34\"]" gives 12 and 34. An empty "[]" gives one
								// empty string, and a value inside quotes that contains a comma is
								// split in two.
								String[] sub_cat_array = subCatRows.substring(1,subCatRows.length()-1).replace("\"","").split(",");

								for (int i=0; i<sub_cat_array.length; i++) {
									temp_cat_array.add(sub_cat_array[i]);
								}

								// A repeated name replaces the earlier map entry, while the two
								// lists keep both copies.
								mappa_top_categories.put(c.getString("name"), temp_cat_array);

							}
						}
					}
				}

			} catch (Exception e) {
				// Any failure is only logged; the parsed part is kept and the vector is returned
				// all the same.
				Log.d("Qui","Allarme!");
				e.printStackTrace();
				if (getActivity() != null) {
					Log.d("ERRORE DOWNLOAD", "Il Download dei contenuti della home page non è andato a buon fine [0_0].");
				}
			}

			return pdVector;

		}

		@Override
		protected void onPostExecute(Vector<String> result) {

			if (aDialog != null) 
			{
				aDialog.dismiss();
			}

			//Controllo se il download è andato a buon fine
			if (top_categories == null || top_categories.size() == 0) {
				Log.d("ERRORE DOWNLOAD", "Il Download delle top-categorie non è andato a buon fine [1].");
			}
			if (top_images == null || top_images.size() == 0) {
				Log.d("ERRORE DOWNLOAD", "Il Download delle top-categorie non è andato a buon fine [2].");
			}
			if (mappa_top_categories == null || mappa_top_categories.size() == 0) {
				Log.d("ERRORE DOWNLOAD", "Il Download delle top-categorie non è andato a buon fine [3].");
			}
			down_homeContent = true;

			if (convs_new == null || convs_new.size() == 0) {
				Log.d("ERRORE DOWNLOAD", "Il Download dei nuovi convenzionati non è andato a buon fine [4].");
			}
			down_newConvs = true;

		}

		@Override
		protected void onProgressUpdate(Void... progress){ 
		} 
	}

	/**
	 * Reads the saved credentials off the UI thread and reports them as a tagged vector: ["L"]
	 * when either value is missing or empty, ["M", username, password] when both are present, and
	 * an empty vector if reading fails.
	 */
	private class GetLogin extends AsyncTask<Void, Void, Vector<String>> {
		@Override
		protected void onPreExecute() {
			Log.d("GetLogin", "onPreExecute");
		}

		@Override
		protected Vector<String> doInBackground(Void... params) {
			Vector<String> userIdList = new Vector<String>();

			try{
				String username = "";
				String password = "";
				if (getActivity() != null) {
					if (getActivity().getApplicationContext() != null) {
						username = getPref("username",getActivity().getApplicationContext());
						password = getPref("password",getActivity().getApplicationContext());
					}					
				}

				if (password == null || password.equals("") || username == null || username.equals("")){
					userIdList.add("L");
				} else {
					//effettua il login
					userIdList.add("M");
					userIdList.add(username);
					userIdList.add(password);
				}
			}catch(Exception e){
				Log.d("Errore:", "Impossibile effettuare il login");
				Log.d("Errore:", e+"");
				e.printStackTrace();
			}

			return userIdList;
		}

		@Override
		protected void onProgressUpdate(Void... progress){ 
		} 

		@Override
		protected void onPostExecute(Vector<String> result) {
			Log.d("GetLogin", "onPostExecute");
			if (aDialog != null) 
			{
				aDialog.dismiss();
			}
			Id="";
			// Only a three-element result updates User and Pass; with ["L"] or an empty vector,
			// both fields keep whatever an earlier round stored.
			if (result != null && result.size() == 3) {
				User = result.elementAt(1);
				Pass = result.elementAt(2);
			}
			// Without usable credentials there is no profile to fetch, so the downloaded data is
			// copied to the activity and the app navigates at once.
			if (User == null || Pass == null || User.equals("") || Pass.equals("")) {
				if (getActivity() != null) {
					((Menu_Activity)getActivity()).top_id_categorie = top_id_categorie;
					((Menu_Activity)getActivity()).top_nomi_categorie = top_nomi_categorie;
					((Menu_Activity)getActivity()).id_provincie = id_provincie;
					((Menu_Activity)getActivity()).nomi_provincie = nomi_provincie;
					((Menu_Activity)getActivity()).sub_cat_rows = sub_cat_rows;
					((Menu_Activity)getActivity()).sub_city_rows = sub_city_rows;
					((Menu_Activity)getActivity()).top_categories = top_categories;
					((Menu_Activity)getActivity()).top_images = top_images;
					((Menu_Activity)getActivity()).mappa_top_categories = mappa_top_categories;
					((Menu_Activity)getActivity()).convs_new = convs_new;
					((Menu_Activity)getActivity()).BANNER_SPECIALE_FESTE = BANNER_SPECIALE_FESTE;
					((Menu_Activity)getActivity()).BANNER_BANNER = BANNER_BANNER;
					((Menu_Activity)getActivity()).urlSpecialeFeste = urlSpecialeFeste;
					((Menu_Activity)getActivity()).urlBanner = urlBanner;
					((Menu_Activity)getActivity()).banner_id = banner_id;
					((Menu_Activity)getActivity()).banner_title = banner_title;
					((Menu_Activity)getActivity()).banner_risto = banner_risto;
					((Menu_Activity)getActivity()).speciale_feste_title = speciale_feste_title;
					((Menu_Activity)getActivity()).banner_type = banner_type;
					((Menu_Activity)getActivity()).BANNER2_BANNER = BANNER2_BANNER;
					((Menu_Activity)getActivity()).urlBanner2 = urlBanner2;
					((Menu_Activity)getActivity()).banner2_id = banner2_id;
					((Menu_Activity)getActivity()).banner2_title = banner2_title;
					((Menu_Activity)getActivity()).banner2_risto = banner2_risto;
					((Menu_Activity)getActivity()).banner2_type = banner2_type;
					((Menu_Activity)getActivity()).awards_list = awards_list;
					Log.d("TESTFILM",""+films.size());
					((Menu_Activity)getActivity()).films = films;
					
					
					goTo();
				}
			} else {
				//effettua il download del profilo utente
				try {
					// With credentials, the profile download takes over; its onPostExecute does
					// the copy and navigation.
					d_profile= new DownUserProfile();
					d_profile.execute();
				}
				catch (Throwable e) {
					// If the profile task can't be started, the same copy and navigation run here,
					// so startup still reaches the first view.
					Log.d("ERRORE:",e+"");
					if (getActivity() != null) {
						if (getActivity() != null) {
							((Menu_Activity)getActivity()).top_id_categorie = top_id_categorie;
							((Menu_Activity)getActivity()).top_nomi_categorie = top_nomi_categorie;
							((Menu_Activity)getActivity()).id_provincie = id_provincie;
							((Menu_Activity)getActivity()).nomi_provincie = nomi_provincie;
							((Menu_Activity)getActivity()).sub_cat_rows = sub_cat_rows;
							((Menu_Activity)getActivity()).sub_city_rows = sub_city_rows;
							((Menu_Activity)getActivity()).top_categories = top_categories;
							((Menu_Activity)getActivity()).top_images = top_images;
							((Menu_Activity)getActivity()).mappa_top_categories = mappa_top_categories;
							((Menu_Activity)getActivity()).convs_new = convs_new;
							((Menu_Activity)getActivity()).BANNER_SPECIALE_FESTE = BANNER_SPECIALE_FESTE;
							((Menu_Activity)getActivity()).BANNER_BANNER = BANNER_BANNER;
							((Menu_Activity)getActivity()).urlSpecialeFeste = urlSpecialeFeste;
							((Menu_Activity)getActivity()).urlBanner = urlBanner;
							((Menu_Activity)getActivity()).banner_id = banner_id;
							((Menu_Activity)getActivity()).banner_title = banner_title;
							((Menu_Activity)getActivity()).banner_risto = banner_risto;
							((Menu_Activity)getActivity()).speciale_feste_title = speciale_feste_title;
							((Menu_Activity)getActivity()).banner_type = banner_type;
							((Menu_Activity)getActivity()).BANNER2_BANNER = BANNER2_BANNER;
							((Menu_Activity)getActivity()).urlBanner2 = urlBanner2;
							((Menu_Activity)getActivity()).banner2_id = banner2_id;
							((Menu_Activity)getActivity()).banner2_title = banner2_title;
							((Menu_Activity)getActivity()).banner2_risto = banner2_risto;
							((Menu_Activity)getActivity()).banner2_type = banner2_type;
							((Menu_Activity)getActivity()).awards_list = awards_list;
							Log.d("TESTFILM",""+films.size());
							((Menu_Activity)getActivity()).films = films;
							goTo();
						}
					}
				}
			}
		} 
	}
}
