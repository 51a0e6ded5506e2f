/*
 * Shows another user's profile: a header with name, ID, follower counts, location, gender and
 * images, above three swipeable tabs of recordings, duet asks and images. onCreate reads a User
 * from the intent extras, finds the views, builds the pager and leaves the chat and friend
 * controls disabled. bindUser, which the recordings tab calls when a server reply carries a user,
 * enables those controls and fills the header. The friend controls send a signed add or remove
 * request. While the activity is resumed, a broadcast with the music service action makes the
 * first tab redraw its list. The static context field is how that tab reaches this activity.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import zalroria.ikara.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.BlurTransformation;
import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import me.henrytao.smoothappbarlayout.base.ObservableFragment;
import me.henrytao.smoothappbarlayout.base.ObservablePagerAdapter;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.AddFriendRequest;
import zalroria.ikara.serializable.AddFriendResponse;
import zalroria.ikara.serializable.RemoveFriendRequest;
import zalroria.ikara.serializable.RemoveFriendResponse;
import zalroria.ikara.serializable.User;

public class UserActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the most recently created or resumed instance, and is cleared when that instance is
     * destroyed. UserRecordingFragment reads it in onCreateView and casts it back to UserActivity
     * to call bindUser.
     */
    public static Context context;
    /**
     * Static and shared by every instance, but recreated in each onCreate; onActivityResult
     * forwards every result to it so any callbacks registered on it receive them.
     */
    public static CallbackManager callbackManager;
    private ImageView backgroundImage;
    private ImageView profileImage;
    private TextView nameText;
    private TextView followedText;
    private TextView uidText;
    private TextView followingText;
    private TextView locationText;
    private Button friendButton;
    private LinearLayout friendLayout;
    private ImageView friendImage;
    /**
     * Starts as the "user" extra and stays null if the intent has none; bindUser replaces it with
     * the server's copy, and showFriendStatus writes its friendStatus.
     */
    private User user;
    private String facebookId;
    /**
     * Registered only between onResume and onPause, so it fires only while this screen is in the
     * foreground. Position 0 is the UserRecordingFragment added first in onCreate, so that order
     * must not change. refreshList does nothing until that fragment has built its view.
     */
    private BroadcastReceiver musicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((UserRecordingFragment) ((FragmentStatePagerAdapter) viewPager.getAdapter()).getItem(0))
                    .refreshList();
        }
    };
    LinearLayout contentLayout;
    Toolbar toolbar;
    TextView toolbarTitle;
    AppBarLayout appBarLayout;
    ViewPager viewPager;
    TabLayout tabLayout;
    LinearLayout chatLayout;
    ImageView chatImage;
    Button chatButton;
    ImageView genderImage;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_item_view);
        // FLAG_KEEP_SCREEN_ON keeps the display from sleeping while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Set before the pager is built, because the fragments read it later in their onCreateView
        // and cast it back to this class.
        context = this;
        callbackManager = CallbackManager.Factory.create();

        // Without extras, user stays null until bindUser runs; the follower and following
        // listeners dereference it when tapped.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            user = (User) extras.getSerializable("user");
            facebookId = extras.getString("facebookId");
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        backgroundImage = (ImageView) findViewById(R.id.userScreenHeaderImageView);
        profileImage = (ImageView) findViewById(R.id.userScreenProfileImageView);
        nameText = (TextView) findViewById(R.id.userScreenNameTextView);
        uidText = (TextView) findViewById(R.id.userScreenUidTextView);
        followedText = (TextView) findViewById(R.id.userScreenFollowedNoTextView);
        followingText = (TextView) findViewById(R.id.userScreenFollowingNoTextView);
        locationText = (TextView) findViewById(R.id.userLocation);
        genderImage = (ImageView) findViewById(R.id.userScreenGenderImageView);
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);

        Button btnLogin = (Button) findViewById(R.id.imgReLogin);
        RelativeLayout btnRetry = (RelativeLayout) findViewById(R.id.retryLayout);
        // Shows the retry layout and hides the re-login button from the shared layout; neither
        // gets a listener here.
        btnRetry.setVisibility(View.VISIBLE);
        btnLogin.setVisibility(View.GONE);

        LinearLayout lnFollower = (LinearLayout) findViewById(R.id.userScreenFollowerLinearLayout);
        LinearLayout lnFollowing = (LinearLayout) findViewById(R.id.userScreenFollowedLinearLayout);

        contentLayout = (LinearLayout) findViewById(R.id.content_layout);

        lnFollower.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the viewed user's facebookId under the key "facebookId", the same key
                // that FollowingActivity gets below.
                Intent intent = new Intent(context, FollowerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("facebookId", user.facebookId);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        lnFollowing.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FollowingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("facebookId", user.facebookId);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The tab order set here is relied on: the receiver reads position 0 as the recordings
        // fragment.
        ViewPagerAdapter viewViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewViewPagerAdapter
                .addFragment(new UserRecordingFragment(), getResources().getString(R.string.all));
        viewViewPagerAdapter.addFragment(new GetAsk4DuetRecordingsFragment(),
                getResources().getString(R.string.ask));
        viewViewPagerAdapter.addFragment(new ImageFragment(),
                getResources().getString(R.string.images));

        viewPager.setAdapter(viewViewPagerAdapter);
        // With three tabs and a limit of 3, every page stays alive, so the recordings fragment
        // loads and calls bindUser whichever tab is on screen.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setupWithViewPager(viewPager);

        chatLayout = (LinearLayout) findViewById(R.id.ln_chat);
        chatImage = (ImageView) findViewById(R.id.imgChat);
        chatButton = (Button) findViewById(R.id.btnChat);

        chatLayout.setOnClickListener(this);
        chatImage.setOnClickListener(this);
        chatButton.setOnClickListener(this);

        // Chat and friend actions stay off until bindUser has the server's user, whose
        // friendStatus onClick depends on.
        chatLayout.setEnabled(false);
        chatImage.setEnabled(false);
        chatButton.setEnabled(false);

        friendButton = (Button) findViewById(R.id.btnAddFriend);
        friendImage = (ImageView) findViewById(R.id.imgAddFriend);
        friendLayout = (LinearLayout) findViewById(R.id.lnAddFriend);

        friendButton.setOnClickListener(this);
        friendImage.setOnClickListener(this);
        friendLayout.setOnClickListener(this);

        friendButton.setEnabled(false);
        friendImage.setEnabled(false);
        friendLayout.setEnabled(false);

        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);

        // Set true for as long as a user screen exists; onDestroy sets it back to false.
        MainActivity.userScreenOpen = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MainActivity.userScreenOpen = false;
        // Cleared only if the field still points here, so destroying an older instance after a
        // newer one has taken the field keeps the newer reference.
        if (context == this) {
            context = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is never left registered while
        // paused.
        this.unregisterReceiver(this.musicReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Taken back on resume, so returning to this instance after another UserActivity has
        // overwritten the field points it here again.
        context = this;
        this.registerReceiver(this.musicReceiver, new IntentFilter("zalroria.ikara.musicservices"));
    }

    /** Stores the friend status on the user and shows it on the button and icon. */
    private void showFriendStatus(boolean friend) {
        // Uses the same two literals that onClick and bindUser compare against.
        user.friendStatus = friend ? "FRIEND" : "NOTFRIEND";
        friendButton.setText(getResources().getString(friend ? R.string.unfriend : R.string.add_friend));
        friendImage.setBackgroundResource(friend ? R.drawable.img_unfriend2 : R.drawable.img_addfriend2);
    }

    @Override
    public void onClick(View view) {
        // Each control has three views (button, icon, layout) that all trigger the same action.
        switch (view.getId()) {
            case R.id.btnAddFriend:
            case R.id.imgAddFriend:
            case R.id.lnAddFriend:
                // A signed-in user with a facebookId can act; otherwise a connect dialog opens
                // instead.
                if (MainActivity.currentUser.facebookId != null) {
                    // friendStatus is non-null here because these controls are enabled only by
                    // bindUser, which turns null into "NOTFRIEND". Any value other than
                    // "NOTFRIEND" takes the remove branch.
                    if (user.friendStatus.compareTo("NOTFRIEND") == 0) {
                        AddFriendRequest addFriendRequest = new AddFriendRequest();
                        addFriendRequest.userId = Utils.getCachedDeviceId(context);
                        addFriendRequest.language = AppConstants.language;
                        addFriendRequest.platform = "ANDROID";
                        addFriendRequest.fromFacebookId = MainActivity.currentUser.facebookId;
                        addFriendRequest.password = MainActivity.currentUser.password;
                        addFriendRequest.toFacebookId = user.facebookId;

                        // The request is serialised to JSON and signed, and only the signed string
                        // is sent as the call's argument.
                        String objectAsString = Utils.toJson(addFriendRequest);
                        String dataSig = DigitalSignature.sign(objectAsString);
                        Server.api.addFriend(dataSig)
                                .enqueue(new Callback<AddFriendResponse>() {
                                    @Override
                                    public void onFailure(
                                            Throwable t) {
                                        // A network failure restores the not-friend state that was
                                        // shown before the tap.
                                        showFriendStatus(false);
                                    }

                                    @Override
                                    public final void onResponse(
                                            Response<AddFriendResponse> response) {
                                        // Success needs a body whose status is exactly "OK"; a
                                        // missing body or any other status counts as failure.
                                        if (response.body() == null || !"OK".equals(response.body().status))
                                            showFriendStatus(false);
                                    }
                                });

                        // The local status and button flip right after enqueueing, without waiting
                        // for the reply. A failed request flips them back.
                        showFriendStatus(true);
                    } else {
                        RemoveFriendRequest removeFriendRequest = new RemoveFriendRequest();
                        removeFriendRequest.userId = Utils.getCachedDeviceId(context);
                        removeFriendRequest.language = AppConstants.language;
                        removeFriendRequest.platform = "ANDROID";
                        removeFriendRequest.fromFacebookId = MainActivity.currentUser.facebookId;
                        removeFriendRequest.password = MainActivity.currentUser.password;
                        removeFriendRequest.toFacebookId = user.facebookId;

                        String objectAsString = Utils.toJson(removeFriendRequest);
                        final String dataSig = DigitalSignature.sign(objectAsString);
                        Server.api.removeFriend(dataSig)
                                .enqueue(new Callback<RemoveFriendResponse>() {

                                    @Override
                                    public void onFailure(Throwable t) {
                                        // Failure here restores the friend state, the mirror of
                                        // the add branch.
                                        showFriendStatus(true);
                                    }

                                    @Override
                                    public final void onResponse(
                                            Response<RemoveFriendResponse> response) {
                                        if (response.body() == null || !"OK".equals(response.body().status))
                                            showFriendStatus(true);
                                    }
                                });
                        // As in the add branch, the state flips at once and a failed request flips
                        // it back.
                        showFriendStatus(false);
                    }
                } else {
                    // Same fallback as the chat action when no facebookId is present.
                    FacebookConnectDialog dlg = new FacebookConnectDialog(this);
                    dlg.show();
                }

                break;

            case R.id.btnChat:
            case R.id.imgChat:
            case R.id.ln_chat:
                if (MainActivity.currentUser.facebookId != null) {
                    Intent intent = new Intent(this, ChatPrivateAcitivity.class);
                    Bundle bundle = new Bundle();
                    // Hands over the whole User, the server's copy when bindUser has run.
                    bundle.putSerializable("user", user);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    FacebookConnectDialog dlg = new FacebookConnectDialog(this);
                    dlg.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Serves a fixed list of fragment instances in the order they were added, with page titles
     * kept in a parallel list at the same indices.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter implements ObservablePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a fresh bundle holding the current user, but only a fragment that
            // is not yet added gets it, because arguments can't be set on a fragment already
            // attached to its manager.
            Bundle bundle = new Bundle();
            bundle.putSerializable("user", user);
            Fragment fragment = fragments.get(position);
            if (!fragment.isAdded()) {
                fragment.setArguments(bundle);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Must be called before the adapter is set on the pager; fragments and titles grow
         * together so their indices stay matched.
         */
        public final void addFragment(Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed whenever
            // notifyDataSetChanged is called, so it rebuilds them all.
            return FragmentStatePagerAdapter.POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.titles.get(position);
        }

        @Override
        public ObservableFragment getObservableFragment(int position) {
            // Calls getItem twice, and each call rebuilds the arguments bundle as described there.
            return getItem(position) instanceof ObservableFragment ? (ObservableFragment) getItem(
                    position) : null;
        }
    }

    /**
     * Called from the recordings fragment each time a reply carries a user, so it may run several
     * times; every step must tolerate repeating.
     */
    public final void bindUser(User user) {
        contentLayout.setVisibility(View.VISIBLE);
        chatLayout.setEnabled(true);
        chatImage.setEnabled(true);
        chatButton.setEnabled(true);

        friendButton.setEnabled(true);
        friendImage.setEnabled(true);
        friendLayout.setEnabled(true);

        // Checked against the user passed in, which replaces the one shown so far below
        if (user == null || user.facebookId == null) {
            // The friend controls are hidden when there is no facebookId to send as toFacebookId.
            friendLayout.setVisibility(View.GONE);
        } else {
            friendLayout.setVisibility(View.VISIBLE);
        }

        this.user = user;
        if (this.user != null) {
            if (this.user.name != null)
                nameText.setText(user.name);
            else
                nameText.setText(getResources().getString(R.string.anonymous));

            // The toolbar is cleared before inflating, so repeated calls replace the custom bar
            // instead of stacking copies.
            toolbar.removeAllViews();
            View toolbar_normal = getLayoutInflater().inflate(R.layout.toolbar_normal, null);
            toolbar.addView(toolbar_normal);

            toolbarTitle = (TextView) toolbar_normal.findViewById(R.id.toolbar_title_white);
            ImageView imgToolbar = (ImageView) toolbar_normal.findViewById(R.id.toolbarHomeOther);
            RelativeLayout lnToolbar = (RelativeLayout) toolbar_normal
                    .findViewById(R.id.toolbarLayoutHomeOther);
            lnToolbar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            imgToolbar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            toolbarTitle.setText(this.user.name);
            // The title is filled in but kept hidden.
            toolbarTitle.setVisibility(View.GONE);

            if (this.user.profileImageLink != null) {
                Picasso.with(this).load(this.user.profileImageLink).fit().centerCrop()
                        .transform(new CropCircleTransformation()).placeholder(R.drawable.ic_user).into(profileImage);
                // The blurred header is used only on API 11 or later; older devices get the same
                // image unblurred. Both use the bg drawable while loading.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    Picasso.with(this).load(this.user.profileImageLink)
                            .transform(new BlurTransformation(context)).fit().centerCrop().placeholder(R.drawable.bg)
                            .into(backgroundImage);
                } else {
                    Picasso.with(this).load(this.user.profileImageLink).fit().centerCrop().placeholder(R.drawable.bg)
                            .into(backgroundImage);
                }
            }

            if (this.user.uid != null) {
                // With uid 1234, for example, this shows "ID 1234"; with no uid the field is
                // blanked so an earlier value doesn't remain.
                uidText.setText("ID " + this.user.uid);
            } else {
                uidText.setText("");
            }

            // Counts are ints, so String.valueOf shows 0 when the server sends none.
            followedText.setText(String.valueOf(this.user.followedNo));
            followingText.setText(String.valueOf(this.user.followingNo));

            if (this.user.location != null) {
                locationText.setText(String.valueOf(this.user.location));
            } else {
                locationText.setText(String.valueOf(getResources().getString(R.string.anonymous)));
            }

            // A null status becomes "NOTFRIEND": switching on a null string would throw, and
            // onClick then offers add friend. Any other unknown value falls to default and leaves
            // the button as it was.
            if (this.user.friendStatus == null) {
                this.user.friendStatus = "NOTFRIEND";
            }
            switch (this.user.friendStatus) {
                case "FRIEND":
                    friendButton.setText(getResources().getString(R.string.unfriend));
                    friendImage.setBackgroundResource(R.drawable.img_unfriend2);
                    break;
                case "NOTFRIEND":
                    friendButton.setText(getResources().getString(R.string.add_friend));
                    friendImage.setBackgroundResource(R.drawable.img_addfriend2);
                    break;
                default:
                    break;
            }

            // Only the exact string "female" selects the female icon; null or any other value
            // shows the male icon.
            if (this.user.gender == null || this.user.gender.compareTo("female") != 0) {
                genderImage.setBackgroundResource(R.drawable.ic_male_gender);

            } else {
                genderImage.setBackgroundResource(R.drawable.ic_female_gender);
            }
        }
    }
}
