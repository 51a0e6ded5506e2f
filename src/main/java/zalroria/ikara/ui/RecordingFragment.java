/*
 * Lists the user's recordings in a ListView. The first time the class builds a view, it starts
 * RecordingPageLoader at pageOffset and also scans every row of the recordings provider. The scan
 * rewrites leftover status values in the database and turns each row into a Recording, with its
 * song, effects and lyrics filled from the songs and lyrics providers. Each Recording is added to
 * the static recordings list. The list, paging fields and scroll position are static, so later
 * instances skip the scan, hand the same list to a new adapter and reopen at the saved scroll
 * place.
 */
package zalroria.ikara.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.R;
import zalroria.ikara.adapter.RecordingListAdapter;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Effects;
import zalroria.ikara.serializable.Lyric;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;

public class RecordingFragment extends Fragment {

	private ListView listView;
	ProgressBar progressBar;
	RecordingListAdapter adapter;

	/**
	 * Static paging state shared by all instances; this class only reads pageOffset, as the
	 * argument of the first page load.
	 */
	static boolean hasMore = true;
	/**
	 * Shared by every instance and passed to each new adapter; this class only appends to it and
	 * never clears it.
	 */
	public static ArrayList<Recording> recordings = new ArrayList<Recording>();
	/**
	 * Cleared before the scan starts, so the load and scan run only once while the class stays
	 * loaded.
	 */
	private static boolean firstLoad = true;
	static int pageSize = 20;
	static int pageOffset = 0;
	Context context;	
	/**
	 * Saved in onDestroy and reapplied in onCreateView; until the first onDestroy both are null
	 * and no scroll is restored.
	 */
	private static Integer savedPosition = null;
	private static Integer savedOffset = null;
	
	/**
	 * Kept as a field so onDestroy can close it too; the scan also closes it when done.
	 */
	private Cursor cursor;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		context = container.getContext();
		View v = inflater.inflate(R.layout.recordingview, null);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBarLoading);
		listView = (ListView)v.findViewById(R.id.listView1);
		LinearLayout adviewLayout = (LinearLayout)v.findViewById(R.id.adviewLayout);
		RelativeLayout rootLayout = (RelativeLayout)v;
		// context is cast to MainActivity, so this fragment must be hosted by that activity.
		AdMobActivity.setupAdView((MainActivity)context, adviewLayout, rootLayout);
		
		adapter = new RecordingListAdapter(context);
		listView.setAdapter(adapter);
		
		listView.setOnScrollListener(new RecordingScrollListener(this));
		
		if(firstLoad){
			
			firstLoad = false;
			// Started before the scan below; the loaded page and the scanned rows both end up in
			// the same static list.
			new RecordingPageLoader(this).execute(pageOffset);
		
			//*** Update States of recordings of last time
			ContentResolver contentResolver = context.getContentResolver();
			// Newest rows first, by descending _id.
			cursor = contentResolver.query(IkaraContentProvider.recordingsUri, null, null, null, "_id DESC");
			// On an empty table isAfterLast is already true, so the loop is skipped and only the
			// adapter is notified.
			cursor.moveToFirst();
			int statusColumnIdx = cursor.getColumnIndex("status");
			int onlineRecordingUrlCol = cursor.getColumnIndex("onlineRecordingUrl");
			try {
				while (!cursor.isAfterLast()) {
					int status = cursor.getInt(statusColumnIdx);
					String onlineRecordingUrl = cursor.getString(onlineRecordingUrlCol);
					// Column 0 is used as the row id here and in the updates below.
					long idx = cursor.getLong(0);
					// Status 1 is saved as 0 and status 3 as 2. For example, a row with status 3
					// and no online URL is saved as 2.
					if (status == 1) {							
						ContentValues values = new ContentValues();
						values.put("status", 0);
						contentResolver.update(IkaraContentProvider.recordingsUri, values,
								"_id = ?",
								new String[] { String.valueOf(cursor.getLong(0)) });
					}
					
					if (status == 3) {							
						ContentValues values = new ContentValues();
						values.put("status", 2);
						contentResolver.update(IkaraContentProvider.recordingsUri, values,
								"_id = ?",
								new String[] { String.valueOf(cursor.getLong(0)) });
					}
					
					// This runs after the two fixes above, so any row with an online recording URL
					// ends at status 4, even if it was also reset above.
					if(onlineRecordingUrl != null){
						ContentValues values = new ContentValues();
						values.put("status", 4);
						contentResolver.update(IkaraContentProvider.recordingsUri, values,
								"_id = ?",
								new String[] { String.valueOf(cursor.getLong(0)) });
					}
					
					Recording recording = new Recording();
					recording._id = idx;
					recording.song = new Song();
					int songIdIdx = cursor.getColumnIndex("songId");
					recording.song._id = cursor.getLong(songIdIdx);
					int songNameIdx = cursor.getColumnIndex("songName");
					recording.song.songName = cursor.getString(songNameIdx);
					int songSingerIdx = cursor.getColumnIndex("singerName");
					recording.song.singerName = cursor.getString(songSingerIdx);
					int vocalUrlIdx = cursor.getColumnIndex("vocalUrl");
					recording.vocalUrl = cursor.getString(vocalUrlIdx);
										
					int recordingIdIdx = cursor.getColumnIndex("recordingId");
					recording.recordingId = cursor.getString(recordingIdIdx);
					int recordingTimeIdx = cursor.getColumnIndex("recordingTime");
					
					// Times are stored as text in hour:minute day/month/year form. An unparsable
					// value falls back to the current time rather than skipping the row.
					SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy");
					try {
						recording.recordingTime = dateFormat.parse(cursor.getString(recordingTimeIdx));
					} catch (ParseException pe) {
						recording.recordingTime = new Date();
					}
					
					int effectsIdx = cursor.getColumnIndex("effects");
					String effectsJson = cursor.getString(effectsIdx);
					// A missing effects value gets fixed defaults: echo 50, music volume 100,
					// treble 30, vocal volume 100.
					if (effectsJson == null) {
						recording.effects = new Effects();
						recording.effects.echo = 50;
						recording.effects.musicVolume = 100;
						recording.effects.treble = 30;
						recording.effects.vocalVolume = 100;
					} else {
						try {
							recording.effects = AppUtils.fromJson(Effects.class, effectsJson);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						if (recording.effects == null) {
							recording.effects = new Effects();
							recording.effects.echo = 50;
							recording.effects.musicVolume = 100;
							recording.effects.treble = 30;
							recording.effects.vocalVolume = 100;
						}
					}
					
					int delayIdx = cursor.getColumnIndex("delay");
					recording.delay = cursor.getInt(delayIdx);

					recording.song.lyrics = new ArrayList<Lyric>();
					int statusIdx = cursor.getColumnIndex("status");
					// The cursor still holds the old status, so the mapping is repeated for the
					// object. An online URL gives 4. Otherwise 1 becomes 0, 3 becomes 2, and other
					// values pass through. For example, 3 with no URL gives 2, and 5 gives 5.
					recording.status = onlineRecordingUrl != null ? 4 : (cursor.getInt(statusIdx) == 1 ? 0 : (cursor.getInt(statusIdx) == 3 ? 2 : cursor.getInt(statusIdx)));
					
					int onlineVocalUrlIdx = cursor.getColumnIndex("onlineVocalUrl");
					recording.onlineVocalUrl = cursor.getString(onlineVocalUrlIdx);
					recording.onlineRecordingUrl = cursor.getString(onlineRecordingUrlCol);
					
					int ownerIdIdx = cursor.getColumnIndex("ownerId");
					recording.ownerId = cursor.getString(ownerIdIdx);
	
					int totalRatingIdx = cursor.getColumnIndex("totalrRating");
					recording.totalRating = cursor.getLong(totalRatingIdx);
	
					int ratingCountIdx = cursor.getColumnIndex("ratingCount");
					recording.ratingCount = cursor.getLong(ratingCountIdx);
	
					int yourRatingIdx = cursor.getColumnIndex("yourRating");
					recording.yourRating = cursor.getInt(yourRatingIdx);
	
					int bitRateIdx = cursor.getColumnIndex("bitRate");
					recording.bitRate = cursor.getInt(bitRateIdx);
	
					int noChannelsIdx = cursor.getColumnIndex("noChannel");
					recording.noChannels = cursor.getInt(noChannelsIdx);
	
					int playWithMusicIdx = cursor.getColumnIndex("playWithMusic");
					recording.playWithMusic = cursor.getInt(playWithMusicIdx);
					
					int selectedLyricIdx = cursor.getColumnIndex("selectedLyric");
					recording.selectedLyric = cursor.getString(selectedLyricIdx); 
					
					// The song row is looked up by id. If it is missing, the song gets Song.NORMAL
					// status and no lyrics at all.
					Uri songUri = Uri.parse("content://zalroria.ikara/songs/"
							+ recording.song._id);
					Cursor cursor2 = context.getContentResolver().query(songUri, null, null, null, null);
					if (cursor2.moveToFirst()) {
						int songUrlIdx = cursor2.getColumnIndex("songurl");
						recording.song.songUrl = cursor2.getString(songUrlIdx);
						int localSongUrlIdx = cursor2.getColumnIndex("localSongUrl");
						recording.song.localSongUrl = cursor2.getString(localSongUrlIdx);

						String originalLyricKey = cursor2.getString(cursor2.getColumnIndex("selectedlyric"));
						int approvedLyricKeyColumn = cursor2.getColumnIndex("approvedlyric");
						recording.song.approvedLyric = cursor2.getString(approvedLyricKeyColumn);
						String originalUrl = cursor2.getString(cursor2.getColumnIndex("lyricurl"));
						// When the song has a lyric URL, a built-in lyric owned by "admin" is
						// added first and made the selected one, and approvedLyric is overwritten
						// with a fixed value.
						if(originalUrl != null){
							Lyric originalLyric = new Lyric();
							originalLyric.url = originalUrl;
							originalLyric.ownerId = "admin";
							originalLyric.privatedId = 1L;
							originalLyric.ratingCount = 1L;
							originalLyric.type = 1L;
							originalLyric.totalRating = 5L;
							originalLyric.date = new Date(0L);
							originalLyric.yourRating = null;
							originalLyric.openningNo = 0L;
							recording.song.lyrics.add(originalLyric);
							recording.song.approvedLyric = "7777777";
							recording.song.selectedLyric = originalLyric;
						}
						// All lyric rows are queried with no selection; the loop filters them by
						// their song column.
						Cursor lyricCursor = context.getContentResolver().query(IkaraContentProvider.lyricsUri, null, null, null, null);
						lyricCursor.moveToFirst();
						try {
							int idIdx = lyricCursor.getColumnIndex("_id");
							int keyIndex = lyricCursor.getColumnIndex("key");
							int ownerIdx = lyricCursor.getColumnIndex("ownerid");
							int urlIdx = lyricCursor.getColumnIndex("url");
		
							int privateIdIdx = lyricCursor.getColumnIndex("privateid");
							lyricCursor.getColumnIndex("content");
							int openningNoIdx = lyricCursor.getColumnIndex("openningno");
							int totalRatingIdx2 = lyricCursor.getColumnIndex("totalrating");
							int ratingCountIdx2 = lyricCursor.getColumnIndex("ratingcount");
							int yourRatingIdx2 = lyricCursor.getColumnIndex("yourrating");
							int typeIdx = lyricCursor.getColumnIndex("type");
							int dateIdx = lyricCursor.getColumnIndex("date");
							int songColum = lyricCursor.getColumnIndex("song");
							while (!lyricCursor.isAfterLast()) {
								// Only lyric rows whose song column equals this recording's song
								// id are used.
								if (lyricCursor.getLong(songColum) == recording.song._id) {
									String lyricKey = lyricCursor.getString(keyIndex);
									
									Lyric lyric = null;
									if(recording.song.lyrics != null)
									for(Lyric l : recording.song.lyrics){
										if(l.key != null && l.key.equals(lyricKey)){
											lyric = l;
											lyric._id = lyricCursor.getLong(idIdx);
											break;
										}
									} 
									
									if (lyric == null) {
										lyric = new Lyric();
										lyric.url = lyricCursor.getString(urlIdx);
										lyric._id = lyricCursor.getLong(idIdx);
										lyric.privatedId = lyricCursor.getLong(privateIdIdx);
		
										lyric.ownerId = lyricCursor.getString(ownerIdx);
										lyric.ratingCount = lyricCursor.getLong(ratingCountIdx2);
										lyric.type = lyricCursor.getLong(typeIdx);
										lyric.totalRating = lyricCursor.getLong(totalRatingIdx2);
										lyric.date = new Date(lyricCursor.getLong(dateIdx));
										lyric.yourRating = lyricCursor.getInt(yourRatingIdx2);
										lyric.openningNo = lyricCursor.getLong(openningNoIdx);
										lyric.key = lyricKey;
										recording.song.lyrics.add(lyric);
									}									
									
	
									// A lyric whose key equals the song row's selectedlyric value
									// becomes the selected lyric, replacing the built-in one.
									if (lyric.key.equals(originalLyricKey)) {
										recording.song.selectedLyric = lyric;
									}
								}
								lyricCursor.moveToNext();
							}
						} catch (Exception ex) {
							AppUtils.logException(ex);
						}

						lyricCursor.close();
						int songStatusIdx = cursor2.getColumnIndex("status");
						recording.song.status = cursor2.getInt(songStatusIdx);
					}else {
						recording.song.status = Song.NORMAL;
					}					
					cursor2.close();
		
					// Added only if the list does not already contain an equal Recording.
					if(!recordings.contains(recording))
					recordings.add(recording);
					cursor.moveToNext();
				}
				// Called once after the whole scan, not once per row.
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				AppUtils.logException(e);
			}		
			cursor.close();
		}		
		
		// Every view creation, including those that skip the scan, gets the shared static list.
		adapter.setRecordings(recordings);
		if(savedPosition != null && savedOffset != null)
			listView.setSelectionFromTop(savedPosition, savedOffset);
		return v;
	}
	
	@Override
	public void onDestroy() {
		// Saves the first visible row and its pixel top so the next instance can reopen at the
		// same place; with no child view the offset is 0.
		savedPosition = listView.getFirstVisiblePosition(); 
		View v = listView.getChildAt(0);
		savedOffset = (v == null) ? 0 : v.getTop();
		
		if (cursor != null)
			cursor.close();
		super.onDestroy();
	}


	/**
	 * Does nothing before onCreateView, since adapter is null until then.
	 */
	public final void refresh() {
		if(adapter != null)
		adapter.notifyDataSetChanged();
	}
}
