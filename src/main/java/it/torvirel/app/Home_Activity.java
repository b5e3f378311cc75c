/*
 * Displays the home screen by inflating the activity_home_ layout in onCreate and adds no other
 * behavior of its own.
 */
package it.torvirel.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

@SuppressWarnings("deprecation")
public class Home_Activity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_);
    }
    
    


}
