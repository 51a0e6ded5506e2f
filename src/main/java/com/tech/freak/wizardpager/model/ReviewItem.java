package com.tech.freak.wizardpager.model;

/**
 * One line of a page's summary, as a page adds it in getReviewItems.
 */
public class ReviewItem {
}
