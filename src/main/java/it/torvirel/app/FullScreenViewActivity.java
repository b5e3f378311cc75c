/*
 * Shows photos full screen in a swipeable pager. onCreate reads the static Menu_Activity.conv_sel
 * map and splits its "foto" value into a list. It hands that list to Utils and gives
 * Utils.getPhotos() to a FullScreenImageAdapter, opening at the "position" extra (default 0). The
 * close button finishes the activity.
 */
package it.torvirel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import it.torvirel.app.adapter.FullScreenImageAdapter;
import it.torvirel.app.helper.Utils;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class FullScreenViewActivity extends AppCompatActivity{

    FullScreenImageAdapter adapter;
    ViewPager viewPager;
    Utils utils;
    ArrayList<String> foto = new ArrayList<String>();
    HashMap<String, String> conv_sel=new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_view);


        // This screen reads whatever map Menu_Activity holds at this moment, so that map must be
        // set before this activity starts.
        conv_sel=Menu_Activity.conv_sel;

        if( conv_sel!=null && conv_sel.get("foto")!=null){
            String s = conv_sel.get("foto");
            Log.d("TEST", s + "");

            // Paths are joined by five underscores, so "a_____b" becomes ["a", "b"].
            String[] temp = s.split("_____");
            for (int i = 0; i < temp.length; i++) {
                foto.add(temp[i]);
                Log.d("TEST FOTO fullscreenv", foto.get(i) + "");
            }

        }
        
        
        final Button close = (Button) findViewById(R.id.btnClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.pager);

        utils = new Utils(getApplicationContext(),foto);

        // get intent data
        Intent i = getIntent();

        // Selected image id
        int position = i.getIntExtra("position", 0);

        // With no photos the activity closes at once instead of showing an empty pager.
        if(utils.getPhotos().size()==0) finish();
        else {
            adapter = new FullScreenImageAdapter(this,
                    utils.getPhotos());

            viewPager.setAdapter(adapter);

            // displaying selected image first
            viewPager.setCurrentItem(position);
        }
    }

}
