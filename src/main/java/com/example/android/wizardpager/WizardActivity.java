/*
 * Hosts the share wizard: a ViewPager shows one fragment per page of the ShareWizardModel, a
 * StepPagerStrip marks progress, and Next and Prev buttons move between pages. The model's page
 * sequence is read once in onCreate into pages, which the adapter and the navigation code share.
 * updateStepLimit stops the pager at the first required page that is not complete, and
 * onPageDataChanged recomputes that limit when a required page changes. reviewMode and reviewJump
 * let a jump from the review screen keep the Next button in review mode. Page fragments learn when
 * they are entered or left through FragmentLifecycle, and every page reads the shown recording
 * from the static recording field.
 */
package com.example.android.wizardpager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.example.android.wizardpager.pages.FragmentLifecycle;
import com.tech.freak.wizardpager.model.AbstractWizardModel;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;
import com.tech.freak.wizardpager.ui.ReviewFragment;
import com.tech.freak.wizardpager.ui.StepPagerStrip;

import java.util.List;

import zalroria.ikara.R;
import zalroria.ikara.serializable.Recording;

public class WizardActivity extends ActionBarActivity implements
        ModelCallbacks, PageFragmentCallbacks, ReviewFragment.Callbacks {
    private ViewPager viewPager;
    private MyPagerAdapter pagerAdapter;
    /**
     * True after onEditScreenAfterReview; Next then jumps to the last shown page and shows the
     * review label. Cleared by any ordinary page change.
     */
    private boolean reviewMode;
    /**
     * Set just before a review jump so the onPageSelected it causes leaves reviewMode on; that
     * handler clears it again.
     */
    private boolean reviewJump;

    private Button nextButton;
    private Button prevButton;

    private List<Page> pages;

    /**
     * Built when the activity object is constructed, before onCreate, with the activity passed as
     * its context.
     */
    private AbstractWizardModel model = new ShareWizardModel(this);

    private StepPagerStrip stepStrip;
    /**
     * Static and dereferenced by the page fragments when they build their views, so it must be
     * non-null before any page fragment creates its view.
     */
    public static Recording recording;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_page);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("Đua Top");
        if (savedInstanceState != null) {
            // Restores each page's data from the bundle written in onSaveInstanceState, before the
            // page sequence is read further down.
            model.load(savedInstanceState.getBundle("model"));
        }

        model.registerListener(this);
        pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // With four pages, keeping four off-screen pages on each side holds every page fragment
        // alive once it is created.
        viewPager.setOffscreenPageLimit(4);
        stepStrip = (StepPagerStrip) findViewById(R.id.strip);
        stepStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
            @Override
            public void onPageSelected(int position) {
                // Clamps a tapped step to the last page the adapter shows, so the strip cannot
                // skip past the limit. Example: a limit of 2 gives a count of 3, so a tap on step
                // 3 goes to position 2.
                position = Math.min(pagerAdapter.getCount() - 1, position);
                if (viewPager.getCurrentItem() != position) {
                    viewPager.setCurrentItem(position);
                }
            }
        });

        nextButton = (Button) findViewById(R.id.next_button);
        prevButton = (Button) findViewById(R.id.prev_button);

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        	
        	int previousPosition;
        	
        	{
        		previousPosition=0;
        	}
            // Each page's fragment must implement FragmentLifecycle or the casts below throw. For
            // pages whose createFragment returns one cached fragment, as InviteFriendsPage and
            // PromoteIkaraPage do, getItem hands back the live instance, so that instance gets
            // these calls.
            @Override
            public void onPageSelected(int position) {
            	
                ((FragmentLifecycle)pagerAdapter.getItem(previousPosition)).onPageLeave();
                ((FragmentLifecycle)pagerAdapter.getItem(position)).onPageEnter();
                // Remembered so the next selection can notify the page being left; it starts at 0,
                // the first page.
                previousPosition = position;
            	
                stepStrip.setCurrentPage(position);
                // A jump from onEditScreenAfterReview uses up reviewJump here and keeps
                // reviewMode; any other page change ends review mode and refreshes the buttons.
                if (reviewJump) {
                    reviewJump = false;
                } else {
                    reviewMode = false;
                    updateNavigation();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the last page Next acts as Finish and closes the activity.
                if (viewPager.getCurrentItem() == pages.size() - 1) {
                    finish();
                } else if (reviewMode) {
                    // In review mode Next goes straight to the last page the adapter shows rather
                    // than to the next page.
                    viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
                } else {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        });

        // Order matters: the adapter must exist before updateStepLimit sets its limit, and pages
        // must be read before the limit, the strip count and the adapter count use it.
        pages = model.getCurrentPageSequence();
        updateStepLimit();
        stepStrip.setPageCount(pages.size());
        pagerAdapter.notifyDataSetChanged();
        updateNavigation();
        updateNavigation();
    }

    /**
     * Restyles Next for the current position: Finish on the last page, otherwise Next or Review,
     * with the theme's medium text appearance restored in case the Finish style was applied
     * earlier.
     */
    private void updateNavigation() {
        int position = viewPager.getCurrentItem();
        if (position == pages.size() - 1) {
            nextButton.setText(R.string.finish);
            nextButton.setBackgroundResource(R.drawable.finish_background);
            nextButton.setTextAppearance(this, R.style.TextAppearanceFinish);
        } else {
            nextButton.setText(reviewMode ? R.string.review : R.string.next);
            nextButton.setBackgroundResource(R.drawable.selectable_item_background);
            TypedValue v = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, v, true);
            nextButton.setTextAppearance(this, v.resourceId);
            // Disabled on the page at the step limit, the first required page not yet complete,
            // until a change to its data raises the limit.
            nextButton.setEnabled(position != pagerAdapter.getPageLimit());
        }
        // INVISIBLE rather than GONE keeps the button's space on the first page.
        prevButton.setVisibility(position <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        model.unregisterListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle modelState = new Bundle();
        // Each page's data bundle is stored under that page's key, and onCreate hands the combined
        // bundle back to model.load.
        for (Page page : model.getCurrentPageSequence()) {
            modelState.putBundle(page.getKey(), page.getData());
        }
        outState.putBundle("model", modelState);
    }

    @Override
    public final AbstractWizardModel getWizardModel() {
        return model;
    }

    @Override
    public final void onEditScreenAfterReview(String pageKey) {
        // Searches from the last page backward and stops at the first key match; an unknown key
        // changes nothing.
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (pages.get(i).getKey().equals(pageKey)) {
                reviewJump = true;
                reviewMode = true;
                viewPager.setCurrentItem(i);
                updateNavigation();
                break;
            }
        }
    }

    @Override
    public final void onPageDataChanged(Page page) {
        // Only required pages can move the step limit, and the adapter and buttons are refreshed
        // only when the limit actually changes.
        if (page.isRequired() && updateStepLimit()) {
            pagerAdapter.notifyDataSetChanged();
            updateNavigation();
        }
    }

    @Override
    public final Page onGetPage(String key) {
        return model.findByKey(key);
    }
    
    /**
     * Sets the limit to the index of the first required, incomplete page, or pages.size() if there
     * is none. Returns whether it changed. Example: pages 0 and 1 done, page 2 required and
     * incomplete gives a limit of 2, so pages 0 to 2 are shown and page 2 can be completed.
     */
    private boolean updateStepLimit() {
        boolean updated = false;
        int limit = pages.size();
        for (int i = 0; i < pages.size(); i++) {
            Page p = pages.get(i);
            if (p.isRequired() && !p.isCompleted()) {
                limit = i;
                break;
            }
        }
        if (pagerAdapter.getPageLimit() != limit) {
            updated = true;
            pagerAdapter.setPageLimit(limit);
        }
        return updated;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// The action bar's up button closes the wizard, the same as Finish.
			case android.R.id.home:
				finish();
				return true;	
			default:
				return super.onOptionsItemSelected(item);
		}
	}
    /**
     * Serves page fragments from pages and caps the page count at the step limit.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Index of the first required, incomplete page; a negative value passed to setPageLimit is
         * stored as Integer.MAX_VALUE, which shows every page.
         */
        private int pageLimit;
        private Fragment primaryFragment;
        
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Delegates to the page, so whether each call makes a new fragment depends on that
            // page's createFragment.
            return pages.get(i).createFragment();
        }

        @Override
        public int getItemPosition(Object object) {
            // Keeps the visible fragment in place and reports every other one as gone, so
            // notifyDataSetChanged rebuilds the rest against the new limit.
            return object == primaryFragment ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            primaryFragment = (Fragment) object;
        }

        @Override
        public int getCount() {
            // The count runs up to and including the page at the limit, and is 0 while pages is
            // still null.
            return pages == null ? 0 : Math.min(pageLimit, pages.size() - 1) + 1;
        }

        public final void setPageLimit(int limit) {
            // Example: with four pages, -1 becomes Integer.MAX_VALUE and getCount gives
            // min(MAX_VALUE, 3) + 1 = 4.
            this.pageLimit = limit < 0 ? Integer.MAX_VALUE : limit;
        }

        public final int getPageLimit() {
            return pageLimit;
        }
    }
}
