package it.torvirel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import it.torvirel.app.adapter.RecyclerFilmsDataAdapter;
import it.torvirel.app.model.HeightWrappingViewPager;
import it.torvirel.app.model.SectionFilmsDataModel;
import java.util.ArrayList;

/**
 * Home screen fragment. It shows up to three optional banners, a pager of new conventions and a
 * strip of films, all read from data held by Menu_Activity.
 */
public class Menu_Fragment extends Fragment {

    String TAG = "Menu_Fragment";
    String URL_RICERCA = Server.HOST + "/smartApp/json/get_companies.php";

    TextView labelTutti;

    /**
     * Each flag decides whether its banner section is shown at all. While a flag is false, the
     * section and its separator are set to GONE.
     */
    boolean STATUS_SPECIAL = false;
    boolean STATUS_BANNER = false;
    boolean STATUS_BANNER2 = false;

    ImageView banner_special;
    ImageView banner_banner;
    ImageView banner2_banner;

    private SwipeRefreshLayout swipeContainer;

    RelativeLayout layout_speciale, layout_banner, layout_banner2, layFilms;
    RelativeLayout lay_sep1, lay_sep2, lay_sep3;

    HeightWrappingViewPager viewPagerFilms;

    ArrayList<SectionFilmsDataModel> allSampleData;

    /**
     * This is overwritten in onResume with the number of conventions loaded, so 6 applies only
     * before the first resume.
     */
    int NUM_NEW_CONVS_PAGES = 6;

    View rootView;

    /**
     * These stay empty until something assigns them. A download from an empty URL is expected to
     * give a null bitmap, which hides the section.
     */
    String urlBannerSpecialeFeste = "";
    String urlBanner = "";
    String urlBanner2 = "";

    // Data of the new conventions
    ArrayList<String> newNome = new ArrayList<>();
    ArrayList<String> newType = new ArrayList<>();
    ArrayList<String> newLogo = new ArrayList<>();
    ArrayList<String> newImgBig = new ArrayList<>();
    ArrayList<String> newId = new ArrayList<>();
    /**
     * Only newVia and newCitta are filled conditionally, so they can be shorter than newId and may
     * not line up with it by index.
     */
    ArrayList<String> newVia = new ArrayList<>();
    ArrayList<String> newCitta = new ArrayList<>();


    /**
     * The bitmap is cached on Menu_Activity, so it is downloaded only once per activity. A null
     * cache means not loaded yet, and every call retries the download.
     */
    public void setSpecialeFeste() {

        if(STATUS_SPECIAL) {
            banner_special = (ImageView) rootView.findViewById(R.id.banner_special);
            try{
                if(((Menu_Activity) getActivity()).bit_speciale_feste == null) {
                    // The download runs off the UI thread. The visibility changes are posted back
                    // with runOnUiThread.
                    Thread thread = new Thread( new Runnable() { @Override public void run() {
                        Log.d("urlBannerSpecialeFeste", ""+ urlBannerSpecialeFeste);
                        Bitmap bit_speciale_feste = getBitmap(urlBannerSpecialeFeste, getContext());

                        setImage(bit_speciale_feste,"speciale_feste");

                        if(bit_speciale_feste == null) {
                            // The fragment can be detached by the time the download finishes. Then
                            // getActivity() is null and the update is dropped.
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        layout_speciale.setVisibility(View.GONE);
                                        lay_sep1.setVisibility(View.GONE);
                                        Log.d("layout_speciale", "GONE");
                                    }
                                });
                            }
                        } else {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        layout_speciale.setVisibility(View.VISIBLE);
                                        lay_sep1.setVisibility(View.VISIBLE);
                                        Log.d("layout_speciale", "VISIBLE");
                                    }
                                });
                            }
                        }

                        // A failed download stores null here. That keeps the next call trying
                        // again instead of caching the failure.
                        if(getActivity() != null) {
                            ((Menu_Activity) getActivity()).bit_speciale_feste = bit_speciale_feste;
                        }
                    }}); thread.start();

                } else {
                    // When the bitmap is cached, the section is shown straight away on the calling
                    // thread.
                    layout_speciale.setVisibility(View.VISIBLE);
                    lay_sep1.setVisibility(View.VISIBLE);
                    setImage(((Menu_Activity) getActivity()).bit_speciale_feste,"speciale_feste");
                }
            }catch (Exception e){
                Log.d("ERROR","E: "+e);
                layout_speciale.setVisibility(View.GONE);
                lay_sep1.setVisibility(View.GONE);
            }
        } else {
            layout_speciale.setVisibility(View.GONE);
            lay_sep1.setVisibility(View.GONE);
        }
    }

    /**
     * Same flow as setSpecialeFeste, using urlBanner, the bit_banner_banner cache and lay_sep2.
     */
    public void setBanner() {

        Log.d("STATUS_BANNER", ""+STATUS_BANNER);
        if(STATUS_BANNER) {
            banner_banner = (ImageView) rootView.findViewById(R.id.banner_banner);
            try {
                if(((Menu_Activity) getActivity()).bit_banner_banner == null) {
                    Log.d("bit_banner_banner", " == null");
                    Thread thread = new Thread( new Runnable() { @Override public void run() {
                        Log.d("urlBanner", ""+ urlBanner);
                        Bitmap bit_banner_banner = getBitmap(urlBanner, getContext());

                        setImage(bit_banner_banner,"banner");

                        if(bit_banner_banner == null) {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        layout_banner.setVisibility(View.GONE);
                                        lay_sep2.setVisibility(View.GONE);
                                        Log.d("layout_banner", "GONE");
                                    }
                                });
                            }
                        } else {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        layout_banner.setVisibility(View.VISIBLE);
                                        lay_sep2.setVisibility(View.VISIBLE);
                                        Log.d("layout_banner", "VISIBLE");
                                    }
                                });
                            }
                        }

                        if(getActivity() != null) {
                            ((Menu_Activity) getActivity()).bit_banner_banner = bit_banner_banner;
                        }
                    }}); thread.start();

                } else {
                    Log.d("bit_banner_banner", " != null");
                    layout_banner.setVisibility(View.VISIBLE);
                    lay_sep2.setVisibility(View.VISIBLE);
                    setImage(((Menu_Activity) getActivity()).bit_banner_banner,"banner");
                }
            }catch (Exception e){
                Log.d("ERROR","E: "+e);
                layout_banner.setVisibility(View.GONE);
                lay_sep2.setVisibility(View.GONE);
            }
        } else {
            layout_banner.setVisibility(View.GONE);
            lay_sep2.setVisibility(View.GONE);
        }
    }

    /**
     * Same flow as setSpecialeFeste, using urlBanner2, the bit_banner2_banner cache and lay_sep3.
     */
    public void setBanner2() {

        Log.d("STATUS_BANNER2", ""+STATUS_BANNER2);
        if(STATUS_BANNER2){
            banner2_banner = (ImageView) rootView.findViewById(R.id.banner2_banner);
            try {
                if(((Menu_Activity) getActivity()).bit_banner2_banner == null) {
                    Log.d("bit_banner2_banner", " == null");
                    Thread thread = new Thread( new Runnable() { @Override public void run() {
                        // The log tag is "urlBanner", the same one setBanner uses, but the value
                        // logged is urlBanner2.
                        Log.d("urlBanner", ""+ urlBanner2);
                        Bitmap bit_banner2_banner = getBitmap(urlBanner2, getContext());

                        setImage(bit_banner2_banner,"banner2");

                        if(bit_banner2_banner == null) {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        layout_banner2.setVisibility(View.GONE);
                                        lay_sep3.setVisibility(View.GONE);
                                        Log.d("layout_banner2", "GONE");
                                    }
                                });
                            }
                        } else {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        layout_banner2.setVisibility(View.VISIBLE);
                                        lay_sep3.setVisibility(View.VISIBLE);
                                        Log.d("layout_banner2", "VISIBLE");
                                    }
                                });
                            }
                        }

                        if(getActivity() != null) {
                            ((Menu_Activity) getActivity()).bit_banner2_banner = bit_banner2_banner;
                        }
                    }}); thread.start();
                } else {
                    Log.d("bit_banner2_banner", " != null");
                    layout_banner2.setVisibility(View.VISIBLE);
                    lay_sep3.setVisibility(View.VISIBLE);
                    setImage(((Menu_Activity) getActivity()).bit_banner2_banner,"banner2");
                }
            } catch (Exception e) {
                Log.d("ERROR","E: "+e);
                layout_banner2.setVisibility(View.GONE);
                lay_sep3.setVisibility(View.GONE);
            }
        } else {
            layout_banner2.setVisibility(View.GONE);
            lay_sep3.setVisibility(View.GONE);
        }
    }

    /**
     * With no active network, for example in airplane mode, getActiveNetworkInfo returns null, and
     * this counts as offline. The fragment must be attached, because getActivity() is
     * dereferenced.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This stops the refresh spinner so it is not left running once the fragment is gone.
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        ((Menu_Activity) getActivity()).nearFromHome = true;
        // The search URL is reset to its default every time the fragment resumes.
        URL_RICERCA = Server.HOST + "/smartApp/json/get_companies.php";

        if(!isNetworkAvailable()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The dialog cannot be dismissed by tapping outside it. The user must either retry,
            // which calls displayView(1000), or close the activity.
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
            builder.setMessage(getResources().getString(R.string.messaggio_connessione));
            builder.setPositiveButton(getResources().getString(R.string.messaggio_ritenta),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Log.d("MENU_FRAGMENT 1","displayView(1000)");
                            ((Menu_Activity) getActivity()).displayView(1000);
                        }
                    });
            builder.setNegativeButton("Chiudi l'App", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            AlertDialog alert11 = builder.create();
            alert11.show();

            // The pull-to-refresh spinner is stopped so it doesn't keep spinning behind the
            // offline dialog.
            if (swipeContainer != null) {
                swipeContainer.setRefreshing(false);
            }
        } else {

            setGraphic();

            // The lists are cleared only when there are new conventions. If convs_new is empty,
            // the previous contents are kept.
            if (((Menu_Activity) getActivity()).convs_new != null && ((Menu_Activity) getActivity()).convs_new.size() > 0) { // convs_new

                Log.d("onResume", "clear newId, newNome etc...");

                if(newId != null) {
                    newId.clear();
                }
                if(newNome != null) {
                    newNome.clear();
                }
                if(newType != null) {
                    newType.clear();
                }
                if(newLogo != null) {
                    newLogo.clear();
                }
                if(newImgBig != null) {
                    newImgBig.clear();
                }
                if(newVia != null) {
                    newVia.clear();
                }
                if(newCitta != null) {
                    newCitta.clear();
                }
            }

            for (int i = 0; i < ((Menu_Activity) getActivity()).convs_new.size(); i++) { // convs_new

                // Null entries are skipped entirely. Because of this, newId, newNome, newType,
                // newLogo and newImgBig always grow together and stay aligned by index.
                if (((Menu_Activity) getActivity()).convs_new.get(i) != null) {

                    newId.add(((Menu_Activity) getActivity()).convs_new.get(i).getid());
                    newNome.add(((Menu_Activity) getActivity()).convs_new.get(i).getNome());
                    newType.add(String.valueOf(((Menu_Activity) getActivity()).convs_new.get(i).getTipo()));

                    // The literal string "null" from the data is treated as missing. Example: id
                    // "42" with logo "a.png" gives .../convenzionati/42/logo/a.png. Otherwise a
                    // placeholder logo is used.
                    if (((Menu_Activity) getActivity()).convs_new.get(i).getLogo() != null && !((Menu_Activity) getActivity()).convs_new.get(i).getLogo().equals("") && !((Menu_Activity) getActivity()).convs_new.get(i).getLogo().equals("null")) {
                        newLogo.add(Server.HOST + "/files/convenzionati/" + ((Menu_Activity) getActivity()).convs_new.get(i).getid() + "/logo/" + ((Menu_Activity) getActivity()).convs_new.get(i).getLogo());
                    } else {
                        newLogo.add(Server.HOST + "/img/logo_vuoto.png");
                    }

                    // The cover image follows the same rule as the logo. The path uses
                    // /galleria-fotografica/, and cover_default.jpg is the fallback.
                    if (((Menu_Activity) getActivity()).convs_new.get(i).getImgBig() != null && !((Menu_Activity) getActivity()).convs_new.get(i).getImgBig().equals("") && !((Menu_Activity) getActivity()).convs_new.get(i).getImgBig().equals("null")) {
                        newImgBig.add(Server.HOST + "/files/convenzionati/" + ((Menu_Activity) getActivity()).convs_new.get(i).getid() + "/galleria-fotografica/" + ((Menu_Activity) getActivity()).convs_new.get(i).getImgBig());
                    } else {
                        newImgBig.add(Server.HOST + "/img/cover_default.jpg");
                    }

                    // Without a location, nothing is added to newVia or newCitta for this entry.
                    if (((Menu_Activity) getActivity()).convs_new.get(i).getLocation() != null) {

                        if (((Menu_Activity) getActivity()).convs_new.get(i).getLocation().getIndirizzo() != null) {
                            newVia.add(((Menu_Activity) getActivity()).convs_new.get(i).getLocation().getIndirizzo());
                        }

                        // CITTA E PROVINCIA
                        if (((Menu_Activity) getActivity()).convs_new.get(i) != null && ((Menu_Activity) getActivity()).convs_new.get(i).getLocation() != null) {

                            String citta = "";
                            String provincia = "";

                            if (((Menu_Activity) getActivity()).convs_new.get(i).getLocation().getCitta() != null && !((Menu_Activity) getActivity()).convs_new.get(i).getLocation().getCitta().equals("")) {
                                citta = "" + ((Menu_Activity) getActivity()).convs_new.get(i).getLocation().getCitta();
                            }

                            if (((Menu_Activity) getActivity()).convs_new.get(i).getLocation().getProvincia() != null && !((Menu_Activity) getActivity()).convs_new.get(i).getLocation().getProvincia().equals("")) {
                                provincia = "" + ((Menu_Activity) getActivity()).convs_new.get(i).getLocation().getProvincia();
                            }

                            // The label is built like this: city "Roma" with province "RM" gives
                            // "Roma (RM)". If only one is set, that one is used alone. If neither
                            // is set, the label is "".
                            if (provincia.equals("") && !citta.equals("")) {
                                newCitta.add(citta);
                            } else if (!provincia.equals("") && citta.equals("")) {
                                newCitta.add(provincia);
                            } else if (provincia.equals("") && citta.equals("")) {
                                newCitta.add("");
                            } else {
                                newCitta.add(citta + " (" + provincia + ")");
                            }
                        }

                    }
                }
            }

            // One pager page per convention, counted from newId because that list is filled for
            // every non-null entry.
            NUM_NEW_CONVS_PAGES = newId.size();

            labelTutti = (TextView) rootView.findViewById(R.id.labelTutti);
            labelTutti.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Menu_Activity) getActivity()).displayView(5);
                }
            });

            setupViewPager();

            setupViewPagerFilms();

            // The spinner is turned on before refreshAllData, so the reload is visible to the
            // user.
            if (isChangedCity()) {
                swipeContainer.setRefreshing(true);
                refreshAllData();
            }
        }
    }

    /**
     * Shows the films section only when Menu_Activity has at least one film. A null or empty list,
     * or any exception while setting it up, hides it.
     */
    public void setupViewPagerFilms() {

        if(((Menu_Activity) getActivity()).films != null && ((Menu_Activity) getActivity()).films.size() > 0) {

            Log.d("setupViewPagerFilms", ": "+((Menu_Activity) getActivity()).films.size());

            layFilms = (RelativeLayout) rootView.findViewById(R.id.relLayFilms);
            layFilms.setVisibility(View.VISIBLE);

            try {

                // From API 22 (LOLLIPOP_MR1) on, the films go into a horizontal RecyclerView with
                // a single section holding every film. Older versions use HeightWrappingViewPager.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {

                    SectionFilmsDataModel dm = new SectionFilmsDataModel(); // first RecyclerView Item

                    dm.setAllItemsInSection(((Menu_Activity) getActivity()).films);
                    allSampleData = new ArrayList<SectionFilmsDataModel>();
                    allSampleData.add(dm);

                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

                    RecyclerView my_recycler_view = (RecyclerView) rootView.findViewById(R.id.recyclerFilms);

                    // This is valid only while the RecyclerView's size does not depend on how many
                    // films the adapter holds.
                    my_recycler_view.setHasFixedSize(true);
                    my_recycler_view.setLayoutManager(linearLayoutManager);
                    my_recycler_view.setAdapter(new RecyclerFilmsDataAdapter(getContext(), allSampleData));
                    my_recycler_view.setVisibility(View.VISIBLE);

                } else {
                    viewPagerFilms = null;
                    viewPagerFilms = (HeightWrappingViewPager) rootView.findViewById(R.id.pagerFilms);
                    viewPagerFilms.setAdapter(new MyPagerAdapterFilms(getChildFragmentManager()));
                    viewPagerFilms.setVisibility(View.VISIBLE);

                    // An adapter with no pages hides the section instead of showing an empty
                    // pager.
                    if(viewPagerFilms.getAdapter().getCount() == 0) {
                        hideFilms();
                    } else {

                        viewPagerFilms.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrollStateChanged(int arg0) {
                                // Swipe refresh is enabled only while the pager is idle or
                                // settling. It is disabled during a drag, so a horizontal swipe is
                                // not taken as a pull-to-refresh.
                                enableDisableSwipeRefresh(arg0 == ViewPager.SCROLL_STATE_IDLE || arg0 == ViewPager.SCROLL_STATE_SETTLING);
                            }

                            @Override
                            public void onPageScrolled(int arg0, float arg1, int arg2) {
                            }

                            @Override
                            public void onPageSelected(int arg0) {
                            }
                        });

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                hideFilms();
            }

        } else {
            hideFilms();
        }
    }


}
