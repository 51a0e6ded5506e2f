package com.tech.freak.wizardpager.ui;

import android.support.v4.app.ListFragment;

import com.tech.freak.wizardpager.model.AbstractWizardModel;

/**
 * The wizard's summary step. Its host implements Callbacks.
 */
public class ReviewFragment extends ListFragment {

    public interface Callbacks {
        AbstractWizardModel getWizardModel();

        void onEditScreenAfterReview(String pageKey);
    }
}
