/*
 * Shows one wizard page's title and a text input, and keeps the typed text in the page's data
 * Bundle under the key "_". The lifecycle order matters: onAttach stores the host activity as
 * callbacks, onCreate uses it to look up the Page by the key argument, onCreateView fills the
 * views, and onViewCreated attaches a watcher that writes each edit back. Subclasses can override
 * configureEditText to change the input type.
 */
package com.tech.freak.wizardpager.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import zalroria.ikara.R;
import com.tech.freak.wizardpager.model.Page;

public class TextFragment extends Fragment {
	private static final String ARG_KEY = "key";

	private PageFragmentCallbacks callbacks;
	private String key;
	private Page page;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The fragment needs an arguments Bundle holding ARG_KEY, and callbacks is already set
        // here because onAttach runs before onCreate.
        key = args.getString(ARG_KEY);
        page = callbacks.onGetPage(key);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page_text, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(page.getTitle());
        editText = (EditText) rootView.findViewById(R.id.editTextInput);
        // The saved text is loaded before onViewCreated adds the watcher, so filling the field
        // does not write back to the page.
        editText.setText(page.getData().getString("_"));
        return rootView;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails at attach time if the host activity cannot supply pages.
		if (!(activity instanceof PageFragmentCallbacks)) {
			throw new ClassCastException("Activity must implement PageFragmentCallbacks");
		}

		callbacks = (PageFragmentCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped so a detached fragment keeps no reference to the activity.
		callbacks = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        configureEditText();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Every change stores the whole current text and then notifies the page that its
                // data changed.
                page.getData().putString("_", (editable != null) ? editable.toString() : null);
                page.notifyDataChanged();
            }
        });
    }

    protected EditText editText;

    /**
     * Hook for subclasses; the default accepts plain text.
     */
    protected void configureEditText() {
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // editText is null until the view has been created, so calls made earlier are skipped.
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden only when menu visibility turns off, for example when a pager
            // stops treating this page as the visible one.
            if (!menuVisible) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }

}
