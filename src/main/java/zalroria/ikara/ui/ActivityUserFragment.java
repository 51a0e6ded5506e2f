/*
 * Hosts a two-page tab pager inside a fragment, with a notifications page first and a
 * private-messages page second, each tab showing a custom label-and-icon view. onCreateView
 * registers both pages with an adapter on the child fragment manager, attaches it to the pager,
 * links the tab strip, and then swaps tabs 0 and 1 for inflated custom views. refreshFragments
 * asks the adapter for the page instances and scrolls each one to the top. It needs onCreateView
 * to have run first, and it relies on the pages staying in the order they were added.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import zalroria.ikara.R;

public class ActivityUserFragment extends Fragment {
    private Context context = null;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        View v = inflater.inflate(R.layout.tabviewpager, container, false);

        viewPager = (ViewPager) v.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) v.findViewById(R.id.tabs);
        // Pages are added to this fragment's child fragment manager.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new NotificationFragment(), getResources().getString(R.string.notifications));
        adapter.addFragment(new ChatPrivateFragment(), getResources().getString(R.string.messages));
        viewPager.setAdapter(adapter);
        // With exactly two pages, a limit of 2 keeps both page fragments alive while the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(2);

        // Creates one tab per adapter page, titled from getPageTitle, so getTabAt(0) and
        // getTabAt(1) below only return tabs after this call.
        tabLayout.setupWithViewPager(viewPager);
        // A fresh view is inflated for each tab because one view can have only one parent.
        LinearLayout tab = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
        TextView tabName = (TextView) tab.findViewById(R.id.tab_name);
        ImageView tabIcon = (ImageView) tab.findViewById(R.id.tab_icon);
        tabName.setText(getResources().getString(R.string.notifications));
        tabIcon.setImageResource(R.drawable.ic_notifications);
        tabLayout.getTabAt(0).setCustomView(tab);

        tab = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
        tabName = (TextView) tab.findViewById(R.id.tab_name);
        tabIcon = (ImageView) tab.findViewById(R.id.tab_icon);
        tabName.setText(getResources().getString(R.string.messages));
        tabIcon.setImageResource(R.drawable.ic_chat_private);
        tabLayout.getTabAt(1).setCustomView(tab);

        return v;
    }

    /**
     * The casts depend on position 0 holding NotificationFragment and position 1 holding
     * ChatPrivateFragment, matching the addFragment order in onCreateView.
     */
    public final void refreshFragments() {
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) viewPager.getAdapter();
        ((NotificationFragment) adapter.instantiateItem(null, 0)).scrollToTop();
        ((ChatPrivateFragment) adapter.instantiateItem(null, 1)).scrollToTop();
    }

    /**
     * The fragments and titles lists are parallel: addFragment appends to both, so index i of one
     * pairs with index i of the other.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public ViewPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public final void addFragment(final Fragment fragment, final String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        /**
         * POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged, so
         * pages are recreated rather than kept.
         */
        @Override
        public int getItemPosition(final Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

    }

    /**
     * Only delegates to the superclass; the fragment holds nothing of its own to release.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
