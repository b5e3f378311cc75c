/*
 * Shows the activity_scrolling layout as its content and adds no behaviour of its own.
 */
package it.torvirel.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ScrollingActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling);
    }

}
