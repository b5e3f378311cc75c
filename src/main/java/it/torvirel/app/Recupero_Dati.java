/*
 * Lets a user request their access details by card number and birth date. With a connection the
 * form is wired up; without one, a dialog offers to go back to Menu_Activity or to close. Send
 * copies both fields into numberCard and bornDate and starts GetUserData, which calls
 * get_credentials.php off the UI thread and shows the server's message in a dialog. Closing that
 * dialog ends the activity only after a code of 200. The static date fields and EditTexts are
 * shared with the static StartDatePicker, which writes the chosen date into editDate.
 */
package it.torvirel.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class Recupero_Dati extends AppCompatActivity{

	//DATI DA SPEDIRE AL SERVER
	String numberCard="";
	String bornDate="";
	String tempcode="";

	/**
	 * These are static so the static StartDatePicker can reach them; they point at the views of
	 * the last activity that ran set_graphic.
	 */
	static EditText editCard;
	static EditText editDate;
	Button send;
	/**
	 * The picker's starting date comes from the clock when the class loads and is overwritten by
	 * each pick. A reopened picker therefore starts at the last chosen date, even in a new
	 * activity instance.
	 */
	static Calendar calendar = Calendar.getInstance();
	static int startYear = calendar.get(Calendar.YEAR);
	static int startMonth = calendar.get(Calendar.MONTH);
	static int startDay = calendar.get(Calendar.DAY_OF_MONTH);
	ProgressDialog aDialog;
	boolean requestState;
	Toast toast;
	RelativeLayout content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		Log.i("Menu_Activity", "onCreate");
		setContentView(R.layout.activity_recupero_dati);

		content=(RelativeLayout)findViewById(R.id.relative_layout);

		this.setTitle("Recupero Dati");

		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ITALY);

		// Without a connection the form is never wired up; the positive button restarts from
		// Menu_Activity rather than recreating this screen.
		if(!isNetworkAvailable()){
			AlertDialog.Builder builder = new AlertDialog.Builder(Recupero_Dati.this);
			builder.setCancelable(false);
			builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
			builder.setMessage(getResources().getString(R.string.messaggio_connessione));
			builder.setPositiveButton(getResources().getString(R.string.messaggio_ritenta), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Recupero_Dati.this, Menu_Activity.class);
					startActivity(i);
					Recupero_Dati.this.finish();
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.messaggio_indietro), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Recupero_Dati.this.finish();
				}

			});
			builder.show();
		}
		else{
			set_graphic();
		}
	}

	/**
	 * Opens at the shared static date and stores each pick back into it before filling editDate.
	 */
	@SuppressLint("ValidFragment")
	public static class StartDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new DatePickerDialog(getActivity(), this, startYear, startMonth, startDay);
		}
		@Override
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			startYear=selectedYear; 
			startMonth=selectedMonth; 
			startDay=selectedDay; 

			// The picker's month is zero-based, hence the +1 and a leading zero; the day is not
			// padded, so 5 March 1990 becomes "5-03-1990".
			String year = "" + startYear;
			String month = "" + (startMonth + 1);
			if (month.length() == 1) {
				month = "0" + month;
			}
			String day = "" + startDay;

			editDate.setText(day + "-" + month + "-" + year + "");
			System.out.println(editDate.getText().toString());
		}
	}

	private void set_graphic(){
		editDate=(EditText)findViewById(R.id.editDate);
		editCard=(EditText)findViewById(R.id.editCard);

		// intercettare click sul editText della data di inizio
		editDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DialogFragment startPicker = new StartDatePicker();
				startPicker.show(getFragmentManager(), "start_date_picker");//mostra il datepickerdialog
			}
		});

		// intercettare click sul bottone
		send=(Button) findViewById(R.id.button1);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0){
				try{
					// Both strings are reset before appending, so each press sends only the
					// current field contents. A new GetUserData is made for each press, since an
					// AsyncTask instance can run only once.
					numberCard="";
					bornDate="";

					numberCard+=editCard.getText().toString();
					bornDate+=editDate.getText().toString();

					GetUserData getData= new GetUserData();
					getData.execute();
				}
				catch(Throwable e){
					Log.d("ERRORE:",""+e);
					showAToast("Il recupero dei dati non è andato a buon fine");
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Returns true only for an active network that reports itself connected; this says nothing
	 * about reaching the server.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
		= (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Runs one request: onPreExecute shows a progress dialog, doInBackground turns the JSON reply
	 * into the text to show, and onPostExecute closes the dialog and shows that text.
	 */
	public class GetUserData extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			if(Recupero_Dati.this!=null){
				Recupero_Dati.this.runOnUiThread(new Runnable() {
					public void run() {
						//Fai vedere il progessDialog
						aDialog = ProgressDialog.show(Recupero_Dati.this, "", "Attendere prego...", true);
						aDialog.setIndeterminate(false);
						aDialog.setCancelable(true);
						aDialog.show();
					}
				});
			}
		}

		@Override
		protected String doInBackground(Void... arg0) {
			java.net.URL url;
			HttpURLConnection urlConnection;
			BufferedInputStream in;
			BufferedReader reader;
			String line;
			StringBuilder jsonResults;
			String json;
			JSONObject jsonobj;
			String result=null;
			try {
				Log.d("TEST","link: "+Server.HOST + "/smartApp/json/get_credentials.php?card="+numberCard+"&data_nascita="+bornDate);
				// Both values are URL-encoded as UTF-8, so spaces or '&' in them cannot break the
				// query string.
				url = new URL(Server.HOST + "/smartApp/json/get_credentials.php?card="+URLEncoder.encode(numberCard, "UTF-8")+"&data_nascita="+URLEncoder.encode(bornDate, "UTF-8"));
				urlConnection = (HttpURLConnection) url.openConnection();
				in = new BufferedInputStream(urlConnection.getInputStream());
				reader = new BufferedReader(new InputStreamReader(in));
				jsonResults = new StringBuilder();
				String response= null;

				while ((line = reader.readLine()) != null) {
					jsonResults.append(line);
				}
				reader.close();
				urlConnection.disconnect();
				json = jsonResults.toString();
				jsonobj = new JSONObject(json);
				String message="A breve riceverai una email con i tuoi dati di accesso";
				// Success means a non-null "code" equal to "200". Only then is tempcode set, and
				// onPostExecute and the close button read it to choose the title and whether to
				// finish.
				if (!jsonobj.isNull("code") && jsonobj.getString("code") != null && jsonobj.getString("code").equals("200")) {
					requestState=true;
					Log.d("CODE TEST",""+jsonobj.getString("code"));
					tempcode=jsonobj.getString("code");
					if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.N){
						// The server message may contain HTML and is reduced to plain text; if
						// that conversion throws an Error, a fixed notice that an email is coming
						// is shown instead.
						try{
							response = Html.fromHtml(jsonobj.getString("message"),Html.FROM_HTML_MODE_LEGACY).toString();
						} catch(Error e){
							response = message;
						}

					}
					else{
						try{
							response = Html.fromHtml(jsonobj.getString("message")).toString();
						} catch(Error e){
							response = message;
						}
					}
					result = response;
				}
				else{
					// On failure there is no fallback, so a missing "message" throws and ends in
					// the catch below.
					if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.N){
						response = Html.fromHtml(jsonobj.getString("message"),Html.FROM_HTML_MODE_LEGACY).toString();
					}
					else{
						response = Html.fromHtml(jsonobj.getString("message")).toString();
					}
					requestState=false;
					result= response;
				}
			}
			catch (Exception e) {
				Log.d("Qui","Allarme!");
				e.printStackTrace();
				requestState=false;
				result="KO";

			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
		}

		@Override
		protected void onPostExecute(String s) {
			if(aDialog!=null){
				aDialog.dismiss();
			}
			Log.d("TEST","s: "+s);
			// No dialog is shown once the activity is finishing, since its window is going away.
			if(!isFinishing()){
				if(s!=null){
					AlertDialog.Builder builder = new AlertDialog.Builder(Recupero_Dati.this);
					builder.setCancelable(false);
					// The title appears only on failure; a success shows just the message.
					if (!tempcode.equals("200")) {
						builder.setTitle(getResources().getString(R.string.messaggio_errore));
					}
					builder.setMessage(s);
					builder.setNegativeButton(getResources().getString(R.string.messaggio_chiudi), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// tempcode is cleared in both branches, so the next request counts as
							// a failure unless it gets 200 again.
							if (tempcode.equals("200")) {
								tempcode="";
								Recupero_Dati.this.finish();
							}
							else{
								tempcode="";
							}
						}
					});
					builder.show();
				}
			}
		}
	}

	/**
	 * Shows a message from any thread: a Snackbar on content from API 21, and a Toast otherwise or
	 * if the Snackbar throws. The existing toast is reused; while toast is still null, getView()
	 * throws and a new Toast is made.
	 */
	public void showAToast(final String test){
		Recupero_Dati.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Snackbar snackBar;
				String t;
				if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP){
					try{
						snackBar=Snackbar.make(content, test, Snackbar.LENGTH_LONG);
						snackBar.setAction(getResources().getString(R.string.messaggio_chiudi),new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								snackBar.dismiss();
							}
						});
						snackBar.show();
					}
					catch (Exception e) {
						e.printStackTrace();
						try{
							toast.getView().isShown();
							t=test;
							toast.setText(t);
						}
						catch(Exception s){
							s.printStackTrace();
							t=test;
							toast=Toast.makeText(Recupero_Dati.this, t, Toast.LENGTH_LONG);
						}
						toast.show();
					}
				}
				else{
					try{
						toast.getView().isShown();
						t=test;
						toast.setText(t);
					}
					catch(Exception s){
						t=test;
						toast=Toast.makeText(Recupero_Dati.this, t, Toast.LENGTH_LONG);
					}
					toast.show();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the progress dialog from outliving the activity window.
		if (aDialog != null && aDialog.isShowing())
			aDialog.dismiss();
		super.onDestroy();
	}
}
