/*
 * Feeds an expandable list of reviews in which each group is a header with a username, a date and
 * a star rating, and each child is a text line with its own star rating. Group data sits in three
 * parallel lists indexed by group position, while child texts and child stars sit in two maps
 * keyed by the header string, so getChild, getChild_stars and getChildrenCount each fetch the
 * header first and then index its list. getGroupView and getChildView reuse convertView when one
 * is given, and turn a numeric star string into five images by rounding to the nearest half star.
 */
package it.torvirel.app;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter_Giudizi extends BaseExpandableListAdapter {
    private Context _context;
    /**
     * These are parallel lists: position i of the date and stars lists belongs to the header at
     * position i, so the date and stars lists must be at least as long as the header list.
     */
    private List<String> _listDataHeader, _listDataHeader_date, _listDataHeader_stars;
    /**
     * Both maps are keyed by header text, so two groups with the same header share one child list
     * and one star list.
     */
    private HashMap<String, List<String>> _listDataChild, _listDataChild_stars;

    public ExpandableListAdapter_Giudizi(Context context, List<String> listDataHeader, List<String> listDataHeader_date,
                                         List<String> listDataHeader_stars, HashMap<String, List<String>> listChildData,
                                         HashMap<String, List<String>> listChildData_stars) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataHeader_date = listDataHeader_date;
        this._listDataHeader_stars = listDataHeader_stars;
        this._listDataChild = listChildData;
        this._listDataChild_stars = listChildData_stars;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // A header with no map entry causes a NullPointerException, and a list shorter than
        // childPosititon causes an IndexOutOfBoundsException.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
    }

    public Object getChild_stars(int groupPosition, int childPosititon) {
        // This uses the same header key as getChild, so a header's star list must be at least as
        // long as its text list, which sets the child count.
        return this._listDataChild_stars.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);
        final String childStars = (String) getChild_stars(groupPosition, childPosition);

        // A recycled convertView is reused as it is; only a null one causes giudizi_list_item to
        // be inflated.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.giudizi_list_item, null);
        }

        TextView txtListChild = (TextView) convertView.findViewById(R.id.item);

        // Stars are set only when the string is non-empty and not the text null; otherwise the
        // five images keep whatever they already show. A non-numeric string makes parseDouble
        // throw NumberFormatException.
        if(childStars != null && !childStars.equals("") && !childStars.equals("null")) {
            ImageView img1 = (ImageView) convertView.findViewById(R.id.star_1);
            ImageView img2 = (ImageView) convertView.findViewById(R.id.star_2);
            ImageView img3 = (ImageView) convertView.findViewById(R.id.star_3);
            ImageView img4 = (ImageView) convertView.findViewById(R.id.star_4);
            ImageView img5 = (ImageView) convertView.findViewById(R.id.star_5);

            // Each branch covers a half-open band 0.5 wide, centred on a multiple of 0.5, which
            // rounds to the nearest half star: 2.6 falls in [2.25, 2.75) and shows two full stars
            // and a half.
            Double stelle = Double.parseDouble(childStars);
            // Below 0.25, negative values included, the images are not changed and only a debug
            // line is logged.
            if (stelle < 0.25) {
                Log.d("SCHEDA CONV", "STELLE VUOTE 2");
            } else if (stelle >= 0.25 && stelle < 0.75) {
                // mezza stella
                img1.setImageResource(R.drawable.star_half);
                // From 0.25 up to 0.75, for example 0.5, the first image is a half star and the
                // other four are empty.
                img2.setImageResource(R.drawable.star_empty);
                img3.setImageResource(R.drawable.star_empty);
                img4.setImageResource(R.drawable.star_empty);
                img5.setImageResource(R.drawable.star_empty);
            } else if (stelle >= 0.75 && stelle < 1.25) {
                // 1 stella
                img1.setImageResource(R.drawable.star);
                img2.setImageResource(R.drawable.star_empty);
                img3.setImageResource(R.drawable.star_empty);
                img4.setImageResource(R.drawable.star_empty);
                img5.setImageResource(R.drawable.star_empty);
            } else if (stelle >= 1.25 && stelle < 1.75) {
                // 1 stella e mezza
                img1.setImageResource(R.drawable.star);
                // A value of 1.5 lands in this band: one full star followed by a half star.
                img2.setImageResource(R.drawable.star_half);
                img3.setImageResource(R.drawable.star_empty);
                img4.setImageResource(R.drawable.star_empty);
                img5.setImageResource(R.drawable.star_empty);
            } else if (stelle >= 1.75 && stelle < 2.25) {
                // 2 stelle
                img1.setImageResource(R.drawable.star);
                // Exactly 2.0, and anything up to but not including 2.25, shows two full stars.
                img2.setImageResource(R.drawable.star);
                img3.setImageResource(R.drawable.star_empty);
                img4.setImageResource(R.drawable.star_empty);
                img5.setImageResource(R.drawable.star_empty);
            } else if (stelle >= 2.25 && stelle < 2.75) {
                // 2 stelle e mezza
                img1.setImageResource(R.drawable.star);
                img2.setImageResource(R.drawable.star);
                img3.setImageResource(R.drawable.star_half);
                img4.setImageResource(R.drawable.star_empty);
                img5.setImageResource(R.drawable.star_empty);
            } else if (stelle >= 2.75 && stelle < 3.25) {
                // 3 stelle
                img1.setImageResource(R.drawable.star);
                img2.setImageResource(R.drawable.star);
                img3.setImageResource(R.drawable.star);
                img4.setImageResource(R.drawable.star_empty);
                img5.setImageResource(R.drawable.star_empty);
            } else if (stelle >= 3.25 && stelle < 3.75) {
                // 3 stelle e mezza
                img1.setImageResource(R.drawable.star);
                img2.setImageResource(R.drawable.star);
                img3.setImageResource(R.drawable.star);
                img4.setImageResource(R.drawable.star_half);
                img5.setImageResource(R.drawable.star_empty);
            } else if (stelle >= 3.75 && stelle < 4.25) {
                // 4 stelle
                img1.setImageResource(R.drawable.star);
                img2.setImageResource(R.drawable.star);
                img3.setImageResource(R.drawable.star);
                img4.setImageResource(R.drawable.star);
                // A value of 3.8 rounds up to four full stars, with the fifth left empty.
                img5.setImageResource(R.drawable.star_empty);
            } else if (stelle >= 4.25 && stelle < 4.75) {
                // 4 stelle e mezza
                img1.setImageResource(R.drawable.star);
                img2.setImageResource(R.drawable.star);
                img3.setImageResource(R.drawable.star);
                img4.setImageResource(R.drawable.star);
                img5.setImageResource(R.drawable.star_half);
            } else if (stelle >= 4.75) {
                // 5 stelle
                img1.setImageResource(R.drawable.star);
                // The last band has no upper bound, so 4.75 and any larger value, such as 7, fill
                // all five stars.
                img2.setImageResource(R.drawable.star);
                img3.setImageResource(R.drawable.star);
                img4.setImageResource(R.drawable.star);
                img5.setImageResource(R.drawable.star);
            }
        }

        // The text is set whether or not stars were drawn.
        txtListChild.setText(childText);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count comes from the text map only; the stars map is not consulted here.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the header string, which also serves as the key into both child maps.
        return this._listDataHeader.get(groupPosition);
    }

    public Object getGroup_date(int groupPosition) {
        // Reads the date list by group position, so it must be at least as long as the header
        // list, whose size sets the group count.
        return this._listDataHeader_date.get(groupPosition);
    }

    public Object getGroup_stars(int groupPosition) {
        // The same rule applies to the stars list; its entry is parsed as a number in
        // getGroupView.
        return this._listDataHeader_stars.get(groupPosition);
    }


    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are positions, so they change when headers are reordered.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        String headerDate = (String) getGroup_date(groupPosition);
        String headerStars = (String) getGroup_stars(groupPosition);

        // As on the child path, a given convertView is reused and only a null one is inflated from
        // giudizi_list_header.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.giudizi_list_header, null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.username);
        // The username is set to bold on each call, so a recycled header view stays bold.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        TextView lblListHeader_date = (TextView) convertView.findViewById(R.id.data);
        lblListHeader_date.setText(headerDate);

        // Only null and empty strings are skipped; any other value, the text null included, goes
        // to parseDouble, which throws NumberFormatException for non-numeric text.
        if(headerStars != null && !headerStars.equals("")) {
            ImageView img1 = (ImageView) convertView.findViewById(R.id.star1);
            ImageView img2 = (ImageView) convertView.findViewById(R.id.star2);
            ImageView img3 = (ImageView) convertView.findViewById(R.id.star3);
            ImageView img4 = (ImageView) convertView.findViewById(R.id.star4);
            ImageView img5 = (ImageView) convertView.findViewById(R.id.star5);

            // This uses the same half-star bands as getChildView, with star1 to star5 in place of
            // star_1 to star_5: 4.3 falls in [4.25, 4.75) and shows four full stars and a half.
            Double stelle = Double.parseDouble(headerStars);
            // Below 0.25 the images are left as they are, without the log line that the child path
            // writes.
            if (stelle < 0.25) {
                // stelle vuote: nessuna modifica
            } else if (stelle >= 0.25 && stelle < 0.75) {
                // mezza stella
                img1.setImageResource(R.drawable.star_half);
                img2.setImageResource(R.drawable.star_empty);
                img3.setImageResource(R.drawable.star_empty);
                img4.setImageResource(R.drawable.star_empty);
                img5.setImageResource(R.drawable.star_empty);
            } else if (stelle >= 0.75 && stelle < 1.25) {
                // 1 stella
                img1.setImageResource(R.drawable.star);
                img2.setImageResource(R.drawable.star_empty);
                img3.setImageResource(R.drawable.star_empty);
                img4.setImageResource(R.drawable.star_empty);
                img5.setImageResource(R.drawable.star_empty);
            } else if (stelle >= 1.25 && stelle < 1.75) {
                // 1 stella e mezza
                img1.setImageResource(R.drawable.star);
                img2.setImageResource(R.drawable.star_half);
                img3.setImageResource(R.drawable.star_empty);
                img4.setImageResource(R.drawable.star_empty);
                img5.setImageResource(R.drawable.star_empty);
            } else if (stelle >= 1.75 && stelle < 2.25) {
                // 2 stelle
                img1.setImageResource(R.drawable.star);
                img2.setImageResource(R.drawable.star);
                img3.setImageResource(R.drawable.star_empty);
                img4.setImageResource(R.drawable.star_empty);
                img5.setImageResource(R.drawable.star_empty);
            } else if (stelle >= 2.25 && stelle < 2.75) {
                // 2 stelle e mezza
                img1.setImageResource(R.drawable.star);
                img2.setImageResource(R.drawable.star);
                img3.setImageResource(R.drawable.star_half);
                img4.setImageResource(R.drawable.star_empty);
                img5.setImageResource(R.drawable.star_empty);
            } else if (stelle >= 2.75 && stelle < 3.25) {
                // 3 stelle
                img1.setImageResource(R.drawable.star);
                img2.setImageResource(R.drawable.star);
                img3.setImageResource(R.drawable.star);
                img4.setImageResource(R.drawable.star_empty);
                img5.setImageResource(R.drawable.star_empty);
            } else if (stelle >= 3.25 && stelle < 3.75) {
                // 3 stelle e mezza
                img1.setImageResource(R.drawable.star);
                img2.setImageResource(R.drawable.star);
                img3.setImageResource(R.drawable.star);
                img4.setImageResource(R.drawable.star_half);
                img5.setImageResource(R.drawable.star_empty);
            } else if (stelle >= 3.75 && stelle < 4.25) {
                // 4 stelle
                img1.setImageResource(R.drawable.star);
                img2.setImageResource(R.drawable.star);
                img3.setImageResource(R.drawable.star);
                img4.setImageResource(R.drawable.star);
                img5.setImageResource(R.drawable.star_empty);
            } else if (stelle >= 4.25 && stelle < 4.75) {
                // 4 stelle e mezza
                img1.setImageResource(R.drawable.star);
                img2.setImageResource(R.drawable.star);
                img3.setImageResource(R.drawable.star);
                img4.setImageResource(R.drawable.star);
                img5.setImageResource(R.drawable.star_half);
            } else if (stelle >= 4.75) {
                // 5 stelle
                img1.setImageResource(R.drawable.star);
                img2.setImageResource(R.drawable.star);
                img3.setImageResource(R.drawable.star);
                img4.setImageResource(R.drawable.star);
                img5.setImageResource(R.drawable.star);
            }
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions rather than being tied to content, so the list view cannot rely on
        // them across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, so child click listeners receive taps.
        return true;
    }
}
