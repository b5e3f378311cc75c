/*
 * Shows the rules page chosen by the "page" argument as a vertical stack of title and description
 * rows, built in code inside the lay_reg container. The rule list comes from the host Regolamento
 * activity when the view is created. Content is built only if a network connection is active.
 * Otherwise a blocking dialog offers to return to Menu_Activity or to close the host. Text sizes
 * follow the device's screen-size class. Descriptions are parsed as HTML, with images resolved
 * through URLImageParser.
 */
package it.torvirel.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class Regolamento_Fragment extends Fragment {

    View rootView;
    /**
     * Replaced in onCreateView by the host activity's list, so this empty list only exists until
     * the view is first created.
     */
    ArrayList<it.torvirel.app.model.Regolamento> rules = new ArrayList<>();

    /**
     * l_title and l_descr are reassigned for every row built, so after setGraphic they point only
     * at the last title and description rows; lay_reg is the container all rows are appended to.
     */
    LinearLayout l_title, l_descr, lay_reg;

    public Regolamento_Fragment() {
    }

    /**
     * The page value is the index used later to pick one entry from rules; the title is stored in
     * the arguments but not read anywhere in this class.
     */
    public static Regolamento_Fragment newInstance(int page, String title) {
        Regolamento_Fragment fragment = new Regolamento_Fragment();
        Bundle bdl = new Bundle();
        bdl.putInt("page", page);
        bdl.putString("title", title);
        fragment.setArguments(bdl);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_regolamento, container, false);

        getActivity().setTitle("Regolamento");

        ScrollView scroll = rootView.findViewById(R.id.scroll);

        lay_reg = rootView.findViewById(R.id.lay_reg);

        // The cast requires the host to be a Regolamento activity; the fragment then reads the
        // same list object that activity holds.
        rules = ((Regolamento) getActivity()).rules;

        // When offline, setGraphic is never called, so the page stays empty; the dialog cannot be
        // cancelled, so the user must pick one of the two buttons.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));

            alertDialogBuilder
                    .setMessage(getResources().getString(R.string.messaggio_connessione));

            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.messaggio_ritenta),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Retry does not check the network again here; it restarts from
                            // Menu_Activity and closes the current host activity.
                            Intent intent = new Intent(getActivity(), Menu_Activity.class);
                            startActivity(intent);
                            getActivity().finish();

                        }
                    });
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.messaggio_indietro),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                            getActivity().finish();
                        }
                    });
            alertDialogBuilder.show();
        } else {
            setGraphic();
        }
        return rootView;
    }

    /**
     * Picks text sizes for the screen class, then walks the selected rule's text entries and
     * appends one bordered row for each non-null title and each non-null description, in list
     * order.
     */
    void setGraphic() {
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setMargins(10, 10, 10, 10);
        LinearLayout.LayoutParams txtLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtLayout.setMargins(0, 0, 0, 0);

        int sz_text_descr = 14;
        int sz_text_title = 20;

        int scr_size = 0;
        // Masking screenLayout keeps only the size bits, so the other layout flags in the same
        // field cannot break the match.
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                // on a small screen device ...
                scr_size = Configuration.SCREENLAYOUT_SIZE_SMALL;
                Log.d("", "Small screen");
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                // on a normal screen device ...
                scr_size = Configuration.SCREENLAYOUT_SIZE_NORMAL;
                Log.d("", "Normal screen");
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                // on a large screen device ...
                scr_size = Configuration.SCREENLAYOUT_SIZE_LARGE;
                Log.d("", "Large screen");
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                // on an extra large screen device ...
                scr_size = Configuration.SCREENLAYOUT_SIZE_XLARGE;
                Log.d("", "XLarge screen");
                break;
            default:
                Log.d("", "Screen size is neither large, normal or small");

        }

        // Small and normal screens keep 14 for descriptions and 20 for titles; large gives 20/25
        // and extra large 22/28.
        switch (scr_size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                sz_text_descr = 14;
                sz_text_title = 20;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                sz_text_descr = 14;
                sz_text_title = 20;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                sz_text_descr = 20;
                sz_text_title = 25;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                sz_text_descr = 22;
                sz_text_title = 28;
                break;
            // An undefined size leaves scr_size at 0, which lands here and keeps the 14/20
            // defaults set above.
            default:

        }


        // Each level is checked before going deeper; the page index is read from the arguments
        // again at every access rather than cached.
        if (rules != null) {
            if (rules.get(getArguments().getInt("page")) != null) {
                if (rules.get(getArguments().getInt("page")).getText() != null) {
                    if (rules.get(getArguments().getInt("page")).getText().size() > 0) {

                        // An entry can produce a title row, a description row, both, or none,
                        // depending on which of its two fields is null.
                        for (int x = 0; x < rules.get(getArguments().getInt("page")).getText().size(); x++) {
                            if (rules.get(getArguments().getInt("page")).getText().get(x).getTitle() != null) {
                                l_title = new LinearLayout(getActivity());
                                l_title.setOrientation(LinearLayout.HORIZONTAL);
                                l_title.setLayoutParams(txtLayout);

                                TextView txt = new TextView(getActivity());
                                txt.setTextColor(Color.BLACK);
                                txt.setText(rules.get(getArguments().getInt("page")).getText().get(x).getTitle());
                                txt.setTypeface(null, Typeface.BOLD);
                                txt.setTextSize(sz_text_title);
                                LinearLayout.LayoutParams ll_txt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // The first title sits flush at the top; later titles get a 10 px
                                // top gap to separate them from the previous description.
                                if (x == 0) {
                                    ll_txt.setMargins(0, 0, 0, 0);
                                } else {
                                    ll_txt.setMargins(0, 10, 0, 0);
                                }
                                txt.setLayoutParams(ll_txt);
                                l_title.addView(txt);
                                lay_reg.addView(l_title, ll);
                            }
                            if (rules.get(getArguments().getInt("page")).getText().get(x).getDesc() != null) {

                                l_descr = new LinearLayout(getActivity());
                                l_descr.setOrientation(LinearLayout.HORIZONTAL);
                                l_descr.setLayoutParams(txtLayout);

                                TextView txt = new TextView(getActivity());
                                txt.setTextColor(Color.BLACK);
                                // The parser is handed to Html.fromHtml as the image getter, so
                                // <img> tags in the description are resolved through it for this
                                // TextView.
                                URLImageParser p = new URLImageParser(txt, getActivity());
                                Spanned htmlSpan;
                                // From API 24 the flagged overload is used with legacy mode; older
                                // releases fall back to the older two-argument form.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    htmlSpan = Html.fromHtml(rules.get(getArguments().getInt("page")).getText().get(x).getDesc(), Html.FROM_HTML_MODE_LEGACY, p, null);
                                } else {
                                    //noinspection deprecation
                                    htmlSpan = Html.fromHtml(rules.get(getArguments().getInt("page")).getText().get(x).getDesc(), p, null);
                                }

                                txt.setText(htmlSpan);
                                // setTextSize with a plain number is interpreted in sp, so 14 here
                                // means 14 sp.
                                txt.setTextSize(sz_text_descr);
                                LinearLayout.LayoutParams ll_txt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // The 30 px bottom margin leaves space between a description and
                                // the next entry's title.
                                ll_txt.setMargins(0, 0, 0, 30);
                                txt.setLayoutParams(ll_txt);
                                txt.refreshDrawableState();
                                l_descr.addView(txt);
                                l_descr.requestLayout();
                                lay_reg.addView(l_descr, ll);

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which the null check turns into
     * false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
