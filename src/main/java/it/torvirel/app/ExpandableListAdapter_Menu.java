/*
 * Feeds an expandable menu in which each group is a section header and each child shows a dish
 * name, its ingredients and its price. Headers come from one list indexed by position, while
 * names, ingredients and prices sit in three maps keyed by the header string, so every child
 * lookup first fetches the header and then indexes its list. Views are recycled when convertView
 * is given and inflated otherwise.
 */
package it.torvirel.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter_Menu extends BaseExpandableListAdapter {

    private Context _context;
    private List<String> _listDataHeader;
    /**
     * These are three maps keyed by header text; for each header, the ingredient and price lists
     * must be at least as long as the name list, which sets the child count.
     */
    private HashMap<String, List<String>> _listDataChild, _listDataChild_ing, _listDataChild_pri;

    public ExpandableListAdapter_Menu(Context context, List<String> listDataHeader,
                                      HashMap<String, List<String>> listChildData,
                                      HashMap<String, List<String>> listChildData_ing,
                                     HashMap<String, List<String>> listChildData_pri)
    {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this._listDataChild_ing = listChildData_ing;
        this._listDataChild_pri = listChildData_pri;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // A header with no map entry causes a NullPointerException, and a list that is too short
        // causes an IndexOutOfBoundsException.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
    }

    public Object getChild_ing(int groupPosition, int childPosititon) {
        return this._listDataChild_ing.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
    }

    public Object getChild_pri(int groupPosition, int childPosititon) {
        // Prices are returned as stored, with no formatting.
        return this._listDataChild_pri.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);
        final String childIng = (String) getChild_ing(groupPosition, childPosition);
        final String childPri = (String) getChild_pri(groupPosition, childPosition);

        // A recycled convertView keeps its layout and only has its three texts replaced.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.menu_list_item, null);
        }

        TextView name_item = (TextView) convertView.findViewById(R.id.name_item);
        TextView ingredients = (TextView) convertView.findViewById(R.id.ingredients);
        TextView price = (TextView) convertView.findViewById(R.id.price);

        // All three fields are set on every call, so nothing from a recycled row carries over.
        name_item.setText(childText);
        ingredients.setText(childIng);
        price.setText(childPri);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only the names map decides how many children a group has.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // Every header counts as a group, and expanding it requires an entry for that header in
        // all three maps.
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.menu_list_header, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        // Bold is applied on every bind, so recycled header views look the same.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Group and child ids are positions, so they are not stable across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
