/*
 * Builds a three-page pager with tabs for search results, TopAsk4DuetRecordingsFragment and
 * favorites, and swaps the header between a song search bar and a favorites filter box as pages
 * change. Tapping the song search bar or its button opens SearchAcitivity, and typing in the
 * favorites box filters FavoriteFragment live. The order in which pages are added fixes positions
 * 0 to 2, and the casts, tab setup and page-change logic all depend on those positions.
 * refreshPages and reloadPages reach the same three fragments to scroll them to the top or reload
 * their lists.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnodex.svlibrary.widgets.SearchAcitivity;

import java.util.ArrayList;
import java.util.List;

import zalroria.ikara.R;

public class SongFragment extends Fragment {
    private Context context = null;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Package-private; this is the favorites filter box, cleared whenever the favorites page is
     * selected.
     */
    EditText searchInput;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        View v = inflater.inflate(R.layout.tab_layout, container, false);
        viewPager = ((ViewPager) v.findViewById(R.id.viewpager));
        tabLayout = (TabLayout) v.findViewById(R.id.tablayout);
        final RelativeLayout searchSong = (RelativeLayout) v.findViewById(R.id.searchSong);
        final RelativeLayout searchFavorite = (RelativeLayout) v.findViewById(R.id.search);
        searchInput = (EditText) v.findViewById(R.id.etSearch);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // getItem returns the stored instance from the adapter's list, not a new one, so
                // position 2 is the FavoriteFragment added third; the text is trimmed, so "  abc "
                // filters by "abc".
                FavoriteFragment fragment = (FavoriteFragment) ((FragmentStatePagerAdapter) viewPager.getAdapter()).getItem(2);
                fragment.filter(searchInput.getText().toString().trim());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ImageButton b = (ImageButton) v.findViewById(R.id.searchImg);
        // The button and the search bar both open SearchAcitivity rather than searching inside
        // this fragment.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SearchAcitivity.class);
                startActivity(intent);

            }
        });
        searchSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, SearchAcitivity.class);
                startActivity(intent);
            }
        });
        // Uses the child fragment manager because these pages are nested inside this fragment.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        // Add order sets the positions (0 search, 1 duet list, 2 favorites); changing it breaks
        // every cast and getTabAt index in this class.
        adapter.addFragment(new SearchFragment(), getResources().getString(R.string.found));
        final TopAsk4DuetRecordingsFragment topAsk4DuetRecordingsFragment = new TopAsk4DuetRecordingsFragment();

        adapter.addFragment(topAsk4DuetRecordingsFragment, getResources().getString(R.string.minimatch75));

        adapter.addFragment(new FavoriteFragment(), getResources().getString(R.string.favourites));

        viewPager.setAdapter(adapter);
        // With three pages, a limit of 3 keeps every page alive whichever one is shown.
        viewPager.setOffscreenPageLimit(3);
        // Creates one tab per page from getPageTitle; the custom views below replace their
        // content, so they must come after this call.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 2) {
                    // Clearing the text fires onTextChanged with an empty string, which resets the
                    // favorites filter.
                    searchInput.setText("");
                    searchSong.setVisibility(View.GONE);
                    searchFavorite.setVisibility(View.VISIBLE);
                } else {
                    searchSong.setVisibility(View.VISIBLE);
                    searchFavorite.setVisibility(View.GONE);
                }
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard on every page change, not only when leaving favorites.
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Each tab gets an inflated custom view with the same title the adapter gives, plus an
        // icon; the second and third tabs share an icon.
        LinearLayout tab = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
        TextView tvTabName = (TextView) tab.findViewById(R.id.text1);
        ImageView ivTabIcon = (ImageView) tab.findViewById(R.id.icon);
        tvTabName.setText(getResources().getString(R.string.found));
        ivTabIcon.setImageResource(R.drawable.iconsearchsong);
        tabLayout.getTabAt(0).setCustomView(tab);


        tab = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
        tvTabName = (TextView) tab.findViewById(R.id.text1);
        ivTabIcon = (ImageView) tab.findViewById(R.id.icon);
        tvTabName.setText(getResources().getString(R.string.minimatch75));
        ivTabIcon.setImageResource(R.drawable.chaubongrotay);
        tabLayout.getTabAt(1).setCustomView(tab);



        tab = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
        tvTabName = (TextView) tab.findViewById(R.id.text1);
        ivTabIcon = (ImageView) tab.findViewById(R.id.icon);
        tvTabName.setText(getResources().getString(R.string.favourites));
        ivTabIcon.setImageResource(R.drawable.chaubongrotay);
        tabLayout.getTabAt(2).setCustomView(tab);


        return v;
    }

    public final void refreshPages() {
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) viewPager.getAdapter();
        // instantiateItem with a null container returns the fragment the adapter already holds for
        // that position, so call this only after the pager has created its pages.
        SearchFragment fragment1 = (SearchFragment) adapter.instantiateItem(null, 0);
        fragment1.scrollToTop();
        TopAsk4DuetRecordingsFragment fragment2 = (TopAsk4DuetRecordingsFragment) adapter.instantiateItem(null, 1);
        fragment2.scrollToTop();
        FavoriteFragment fragment3 = (FavoriteFragment) adapter.instantiateItem(null, 2);
        fragment3.scrollToTop();
    }

    public final void reloadPages() {
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) viewPager.getAdapter();
        // Same lookup as refreshPages, but each page reloads its list instead of scrolling.
        SearchFragment fragment1 = (SearchFragment) adapter.instantiateItem(null, 0);
        fragment1.refreshList();
        TopAsk4DuetRecordingsFragment fragment2 = (TopAsk4DuetRecordingsFragment) adapter.instantiateItem(null, 1);
        fragment2.refreshList();
        FavoriteFragment fragment3 = (FavoriteFragment) adapter.instantiateItem(null, 2);
        fragment3.refreshList();
    }

    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * fragments and titles are parallel lists filled only through addFragment, so index n in
         * one matches index n in the other.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public final void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged,
            // so it destroys and recreates the pages.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
