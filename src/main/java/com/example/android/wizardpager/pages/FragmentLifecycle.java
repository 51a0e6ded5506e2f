/*
 * Callbacks the wizard sends a page fragment when the pager enters or leaves its page.
 */
package com.example.android.wizardpager.pages;

public interface FragmentLifecycle {
    public void onPageLeave();
    public void onPageEnter();
}
