package zalroria.ikara;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Contest;
import zalroria.ikara.serializable.GetContestRequest;
import zalroria.ikara.serializable.GetRecordingsForContestRequest;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.ContestActivity;
import zalroria.ikara.ui.ContestDetailsActivity;
import zalroria.ikara.ui.ContestRecordingsFragment;
import zalroria.ikara.ui.FacebookConnectDialog;
import zalroria.ikara.ui.IkaraWebActivity;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.RecordingsForContestActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contests: the list from the discover feed, a contest's details (join), its entries (add, remove). */
public class ContestsTest extends AppTestCase {
    MainActivity main;

    @Before
    public void fresh() {
        ContestActivity.cachedResponse = null;
        ContestRecordingsFragment.cachedResponse = new zalroria.ikara.serializable.GetRecordingsForContestResponse();
    }

    void launch(String savedUser) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("facebookUser", savedUser).commit();
        MainActivity.currentUser = null;
        main = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("zalroria.ikara")).setup().get();
    }

    /** The next screen started, past the permission requests of the start. */
    static Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (started != null && started.getComponent() == null);
        return started;
    }

    /** The contest list as its screen shows it, after the discover feed's ranking item opened it. */
    ContestActivity openList() throws Exception {
        main.showHome();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.rankingLayout).performClick();
        Intent intent = next();
        assertEquals(ContestActivity.class.getName(), intent.getComponent().getClassName());
        final ContestActivity list = Robolectric.buildActivity(ContestActivity.class, intent).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) list.findViewById(R.id.lst_recordings)).getAdapter().getCount() > 3;
            }
        });
        return list;
    }

    /** The details screen of a contest of the list, as its row opens it. */
    ContestDetailsActivity openDetails(String contestId) throws Exception {
        ListView contests = (ListView) openList().findViewById(R.id.lst_recordings);
        for (int i = 0; i < contests.getAdapter().getCount(); i++)
            if (contestId.equals(((Contest) contests.getAdapter().getItem(i)).contestId))
                contests.getAdapter().getView(i, null, contests).performClick();
        return Robolectric.buildActivity(ContestDetailsActivity.class, next()).setup().get();
    }

    static Contest contest(String contestId, String facebookId) throws Exception {
        GetContestRequest request = new GetContestRequest();
        request.contestId = contestId;
        request.facebookId = facebookId;
        return Server.api.getContest(DigitalSignature2.sign(Utils.toJson(request))).execute().body().contest;
    }

    static List<String> entries(String contestId) throws Exception {
        GetRecordingsForContestRequest request = new GetRecordingsForContestRequest();
        request.contestId = contestId;
        List<String> ids = new ArrayList<>();
        for (Recording r : Server.api.getRecordingsForContest(DigitalSignature2.sign(Utils.toJson(request))).execute().body().recordings)
            ids.add(r.recordingId);
        return ids;
    }

    @Test
    public void discoverFeedAsksSignInThenListsContests() throws Exception {
        System.clearProperty("facebook.profile");
        FirebaseAuth.getInstance().signOut();
        launch("");
        main.showHome();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.rankingLayout).performClick();
        assertNull(next());
        final Dialog signIn = ShadowDialog.getLatestDialog();
        assertTrue(signIn instanceof FacebookConnectDialog);
        System.setProperty("facebook.profile", "100003|Hoa");
        signIn.findViewById(R.id.facebook_login_button).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "100003".equals(MainActivity.currentUser.facebookId) && FirebaseAuth.getInstance().getCurrentUser() != null;
            }
        });
        System.clearProperty("facebook.profile");
        ListView contests = (ListView) openList().findViewById(R.id.lst_recordings);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < contests.getAdapter().getCount(); i++)
            shown.add(((Contest) contests.getAdapter().getItem(i)).contestId);
        assertEquals("current, future and past, each under its header", "[null, K1, null, K2, null, K3]", shown.toString());
    }

    @Test
    public void joiningAContestAddsTheUser() throws Exception {
        launch("{\"facebookId\":\"100004\",\"name\":\"Tuan\",\"password\":\"pw-tuan\"}");
        ContestDetailsActivity details = openDetails("K1");
        final Button join = (Button) details.findViewById(R.id.btn_join_btn);
        assertEquals(details.getString(R.string.join), join.getText().toString());
        join.performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return join.getText().toString().equals(RuntimeEnvironment.getApplication().getString(R.string.contest_detail_start));
            }
        });
        assertEquals("You joined Spring Voices", ShadowToast.getTextOfLatestToast());
        assertEquals("JOIN", contest("K1", "100004").status);
        assertEquals("JOIN", ContestActivity.cachedResponse.currentContest.get(0).status);
    }

    @Test
    public void joinButtonFollowsTheContestStatus() throws Exception {
        launch("{\"facebookId\":\"100001\",\"name\":\"Lan\",\"password\":\"pw-lan\"}");
        final Button future = (Button) openDetails("K2").findViewById(R.id.btn_join_btn);
        future.performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return future.getText().toString().equals(RuntimeEnvironment.getApplication().getString(R.string.joined_contest));
            }
        });
        assertEquals("WAITFORSTART", contest("K2", "100001").status);
        future.performClick();
        assertEquals("the rules page of a contest not yet started", IkaraWebActivity.class.getName(), next().getComponent().getClassName());
        Button past = (Button) openDetails("K3").findViewById(R.id.btn_join_btn);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.contest_end), past.getText().toString());
        past.performClick();
        Intent results = next();
        assertEquals(IkaraWebActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(System.getProperty("ikara.server") + "/recording/R12", results.getStringExtra("url"));
    }

    @Test
    public void myRecordingIsAddedThenRemovedFromTheEntries() throws Exception {
        launch("{\"facebookId\":\"100001\",\"name\":\"Lan\",\"password\":\"pw-lan\"}");
        final ContestDetailsActivity details = openDetails("K1");
        details.findViewById(R.id.btn_join_btn).performClick();
        Intent pick = shadowOf(details).getNextStartedActivityForResult().intent;
        final RecordingsForContestActivity picker = Robolectric.buildActivity(RecordingsForContestActivity.class, pick).setup().get();
        final ListView mine = (ListView) picker.findViewById(R.id.lst_recordings);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return mine.getAdapter().getCount() > 0;
            }
        });
        for (int i = 0; i < mine.getAdapter().getCount(); i++)
            if ("R10".equals(((Recording) mine.getAdapter().getItem(i)).recordingId))
                mine.getAdapter().getView(i, null, mine).findViewById(R.id.submitToContestButton).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return picker.isFinishing();
            }
        });
        assertTrue(entries("K1").contains("R10"));

        shadowOf(details).receiveResult(pick, 0, null);
        final ListView entries = (ListView) details.findViewById(R.id.list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return entries.getAdapter().getCount() > 3;
            }
        });
        int row = -1;
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            if (row < 0 && "R10".equals(((Recording) entries.getAdapter().getItem(i)).recordingId))
                row = i;
        entries.getAdapter().getView(row, null, entries).findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDeleteRecording).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !entries("K1").contains("R10");
            }
        });
        assertFalse(ContestRecordingsFragment.cachedResponse.myRecordings.toString().contains("R10"));
    }
}
