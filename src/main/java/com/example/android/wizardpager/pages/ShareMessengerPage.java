/*
 * A wizard page for the messenger share step; it is always complete, adds no review items and
 * builds its fragment once.
 */
package com.example.android.wizardpager.pages;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.example.android.wizardpager.ShareWizardModel;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.ReviewItem;

import java.util.ArrayList;

public class ShareMessengerPage extends Page {
	private Fragment fragment = null;
	public Context context;
	
	public ShareMessengerPage(Context context, ModelCallbacks callbacks,
			String title) {
		super(callbacks, title);
		this.context = context;
	}

	@Override
	public final Fragment createFragment() {
		if (fragment == null) {
			// Casts mCallbacks to ShareWizardModel to get its pageList. This throws
			// ClassCastException if the page was built with other callbacks.
			fragment = ShareMessengerFragment.newInstance(context, getKey(), ((ShareWizardModel)mCallbacks).pageList);
		}
		return fragment;
	}

	@Override
	public final void getReviewItems(ArrayList<ReviewItem> dest) {
	}

	@Override
	public final boolean isCompleted() {
		return true;
	}
}
