package it.torvirel.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import it.torvirel.app.adapter.NavDrawerListAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import org.json.JSONObject;

public class Menu_Fragment extends Fragment {
	ImageView banner_banner;
	ImageView banner2_banner;
	ImageView banner_special;
	RelativeLayout lay_results;
	View rootView;
	ProgressDialog aDialog;
	Timer swipeTimer;
	ViewPager viewPager;
	private SwipeRefreshLayout swipeContainer;
	String prov_selected = "Tutte le provincie";
	String id_prov_selected = "";
	
	int NUM_NEW_CONVS_PAGES = 6;
	int current_newconvs_page = 0;
	
	/* ******************* */
	/* DOWNLOAD DEL CONTENUTO */
	/* ******************* */
	
	private class DownHomeContent extends AsyncTask<Void, Void, Vector<String>>{
		
		@Override
		protected void onPreExecute() {
			if(getActivity()!=null){
				getActivity().runOnUiThread(new Runnable() {
				    public void run() {
				    }
				});
			}
		}

		@Override
		protected Vector<String> doInBackground(Void... arg0) {
			Vector<String> ret = new Vector<String>();
			return ret;
		}
	}
	
	public void setupViewPager() {

		try{

			 viewPager = null;
			
			 viewPager = (ViewPager) rootView.findViewById(R.id.pager);
	
			MyPagerAdapter adapter = new MyPagerAdapter(getChildFragmentManager());
	    	viewPager.setAdapter(adapter);
	    	
	    	if(viewPager.getAdapter().getCount() == 0) { Log.d("setupViewPager", "ERRORE DOWNLOAD NUOVI CONVENZIONATI"); }
	    	else {
	    	
	        final Handler handler = new Handler();
	        final Runnable Update = new Runnable() {
	            public void run() {
	            
	            	current_newconvs_page++;
	            	if (current_newconvs_page >= NUM_NEW_CONVS_PAGES) current_newconvs_page = 0;
	            	
	            	if (viewPager != null) {
	            		viewPager.setCurrentItem(current_newconvs_page, true);
	            	}
	            }
	        };
	        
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
					enableDisableSwipeRefresh(arg0 == 0 || arg0 == 2);
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					// Arrivati all'ultima pagina si torna alla prima dopo il ritardo
					if (arg0 >= NUM_NEW_CONVS_PAGES - 1) {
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
		float px = dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
		return px;
	}
	
	@SuppressWarnings("unused")
	public static Bitmap getBitmap(String path, Context context) {

	    Bitmap bitmap = null;
	    Bitmap temp_bitmap = null;
	    try {
	    	
	    	URL url = new URL(path);

	    	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	    	connection.setDoInput(true);
	    	connection.connect();
	    	InputStream input = connection.getInputStream();
	    	temp_bitmap = BitmapFactory.decodeStream(input);
		    
	    	try{
			  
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
	    			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    			canvas.drawBitmap(temp_bitmap, rect, rect, paint);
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
	    }
	    return bitmap;
	}
	
	//--- end metodo di conversione
	
	public void setImage(final Bitmap bitmap, final String type){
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
	
	public static void putPref(String key, String _string, Context context)
	{
	    SharedPreferences settings = context.getSharedPreferences("UserData", 0);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString(key, _string);
	    editor.apply();
	}
	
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
		if(((Menu_Activity)getActivity()).id_prov_selected!=null){
			if(!((Menu_Activity)getActivity()).id_prov_selected.equals(readSavedCity())){
				((Menu_Activity)getActivity()).id_prov_selected = id_prov_selected;
				((Menu_Activity)getActivity()).prov_selected = prov_selected;
				return true;
			}
		}return false;
	}
	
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

    	@Override
		protected void onPreExecute(){
    		getActivity().runOnUiThread(new Runnable() {
 			    public void run() {
 			    	aDialog = ProgressDialog.show(getActivity(), "", "Login in corso...", true);
    		    	aDialog.setIndeterminate(false);
    		    	aDialog.setCancelable(false);
    		    	aDialog.show();
 			    }
 			});
    	}

    	@Override
		protected Vector<String> doInBackground(Void... arg0) {
    		Vector<String> ret = new Vector<String>();
			URL url = null;
			HttpURLConnection urlConnection = null;
			BufferedInputStream in = null;
			StringBuilder sb = null;
			String line = null;
			BufferedReader reader = null;

			//Se lo username contiene spazi li modifico
			if (((Menu_Activity) getActivity()).USER.contains(" ")){
				((Menu_Activity) getActivity()).USER = ((Menu_Activity) getActivity()).USER.replace(" ", "%20");
			}

			try {
				//Contatto il server con le credenziali per ottenere i dati
				url = new URL(Server.HOST + "/smartApp/json/login_new.php?username=" + ((Menu_Activity) getActivity()).USER + "&hash=" + ((Menu_Activity) getActivity()).PASS);

				Log.d("DownLogin Menu_Fragment", "url: " + url.getProtocol() + "://" + url.getHost() + url.getPath());
				urlConnection = (HttpURLConnection) url.openConnection();
				in = new BufferedInputStream(urlConnection.getInputStream());
				reader = new BufferedReader(new InputStreamReader(in));
				sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				JSONObject data = new JSONObject(sb.toString());
				if(data.isNull("message")) {
					((Menu_Activity) getActivity()).USER = null;
					((Menu_Activity) getActivity()).PASS = null;

					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Log.d("ERRORE LOGIN", "Il Login non è andato a buon fine");
							((Menu_Activity) getActivity()).showAToast("Il Login non è andato a buon fine");
						}
					});

				} else if (data.getString("message").equals("") || (data.getString("message").toLowerCase().equals("null"))){
					((Menu_Activity) getActivity()).USER = null;
					((Menu_Activity) getActivity()).PASS = null;

					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Log.d("ERRORE LOGIN", "Il Login non è andato a buon fine");
							((Menu_Activity) getActivity()).showAToast("Il Login non è andato a buon fine");
						}
					});

				} else if (data.getString("message").toLowerCase().equals("ok")) {

					//Se il login è andato a buon fine
					JSONObject myData = data.getJSONObject("data");

					if(myData.getString("cardID") == null || myData.getString("cardID").equals("")){
						((Menu_Activity) getActivity()).USER = null;
						((Menu_Activity) getActivity()).PASS = null;

						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								Log.d("ERRORE LOGIN", "Il Login non è andato a buon fine");
								((Menu_Activity) getActivity()).showAToast("Il Login non è andato a buon fine");
							}
						});
					}else{
						//salvo i dati di login
						((Menu_Activity) getActivity()).CARD = myData.getString("cardID");
						Log.i("LOGIN NOW", "cardID: " + ((Menu_Activity) getActivity()).CARD);

						if (myData.getString("firstName") != null && !myData.getString("firstName").equals("")) {
							((Menu_Activity) getActivity()).NOME = myData.getString("firstName");
							Log.i("LOGIN NOW", "Nome: " + ((Menu_Activity) getActivity()).NOME);
						}

						if (myData.getString("lastName") != null && !myData.getString("lastName").equals("")) {
							((Menu_Activity) getActivity()).COGNOME = myData.getString("lastName");
							Log.i("LOGIN NOW", "Cognome: " + ((Menu_Activity) getActivity()).COGNOME);
						}
					}

				} else {
					((Menu_Activity) getActivity()).USER = null;
					((Menu_Activity) getActivity()).PASS = null;

					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Log.d("ERRORE LOGIN", "Il Login non è andato a buon fine");
							((Menu_Activity) getActivity()).showAToast("Il Login non è andato a buon fine");
						}
					});
				}

			} catch (Exception e) {
				Log.d("Qui", "Allarme!");
				e.printStackTrace();
				((Menu_Activity) getActivity()).USER = null;
				((Menu_Activity) getActivity()).PASS = null;

				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Log.d("ERRORE LOGIN", "Il Login non è andato a buon fine [1]");
						((Menu_Activity) getActivity()).showAToast("Il Login non è andato a buon fine");
					}
				});
			}
			return ret;
		}

		@Override
	    protected void onProgressUpdate(Void... progress){
	    }

		@Override
	    protected void onPostExecute(final Vector<String> result){
			try {
				//prova il metodo per il download del profilo
				DownUserProfile downUserProfile = new DownUserProfile();
				downUserProfile.execute();
			}catch (Throwable t) {
				Log.d("ERROR", "" + t);
			}
    		((Menu_Activity) getActivity()).adapter = new NavDrawerListAdapter(getActivity().getApplicationContext(), getActivity(),
					((Menu_Activity) getActivity()).navDrawerItems, ((Menu_Activity) getActivity()).NOME, ((Menu_Activity) getActivity()).COGNOME, ((Menu_Activity) getActivity()).USER);
			((Menu_Activity) getActivity()).mDrawerList.setAdapter(((Menu_Activity) getActivity()).adapter);

			putPref("username", ((Menu_Activity) getActivity()).USER, getActivity().getApplicationContext());
			putPref("password", ((Menu_Activity) getActivity()).PASS, getActivity().getApplicationContext());
			putPref("name", ((Menu_Activity) getActivity()).NOME, getActivity().getApplicationContext());
			putPref("surname", ((Menu_Activity) getActivity()).COGNOME, getActivity().getApplicationContext());
			putPref("card", ((Menu_Activity) getActivity()).CARD, getActivity().getApplicationContext());

			if (((Menu_Activity) getActivity()).USER != null) {
				if (((Menu_Activity) getActivity()).PASS != null) {
					((Menu_Activity) getActivity()).showAToast("Login effettuato con successo");
					((Menu_Activity) getActivity()).setToken();
					onResume();
				}
			}
	    }
	}

	@Override
	public void onPause() {
		super.onPause();
		if(swipeTimer!=null)
			swipeTimer.cancel();
		viewPager = null;
		current_newconvs_page = 0;
		if(swipeContainer!=null)
			swipeContainer.setRefreshing(false);
		if(((Menu_Activity) getActivity()).locationManager != null)
			((Menu_Activity) getActivity()).locationManager = null;
    }
    
    public static boolean setListViewHeightBasedOnItems(int margin, ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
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
            params.height = totalItemsHeight + totalDividersHeight + margin;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }
    
    public static String capitalizeString(String str) {
        char[] ca = str.toLowerCase().toCharArray();
        boolean toUp = false;
        for (int i = 0; i < ca.length; i++) {
            if(toUp == false && Character.isLetter (ca[ i ])){
                ca [ i ] = Character.toUpperCase(ca[i]);
                toUp = true;
            } else if (Character.isWhitespace(ca[i]) || ca[i]=='.' || ca[i]=='\'' || ca[i]=='/' || ca[i]=='\\' || ca[i]=='-')
                toUp = false;
        }
        return String.valueOf(ca);
    }
    
}
