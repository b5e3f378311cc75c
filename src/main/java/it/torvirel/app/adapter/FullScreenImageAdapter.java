/*
 * Pager adapter that makes one full-screen zoomable page per image path, loaded with Glide.
 * instantiateItem inflates a page, adds it to the container and returns the page view as its key;
 * isViewFromObject therefore compares identity, and destroyItem removes that same view.
 */
package it.torvirel.app.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import it.torvirel.app.R;
import it.torvirel.app.helper.TouchImageView;

import java.util.ArrayList;

public class FullScreenImageAdapter extends PagerAdapter{

	private AppCompatActivity _activity;
	private ArrayList<String> _imagePaths;
	private LayoutInflater inflater;
 
	// constructor
	public FullScreenImageAdapter(AppCompatActivity activity, ArrayList<String> imagePaths) {
		this._activity = activity;
		this._imagePaths = imagePaths;
	}

	@Override
	public int getCount() {
		// Page count follows the stored list directly, so the list must not change while the pager
		// shows it.
		return this._imagePaths.size();
	}
 
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
 
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TouchImageView imgDisplay;
		inflater = (LayoutInflater) _activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container,
                false);

        imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);

		// Centre-crops into the zoomable view and caches the transformed result on disk.
		Glide.with(_activity).load(_imagePaths.get(position)).centerCrop().diskCacheStrategy(DiskCacheStrategy.RESULT).into(imgDisplay);
 
		container.addView(viewLayout);
 
		return viewLayout;
	}
 
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The key is the inflated page, so the layout's root must be a RelativeLayout or this cast
		// fails.
		container.removeView((RelativeLayout) object);
 
	}
}
