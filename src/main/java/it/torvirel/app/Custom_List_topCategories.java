/*
 * Shows one row per category, with a name from newconvs and an image from newimages loaded by
 * Glide; the row count comes from newconvs. A failure while loading the image or setting the name
 * is caught and logged, so a bad entry gives a row with that part blank instead of an exception.
 */
package it.torvirel.app;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

public class Custom_List_topCategories extends ArrayAdapter<String> {
    private final ArrayList<String> newconvs;
    private final ArrayList<String> newimages;
    private final AppCompatActivity context;
    SmartImageView immagine;
    TextView nome;

    public Custom_List_topCategories(AppCompatActivity context, ArrayList<String> newconvs, ArrayList<String> newimages){
        super(context, R.layout.risultati_list_item, newconvs);
        this.context = context;
        this.newconvs = newconvs;
        this.newimages = newimages;
    }

    @Override
    public View getView(int v, View view, ViewGroup parent){
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.top_categories_list_item, null, true);
        immagine = (SmartImageView) rowView.findViewById(R.id.image);
        nome = (TextView) rowView.findViewById(R.id.name);

          // When newimages is non-empty it must have an entry at v, because get(v) runs outside
          // the try; an entry that is empty or the text null in any case skips the load.
          if(newimages != null && newimages.size() > 0 && newimages.get(v) != null && !newimages.get(v).equals("") && !newimages.get(v).toLowerCase().equals("null")) {
              try {
                  Glide.with(context)
                          .load(newimages.get(v))
                          .centerCrop()
                          .diskCacheStrategy(DiskCacheStrategy.RESULT)
                          .into(immagine);
              } catch (Throwable t) {
                  Log.d("TEST LIST TOPCAT 1", "ERRORE");
                  Log.d("ERRORE:", "" + t);
              }
          }

        // Any Throwable raised while setting the name is logged, and the row is still returned.
        try {
            nome.setText(newconvs.get(v));
        } catch (Throwable t) {
            Log.d("TEST LIST TOPCAT 2", "ERRORE");
            Log.d("ERRORE:", "" + t);
        }

        return rowView;
    }
}
