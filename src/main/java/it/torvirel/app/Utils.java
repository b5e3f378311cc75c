/*
 * Sizes a ListView to the total height of its rows, so it displays every row without scrolling of
 * its own.
 */
package it.torvirel.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class Utils {
    /*Usage example:
	ListView lv= (ListView)findViewById(R.id.my_listview);
    Utils.setListViewHeightBasedOnChildren(lv);
    */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, null, listView);
            // Each row is built fresh and measured with an unspecified size. For example, three 50
            // px rows with a 2 px divider give 150 + 2*2 = 154 px. A null adapter leaves the list
            // untouched.
            view.measure(0, 0);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
