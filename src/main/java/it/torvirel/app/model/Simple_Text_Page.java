/*
 * An activity that shows a vertical list of HTML text blocks from the Intent extra "arrays", under
 * the fixed title "Regolamento". onCreate reads the extras "arrays" and "name" into fields, then
 * calls setGraphic. setGraphic sets the header text from the name, picks a font size from the
 * screen-size class, and adds one TextView per non-empty entry to lay_reg. The Up button finishes
 * the activity.
 */
package it.torvirel.app.model;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.torvirel.app.R;
import it.torvirel.app.URLImageParser;

import java.util.ArrayList;

public class Simple_Text_Page extends AppCompatActivity{

    /**
     * Null unless the "name" extra is present. setGraphic uses it only when it is non-empty and
     * not the literal text "null".
     */
    String name;
    LinearLayout lay_reg;
    LinearLayout l_descr;
    TextView text_conv;
    String TAG = "Simple_Text_Page";
    /**
     * Starts as an empty list so the fallback message can be added when the extra is missing. A
     * present extra replaces the list entirely.
     */
    ArrayList<String> arrays = new ArrayList<>();
    private ActionBar actionBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i(TAG,"onCreate");

        setContentView(R.layout.simple_text_page);

        actionBar = getSupportActionBar();
        setTitle("Regolamento");
        // getSupportActionBar can return null when the theme has no action bar, so Up navigation
        // is set up only when one exists.
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        }

        ScrollView scroller = (ScrollView) findViewById(R.id.scroll);
        lay_reg = (LinearLayout)findViewById(R.id.lay_reg);
        text_conv = (TextView) findViewById(R.id.text_conv);

        Intent getin = getIntent();
        // When the extra is absent, the page shows a single fallback entry instead of an empty
        // list.
        if (getin != null && getin.getStringArrayListExtra("arrays") != null) {
            arrays = getin.getStringArrayListExtra("arrays");
        } else {
            arrays.add("Errore nel download dei contenuti.");
        }
        if (getin != null && getin.getStringExtra("name") != null) {
            name = getin.getStringExtra("name");
        }

        // Must run after the views are found and both extras are read, because setGraphic uses
        // text_conv, lay_reg, name and arrays.
        setGraphic();


    }

    /**
     * Builds the content. For each usable entry it creates a horizontal LinearLayout holding one
     * HTML-rendered TextView and appends it to lay_reg. Calling it twice would add the entries
     * twice.
     */
    void setGraphic(){

        // Logica pagina
        if(name != null && !name.equals("")  && !name.equals("null"))
        text_conv.setText("Come ottenere lo sconto presso "+name);

        // Shared params for every row: full width, wrapped height and a margin of 10 on each side.
        final LinearLayout.LayoutParams params_lay_layout_2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params_lay_layout_2.setMargins(10,10,10,10);
        final LinearLayout.LayoutParams params_descr = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params_descr.setMargins(0, 0, 0, 0);

        int state = 0;


        // Masking screenLayout leaves only the size class. Each class maps to a state from 1
        // (small) to 4 (xlarge), and undefined maps to 0.
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                Log.d("", "Large screen");
                state = 3;//20
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                Log.d("", "Normal screen");
                state = 2;
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                Log.d("", "Small screen");
                state = 1;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                Log.d("", "XLarge screen");
                state = 4;//22
                break;
            default:
                Log.d("", "Screen size is neither large, normal or small");
                state = 0;
        }

        // For example, a large screen gives state 3, so the font is 20. Small, normal and
        // undefined all give 14.
        int font = 14;

        switch (state) {
            case 0:
                font = 14;
                break;
            case 1:
                font = 14;
                break;
            case 2:
                font = 14;
                break;
            case 3:
                font = 20;
                break;
            case 4:
                font = 22;
                break;

        }


        // Entries that are null, empty or the literal text "null" are skipped, so they add no row.
        if (arrays != null && arrays.size() > 0) {
            for (int i = 0; i < arrays.size(); i++) {
                if (arrays.get(i) != null && !arrays.get(i).equals("") && !arrays.get(i).equals("null")) {

                    // l_descr is replaced on each pass. After the loop it refers only to the last
                    // row added.
                    l_descr = new LinearLayout(Simple_Text_Page.this);
                    l_descr.setOrientation(LinearLayout.HORIZONTAL);
                    l_descr.setLayoutParams(params_descr);

                    final TextView text_desc = new TextView(Simple_Text_Page.this);
                    text_desc.setTextColor(Color.BLACK);

                    // The parser is passed as the ImageGetter, so img tags in the HTML are
                    // resolved through it and rendered into text_desc.
                    URLImageParser imgparser = new URLImageParser(text_desc, Simple_Text_Page.this);
                    Spanned html_spanned;
                    // From API N on, the variant with explicit flags is used. Older devices fall
                    // back to the three-argument form without flags.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        if(i+1 == arrays.size()){
                            //per forzare gli spazi
                            html_spanned = Html.fromHtml(arrays.get(i)+"</br>", Html.FROM_HTML_MODE_LEGACY, imgparser, null);
                        }else{
                            html_spanned = Html.fromHtml(arrays.get(i), Html.FROM_HTML_MODE_LEGACY, imgparser, null);
                        }
                    }else {
                        // Same rule as the branch above: only the final entry gets the extra break
                        // appended.
                        if(i+1 == arrays.size()){
                            html_spanned = Html.fromHtml(arrays.get(i)+"</br>", imgparser, null);
                        }else{
                            html_spanned = Html.fromHtml(arrays.get(i), imgparser, null);
                        }
                    }
                    text_desc.setText(html_spanned);
                    // setTextSize with a float takes scaled pixels (sp), so 14 means 14 sp.
                    text_desc.setTextSize(font);
                    LinearLayout.LayoutParams text_descrparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // A bottom margin of 30 pixels separates one text block from the next.
                    text_descrparams.setMargins(0, 0, 0, 30);
                    text_desc.setLayoutParams(text_descrparams);
                    text_desc.refreshDrawableState();

                    l_descr.addView(text_desc);
                    l_descr.requestLayout();

                    // Passing params_lay_layout_2 here replaces the params_descr set on the row
                    // earlier, so each row ends up full width with 10-pixel margins.
                    lay_reg.addView(l_descr, params_lay_layout_2);
                }


            }


        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow closes this activity instead of navigating to a declared parent.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }

}
