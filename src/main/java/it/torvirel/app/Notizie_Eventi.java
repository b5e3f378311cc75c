/*
 * Lists events in a ListView whose rows are month headers and event items. The data comes from
 * parallel lists held by the hosting Notizie activity, matched by index. onCreateView builds the
 * rows once in list order, inserting a header whenever the month part of the E_Da entry changes. A
 * tap on an item finds its index by matching the row text against E_Ti. It then starts
 * Notizie_Dettagli with the E_Ti, E_Co and E_Ur values at that index, plus the E_Im value with
 * spaces encoded as %20.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

@SuppressWarnings("deprecation")
public class Notizie_Eventi extends Fragment {
    ListView list;

    /**
     * The six lists are read from the host activity in onCreateView and shared by the row builder,
     * getView and dialogNotizia; all lookups assume the same index refers to the same event in
     * each list.
     */
    ArrayList<String> E_Id;
    ArrayList<String> E_Da;
    ArrayList<String> E_Ti;
    ArrayList<String> E_Co;
    ArrayList<String> E_Im;
    ArrayList<String> E_Ur;

    TextView no_news;

    /**
     * Packs the two values into the argument bundle under the keys "someInt" and "someTitle"; the
     * fragment must still be attached to a Notizie activity for onCreateView to work.
     */
    public static Notizie_Eventi newInstance(int someInt, String someTitle) {
        Notizie_Eventi myFragment = new Notizie_Eventi();

        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        args.putString("someTitle", someTitle);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.notizie_eventi, container, false);

        // Each cast requires the host activity to be Notizie; any other host throws
        // ClassCastException here.
        E_Id = ((Notizie)getActivity()).getEventi_Id();
        E_Da = ((Notizie)getActivity()).getEventi_Da();
        E_Ti = ((Notizie)getActivity()).getEventi_Ti();
        E_Co = ((Notizie)getActivity()).getEventi_Co();
        E_Im = ((Notizie)getActivity()).getEventi_Im();
        E_Ur = ((Notizie)getActivity()).getEventi_Ur();

        list = (ListView) rootView.findViewById(R.id.list);
        no_news = (TextView) rootView.findViewById(R.id.nonews);

        // The adapter must exist before the loop below, which fills it row by row in display
        // order.
        mAdapter = new MyCustomAdapter();

        // Only E_Id, E_Ti, E_Da and E_Co are checked; if any is null or empty, the list stays
        // empty and only the no-news text is shown.
        if (E_Id != null && E_Id.size() != 0 && E_Ti != null && E_Ti.size() != 0 && E_Da != null && E_Da.size() != 0 && E_Co != null && E_Co.size() != 0) {
            for (int i = 0; i < E_Ti.size(); i++) {
                if (i == 0) {
                    // The month label is the text after the first space of the E_Da entry. For
                    // example, "12 Marzo 2015" gives sep=2 and "Marzo 2015"; with no space,
                    // indexOf returns -1 and the whole string is used.
                    int sep = E_Da.get(i).indexOf(' ');
                    String mese = E_Da.get(i).substring(sep + 1);
                    mAdapter.addSeparatorItem(mese);
                }
                // An event with no E_Im entry at its index gets no row, but header detection below
                // still runs for it.
                if (i < E_Ti.size() && i < E_Im.size()) {
                    mAdapter.addItem(E_Ti.get(i), E_Im.get(i));
                }
                // Comparing entry i with entry i+1 inserts the next month's header right after the
                // last item of the current month. Dates "3 Marzo 2015", "20 Marzo 2015", "1 Aprile
                // 2015" give rows: Marzo 2015, item 0, item 1, Aprile 2015, item 2. Entries must
                // already be grouped by month, or a month's header repeats.
                if (i < E_Da.size() - 1) {
                    int sep = E_Da.get(i).indexOf(' ');
                    String mese = E_Da.get(i).substring(sep + 1);
                    int sep2 = E_Da.get(i + 1).indexOf(' ');
                    String mese2 = E_Da.get(i + 1).substring(sep2 + 1);
                    if (!mese.equals(mese2))
                        mAdapter.addSeparatorItem(mese2);
                }
            }
        } else
            no_news.setVisibility(View.VISIBLE);

        list.setAdapter(mAdapter);

        list.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Month header rows do not open a news item
                if (mAdapter.getItemViewType(position) == MyCustomAdapter.TYPE_SEPARATOR)
                    return;
                // For an item row this is the E_Ti text, since getItem returns the stored row
                // string.
                String title = parent.getItemAtPosition(position).toString();
                // Any row whose text equals a month name followed by a year from 2011 to 2020 is
                // also ignored, so an item titled exactly like such a label never opens.
                if (!title.equals("Gennaio 2011") && !title.equals("Gennaio 2012") && !title.equals("Gennaio 2013") && !title.equals("Gennaio 2014") && !title.equals("Gennaio 2015") && !title.equals("Gennaio 2016") && !title.equals("Gennaio 2017") && !title.equals("Gennaio 2018") && !title.equals("Gennaio 2019") && !title.equals("Gennaio 2020") && !title.equals("Febbraio 2011") && !title.equals("Febbraio 2012") && !title.equals("Febbraio 2013") && !title.equals("Febbraio 2014") && !title.equals("Febbraio 2015") && !title.equals("Febbraio 2016") && !title.equals("Febbraio 2017") && !title.equals("Febbraio 2018") && !title.equals("Febbraio 2019") && !title.equals("Febbraio 2020") && !title.equals("Marzo 2011") && !title.equals("Marzo 2012") && !title.equals("Marzo 2013") && !title.equals("Marzo 2014") && !title.equals("Marzo 2015") && !title.equals("Marzo 2016") && !title.equals("Marzo 2017") && !title.equals("Marzo 2018") && !title.equals("Marzo 2019") && !title.equals("Marzo 2020") && !title.equals("Aprile 2011") && !title.equals("Aprile 2012") && !title.equals("Aprile 2013") && !title.equals("Aprile 2014") && !title.equals("Aprile 2015") && !title.equals("Aprile 2016") && !title.equals("Aprile 2017") && !title.equals("Aprile 2018") && !title.equals("Aprile 2019") && !title.equals("Aprile 2020") && !title.equals("Maggio 2011") && !title.equals("Maggio 2012") && !title.equals("Maggio 2013") && !title.equals("Maggio 2014") && !title.equals("Maggio 2015") && !title.equals("Maggio 2016") && !title.equals("Maggio 2017") && !title.equals("Maggio 2018") && !title.equals("Maggio 2019") && !title.equals("Maggio 2020") && !title.equals("Giugno 2011") && !title.equals("Giugno 2012") && !title.equals("Giugno 2013") && !title.equals("Giugno 2014") && !title.equals("Giugno 2015") && !title.equals("Giugno 2016") && !title.equals("Giugno 2017") && !title.equals("Giugno 2018") && !title.equals("Giugno 2019") && !title.equals("Giugno 2020") && !title.equals("Luglio 2011") && !title.equals("Luglio 2012") && !title.equals("Luglio 2013") && !title.equals("Luglio 2014") && !title.equals("Luglio 2015") && !title.equals("Luglio 2016") && !title.equals("Luglio 2017") && !title.equals("Luglio 2018") && !title.equals("Luglio 2019") && !title.equals("Luglio 2020") && !title.equals("Agosto 2011") && !title.equals("Agosto 2012") && !title.equals("Agosto 2013") && !title.equals("Agosto 2014") && !title.equals("Agosto 2015") && !title.equals("Agosto 2016") && !title.equals("Agosto 2017") && !title.equals("Agosto 2018") && !title.equals("Agosto 2019") && !title.equals("Agosto 2020") && !title.equals("Settembre 2011") && !title.equals("Settembre 2012") && !title.equals("Settembre 2013") && !title.equals("Settembre 2014") && !title.equals("Settembre 2015") && !title.equals("Settembre 2016") && !title.equals("Settembre 2017") && !title.equals("Settembre 2018") && !title.equals("Settembre 2019") && !title.equals("Settembre 2020") && !title.equals("Ottobre 2011") && !title.equals("Ottobre 2012") && !title.equals("Ottobre 2013") && !title.equals("Ottobre 2014") && !title.equals("Ottobre 2015") && !title.equals("Ottobre 2016") && !title.equals("Ottobre 2017") && !title.equals("Ottobre 2018") && !title.equals("Ottobre 2019") && !title.equals("Ottobre 2020") && !title.equals("Novembre 2011") && !title.equals("Novembre 2012") && !title.equals("Novembre 2013") && !title.equals("Novembre 2014") && !title.equals("Novembre 2015") && !title.equals("Novembre 2016") && !title.equals("Novembre 2017") && !title.equals("Novembre 2018") && !title.equals("Novembre 2019") && !title.equals("Novembre 2020") && !title.equals("Dicembre 2011") && !title.equals("Dicembre 2012") && !title.equals("Dicembre 2013") && !title.equals("Dicembre 2014") && !title.equals("Dicembre 2015") && !title.equals("Dicembre 2016") && !title.equals("Dicembre 2017") && !title.equals("Dicembre 2018") && !title.equals("Dicembre 2019") && !title.equals("Dicembre 2020"))
                    dialogNotizia(title);
            }
        });
        return rootView;
    }

    /**
     * Scans every E_Ti entry without stopping, so if several share the same text the last match
     * supplies the values. With no match, desc, foto and urlpage stay "" and the details activity
     * still starts. E_Co and E_Ur must have an entry at the matched index.
     */
    public void dialogNotizia(String title) {
        String desc = "";
        String foto = "";
        String urlpage = "";

        for (int i = 0 ; i < E_Ti.size(); i++) {
            if (title.equals(E_Ti.get(i))) {
                title = E_Ti.get(i);
                desc = E_Co.get(i);
                urlpage = E_Ur.get(i);
                if (E_Im != null && E_Im.size() > i) {
                    foto = E_Im.get(i);
                    if (foto.contains(" ")) {
                        // Spaces in the image URL are percent-encoded, e.g. "foto evento.jpg"
                        // becomes "foto%20evento.jpg".
                        foto = foto.replace(" ", "%20");
                    }
                }
            }
        }

        Intent newActivity = new Intent(getActivity(), Notizie_Dettagli.class);
        newActivity.putExtra("title", title);
        newActivity.putExtra("desc", desc);
        newActivity.putExtra("url", foto);
        newActivity.putExtra("urlpage", urlpage);
        startActivity(newActivity);
    }

    /**
     * Holds the row's child views and is stored as the row view's tag; header rows fill only
     * textView, so smartImage stays null for them.
     */
    public static class ViewHolder {
        public TextView textView;
        public SmartImageView smartImage;
    }


    private MyCustomAdapter mAdapter;

    /**
     * stringData holds every row (headers and items) in display order, and mSeparatorsSet holds
     * the stringData positions of header rows. imgData only receives item rows, so its indices
     * differ from stringData positions once a header exists.
     */
    private class MyCustomAdapter extends BaseAdapter {
        private ArrayList<String> stringData = new ArrayList<String>();
        private ArrayList<String> imgData = new ArrayList<String>();
        private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

        private LayoutInflater mInflater;

        public MyCustomAdapter() {
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(String string, String img) {
            stringData.add(string);
            imgData.add(img);
            notifyDataSetChanged();
        }

        public void addSeparatorItem(String string) {
            stringData.add(string);
            // size() - 1 is the index of the string just appended, so the set records that row's
            // list position.
            mSeparatorsSet.add(stringData.size() - 1);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        /**
         * Two view types let ListView keep separate recycling pools, so a convertView passed to
         * getView was inflated for the same type as the requested position.
         */
        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public int getCount() {
            return stringData.size();
        }

        @Override
        public String getItem(int position) {
            return stringData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // empty ends up true only for a freshly inflated header row; item rows and recycled
            // views take false and go through the image lookup below.
            boolean empty = false;
            ViewHolder holder = null;
            int type = getItemViewType(position);

            Log.i("GetView " + position + " " + convertView, "Type = " + type + "");

            if (convertView == null) {
                holder = new ViewHolder();
                empty = true;
                switch (type) {
                    case TYPE_ITEM:
                        // Inflated with a null parent, so the row layout's own root layout
                        // parameters are not applied.
                        convertView = mInflater.inflate(R.layout.notizie_list_item, null);
                        holder.textView = (TextView) convertView.findViewById(R.id.title);
                        holder.smartImage = (SmartImageView) convertView.findViewById(R.id.image);
                        empty = false;
                        break;
                    case TYPE_SEPARATOR:
                        convertView = mInflater.inflate(R.layout.notizie_list_month, null);
                        holder.textView = (TextView) convertView.findViewById(R.id.mese_anno);
                        empty = true;
                        break;
                    default:
                        empty = false;
                        break;
                }
                convertView.setTag(holder);
            } else {
                empty = false;
                holder = (ViewHolder) convertView.getTag();
            }

            if (!empty) {
                String riga = stringData.get(position);
                // The image is found by matching the row text against E_Ti and reading E_Im at
                // that index, not through imgData; duplicate texts let the last match set the URL.
                for (int j = 0; j < E_Ti.size(); j++) {
                    if (riga.equals(E_Ti.get(j))) {
                        if (E_Im != null && E_Im.size() > j) {
                            String foto = E_Im.get(j);
                            if (foto.contains(" ")) {
                                foto = foto.replace(" ", "%20");
                            }
                            holder.smartImage.setImageUrl(foto);
                        }
                    }
                }
            }
            // Runs for both row types: headers show the month label and items show their E_Ti
            // text.
            holder.textView.setText(stringData.get(position));
            return convertView;
        }

        /**
         * View type ids must lie between 0 and TYPE_MAX_COUNT - 1, as ListView requires, so adding
         * a type means raising TYPE_MAX_COUNT.
         */
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = 2;
    }
}
