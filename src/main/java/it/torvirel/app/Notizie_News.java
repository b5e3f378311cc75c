/*
 * Builds a list screen of entries grouped under month-and-year headers, using six parallel string
 * lists taken from the host Notizie activity each time the view is created. onCreateView walks the
 * date list in order, adds a header whenever the month part of neighbouring dates changes, and
 * fills MyCustomAdapter with headers and titles. Tapping a title row calls dialogNotizia, which
 * finds the title's index in the same lists and starts Notizie_Dettagli with that entry's text,
 * image address and page address. getView also reads these lists by title, so the adapter rows and
 * the lists have to stay in step while the list is shown.
 */
package it.torvirel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

public class Notizie_News extends Fragment {
	ListView list;
	TextView no_news;
	/**
	 * Parallel lists that share one index per entry. The part of an N_Da string after its first
	 * space becomes a header. N_Co is sent on as the detail description, N_Im is used as an image
	 * URL and N_Ur as the page URL. They are set in onCreateView and read later by dialogNotizia
	 * and getView.
	 */
	ArrayList<String> N_Id, N_Da, N_Ti, N_Co, N_Im, N_Ur;

	private MyCustomAdapter mAdapter;

	/**
	 * Stores someInt and someTitle in the argument bundle, but onCreateView never reads them, so
	 * what is shown depends only on the host activity's lists.
	 */
	public static Notizie_News newInstance(int someInt, String someTitle) {
		Notizie_News newsFragment = new Notizie_News();
		Bundle args = new Bundle();
		args.putInt("someInt", someInt);
		args.putString("someTitle", someTitle);
		newsFragment.setArguments(args);
		return newsFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.notizie_varie, container, false);
		
		// The host activity must be a Notizie, or each cast throws ClassCastException. The lists
		// are fetched again on every view creation, so a recreated view shows the activity's
		// current data.
		N_Id = ((Notizie) getActivity()).getNews_Id();
		N_Da = ((Notizie) getActivity()).getNews_Da();
		N_Ti = ((Notizie) getActivity()).getNews_Ti();
		N_Co = ((Notizie) getActivity()).getNews_Co();
		N_Im = ((Notizie) getActivity()).getNews_Im();
		N_Ur = ((Notizie) getActivity()).getNews_Ur();
		
		list = (ListView) v.findViewById(R.id.list);
		no_news = (TextView) v.findViewById(R.id.nonews);

		// Needs the fragment to be attached, since the constructor gets its inflater from
		// getActivity().
		mAdapter = new MyCustomAdapter();
		
		// If the id, title, date or text list is missing or empty, the empty-state label is shown
		// and the adapter keeps zero rows. The image and page lists are not part of this check.
		if(N_Id == null || N_Id.size() == 0 || N_Ti == null || N_Ti.size() == 0 || N_Da == null || N_Da.size() == 0 || N_Co == null || N_Co.size() == 0) {
			no_news.setVisibility(View.VISIBLE);
		} else {
			// Example: dates "3 Marzo 2014", "20 Marzo 2014", "1 Aprile 2014" give header Marzo
			// 2014 at position 0, titles 0 and 1 at positions 1 and 2, header Aprile 2014 at 3,
			// and title 2 at 4. Only neighbouring dates are compared, so entries of one month that
			// are not adjacent get repeated headers.
			for(int i = 0; i < N_Ti.size(); i++) {
				if(i == 0) {
					// The header label is everything after the first space. For "12 Marzo 2014",
					// indexOf gives 2 and the label is "Marzo 2014". A date with no space gives
					// -1, so substring(0) keeps the whole string.
					int firstBlank = N_Da.get(i).indexOf(" ");
					String firstSub = N_Da.get(i).substring(firstBlank+1);
					mAdapter.addSeparatorItem(firstSub);
				}
				// A title row is added only if an image entry exists at the same index. Titles
				// beyond the end of the image list get no row, but the header step below still
				// runs for them.
				if(i < N_Ti.size() && i < N_Im.size()) {
					mAdapter.addItem(N_Ti.get(i), N_Im.get(i));
				}
				// Stopping at size()-1 keeps i+1 inside the date list. The next entry's header is
				// added after the current title, so it lands directly above that next entry's row.
				if(i < N_Da.size()-1) {
					int firstBlank = N_Da.get(i).indexOf(" ");
					String firstSub = N_Da.get(i).substring(firstBlank+1);
					int nextBlank = N_Da.get(i+1).indexOf(" ");
					String nextSub = N_Da.get(i+1).substring(nextBlank+1);
					if(!firstSub.equals(nextSub)) {
						mAdapter.addSeparatorItem(nextSub);
					}
				}
			}
		}

		list.setAdapter(mAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Month header rows do not open a detail
				if (mAdapter.getItemViewType(position) == MyCustomAdapter.TYPE_SEPARATOR)
					return;
				// The adapter's getItem returns the row's label string, so onClick holds the
				// tapped title.
				Object onCl = parent.getItemAtPosition(position);
				String onClick = onCl.toString();

				// Besides the view-type check above, a row whose text equals one of these
				// month-and-year labels for 2011 to 2020 is ignored. A title spelled exactly like
				// such a label therefore opens nothing.
				if (!onClick.equals("Gennaio 2011")
						&& !onClick.equals("Gennaio 2012")
						&& !onClick.equals("Gennaio 2013")
						&& !onClick.equals("Gennaio 2014")
						&& !onClick.equals("Gennaio 2015")
						&& !onClick.equals("Gennaio 2016")
						&& !onClick.equals("Gennaio 2017")
						&& !onClick.equals("Gennaio 2018")
						&& !onClick.equals("Gennaio 2019")
						&& !onClick.equals("Gennaio 2020")
						&& !onClick.equals("Febbraio 2011")
						&& !onClick.equals("Febbraio 2012")
						&& !onClick.equals("Febbraio 2013")
						&& !onClick.equals("Febbraio 2014")
						&& !onClick.equals("Febbraio 2015")
						&& !onClick.equals("Febbraio 2016")
						&& !onClick.equals("Febbraio 2017")
						&& !onClick.equals("Febbraio 2018")
						&& !onClick.equals("Febbraio 2019")
						&& !onClick.equals("Febbraio 2020")
						&& !onClick.equals("Marzo 2011")
						&& !onClick.equals("Marzo 2012")
						&& !onClick.equals("Marzo 2013")
						&& !onClick.equals("Marzo 2014")
						&& !onClick.equals("Marzo 2015")
						&& !onClick.equals("Marzo 2016")
						&& !onClick.equals("Marzo 2017")
						&& !onClick.equals("Marzo 2018")
						&& !onClick.equals("Marzo 2019")
						&& !onClick.equals("Marzo 2020")
						&& !onClick.equals("Aprile 2011")
						&& !onClick.equals("Aprile 2012")
						&& !onClick.equals("Aprile 2013")
						&& !onClick.equals("Aprile 2014")
						&& !onClick.equals("Aprile 2015")
						&& !onClick.equals("Aprile 2016")
						&& !onClick.equals("Aprile 2017")
						&& !onClick.equals("Aprile 2018")
						&& !onClick.equals("Aprile 2019")
						&& !onClick.equals("Aprile 2020")
						&& !onClick.equals("Maggio 2011")
						&& !onClick.equals("Maggio 2012")
						&& !onClick.equals("Maggio 2013")
						&& !onClick.equals("Maggio 2014")
						&& !onClick.equals("Maggio 2015")
						&& !onClick.equals("Maggio 2016")
						&& !onClick.equals("Maggio 2017")
						&& !onClick.equals("Maggio 2018")
						&& !onClick.equals("Maggio 2019")
						&& !onClick.equals("Maggio 2020")
						&& !onClick.equals("Giugno 2011")
						&& !onClick.equals("Giugno 2012")
						&& !onClick.equals("Giugno 2013")
						&& !onClick.equals("Giugno 2014")
						&& !onClick.equals("Giugno 2015")
						&& !onClick.equals("Giugno 2016")
						&& !onClick.equals("Giugno 2017")
						&& !onClick.equals("Giugno 2018")
						&& !onClick.equals("Giugno 2019")
						&& !onClick.equals("Giugno 2020")
						&& !onClick.equals("Luglio 2011")
						&& !onClick.equals("Luglio 2012")
						&& !onClick.equals("Luglio 2013")
						&& !onClick.equals("Luglio 2014")
						&& !onClick.equals("Luglio 2015")
						&& !onClick.equals("Luglio 2016")
						&& !onClick.equals("Luglio 2017")
						&& !onClick.equals("Luglio 2018")
						&& !onClick.equals("Luglio 2019")
						&& !onClick.equals("Luglio 2020")
						&& !onClick.equals("Agosto 2011")
						&& !onClick.equals("Agosto 2012")
						&& !onClick.equals("Agosto 2013")
						&& !onClick.equals("Agosto 2014")
						&& !onClick.equals("Agosto 2015")
						&& !onClick.equals("Agosto 2016")
						&& !onClick.equals("Agosto 2017")
						&& !onClick.equals("Agosto 2018")
						&& !onClick.equals("Agosto 2019")
						&& !onClick.equals("Agosto 2020")
						&& !onClick.equals("Settembre 2011")
						&& !onClick.equals("Settembre 2012")
						&& !onClick.equals("Settembre 2013")
						&& !onClick.equals("Settembre 2014")
						&& !onClick.equals("Settembre 2015")
						&& !onClick.equals("Settembre 2016")
						&& !onClick.equals("Settembre 2017")
						&& !onClick.equals("Settembre 2018")
						&& !onClick.equals("Settembre 2019")
						&& !onClick.equals("Settembre 2020")
						&& !onClick.equals("Ottobre 2011")
						&& !onClick.equals("Ottobre 2012")
						&& !onClick.equals("Ottobre 2013")
						&& !onClick.equals("Ottobre 2014")
						&& !onClick.equals("Ottobre 2015")
						&& !onClick.equals("Ottobre 2016")
						&& !onClick.equals("Ottobre 2017")
						&& !onClick.equals("Ottobre 2018")
						&& !onClick.equals("Ottobre 2019")
						&& !onClick.equals("Ottobre 2020")
						&& !onClick.equals("Novembre 2011")
						&& !onClick.equals("Novembre 2012")
						&& !onClick.equals("Novembre 2013")
						&& !onClick.equals("Novembre 2014")
						&& !onClick.equals("Novembre 2015")
						&& !onClick.equals("Novembre 2016")
						&& !onClick.equals("Novembre 2017")
						&& !onClick.equals("Novembre 2018")
						&& !onClick.equals("Novembre 2019")
						&& !onClick.equals("Novembre 2020")
						&& !onClick.equals("Dicembre 2011")
						&& !onClick.equals("Dicembre 2012")
						&& !onClick.equals("Dicembre 2013")
						&& !onClick.equals("Dicembre 2014")
						&& !onClick.equals("Dicembre 2015")
						&& !onClick.equals("Dicembre 2016")
						&& !onClick.equals("Dicembre 2017")
						&& !onClick.equals("Dicembre 2018")
						&& !onClick.equals("Dicembre 2019")
						&& !onClick.equals("Dicembre 2020")) {
					
					dialogNotizia(onClick);
				}

			}
		});

		return v;
	}
	
	/**
	 * Finds the tapped title by a linear search over the title list. The loop does not stop at a
	 * match, so with duplicate titles the last matching index supplies the extras. With no match,
	 * the given text is passed as the title and the other three extras stay empty strings. Spaces
	 * in the image address become %20 so it works as a URL. The image list is read only when it is
	 * non-null and non-empty.
	 */
	public void dialogNotizia(String onClick) {
		
		String ti = onClick;
		String co = "";
		String im = "";
		String ur = "";
		
		for(int i = 0; i < N_Ti.size(); i++) {
			if(onClick.equals(N_Ti.get(i))) {
				ti = N_Ti.get(i);
				co = N_Co.get(i);
				ur = N_Ur.get(i);
				if (N_Im != null && N_Im.size() != 0) {
					im = N_Im.get(i);
					if (im.contains(" ")) {
						im = im.replace(" ", "%20");
					}
				}
			}
		}
		
		// The detail activity receives four extras: title, desc (the entry text), url (the image
		// address) and urlpage (the page address).
		Intent intent = new Intent(getActivity(), Notizie_Dettagli.class);

		intent.putExtra("title", ti);
		intent.putExtra("desc", co);
		intent.putExtra("url", im);
		intent.putExtra("urlpage", ur);

		startActivity(intent);
	}

	/**
	 * Kept in each row view's tag so that recycled rows skip findViewById. For header rows
	 * smartImage stays null, because the header layout only provides a text view.
	 */
	public static class ViewHolder {
		public TextView textView;
		public SmartImageView smartImage;
	}

	/**
	 * Keeps headers and titles in one list in display order, and records header positions in
	 * mSeparatorsSet. imgData grows only for titles, so its indexes do not match list positions.
	 * Every add calls notifyDataSetChanged.
	 */
	private class MyCustomAdapter extends BaseAdapter {

		private ArrayList<String> stringData = new ArrayList<String>();
		private ArrayList<String> imgData = new ArrayList<String>();
		private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

		private LayoutInflater mInflater;

		public MyCustomAdapter() {

			mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(String strResult, String imageUrl) {

			stringData.add(strResult);
			imgData.add(imageUrl);
			notifyDataSetChanged();
		}

		public void addSeparatorItem(String strResult) {

			stringData.add(strResult);
			// The row just appended has index size()-1, which getItemViewType later reports as a
			// header.
			mSeparatorsSet.add(stringData.size() - 1);
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {

			return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
		}

		/**
		 * Declaring two view types makes ListView hand back recycled header views only for header
		 * positions and title views only for title positions. That is why getView can reuse the
		 * tagged holder as is.
		 */
		@Override
		public int getViewTypeCount() {

			return TYPE_MAX_COUNT;
		}

		public int getCount() {

			return stringData.size();
		}

		public String getItem(int position) {

			return stringData.get(position);
		}

		public long getItemId(int position) {

			return position;
		}

		/**
		 * Inflates the layout for the row type on first use, or reuses convertView with its tagged
		 * holder, then sets the text. For any row not freshly inflated as a header, it finds the
		 * row text among the titles and sets the image from N_Im at each matching index. The image
		 * therefore comes from the title's index, not from imgData.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			int type = getItemViewType(position);
			// Runs on every bind while scrolling, with the tag built from the position and the
			// recycled view.
			Log.i("GetView " + position + " " + convertView, "Type = " + type);

			// only a freshly inflated separator skips the image lookup
			boolean newSeparator = false;

			if (convertView == null) {
				holder = new ViewHolder();

				switch (type) {

					case TYPE_ITEM:

						convertView = mInflater.inflate(R.layout.notizie_list_item, null);
						holder.textView = (TextView) convertView.findViewById(R.id.title);
						holder.smartImage = (SmartImageView) convertView.findViewById(R.id.image);
						break;

					case TYPE_SEPARATOR:

						convertView = mInflater.inflate(R.layout.notizie_list_month, null);
						holder.textView = (TextView) convertView.findViewById(R.id.mese_anno);
						newSeparator = true;
						break;
				}

				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			if (!newSeparator) {
				// A linear scan of every title each time a row is bound. With duplicate titles,
				// setImageUrl is called once per match and the last one stays.
				for (int i = 0; i < N_Ti.size(); i++) {

					if (stringData.get(position).equals(N_Ti.get(i))) {
						if (N_Im != null && N_Im.size() != 0) {
							String am = N_Im.get(i);
							if (am.contains(" ")) {
								am = am.replace(" ", "%20");
							}
							holder.smartImage.setImageUrl(am);
						}
					}
				}
			}
			// Set for both row types; for a header this is its month-and-year label.
			holder.textView.setText(stringData.get(position));

			return convertView;
		}

		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		/**
		 * ListView expects view types from 0 to getViewTypeCount()-1, so the count is one more
		 * than the highest type, giving 2 here.
		 */
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

	}
}
