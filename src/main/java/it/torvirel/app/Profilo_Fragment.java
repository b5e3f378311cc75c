/*
 * Shows the user's card profile: name, birth date, masked e-mail, card number, expiry, points code
 * and a barcode, plus a coloured banner for the card's state with a renewal button. onCreateView
 * inflates the layout and binds all views. onResume then starts a rotating animation and calls
 * set_graphic, which copies the package-visible string fields into those views, and onPause stops
 * the animation. set_graphic relies on the views bound in onCreateView, so it must only run after
 * that. Whatever values the string fields hold at resume time are what get shown.
 */
package it.torvirel.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Profilo_Fragment extends Fragment {
	
	ImageView emailImg, animation;

	TextView nome, cognome, nascita, email, num_carta, scadenza_carta, cod_punti, message_expire, button_expire;
	String Nome, Cognome, Nascita, Email , Num_Carta, Scadenza_Carta, Cod_Punti;
	RelativeLayout lay_expire;
	LinearLayout linear_mail;
	TextView barcode;
	String Barcode;
	View rootView;
	String TAG = "Profilo_Fragment";
	
	/**
	 * Built once, when the fragment object is created, from Server.HOST plus a fixed path.
	 */
	String url_rinnovo = Server.HOST + "/possessori/rinnova-tessera.html";

    String stato_carta;
    /**
     * Tracks whether the e-mail is currently shown in full; set_graphic and the click listener on
     * linear_mail both read and change it.
     */
    boolean emailVisibility = false;

	@Override    
	public void onResume(){
		super.onResume();
		Log.d(TAG,"onResume");
		// Loads the animation through the application context; onPause clears it so that it does
		// not keep running while the fragment is paused.
		Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.rotator);
		animation.startAnimation(anim);
		set_graphic();
	}
	
	@Override    
	public void onPause(){
		super.onPause();
		Log.d(TAG,"onPause");
		animation.clearAnimation();
	}
	
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        rootView = inflater.inflate( R.layout.fragment_profilo, container, false );
        nome = (TextView)rootView.findViewById(R.id.TextView1);
        cognome = (TextView)rootView.findViewById(R.id.TextView2);
        nascita = (TextView)rootView.findViewById(R.id.TextView3);
        email = (TextView)rootView.findViewById(R.id.TextView4);
    	num_carta = (TextView)rootView.findViewById(R.id.TextView5);
    	scadenza_carta = (TextView)rootView.findViewById(R.id.TextView6);
    	barcode = (TextView)rootView.findViewById(R.id.barcode);
    	message_expire = (TextView)rootView.findViewById(R.id.message_expire);
		button_expire = (TextView)rootView.findViewById(R.id.button_expire);
		button_expire.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Opens the renewal page in whichever app handles ACTION_VIEW for that URI; any
				// failure, such as no matching app, is printed and otherwise ignored.
				try {
				Intent inBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url_rinnovo));
				startActivity(inBrowser);
			} catch (Exception e) {
				e.printStackTrace();
			}
					
			}
		});
    	// The barcode view draws Barcode with the font from fonts/ean13.ttf, which is loaded again
    	// on every onCreateView.
    	Typeface ean = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ean13.ttf");
        barcode.setTypeface(ean);
    	cod_punti = (TextView)rootView.findViewById(R.id.text_points);
		emailImg = (ImageView)rootView.findViewById(R.id.imageView);
		emailImg.setImageResource(R.drawable.ic_visibility_black_24dp);
		linear_mail = (LinearLayout)rootView.findViewById(R.id.linear_mail);
		lay_expire = (RelativeLayout)rootView.findViewById(R.id.lay_expire);
    	animation = (ImageView)rootView.findViewById(R.id.animation);
		
			
        return rootView;
    }
    
    private void set_graphic() {
        // With stato_carta null, the banner is left as it was. "0" and "1" show it with their own
        // colour and message; any other value hides it (GONE) while still setting the "Carta
        // valida" text.
        if(stato_carta != null)
        {
            if(stato_carta.equals("0"))
            {
				// The Resources.getColor overload that takes a Theme exists only from API 23 (M),
				// so older devices fall back to the one-argument version.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					lay_expire.setBackgroundColor(getResources().getColor(R.color.expire_0, getActivity().getTheme()));
					button_expire.setTextColor(getResources().getColor(R.color.expire_0, getActivity().getTheme()));
				} else {
					lay_expire.setBackgroundColor(getResources().getColor(R.color.expire_0));
					button_expire.setTextColor(getResources().getColor(R.color.expire_0));
				}
                lay_expire.setVisibility(View.VISIBLE);
                message_expire.setText("Carta scaduta");
            }
            else if(stato_carta.equals("1"))
            {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					lay_expire.setBackgroundColor(getResources().getColor(R.color.expire_1, getActivity().getTheme()));
					button_expire.setTextColor(getResources().getColor(R.color.expire_1, getActivity().getTheme()));
				} else {
					lay_expire.setBackgroundColor(getResources().getColor(R.color.expire_1));
					button_expire.setTextColor(getResources().getColor(R.color.expire_1));
				}
                lay_expire.setVisibility(View.VISIBLE);
                message_expire.setText("Carta in scadenza");
            }
            else
            {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					lay_expire.setBackgroundColor(getResources().getColor(R.color.expire_2, getActivity().getTheme()));
					button_expire.setTextColor(getResources().getColor(R.color.expire_2, getActivity().getTheme()));
				} else {
					lay_expire.setBackgroundColor(getResources().getColor(R.color.expire_2));
					button_expire.setTextColor(getResources().getColor(R.color.expire_2));
				}
                lay_expire.setVisibility(View.GONE);
                message_expire.setText("Carta valida");
            }
        }
        nome.setText(Nome);
        cognome.setText(Cognome);
        nascita.setText(Nascita);
    	// The literal text "null" is treated like a missing value, and in that case the e-mail
    	// view and its click listener are left untouched.
    	if(Email!=null && !Email.equals("null")) {
            // Show only the first three characters of the e-mail, masking the rest
            String str = "";
            int t = Email.length();
            for(int i = 0; i < t-3; i++)
                str += "*";
            String object = Email;
            if(object != null && object.length() > 3) {
                object = Email.substring(0, 3);
                object += str;
            }
            email.setText(object);
            // Each set_graphic call, including every onResume, masks again an address that was
            // left revealed and resets the icon to match.
            if(emailVisibility) {
                emailVisibility = false;
                email.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visibility_black_24dp, 0);
            }


            // Replaces any previous listener, so repeated onResume calls leave exactly one toggle
            // attached.
            linear_mail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Toggles between the full address and the same masked form computed above,
					// swapping the eye icon each time.
					if(!emailVisibility)
					{
						emailVisibility = true;
						email.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visibility_off_black_24dp, 0);
						email.setText(Email);
					}
					else
					{
						emailVisibility = false;
						email.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visibility_black_24dp, 0);
						int t = Email.length();
						String str = "";
						for(int i = 0; i < t-3; i++)
							str += "*";
						String object2 = Email;
						if(object2 != null && object2.length() > 3) {
							object2 = Email.substring(0, 3);
							object2 += str;
						}
						email.setText(object2);
					}
				}
			});
		}
    	// When the value is missing, the view keeps whatever text it already had rather than being
    	// cleared.
    	if(Num_Carta!=null && !Num_Carta.equals("null"))
    		num_carta.setText(Num_Carta);
    	if(Scadenza_Carta!=null && !Scadenza_Carta.equals("null"))
    		scadenza_carta.setText(Scadenza_Carta);
		Log.d("Cod_Punti",": "+Cod_Punti);
    	// Unlike the fields above, this label is always written, with the code appended only when
    	// present.
    	if(Cod_Punti!=null && !Cod_Punti.equals("null"))
			cod_punti.setText("Codice Raccolta Punti:\n" + Cod_Punti);
		else
			cod_punti.setText("Codice Raccolta Punti:\n");

		cod_punti.requestLayout();

    	if(Barcode!=null && !Barcode.equals("null")) {
    		try {
				Log.d("Barcode",": "+Barcode);
    			barcode.setText(Barcode);

			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
		barcode.requestLayout();
    }
    
}
