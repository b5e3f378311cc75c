/*
 * Shows a sectioned list of cinemas, where allData holds one string list per row and h_index holds
 * the positions, as decimal strings, that are section headers. Header rows show element 0, and
 * other rows show a name, times and info text from elements 0 to 2. Tapping the info text opens
 * Scheda_Convenzionato with element 3 as "id", "type" set to "0" and the province lists from the
 * host activity, which must be a Film_Activity. Every call inflates a new row of the matching
 * layout and stores a holder in its tag.
 */
package it.torvirel.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.torvirel.app.Film_Activity;
import it.torvirel.app.R;
import it.torvirel.app.Scheda_Convenzionato;

import java.util.ArrayList;

public class Custom_List_Cinema extends BaseAdapter {

	private Context context;
	/**
	 * One entry per row; item rows need at least four strings (name, times, info, id) and header
	 * rows at least one.
	 */
	private ArrayList<ArrayList<String>> allData = new ArrayList<ArrayList<String>>();
	private ArrayList<String> h_index = new ArrayList<String>();
	private ArrayList<String> i_index = new ArrayList<String>();
	private LayoutInflater mInflater;

	public Custom_List_Cinema(Context context, ArrayList<String> h_index, ArrayList<String> i_index, ArrayList<ArrayList<String>> allData) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.h_index = h_index;
		this.i_index = i_index;
		this.allData = allData;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Positions are matched as strings, so h_index must hold them unpadded; for example with
		// h_index ["0","3"], position 3 is a header (type 1) and position 2 an item (type 0).
		if (h_index.contains(String.valueOf(position))) {
			return 1;
		}
		else {
			return 0;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		// ListView needs every value from getItemViewType to lie between 0 and this count minus
		// one, here 0 and 1.
		return 2;
	}

	@Override
	public int getCount() {
		return allData.size();
	}

	@Override
	public ArrayList<String> getItem(int position) {
		return allData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder_Item holder_item = null;
		ViewHolder_Header holder_header = null;
		View row = convertView;
		// The type is chosen once here and drives both switches below, so the holder filled in the
		// first switch is the one used in the second.
		int type = getItemViewType(position);
		Log.d("h_index", "" + h_index);
		Log.d("i_index", "" + i_index);
		Log.d("allData", "" + allData);
		Log.d("position", "" + position);
		Log.d("rowType", "" + type);
		
		switch(type) {
			case 0:
				holder_item = new ViewHolder_Item();
				row = mInflater.inflate(R.layout.cinema_list_item, null);
				
				//////////////////////////////////////////////// call UI elements ////////
				holder_item.name_item = (TextView) row.findViewById(R.id.name_item);
				holder_item.times = (TextView) row.findViewById(R.id.times);
				holder_item.info = (TextView) row.findViewById(R.id.info);
				
				row.setTag(holder_item);
				break;
				
			case 1:
				holder_header = new ViewHolder_Header();
				row = mInflater.inflate(R.layout.cinema_list_header, null);
				
				//////////////////////////////////////////////// call UI elements ////////
				holder_header.text_header = (TextView) row.findViewById(R.id.text_header);
				
				row.setTag(holder_header);
				break;
		}

		switch (type) {
			case 0:
				Log.d("TYPE_ITEM", ": " + String.valueOf(allData.get(position)));
				
			//////////////////////////////////////////////// set values ////////
			holder_item.name_item.setText(allData.get(position).get(0));
			holder_item.times.setText(allData.get(position).get(1));
			holder_item.info.setText(allData.get(position).get(2));
				
			///////////////////////////////////////////////////////////// behavior  ////////
			holder_item.info.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

						Intent i = new Intent(context, Scheda_Convenzionato.class);
						// Element 3 of the item row is sent as the id for the venue sheet; it is
						// read when tapped, at the captured position.
						i.putExtra("id", allData.get(position).get(3));
						i.putExtra("type", "0");
						// The cast means the host activity must be a Film_Activity, or the tap
						// throws ClassCastException.
						i.putStringArrayListExtra("nomi_provincie", ( (Film_Activity) context).nomi_provincie);
						i.putStringArrayListExtra("id_provincie", ( (Film_Activity) context).id_provincie);
						context.startActivity(i);
					}
				});
				
				break;
					
			case 1:
				Log.d("TYPE_SEPARATOR", ": " + String.valueOf(allData.get(position)));
				
				//////////////////////////////////////////////// set values ////////
				holder_header.text_header.setText(allData.get(position).get(0));
				break;
		}

		return row;
	}

	/**
	 * Holder for item rows, attached to the row as its tag.
	 */
	public static class ViewHolder_Item {
		public TextView name_item;
		public TextView info;
		public TextView times;
	}

	public static class ViewHolder_Header {
		public TextView text_header;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	//////// END CLASS
}
