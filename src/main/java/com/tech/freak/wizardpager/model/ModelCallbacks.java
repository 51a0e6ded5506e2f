package com.tech.freak.wizardpager.model;

/**
 * Told by a page when its data changes.
 */
public interface ModelCallbacks {
    void onPageDataChanged(Page page);
}
