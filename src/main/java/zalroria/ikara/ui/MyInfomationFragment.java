/*
 * Builds the profile tab for the user held in the static MainActivity.currentUser and hosts a
 * three-page pager of that user's content. onCreateView inflates the layout, wires every tappable
 * view to onClick and fills the pager. Each onResume passes the static user to bindUser, which
 * shows either a connect button or the profile depending on whether facebookId is set. refresh and
 * reload reach through the pager into its first two pages, so they need onCreateView to have run
 * first.
 */
package zalroria.ikara.ui;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.BlurTransformation;
import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import me.henrytao.smoothappbarlayout.base.ObservableFragment;
import me.henrytao.smoothappbarlayout.base.ObservablePagerAdapter;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.User;

/**
 * Profile tab showing the current user's details, with three pages of that user's content. It reads
 * the user from MainActivity.currentUser.
 */
public class MyInfomationFragment extends Fragment implements
		View.OnClickListener {

	private ImageView coverImage, avatarImage;

	private TextView nameText, followerText, idText, followingText,
			locationText;
	Button connectButton;
	User user;
	/**
	 * Set to true once the cover image load starts, so later binds leave the cover alone; nothing
	 * shown here resets it for this instance.
	 */
	boolean blurred;

	/**
	 * Captured in onCreateView and reused for Picasso loads, intents and dialogs.
	 */
	private Context context;
	TabLayout tabLayout;
	ViewPager viewPager;
	ImageView genderIcon;
	LinearLayout infoLayout;
	RelativeLayout profileLayout;
	LinearLayout settingsLayout;
	Button settingsButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.context = getContext();
		View v = inflater
				.inflate(R.layout.fragment_myinfo, container, false);

		TextView titleText = (TextView) v.findViewById(R.id.titleText);
		titleText.setText(getResources().getString(R.string.info_personal));
		settingsButton = (Button) v.findViewById(R.id.btnSettings);
		settingsButton.setOnClickListener(this);

		coverImage = (ImageView) v.findViewById(R.id.coverImage);
		avatarImage = (ImageView) v.findViewById(R.id.avatarImage);
		nameText = (TextView) v.findViewById(R.id.nameText);
		followerText = (TextView) v.findViewById(R.id.followerText);
		idText = (TextView) v.findViewById(R.id.idText);
		followingText = (TextView) v.findViewById(R.id.followingText);
		locationText = (TextView) v.findViewById(R.id.locationText);
		connectButton = (Button) v.findViewById(R.id.connectButton);
		settingsLayout = (LinearLayout) v.findViewById(R.id.settingsLayout);

		profileLayout = (RelativeLayout) v.findViewById(R.id.profileLayout);
		genderIcon = (ImageView) v.findViewById(R.id.genderIcon);
		LinearLayout lnFollower = (LinearLayout) v
	            .findViewById(R.id.lnFollower);
	    LinearLayout lnFollowing = (LinearLayout) v.findViewById(R.id.lnFollowing);
		infoLayout = (LinearLayout) v.findViewById(R.id.infoLayout);

		tabLayout = (TabLayout) v.findViewById(R.id.sliding_tabs);
		viewPager = (ViewPager) v.findViewById(R.id.viewpager);
		ViewPager mViewPager = viewPager;

		// Page order is a contract: refresh and reload cast position 0 to MyRecordingFragment and
		// position 1 to GetMyAsk4DuetRecordingsFragment, so reordering these calls breaks those
		// casts.
		final ViewPagerAdapter mPagerAdapter = new ViewPagerAdapter(
				getChildFragmentManager());
		mPagerAdapter.addFragment(new MyRecordingFragment(), getResources().getString(R.string.title_my_kara));
		mPagerAdapter.addFragment(new GetMyAsk4DuetRecordingsFragment(), getResources().getString(R.string.ask4duet_recording));
		mPagerAdapter.addFragment(new ImageFragment(), getResources().getString(R.string.my_images));
		mViewPager.setAdapter(mPagerAdapter);
		// With three pages, a limit of 3 keeps both other pages alive whichever page is shown.
		mViewPager.setOffscreenPageLimit(3);

		// Tab labels come from ViewPagerAdapter.getPageTitle, in the order the pages were added.
		tabLayout.setupWithViewPager(viewPager);

		idText.setOnClickListener(this);
		connectButton.setOnClickListener(this);
		lnFollower.setOnClickListener(this);
		lnFollowing.setOnClickListener(this);
		settingsLayout.setOnClickListener(this);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebinding on every resume re-renders from the static user after returning from settings,
		// follower or following screens.
		bindUser(MainActivity.currentUser);

	}

	/**
	 * Expects MainActivity.currentUser to be non-null, because unlike bindUser it creates no
	 * fallback user. It toggles only the connect button and the profile layout, not infoLayout.
	 */
	public final void refresh() {
		if (MainActivity.currentUser.facebookId == null) {
			connectButton.setVisibility(View.VISIBLE);
			profileLayout.setVisibility(View.GONE);
		} else {
			profileLayout.setVisibility(View.VISIBLE);
			connectButton.setVisibility(View.GONE);
		}
		// Resets this shared static counter to 0 before page 0 is asked to load.
		MyRecordingFragment.loadedCount = 0;
		// getItem returns the instance stored by addFragment rather than a new one, so the cast
		// reaches the page object that was added.
		FragmentStatePagerAdapter pagerAdapter = (FragmentStatePagerAdapter) viewPager
				.getAdapter();
		((MyRecordingFragment) pagerAdapter.getItem(0)).loadRecordings();
	}

	public final void bindUser(User newUser) {

		// Assigned before the null fallback below, so a null argument leaves user null and every
		// profile field update is skipped.
		this.user = newUser;

		if (MainActivity.currentUser == null) {
			MainActivity.currentUser = new User();
			MainActivity.currentUser.userId = Utils
					.getCachedDeviceId(this.context);
		}

		// Visibility follows the static user's facebookId, not the passed-in user's.
		if (MainActivity.currentUser.facebookId == null) {
			connectButton.setVisibility(View.VISIBLE);
			infoLayout.setVisibility(View.GONE);
			profileLayout.setVisibility(View.GONE);
		} else {
			infoLayout.setVisibility(View.VISIBLE);
			profileLayout.setVisibility(View.VISIBLE);
			connectButton.setVisibility(View.GONE);
			if (user != null) {
				if (user.name != null) {
					nameText.setText(user.name);
				} else {
					nameText.setText(getResources().getString(
							R.string.unkown_name));
				}
				// The avatar reloads on every bind, while the cover loads only on the first bind
				// with an image link.
				if (user.profileImageLink != null) {

					Picasso.with(this.context)
							.load(user.profileImageLink)
							.transform(new CropCircleTransformation())
							.fit().centerCrop()
							.placeholder(R.drawable.default_placeholder)
							.into(avatarImage);
					// The blurred cover is loaded only once
					if (!blurred) {
						blurred = true;
						// Below Honeycomb the cover loads unblurred. The blurred flag is set on
						// both branches.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							Picasso.with(this.context)
									.load(user.profileImageLink)
									.transform(new BlurTransformation(
											this.context)).fit().centerCrop()
									.placeholder(R.drawable.app_bg)
									.into(coverImage);

						} else {
							Picasso.with(this.context)
									.load(user.profileImageLink).fit().centerCrop()
									.placeholder(R.drawable.app_bg)
									.into(coverImage);

						}
					}
				}

				// The uid is copied into the static user so the idText tap can copy it. For
				// example, uid "123" displays "ID 123".
				if (user.uid != null) {
					idText.setText("ID " + user.uid);
					MainActivity.currentUser.uid = user.uid;
				} else {
					idText.setText("");
				}

				followerText.setText(String.valueOf(user.followedNo));
				followingText.setText(String.valueOf(user.followingNo));

				if (user.location != null) {
					locationText.setText(String.valueOf(user.location));
				} else {
					locationText.setText(String.valueOf(getResources()
							.getString(R.string.unkown_name)));
				}
				// compareTo equal to 0 means an exact, case-sensitive match on "female"; null or
				// any other value shows the male icon.
				if (user.gender != null && user.gender.compareTo("female") == 0) {
					genderIcon.setBackgroundResource(R.drawable.ic_gender_female);
				} else {
					genderIcon.setBackgroundResource(R.drawable.ic_gender_male);
				}
				
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnSettings:
		// Both settings controls fall through to the same SettingActivity launch.
		case R.id.settingsLayout: {
			Intent i = new Intent(this.context, SettingActivity.class);
			startActivity(i);

			break;
		}
		case R.id.connectButton:
			// The dialog opens only while no facebookId is set; otherwise the tap does nothing.
			if (MainActivity.currentUser.facebookId == null) {
				FacebookConnectDialog connectDialog = new FacebookConnectDialog(
						context);
				connectDialog.show();
			}

			break;
		case R.id.idText:
			if (MainActivity.currentUser.facebookId == null) {
				FacebookConnectDialog connectDialog = new FacebookConnectDialog(
						context);
				connectDialog.show();
			} else {
				// String concatenation turns a null uid into the text "null".
				String text = "" + MainActivity.currentUser.uid;
				// API levels below Honeycomb use the older text clipboard; newer ones put a
				// plain-text ClipData. Any exception is logged, and the toast is skipped because
				// it sits inside the try.
				try {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						android.text.ClipboardManager clipboard = (ClipboardManager) getContext()
								.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(text);
					} else {
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext()
								.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = android.content.ClipData.newPlainText(
								"Text", text);
						clipboard.setPrimaryClip(clip);
					}

					Utils.showToast(getContext(),
							"Đã copy ID vào bộ nhớ");
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}

			break;
		case R.id.lnFollower: {
		     Intent intent = new Intent(this.context, FollowerActivity.class);
	            Bundle bundle = new Bundle();
	            // FollowerActivity receives the facebookId as a serializable extra under the key
	            // "facebookId".
	            bundle.putSerializable("facebookId", MainActivity.currentUser.facebookId); // Your id
	            intent.putExtras(bundle);
	            startActivity(intent);
	            break;
		}
		case R.id.lnFollowing: {
		     Intent intent = new Intent(this.context, FollowingActivity.class);
	            Bundle bundle = new Bundle();
	            bundle.putSerializable("facebookId", MainActivity.currentUser.facebookId); // Your id
	            intent.putExtras(bundle);
	            startActivity(intent);
	            break;
		}
		default:
			break;
		}
	}

	/**
	 * Refreshes only pages 0 and 1; the images page is not touched. The views must already have
	 * been created.
	 */
	public final void reload() {
		FragmentStatePagerAdapter pagerAdapter = (FragmentStatePagerAdapter) viewPager
				.getAdapter();
		((MyRecordingFragment) pagerAdapter.getItem(0)).refreshViews();
		((GetMyAsk4DuetRecordingsFragment) pagerAdapter.getItem(1))
				.refreshViews();
	}

	/**
	 * Holds pages and titles in two parallel lists, so index i of titles labels index i of
	 * fragments.
	 */
	class ViewPagerAdapter extends FragmentStatePagerAdapter implements
			ObservablePagerAdapter {
		private final List<Fragment> fragments = new ArrayList<>();
		private final List<String> titles = new ArrayList<>();

		public ViewPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions outside the added range throw from List.get.
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		public final void addFragment(Fragment fragment, String tabName) {
			fragments.add(fragment);
			titles.add(tabName);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE tells ViewPager that no existing page keeps its place, so
			// notifyDataSetChanged destroys and re-instantiates every page through getItem.
			return FragmentStatePagerAdapter.POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		@Override
		public ObservableFragment getObservableFragment(int position) {
			// Pages that are not ObservableFragment yield null for the smooth app bar library.
			return getItem(position) instanceof ObservableFragment ? (ObservableFragment) getItem(position)
					: null;
		}

	}

}
