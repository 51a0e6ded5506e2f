/*
 * Shows a contest's HTML description in a WebView above one join button whose label and action
 * depend on contest.status. "JOIN" opens RecordingsForContestActivity for result code 0.
 * "WAITFORSTART", "JUDGE" and "END" open IkaraWebActivity at actionUrl. Any other status sends a
 * signed join request. Without a Facebook id, a click opens FacebookConnectDialog instead. After a
 * join response of JOIN or WAITFORSTART, it updates the contest, the matching entries in
 * ContestActivity.cachedResponse and the button label. The host activity must be a
 * ContestDetailsActivity, because the JOIN path casts the context.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Contest;
import zalroria.ikara.serializable.JoinToContestRequest;
import zalroria.ikara.serializable.JoinToContestResponse;

public class ContestDetailsFragment extends Fragment {
    Button joinButton;
    private Context context;

    /**
     * The arguments must hold a Contest under "contest", as ContestDetailsActivity's pager adapter
     * supplies.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        Bundle bundle = this.getArguments();
        final Contest contest = (Contest) bundle.getSerializable("contest");
        View v = inflater.inflate(R.layout.contest_details_fragment, null);
        WebView webView = (WebView) v.findViewById(R.id.web_view);

        String html = contest.html;

        // The HTML is loaded from a string with an empty base URL and an empty history URL.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        v.setLayoutParams(new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        joinButton = (Button) v.findViewById(R.id.btn_join_btn);
        // joinButton and context are assigned above, and bindContest needs both. It can only be
        // called after onCreateView has run.
        bindContest(contest);
        return v;
    }

    /**
     * ContestDetailsActivity also calls this with a freshly loaded contest. That call replaces the
     * click listener, so later clicks act on the new object.
     */
    public final void bindContest(final Contest contest) {
        if (contest.status.equals("JOIN")) {
            joinButton.setText(context.getResources().getString(R.string.contest_detail_start));
        } else if (contest.status.equals("WAITFORSTART")) {
            joinButton.setText(context.getResources().getString(R.string.joined_contest));
        } else if (contest.status.equals("JUDGE")) {
            joinButton.setText(context.getResources().getString(R.string.judge_opened));
        } else if (contest.status.equals("END")) {
            joinButton.setText(context.getResources().getString(R.string.contest_end));
        } else {
            // Any status not named above gets the plain join label and, on click, sends a join
            // request.
            joinButton.setText(context.getResources().getString(R.string.join));
        }
        joinButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The Facebook check runs at click time, so connecting after the screen opened
                // takes effect without rebinding.
                if (MainActivity.currentUser.facebookId != null) {
                    if (contest.status.equals("JOIN")) {
                        Intent intent = new Intent(context, RecordingsForContestActivity.class);
                        // The contest is passed as a JSON string here, whereas the pager passes it
                        // as a Serializable.
                        intent.putExtra("contest", Utils.toJson(contest));
                        ((ContestDetailsActivity)context).startActivityForResult(intent, 0);
                    } else if (contest.status.equals("WAITFORSTART") || contest.status.equals("JUDGE") || contest.status.equals("END")) {
                        Intent intent = new Intent(context, IkaraWebActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", contest.actionUrl);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        // The join request carries the Facebook id and password of the current
                        // user.
                        JoinToContestRequest request = new JoinToContestRequest();
                        request.userId = Utils.getCachedDeviceId(context);
                        request.language = AppConstants.language;
                        request.platform = "ANDROID";
                        if (MainActivity.currentUser.facebookId != null) {
                            request.facebookId = MainActivity.currentUser.facebookId;
                            request.password = MainActivity.currentUser.password;
                        }
                        request.contestId = contest.contestId;
                        Callback<JoinToContestResponse> callback = new Callback<JoinToContestResponse>() {

                            @Override
                            public final void onResponse(Response<JoinToContestResponse> response) {
                                if (response.body() != null) {
                                    // The server's message is shown for every non-null body,
                                    // whatever its status.
                                    Utils.showToast(context, response.body().message);
                                    // The local contest and the cached copies are updated
                                    // together, so the list screen shows the new status without
                                    // another request.
                                    if (response.body().status.equals("JOIN")) {
                                        contest.status = "JOIN";
                                        // Matches are found through indexOf, which follows
                                        // Contest's equals. The status is then set on the list's
                                        // own element, which may be a different object from this
                                        // contest. All three lists are searched because the
                                        // contest may sit in any of them.
                                        int index = ContestActivity.cachedResponse.futureContests.indexOf(contest);
                                        if (index >= 0){
                                            ContestActivity.cachedResponse.futureContests.get(index).status = "JOIN";
                                        }
                                        index = ContestActivity.cachedResponse.currentContest.indexOf(contest);
                                        if (index >= 0){
                                            ContestActivity.cachedResponse.currentContest.get(index).status = "JOIN";
                                        }
                                        index = ContestActivity.cachedResponse.pastContests.indexOf(contest);
                                        if (index >= 0){
                                            ContestActivity.cachedResponse.pastContests.get(index).status = "JOIN";
                                        }
                                        joinButton.setText(context.getResources().getString(R.string.contest_detail_start));
                                    }
                                    // A separate check rather than an else: the two statuses
                                    // cannot both match, so at most one block runs.
                                    if (response.body().status.equals("WAITFORSTART")) {
                                        contest.status = "WAITFORSTART";
                                        int index = ContestActivity.cachedResponse.futureContests.indexOf(contest);
                                        if (index >= 0){
                                            ContestActivity.cachedResponse.futureContests.get(index).status = "WAITFORSTART";
                                        }
                                        index = ContestActivity.cachedResponse.currentContest.indexOf(contest);
                                        if (index >= 0){
                                            ContestActivity.cachedResponse.currentContest.get(index).status = "WAITFORSTART";
                                        }
                                        index = ContestActivity.cachedResponse.pastContests.indexOf(contest);
                                        if (index >= 0){
                                            ContestActivity.cachedResponse.pastContests.get(index).status = "WAITFORSTART";
                                        }
                                        joinButton.setText(context.getResources().getString(R.string.joined_contest));
                                    }
                                } else {
                                    // A null body and a network failure both show the same default
                                    // error.
                                    Utils.showToast(context, context.getResources().getString(R.string.default_error));
                                }
                            }

                            @Override
                            public final void onFailure(Throwable t) {
                                Utils.showToast(context, context.getResources().getString(R.string.default_error));
                            }
                        };
                        Server.api.joinToContest(DigitalSignature2.sign(Utils.toJson(request))).enqueue(callback);
                    }
                } else {
                    new FacebookConnectDialog(context).show();
                }
            }
        });
    }

}
