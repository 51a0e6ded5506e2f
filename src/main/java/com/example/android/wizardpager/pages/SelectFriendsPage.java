/*
 * A wizard page whose fragment is the friend selector; it always reports itself complete and adds
 * no review items.
 */
package com.example.android.wizardpager.pages;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.ReviewItem;

import java.util.ArrayList;

public class SelectFriendsPage extends Page {
	
	/**
	 * Cached so that createFragment returns the same instance on every call.
	 */
	private Fragment fragment = null;
	public Context context;
	
	public SelectFriendsPage(Context context, ModelCallbacks callbacks, String title) {
		super(callbacks, title);
		this.context = context;
	}

	@Override
	public final Fragment createFragment() {
		if (fragment == null) {			
	        fragment = SelectFriendsFragment.newInstance(this.getKey());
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
