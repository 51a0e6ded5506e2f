/*
 * Hosts two tabs for choosing a recording, SelectMyRecordingFragment and
 * SelectSearchRecordingFragment, in a ViewPager tied to a TabLayout, with two back controls that
 * both finish the activity. The fragments are created once in onCreate and kept in the adapter,
 * which also serves each tab title by position. setupViewPager runs before setupWithViewPager so
 * that the TabLayout finds an adapter with its titles already attached.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import zalroria.ikara.R;

public class RecordingsActivity extends AppCompatActivity {
    private Context context = null;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_recordings);


        TextView title = (TextView) this.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.global_recording));
        // Both the layout_left area and the left2 button finish the activity.
        RelativeLayout backBtn = (RelativeLayout) this.findViewById(R.id.layout_left);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordingsActivity.this.finish();
            }
        });
        Button backBtn2 = (Button) this.findViewById(R.id.left2);
        backBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordingsActivity.this.finish();
            }
        });
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout= (TabLayout) findViewById(R.id.tabs);

        setupViewPager(viewPager);

        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new SelectMyRecordingFragment(), getResources().getString(R.string.global_my_recording));
        adapter.addFragment(new SelectSearchRecordingFragment(), getResources().getString(R.string.global_search));
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps two parallel lists that addFragment fills together, so index i in each describes the
     * same page.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Returns the stored instance rather than creating a new one, so a page always maps to the
         * fragment added in setupViewPager.
         */
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            super.restoreState(state, loader);

        }

        @Override
        public int getItemPosition(Object object) {
            // refresh all fragments when data set changed
            return PagerAdapter.POSITION_NONE;
        }




        /**
         * Titles come from the list filled by addFragment, in the same order as the fragments.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
