package it.torvirel.app;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Menu_Fragment extends Fragment 
{
	// Dialog di caricamento, chiuso al termine del download delle provincie
	ProgressDialog aDialog;
	
	// ID delle categorie di primo livello del menù.
	ArrayList <String> new_top_id_categorie = new ArrayList<String>();
	
	// Nomi delle categorie di primo livello del menù (quelle corrispondenti agli elementi di new_top_id_categorie)
	ArrayList <String> new_top_nomi_categorie = new ArrayList<String>();
	
	// ID delle province di primo livello del menù.
	ArrayList <String> new_id_provincie = new ArrayList<String>();
	
	// Nomi delle province di primo livello del menù.
	ArrayList <String> new_nomi_provincie = new ArrayList<String>();
	
	// Sotto categorie di ogni categoria: per ognuna una lista di [id, nome, n_conv]
	ArrayList<List<List<String>>> new_sub_cat_rows = new ArrayList<List<List<String>>>();
	
	// Città di ogni provincia: per ognuna una lista di [id, nome]
	ArrayList<List<List<String>>> new_sub_city_rows = new ArrayList<List<List<String>>>();
	
	// Classe per il download delle categorie via Json, in AsyncTask in background.
	public class DownCat extends AsyncTask<Void, Void, Vector<String>>
	{
		@Override
		protected void onPreExecute() {
			if (getActivity() != null) 
			{	
				getActivity().runOnUiThread(new Runnable() 
				{
					public void run() 
					{	
					}
				});
			}
		}
		    
		@Override
		protected Vector<String> doInBackground(Void... v)
		{
			HttpURLConnection con = null ;
			BufferedInputStream is = null;
			
			// Vettore restituito dal task (resta vuoto)
			Vector<String> vecnomicategory = new Vector<String>();
			
			// Comodi ai fini del download corretto
			new_top_id_categorie = new ArrayList<String>();
			// The fields are replaced rather than cleared, so each run discards the previous
			// results. They are written on the background thread and read in onPostExecute after
			// it ends.
			new_top_nomi_categorie = new ArrayList<String>();
			new_sub_cat_rows = new ArrayList<List<List<String>>>();
			
			try 
			{
				URL u = new URL(Server.HOST + "/smartApp/json/get_categories.php");
				con = (HttpURLConnection) u.openConnection();
				is = new BufferedInputStream(con.getInputStream());
			    
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) 
				{
			    	// readLine drops line breaks, which the JSON parser does not need.
			    	sb.append(line);
			    }  
			    
			    // Inserisco tutto questo trattato insieme nello stringbuilder
			    String tmp = sb.toString();
			    
			    JSONArray jArray = new JSONArray(tmp);
    			
    			// Mi faccio dare una lista delle categorie e una delle ID delle categorie e creo subito i due vettori di ids e di nomi delle categorie
    			for (int i=0; i < jArray.length(); i++) 
    			{
    				JSONObject jObject = jArray.getJSONObject(i);
    			
    				// A category with an id but no name adds an id and no name, so the id and name
    				// lists match index by index only while every kept category has a name.
    				if(!jObject.isNull("id") && jObject.getString("id") != null && !jObject.getString("id").equals(""))
    				{
    					new_top_id_categorie.add(jObject.getString("id"));
    				}
    				else
    					continue;
    				if(!jObject.isNull("nome") && jObject.getString("nome") != null && !jObject.getString("nome").equals(""))
    				{
	    				String tmpname = capitalizeString(jObject.getString("nome"));
	    				new_top_nomi_categorie.add(tmpname);
    				}
        			
        			// A row is added only for categories with a non-empty "subcategories" value,
        			// so new_sub_cat_rows matches new_top_id_categorie index by index only while
        			// every kept category has subcategories.
        			if(!jObject.isNull("subcategories") && jObject.getString("subcategories") != null && !jObject.getString("subcategories").equals(""))
        			{
	        			JSONArray jArray2 = null;
	        			// getString returns the JSON text of the value, so it is re-parsed whether
	        			// the server sends a nested array or a string holding one. Each valid
	        			// element becomes one row [id, name, n_conv].
	        			String subc = jObject.getString("subcategories");
	        			
	        			// Per ogni raggruppamento di sotto categorie mi salvo i suoi elementi	        			
	        			List<List <String>> temp = new ArrayList<List <String>>();
	        			
	        			// ...e metto subito il vettore temp nel vettore globale di vettori
	        			new_sub_cat_rows.add(temp);
	        			
	        			try {
	        				
        					jArray2 = new JSONArray(subc);
	            			
	            			for (int g=0; g < jArray2.length(); g++)
	            			{
	        					JSONObject jObject2 = jArray2.getJSONObject(g);
	        					
	        					// Unlike the top level, there is no isNull check here. If "nome",
	        					// "id" or "n_conv" is absent, getString throws, and the catch
	        					// below drops the remaining subcategories of this category.
	        					if(jObject2.getString("nome") != null && !jObject2.getString("nome").equals(""))
	        					{
	        						String probablename = capitalizeString(jObject2.getString("nome"));
	        						String numconvs = jObject2.getString("n_conv");
	        						
	        						List<String> q = new ArrayList<String>();
	        						q.add(jObject2.getString("id"));
	        						q.add(probablename);
	        						q.add(numconvs);
	        						temp.add(q);
	        						
	        					}
	            			}
	        			} catch (Exception e) {
	        				Log.d("Qui", "Allarme!");
	        				e.printStackTrace();
	        				
	        				// Senza activity il download si interrompe, altrimenti si segnala l'errore e si prosegue
	        				if (getActivity() == null)
	        					return vecnomicategory;
	        				
							getActivity().runOnUiThread(new Runnable() 
							{
								public void run() 
								{	
									Log.d("ERRORE REFRESH", "L'aggiornamento delle Sotto Categorie non \u00e8 andato a buon fine [0_0].");
									// Toast di aggiornamento non riuscito
									if(getActivity() != null)
										((Menu_Activity)getActivity()).showAToast("L'aggiornamento delle Sotto Categorie non \u00e8 andato a buon fine");
								}
							});	
						}
        			}
    			}   			
			} 
			catch (Exception e) 
			{
				// The lists keep the entries parsed before the failure, so onPostExecute reports
				// an error only if one of them ended up empty.
				Log.d("Qui", "Allarme!");
				e.printStackTrace();
			
				if (getActivity() != null) 
				{	
					getActivity().runOnUiThread(new Runnable() 
					{
						public void run() 
						{	
							Log.d("ERRORE REFRESH", "L'aggiornamento delle Categorie non \u00e8 andato a buon fine [0_1].");
							// Toast di aggiornamento non riuscito
							if(getActivity() != null)
								((Menu_Activity)getActivity()).showAToast("L'aggiornamento delle Categorie non \u00e8 andato a buon fine");
						}
					});	
				}
			}
			
			return vecnomicategory;
		}
		
		protected void onProgressUpdate(Void... v) {
		}
			
		protected void onPostExecute(Vector <String>  v)
		{	
			// Only the first empty list is reported. down_categs is set in every case, so it means
			// the task ended, not that it succeeded.
			if(new_top_id_categorie == null || new_top_id_categorie.size() == 0)
			{
				Log.d("ERRORE REFRESH", "L'aggiornamento delle Categorie non \u00e8 andato a buon fine [1].");
				// Toast di aggiornamento non riuscito
				if(getActivity() != null)
					((Menu_Activity)getActivity()).showAToast("L'aggiornamento delle Categorie non \u00e8 andato a buon fine");
			}
			else if(new_top_nomi_categorie == null || new_top_nomi_categorie.size() == 0)
			{
				Log.d("ERRORE REFRESH", "L'aggiornamento delle Categorie non \u00e8 andato a buon fine [2].");
				// Toast di aggiornamento non riuscito
				if(getActivity() != null)
					((Menu_Activity)getActivity()).showAToast("L'aggiornamentodelle Categorie non \u00e8 andato a buon fine");
			}
			else if(new_sub_cat_rows == null || new_sub_cat_rows.size() == 0)
			{
				Log.d("ERRORE REFRESH", "L'aggiornamento delle Sotto Categorie non \u00e8 andato a buon fine [1].");
				// Toast di aggiornamento non riuscito
				if(getActivity() != null)
					((Menu_Activity)getActivity()).showAToast("L'aggiornamento delle Sotto Categorie non \u00e8 andato a buon fine");
			}
			
			down_categs = true;
		}
	}
	
	/**
	 * Set by DownCat.onPostExecute when the task ends, successful or not. down_cities does the
	 * same for DownCit.
	 */
	boolean down_categs = false;
	
	boolean down_cities = false;
	
	// Classe per il download delle provincie via Json, in AsyncTask in background.
	private class DownCit extends AsyncTask<Void, Void, Vector<String>>
	{	
		@Override
		protected void onPreExecute() {
			if (getActivity() != null) 
			{	
				getActivity().runOnUiThread(new Runnable() 
				{
					public void run() 
					{	
					}
				});
			}
		}
		    
		@Override
		protected Vector<String> doInBackground(Void... v)
		{
			HttpURLConnection con2 = null ;
			BufferedInputStream is2 = null;
			
			// Vettore restituito dal task (resta vuoto)
			Vector<String> vecprovincie = new Vector<String>();
			
			// Comodi ai fini del download corretto
			new_id_provincie = new ArrayList<String>();
			// Fresh lists replace the previous results at every run, as in DownCat.
			new_nomi_provincie = new ArrayList<String>();
			new_sub_city_rows = new ArrayList<List<List<String>>>();
			
			try 
			{
				URL u = new URL(Server.HOST + "/smartApp/json/get_locations.php");
				con2 = (HttpURLConnection) u.openConnection();
				is2 = new BufferedInputStream(con2.getInputStream());
				
				// Avvoltolare il contenuto della pagina
				BufferedReader reader = new BufferedReader(new InputStreamReader(is2));
				StringBuilder sb = new StringBuilder();
				
				// Prelevo tutto direttamente in formato String dallo streambuilder
				String line = null;
				String tmp = "";
				while ((line = reader.readLine()) != null) 
				{
			    	sb.append(line);
			    }
				
			    // Inserisco tutto questo frammentato in uno stringbuilder
			    tmp = sb.toString();
			    
			    JSONArray jArray = new JSONArray(tmp);
    			
    			// Mi faccio dare una lista delle province e una delle ID delle città
    			for (int i=0; i < jArray.length(); i++) 
    			{
    				JSONObject jObject = jArray.getJSONObject(i);
    				
    				// True se ha un id e se questo non è vuoto e nullo!
    				if(!jObject.isNull("id") && jObject.getString("id") != null && !jObject.getString("id").equals(""))
    				{
    					// Provinces without an id are skipped entirely, cities included, and add
    					// nothing to any list.
    					new_id_provincie.add(jObject.getString("id"));
	    				// The city list is added as soon as the id is accepted, even when "citta"
	    				// is missing or fails to parse, so new_sub_city_rows always has exactly
	    				// one entry per id in new_id_provincie.
	    				List<List<String>> temp = new ArrayList<List<String>>();
	    				
	        			// ...e metto subito il vettore temp nel vettore globale di vettori
	        			new_sub_city_rows.add(temp);
	        			
	        			// True se ha un nome e se questo non è vuoto e nullo!
	        			if(!jObject.isNull("nome") && jObject.getString("nome") != null && !jObject.getString("nome").equals(""))
        				{
    	    				String tmpname = capitalizeString(jObject.getString("nome"));
    	    				new_nomi_provincie.add(tmpname);
        				}
        				
    	    			// True se ha delle città pertinenti alla provincia selezionata. Se True, le citta saranno salvate in un Json Array
    	    			if(!jObject.isNull("citta") && jObject.getString("citta") != null && !jObject.getString("citta").equals(""))
        				{
        	    			JSONArray jArray2 = null;
    	        			String tempComm = jObject.getString("citta");
    	        			try 
    	        			{   
    	            			jArray2 = new JSONArray(tempComm);
    	            			
    	            			for (int g=0; g < jArray2.length(); g++ )
    	            			{
    	            				// Each city with a non-empty name becomes one row [id, name].
    	            				JSONObject jObject2 = jArray2.getJSONObject(g);
    	            				
    	        					// True soltanto nel caso in cui ha il nome e questo non è di campo vuoto e nullo.
    	        					if(!jObject2.isNull("nome") && jObject2.getString("nome") != null && !jObject2.getString("nome").equals(""))
    	        					{
    	        						// La citta è diversa da null
    	        						String nomecitta = capitalizeString(jObject2.getString("nome"));
    	        						
    	        						List<String> q = new ArrayList<String>();
    									
    									q.add(jObject2.getString("id"));
    									q.add(nomecitta);
    									
    	        						// ...inserisco la città q nella lista temp della provincia
    									temp.add(q);
    	        					}
    	            			}//for
    	        			} 
    	        			catch (Exception e) 
    	        			{
    	        				// A broken "citta" list is only logged. The province keeps the
    	        				// cities read before the error, and no toast is shown.
    	        				Log.d("Qui", "Allarme!");
    							e.printStackTrace();
    	        			}
        				}//if
    				}
    				else // Non fa niente.
    					continue;
    			}//For di Citta (indice i)
			}
			catch (Exception e) 
			{
				Log.d("Qui", "Allarme!");
				e.printStackTrace();
				
				if (getActivity() != null) 
				{	
					getActivity().runOnUiThread(new Runnable() 
					{
						public void run() 
						{	
							Log.d("ERRORE REFRESH", "L'aggiornamento delle Citt\u00e0 non \u00e8 andato a buon fine [0_0].");
							// Toast di aggiornamento non riuscito
							if(getActivity() != null)
								((Menu_Activity)getActivity()).showAToast("L'aggiornamento delle Citt\u00e0 non \u00e8 andato a buon fine");
						}
					});	
				}
			}
				
			
			return vecprovincie;
		}
		
		protected void onProgressUpdate(Void... v) {
		}
			
		/**
		 * Only this task closes aDialog, so the dialog stays up until the provinces finish,
		 * whatever state the categories download is in.
		 */
		protected void onPostExecute(Vector <String>  v)
		{	
			// Cancella aDialog
			if(aDialog != null)
				aDialog.dismiss();
			
			// As in DownCat, only the first empty list is reported, and down_cities is set whether
			// or not the download succeeded.
			if(new_id_provincie == null || new_id_provincie.size() == 0)
			{
				Log.d("ERRORE REFRESH", "L'aggiornamento delle Provincie non \u00e8 andato a buon fine [1].");
				// Toast di aggiornamento non riuscito
				if(getActivity() != null)
					((Menu_Activity)getActivity()).showAToast("L'aggiornamento delle Provincie non \u00e8 andato a buon fine");
			}
			else if(new_nomi_provincie == null || new_nomi_provincie.size() == 0)
			{
				Log.d("ERRORE REFRESH", "L'aggiornamento delle Provincie non \u00e8 andato a buon fine [2].");
				// Toast di aggiornamento non riuscito
				if(getActivity() != null)
					((Menu_Activity)getActivity()).showAToast("L'aggiornamento delle Provincie non \u00e8 andato a buon fine");
			}
			else if(new_sub_city_rows == null || new_sub_city_rows.size() == 0)
			{
				Log.d("ERRORE REFRESH", "L'aggiornamento delle Citt\u00e0 non \u00e8 andato a buon fine [1].");
				// Toast di aggiornamento non riuscito
				if(getActivity() != null)
					((Menu_Activity)getActivity()).showAToast("L'aggiornamento delle Citt\u00e0 non \u00e8 andato a buon fine");
			}
			
			down_cities = true;
		}
	}
	
	// Classe ViewPager del Carosello di Filmati
	private class MyPagerAdapterFilms extends FragmentStatePagerAdapter 
	{
						
		public MyPagerAdapterFilms(FragmentManager fm) 
		{
		     super(fm);
		}

		@Override
		public Fragment getItem(int pos) 
		{
			// A new fragment is built on every call and gets its values copied into fields before
			// being returned.
			CoverFilmFragment myFrag = new CoverFilmFragment();
		     
			// A position beyond the films list gets an empty placeholder with id "-1".
			if(((Menu_Activity)getActivity()).films.size() > 0 && ((Menu_Activity)getActivity()).films.size() > pos)
			{
		    	 myFrag.nome = ((Menu_Activity)getActivity()).films.get(pos).getTitle();
		    	 myFrag.categ = ((Menu_Activity)getActivity()).films.get(pos).getCateg();
		    	 myFrag.id = ((Menu_Activity)getActivity()).films.get(pos).getId();
		    	 myFrag.coverUrl = Server.HOST + "/films/" + ((Menu_Activity)getActivity()).films.get(pos).getId() + "/locandina_big.jpg";
			}
		   	 else // Fragment senza niente: il film in questa posizione non c'è
		   	 {
		   		 myFrag.nome = "";
		   		 myFrag.categ = "";
		   		 myFrag.id = "-1";
		   		 myFrag.coverUrl = "";
		   	 }

		   	 return myFrag;
		}
		   
		@Override
		public int getCount() 
		{
			// The page count follows the activity's films list, so it changes as that list
			// changes.
			return ((Menu_Activity)getActivity()).films.size();
		}
		 
		@Override
		public float getPageWidth(int position) 
		{
		     // Each page takes 30% of the pager width, so about three covers (3 × 0.30 = 0.90) are
		     // visible at once.
		     return 0.30f;
		}
	}
	
	/**
	 * Fixed page count of the new-conventions carousel, returned by MyPagerAdapter.getCount.
	 */
	int NUM_NEW_CONVS_PAGES = 6;
	
	// ELEMENTI DEI BANNER DELLE NUOVE CONVENZIONI
	ArrayList <String> newNome=new ArrayList<String>();
	/**
	 * Parallel lists indexed by carousel position. newId decides whether a position has data.
	 */
	ArrayList <String> newType=new ArrayList<String>();
	ArrayList <String> newLogo=new ArrayList<String>();
	ArrayList <String> newImgBig=new ArrayList<String>();
	ArrayList <String> newId=new ArrayList<String>();
	ArrayList <String> newVia=new ArrayList<String>();
	ArrayList <String> newCitta=new ArrayList<String>();
	
	// Classe ViewPager del Carosello
	private class MyPagerAdapter extends FragmentStatePagerAdapter 
	{
		public MyPagerAdapter(FragmentManager fm) 
		{
			super(fm);
		}
	
		@Override
		public Fragment getItem(int pos) 
		{
			NewConvsFragment myFrag = new NewConvsFragment();   	     
			
			// newNome and newType are read with no size check, so they must be at least as long as
			// newId. The other lists are checked one by one, and a short list or a null element
			// gives "".
			if(newId.size() > 0 && newId.size() > pos)
			{
				myFrag.nome = newNome.get(pos);
				String localtype = newType.get(pos);
				myFrag.ids = newId.get(pos);
				myFrag.pos = pos;
				
				if(newLogo != null && newLogo.size() > 0 && newLogo.size() > pos)
				{
					if(newLogo.get(pos) != null)
						myFrag.logo = newLogo.get(pos);
					else
						myFrag.logo = "";
				}
				else
					myFrag.logo = "";
					
				if(newImgBig != null && newImgBig.size() > 0 && newImgBig.size() > pos)
				{
					if(newImgBig.get(pos) != null)
						myFrag.imgbig = newImgBig.get(pos);
					else
						myFrag.imgbig = "";
				}
				else
					myFrag.imgbig = "";
				
				if(newVia != null && newVia.size() > 0 && newVia.size() > pos)
				{
					if(newVia.get(pos) != null)
						myFrag.via = newVia.get(pos);
					else
						myFrag.via = "";
				}
				else
					myFrag.via = "";
				
				if(newCitta != null && newCitta.size() > 0 && newCitta.size() > pos)
				{
					if(newCitta.get(pos) != null)
						myFrag.citta = newCitta.get(pos);
					else
						myFrag.citta = "";
				}
				else
					myFrag.citta = "";
			}
			else
			{
				myFrag.nome = "Errore download";
				myFrag.ids = "-1";
				myFrag.logo = "";
				myFrag.via = "";
				myFrag.citta = "";
			}
		   	 
			return myFrag;
		}
		   
		@Override
		public int getCount() 
		{
			// Always six pages, whatever newId holds. Pages past the downloaded data show "Errore
			// download" with id "-1".
			return NUM_NEW_CONVS_PAGES;
		}
	}
}
