/*
 * Shows the song details of one recording plus two tabs of duet recordings, hot and new, for that
 * recording, which arrives as the "recording" intent extra. The ask-for-duet button marks both
 * MainActivity's shared player and the recording as a duet, then opens PreparePlayerActivity with
 * the recording and a tone of 0. MainActivity.isChildActivityShowing is set true at the end of
 * onCreate and cleared in onDestroy. The pager builds its page fragments on demand in getItem,
 * while the instances passed to addFragment only fix the page count and titles.
 */
package zalroria.ikara.ui;

import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Recording;

public class AskDuetActivity extends AppCompatActivity implements View.OnClickListener {
    Recording recording;
    TabLayout tabLayout;
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ask_duet_activity);
        // Keeps the screen on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // recording is read without a null check below, so the activity must be started with the
        // "recording" extra.
        Bundle intent = getIntent().getExtras();
        if (intent != null) {
            recording = (Recording) intent.getSerializable("recording");
        }

        TextView songName = (TextView) findViewById(R.id.song_name);
        songName.setText(recording.song.songName);
        RelativeLayout removeBanner = (RelativeLayout) findViewById(R.id.remove_banner);
        removeBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button goBack = (Button) findViewById(R.id.btnGoBack);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button ask4Duet = (Button) findViewById(R.id.ask_4_duet);
        ask4Duet.setOnClickListener(this);

        TextView copyrightTextView = (TextView) findViewById(R.id.copyright);
        TextView lyricSingerTextView = (TextView) findViewById(R.id.lyric_singer);
        ImageView songViewCounterImage = (ImageView) findViewById(R.id.ic_viewcounter);
        TextView viewCounterTextView = (TextView) findViewById(R.id.viewcounter);

        copyrightTextView.setText(recording.song.songName);
        lyricSingerTextView.setText(recording.owner.name);

        // The thumbnail is scaled to fill the view with a center crop, and the placeholder shows
        // until the image loads.
        Picasso.with(this).load(recording.song.thumbnailUrl).fit().centerCrop().placeholder(R.drawable.image_loading).into(songViewCounterImage);

        if (recording.featCounter != null) {
            // Appending "" turns the counter into text; a null counter is shown as "0".
            viewCounterTextView.setText(recording.featCounter + "");
        } else {
            viewCounterTextView.setText("0");
        }

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // These instances only count pages and supply titles; getItem creates the fragments the
        // pager actually shows.
        adapter.addFragment(new GetHotDuetRecordingsOfRecordingFragment(), getResources().getString(R.string.hot_duets));
        adapter.addFragment(new GetNewDuetRecordingsOfRecordingFragment(), getResources().getString(R.string.new_duets));
        viewPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(viewPager);
        // Set only after the whole screen is built, and cleared in onDestroy.
        MainActivity.isChildActivityShowing = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainActivity.isChildActivityShowing = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ask_4_duet:
                // Runs before MainActivity's player is dereferenced on the next line.
                Utils.restartAppIfNeeded(this);
                // The player and the recording passed on both carry the "DUET" type before the
                // next activity starts.
                MainActivity.ikaraPlayer.performanceType = "DUET";
                recording.performanceType = "DUET";

                Intent createRecordingActivity = new Intent(AskDuetActivity.this, zalroria.ikara.ui.PreparePlayerActivity.class);
                Bundle b = new Bundle();
                // The next activity receives a tone of 0 together with the recording.
                b.putInt("tone", 0);
                b.putSerializable("recording", recording);
                createRecordingActivity.putExtras(b);
                startActivity(createRecordingActivity);
                break;
            default:
                break;
        }
    }

    /**
     * getCount comes from the fragments list and getPageTitle from the titles list, both filled
     * only through addFragment.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public ViewPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        // Pages are created fresh with the current recording as argument
        @Override
        public Fragment getItem(final int position) {
            // Each page gets a new fragment whose arguments hold the current recording; any
            // position other than 0 or 1 returns null.
            Fragment fragment = null;
            switch (position) {
                case 0: {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("recording", recording);
                    fragment = new GetHotDuetRecordingsOfRecordingFragment();
                    fragment.setArguments(bundle);
                    return fragment;
                }
                case 1: {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("recording", recording);
                    fragment = new GetNewDuetRecordingsOfRecordingFragment();
                    fragment.setArguments(bundle);
                    return fragment;
                }
            }
            return fragment;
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
         * Returning POSITION_NONE makes the pager rebuild its pages through getItem whenever the
         * adapter is notified of a change.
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

}
