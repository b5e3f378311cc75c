/*
 * Builds one row per routing step from three parallel lists of instruction text, time and
 * distance, and takes the row count from the text list given to the superclass.
 */
package it.torvirel.app;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class Custom_List_Steps extends ArrayAdapter<String> {
    private final ArrayList<String> text;
    private final ArrayList<String> time;
    private final ArrayList<String> dist;
    private final AppCompatActivity context;
    TextView indicazioni, minuti, distanza;

    /**
     * Only the three lists are kept; time and dist must have an entry at every position that text
     * covers, because getView reads them without checks.
     */
    public Custom_List_Steps(AppCompatActivity context, ArrayList<String> time, ArrayList<String> dist, ArrayList<String> text, String motivo, String user, String data, String stars){
        super(context, R.layout.steps_list_item, text);
        this.context = context;
        this.time = time;
        this.dist = dist;
        this.text = text;
    }

    @Override
    public View getView(int v, View view, ViewGroup parent){
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on each call, and its three text views are filled from position v.
        View rowView = inflater.inflate(R.layout.steps_list_item, null, true);
        indicazioni = (TextView) rowView.findViewById(R.id.indi);
        minuti = (TextView) rowView.findViewById(R.id.time);
        distanza = (TextView) rowView.findViewById(R.id.dist);

        indicazioni.setText(text.get(v));
        minuti.setText(time.get(v));
        distanza.setText(dist.get(v));

        return rowView;
    }
}
