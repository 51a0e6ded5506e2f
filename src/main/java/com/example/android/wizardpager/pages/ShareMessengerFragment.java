/*
 * Renders a preview of the static WizardActivity.recording and shares it through
 * MainActivity.sharePendingRequest when the button is clicked. The context and page list are
 * handed over by newInstance rather than the arguments bundle. onAttach fills in the context if it
 * is missing. Only the page key survives in the arguments.
 */
package com.example.android.wizardpager.pages;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.example.android.wizardpager.WizardActivity;
import com.loopj.android.image.SmartImageView;
import com.tech.freak.wizardpager.model.PageList;
import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;

import zalroria.ikara.R;
import zalroria.ikara.serializable.PendingRequest;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.MainActivity;

/**
 * Shows a preview of WizardActivity.recording and shares its link with the "MESSENGER"
 * target.
 */
public class ShareMessengerFragment extends Fragment implements FragmentLifecycle {
	private PageFragmentCallbacks _callbacks;
	private String _pageKey;
	private ShareMessengerPage _page;
	private TextView _titleView;
	/**
	 * Plain fields, so they stay null when the framework recreates the fragment through the
	 * no-argument constructor.
	 */
	private Context context;
	private PageList pageList;

	public static ShareMessengerFragment newInstance(Context context, String key, PageList list) {
		Bundle args = new Bundle();
		args.putString("key", key);

		ShareMessengerFragment fragment = new ShareMessengerFragment();
		fragment.context = context;
		fragment.pageList = list;
		fragment.setArguments(args);
		return fragment;
	}

	public ShareMessengerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_pageKey = getArguments().getString("key");
		// _callbacks is assigned in onAttach, which precedes onCreate.
		_page = (ShareMessengerPage) _callbacks.onGetPage(_pageKey);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read once per view creation. The click listener captures this reference, so a later
		// reassignment of the static field does not reach the button.
		final Recording recording = WizardActivity.recording;

		final View rootView = inflater.inflate(R.layout.fragment_page_share_messenger, container, false);
		_titleView = (TextView) rootView.findViewById(android.R.id.title);
		_titleView.setText(_page.getTitle());

		SmartImageView thumbnailImageView = (SmartImageView) rootView.findViewById(R.id.thumbnail);
		TextView singerSongTextView = (TextView) rootView.findViewById(R.id.songName);
		TextView singerNameTextView = (TextView) rootView.findViewById(R.id.yourName);
		TextView messageMessengerTextView = (TextView) rootView.findViewById(R.id.message);
		
		// Thumbnail priority is the recording's own image, then the song's image, then the default
		// drawable.
		if(recording.thumbnailImageUrl != null) {
			thumbnailImageView.setImageUrl(recording.thumbnailImageUrl);
		}	
		else if(recording.song.thumbnailUrl != null) {
			thumbnailImageView.setImageUrl(recording.song.thumbnailUrl);
		}
		else {
			thumbnailImageView.setImageResource(R.drawable.default_background);
		}
		
		singerSongTextView.setText(recording.song.songName);
		
		// A whitespace-only message counts as empty; for example, "  " shows the default string.
		if(recording.message!=null && !recording.message.trim().equals("")){
			messageMessengerTextView.setText(recording.message);
		}
		else{
			messageMessengerTextView.setText(getResources().getString(R.string.message_recording_default));
		}
		
		// A non-blank owner name wins; otherwise yourName is shown.
		if(recording.owner != null && recording.owner.name != null && !recording.owner.name.trim().equals("")) {
			
			singerNameTextView.setText(String.format(getResources().getString(R.string.message_recording_singer), recording.owner.name));
		}
		else {
			if(recording.yourName == null) {
				// The placeholder is written back into the shared recording, so later views find
				// yourName non-null and reuse it.
				recording.yourName = "<" + getResources().getString(R.string.message_recording_update) + ">";
			}
			
			singerNameTextView.setText(String.format(getResources().getString(R.string.message_recording_singer), recording.yourName));
		}
		
		Button actionButton = (Button)rootView.findViewById(R.id.actionButton);
		actionButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			PendingRequest pendingRequest = new PendingRequest();
			pendingRequest.link = recording.onlineRecordingUrl;
			pendingRequest.caption = recording.song.songName;
			// The raw message is sent, which may be null or blank even when the default text was
			// displayed.
			pendingRequest.description = recording.message;
			
			MainActivity instance = MainActivity.instance;
			// context is the one passed to newInstance, or the attached activity after recreation.
			MainActivity.sharePendingRequest(context,pendingRequest,"MESSENGER",null);
			}
		});

		return rootView;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof PageFragmentCallbacks)) {
			throw new ClassCastException(
					"Activity must implement PageFragmentCallbacks");
		}

		_callbacks = (PageFragmentCallbacks) activity;
		// A context supplied by newInstance takes precedence over the activity.
		if (context == null) {
			context = activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		_callbacks = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);

		// _titleView is set only after onCreateView. Any exception, such as a null activity or
		// view, is ignored.
		if (_titleView != null) {
			// Hide the soft keyboard when the page becomes invisible
			try {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (!menuVisible)
					imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			} catch (Exception e) {

			}
		}
	}

	@Override
	public final void onPageEnter() {

	}

	/**
	 * Nothing is written to the page data when leaving.
	 */
	@Override
	public final void onPageLeave() {
		

	}
}
