/*
 * Settings screen that shows the app version, a province/city filter kept in Menu_Activity
 * preferences, and two push-notification lists. onCreate resolves the version name once and caches
 * it in Menu_Activity.APP_V. onCreateView inflates the layout and calls setupGraphic, which fills
 * the labels from saved preferences, wires the province picker, and ends by calling
 * setupPushNotifications. Picking a province saves it and resets the city, then a second dialog
 * lists that province's cities. Province names and ids come from parallel lists in Menu_Activity
 * that share indexes, and each sub_city_rows entry at the same index holds rows where element 0 is
 * a city id and element 1 its name.
 */
package it.torvirel.app;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import it.torvirel.app.adapter.Adapter_Push_Personal;
import it.torvirel.app.adapter.Adapter_Push_Topics;

public class Fragment_Impostazioni extends Fragment {

	View rootView;
	/**
	 * "Tutte le provincie" works as the no-filter value, always paired with an empty id, and the
	 * label code tests for this exact text.
	 */
	String prov_selected = "Tutte le provincie";
	String cit_selected = "Tutti i comuni";

	String id_prov_selected = "";
	String id_cit_selected = "";
	ListView topics;
	ListView personal;
	
	/**
	 * May hold an "a_" prefix, which setupGraphic strips before display.
	 */
	String nameversion = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reuses the version cached in the activity, so the package manager is only asked when no
		// non-empty value is cached yet.
		if(((Menu_Activity)getActivity()).APP_V!=null && !((Menu_Activity)getActivity()).APP_V.equals(""))
		{
			nameversion = ((Menu_Activity)getActivity()).APP_V;
		}
		else
		{
    		PackageManager manager = getActivity().getPackageManager();
    		PackageInfo info = null;
			try {
				info = manager.getPackageInfo(getActivity().getPackageName(), 0);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
            if(info!=null)
            {
            	// "a_" marks a version name read from the package info
            	nameversion = info.versionName;
            	nameversion = "a_"+nameversion;
            }
            
            ((Menu_Activity)getActivity()).APP_V = nameversion;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_impostazioni, container, false);
		
		setupGraphic();	
		
		return rootView;
	}

	/**
	 * Must run after onCreateView has set rootView, because both list views are looked up in it.
	 * Each adapter is attached only when all four of its lists are non-null and non-empty,
	 * otherwise that ListView is left as it was; the four lists are passed as parallel data for
	 * one adapter.
	 */
	public void setupPushNotifications() {

		topics = (ListView) rootView.findViewById(R.id.listTopics);
		personal = (ListView) rootView.findViewById(R.id.listPersonal);

		Adapter_Push_Topics ad_tp = new Adapter_Push_Topics((AppCompatActivity) getActivity(), ((Menu_Activity)getActivity()).topics_fb_names, ((Menu_Activity)getActivity()).topics_titles, ((Menu_Activity)getActivity()).topics_descriptions, ((Menu_Activity)getActivity()).topics_activations);
		if((((Menu_Activity)getActivity()).topics_fb_names!=null && ((Menu_Activity)getActivity()).topics_fb_names.size()>0 &&
		    ((Menu_Activity)getActivity()).topics_titles!=null && ((Menu_Activity)getActivity()).topics_titles.size()>0 &&
		    ((Menu_Activity)getActivity()).topics_descriptions!=null && ((Menu_Activity)getActivity()).topics_descriptions.size()>0 &&
		    ((Menu_Activity)getActivity()).topics_activations!=null && ((Menu_Activity)getActivity()).topics_activations.size()>0))
			topics.setAdapter(ad_tp);
		
		Adapter_Push_Personal ad_pr = new Adapter_Push_Personal((AppCompatActivity) getActivity(), ((Menu_Activity)getActivity()).personal_fb_names, ((Menu_Activity)getActivity()).personal_titles, ((Menu_Activity)getActivity()).personal_descriptions, ((Menu_Activity)getActivity()).personal_activations);
		if((((Menu_Activity)getActivity()).personal_fb_names!=null && ((Menu_Activity)getActivity()).personal_fb_names.size()>0 &&
			((Menu_Activity)getActivity()).personal_titles!=null && ((Menu_Activity)getActivity()).personal_titles.size()>0 &&
			((Menu_Activity)getActivity()).personal_descriptions!=null && ((Menu_Activity)getActivity()).personal_descriptions.size()>0 &&
			((Menu_Activity)getActivity()).personal_activations!=null && ((Menu_Activity)getActivity()).personal_activations.size()>0))
			personal.setAdapter(ad_pr);
	}

	void setupGraphic(){
		
		TextView torvirel_version = (TextView) rootView.findViewById(R.id.version_app);
		// Any value containing "a_" loses its first two characters, so "a_2.1" is shown as "2.1".
		// A non-empty value without the prefix is shown as it is, and an empty or null value shows
		// "N.D.".
		if(nameversion != null && nameversion.contains("a_"))
		  torvirel_version.setText("Versione App: "+nameversion.substring(2));
		else if(nameversion != null && !nameversion.equals(""))
		  torvirel_version.setText("Versione App: "+nameversion);		
		else torvirel_version.setText("Versione App: N.D.");
		
		final TextView province = (TextView) rootView.findViewById(R.id.province);
		final TextView city = (TextView) rootView.findViewById(R.id.city);
		
		try
		{
			// A stored city is used only when both its name and its id are present, otherwise the
			// city falls back to the no-filter value. Any exception in this block resets both city
			// and province to their defaults.
			if(((Menu_Activity)getActivity()).getPref("cit_name", getActivity().getApplicationContext()) != null && ((Menu_Activity)getActivity()).getPref("cit_id", getActivity().getApplicationContext()) != null)
			{
				cit_selected = ((Menu_Activity)getActivity()).getPref("cit_name", getActivity().getApplicationContext());
				id_cit_selected = ((Menu_Activity)getActivity()).getPref("cit_id", getActivity().getApplicationContext());
			}		
			else
			{
				cit_selected = "Tutti i comuni";
				id_cit_selected = "";
			}
			
			if(((Menu_Activity)getActivity()).getPref("prov_name", getActivity().getApplicationContext()) != null && ((Menu_Activity)getActivity()).getPref("prov_id", getActivity().getApplicationContext()) != null)
			{
				prov_selected = ((Menu_Activity)getActivity()).getPref("prov_name", getActivity().getApplicationContext());
				id_prov_selected = ((Menu_Activity)getActivity()).getPref("prov_id", getActivity().getApplicationContext());
			}
			else
			{
				prov_selected = "Tutte le provincie";
				id_prov_selected = "";
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		
			cit_selected = "Tutti i comuni";
			id_cit_selected = "";
			
			prov_selected = "Tutte le provincie";
			id_prov_selected = "";
		}
		
		// Specific choices get a "Provincia di " or "Comune di " prefix on the labels, while the
		// no-filter values are shown as they are.
		if(prov_selected.equals("Tutte le provincie"))
			 province.setText(prov_selected);
		else province.setText("Provincia di "+prov_selected);
		
		if(cit_selected.equals("Tutti i comuni"))
			 city.setText(cit_selected);
		else city.setText("Comune di "+cit_selected);
		
		
		LinearLayout linear_where = (LinearLayout) rootView.findViewById(R.id.linear_where);
		linear_where.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle("Scegli la provincia:");
			
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
			
			Vector<String> prov = new Vector<String>();
			// Names are copied before sorting, so nomi_provincie keeps the order that id_provincie
			// relies on. Sorting ignores case, so "bari" and "Ancona" become "Ancona", "bari".
			for(int i=0;i<((Menu_Activity)getActivity()).nomi_provincie.size();i++)
			     prov.add(((Menu_Activity)getActivity()).nomi_provincie.get(i));
			final Vector<String> prov_byInitial = prov;
			Collections.sort(prov_byInitial, new Comparator<String>() {
			    @Override 
			    public int compare(String o1, String o2) {
			        return o1.compareToIgnoreCase(o2);
			    }
			});
							
			// Index -1 puts "Tutte le provincie" at dialog position 0, ahead of the sorted names.
			for(int i=-1; i<prov_byInitial.size(); i++)
			{
			    if(i==-1)
			    {	 		
			    	adapter.add("Tutte le provincie");
			    }
			    else
			    {
				    adapter.add(prov_byInitial.elementAt(i));
			    }
			}
			
			builder.setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    dialog.dismiss();
			}
			});
			
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes the sorted adapter, not the Menu_Activity lists, so the chosen
				// name is matched back to its unsorted index to find its id.
				if(adapter.getItem(which)!=null && adapter.getItem(which).equals("Tutte le provincie"))
				{
					prov_selected = "Tutte le provincie";
					cit_selected = "Tutti i comuni";	
					
					id_prov_selected = "";
					id_cit_selected = "";
					
					Log.d("Filtri_St_put_pref", "prov_name - "+"Tutte le provincie");
					Log.d("Filtri_St_put_pref", "prov_id - ");
					Log.d("Filtri_St_put_pref", "cit_name - "+"Tutti i comuni");
					Log.d("Filtri_St_put_pref", "cit_id - ");
				}
				else
				{
					// Because of the break, the first province with a matching name supplies the
					// id. Any province choice also resets the city to "Tutti i comuni".
					for(int i=0; i<((Menu_Activity)getActivity()).nomi_provincie.size(); i++)
					{
						if(adapter.getItem(which)!=null && adapter.getItem(which).equals(((Menu_Activity)getActivity()).nomi_provincie.get(i)))
						{
							prov_selected = ((Menu_Activity)getActivity()).nomi_provincie.get(i);
							id_prov_selected = ((Menu_Activity)getActivity()).id_provincie.get(i);
							
							cit_selected = "Tutti i comuni";
							id_cit_selected = "";
							
							Log.d("Filtri_St_put_pref", "prov_name - "+((Menu_Activity)getActivity()).nomi_provincie.get(i));
							Log.d("Filtri_St_put_pref", "prov_id - "+((Menu_Activity)getActivity()).id_provincie.get(i));
							
						    break;
						}
					}
				}
				
				((Menu_Activity)getActivity()).putPref("prov_name", prov_selected, getActivity().getApplicationContext());
				((Menu_Activity)getActivity()).putPref("prov_id", id_prov_selected, getActivity().getApplicationContext());
				((Menu_Activity)getActivity()).putPref("cit_name", cit_selected, getActivity().getApplicationContext());
				((Menu_Activity)getActivity()).putPref("cit_id", id_cit_selected, getActivity().getApplicationContext());
				
				// Labels are refreshed here because the preferences above were just rewritten.
				if(prov_selected.equals("Tutte le provincie"))
					 province.setText(prov_selected);
				else province.setText("Provincia di "+prov_selected);
								
				if(cit_selected.equals("Tutti i comuni"))
					 city.setText(cit_selected);
				else city.setText("Comune di "+cit_selected);
				
				// Compares the lowercased label text, so the city dialog opens only after a
				// specific province was chosen.
				if(!province.getText().toString().toLowerCase().equals("tutte le provincie"))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setIcon(R.drawable.ic_launcher);
					builder.setTitle("Scegli la citt\u00e0:");
					
					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
					
					Vector<String> prov = new Vector<String>();
					for(int i=0;i<((Menu_Activity)getActivity()).nomi_provincie.size();i++)
					     prov.add(((Menu_Activity)getActivity()).nomi_provincie.get(i));
					final Vector<String> prov_byInitial = prov;
					Collections.sort(prov_byInitial, new Comparator<String>() {
					    @Override 
					    public int compare(String o1, String o2) {
					        return o1.compareToIgnoreCase(o2);
					    }
					});
					
					Vector<String> cit = new Vector<String>();
					// Finds the index of the selected province id, then collects element 1, the
					// city name, of every row in sub_city_rows at that index.
					for(int i=0; i<((Menu_Activity)getActivity()).id_provincie.size(); i++)
					{
						if(id_prov_selected != null && ((Menu_Activity)getActivity()).id_provincie.get(i).equals(id_prov_selected))
						{
							for(int j=0;j<((Menu_Activity)getActivity()).sub_city_rows.get(i).size();j++)
						     cit.add(((Menu_Activity)getActivity()).sub_city_rows.get(i).get(j).get(1));
						}
					}
					final Vector<String> cit_byInitial = cit;
					Collections.sort(cit_byInitial, new Comparator<String>() {
					    @Override 
					    public int compare(String o1, String o2) {
					        return o1.compareToIgnoreCase(o2);
					    }
					});
					
					// List position to scroll to when the dialog opens, starting at the top.
					int pos_list=0;
										
					if(!cit_byInitial.toString().equals(""))
					{
						// Same layout as the province dialog, with "Tutti i comuni" always at
						// position 0.
						for(int i=-1; i<cit_byInitial.size(); i++)
						{
						    if(i==-1)
						    {	 		
						    	adapter.add("Tutti i comuni");
						    }
						    else
						    {
							    if(cit_byInitial.elementAt(i).equals(province.getText().toString()))
							    	pos_list = i;
							    adapter.addAll(cit_byInitial.elementAt(i));
						    }
						}
					}
					
					// Closing the city dialog keeps the chosen province but stores the city as
					// "Tutti i comuni" with an empty id.
					builder.setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					    cit_selected = "Tutti i comuni";
					    id_cit_selected = "";
					    
					    ((Menu_Activity)getActivity()).putPref("cit_name", cit_selected, getActivity().getApplicationContext());
						((Menu_Activity)getActivity()).putPref("cit_id", id_cit_selected, getActivity().getApplicationContext());
											    
					    dialog.dismiss();
					}
					});
					
					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The chosen city name is matched against the province's rows, and element
						// 0 of the matching row becomes the stored id.
						String selection = adapter.getItem(which);
						if(adapter.getItem(which)!=null && adapter.getItem(which).equals("Tutti i comuni"))
						{
							cit_selected = "Tutti i comuni";
							id_cit_selected = "";
							
							Log.d("Filtri_St_put_pref", "prov_name - "+"Tutti i comuni");
							Log.d("Filtri_St_put_pref", "prov_id - ");
						}
						else
						{				
							// There is no break here, so if two rows share a name, the last
							// matching row decides the id.
							for(int i=0; i<((Menu_Activity)getActivity()).id_provincie.size(); i++)
							{
								if(id_prov_selected != null && ((Menu_Activity)getActivity()).id_provincie.get(i).equals(id_prov_selected))
								{
									for(int j=0; j<((Menu_Activity)getActivity()).sub_city_rows.get(i).size(); j++)
									{
										if(((Menu_Activity)getActivity()).sub_city_rows.get(i).get(j).get(1).equals(selection))
										{
											cit_selected = ((Menu_Activity)getActivity()).sub_city_rows.get(i).get(j).get(1);
											id_cit_selected = ((Menu_Activity)getActivity()).sub_city_rows.get(i).get(j).get(0);
											
											Log.d("Filtri_St_put_pref", "cit_name - "+((Menu_Activity)getActivity()).sub_city_rows.get(i).get(j).get(1));
											Log.d("Filtri_St_put_pref", "cit_id - "+((Menu_Activity)getActivity()).sub_city_rows.get(i).get(j).get(0));
										}
									}
								}
							}
						}
						
						((Menu_Activity)getActivity()).putPref("cit_name", cit_selected, getActivity().getApplicationContext());
						((Menu_Activity)getActivity()).putPref("cit_id", id_cit_selected, getActivity().getApplicationContext());
						
						if(cit_selected.equals("Tutti i comuni"))
							 city.setText(cit_selected);
						else city.setText("Comune di "+cit_selected);
					}
					});	
					
					// The dialog is created before it is shown so that its list view can be
					// reached for scrolling.
					AlertDialog alert = builder.create();
					alert.getListView().smoothScrollToPosition(pos_list);
					alert.show();
				}
				else
				{
					cit_selected = "Tutti i comuni";
					id_cit_selected = "";
					
				    ((Menu_Activity)getActivity()).putPref("cit_name", cit_selected, getActivity().getApplicationContext());
					((Menu_Activity)getActivity()).putPref("cit_id", id_cit_selected, getActivity().getApplicationContext());
				}
			}
			});	
			
			builder.show();
			
			}
		});
		
		// Runs every time the screen is built, after the version and filter views are set up.
		setupPushNotifications();
	}
}
