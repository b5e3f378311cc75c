package it.torvirel.app;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import it.torvirel.app.model.HeightWrappingViewPager;

/**
 * Every getActivity() call is cast to Menu_Activity, so this fragment must only be attached to
 * that activity.
 */
public class Menu_Fragment extends Fragment {

    String TAG = "Menu_Fragment";
    View rootView;

    TextView button_accedi;
    TextView text_accedi;
    RelativeLayout layout_accedi;
    LinearLayout container_lay;

    RelativeLayout layFilms;

    HeightWrappingViewPager viewPagerFilms;

    String banner_accedi_label;
    String banner_accedi_text;

    private SwipeRefreshLayout swipeContainer;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putAll(outState);
        Log.i("TAG", "Activity state saved");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_search:
                ((Menu_Activity) getActivity()).displayView(2);
                return true;
            case R.id.action_near:
                ((Menu_Activity) getActivity()).get_location();
                // The nearby view opens only if a location manager exists and the GPS or network
                // provider is enabled; otherwise a toast is shown instead.
                if (((Menu_Activity) getActivity()).locationManager != null && (((Menu_Activity) getActivity()).locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || ((Menu_Activity) getActivity()).locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                    ((Menu_Activity) getActivity()).displayView(2213);
                    ((Menu_Activity) getActivity()).nearFromHome = true;
                } else {
                    ((Menu_Activity) getActivity()).showAToast("GPS non attivo");
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        banner_accedi_label = ((Menu_Activity) getActivity()).banner_accedi_label;
        banner_accedi_text = ((Menu_Activity) getActivity()).banner_accedi_text;

        // A token is requested only when both USER and PASS are set; otherwise notification types
        // are loaded instead.
        if (((Menu_Activity) getActivity()).USER != null && ((Menu_Activity) getActivity()).PASS != null)
            ((Menu_Activity) getActivity()).setToken();
        else
            ((Menu_Activity) getActivity()).getNotificationTypes();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        getActivity().setTitle("Diamond Card");

        // CONTENITORE SWIPE
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchTimelineAsync();
            }
        });
        swipeContainer.setColorSchemeResources(R.color.colorSecondary,
                R.color.colorPrimary,
                R.color.colorPrimaryDark);


        container_lay = (LinearLayout) rootView.findViewById(R.id.container);

        setGraphic();

        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);

        // The flag is cleared before the push is handled, so a notification that opened the app is
        // acted on only once even if this view is rebuilt. It runs only when the launch intent
        // carries both "title" and "message" extras.
        if (((Menu_Activity) getActivity()).push_splash && getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null && getActivity().getIntent().getStringExtra("title") != null && getActivity().getIntent().getStringExtra("message") != null) {
            ((Menu_Activity) getActivity()).push_splash = false;
            ((Menu_Activity) getActivity()).pushNotificationAction(getActivity().getIntent());
        }

        return rootView;
    }

    public void showAccedi() {

        Log.d("Menu_Fragment", "showAccedi");

        layout_accedi = (RelativeLayout) rootView.findViewById(R.id.layout_accedi);
        text_accedi = (TextView) rootView.findViewById(R.id.textview_accedi);
        button_accedi = (TextView) rootView.findViewById(R.id.button_accedi);

        Log.d("banner_accedi_label", ": " + banner_accedi_label);
        Log.d("banner_accedi_text", ": " + banner_accedi_text);

        // The banner is shown only when the label is non-null, non-empty and not the literal text
        // "null". The button text falls back to "Accedi" under the same test. These checks read
        // the activity's current values, not the copies taken in onCreate.
        if (((Menu_Activity) getActivity()).banner_accedi_label != null && !((Menu_Activity) getActivity()).banner_accedi_label.equals("") && !((Menu_Activity) getActivity()).banner_accedi_label.equals("null")) {
            layout_accedi.setVisibility(View.VISIBLE);
            text_accedi.setText(((Menu_Activity) getActivity()).banner_accedi_label);

            if (((Menu_Activity) getActivity()).banner_accedi_text != null && !((Menu_Activity) getActivity()).banner_accedi_text.equals("") && !((Menu_Activity) getActivity()).banner_accedi_text.equals("null"))
                button_accedi.setText(((Menu_Activity) getActivity()).banner_accedi_text);
            else button_accedi.setText("Accedi");
        } else layout_accedi.setVisibility(View.GONE);

        // Re-measures the container so the space of a hidden or shown section is updated.
        if (container_lay != null)
            container_lay.requestLayout();
    }

    public void hideAccedi() {

        Log.d("Menu_Fragment", "hideAccedi");

        // hideAccedi may run before showAccedi has ever looked up the banner views, so it looks
        // them up here. Both methods need rootView, so they must not be called before
        // onCreateView.
        if (layout_accedi == null) {
            layout_accedi = (RelativeLayout) rootView.findViewById(R.id.layout_accedi);
            text_accedi = (TextView) rootView.findViewById(R.id.textview_accedi);
            button_accedi = (TextView) rootView.findViewById(R.id.button_accedi);
        }
        layout_accedi.setVisibility(View.GONE);

        if (container_lay != null)
            container_lay.requestLayout();
    }

    public void hideFilms() {

        Log.d(TAG, "hideFilms");

        // The films header, pager and list are all hidden together.
        layFilms = (RelativeLayout) rootView.findViewById(R.id.relLayFilms);
        layFilms.setVisibility(View.GONE);

        viewPagerFilms = (HeightWrappingViewPager) rootView.findViewById(R.id.pagerFilms);
        viewPagerFilms.setVisibility(View.GONE);

        RecyclerView recyclerFilms = (RecyclerView) rootView.findViewById(R.id.recyclerFilms);
        recyclerFilms.setVisibility(View.GONE);

        if (container_lay != null)
            container_lay.requestLayout();
    }
}
