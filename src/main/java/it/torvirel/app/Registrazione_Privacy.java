/*
 * Shows the terms and conditions screen, filled from a JSON array downloaded from the server. When
 * no network is connected, a non-cancelable dialog offers to go back to Menu_Activity or to close
 * the screen. Otherwise the DownRules task fills the title and descr vectors, and onPostExecute
 * turns each entry into a bold title row and an HTML description row inside lay_reg. The progress
 * dialog in aDialog is shared: onPreExecute creates it, and onPostExecute and onDestroy dismiss
 * it. Failures are reported through showAToast.
 */
package it.torvirel.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Registrazione_Privacy extends AppCompatActivity {
	/**
	 * Plain-text titles. This field and descr are replaced at the start of each download and read
	 * by index j in onPostExecute.
	 */
	Vector<String> title = new Vector<>();
	/**
	 * Descriptions still in HTML form; onPostExecute parses them only when it builds the views.
	 */
	Vector<String> descr = new Vector<>();
	RelativeLayout content;
	LinearLayout l_title, l_descr, lay_reg;
	ProgressDialog aDialog;
	/**
	 * Starts null, and showAToast relies on that to create the first Toast.
	 */
	Toast toast = null;
	
	// ------------------------------ On Create -------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Registrazione_Privacy", "onCreate");
		setContentView(R.layout.activity_privacy);
		content = (RelativeLayout) findViewById(R.id.relative_layout);
		setTitle("Termini e Condizioni");
		lay_reg = (LinearLayout) findViewById(R.id.lay_reg);
		
		if (!isNetworkAvailable()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
			builder.setMessage(getResources().getString(R.string.messaggio_connessione));
			// The retry button does not download again here; it opens Menu_Activity and closes
			// this screen.
			builder.setPositiveButton(getResources().getString(R.string.messaggio_ritenta), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent i = new Intent(Registrazione_Privacy.this, Menu_Activity.class);
					startActivity(i);
					Registrazione_Privacy.this.finish();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.messaggio_indietro), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Registrazione_Privacy.this.finish();
				}
			});
			builder.show();
		}
		else {
			Log.i("DOWNLOAD GUIDA", "START");
			// The thread only calls execute, and any Throwable it raises is printed. onPreExecute
			// runs on whichever thread calls execute, which is why it posts the dialog creation
			// through runOnUiThread.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						new DownRules().execute();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
			t.start();
		}
	}
	
	
	// ------------------------------ Show Toast -------------------------------------
	
	public void showAToast(final String s) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Before Lollipop, toast.getView().isShown() is used as a probe: it throws while
				// toast is null, so a new Toast is made. Later calls reuse the same Toast and only
				// replace its text.
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
					try { toast.getView().isShown();
						toast.setText(s);
					} catch (Exception e) { toast = Toast.makeText(Registrazione_Privacy.this, s, Toast.LENGTH_LONG); }
					toast.show();
				}
				else {
					try {
						// An indefinite Snackbar stays on screen until its close action is
						// pressed.
						final Snackbar snackBar = Snackbar.make(content, s, Snackbar.LENGTH_INDEFINITE);
						snackBar.setAction(getResources().getString(R.string.messaggio_chiudi), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								snackBar.dismiss();
							}
						});
						snackBar.show();
					} catch (Exception e) {
						e.printStackTrace();
						try{toast.getView().isShown();
							toast.setText(s);
						} catch (Exception t){t.printStackTrace(); toast = Toast.makeText(Registrazione_Privacy.this, s, Toast.LENGTH_LONG);};
						toast.show();
					}
				}
			}
		});
	}
	
	
	public void onDestroy() {
		// The dialog is dismissed before the activity is destroyed so that it is not left attached
		// to a finished window.
		if (aDialog != null && aDialog.isShowing()) {
			aDialog.dismiss();
		}
		super.onDestroy();
	}
	
	
	public void onResume() {
		super.onResume();
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	public void onPause() {
		super.onPause();
	}
	
	
	// ----------------------------- Class Download Privacy ------------------------------------------------------
	
	public class DownRules extends AsyncTask<Void, Void, Vector<String>> {
		
		
		@Override
		protected void onPreExecute() {
			// Showing progress dialog before sending http request
			runOnUiThread(new Runnable() {
				public void run() {
					// ProgressDialog.show already displays the dialog. Making it non-cancelable
					// keeps it up until onPostExecute dismisses it.
					aDialog = ProgressDialog.show(Registrazione_Privacy.this, "", getResources().getString(R.string.messaggio_login_loading), true);
					aDialog.setIndeterminate(false);
					aDialog.setCancelable(false);
					aDialog.show();
				}
			});
		}
		
		@Override
		protected Vector<String> doInBackground(Void... params) {
			HttpURLConnection urlConnection = null;
			// Nothing is ever added to result; the parsed data reaches onPostExecute through the
			// title and descr fields.
			Vector<String> result = new Vector<>();
			// New vectors on each run, so a second download does not append to entries from the
			// first.
			title = new Vector<>();
			descr = new Vector<>();
			
			try {
				
				String targetURL = Server.HOST + "/smartApp/json/get_dc_privacy.php";
				URL url = new URL(targetURL);
				urlConnection = (HttpURLConnection) url.openConnection();
				InputStream in = urlConnection.getInputStream();
				BufferedInputStream inb = new BufferedInputStream(in);
				BufferedReader reader = new BufferedReader(new InputStreamReader(inb));
				StringBuilder sb = new StringBuilder();
				
				String line;
				// readLine drops line breaks, so the whole response is joined into one string
				// before JSON parsing. Newlines inside JSON string values survive as escaped
				// characters.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();
				
				// Parse it as a JSON array
				JSONArray jsonArray = new JSONArray(sb.toString());
				// getString throws when an element lacks "title" or "description". Control then
				// jumps to the catch block, so parsing stops and the entries added so far are
				// kept.
				for (int i = 0; i<jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					if ( (jsonObject.getString("title") != null)||(!jsonObject.getString("title").equals("")) ) {
						// Turns title HTML into plain text. Example: "<ul><li>A\n\t<li>B" becomes
						// "<ul><li>A<br>- B", then "- A<br>- B". Html.fromHtml turns that into "-
						// A", a line break, "- B".
						String c = jsonObject.getString("title").replace("<br />\n", "<br>").replace("\n\t<li>", "<br>- ").replace("<ul><li>", "- ").replace("\n", "").replace("\t", "");
						// FROM_HTML_MODE_LEGACY exists only from Android N; older versions use the
						// single-argument fromHtml.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
							title.add(Html.fromHtml(c, Html.FROM_HTML_MODE_LEGACY).toString());
						}
						else{
							title.add(Html.fromHtml(c).toString());
						}
					}
					if ((jsonObject.getString("description") != null)||(!jsonObject.getString("description").equals(""))) {
						// Descriptions stay as HTML. Tabs and newlines become <br>, and list
						// openings become "- " prefixes, so the breaks are kept when the text is
						// parsed for display.
						String d = jsonObject.getString("description").replace("<br />\n", "<br>").replace("\n\t<li>", "<br>- ").replace("<ul><li>", "- ").replace("<ol><li>", "- ").replace("\n<li>", "<br>- ").replace("\t", "<br>").replace("\n", "<br>");
						descr.add(d);
					}
				}
				
				
			} catch (Exception e) {
				// Any network, IO or JSON error ends up here. The message is shown on the UI
				// thread, and onPostExecute still runs with whatever was parsed.
				Log.d("Qui","Allarme!");
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d("ERRORE DOWNLOAD","Il Download dei termini e delle condizioni non è andato a buon fine ["+0+"].");
						showAToast("Il Download dei termini e delle condizioni non è andato a buon fine");
					}
				});
			} finally {
				// Disconnects on both success and failure.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {}
		
		@Override
		protected void onPostExecute(Vector<String> result)
		{
			if (aDialog != null){
				aDialog.dismiss();
			}
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams param_txt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			param_txt.setMargins(0,0,0,0);
			// Masking screenLayout leaves only the size bucket; the value 4 is the xlarge bucket.
			int size_screen = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			int numero;
			switch (size_screen) {
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
					Log.d("", "Large screen"); numero = 3; break;
				case Configuration.SCREENLAYOUT_SIZE_NORMAL:
					Log.d("", "Normal screen"); numero = 2; break;
				case Configuration.SCREENLAYOUT_SIZE_SMALL:
					Log.d("", "Small screen"); numero = 1; break;
				case 4:
					Log.d("", "XLarge screen"); numero = 4; break;
				default:
					Log.d("", "Screen size is neither large, normal or small"); numero = 0;
			}
			// Text sizes are in sp. Small, normal and unknown screens keep 20/14, large uses 25/20
			// and xlarge uses 28/22.
			int titleSize = 20;
			int descrSize = 14;
			switch (numero) {
				case 3:
					titleSize = 25; descrSize = 20; break;
				case 4:
					titleSize = 28; descrSize = 22; break;
			}
			// Each index j adds a title row, then a description row, so the two appear interleaved
			// in lay_reg.
			for (int j=0; j<descr.size(); j++) {
				if ((title != null) && (title.size()>0))
				{
					l_title = new LinearLayout(Registrazione_Privacy.this);
					l_title.setOrientation(LinearLayout.HORIZONTAL);
					l_title.setLayoutParams(param_txt);
					TextView txt = new TextView(Registrazione_Privacy.this);
					txt.setTextColor(Color.BLACK);
					txt.setText(title.elementAt(j));
					txt.setTypeface(null, Typeface.BOLD);
					txt.setTextSize(titleSize);
					LinearLayout.LayoutParams param_txt_2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// Only the first title has no top margin; each later one gets 10 px to
					// separate it from the description above.
					if (j==0) { param_txt_2.setMargins(0,0,0,0); }
					else { param_txt_2.setMargins(0,10,0,0); }
					txt.setLayoutParams(param_txt_2);
					l_title.addView(txt);
					lay_reg.addView(l_title, param);
				}
				if ((descr != null) && (descr.size()>0))
				{
					l_descr = new LinearLayout(Registrazione_Privacy.this);
					l_descr.setOrientation(LinearLayout.HORIZONTAL);
					l_descr.setLayoutParams(param_txt);
					TextView txt = new TextView(Registrazione_Privacy.this);
					txt.setTextColor(Color.BLACK);
					// Passed to Html.fromHtml as the image getter for img tags found in the
					// description HTML.
					URLImageParser p = new URLImageParser(txt,Registrazione_Privacy.this);
					txt.setText(Html.fromHtml(descr.elementAt(j), p,null));
					txt.setTextSize(descrSize);
					LinearLayout.LayoutParams param_txt_2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					
					// The 30 px bottom margin spaces each description from the next title.
					param_txt_2.setMargins(0,0,0,30);
					txt.setLayoutParams(param_txt_2);
					l_descr.addView(txt);
					lay_reg.addView(l_descr, param);
				}
			}
			// Padding and white background are applied once, after all rows have been added.
			lay_reg.setPadding(15, 5, 15, 5);
			lay_reg.setBackgroundColor(Color.parseColor("#ffffff"));
			
		}
	}
	
	
	// ----------------------------- Network Connection Available ------------------------------------------------------
	
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network exists, so both checks are needed.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	// ----------------------------- On Back Pressed ------------------------------------------------------
	
	@Override
	public void onBackPressed() {
		// Back only closes this screen.
		finish();
	}
}
