/*
 * Displays film sections as a vertical list in which each row is a horizontal RecyclerView of film
 * covers. Each bind builds a new SectionListDataAdapter and a horizontal LinearLayoutManager for
 * the section at that position, so the inner list always reflects that section's current items.
 */
package it.torvirel.app.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.torvirel.app.R;
import it.torvirel.app.model.Film;
import it.torvirel.app.model.SectionFilmsDataModel;

import java.util.ArrayList;

public class RecyclerFilmsDataAdapter extends RecyclerView.Adapter<RecyclerFilmsDataAdapter.ItemRowHolder> {

    private ArrayList<SectionFilmsDataModel> dataList;
    private Context mContext;

    public RecyclerFilmsDataAdapter(Context context, ArrayList<SectionFilmsDataModel> dataList) {
        this.dataList = dataList;
        this.mContext = context;
    }

    @Override
    public ItemRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A null parent is passed to inflate, so layout parameters from the row's root element are
        // not applied from the parent.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_film_list_items, null);
        ItemRowHolder mh = new ItemRowHolder(v);
        return mh;
    }

    @Override
    public void onBindViewHolder(ItemRowHolder itemRowHolder, int i) {

        // Only the section's films are used; the returned header title is not shown.
        dataList.get(i).getHeaderTitle();

        ArrayList<Film> singleSectionItems = dataList.get(i).getAllItemsInSection();

        SectionListDataAdapter itemListDataAdapter = new SectionListDataAdapter(mContext, singleSectionItems);

        // The inner list is marked fixed-size, so changes to its contents do not trigger a
        // re-measure of the RecyclerView itself.
        itemRowHolder.recycler_view_list.setHasFixedSize(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        itemRowHolder.recycler_view_list.setLayoutManager(layoutManager);

        itemRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);

    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows rather than throwing.
        return (null != dataList ? dataList.size() : 0);
    }

    public class ItemRowHolder extends RecyclerView.ViewHolder {

        protected RecyclerView recycler_view_list;

        public ItemRowHolder(View view) {
            super(view);
            this.recycler_view_list = (RecyclerView) view.findViewById(R.id.recycler_view_list);

        }

    }

}
