/*
 * Shows the user's recordings in a grid, first from local content-provider rows and then from
 * pages fetched from the server. onCreateView reads each local recording row, rewrites some stored
 * statuses, and builds a Recording with its song and lyrics from two more provider queries. Each
 * result goes either into this fragment's static list or into GetMyAsk4DuetRecordingsFragment's.
 * It then calls loadRecordings, which sends a signed request and merges the reply into the same
 * list, appending new items or copying server fields onto a matching local one. The static
 * loading, lastPageSize and loadedCount values, read by the scroll listener, decide when the next
 * page is requested and where it continues from.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.henrytao.smoothappbarlayout.SmoothAppBarLayout;
import me.henrytao.smoothappbarlayout.base.ObservableFragment;
import me.henrytao.smoothappbarlayout.base.Utils;

import retrofit2.Call;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.MyRecordingsViewRowAdapter;
import zalroria.ikara.common.AutofitRecyclerView;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.serializable.Effects;
import zalroria.ikara.serializable.GetMyRecordingsRequest;
import zalroria.ikara.serializable.GetRecordingsResponse;
import zalroria.ikara.serializable.Lyric;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.serializable.User;

public class MyRecordingFragment extends Fragment implements ObservableFragment{
    /**
     * Static, so the list outlives any one view and is shared with the adapter. Duplicates are
     * skipped through contains and indexOf, so what counts as the same recording depends on
     * Recording.equals.
     */
    public static ArrayList<Recording> recordings = new ArrayList<Recording>();
    private static boolean firstLoad = true;
    // true while a page request is in flight
    private static boolean loading = true;
    /**
     * Size of the most recent server page. Zero stops the scroll listener from asking for more;
     * the non-zero start value lets requests run before any reply.
     */
    public static int lastPageSize = 20;
    /**
     * Counts every recording in every reply, whether matched, appended or filtered out. Once above
     * zero, requests carry the server cursor from the previous reply.
     */
    public static int loadedCount = 0;
    TextView emptyView;
    private AutofitRecyclerView recyclerView;
    private MyRecordingsViewRowAdapter adapter;
    /**
     * Items of slack used by the scroll listener: a page is requested once the unseen tail is
     * within this many items plus the first visible position.
     */
    private int visibleThreshold = 10;
    private Context context;
    private Cursor cursor;

    @Override
    public View getScrollTarget() {
        return recyclerView;
    }

    @Override
    public boolean onOffsetChanged(SmoothAppBarLayout appBarLayout, View fragmentContentView, int verticalOffset) {
        // Lets the app bar follow the recycler view's scroll by passing it as the scroll target.
        return Utils.syncOffset(appBarLayout, fragmentContentView, verticalOffset, getScrollTarget());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context=getContext();
        View v = inflater.inflate(R.layout.activity_home, container, false);
        emptyView=(TextView)v.findViewById(R.id.emptyView);
        recyclerView=(AutofitRecyclerView)v.findViewById(R.id.recyclerview);
        recyclerView.addOnScrollListener(new EndlessScrollListener());
        adapter=new MyRecordingsViewRowAdapter(context,recordings);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration());
        recyclerView.setAdapter(adapter);
        ContentResolver cpr = context.getContentResolver();
        // Sorted by _id descending, so the newest local rows enter the list first.
        cursor = cpr.query(IkaraContentProvider.recordingsUri, null, null, null, "_id DESC");

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop below
        // never runs and only the server load fills the list.
        cursor.moveToFirst();
        int statusIndex=cursor.getColumnIndex("status");
        int onlineRecordingUrlIndex=cursor.getColumnIndex("onlineRecordingUrl");
        int performanceTypeIndex=cursor.getColumnIndex("performanceType");
        try
        {
            while(cursor.isAfterLast()==false)
            {

                int status=cursor.getInt(statusIndex);
                String onlineRecordingUrl=cursor.getString(onlineRecordingUrlIndex);
                String performanceType=cursor.getString(performanceTypeIndex);
                // Column 0 is used as the local id; the status updates below target rows by this
                // same value.
                long localId=cursor.getLong(0);
                // Status 1 and 3 are rewritten to 2; recording.status below takes the values
                // written here.
                if (status==1)
                {
                    ContentValues initialValues = new ContentValues();
                    initialValues.put("status", 2);
                    cpr.update(IkaraContentProvider.recordingsUri, initialValues, "_id = ?", new String[]{String.valueOf(cursor.getLong(0))});
                }
                if (status==3)
                {
                    ContentValues initialValues = new ContentValues();
                    initialValues.put("status", 2);
                    cpr.update(IkaraContentProvider.recordingsUri, initialValues, "_id = ?", new String[]{String.valueOf(cursor.getLong(0))});
                }
                // Runs after the status 1/3 update, so a row with stored status 1 that also has an
                // online recording URL and is not DUET is written twice and ends at 4.
                if (onlineRecordingUrl!=null && !"DUET".equals(performanceType))
                {
                    ContentValues initialValues = new ContentValues();
                    initialValues.put("status", 4);
                    cpr.update(IkaraContentProvider.recordingsUri, initialValues, "_id = ?", new String[]{String.valueOf(cursor.getLong(0))});
                }
                Recording recording=new Recording();
                recording._id=localId;
                recording._idLocal=localId;
                recording.song=new Song();

                int songUrlIndex=cursor.getColumnIndex("songId");
                recording.song._id=cursor.getLong(songUrlIndex);

                int snameIndex=cursor.getColumnIndex("songName");
                recording.song.songName=cursor.getString(snameIndex);
                int sindexsingerName=cursor.getColumnIndex("singerName");
                recording.song.singerName=cursor.getString(sindexsingerName);

                int vocalIndex=cursor.getColumnIndex("vocalUrl");
                recording.vocalUrl=cursor.getString(vocalIndex);


                int recorddingIdIndex=cursor.getColumnIndex("recordingId");
                recording.recordingId=cursor.getString(recorddingIdIndex);

                int recordingTimeIndex=cursor.getColumnIndex("recordingTime");
                // Stored times must match this hour:minute day/month/year pattern; text that fails
                // to parse falls back to the current time.
                SimpleDateFormat simpleDateFormat=new SimpleDateFormat("HH:mm dd/MM/yyyy");
                try
                {
                    recording.recordingTime=simpleDateFormat.parse(cursor.getString(recordingTimeIndex));
                }

                catch (ParseException e)
                {
                    recording.recordingTime=new Date();
                }

                int effectsIndex=cursor.getColumnIndex("effects");

                String effectsJson=cursor.getString(effectsIndex);
                // With no stored effects, defaults are used: echo 50, treble 30, tone shift 0,
                // music and vocal volume 100.
                if (effectsJson==null)
                {
                    Effects ef=new Effects();
                    ef.echo=50;
                    ef.musicVolume=100;
                    ef.treble=30;
                    ef.vocalVolume=100;
                    ef.toneShift=0;
                    recording.effects=ef;
                }
                else
                {
                    try
                    {
                        recording.effects= zalroria.ikara.common.Utils.fromJson(Effects.class, effectsJson);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // The same defaults apply when the stored JSON fails to parse or yields null,
                    // so recording.effects is not left null.
                    if (recording.effects==null)
                    {
                        Effects ef=new Effects();
                        ef.echo=50;
                        ef.musicVolume=100;
                        ef.treble=30;
                        ef.toneShift=0;
                        ef.vocalVolume=100;
                        recording.effects=ef;
                    }
                }



                int delayIndex=cursor.getColumnIndex("delay");
                recording.delay=cursor.getInt(delayIndex);


                recording.song.lyrics=new ArrayList<Lyric>();

                // Mirrors the database writes above. For example, stored 3 with no online URL
                // gives 2, stored 1 with an online URL on a non-DUET row gives 4, and stored 0
                // stays 0.
                recording.status=onlineRecordingUrl!=null && !"DUET".equals(performanceType) ? 4 : (status==1 || status==3 ? 2 : status);

                int onlineVocalUrlIndex=cursor.getColumnIndex("onlineVocalUrl");
                recording.onlineVocalUrl=cursor.getString(onlineVocalUrlIndex);
                int onlineVideoUrlIndex=cursor.getColumnIndex("onlineVideoUrl");
                recording.onlineVideoUrl=cursor.getString(onlineVideoUrlIndex);
                int pic=cursor.getColumnIndex("picthShift");
                recording.song.pitchShift=cursor.getLong(pic);
                recording.onlineRecordingUrl=cursor.getString(onlineRecordingUrlIndex);
                int ownerIndex=cursor.getColumnIndex("ownerId");
                recording.ownerId=cursor.getString(ownerIndex);
                recording.owner=new User();
                // Local rows are the user's own, so the owner name comes from the current user and
                // not from the row.
                recording.owner.name=MainActivity.currentUser.name;
                recording.owner2=new User();

                int totalRatingIndex=cursor.getColumnIndex("totalrRating");
                recording.totalRating=cursor.getLong(totalRatingIndex);

                int ratingCountIndex=cursor.getColumnIndex("ratingCount");
                recording.ratingCount=cursor.getLong(ratingCountIndex);

                int yourRatingIndex=cursor.getColumnIndex("yourRating");
                recording.yourRating=cursor.getInt(yourRatingIndex);
                int bitRateIndex=cursor.getColumnIndex("bitRate");
                recording.bitRate=cursor.getInt(bitRateIndex);
                int noChannelIndex=cursor.getColumnIndex("noChannel");
                recording.noChannels=cursor.getInt(noChannelIndex);
                int playWithMusicIndex=cursor.getColumnIndex("playWithMusic");
                recording.playWithMusic=cursor.getInt(playWithMusicIndex);
                int selectedLyricIndex=cursor.getColumnIndex("selectedLyric");
                recording.selectedLyric=cursor.getString(selectedLyricIndex);
                int typeRecoringIndex=cursor.getColumnIndex("typeRecoring");
                recording.typeRecoring=cursor.getString(typeRecoringIndex);
                int performanceTypeId=cursor.getColumnIndex("performanceType");
                recording.performanceType=cursor.getString(performanceTypeId);
                int recordDevice=cursor.getColumnIndex("recordDevice");
                recording.recordDevice=cursor.getString(recordDevice);
                int onlineMp3Recording=cursor.getColumnIndex("onlineMp3Recording");
                recording.onlineMp3Recording=cursor.getString(onlineMp3Recording);

                int duetIndex=cursor.getColumnIndex("localDuetSongUrl");
                recording.localDuetSongUrl=cursor.getString(duetIndex);

                int mixuedIndex=cursor.getColumnIndex("mixedRecordingVideoUrl");
                recording.mixedRecordingVideoUrl=cursor.getString(mixuedIndex);

                int videoIndex=cursor.getColumnIndex("localVideoUrl");
                recording.localVideoUrl=cursor.getString(videoIndex);

                int thumbnaiIndex=cursor.getColumnIndex("thumbnailUrl");
                recording.song.thumbnailUrl=cursor.getString(thumbnaiIndex);

                int originalRecording=cursor.getColumnIndex("originalRecording");
                recording.originalRecording=cursor.getString(originalRecording);

                int name=cursor.getColumnIndex("owner2name");
                recording.owner2.name=cursor.getString(name);

                int imageURL=cursor.getColumnIndex("owner2profile");
                recording.owner2.profileImageLink=cursor.getString(imageURL);

                // Looks up the song row by the recording's song id to fill its URLs, lyrics and
                // status. With no matching row, the song status falls back to Song.NORMAL.
                Uri uri=Uri.parse("content://zalroria.ikara/songs/"+recording.song._id);
                Cursor cursor2=context.getContentResolver().query(uri, null, null, null, null);
                if (cursor2.moveToFirst())
                {
                    int songurlIndex=cursor2.getColumnIndex("songurl");
                    recording.song.songUrl=cursor2.getString(songurlIndex);

                    int songUrlIndex2=cursor2.getColumnIndex("localSongUrl");
                    recording.song.localSongUrl=cursor2.getString(songUrlIndex2);
                    // Key of the song's selected lyric; it is matched against lyric keys below to
                    // pick recording.song.selectedLyric.
                    String selectedLyric=cursor2.getString(cursor2.getColumnIndex("selectedlyric"));

                    int approveIndex=cursor2.getColumnIndex("approvedlyric");
                    recording.song.approvedLyric=cursor2.getString(approveIndex);

                    String lyricurl=cursor2.getString(cursor2.getColumnIndex("lyricurl"));
                    // A song-level lyric URL becomes the first lyric and the default selection.
                    // Its key is null, so the key matching below never picks it, but a stored
                    // lyric whose key equals selectedLyric replaces it as the selection.
                    if (lyricurl!=null)
                    {
                        Lyric allLyric=new Lyric();
                        allLyric.url=lyricurl;
                        allLyric.ownerId="admin";
                        allLyric.privatedId=1L;
                        allLyric.ratingCount=1L;
                        allLyric.type=1L;
                        allLyric.totalRating=5L;
                        allLyric.date=new Date(0);
                        allLyric.yourRating=null;
                        allLyric.openningNo=0L;
                        recording.song.lyrics.add(allLyric);
                        recording.song.approvedLyric="7777777";
                        recording.song.selectedLyric=allLyric;
                    }


                    // Reads the whole lyrics table and filters by the song column in Java. It runs
                    // once per recording, so the cost grows with recordings times lyric rows.
                    Cursor cursor3=context.getContentResolver().query(IkaraContentProvider.lyricsUri, null, null, null, null);
                    cursor3.moveToFirst();

                    try
                    {
                        int lyricIdIndex=cursor3.getColumnIndex("_id");

                        int keyIndex=cursor3.getColumnIndex("key");
                        int ownerIdIndex=cursor3.getColumnIndex("ownerid");
                        int urlIndex=cursor3.getColumnIndex("url");
                        int privatedIdIndex=cursor3.getColumnIndex("privateid");
                        int contentIndex=cursor3.getColumnIndex("content");
                        int openningNoIndex=cursor3.getColumnIndex("openningno");
                        int totalRatingIndex2=cursor3.getColumnIndex("totalrating");
                        int ratingCountIndex2=cursor3.getColumnIndex("ratingcount");
                        int yourRatingIndex2=cursor3.getColumnIndex("yourrating");
                        int typeIndex=cursor3.getColumnIndex("type");
                        int dateIndex=cursor3.getColumnIndex("date");
                        int songIndex3=cursor3.getColumnIndex("song");
                        int performanceTypeIndex2=cursor3.getColumnIndex("performanceType");


                        while(!cursor3.isAfterLast())
                        {
                            if (cursor3.getLong(songIndex3)==recording.song._id)
                            {
                                String lyricKey=cursor3.getString(keyIndex);
                                Lyric foundLyric= null;
                                // If a lyric with this key is already listed, only its _id is
                                // replaced. With duplicate keys in the table, the first row's
                                // fields stay and the last row's id wins.
                                if (recording.song.lyrics!=null)
                                {
                                    for (Lyric lyric : recording.song.lyrics)
                                    {
                                        if (lyric.key!=null && lyric.key.equals(lyricKey))
                                        {
                                            foundLyric=lyric;
                                            foundLyric._id=cursor3.getLong(lyricIdIndex);
                                            break;
                                        }
                                    }
                                }
                                if (foundLyric==null)
                                {
                                    foundLyric=new Lyric();
                                    foundLyric.url=cursor3.getString(urlIndex);
                                    foundLyric._id=cursor3.getLong(lyricIdIndex);
                                    foundLyric.privatedId=cursor3.getLong(privatedIdIndex);
                                    foundLyric.ownerId=cursor3.getString(ownerIdIndex);
                                    foundLyric.ratingCount=cursor3.getLong(ratingCountIndex2);
                                    foundLyric.type=cursor3.getLong(typeIndex);
                                    foundLyric.totalRating=cursor3.getLong(totalRatingIndex2);
                                    foundLyric.date=new Date(cursor3.getLong(dateIndex));
                                    foundLyric.yourRating=cursor3.getInt(yourRatingIndex2);
                                    foundLyric.openningNo=cursor3.getLong(openningNoIndex);
                                    foundLyric.performanceType=cursor3.getString(performanceTypeIndex2);
                                    foundLyric.key=lyricKey;
                                    recording.song.lyrics.add(foundLyric);
                                }
                                // A null selectedLyric never equals a key, so the selection then
                                // stays on the song-level lyric if one was added.
                                if (foundLyric.key.equals(selectedLyric))
                                {
                                    recording.song.selectedLyric=foundLyric;
                                }


                            }
                            cursor3.moveToNext();
                        }
                    }
                    catch (Exception e)
                    {
                        // A failure while scanning lyrics keeps those collected so far; the cursor
                        // is still closed below.
                        zalroria.ikara.common.Utils.logException(e);
                    }
                    cursor3.close();



                    int statusSong=cursor2.getColumnIndex("status");
                    recording.song.status=cursor2.getInt(statusSong);
                }
                else
                {

                    recording.song.status=Song.NORMAL;
                }
                cursor2.close();



                // ASK4DUET rows go only to the other fragment's list. All other rows join this
                // list unless the main filter is exactly "MIXED".
                if (recording.performanceType!=null && "ASK4DUET".compareTo(recording.performanceType)==0)
                {
                    if (!GetMyAsk4DuetRecordingsFragment.recordings.contains(recording))
                    {
                        GetMyAsk4DuetRecordingsFragment.recordings.add(recording);
                    }
                }
                else
                {
                    if (MainActivity.recordingFilter==null || MainActivity.recordingFilter.compareTo("MIXED")!=0)
                    {
                        if (!recordings.contains(recording))
                        {
                            recordings.add(recording);
                        }
                    }
                }

                cursor.moveToNext();
            }
            // The adapter is notified once, after all rows are built.
            adapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            // Any exception stops the remaining rows, but recordings already added stay in the
            // lists.
            zalroria.ikara.common.Utils.logException(e);
        }
        cursor.close();


        // Starts only after the local rows are in the list, so server recordings can be matched
        // against them.
        loadRecordings();

        return v;

    }

    /**
     * Requests one page of the user's recordings and merges it into the shared list. The device id
     * serves as the user id.
     */
    protected final void loadRecordings()
    {
        // Set before sending so the scroll listener cannot start a second request while this one
        // is pending.
        loading = true;
        GetMyRecordingsRequest getMyRecordingsRequest = new GetMyRecordingsRequest();
        getMyRecordingsRequest.userId = zalroria.ikara.common.Utils.getCachedDeviceId(context);
        getMyRecordingsRequest.language = AppConstants.language;
        // The first request sends no cursor. Later ones continue from the cursor of the last
        // stored reply, and because loadedCount is static a recreated view also continues from
        // there.
        if (loadedCount>0)
        {
            getMyRecordingsRequest.cursor = Server.lastResponse.cursor;
        }

        // The request is serialized to JSON and signed before sending; enqueue returns at once and
        // the reply arrives in the callbacks below.
        Call<GetRecordingsResponse> call = Server.api.getMyRecordings(DigitalSignature2.sign(zalroria.ikara.common.Utils.toJson(getMyRecordingsRequest)));
        call.enqueue(new retrofit2.Callback<GetRecordingsResponse>()
        {

            @Override
            public void onResponse(Response<GetRecordingsResponse> response)
            {
                // With a null body or recording list nothing is merged, but the empty view is
                // still updated and loading is cleared.
                if (response.body() != null && response.body().recordings != null)
                {
                    if (response.body().user!=null)
                    {
                        MainActivity.currentUser.followedNo=response.body().user.followedNo;
                        MainActivity.currentUser.followingNo=response.body().user.followingNo;
                        MainActivity.currentUser.name=response.body().user.name;
                        MainActivity.currentUser.location=response.body().user.location;
                        MainActivity.currentUser.uid=response.body().user.uid;
                        MainActivity.ikaraPlayer.updateUserInfo(response.body().user);


                    }
                    // Stored so the next request can read this reply's cursor.
                    Server.lastResponse = response.body();
                    lastPageSize = response.body().recordings.size();
                    for (Recording recording : response.body().recordings)
                    {
                        // Unmatched recordings are appended unless the filter is "MIXED". A match
                        // keeps its local fields and takes the server's counters, owners, rank and
                        // URLs, with the server _id going to onlineId while the local _id stays.
                        int indexOf = recordings.indexOf(recording);

                        if (indexOf < 0)
                        {
                            if (MainActivity.recordingFilter==null || MainActivity.recordingFilter.compareTo("MIXED")!=0)
                            {
                                recordings.add(recording);
                            }
                        } else {
                            Recording cRecording = recordings.get(indexOf);
                            cRecording.onlineId = recording._id;
                            cRecording.mixedRecordingVideoUrl=recording.mixedRecordingVideoUrl;
                            cRecording.onlineMp3Recording = recording.onlineMp3Recording;
                            cRecording.noComment = recording.noComment;
                            cRecording.noLike = recording.noLike;
                            cRecording.viewCounter = recording.viewCounter;
                            cRecording.statusOfProcessing = recording.statusOfProcessing;
                            cRecording.owner=recording.owner;
                            cRecording.owner2=recording.owner2;
                            cRecording.ownerId=recording.ownerId;
                            cRecording.performanceType=recording.performanceType;
                            cRecording.isLiked=recording.isLiked;
                            cRecording.rank=recording.rank;
                            cRecording.thumbnailImageUrl=recording.thumbnailImageUrl;
                            cRecording.rankType=recording.rankType;
                            // The current user's name and picture are taken from the owner of each
                            // matched recording, so the last match in the page wins.
                            MainActivity.currentUser.name=recording.owner.name;
                            MainActivity.currentUser.profileImageLink=recording.owner.profileImageLink;

                        }

                        loadedCount++;

                    }
                    // An empty page tells the adapter there is nothing more to load, and the
                    // scroll listener also stops because lastPageSize is zero.
                    if (lastPageSize==0)
                    {
                        adapter.setNoMoreItems();
                    }
                    adapter.notifyDataSetChanged();
                }
                if (recordings.size()!=0)
                {
                    emptyView.setVisibility(View.GONE);
                }
                else
                {
                    emptyView.setVisibility(View.VISIBLE);
                }
                loading = false;

            }

            @Override
            public void onFailure(Throwable t)
            {
                adapter.setNoMoreItems();
                adapter.notifyDataSetChanged();
                if (recordings.size()!=0)
                {
                    emptyView.setVisibility(View.GONE);
                }
                else
                {
                    emptyView.setVisibility(View.VISIBLE);
                }

            }
        });


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Jumps to the first item; the cast requires the recycler view's layout manager to be a
     * GridLayoutManager.
     */
    public final void scrollToTop()
    {
        ((GridLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
    }

    /**
     * Adds a fixed 20-pixel gap below every item and changes no other side.
     */
    public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration
    {


        private final int bottomOffset;

        public VerticalSpaceItemDecoration()
        {
            bottomOffset=20;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            outRect.bottom=bottomOffset;
        }
    }

    /**
     * Asks for the next page when scrolling nears the end of the loaded items.
     */
    private class EndlessScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged  (RecyclerView recyclerView, int newState){


        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int totalItemCount = ((GridLayoutManager)recyclerView.getLayoutManager()).getItemCount();
            int firstVisibleItem = ((GridLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            // Despite its name, this holds the last visible position, not a count.
            int visibleItemCount = ((GridLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();


            // Example: with 40 items, first visible 12 and last visible 20, 40-20=20 is at most
            // 10+12=22, so a page loads. With first 0 and last 8, 32 exceeds 10 and nothing loads.
            if (!loading && (totalItemCount - visibleItemCount <= (visibleThreshold + firstVisibleItem)) && lastPageSize!=0) {
                loadRecordings();
            }
        }
    }

    /**
     * Can be called before the view exists; the null checks skip views and adapters that have not
     * been created yet.
     */
    public final void refreshViews() {
        if (emptyView!=null)
        {
            if (recordings.size()!=0)
            {
                emptyView.setVisibility(View.GONE);
            }
            else
            {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        if (adapter!=null)
            adapter.notifyDataSetChanged();
    }

}
