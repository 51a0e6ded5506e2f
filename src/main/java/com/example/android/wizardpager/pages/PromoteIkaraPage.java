/*
 * Wizard page for the promotion step. createFragment makes its PromoteIkaraFragment on the first
 * call and returns the same instance afterwards, passing it the model's pageList by casting the
 * callbacks to ShareWizardModel.
 */
package com.example.android.wizardpager.pages;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.example.android.wizardpager.ShareWizardModel;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.ReviewItem;

import java.util.ArrayList;

public class PromoteIkaraPage extends Page {
    private Fragment fragment = null;
    /**
     * Read by PromoteIkaraFragment to build its alert and connect dialogs.
     */
    public Context context;
    public PromoteIkaraPage(Context context,ModelCallbacks callbacks, String title) {
        super(callbacks, title);
        this.context=context;
    }

    @Override
    public final Fragment createFragment() {
    	if(fragment==null)
    	{
    		fragment=PromoteIkaraFragment.newInstance(getKey(),((ShareWizardModel)mCallbacks).pageList);
    	}
        return fragment;
    }

    /**
     * Adds nothing, so this page contributes no rows to the review list.
     */
    @Override
    public final void getReviewItems(ArrayList<ReviewItem> arrayList) {
    }

	@Override
	public final boolean isCompleted() {
		// Always complete, so this page never holds back the step limit.
		return true;
	}
}
