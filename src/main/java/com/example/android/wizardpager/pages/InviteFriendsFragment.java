/*
 * Shows the shared recording's thumbnail, song, message and singer, and lists the friends chosen
 * on the friend-selection page. A button sends the recording link, together with those friends'
 * Facebook ids, to MainActivity.sharePendingRequest. The friend list is refreshed in onPageEnter,
 * which the wizard calls when this page is selected, by reading the selection page's data through
 * the shared pageList. callbacks is set in onAttach and used in onCreate to find this fragment's
 * Page by key. The recording comes from the static WizardActivity.recording.
 */
package com.example.android.wizardpager.pages;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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

import java.util.ArrayList;
import java.util.List;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.AllTaggableFriends;
import zalroria.ikara.serializable.PendingRequest;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.HTMLTextView;
import zalroria.ikara.ui.MainActivity;

public class InviteFriendsFragment extends Fragment implements FragmentLifecycle{

    private static final String ARG_KEY = "key";
    private PageFragmentCallbacks callbacks;
    private InviteFriendsPage page;

    private TextView titleView;

	private HTMLTextView selectedFriendsView;
	/**
	 * Starts empty and is replaced whenever onPageEnter finds stored selection data; the action
	 * button reads it at click time.
	 */
	ArrayList<User> taggedFriends=new ArrayList<User>();
	
	private String pageKey;
	
    private PageList pageList;
    private Context context;
    
    public InviteFriendsFragment() {		
	}
    
    /**
     * Only the key goes into the arguments bundle; context and pageList are assigned to fields
     * directly on the new instance.
     */
    public static InviteFriendsFragment newInstance(Context context,String key,PageList pageList) {
        InviteFriendsFragment fragment = new InviteFriendsFragment();        
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        fragment.context=context;
        fragment.pageList=pageList;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
         
    	super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        pageKey = args.getString(ARG_KEY);
        // callbacks is already set here because onAttach runs before onCreate.
        page = (InviteFriendsPage) callbacks.onGetPage(pageKey);
    	
    }
	
	@Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Read from the static field shared by the wizard's pages rather than from the arguments.
    	final Recording recording=WizardActivity.recording;
        View rootView = inflater.inflate(R.layout.fragment_page_invite_friends, container, false);

        titleView=(TextView) rootView.findViewById(android.R.id.title);
        titleView.setText(page.getTitle());

        selectedFriendsView = (HTMLTextView) rootView.findViewById(R.id.listSelectedFriends);
                
        // Thumbnail    
  		SmartImageView thumbnailView=(SmartImageView)rootView.findViewById(R.id.thumbnail);
		TextView songName=(TextView)rootView.findViewById(R.id.songName);
		TextView yourName=(TextView)rootView.findViewById(R.id.yourName);
        TextView messageTextView=(TextView)rootView.findViewById(R.id.message);
        
		// The thumbnail falls back from the recording's own image URL to the song's thumbnail URL,
		// then to a bundled drawable.
		if(recording.thumbnailImageUrl!=null)
		{
			thumbnailView.setImageUrl(recording.thumbnailImageUrl);
		}
		else if(recording.song.thumbnailUrl!=null)
		{
			thumbnailView.setImageUrl(recording.song.thumbnailUrl);
		}
		else
		{
			thumbnailView.setImageResource(R.drawable.default_background);
		}
		songName.setText(recording.song.songName);
		// A null or whitespace-only message shows the default message string instead.
		if(recording.message!=null && !recording.message.trim().equals(""))
		{
			messageTextView.setText(recording.message);
		}
		else
		{
			messageTextView.setText(getResources().getString(R.string.message_recording_default));
		}
		// The owner's name is used when it has non-blank text; otherwise recording.yourName is
		// used.
		if(recording.owner!=null && recording.owner.name!=null && (recording.owner.name.trim().equals("")==false))
		{
			yourName.setText(String.format(getResources().getString(R.string.message_recording_singer), recording.owner.name));
		}
		else
		{
			if(recording.yourName==null)
			{
				// Writes the placeholder back into the shared recording, so pages built from it
				// later show the same placeholder.
				recording.yourName="<"+getResources().getString(R.string.message_recording_update)+">";					
			}
			yourName.setText(String.format(getResources().getString(R.string.message_recording_singer), recording.yourName));
		}

    	// Action button
		Button actionButton=(Button)rootView.findViewById(R.id.actionButton);
		actionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				PendingRequest pendingRequest=new PendingRequest();
				pendingRequest.link=recording.onlineRecordingUrl;
				pendingRequest.caption=recording.song.songName;
				pendingRequest.description=recording.message;
				
				// Collected at click time from whatever onPageEnter last decoded; with no friends
				// selected the list is empty.
				List<String> facebookIds=new ArrayList<String>();
				for(User user:taggedFriends)
				{
					facebookIds.add(user.facebookId);
				}
				
				MainActivity.sharePendingRequest(context, pendingRequest, "AUTOWALLPOST", facebookIds);
			}
		});
        return rootView;
    }

   

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails early if the host cannot look pages up by key, which onCreate needs.
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        callbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment keeps no reference to the activity.
        callbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
	

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // titleView is set only once the view exists. When this page stops being the visible one,
        // the soft keyboard is hidden, and any exception while doing so is ignored.
        if ((titleView != null)) {
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!menuVisible) {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            } catch (Exception ex) {
               
            }
        }
    }

	@Override
	public final void onPageLeave() {
				
	}

	/**
	 * Rebuilds the selected-friends text each time the wizard moves onto this page, so it reflects
	 * changes made on the selection page.
	 */
	@Override
	public final void onPageEnter() {

		// Skipped until onCreateView has run. The selection page is found by the string it was
		// given as its title in ShareWizardModel, and its JSON is read from the "_" entry of its
		// data.
		if(selectedFriendsView!=null)
		{
	        // Selected friends
	        String taggableFriendsString=(String)pageList.findByKey("Chọn bạn").getData().get("_");
	        // When no selection is stored, taggedFriends keeps its previous value.
	        if(taggableFriendsString!=null)
	        {
	        	taggedFriends=Utils.fromJson(AllTaggableFriends.class, taggableFriendsString).taggableFriends;
	        }
	        // Joins HTML-escaped names, each wrapped in bold tags and followed by a comma;
	        // String.valueOf turns a null name into the text null. Example: friends A and B give
	        // two bold names, each with a comma after it, and the comma after B is then cut.
	        String taggableFriendNames="";
			for(User taggableFriend:taggedFriends)
			{
				taggableFriendNames+="<b>"+TextUtils.htmlEncode(String.valueOf(taggableFriend.name))+"</b>,";
			}
			if(taggableFriendNames.endsWith(","))
			{
				taggableFriendNames=taggableFriendNames.substring(0, taggableFriendNames.length()-1);
			}
			
			selectedFriendsView.setHtml(taggableFriendNames);
		}
	}
}
