/*
 * Supplies the rows of a ranked user list in a ListView, reading from whatever list setUsers last
 * supplied. getView inflates a new row on every call and chooses the layout by position. Odd
 * multiples of five become an ad card, and every other position shows the user at that index with
 * a rank, score, gender icon, avatar, name and location. Ad cards borrow ad views held in static
 * fields of AdMobActivity and move each one into the current row. Tapping a user row opens
 * UserActivity for that user.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.AdMobActivity;
import zalroria.ikara.ui.UserActivity;

public class TopUserAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<User> users = new ArrayList<>();
	private LayoutInflater inflater = null;

	public TopUserAdapter(final Context context) {
		super();
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Stores the caller's list reference rather than a copy, then asks the attached list view to
	 * redraw; getCount and getView read from whichever list was set last.
	 */
	public final void setUsers(ArrayList<User> data) {
		this.users = data;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.users.size();
	}

	@Override
	public Object getItem(int position) {
		return this.users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so the same user can get a different id after setUsers.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// True only for odd multiples of five, such as 5, 15 and 25; 10 fails the odd test and 7
		// fails the multiple test. The ad card takes the whole row, so the user stored at that
		// index is not shown.
		boolean showAds = position % 5 == 0 && position % 2 != 0;
		if (showAds) {
			// Both branches inflate a new view, so convertView is never reused here.
			vi = inflater.inflate(R.layout.ad_cardview, null);
			LinearLayout adsViewHolder = (LinearLayout) vi.findViewById(R.id.adsViewHolder);
			// Ad sources are tried in order: a loaded primary ad, then the secondary view, then
			// the tertiary view when its ad also exists, otherwise the holder is hidden. A loaded
			// primary ad with a null view hides the holder without trying the others.
			if (AdMobActivity.primaryAd != null && AdMobActivity.primaryAd.isLoaded()) {
				if (AdMobActivity.primaryAdView != null) {
					// A view can have only one parent, so the shared ad view is detached from the
					// row that last showed it before being added here; that earlier row loses its
					// ad.
					ViewGroup parent1 = (ViewGroup) AdMobActivity.primaryAdView.getParent();
					if (parent1 != null) {
						parent1.removeView(AdMobActivity.primaryAdView);
					}
					adsViewHolder.addView(AdMobActivity.primaryAdView);
					adsViewHolder.setVisibility(View.VISIBLE);
				} else {
					adsViewHolder.setVisibility(View.GONE);
				}

			} else if (AdMobActivity.secondaryAdView != null) {
				ViewGroup parent1 = (ViewGroup) AdMobActivity.secondaryAdView.getParent();
				if (parent1 != null) {
					parent1.removeView(AdMobActivity.secondaryAdView);
				}
				adsViewHolder.addView(AdMobActivity.secondaryAdView);
				adsViewHolder.setVisibility(View.VISIBLE);
			} else if (AdMobActivity.tertiaryAdView != null && AdMobActivity.tertiaryAd != null) {
				ViewGroup parent1 = (ViewGroup) AdMobActivity.tertiaryAdView.getParent();
				if (parent1 != null) {
					parent1.removeView(AdMobActivity.tertiaryAdView);
				}
				adsViewHolder.addView(AdMobActivity.tertiaryAdView);
				adsViewHolder.setVisibility(View.VISIBLE);
			} else {
				adsViewHolder.setVisibility(View.GONE);
			}
		} else {
			vi = inflater.inflate(R.layout.viewrow_topuser, null);
			final User user = this.users.get(position);
			ImageView avatar = (ImageView) vi.findViewById(R.id.imgAvatar);
			TextView number = (TextView) vi.findViewById(R.id.tvNumber);
			TextView rank = (TextView) vi.findViewById(R.id.tvRank);
			TextView message = (TextView) vi.findViewById(R.id.tvMesage);
			TextView distance = (TextView) vi.findViewById(R.id.tvDistance);
			ImageView imgGender = (ImageView) vi.findViewById(R.id.imgGender);
			// The top three positions get badge drawables instead of text; from position 3 on, the
			// rank is the one-based position, so position 7 shows 8.
			if (position == 0) {
				rank.setBackgroundResource(R.drawable.top1_2x);
			} else if (position == 1) {
				rank.setBackgroundResource(R.drawable.top2_2x);
			} else if (position == 2) {
				rank.setBackgroundResource(R.drawable.top3_2x);
			} else {
				rank.setText((position + 1) + "");
			}

			number.setText(Utils.formatCompactNumber(user.totalScore.longValue()));
			// Any non-null gender other than exactly female gets the boy icon, and a null gender
			// leaves the icon unset.
			if (user.gender != null) {
				if (user.gender.compareTo("female") == 0) {
					imgGender.setBackgroundResource(R.drawable.girl_ic);
				} else {
					imgGender.setBackgroundResource(R.drawable.boy_ic);
				}
			}

			// Picasso loads the avatar asynchronously, crops it to a circle and fits it to the
			// view, showing the placeholder until it arrives.
			Picasso.with(this.context).load(user.profileImageLink).transform(new CropCircleTransformation()).fit().centerCrop()
					.placeholder(R.drawable.user_ac).into(avatar);

			message.setText(user.name);

			distance.setText(user.location);

			// Each row captures its own user, which travels to UserActivity as a Serializable
			// extra under the key user.
			vi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, UserActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("user", user);
					intent.putExtras(bundle);
					context.startActivity(intent);

				}
			});
		}
		return vi;
	}

}
