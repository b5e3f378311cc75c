/*
 * Renders one settings row per push topic, each with a title, an optional description and a
 * switch, from four parallel lists that are all read at the same row position. fb_names is the
 * list handed to ArrayAdapter, so its size sets the row count and the other lists must be at least
 * as long. Flipping a switch writes the new state back into the shared activations list and
 * subscribes or unsubscribes the Firebase Cloud Messaging topic named in fb_names. It then saves
 * "1" or "0" under the key "push_topic_" plus that name through the host activity, which must be a
 * Menu_Activity for the save to happen.
 */
package it.torvirel.app.adapter;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import it.torvirel.app.Menu_Activity;
import it.torvirel.app.R;

import java.util.ArrayList;

public class Adapter_Push_Topics extends ArrayAdapter<String> {
	
	//////////////////////////////////////////////// COSTANTI ////////
	private String TAG = "Adapter_Push_Topics";	
	
	//////////////////////////////////////////////// VARIABILI ////////
	private final AppCompatActivity context;
	/**
	 * Firebase topic names; also the adapter's backing list, so the row count comes from here.
	 */
	private final ArrayList<String> fb_names;
	private final ArrayList<String> titles;
	private final ArrayList<String> descriptions;
	/**
	 * Per-row switch state; it is the same list object the caller passed, so changes made by the
	 * switch listener are visible to the caller.
	 */
	private final ArrayList<Boolean> activations;
	
	//////////////////////////////////////////////// ELEMENTI UI ////////
	private View rowView;
	/**
	 * These views are reassigned on every getView call; the listener below relies on the captured
	 * position, not on these fields.
	 */
	private Switch control;
	private TextView title;
	private TextView description;
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	//////// CUSTOM ADAPTER

	public Adapter_Push_Topics(	AppCompatActivity context, ArrayList<String> fb_names, ArrayList<String> titles, ArrayList<String> descriptions, ArrayList<Boolean> activations) {

		// Passing fb_names to the superclass makes getCount equal fb_names.size().
		super(context, R.layout.row_push_setting, fb_names);
		this.context = context;
		this.fb_names = fb_names;
		this.titles = titles;
		this.descriptions = descriptions;
		this.activations = activations;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	////////// SETUP LIST

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// A fresh row is inflated on every call and the recycled view argument is not used, so a
		// view set to GONE on one row never carries over to another position.
		LayoutInflater inflater = context.getLayoutInflater();
		try {
			rowView = inflater.inflate(R.layout.row_push_setting, parent, false);
		} catch (InflateException e) {
		}
		
		//////////////////////////////////////////////// call UI elements ////////
		control = (Switch) rowView.findViewById(R.id.control);
		// Each view is tagged with its position as a string; for example row 2 gets the tag "2".
		control.setTag("" + position);
		
		title = (TextView) rowView.findViewById(R.id.title);
		title.setTag("" + position);
		
		description = (TextView) rowView.findViewById(R.id.description);
		description.setTag("" + position);
		
		Log.d("fb_names.size", "" + fb_names.size());
		Log.d("titles.size", "" + titles.size());
		Log.d("descriptions.size", "" + descriptions.size());
		Log.d("activations.size", "" + activations.size());
		
		// A row is shown only when both its topic name and title are neither empty nor the literal
		// text "null"; for example a title of "null" sends the row to the else branch, which hides
		// all three views.
		if(fb_names.size() > 0 && !fb_names.get(position).equals("") && !fb_names.get(position).equals("null") && titles.size() > 0 && !titles.get(position).equals("") && !titles.get(position).equals("null")) {
			
			Log.d(TAG + " set", titles.get(position));
			
			//////////////////////////////////////////////// setup title ////////
			title.setText(titles.get(position));
			
			//////////////////////////////////////////////// setup description ////////
			if(descriptions.size() > 0 && !descriptions.get(position).equals("") && !descriptions.get(position).equals("null"))
				description.setText(descriptions.get(position));
			else
				description.setVisibility(View.GONE);
			
			//////////////////////////////////////////////// setup switch ////////
			if(activations.size() > 0 && activations.get(position) != null)
				control.setChecked(activations.get(position));
			else
				control.setChecked(false);
			
			//////////////////////////////////////////////// listener switch ////////
			control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				////////////////////////////////////////////////////////////////////////////////////////////////////
				//////// GESTIONE PUSH FB
				
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					// isChecked is the switch state after the user's change.
					if(isChecked) {
						Log.d(TAG + " tru", "SET");
						// Updating the shared list first keeps the stored state in step with the
						// switch even if the Firebase or preference step below throws.
						activations.set(position, true);
						try {
							// The topic is subscribed before the preference is written, so an
							// exception from the cast or putPref, caught below, leaves the
							// subscription made but the preference unchanged; for example topic
							// "news" is saved as key "push_topic_news" with value "1".
							FirebaseMessaging.getInstance().subscribeToTopic(fb_names.get(position));
							
							//////////////// SET PREF ////////////////
							((Menu_Activity) context).putPref("push_topic_" + fb_names.get(position), "1", context.getApplicationContext());
							Log.d("getNotificationTypes", "push_topic_" + fb_names.get(position) + ": default = 1");
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Log.d(TAG + " fal", "UNSET");
						activations.set(position, false);
						try {
							// Mirror of the checked branch: unsubscribe first, then store "0"
							// under the same key.
							FirebaseMessaging.getInstance().unsubscribeFromTopic(fb_names.get(position));
							
							//////////////// SET PREF ////////////////
							((Menu_Activity) context).putPref("push_topic_" + fb_names.get(position), "0", context.getApplicationContext());
							Log.d("getNotificationTypes", "push_topic_" + fb_names.get(position) + ": 0");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		} else {
			// Reached when the name or title at this position is empty or "null"; the row stays in
			// the list but shows nothing.
			Log.d(TAG, "corrupted_data");
			title.setVisibility(View.GONE);
			description.setVisibility(View.GONE);
			control.setVisibility(View.GONE);
		}
		
		return rowView;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	//////// END CLASS
}
