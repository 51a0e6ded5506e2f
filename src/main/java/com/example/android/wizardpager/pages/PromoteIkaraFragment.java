/*
 * Shows the shared recording's thumbnail, song, message and singer, and offers one action that
 * asks the server to promote the recording. The button first checks that the current user has a
 * Facebook id. If so, Server.promoteRecording runs in a background AsyncTask and its reply message
 * is shown as a toast; if not, a dialog offers to open FacebookConnectDialog. callbacks is set in
 * onAttach and used in onCreate to find this fragment's Page by key, and the recording comes from
 * the static WizardActivity.recording.
 */
package com.example.android.wizardpager.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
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
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.PromoteRecordingResponse;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.FacebookConnectDialog;
import zalroria.ikara.ui.MainActivity;

public class PromoteIkaraFragment extends Fragment implements FragmentLifecycle{

    private static final String ARG_KEY = "key";
    private PageFragmentCallbacks callbacks;
    private PromoteIkaraPage page;
    private TextView titleView;
	private String pageKey;
    private PageList pageList;

    public PromoteIkaraFragment() {		
	}
    
    /**
     * Only the key goes into the arguments; pageList is assigned directly on the new instance.
     */
    public static PromoteIkaraFragment newInstance(String key,PageList pageList) {
        PromoteIkaraFragment fragment = new PromoteIkaraFragment();        
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        fragment.pageList=pageList;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
         
    	super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        pageKey = args.getString(ARG_KEY);
        // callbacks is already set because onAttach runs before onCreate.
        page = (PromoteIkaraPage) callbacks.onGetPage(pageKey);
    	
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Taken from the static field shared by all the wizard's pages.
    	final Recording recording=WizardActivity.recording;
        View rootView = inflater.inflate(R.layout.fragment_page_promote_ikara, container, false);

        titleView=(TextView) rootView.findViewById(android.R.id.title);
        titleView.setText(page.getTitle());

                
        // Thumbnail    
  		SmartImageView thumbnailView=(SmartImageView)rootView.findViewById(R.id.thumbnail);
		TextView songName=(TextView)rootView.findViewById(R.id.songName);
		TextView yourName=(TextView)rootView.findViewById(R.id.yourName);
        TextView messageTextView=(TextView)rootView.findViewById(R.id.message);
        
		// The thumbnail falls back from the recording's image URL to the song's thumbnail URL,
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
		// A null or blank message is replaced by the default message string.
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
				// Stored back into the shared recording, so every page built later shows the same
				// placeholder.
				recording.yourName="<"+getResources().getString(R.string.message_recording_update)+">";					
			}
			yourName.setText(String.format(getResources().getString(R.string.message_recording_singer), recording.yourName));
		}

    	// Action button
		Button actionButton=(Button)rootView.findViewById(R.id.actionButton);
		actionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Checked on the UI thread before any request starts; without a Facebook id the
				// user gets the connect prompt instead.
				if(MainActivity.currentUser.facebookId!=null)
				{
					new AsyncTask<String, Void, Object>()
					{
						// Runs the server call off the UI thread.
						protected Object doInBackground(String... params) {
							return requestPromotion();
						};
						
						// Runs on the UI thread with the value doInBackground returned.
						protected void onPostExecute(Object result) {
							PromoteRecordingResponse promoteRecordingResponse=(PromoteRecordingResponse)result;
							// A null result, which means the call threw, shows a failure message.
							if(promoteRecordingResponse!=null)
							{
								Utils.showToast(MainActivity.instance, promoteRecordingResponse.message);
							}
							else
							{
								Utils.showToast(MainActivity.instance, "Không thể quảng bá bản thu. Vui lòng thử lại sau.");
							}
						};
						
						// Repeats the Facebook id check on the background thread; if the id became
						// null after the click, it returns a local reply carrying an explanatory
						// message instead of calling the server. Any exception leaves the result
						// null.
						private PromoteRecordingResponse requestPromotion()
						{
							PromoteRecordingResponse promoteRecordingResponse = null;
							try {
								if(MainActivity.currentUser.facebookId!=null)
								{
									promoteRecordingResponse=Server.promoteRecording(MainActivity.instance,recording);
								}
								else
								{
									promoteRecordingResponse=new PromoteRecordingResponse();
									promoteRecordingResponse.message="Bạn cần liên kết tài khoản Facebook để sử dụng chức năng này";
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
							return promoteRecordingResponse;
							}
					}.execute("");
					
				}
				else
				{
					// Built with the page's context, the one ShareWizardModel passed in when it
					// created the page.
					AlertDialog.Builder alertDialog=new AlertDialog.Builder(page.context);
					alertDialog.setTitle("Chưa kết nối Facebook");
					alertDialog.setMessage("Bạn cần kết nối với tài khoản Facebook để sử dụng chức năng này. Bạn có muốn kết nối ngay?");
					alertDialog.setPositiveButton("Có", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button opens the connect dialog; the negative
							// button has no listener and just closes the alert.
							new FacebookConnectDialog(page.context).show();
						}
					}).setNegativeButton("Không", null).show();
				}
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
        callbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
	

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Runs only once the view exists: when this page stops being the visible one, the soft
        // keyboard is hidden and any exception is ignored.
        if (this.titleView != null) {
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
	 * Nothing is refreshed on entry because this view depends only on the recording.
	 */
	@Override
	public final void onPageEnter() {

	}
}
