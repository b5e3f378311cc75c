/*
 * Fills a detail screen with the data of the Object_Convenzionato held by its host
 * Scheda_Convenzionato activity. onCreateView binds the views from fragment_sconti_standard, takes
 * the host's conv and then calls set_graphic, which builds the rest in code: one text row per
 * standard discount, a grid of "ball" icons sized to the screen width, a rules link and a
 * description block. Sections with no data are hidden and collapsed to zero height. Each icon is
 * fetched from the network by its own DownloadImageTask and shows its message in a dialog when
 * tapped.
 */
package it.torvirel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.torvirel.app.model.Ball;
import it.torvirel.app.model.Simple_Text_Page;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class Sconti_Standard extends Fragment{
	
	TextView text_desc;
	TextView text_sconti;
	TextView text_rules;
	LinearLayout descrizione_layout;
	LinearLayout sconti_layout;
	LinearLayout l_desc;
	LinearLayout l_sconti;
	LinearLayout extra_layout;
	/**
	 * Replaced in onCreateView by the host activity's instance, so this fresh object only matters
	 * if that assignment is never reached.
	 */
	Object_Convenzionato conv=new Object_Convenzionato();
	RelativeLayout contenitor_sconti, contenitor_descrizione;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = null;

		// Any failure here is only logged, including a host that is not a Scheda_Convenzionato or
		// an exception inside set_graphic. The fragment then shows whatever was built before the
		// failure, or nothing if inflation itself failed.
		try {

			view = inflater.inflate(R.layout.fragment_sconti_standard, null);
			
			text_sconti = (TextView) view.findViewById(R.id.text_sconti);
			text_rules = (TextView) view.findViewById(R.id.text_rules);
			
			sconti_layout = (LinearLayout) view.findViewById(R.id.sconti_layout);
			contenitor_sconti = (RelativeLayout) view.findViewById(R.id.contenitor_sconti);
			
			contenitor_descrizione = (RelativeLayout) view.findViewById(R.id.contenitor_descrizione);
			text_desc = (TextView) view.findViewById(R.id.text_descrizione);
			descrizione_layout = (LinearLayout) view.findViewById(R.id.descrizione_layout);
			
			extra_layout = (LinearLayout) view.findViewById(R.id.extra_layout);
			
			// Must run before set_graphic, which reads conv throughout; the fragment holds the
			// activity's own object, not a copy.
			this.conv=((Scheda_Convenzionato) getActivity()).conv;
			
			set_graphic();

		} catch (Exception e) {


			Log.d("ERRORE", "" + e);
		}

		return view;
	}
	
	//imposto la grafica del fragment
	private void set_graphic()
	{
		// Check screen size!
	      int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

	      String toastMsg;

	    	// Only logs the detected size bucket; the next switch makes the actual sizing
	    	// decision.
	    	switch (screenSize)
	    	{
	        	case Configuration.SCREENLAYOUT_SIZE_LARGE:
	          	toastMsg = "Large screen";
	          	Log.d("", toastMsg);
	          	break;
	        	case Configuration.SCREENLAYOUT_SIZE_NORMAL:
	          	toastMsg = "Normal screen";
	          	Log.d("", toastMsg);
	          	break;
	        	case Configuration.SCREENLAYOUT_SIZE_SMALL:
	          	toastMsg = "Small screen";
	          	Log.d("", toastMsg);
	          	break;
	        	case Configuration.SCREENLAYOUT_SIZE_XLARGE:
	          	toastMsg = "XLarge screen";
	          	Log.d("", toastMsg);
	          	break;
	        	default:
	          	toastMsg = "Screen size is neither large, normal or small";
	          	Log.d("", toastMsg);
	    	}

	      // Text size in sp for the discount and description rows: 22 on extra-large screens, 14
	      // on every other bucket.
	      int text_dim=14;
	      
	      switch (screenSize)
	    	{
	        	case Configuration.SCREENLAYOUT_SIZE_LARGE:
	          	text_dim= 14;
	          	break;
	        	case Configuration.SCREENLAYOUT_SIZE_NORMAL:
	        		text_dim= 14;
	          	break;
	        	case Configuration.SCREENLAYOUT_SIZE_SMALL:
	        		text_dim= 14;
	          	break;
	        	case Configuration.SCREENLAYOUT_SIZE_XLARGE:
	        		text_dim= 22;
	          	break;
	        	default:
			          text_dim= 14;
	    	}
	      
	      // Both typefaces are loaded from the app's assets on every call; the bold one is used
	      // only by the rules link.
	      Typeface font= Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
		  Typeface boldfont= Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Bold.ttf");
			
		
		
		text_rules.setTypeface(boldfont);
		
		// On tap, looks up the stored preference "rules_<id>" for every id in conv.getRules() and
		// skips values that are null, empty or the literal string "null". It then opens
		// Simple_Text_Page with that list and the conv name. An id with no stored text drops out,
		// so the list can be shorter than the rule ids or even empty.
		text_rules.setOnClickListener(new OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		        // Perform action on click
		    	//fai una lista di String e mettici tutte le regole del convenzionato, se ne ha
		    	ArrayList<String> arrays=new ArrayList();
		    	if(conv!=null&&conv.getRules()!=null&&conv.getRules().size()>0){
			    	for(int i=0;i<conv.getRules().size();i++){
			    		if(Scheda_Convenzionato.getPref("rules_"+conv.getRules().get(i), getActivity().getApplicationContext())!=null&&!Scheda_Convenzionato.getPref("rules_"+conv.getRules().get(i), getActivity().getApplicationContext()).equals("")&&!Scheda_Convenzionato.getPref("rules_"+conv.getRules().get(i), getActivity().getApplicationContext()).equals("null"))arrays.add(Scheda_Convenzionato.getPref("rules_"+conv.getRules().get(i), getActivity().getApplicationContext()));
			    	}
		    	}
		    	Intent intent = new Intent(getActivity(), Simple_Text_Page.class);
		    	intent.putExtra("arrays", arrays);
		    	intent.putExtra("name", conv.getNome());
                startActivity(intent);
		    }
		});
	    
		
		// Builds one horizontal row per standard discount inside sconti_layout; with no discounts
		// the whole discount section is hidden instead.
		if(conv!=null&&conv.getSconti_Standard()!=null&&conv.getSconti_Standard().length>0){
		
		// Converts dp to pixels; at density 2.0 this gives padding_width 30 px, padding_height 20
		// px and margin_height 10 px.
		float scale = getActivity().getResources().getDisplayMetrics().density; 
		int padding_width=(int) (15 * scale);
		int padding_height=(int) (10 * scale);
		int margin_height=(int) (5 * scale);
		
		text_sconti.setTypeface(font);
		for(int s=0; s<conv.getSconti_Standard().length; s++){
			
			
			 l_sconti = new LinearLayout(getActivity());
			 l_sconti.setOrientation(LinearLayout.HORIZONTAL);
			 LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					
			 LinearLayout.LayoutParams params4_1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			 params4_1.setMargins(0, 0, 0, 0);
			 l_sconti.setLayoutParams(params4_1);
			 
			 // Only rows after the first get top padding and, below, a top margin, so the first
			 // row sits flush with the top of the section.
			 if(s!=0)l_sconti.setPadding(0,padding_height,0,0);
			
			 TextView text = new TextView(getActivity());
			 text.setTextColor(Color.BLACK);
			 // The discount value is prefixed to the note only when it has real content. For
			 // example, sconto "10%" with note "extra" gives "10% extra", while a null, empty or
			 // "null" sconto leaves just the note.
			 if(conv.getSconti_Standard()[s].getSconto()!=null&&!conv.getSconti_Standard()[s].getSconto().equals("")&&!conv.getSconti_Standard()[s].getSconto().equals("null"))text.setText(conv.getSconti_Standard()[s].getSconto()+" "+conv.getSconti_Standard()[s].getNote());
			 else text.setText(conv.getSconti_Standard()[s].getNote());
			 
			 text.setTextSize(text_dim);
			 text.setTypeface(font);
			 text.setPadding(0, 0, 0, 0);
					
					 LinearLayout.LayoutParams params5= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					 if(s==0)params5.setMargins(0, 0, 0, 0);
					 else params5.setMargins(0, margin_height, 0, 0);
					
					 text.setLayoutParams(params5);
				 
					 l_sconti.addView(text);
					
					 l_sconti.setFocusable(false);
					 sconti_layout.addView(l_sconti, params4);
					 
					 // Recomputed on every iteration with the same values; the raw 15/10 pixel
					 // fallback applies only when one of the dp conversions truncated to zero.
					 if(padding_height!=0&&margin_height!=0&&padding_width!=0)sconti_layout.setPadding(padding_width,padding_height,padding_width,padding_height);
					 else sconti_layout.setPadding(15,10,15,10);
					 
		}
		}else{
			
			// Collapses the header, its container and the list so the empty discount section takes
			// no space.
			text_sconti.setVisibility(View.GONE);
			text_sconti.getLayoutParams().height = 0;
			
			contenitor_sconti.setVisibility(View.GONE);
			sconti_layout.setVisibility(View.GONE);
			sconti_layout.getLayoutParams().height = 0;

		}
		sconti_layout.setFocusable(false);
		
		// The icons come from the host activity, so this fragment must be attached to a
		// Scheda_Convenzionato whose balls list is set.
		ArrayList<Ball> balls=((Scheda_Convenzionato) getActivity()).balls;
		
		
		float scale = getActivity().getResources().getDisplayMetrics().density; 
		// Spacing for the icon grid: left_right_padding (10 dp) is the horizontal room budgeted
		// per icon, and left_right_padding_margin (5 dp) is the margin applied on each side of it
		// at most densities.
		int left_right_padding=(int) (10* scale);
		int left_right_padding_margin=(int) (5* scale);
		int ball_dim=(int) (30* scale);
		
		//new servirà a prendere la dimensione dello schermo e disegnare tanti balls quanti ne riesce a contenere
	    Display display = getActivity().getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    // Usable row width is the display width minus 20 dp on each side; for example, 1080 px at
	    // density 3 gives 1080 - 120 = 960 px.
	    int width = size.x-(2*(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
	    
	    //oppure
	    DisplayMetrics metrics = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int screenDensity = metrics.densityDpi;
	    // Icon size is 40 dp by default and at low, medium and high densities, and 30 dp at xhigh
	    // and xxhigh; other densities keep the 40 dp default.
	    ball_dim=(int) (40* scale);
	    switch (screenDensity) {
        case DisplayMetrics.DENSITY_LOW:
            Log.d("", "DENSITY_LOW");
            ball_dim=(int) (40* scale);
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
        	Log.d("", "DENSITY_MEDIUM");
            ball_dim=(int) (40* scale);
            break;
        case DisplayMetrics.DENSITY_HIGH:
        	Log.d("", "DENSITY_HIGH");
            ball_dim=(int) (40* scale);
            break;
        case DisplayMetrics.DENSITY_XHIGH:
        	Log.d("", "DENSITY_XHIGH");
            ball_dim=(int) (30* scale);
            break;
        case DisplayMetrics.DENSITY_XXHIGH:
        	Log.d("", "DENSITY_XXHIGH");
            ball_dim=(int) (30* scale);
            break;
		}
		
	    // Icons per row is the integer quotient of width by icon plus spacing. Continuing the
	    // example at xxhigh, 960 / (90 + 30) = 8 icons per row.
	    int ballPlusMargin = ball_dim+left_right_padding;
	    int tot_balls=balls.size();
		int balls_rows=width/ballPlusMargin;
		
		// Row count is a ceiling division: 7 icons at 3 per row gives 7/3 = 2 plus 1 for the
		// remainder, so 3 rows. Zero icons gives zero rows and no grid.
		int n_rows=0;
		if(tot_balls>0){
		if(tot_balls<=balls_rows)n_rows=1;
		else{
			int n=tot_balls/balls_rows;//in caso di resto si aggiunge un'altra riga
			if(tot_balls%balls_rows>0)n++;
			n_rows=n;
		}}
		
		Log.d("tot_balls", ""+tot_balls);
		Log.d("n_balls_row", ""+balls_rows);
		Log.d("n_rows", ""+n_rows);
		// Running index into balls across all rows; it carries on from row to row rather than
		// restarting.
		int temp_ball_done=0;
		for(int r=0;r<n_rows;r++){
			Log.d("in for cycle", "row: "+r);
			
			 // Each row is a horizontal strip whose icons are centred both ways.
			 LinearLayout l_extra = new LinearLayout(getContext());
			 l_extra.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			 l_extra.setOrientation(LinearLayout.HORIZONTAL);
			 LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			 l_extra.setLayoutParams(params5);
			 
			
			for(int b=0;b<balls_rows;b++){
				Log.d("in for cycle 2", "balls_row: "+b);
				//AGGIUNGERE QUI IL BALL
				ImageView balls_image=new ImageView(getContext());
				String file_url=balls.get(temp_ball_done).getFile();
				Log.d("file_url", ""+file_url);
				
				try{
				// The full image address is the ball's url with its file name appended. The
				// download runs asynchronously and fills balls_image later, so the icon stays
				// blank until it finishes. Only exceptions thrown while starting the task are
				// caught here.
				new DownloadImageTask(balls_image).execute(balls.get(temp_ball_done).getUrl()+file_url);
				}catch(Exception e){
					Log.d("catch", "e: "+e);
				}finally{
					Log.d("finally", "start");
				}
				
				LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				 DisplayMetrics ball_metrics = new DisplayMetrics();
				 getActivity().getWindowManager().getDefaultDisplay().getMetrics(ball_metrics);
				 int ball_density = ball_metrics.densityDpi;
				        
				 // Every branch sets the same margin on all four sides regardless of position in
				 // the row: 10 dp at medium density, 5 dp at low, high, xhigh, xxhigh and any
				 // other density.
				 switch (ball_density) {
				  case DisplayMetrics.DENSITY_LOW:
					   Log.d("", "DENSITY_LOW");
					   if(b==0)par.setMargins(left_right_padding_margin, left_right_padding_margin, left_right_padding_margin, left_right_padding_margin);
					   else if(b+1==balls_rows)par.setMargins(left_right_padding_margin, left_right_padding_margin, left_right_padding_margin, left_right_padding_margin);
					   else par.setMargins(left_right_padding_margin, left_right_padding_margin, left_right_padding_margin, left_right_padding_margin);      
					   break;
				  case DisplayMetrics.DENSITY_MEDIUM:
				   Log.d("", "DENSITY_MEDIUM");
				   if(b==0)par.setMargins(left_right_padding, left_right_padding, left_right_padding, left_right_padding);
				   else if(b+1==balls_rows)par.setMargins(left_right_padding, left_right_padding, left_right_padding, left_right_padding);
				   else par.setMargins(left_right_padding, left_right_padding, left_right_padding, left_right_padding); 
				   break;
				  case DisplayMetrics.DENSITY_HIGH:
				   Log.d("", "DENSITY_HIGH");
				   if(b==0)par.setMargins(left_right_padding_margin, left_right_padding_margin, left_right_padding_margin, left_right_padding_margin);
				   else if(b+1==balls_rows)par.setMargins(left_right_padding_margin, left_right_padding_margin, left_right_padding_margin, left_right_padding_margin);
				   else par.setMargins(left_right_padding_margin, left_right_padding_margin, left_right_padding_margin, left_right_padding_margin);    
				   break;
				  case DisplayMetrics.DENSITY_XHIGH:
				   Log.d("", "DENSITY_XHIGH");
				   if(b==0)par.setMargins(left_right_padding_margin, left_right_padding_margin, left_right_padding_margin, left_right_padding_margin);
				   else if(b+1==balls_rows)par.setMargins(left_right_padding_margin, left_right_padding_margin, left_right_padding_margin, left_right_padding_margin);
				   else par.setMargins(left_right_padding_margin, left_right_padding_margin, left_right_padding_margin, left_right_padding_margin);    
				   break;
				  case DisplayMetrics.DENSITY_XXHIGH:
				   Log.d("", "DENSITY_XXHIGH");
				   if(b==0)par.setMargins(left_right_padding_margin, left_right_padding_margin, left_right_padding_margin, left_right_padding_margin);
				   else if(b+1==balls_rows)par.setMargins(left_right_padding_margin, left_right_padding_margin, left_right_padding_margin, left_right_padding_margin);
				   else par.setMargins(left_right_padding_margin, left_right_padding_margin, left_right_padding_margin, left_right_padding_margin);   
				   break;
				  default:
				   if(b==0)par.setMargins(left_right_padding_margin, left_right_padding_margin, left_right_padding_margin, left_right_padding_margin);
				   else if(b+1==balls_rows)par.setMargins(left_right_padding_margin, left_right_padding_margin, left_right_padding_margin, left_right_padding_margin);
				   else par.setMargins(left_right_padding_margin, left_right_padding_margin, left_right_padding_margin, left_right_padding_margin);   
				 }
				
				
				// Fixed pixel size replaces the wrap_content of the params, so the view is
				// ball_dim square whatever the downloaded bitmap's size.
				par.height=ball_dim;
				par.width=ball_dim;
				balls_image.setLayoutParams(par);
				
				l_extra.addView(balls_image);
				
				// Copies the current index into a final local so each click listener shows its own
				// icon's message, since temp_ball_done keeps changing.
				final int BALLS_NUM=temp_ball_done;//in questo modo viene mantenuto il valore della temp_ball_done, e non quello dell'ultima
				balls_image.setOnClickListener(new OnClickListener() {
				    @Override
				    public void onClick(View v) {
				        // Make an alert dialog pop up
				    	new AlertDialog.Builder(getActivity())
				    	.setMessage(balls.get(BALLS_NUM).message)
				    	.setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {                        
				    	    @Override
				    	    public void onClick(DialogInterface dialog, int which) {
				    	    }
				    	})
				    	.show();
				    	
				    }
				});
				
				// Ends the row after placing the last icon overall or after filling this row's
				// quota. With 7 icons at 3 per row, row 0 stops when temp_ball_done reaches 3 and
				// row 1 at 6. Row 2 stops after one icon because next_ball 8 exceeds 7.
				temp_ball_done++;
				int next_ball=temp_ball_done+1;
				if(next_ball>tot_balls||temp_ball_done>=(r+1)*balls_rows){
					Log.d("cycle 2", "BREAK");
					Log.d(""+next_ball, "> "+tot_balls);
					Log.d(""+temp_ball_done, ">= "+((r+1)*balls_rows));
					break;
				}
				
				l_extra.setFocusable(false);
				
			}
			
			extra_layout.addView(l_extra);
			extra_layout.setFocusable(false);
		}
		
		
		// The rules link is shown whenever conv has at least one rule id, even if none of them has
		// stored text.
		if(conv!=null&&conv.getRules()!=null&&conv.getRules().size()>0){
			text_rules.setVisibility(View.VISIBLE);
			text_rules.setText("COME OTTENERE LO SCONTO");
		}else{
			
			text_rules.setVisibility(View.GONE);
			text_rules.getLayoutParams().height = 0;
			
		}
		
		// The description gets its own row when it is non-null, non-empty and not the literal
		// "null". Otherwise its header, container and layout are hidden and collapsed, as for the
		// discounts.
		if(conv!=null&&conv.getDescrizione()!=null&&!conv.getDescrizione().equals("")&&!conv.getDescrizione().equals("null")){
			
			int padding_width_desc=(int) (15 * scale);
			
			text_desc.setTypeface(font);
		
			 l_desc = new LinearLayout(getActivity());
			 l_desc.setOrientation(LinearLayout.HORIZONTAL);
			 LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					
			 LinearLayout.LayoutParams params6_1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			 params6_1.setMargins(0, 0, 0, 0);
			 l_desc.setLayoutParams(params6_1);
			 
			 TextView text = new TextView(getActivity());
			 text.setTextColor(Color.BLACK);
			 
			 text.setText(conv.getDescrizione());
			 
			 text.setTextSize(text_dim);
			 text.setTypeface(font);
			 text.setPadding(0, 0, 0, 0);
					
					 LinearLayout.LayoutParams params7= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					 params7.setMargins(0, 0, 0, 0);
					
					 text.setLayoutParams(params7);
				 
					 l_desc.setFocusable(false);
					 l_desc.addView(text);
					 descrizione_layout.addView(l_desc, params6);
					 
					 // Vertical padding reuses the 10 dp left_right_padding; the raw 15/10 pixel
					 // fallback applies only if a conversion truncated to zero.
					 if(padding_width_desc!=0&&left_right_padding_margin!=0&&left_right_padding!=0)descrizione_layout.setPadding(padding_width_desc,left_right_padding,padding_width_desc,left_right_padding);
					 else descrizione_layout.setPadding(15,10,15,10);
					 
		}else{
			
			text_desc.setVisibility(View.GONE);
			text_desc.getLayoutParams().height = 0;
			
			contenitor_descrizione.setVisibility(View.GONE);
			descrizione_layout.setVisibility(View.GONE);
			descrizione_layout.getLayoutParams().height = 0;

		}
		
		descrizione_layout.setFocusable(false);
		
	}
	
	
	/**
	 * Downloads one image off the main thread into the ImageView given at construction.
	 * doInBackground opens the URL stream, decodes it and returns null on any failure.
	 * onPostExecute runs on the main thread and sets the result, so a failed download leaves the
	 * view with no bitmap.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }

	    @Override
	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap mIcon11 = null;
	        try {
	            // The inner finally closes the stream whether or not decoding succeeds.
	            InputStream in = new URL(urldisplay).openStream();
	            try {
	                mIcon11 = BitmapFactory.decodeStream(in);
	            } finally {
	                in.close();
	            }
	        } catch (Exception e) {
	            Log.e("Error", e.getMessage());
	            e.printStackTrace();
	        } finally {
	        	String fileName = urldisplay.substring( urldisplay.lastIndexOf('/')+1, urldisplay.length() );
	        }
	        return mIcon11;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	        bmImage.setImageBitmap(result);
	        Log.d("onPostExecute", "end");
	    }
	}

	
}
