package it.torvirel.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import it.torvirel.app.adapter.Custom_List_Cinema;
import it.torvirel.app.model.Film;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one film's details and the cinemas showing it, grouped by province. It reads the extras
 * id_film, id_provincie and nomi_provincie; the last two are parallel lists, so a name and an id
 * at the same index belong together.
 */
public class Film_Activity extends AppCompatActivity {

	ProgressDialog aDialog;
	DownFilm d_film = new DownFilm();
	volatile boolean down_film = false;
	Timer timer;
	private Film film;
	private String id_film;
	public ArrayList<String> id_provincie, nomi_provincie;
	boolean isTextExpanded = false;
	private TextView textTitle;
	private TextView textTrama;
	private TextView textGenre;
	private TextView textStarring;
	private ImageView film_image;
	private ImageView play_button;
	private ImageView cover;
	private ImageView gradientTrama;
	private ScrollView scrollView;
	Custom_List_Cinema listAdapter;
	ListView cinema_list;
	ArrayList<ArrayList<String>> allData = new ArrayList<>();
	ArrayList<String> h_index = new ArrayList<>();
	ArrayList<String> i_index = new ArrayList<>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_film);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setIcon(R.drawable.ic_back);
		}

		// TITOLO
		this.textTitle = (TextView) findViewById(R.id.textTitle);
		// TRAMA DEL FILM
		this.textTrama = (TextView) findViewById(R.id.textTrama);
		// GENERE DEL FILM
		this.textGenre = (TextView) findViewById(R.id.textGenre);
		// CAST DEL FILM
		this.textStarring = (TextView) findViewById(R.id.textStarring);
		// IMMAGINE DEL FILM
		this.film_image = (ImageView) findViewById(R.id.film_image);
		// PLAY BUTTON
		this.play_button = (ImageView) findViewById(R.id.play_button);
		// COVER
		this.cover = (ImageView) findViewById(R.id.cover);
		// GRADIENTTRAMA
		this.gradientTrama = (ImageView) findViewById(R.id.gradientTrama);
		// SCROLLVIEW
		this.scrollView = (ScrollView) findViewById(R.id.scrollView);
		// FOCUS IN SCROLLVIEW
		this.scrollView.setFocusableInTouchMode(true);
		// With these settings the ScrollView takes focus before its children, so the list inside
		// it does not grab focus when it is filled.
		this.scrollView.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);


		Intent send_intent = getIntent();
		if(send_intent!=null){
			if (send_intent.hasExtra("id_film"))
				this.id_film = send_intent.getStringExtra("id_film");
			if (send_intent.hasExtra("id_provincie"))
				this.id_provincie = send_intent.getStringArrayListExtra("id_provincie");
			if (send_intent.hasExtra("nomi_provincie"))
				this.nomi_provincie = send_intent.getStringArrayListExtra("nomi_provincie");




		}

		downloadDati();

	}

	// AGGIUNGO ALL'ACTIVITY I DATI DEL FILM (IMMAGINE, TESTI ECC)
	void setupGraphic(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// TITOLO
				if (film.getTitle() != null)
					setTitle(""+film.getTitle());
				else
					setTitle("");


				// TITOLO
				if (film.getTitle() != null)
					textTitle.setText(film.getTitle());
				else
					textTitle.setText("Nome non disponibile");

				// TRAMA SINTETICA
				if (film.getDesc() != null)
					textTrama.setText(film.getDesc());
				else
					textTrama.setText("Il download della trama non è andato a buon fine.");



				// This is posted so that getLineCount is read after the text has been laid out.
				// Before layout it reports 0.
				textTrama.post(new Runnable() {
					@Override
					public void run() {
						textTramaControl();
					}
				});

				// GENERE DEL FILM
				if (film.getCateg() != null)
					textGenre.setText(film.getCateg());
				else
					textGenre.setText("");

				// CAST DEL FILM
				if (film.getStarring() != null)
					textStarring.setText(film.getStarring());
				else
					textStarring.setText("");

				// IMMAGINE DEL FILM
				if (!isDestroyed()) {
					Glide
							.with(Film_Activity.this)
							.load(Server.YOUTUBE_IMG + "/vi/"+film.getYtId()+"/hqdefault.jpg")
							.diskCacheStrategy(DiskCacheStrategy.RESULT)
							.centerCrop()
							.into(film_image);

					// COPERTINA
					Glide
							.with(Film_Activity.this)
							.load(Server.HOST + "/films/"+id_film+"/locandina_big.jpg")
							.diskCacheStrategy(DiskCacheStrategy.RESULT)
							.centerCrop()
							.into(cover);



				}


				// PLAY BUTTON
				play_button.setVisibility(View.GONE);


				// CINEMA DOVE È PROIETTATO IL FILM
				if (film != null && film.getCinema()!= null && film.getCinema().size() > 0 ) {
					Log.d("setupGraphic()", "set ExpandableListView cinemas");
					cinema_list = (ListView) findViewById(R.id.cinema_list);
					prepareListData();

					listAdapter = new Custom_List_Cinema(Film_Activity.this, h_index , i_index , allData);
					cinema_list.setAdapter(listAdapter);
					setListViewHeightBasedOnChildren(cinema_list);


				}



			}
		});

	}

	/**
	 * Builds allData as rows of four strings. A group row is [province name, "", "", ""]. A cinema
	 * row is [name, times, "INFO", idConv]. h_index and i_index record where group rows and cinema
	 * rows sit in allData. Example: two cinemas in a province named X, listed after nothing else,
	 * give rows 0 = X group, 1 and 2 = cinemas, so h_index = ["0"] and i_index = ["1","2"].
	 */
	private void prepareListData() {

		// CONTROLLO
		ArrayList<String> to_check =  new ArrayList<>();
		ArrayList<String> to_id_check =  new ArrayList<>();

		for(int z = 0; z < this.film.getCinema().size() ; z++){


			// A province is added once for each cinema that lies in it, so to_check can hold
			// duplicates. For example, two cinemas in X give [X, X]. The found-check below drops
			// the duplicates.
			for (int i = 0; i< this.id_provincie.size() ; i++) {

				// RIEMPIO ARRAY DIVERSO PER CONTROLLARE SE C'È L'ID PROVINCIA

				if(this.film.getCinema().get(z).getProvinciaId().equals(this.id_provincie.get(i))) {

					to_check.add(this.nomi_provincie.get(i));
					to_id_check.add(this.id_provincie.get(i));
				}
			}
		}


		// PROCEDO CON LA RIEMPIONE DEI DATI

		for (int i1 = 0; i1 < to_id_check.size() ; i1++) {


			Log.d("prepareListData", ": " + to_check.get(i1));
			Log.d("prepareListData",": "+to_id_check.get(i1));

			boolean h_trovato= false;

			for (int j = 0; j < this.allData.size(); j++) {


				// SE LA LISTA DEI DATI CONTIENE IL GRUPPO
				if (this.allData.get(j).get(0).contains(to_check.get(i1))) {


					h_trovato = true;
					break;

				}

			}

			// SE IL GRUPPO NON ESISTE LO CREO DA 0
			if (!h_trovato) {

				// AGGIUNGO L'H_INDEX
				h_index.add(String.valueOf(this.allData.size()));
				// The fields persist between calls, so the found-checks also stop a repeat call
				// from adding the same rows again.
				ArrayList<String> temp_stringArray = new ArrayList<String>();
				temp_stringArray.add(""+to_check.get(i1));
				temp_stringArray.add("");
				temp_stringArray.add("");
				temp_stringArray.add("");
				allData.add(temp_stringArray);
			}


			// Cinemas without a name are skipped. A cinema already present, matched by idConv in
			// element 3, is not added again.
			for (int y1 = 0; y1 < this.film.getCinema().size(); y1++) {

				if (this.film.getCinema().get(y1).getNomeConv() != null &&
						this.film.getCinema().get(y1).getProvinciaId().equals(to_id_check.get(i1))) {

					boolean i_trovato = false;

					for (int z = 0; z < this.allData.size(); z++) {

						// SE LA LISTA DEI DATI CONTIENE I DATI DEI CINEMA
						if (this.allData.get(z).get(3).equals("" + this.film.getCinema().get(y1).getIdConv())) {

							i_trovato = true;
							break;
						}
					}

					// SE L'INFORMAZIONE NON ESISTE LA CREO DA 0
					if (!i_trovato) {

						// AGGIUNGO L'I_INDEX
						i_index.add(String.valueOf(this.allData.size()));
						ArrayList<String> temp_stringArray = new ArrayList<String>();

						if (this.film.getCinema().get(y1).getNomeConv() != null)
							temp_stringArray.add("" + this.film.getCinema().get(y1).getNomeConv());
						else
							temp_stringArray.add("Nome cinema non disponibile");
						if (this.film.getCinema().get(y1).getOrari() != null)
							temp_stringArray.add("" + this.film.getCinema().get(y1).getOrari());
						else
							temp_stringArray.add("Orari spettacoli non disponibili");
						temp_stringArray.add("INFO");
						temp_stringArray.add("" + this.film.getCinema().get(y1).getIdConv());
						allData.add(temp_stringArray);
					}
				}
			}
		}

	}

	public void callAsynchronousTask() {
		final Handler handler = new Handler();
		timer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {

						resetDown();

						messageErrorDown(
								"Errore Download",
								"Si è verificato un rallentamento del download dei dati. Controlla la tua connessione prima di ritentare."
						);

					}
				});
			}
		};
		// The Handler was created on the thread that called this method, which is the UI thread
		// from onCreate and from the retry button. After 15000 ms it cancels the download and asks
		// the user to retry, unless the polling thread has cancelled the timer first.
		timer.schedule(doAsynchronousTask, 15000); // Se il Download dei dati non viene effettuato in almeno 15 secondi (15mila ms) avvisa l'utente di ritentare
	}

	void resetDown(){

		down_film = false;
		// cancel(true) interrupts the worker. After that onPostExecute is skipped, so the progress
		// dialog is dismissed here.
		d_film.cancel(true);
		if(aDialog!=null) aDialog.dismiss();
	}

	void downloadDati(){
		// -- Inizio Creo un Callback --
		callAsynchronousTask();
		// -- Fine Creo un Callback --

		// -- Inizio Creo un Thread --
		try {
			// A new task is built each time because an AsyncTask can be executed only once.
			d_film = new DownFilm();
			d_film.execute();
		} catch (Throwable t) {
			// The error dialog below appears only if logging the failure throws. Otherwise
			// execution continues and starts the polling thread.
			try{
				Log.d("ERRORE:", "" + t);
			}catch (Exception ee) {
				resetDown();

				messageErrorDown(
						"Errore Download",
						"Si è verificato un errore durante l'avvio dell'app."
				);
				return;
			}
		}

		try{

			// This thread polls down_film without sleeping, and leaves once the flag is true or
			// once the timeout has cancelled its task. With the flag it stops the timeout and
			// hands over to setupGraphic, which moves the drawing to the UI thread.
			final DownFilm watched = d_film;
			new Thread() {
				public void run() {

					try {

						// -- Inizio Controllo Thread --
						while (!watched.isCancelled()) {
							// The flag means the download has ended, whether it succeeded or not.
							// It is also set in the catch blocks of doInBackground, unless the
							// timeout has cancelled the task, so setupGraphic can run with a
							// partly filled Film and show its placeholder texts.
							if (down_film) {

								timer.cancel(); 									// -- Cancello il Timer --

								setupGraphic(); // --> Va al METODO di SETTAGGIO GRAFICO

								break;
							}
						}
						// -- Fine Controllo Thread --
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} catch (Exception ee) {
			resetDown();

			messageErrorDown(
					"Errore Download",
					"Si è verificato un errore durante l'avvio dell'app."
			);


		}
		// -- Fine Creo un Thread --
	}


	void messageErrorDown(String title, String msg){

		// Cancelling here stops a pending timeout from opening a second dialog. The retry button
		// starts a new Timer through downloadDati.
		timer.cancel(); // -> Cancello il Timer

		// --Inizio Alert con Richiesta di Riprovare il Download
		try{

			AlertDialog.Builder builder7 = new AlertDialog.Builder(this);
			// The dialog cannot be dismissed. The user must pick retry or back.
			builder7.setCancelable(false);
			builder7.setTitle(title);
			builder7.setMessage(msg);
			builder7.setPositiveButton(getResources().getString(R.string.messaggio_ritenta),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							downloadDati(); // -> Avvio Download dei dati

						}
					});
			builder7.setNegativeButton("Indietro", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// TERMINE ACTIVITY
					finish();

				}
			});
			builder7.show();


		}catch (Exception e) {
			// If the dialog cannot be shown, the download is restarted directly.
			e.printStackTrace();
			// Riprovo ad avviare il download
			downloadDati();

		}
	}

	void textTramaControl(){
		// IMPOSTO FORMATO MASSIMO DELLA TRAMA
		if(textTrama != null) {

			// Plots longer than 5 lines are collapsed to 5 lines with a gradient over them.
			// Tapping toggles between that and 999 lines, which in practice means no limit.
			if (textTrama.getLineCount() > 5) {
				gradientTrama.setVisibility(View.VISIBLE);
				isTextExpanded = false;
				textTrama.setMaxLines(5);

				textTrama.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						if (!isTextExpanded) {
							gradientTrama.setVisibility(View.GONE);
							isTextExpanded = true;
							textTrama.setMaxLines(999);
						} else {
							gradientTrama.setVisibility(View.VISIBLE);
							isTextExpanded = false;
							textTrama.setMaxLines(5);
						}

					}
				});
			}else{

				isTextExpanded = false;
				gradientTrama.setVisibility(View.GONE);
			}
		}
	}

	// --Inizio Tasto Indietro: chiude l'Activity
	@Override
	public void onBackPressed() {

		finish();

	}
	// --Fine Tasto Indietro


	// --Inizio Quando l'App Riparte
	@Override
	public void onResume() {
		super.onResume();

	}
	// --Fine Quando l'App Riparte

	// Leaving stops the timeout, which would otherwise show its dialog on the closed screen, and
	// the download with the thread that watches it.
	@Override
	protected void onDestroy() {
		timer.cancel();
		resetDown();
		super.onDestroy();
	}


	// --Inizio Specifico l'Azione di Default del tasto "Home" sulla Barra di Navigazione
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	// --Fine Specifico l'Azione di Default del tasto "Home" sulla Barra di Navigazione


	public class DownFilm extends AsyncTask<Void, Void, Vector<String>> {

		protected void onPreExecute() {
			// Aggiungo un Controllo
			if(Film_Activity.this!=null) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						aDialog = ProgressDialog.show(Film_Activity.this, "", "Download in corso...", true); // -- Inizio Schermo di Caricamento --
						aDialog.setIndeterminate(false);
						// Back dismisses only the dialog. The download keeps running.
						aDialog.setCancelable(true);
						aDialog.show();

					}
				});

			}
		}

		@Override
		protected Vector<String> doInBackground(Void... params) {

			Vector<String> res = new Vector<String>();


			// A new Film is created for every run, so a retry does not keep fields from an earlier
			// response.
			film = new Film();


			URL url;
			HttpURLConnection urlConnection = null;
			String app_version = "";
			try {
				// APP VERSION
				try {
					PackageInfo info = null;
					try {
						info = getPackageManager().getPackageInfo(Film_Activity.this.getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					if (info != null) {
						app_version = info.versionName;
						// The version is sent as "a_" followed by versionName. It stays empty when
						// the package info is unavailable.
						app_version = "a_"+app_version;
					}
				} catch (Exception e) {
					// Il download prosegue senza versione dell'app
					app_version = "";
					down_film = true;
					e.printStackTrace();
				}


				// DOWNLOAD DATI
				url = new URL(Server.HOST + "/smartApp/json/get_movie_details.php?id_film="+id_film+"&app_v="+app_version);
				Log.d("Url", Server.HOST + "/smartApp/json/get_movie_details.php?id_film="+id_film+"&app_v="+app_version);
				urlConnection = (HttpURLConnection) url.openConnection(); //apro la connessione
				BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder total = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					total.append(line);
				}
				reader.close();
				urlConnection.disconnect();

				JSONObject jobj = new JSONObject(total.toString());

				// The response is expected to look like {"movies": {..., "cinema": [...]}}. If
				// "cinema" is missing, getJSONArray throws and the code goes to the catch below.
				if(!jobj.isNull("movies")){

					Log.d("FILM_TEST", "IN MOVIES");

						JSONObject movie_j = jobj.getJSONObject("movies");

					JSONArray jsonArray_cinema = movie_j.getJSONArray("cinema");

					if(jsonArray_cinema!=null && jsonArray_cinema.length() > 0){

						// INIZIALIZZO LA LISTA DEI CINEMA
						ArrayList<Film.Film_Luogo> cinema = new ArrayList<>();

						// INSERISCO NELLA LISTA TUTTI I CINEMA (LIVELLO 1)
						for(int b = 0; b < jsonArray_cinema.length(); b ++) {

							JSONObject jobj_cinema = jsonArray_cinema.getJSONObject(b);

							// INIZIALIZZO LUOGO INDIVIDUALE ALL'INTERNO DELLA LISTA DEI LUOGHI
							Film.Film_Luogo luogo_individuale = film.new Film_Luogo();

							// ID DEL CINEMA
							if(!jobj_cinema.isNull("id_convenzionato") &&
									!jobj_cinema.getString("id_convenzionato").equals("") &&
									!jobj_cinema.getString("id_convenzionato").equals("null")){
								luogo_individuale.setIdConv(jobj_cinema.getString("id_convenzionato"));
								Log.d("CINEMA_TEST", "id_convenzionato: "+ luogo_individuale.getIdConv());
							}


							// NOME DEL CINEMA
							if(!jobj_cinema.isNull("nome_conv") &&
									!jobj_cinema.getString("nome_conv").equals("") &&
									!jobj_cinema.getString("nome_conv").equals("null")){
								luogo_individuale.setNomeConv(jobj_cinema.getString("nome_conv"));
								Log.d("CINEMA_TEST", "nome_conv: "+luogo_individuale.getNomeConv());
							}

							// ORARI DI PROIEZIONE DEL CINEMA
							if(!jobj_cinema.isNull("orari") &&
									!jobj_cinema.getString("orari").equals("") &&
									!jobj_cinema.getString("orari").equals("null")){
								// From API 24 the one-argument fromHtml is deprecated, so the mode
								// flag is passed there. Both forms reduce the markup to plain
								// text.
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
									luogo_individuale.setOrari(Html.fromHtml(jobj_cinema.getString("orari"), Html.FROM_HTML_MODE_LEGACY).toString());
								}else{
									luogo_individuale.setOrari(Html.fromHtml(jobj_cinema.getString("orari")).toString());
								}

								Log.d("CINEMA_TEST", "orari: "+luogo_individuale.getOrari());
							}

							// PROVINCIA_ID
							if(!jobj_cinema.isNull("provincia_id") &&
									!jobj_cinema.getString("provincia_id").equals("") &&
									!jobj_cinema.getString("provincia_id").equals("null")){
								luogo_individuale.setProvinciaId(jobj_cinema.getString("provincia_id"));
								Log.d("CINEMA_TEST", "provincia_id: "+luogo_individuale.getProvinciaId());
							}

							// COMUNE_ID
							if(!jobj_cinema.isNull("comune_id") &&
									!jobj_cinema.getString("comune_id").equals("") &&
									!jobj_cinema.getString("comune_id").equals("null")){
								luogo_individuale.setComuneId(jobj_cinema.getString("comune_id"));
								Log.d("CINEMA_TEST", "comune_id: "+luogo_individuale.getComuneId());
							}



							// AGGIUNGO IL LUOGO INDIVIDUALE ALLA LISTA DEI LUOGHI
							cinema.add(luogo_individuale);

						}

						// AGGIUNGO I CINEMA AL FILM
						film.setCinema(cinema);



					}

					// ID DEL FILM
					if(!movie_j.isNull("id_film") &&
							!movie_j.getString("id_film").equals("") &&
							!movie_j.getString("id_film").equals("null")){
						// This overwrites id_film with the server's value. The cover URL in
						// setupGraphic uses this value.
						id_film = (movie_j.getString("id_film"));
						Log.d("FILM_TEST", "id_film: "+id_film);
					}

					// TITOLO DEL FILM
					if(!movie_j.isNull("titolo") &&
							!movie_j.getString("titolo").equals("") &&
							!movie_j.getString("titolo").equals("null")){
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
							film.setTitle(Html.fromHtml(movie_j.getString("titolo"), Html.FROM_HTML_MODE_LEGACY).toString());
						}else{
							film.setTitle(Html.fromHtml(movie_j.getString("titolo")).toString());
						}
						Log.d("FILM_TEST", "title: "+film.getTitle());
					}

					// ID DELL'IMMAGINE YT DEL FILM
					if(!movie_j.isNull("yt_id") &&
							!movie_j.getString("yt_id").equals("") &&
							!movie_j.getString("yt_id").equals("null")){
						film.setYtId((movie_j.getString("yt_id")));
						Log.d("FILM_TEST", "yt_id: "+film.getYtId());
					}

					// GENERE DEL FILM
					if(!movie_j.isNull("genere") &&
							!movie_j.getString("genere").equals("") &&
							!movie_j.getString("genere").equals("null")){
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
							film.setCateg(Html.fromHtml(movie_j.getString("genere"), Html.FROM_HTML_MODE_LEGACY).toString());
						}else{
							film.setCateg(Html.fromHtml(movie_j.getString("genere")).toString());
						}

						Log.d("FILM_TEST", "genre: "+film.getCateg());
					}

					// CAST DEL FILM
					if(!movie_j.isNull("cast") &&
							!movie_j.getString("cast").equals("") &&
							!movie_j.getString("cast").equals("null")){
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
							film.setStarring( Html.fromHtml(movie_j.getString("cast"), Html.FROM_HTML_MODE_LEGACY).toString());
						}else{
							film.setStarring( Html.fromHtml(movie_j.getString("cast")).toString());
						}
						Log.d("FILM_TEST", "starring: "+film.getStarring());
					}

					// TRAMA DEL FILM
					if(!movie_j.isNull("trama") &&
							!movie_j.getString("trama").equals("") &&
							!movie_j.getString("trama").equals("null")){
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
							film.setDesc( Html.fromHtml(movie_j.getString("trama"), Html.FROM_HTML_MODE_LEGACY).toString());
						}else{
							film.setDesc( Html.fromHtml(movie_j.getString("trama")).toString());
						}
					}

				}else{
					Log.d("FILM_TEST", "MOVIES NULL");
				}


			} catch (Exception e) {
				Log.d("Qui", "Allarme!");
				e.printStackTrace();

				// A task that the timeout cancelled leaves the flag to the download that retries.
				if (!isCancelled()) down_film = true;
				Log.d("ERRORE DOWNLOAD","Il Download del Film non è andato a buon fine [1]");
				// res is always returned empty. onPostExecute still runs afterwards unless the
				// task was cancelled.
				return res;


			}

			return res;

		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Vector<String> result) {


			// This runs on the UI thread after doInBackground. It does not run for a task
			// cancelled through resetDown.
			if(aDialog!=null)
				aDialog.dismiss();
			down_film = true;

		}

	}


	/**
	 * Sets the list height to the sum of its rows plus the dividers, so a ListView inside a
	 * ScrollView shows every row instead of scrolling by itself. Example: 3 rows of 100 px with a
	 * 2 px divider give 300 + 2·2 = 304.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		View view = null;
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < listAdapter.getCount(); i++) {
			// The previous view is passed back in as convertView, so the LayoutParams set on row 0
			// can carry over to later rows.
			view = listAdapter.getView(i, view, listView);
			if (view == null)
				continue;
			if (i == 0)
				view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

			try {
				view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
				totalHeight += view.getMeasuredHeight();
			} catch (Exception e) {
				e.printStackTrace();
				// If measuring fails, the row is measured again with zero-size params and whatever
				// height that gives is counted.
				view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
				view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
				totalHeight += view.getMeasuredHeight();
			}
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

}
