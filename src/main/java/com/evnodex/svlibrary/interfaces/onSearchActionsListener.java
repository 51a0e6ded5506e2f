package com.evnodex.svlibrary.interfaces;

/**
 * Told when a row of the suggestion list (keyword history or server suggestions) is tapped.
 */
public interface onSearchActionsListener {
	void onSuggestionClicked(String item);
}
