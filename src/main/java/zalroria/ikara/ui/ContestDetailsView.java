/*
 * Builds a view of one contest's HTML description with a single action button whose role follows
 * contest.status. When status is "JOIN", the button opens the recordings screen for that contest.
 * Otherwise it asks the server to join. On an "OK" reply it sets status to "JOIN", both here and
 * in the lists cached in ContestFragment.contests, and then relabels the button. The click handler
 * rereads contest.status every time, so after a successful join later clicks take the recordings
 * route.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import zalroria.ikara.R;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Contest;
import zalroria.ikara.serializable.JoinToContestResponse;

public class ContestDetailsView extends RelativeLayout {	
	private Context context;
	private Contest contest;
	private LayoutInflater inflater;
	
	public ContestDetailsView(final Context context, final Contest contest) {
		super(context);
		this.context = context;
		this.contest = contest;
		
		inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		final View view = inflater.inflate(R.layout.contest_details_view, null);
		final WebView details = (WebView) view.findViewById(R.id.details);	
		
		// Renders the contest's HTML string directly as UTF-8 text/html instead of loading a URL.
		details.loadDataWithBaseURL("", contest.html, "text/html", "UTF-8", "");
		
		view.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		final Button joinButton = (Button) view.findViewById(R.id.joinContest);	
		
		// status must be non-null because equals is called on it; any value other than "JOIN" gets
		// the join label.
		if (contest.status.equals("JOIN")) {
			joinButton.setText(context.getResources().getString(R.string.post));			
		} else {
			joinButton.setText(context.getResources().getString(R.string.join));
		}		
		
		joinButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {							
				if (contest.status.equals("JOIN")) {
					Intent intent = new Intent(context, RecordingsForContestActivity.class);
					// The contest travels to the next screen as a JSON string extra.
					intent.putExtra("contest", Utils.toJson(contest));
					// Needed because the context may not be an Activity, and starting an activity
					// from a non-Activity context requires a new task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);					
					context.startActivity(intent);
				} else {
					new AsyncTask<String, Void, JoinToContestResponse>() {				
						@Override
						protected JoinToContestResponse doInBackground(String... params) {
							JoinToContestResponse result = joinContest();	
							return result;
						}

						@Override
						protected void onPostExecute(JoinToContestResponse result) {
							super.onPostExecute(result);												
							if (result != null) {
								Utils.showToast(context, result.message);
								
								// Only an "OK" status changes local state; other replies just show
								// the server's message.
								if (result.status.equals("OK")) {									
									contest.status = "JOIN";
									
									// Mirror the new status in the cached contest lists
									int index = ContestFragment.contests.futureContests.indexOf(contest);
									if (index >= 0) {
										ContestFragment.contests.futureContests.get(index).status = "JOIN";
									} 
									
									index = ContestFragment.contests.currentContest.indexOf(contest);
									if (index >= 0) {
										ContestFragment.contests.currentContest.get(index).status = "JOIN";
									}
									
									index = ContestFragment.contests.pastContests.indexOf(contest);
									if (index >= 0) {
										ContestFragment.contests.pastContests.get(index).status = "JOIN";
									}									
									joinButton.setText(context.getResources().getString(R.string.post));
								}
								
							} else {
								Utils.showToast(context, context.getResources().getString(R.string.error_invalid));
							}		
						}		

						private JoinToContestResponse joinContest() {
							JoinToContestResponse result = null;
							try {					
								// Exceptions become null, which is reported with the generic
								// invalid-error toast.
								result = Server.joinToContest(context, contest);
							} catch (Exception ex) {
							}			
							return result;
						}		
					}.execute("");
				}				
			}
		});
		
		addView(view);
	}
}
