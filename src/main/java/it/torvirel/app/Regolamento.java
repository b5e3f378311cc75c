/*
 * Shows the rules as a tabbed ViewPager, with one page per section taken from a JSON download.
 * onCreate sets up the action bar and checks connectivity, showing the same retry-or-back dialog
 * when offline; otherwise it starts DownRules. The task fills the shared rules list with model
 * objects, optionally sending the app version, and onPostExecute dismisses the progress dialog and
 * calls install_viewpager. install_viewpager must run only after parsing, because MyPagerAdapter
 * keeps the list reference it receives.
 */
package it.torvirel.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Regolamento extends AppCompatActivity {
	/**
	 * Replaced with a new list at the start of each download. The adapter keeps whichever list
	 * exists when install_viewpager runs.
	 */
	ArrayList<it.torvirel.app.model.Regolamento> rules = new ArrayList<>();
	ProgressDialog aDialog;
	Toast toast = null;
	RelativeLayout content;
	private ViewPager viewPager;
	private FragmentPagerAdapter adapterViewPager;
	private TabLayout tabLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_regolamento);
		content = (RelativeLayout) findViewById(R.id.relative_layout);
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setIcon(R.drawable.ic_back);
		}
		try {
			// Wrapped in try because getSupportActionBar can return null and is called here
			// without a check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getSupportActionBar().setElevation(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		setTitle("Regolamento");
		
		if (!isNetworkAvailable()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
			builder.setMessage(getResources().getString(R.string.messaggio_connessione));
			builder.setPositiveButton(getResources().getString(R.string.messaggio_ritenta), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent i = new Intent(Regolamento.this, Menu_Activity.class);
					startActivity(i);
					Regolamento.this.finish();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.messaggio_indietro), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Regolamento.this.finish();
				}
			});
			builder.show();
		} else {
			try {
				// execute is called on the main thread, so the runOnUiThread in onPreExecute runs
				// its dialog code immediately.
				new DownRules().execute();
			} catch (Throwable e) {
				Log.d("ERRORE:", "" + e);
			}
		}
	}
	
	public void install_viewpager() {
		// Get the ViewPager and set it's PagerAdapter so that it can display items
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		viewPager = (ViewPager) findViewById(R.id.pager);
		// The adapter wraps the rules list as filled by the finished download.
		adapterViewPager = new MyPagerAdapter(getSupportFragmentManager(), rules);
		viewPager.setAdapter(adapterViewPager);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageSelected(int position) {
				// Selecting a page sets the ViewPager's current item to that same position.
				viewPager.setCurrentItem(position);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		// Builds one tab per adapter page, titled by getPageTitle.
		tabLayout.setupWithViewPager(viewPager);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onDestroy() {
		if (aDialog != null && aDialog.isShowing()) {
			aDialog.dismiss();
		}
		super.onDestroy();
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up arrow in the action bar closes the screen like back does.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// ---------------- Show Toast ----------------
	
	public void showAToast(final String s) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					try {
						// Same probe as the other screens: it throws while toast is null, which
						// triggers creating a new Toast; otherwise the existing Toast is reused.
						toast.getView().isShown();
						toast.setText(s);
					} catch (Exception e) {
						toast = Toast.makeText(Regolamento.this, s, Toast.LENGTH_LONG);
					}
					toast.show();
				} else {
					try {
						// Anchored to content; it stays until its close action is tapped.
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
						try {
							toast.getView().isShown();
							toast.setText(s);
						} catch (Exception t) {
							t.printStackTrace();
							toast = Toast.makeText(Regolamento.this, s, Toast.LENGTH_LONG);
						}
						toast.show();
					}
				}
			}
		});
	}
		
	// ----------------- Class Download Rules ------------------------------------------------------
	
	public class DownRules extends AsyncTask<Void, Void, Vector<String>> {
		
		@Override
		protected void onPreExecute() {
			// Showing progress dialog before sending http request
			runOnUiThread(new Runnable() {
				public void run() {
					// Non-cancelable, so it stays until onPostExecute or onDestroy dismisses it.
					aDialog = ProgressDialog.show(Regolamento.this, "", getResources().getString(R.string.messaggio_login_loading), true);
					aDialog.setIndeterminate(false);
					aDialog.setCancelable(false);
					aDialog.show();
				}
			});
		}

		@Override
		protected Vector<String> doInBackground(Void... params) {
			HttpURLConnection urlConnection = null;
			BufferedReader reader = null;
			// Stays empty; the results travel through the rules field instead.
			Vector<String> result = new Vector<>();
			rules = new ArrayList<>();
			
			// appVersion stays empty when package info cannot be read. Otherwise it is "a_" plus
			// versionName, so versionName V gives the query "?app_v=a_V".
			String appVersion = "";
			if (getPackageManager() != null) {
				PackageInfo p_info = null;
				PackageManager p_manager = getPackageManager();
				try {
					p_info = p_manager.getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (p_info != null) {
					appVersion = "a_" + p_info.versionName;
				}
			}
			try {
				String targetURL = Server.HOST + "/smartApp/json/get_dc_rules.php";
				// The query parameter is added only when a version was found.
				if (!appVersion.equals("")) {
					targetURL = targetURL + "?app_v=" + appVersion;
				}
				URL url = new URL(targetURL);
				Log.d("DownRules", "url:" + targetURL);
				urlConnection = (HttpURLConnection) url.openConnection();
				InputStream in = urlConnection.getInputStream();
				BufferedInputStream inb = new BufferedInputStream(in);
				reader = new BufferedReader(new InputStreamReader(inb));
				StringBuilder sb = new StringBuilder();

				String line;
				// Lines are joined without separators before parsing.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}

				// Parse it as a JSON array
				JSONArray jsonArray = new JSONArray(sb.toString());
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					it.torvirel.app.model.Regolamento obj = new it.torvirel.app.model.Regolamento();
					// A label counts only if it is not JSON null, not empty and not the literal
					// string "null". Without one, the object is added with no label and no text.
					if (!jsonObject.isNull("label") && jsonObject.getString("label") != null && !jsonObject.getString("label").equals("") && !jsonObject.getString("label").equals("null")) {
						String tmp = jsonObject.getString("label");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							obj.setLabel(Html.fromHtml(tmp, Html.FROM_HTML_MODE_LEGACY).toString());
						} else {
							obj.setLabel(Html.fromHtml(tmp).toString());
						}
						// Each entry of the "regolamento" array becomes a Regolamento_Text. It is
						// created through obj.new because it is an inner class of the model.
						if (!jsonObject.isNull("regolamento") && jsonObject.getJSONArray("regolamento") != null && jsonObject.getJSONArray("regolamento").length() > 0) {
							JSONArray jsonTxt = jsonObject.getJSONArray("regolamento");
							ArrayList<it.torvirel.app.model.Regolamento.Regolamento_Text> txts = new ArrayList<>();
							for (int j = 0; j < jsonTxt.length(); j++) {
								JSONObject jsonObjectTxt = jsonTxt.getJSONObject(j);
								it.torvirel.app.model.Regolamento.Regolamento_Text obj_txt = obj.new Regolamento_Text();
								if (!jsonObjectTxt.isNull("title") && jsonObjectTxt.getString("title") != null && (!jsonObjectTxt.getString("title").equals("")) && !jsonObjectTxt.getString("title").equals("null")) {
									// Both the two-character sequence backslash-n and a real
									// newline become "</br>" in titles. Descriptions use "<br>"
									// instead.
									obj_txt.setTitle(jsonObjectTxt.getString("title").replace("\\n", "</br>").replace("\n", "</br>"));
								}
								if (!jsonObjectTxt.isNull("description") && jsonObjectTxt.getString("description") != null && (!jsonObjectTxt.getString("description").equals("")) && !jsonObjectTxt.getString("description").equals("null")) {
									obj_txt.setDesc(jsonObjectTxt.getString("description").replace("\\n", "<br>").replace("\n", "<br>"));
								}
								txts.add(obj_txt);
							}
							obj.setText(txts);
						}
					}
					// Every array element adds exactly one object, so the page count equals the
					// array length even when labels are missing.
					rules.add(obj);
				}

			} catch (Exception e) {
				Log.d("Qui", "Allarme!");
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d("ERRORE DOWNLOAD", "Il Download del Regolamento non è andato a buon fine [" + 0 + "].");
						showAToast("Il Download del Regolamento non è andato a buon fine");
					}
				});
			} finally {
				// The reader is closed in finally so that it is released after a failed parse too;
				// close errors are only printed.
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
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
			// The dialog is dismissed before the pages are built.
			if (aDialog != null){
				aDialog.dismiss();
			}
			
			// Only logs each section's text titles; it changes nothing.
			for (int i=0; i<rules.size(); i++) {
				if ((rules != null) && (rules.get(i) != null) && (rules.get(i).getText().size() > 0)){
					for (int j=0; j<rules.get(i).getText().size(); j++){
						Log.d("TESTETST", "title " + i + "/" + j + ": " + rules.get(i).getText().get(j).getTitle());
					}
				}
			}
			// Also runs after a failed download, building pages from whatever rules were parsed.
			install_viewpager();
		}
	}
	
	// ----------------- ViewPager Class ------------------------------------------------------
	
	public static class MyPagerAdapter extends FragmentPagerAdapter {
		ArrayList<it.torvirel.app.model.Regolamento> rules;
		
		public MyPagerAdapter(FragmentManager fragmentManager, ArrayList<it.torvirel.app.model.Regolamento> rules) {
			super(fragmentManager);
			// Keeps the caller's list, so getCount and the titles reflect that same list object.
			this.rules = rules;
		}
		
		// Returns total number of pages
		@Override
		public int getCount() {
			return rules.size();
		}
		
		// Returns the fragment to display for that page
		@Override
		public Fragment getItem(int position) {
			Log.d("TESTTEST", "getItem: " + rules.get(position).getText());
			// The fragment receives only the page position and the section label.
			return Regolamento_Fragment.newInstance(position, rules.get(position).getLabel());
		}
		
		// Returns the page title for the top indicator
		@Override
		public CharSequence getPageTitle(int position) {
			Log.d("TESTTEST", "getPageTitle: " + rules.get(position).getLabel());
			// The tab title is the section label, which stays unset for entries that had no valid
			// label.
			return rules.get(position).getLabel();
		}
	}
	
	// ----------------------------- Network Connection Available ------------------------------------------------------
	
	
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network exists, hence the null check before
		// isConnected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
