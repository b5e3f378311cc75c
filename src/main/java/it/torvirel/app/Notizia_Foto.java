/*
 * Shows one image full screen, taken from the "url" extra of the launching intent. The URL is
 * wrapped in a one-element list and passed to Utils. FullScreenImageAdapter then builds its pages
 * from getPhotos() and is bound to the ViewPager at page 0. If the extra is missing, empty, or the
 * literal text "null", the activity finishes at once; the close button also finishes it.
 */
package it.torvirel.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import it.torvirel.app.adapter.FullScreenImageAdapter;
import it.torvirel.app.helper.Utils;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class Notizia_Foto extends AppCompatActivity {

	private Utils utils;
	private FullScreenImageAdapter adapter;
	private ViewPager viewPager;
	private ActionBar actionBar;
	String foto = "";

	@SuppressWarnings("unused")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notizia_foto);

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
		}
		// setHomeAsUpIndicator is only called on API 18 and above; older devices keep the default
		// up arrow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (actionBar != null) {
				actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
			}
		}

		setTitle("Dettagli Notizia");

		Intent i = getIntent();
		// foto keeps its initial "" when the extra is absent, so the check below finishes the
		// activity in that case.
		if (i.getStringExtra("url") != null)
			foto = i.getStringExtra("url");

		Button btnClose = (Button) findViewById(R.id.btnClose);

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		viewPager = (ViewPager) findViewById(R.id.pager);

		if (foto != null) {
			if (!foto.equals(""))
				if (!foto.equals("null")) {
					// A single-item list keeps the pager to exactly one page.
					ArrayList<String> images = new ArrayList<String>();
					images.add(foto);
					utils = new Utils(getApplicationContext(), images);
					adapter = new FullScreenImageAdapter(Notizia_Foto.this,
							utils.getPhotos());
					viewPager.setAdapter(adapter);
					viewPager.setCurrentItem(0);
				} else
					finish();
			else
				finish();
		} else
			finish();
	}
}
