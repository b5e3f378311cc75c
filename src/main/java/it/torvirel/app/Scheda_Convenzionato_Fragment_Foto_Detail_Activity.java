/*
 * Full-screen viewer that pages through the ImageModel list received in the launching intent,
 * opening at the passed position. A ViewPager uses SectionsPagerAdapter to create one
 * PlaceholderFragment per photo, and each fragment loads its URL with Glide. The action bar title
 * follows the selected page's name. Home/Up closes the activity.
 */
package it.torvirel.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import it.torvirel.app.model.ImageModel;

import java.util.ArrayList;

public class Scheda_Convenzionato_Fragment_Foto_Detail_Activity extends AppCompatActivity {
    private ActionBar actionBar;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    public ArrayList<ImageModel> data = new ArrayList<>();

    private ViewPager mViewPager;

    int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_scheda_convenzionato_foto_detail_activity);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        }

        // Both extras come from the photo grid's tap handler; a missing position defaults to 0,
        // i.e. the first photo.
        data = getIntent().getParcelableArrayListExtra("data");

        pos = getIntent().getIntExtra("pos", 0);

        // The initial title is set only for a non-empty name; data.get(pos) needs pos to be within
        // the list.
        if (data != null && data.get(pos).getName() != null && !data.get(pos).getName().equals("")) {
            setTitle(data.get(pos).getName());
        }

        // Create the adapter that will return a fragment for each photo.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), data);

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        // Passing true draws pages in reverse order, which the depth transformer's stacking effect
        // relies on.
        mViewPager.setPageTransformer(true, new DepthPageTransformer());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Called after setAdapter so the pager has pages to select and opens directly on the
        // tapped photo.
        mViewPager.setCurrentItem(pos);


        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {


            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the title in step with the page the user swipes to.
                setTitle(data.get(i).getName());
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photos_detail, menu);
        // Returning false tells Android not to display the menu, even though it has just been
        // inflated.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here; Home/Up closes the detail view.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement

        if (id == android.R.id.home) {
            finish();
            Log.i("Foto Detail Activity", "Back to Gallery");
            return true;

        }


        return super.onOptionsItemSelected(item);
    }

    public static class PlaceholderFragment extends Fragment {

        /**
         * Set from the arguments in setArguments so it is ready when onCreateView runs.
         */
        String url;

        public PlaceholderFragment() {

        }

        @Override
        public void setArguments(Bundle args) {
            super.setArguments(args);
            int section_number = args.getInt("section_number");
            String image_title = args.getString("image_title");
            url = args.getString("image_url");
        }

        public static PlaceholderFragment newInstance(int sectionNumber, String image_text, String image_url) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            args.putString("image_title", image_text);
            args.putString("image_url", image_url);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_scheda_convenzionato_foto_detail_fragment, container, false);

            ImageView imageView = rootView.findViewById(R.id.detail_image);

            // Glide first shows a copy at one tenth of the full size, then swaps in the full image
            // when it is loaded.
            Glide.with(getActivity()).load(url)
                    .thumbnail(0.1f)
                    .into(imageView);

            return rootView;
        }
    }

    /**
     * Builds pages from the list given to the constructor; count, titles and fragments all come
     * from it by position.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public ArrayList<ImageModel> data = new ArrayList<>();

        public SectionsPagerAdapter(FragmentManager fm, ArrayList<ImageModel> data) {
            super(fm);
            this.data = data;
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet for the position; later
         * visits reuse the kept fragment.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class above).

            return PlaceholderFragment.newInstance(position, data.get(position).getName(), data.get(position).getUrl());
        }

        @Override
        public int getCount() {
            // One page per photo, so the pager's valid positions are 0 to data.size() - 1.
            return data.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return data.get(position).getName();
        }
    }
}
