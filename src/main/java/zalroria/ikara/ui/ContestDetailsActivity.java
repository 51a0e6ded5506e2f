/*
 * Shows one contest, taken from the "contest" serializable extra, in two tabs: details and
 * recordings. A FragmentStatePagerAdapter creates a fresh fragment for each tab, with the contest
 * as its argument. A static Facebook CallbackManager is recreated in onCreate and receives every
 * activity result. While the activity is resumed, a broadcast receiver refreshes the visible tab.
 * loadContestDetails fetches the contest again and pushes it into whichever tab is visible.
 * MainActivity.contestScreenOpen is true from onCreate until onDestroy, and onDestroy also asks
 * MainActivity to refresh its views.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Contest;
import zalroria.ikara.serializable.GetContestRequest;
import zalroria.ikara.serializable.GetContestResponse;

public class ContestDetailsActivity extends BaseActivity {
    /**
     * Static and replaced on every onCreate, so it belongs to the most recently created instance.
     */
    public static CallbackManager callbackManager;
    private Contest contest;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Any broadcast the filter in onResume lets through refreshes only the tab currently on
     * screen.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            refreshCurrentFragment();
        }
    };

    /**
     * Request code 0 is the one ContestDetailsFragment uses to start RecordingsForContestActivity.
     * On return the pager jumps to the recordings tab and reloads it, whatever the result code.
     * instantiateItem with position 1 returns the recordings fragment the adapter already holds.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            viewPager.setCurrentItem(1);
            FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) viewPager.getAdapter();
            ContestRecordingsFragment fragment = (ContestRecordingsFragment) adapter.instantiateItem(null, 1);
            fragment.refreshAdapter();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.contest_details);
        // Keeps the display from sleeping while this screen is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        callbackManager = CallbackManager.Factory.create();
        Bundle bd = getIntent().getExtras();

        if (bd != null) {
            // The intent must carry a Contest under "contest", because its name is read just
            // below.
            contest = (Contest) bd.getSerializable("contest");
        }

        TextView tv = (TextView) findViewById(R.id.txt_header);
        tv.setText(contest.name);

        RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        Button backBtn = (Button) findViewById(R.id.btn_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // These instances only set the page count and titles. getItem builds its own fragments
        // with the contest attached as an argument.
        adapter.addFragment(new ContestDetailsFragment(), getResources().getString(R.string.contest_details_tab));
        adapter.addFragment(new ContestRecordingsFragment(), getResources().getString(R.string.contest_recordings_tab));
        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The tabs take their labels from getPageTitle, in the order addFragment was called.
        tabLayout.setupWithViewPager(viewPager);
        MainActivity.contestScreenOpen = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // MainActivity.instance must exist when this screen closes.
        MainActivity.instance.refreshViews();
        MainActivity.contestScreenOpen = false;
    }

    /**
     * getCount reports the size of the fragments list, which is 2 after onCreate. getItem
     * therefore only ever receives 0 or 1.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<Fragment>();
        private final List<String> titles = new ArrayList<String>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 return null. With two pages added they do not occur.
            Fragment fragment = null;
            Bundle bd = null;
            switch (position) {
                case 0:
                    fragment = new ContestDetailsFragment();
                    bd = new Bundle();
                    bd.putSerializable("contest", contest);
                    fragment.setArguments(bd);
                    break;
                case 1:
                    fragment = new ContestRecordingsFragment();
                    bd = new Bundle();
                    bd.putSerializable("contest", contest);
                    fragment.setArguments(bd);
                    break;
            }
            return fragment;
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
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes it possible to reload the PagerAdapter
            return POSITION_NONE;
        }
    }

    /**
     * Fetches the latest state of this contest. Requests to getContest carry the hard-coded
     * package name in addition to the fields that ContestActivity's getContests request sends.
     */
    public final void loadContestDetails() {
        GetContestRequest getContestRequest = new GetContestRequest();
        getContestRequest.userId = Utils.getCachedDeviceId(this);
        getContestRequest.language = AppConstants.language;
        getContestRequest.platform = "ANDROID";
        getContestRequest.gmt = Utils.getTimeZoneOffsetHours();
        getContestRequest.facebookId = MainActivity.currentUser.facebookId;
        getContestRequest.contestId = contest.contestId;
        getContestRequest.packageName = "zalroria.ikara";

        Callback<GetContestResponse> callback = new Callback<GetContestResponse>() {

            @Override
            public final void onResponse(Response<GetContestResponse> response) {
                // A null body or a failure changes nothing on screen.
                if (response.body() == null) {
                    return;
                }
                FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) viewPager.getAdapter();

                // Only the tab on screen gets the new contest. The details tab rebinds its button,
                // and the recordings tab reloads its list.
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        ContestDetailsFragment fragment = (ContestDetailsFragment) adapter.instantiateItem(null, 0);
                        fragment.bindContest(response.body().contest);
                        break;
                    case 1:
                        ContestRecordingsFragment f = (ContestRecordingsFragment) adapter.instantiateItem(null, 1);
                        f.loadRecordings(response.body().contest);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public final void onFailure(Throwable t) {
            }
        };
        Server.api.getContest(DigitalSignature2.sign(Utils.toJson(getContestRequest))).enqueue(callback);
    }

    /**
     * The details tab is refreshed by calling its onResume directly. This is a plain method call,
     * not a lifecycle event. The recordings tab is refreshed through refreshAdapter.
     */
    public final void refreshCurrentFragment() {
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) viewPager.getAdapter();
        switch (viewPager.getCurrentItem()) {
            case 0:
                ContestDetailsFragment fragment = (ContestDetailsFragment) adapter.instantiateItem(null, 0);
                fragment.onResume();
                break;
            case 1:
                ContestRecordingsFragment f = (ContestRecordingsFragment) adapter.instantiateItem(null, 1);
                f.refreshAdapter();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is registered only while the
        // activity is in the foreground.
        unregisterReceiver(refreshReceiver);
    }
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(refreshReceiver, new IntentFilter("zalroria.ikara.musicservices"));
    }
}
