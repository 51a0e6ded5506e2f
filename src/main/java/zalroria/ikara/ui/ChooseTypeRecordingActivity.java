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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Song;

/**
 * The song chosen for singing (the "song" extra): sing it solo, or record a request for a duet
 * after marking the lyric lines. Below, tabs list the song's recordings and its duet requests.
 */
public class ChooseTypeRecordingActivity extends AppCompatActivity implements View.OnClickListener {
    Song song;
    TabLayout tabLayout;
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_type_recording);

        Bundle intent = getIntent().getExtras();
        if (intent != null) {
            song = (Song) intent.getSerializable("song");
        }

        TextView songName = (TextView) findViewById(R.id.song_name);
        songName.setText(song.songName);
        TextView singerName = (TextView) findViewById(R.id.lyric_singer);
        singerName.setText(song.owner != null && song.owner.name != null ? song.owner.name : song.singerName);
        TextView viewCounter = (TextView) findViewById(R.id.viewcounter);
        viewCounter.setText(song.viewCounter != null ? song.viewCounter : "0");
        ImageView songImage = (ImageView) findViewById(R.id.ic_viewcounter);
        if (song.thumbnailUrl != null) {
            Picasso.with(this).load(song.thumbnailUrl).fit().centerCrop().placeholder(R.drawable.image_loading).into(songImage);
        }

        ((Button) findViewById(R.id.btnGoBack)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnSolo)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnAsk4Duet)).setOnClickListener(this);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // The song's recordings load when their list is shown, the duet requests by themselves.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f instanceof RecordingOfSongFragment) {
                    ((RecordingOfSongFragment) f).refresh();
                }
            }
        }, false);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new RecordingOfSongFragment(), getResources().getString(R.string.global_recording));
        adapter.addFragment(new Ask4DuetRecordingsOfSongFragment(), getResources().getString(R.string.ask4duet_recording));
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnGoBack:
                finish();
                break;
            case R.id.btnSolo: {
                Utils.restartAppIfNeeded(this);
                MainActivity.ikaraPlayer.performanceType = "SOLO";
                Intent prepare = new Intent(this, PreparePlayerActivity.class);
                Bundle b = new Bundle();
                b.putInt("tone", 0);
                b.putSerializable("song", song);
                prepare.putExtras(b);
                startActivity(prepare);
                break;
            }
            case R.id.btnAsk4Duet: {
                // The duet lyric editor sets the performance type once the lines are marked.
                Intent edit = new Intent(this, EditLyricForDuetActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("song", song);
                edit.putExtras(b);
                startActivity(edit);
                break;
            }
            default:
                break;
        }
    }

    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public ViewPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        // Pages are created with the song as argument
        @Override
        public Fragment getItem(final int position) {
            Fragment fragment = position == 0 ? new RecordingOfSongFragment() : new Ask4DuetRecordingsOfSongFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("song", song);
            fragment.setArguments(bundle);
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

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
