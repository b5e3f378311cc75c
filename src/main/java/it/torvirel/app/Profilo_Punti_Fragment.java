/*
 * Fills the points screen of a profile: a progress bar and coloured labels showing where the total
 * lies between a lower and an upper limit, a rounded banner that opens the awards list, and one
 * row per point entry or an empty-state block. onCreateView only looks up the views. All values
 * are applied in set_graphic, which runs on each onResume, so the fields it reads must hold their
 * data by then. getBitmapResource and convertDpToPixel give the banner its rounded corners.
 */
package it.torvirel.app;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.torvirel.app.model.Point;

import java.util.ArrayList;

public class Profilo_Punti_Fragment extends Fragment {

	View rootView;
	ImageView banner_premi;
	RelativeLayout banner_awards;
	LinearLayout list_points;
	ProgressBar progress;

	TextView textPre,textPoints ,textPost,textPrePoints, textPosPoints,textPrePoints_2,textPosPoints_2;

	/**
	 * Totals and limits are strings that set_graphic parses with Float.parseFloat; a limitDx that
	 * is null, empty or "-1" means the bar has no upper limit.
	 */
	String points_total;
	String limitSx;
	String limitDx;
	String no_points_title;
	String no_points_desc;
	/**
	 * One row per entry; a null or empty list shows the no_points_title and no_points_desc block
	 * instead.
	 */
	ArrayList<Point> points_list;

	String TAG="Profilo_Punti_Fragment";
	Bitmap premiBitmap;

	/**
	 * Redraws everything on every resume, so values changed while the fragment was hidden show up
	 * when it returns.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Log.d(TAG, "onResume");
		set_graphic();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		rootView = inflater.inflate(R.layout.fragment_profilo_punti, container, false);

		banner_awards=(RelativeLayout) rootView.findViewById(R.id.layout_banner);

		progress=(ProgressBar)rootView.findViewById(R.id.progress);

		banner_premi=(ImageView)rootView.findViewById(R.id.banner_premi);
		list_points=(LinearLayout)rootView.findViewById(R.id.list_points);

		textPoints=(TextView)rootView.findViewById(R.id.textPoints);
		textPre=(TextView)rootView.findViewById(R.id.text_pre);
		textPrePoints=(TextView)rootView.findViewById(R.id.text_pre_points);
		textPrePoints_2=(TextView)rootView.findViewById(R.id.text_pre_points_2);
		textPost=(TextView)rootView.findViewById(R.id.text_pos);
		textPosPoints=(TextView)rootView.findViewById(R.id.text_pos_points);
		textPosPoints_2=(TextView)rootView.findViewById(R.id.text_pos_points_2);

		return rootView;
	}

	/**
	 * Can run repeatedly, because the click listener is replaced and list_points is emptied before
	 * rows are added. The host must be a Menu_Activity, since the banner click casts
	 * getActivity().
	 */
	private void set_graphic() {

		banner_awards.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The awards list and its description are read from the hosting Menu_Activity at
				// click time, not when the screen is drawn.
				Intent in= new Intent(getActivity(),Lista_Premi.class);
				in.putParcelableArrayListExtra("awards_list",((Menu_Activity)getActivity()).awards_list);
				in.putExtra("desc_awards",((Menu_Activity)getActivity()).desc_awards);
				in.putExtra("total_points",points_total);
				startActivity(in);
			}
		});

		progress.setMax(100);

		// Avvalorare con le info
		float multiplier= 1;
		float perc =100;
		if(limitDx!=null && !limitDx.equals("-1") && !limitDx.equals("")){
			multiplier = (Float.parseFloat(points_total)-Float.parseFloat(limitSx))/(Float.parseFloat(limitDx)-Float.parseFloat(limitSx));
			perc= ((float) multiplier) * 100;
		}


		Log.d("perc", ""+perc);
		// The bar clamps to its max of 100, so a total of 250 against 100..200 (perc 150) shows a
		// full bar. The animated overload exists only from API 24.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			progress.setProgress((int) perc, true);
		} else {
			progress.setProgress((int) perc);
		}
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP){
			progress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gradient,getActivity().getTheme()));
		}
		else{
			progress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gradient));
		}

		if(premiBitmap!=null){
			premiBitmap=null;
		}
		Bitmap premiIn;
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP){
			premiIn =((BitmapDrawable) getResources().getDrawable(R.drawable.lista_premi,getActivity().getTheme())).getBitmap();
		}
		else{
			premiIn = ((BitmapDrawable) getResources().getDrawable(R.drawable.lista_premi)).getBitmap();
		}
		premiBitmap=premiIn;
		banner_premi.setImageBitmap(getBitmapResource(premiBitmap));

		// The clamp is only for the colour: ArgbEvaluator takes a fraction up to 1, so totals past
		// the upper limit get the plain end colour.
		if(multiplier>1){
			multiplier=1;
		}

		// The colour blends from blue at the lower limit to green at the upper one; at multiplier
		// 0.5 each channel sits halfway between the two.
		int startColor = 0xff00adef;
		int endColor = 0xff00a955;
		ArgbEvaluator eval = new ArgbEvaluator();
		int intermediate = (Integer) eval.evaluate(multiplier, startColor, endColor);

		textPoints.setTextColor(intermediate);
		// The text "null" counts as missing, just like an empty string, and shows as ND.
		if(points_total!=null && !points_total.equals("") && !points_total.equals("null")){
			textPoints.setText(points_total);
		}
		else{
			textPoints.setText("ND");
		}
		textPrePoints.setTextColor(Color.parseColor("#00ADEF"));
		textPrePoints_2.setTextColor(Color.parseColor("#00ADEF"));
		textPrePoints.setText(limitSx);

		textPosPoints.setTextColor(Color.parseColor("#00A955"));
		textPosPoints_2.setTextColor(Color.parseColor("#00A955"));

		// The leading label hides only for a lower limit of exactly "0".
		if(limitSx!=null && limitSx.equals("0")){
			textPre.setVisibility(View.INVISIBLE);
		}
		else{
			textPre.setVisibility(View.VISIBLE);
		}

		// A null limitDx leaves the upper labels as they were on the previous call.
		if(limitDx!=null){
			if(limitDx.equals("-1")){
				textPost.setVisibility(View.INVISIBLE);
				textPosPoints.setVisibility(View.INVISIBLE);
				textPosPoints_2.setVisibility(View.GONE);
			}
			else{
				textPosPoints.setText(limitDx);
				textPost.setVisibility(View.VISIBLE);
				textPosPoints.setVisibility(View.VISIBLE);
				textPosPoints_2.setVisibility(View.VISIBLE);
			}
		}

		// Without removeAllViews, every resume would append another copy of the rows.
		if(points_list!=null && points_list.size()>0){
			list_points.removeAllViews();
			list_points.setVisibility(View.VISIBLE);

			for(int i=0;i<points_list.size();i++){
				View point_item =getActivity().getLayoutInflater().inflate(R.layout.points_list_item, null, false);

				TextView date;
				TextView desc;
				TextView points;
				TextView points2;
				date=(TextView)point_item.findViewById(R.id.date);
				desc=(TextView)point_item.findViewById(R.id.desc);
				points=(TextView)point_item.findViewById(R.id.text_points);
				points2=(TextView)point_item.findViewById(R.id.text_points_2);

				// Each field falls back to an Italian placeholder when the entry or its value is
				// null, empty or the text "null".
				if(points_list.size()>0 && points_list.size()>i && points_list.get(i)!=null && points_list.get(i).getData()!=null && !points_list.get(i).getData().equals("") && !points_list.get(i).getData().equals("null")){
					date.setText(points_list.get(i).getData());
				}
				else{
					date.setText("Data non disponibile");
				}
				if(points_list.size()>0 && points_list.size()>i && points_list.get(i)!=null && points_list.get(i).getDesc()!=null && !points_list.get(i).getDesc().equals("") && !points_list.get(i).getDesc().equals("null")){
					desc.setText(points_list.get(i).getDesc());
				}
				else{
					desc.setText("Descrizione non disponibile");
				}
				if(points_list.size()>0 && points_list.size()>i && points_list.get(i)!=null && points_list.get(i).getQta()!=null && !points_list.get(i).getQta().equals("") && !points_list.get(i).getQta().equals("null")){
					points.setText(points_list.get(i).getQta());
					// The singular label is used only for exactly "1"; "0", "2" and "1.0" all get
					// the plural.
					if(points_list.get(i).getQta().equals("1")){
						points2.setText("punto");
					}
					else{
						points2.setText("punti");
					}
				}
				else{
					points.setText("N.D.");
					points2.setText("");
				}

				list_points.addView(point_item);
			}
		}
		else{
			// The divider shows only when both title and description are present, because either
			// one being empty hides it.
			list_points.removeAllViews();
			View no_points_item =getActivity().getLayoutInflater().inflate(R.layout.no_points_list_item, null, false);

			TextView title=(TextView)no_points_item.findViewById(R.id.title);
			TextView desc=(TextView)no_points_item.findViewById(R.id.desc);
			RelativeLayout divider=(RelativeLayout)no_points_item.findViewById(R.id.divider);
			divider.setVisibility(View.VISIBLE);

			if(no_points_title!=null && !no_points_title.equals("")){
				title.setVisibility(View.VISIBLE);
				title.setText(no_points_title);

			}
			else{
				title.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
			}
			if(no_points_desc!=null && !no_points_desc.equals("")){
				desc.setVisibility(View.VISIBLE);

				// The description is HTML, and URLImageParser is passed as the image getter so
				// <img> tags in it can be loaded into desc.
				URLImageParser p = new URLImageParser(desc, getContext());

				Spanned htmlSpan;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
					htmlSpan = Html.fromHtml(no_points_desc,Html.FROM_HTML_MODE_LEGACY,p, null);
				} else{
					htmlSpan = Html.fromHtml(no_points_desc,p, null);
				}
				desc.setText(htmlSpan);

			}
			else{
				desc.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
			}

			list_points.addView(no_points_item);

		}
		list_points.requestLayout();
	}

	/**
	 * Scales by densityDpi/160, the baseline density: 30 dp at 320 dpi gives 60 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * Masks input to a rectangle with 30 dp corners. An opaque rounded shape is drawn first, then
	 * SRC_IN keeps the input's pixels only where that shape has alpha, so the corners stay
	 * transparent. Returns null if anything throws or memory runs out, which leaves banner_premi
	 * with no image.
	 */
	public Bitmap getBitmapResource(Bitmap input){
		try{
			Bitmap bitmap = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			final Rect rect = new Rect(0, 0, input.getWidth(), input.getHeight());
			final RectF rectF = new RectF(rect);

			final Paint paint = new Paint();
			paint.setAntiAlias(true);

			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xff424242);

			canvas.drawRoundRect(rectF, convertDpToPixel(30,getContext()), convertDpToPixel(30,getContext()), paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(input, rect, rect, paint);
			return bitmap;
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.d("ERROR", "Exception 1");
		}
		catch (OutOfMemoryError o) {
			o.printStackTrace();
			Log.d("ERROR", "OutOfMemoryError 1");
		}
		return null;
	}
}
