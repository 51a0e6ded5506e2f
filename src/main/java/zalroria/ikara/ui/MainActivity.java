package zalroria.ikara.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalroria.ikara.AppInfo;
import zalroria.ikara.IkaraContentProvider;
import zalroria.ikara.R;
import zalroria.ikara.RegistrationSender;
import zalroria.ikara.adapter.DrawerAdapter;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Lyric;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;

public class MainActivity extends ActionBarActivity {
	public static int totalRecordingCount;
	public static boolean tutorial1Shown;
	public static boolean tutorial2Shown;
	public static boolean tutorial3Shown;
	public static boolean skipAds = false;
	public static boolean useStartAppAd = true;

	/**
	 * -1 means none. These are static, so they persist across activity recreation within the same
	 * process.
	 */
	private static long currentSongPosition = -1;
	private static long currentRecordingId = -1;
	public static final String appDataPath=Environment.getExternalStorageDirectory().getPath() + "/zalroria.ikara/";
	/**
	 * This must match the request code checked in onActivityResult.
	 */
	public static byte songRequestCode=7;					
	
	public static boolean adsEnabled = false;
	public static boolean autoPlayPending = false;
	
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;
	List<DrawerItem> drawerItems;
	InterstitialAd interstitialAd;
	private Map<String,String> siteLinks;
	public PlaybackManager playbackManager;
	public int adCounter=5;
	public MainActivity self;
	private StartAppAd startAppAd = new StartAppAd(this);
	private Recording currentRecording = null;
	private Recording pendingRecording = null;
	public final void setCurrentSong(int position, Recording recording){
		currentSongPosition=position;
		currentRecording=recording;
		// A negative position is still stored, which makes hasCurrentSong false, but the player
		// fragment is not notified.
		if (position>=0){
			Fragment frg=getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if (frg!=null&frg instanceof PlayerFragment){			
				 ((PlayerFragment)frg).updateStatus(currentSongPosition, currentRecordingId, recording);						
			}
		}
	}
	public final void setCurrentRecording(long recordingId, Recording recording){
		currentRecordingId=recordingId;	
		pendingRecording=recording;
		// Unlike setCurrentSong, the player fragment is notified whatever the id's sign.
		Fragment frg=getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (frg!=null&frg instanceof PlayerFragment){			
			 ((PlayerFragment)frg).updateStatus(currentSongPosition, currentRecordingId, recording);						
		}
	}
	public static boolean hasCurrentSong(){
		return currentSongPosition>=0;
	}
	public static boolean hasCurrentRecording(){
		return currentRecordingId>=0;
	}
	public final Recording getCurrentRecording(){
		return currentRecording;
	}
	public final Recording getPendingRecording(){
		return pendingRecording;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with other request codes or without RESULT_OK are ignored. A matching result
		// must carry a Song under "CURRENTSONG".
		if (requestCode==songRequestCode &&resultCode == RESULT_OK){            		
			Song song = (Song)data.getSerializableExtra("CURRENTSONG");
			playbackManager.setSong(song);
		}
	}
	AppInfo shareItem = null;
	public final void shareSong(AppInfo shareItem){
		this.shareItem = shareItem;
		// If launching the share activity throws, a browser share link is opened instead. If no
		// activity can handle that either, a toast is shown.
		try{
			 Intent myIntent = new Intent(
	        		self, HelloFacebookSampleActivity.class);
	        Bundle bundle = new Bundle();
	        bundle.putSerializable("request", shareItem);
        	myIntent.putExtras(bundle);
            self.startActivity(myIntent);
		}
		catch (Exception ex){
			try{
				Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.facebook.com/sharer.php?u=" + URLEncoder.encode(this.shareItem.storeUrl) + "&t=" + URLEncoder.encode(this.shareItem.title)));
				self.startActivity(shareIntent);
			}
			catch (ActivityNotFoundException anfe) {
				AppUtils.logException(anfe);
		    	AppUtils.showToastRes(self, R.string.unavailableSongLink);
		    }
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {        
		super.onCreate(savedInstanceState);		
		// Anonymous listeners and the registration task below use self to reach the activity.
		self=this;
		if (Build.VERSION.SDK_INT > 8) {
			// Google Cloud Messaging needs Google Play Services
			boolean playServicesAvailable;
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (resultCode != ConnectionResult.SUCCESS) {
				if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
					// The counter is kept in preferences, so across launches the error dialog
					// appears at most three times. For example, counts 0, 1 and 2 show it, and
					// from 3 on it is never shown.
					int errorShownCount = defaultPreferences.getInt("showGooglePlayServiceError", 0);
					// the error dialog is shown at most three times
					if (errorShownCount < 3) {
						GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
						SharedPreferences.Editor editor = defaultPreferences.edit();
						errorShownCount++;
						editor.putInt("showGooglePlayServiceError", errorShownCount);
						editor.commit();
					}
				} else {
					Log.d("MainActivity", "This device is not supported - Google Play Services.");
				}
				playServicesAvailable = false;
			} else {
				playServicesAvailable = true;
			}
			if (playServicesAvailable) {
				gcm = GoogleCloudMessaging.getInstance(this);
				SharedPreferences gcmPreferences = getAppPreferences();
				String storedId = gcmPreferences.getString("registration_id", "");
				if (storedId.equals("")) {
					Log.i("MainActivity", "Registration not found.");
					storedId = "";
				} else if (gcmPreferences.getInt("appVersion", Integer.MIN_VALUE) != getVersionCode(self)) {
					// a stored ID is only valid for the app version that registered it
					Log.i("MainActivity", "App version changed.");
					storedId = "";
				}
				registrationId = storedId;
				if (registrationId.equals("")) {
					new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							String msg;
							// gcm.register blocks, so it runs off the main thread. The ID is
							// stored only after registration succeeds. An IOException skips both
							// the send and the store, so the next launch retries.
							try {
								if (gcm == null) {
									gcm = GoogleCloudMessaging.getInstance(self);
								}
								// gcm is created on the main thread only when Play Services is
								// available; it is recreated here if it is null.
								registrationId = gcm.register(gcmSenderId);
								msg = "Device registered, registration ID=" + registrationId;
								sendRegistrationId();
								storeRegistrationId(self, registrationId);
							} catch (IOException ex) {
								msg = "Error :" + ex.getMessage();
							}
							return msg;
						}

						@Override
						protected void onPostExecute(String msg) {
						}
					}.execute(null, null, null);
				}
			} else {
				Log.d("MainActivity", "No valid Google Play Services APK found.");
			}
		}
		StartAppSDK.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID", true);		
		com.thirdparty.sdk.SdkLauncher.init(this);  
	    com.thirdparty.sdk.SdkLauncher.start(this);      		
                
        playbackManager=new PlaybackManager(self);			
		drawerItems=new ArrayList<DrawerItem>();
		drawerItems.add(new DrawerItem(R.string.menuGroupKaraokes));
		drawerItems.add(new DrawerItem(R.string.menuPlayer,R.drawable.player_tab_icon));
		drawerItems.add(new DrawerItem(R.string.menuSongsSearch,R.drawable.search_tab_icon));
		drawerItems.add(new DrawerItem(R.string.menuSongsFavorite,R.drawable.favorite_tab_icon));
		drawerItems.add(new DrawerItem(R.string.menuGroupRecordings));
		drawerItems.add(new DrawerItem(R.string.menuMyRecordings,R.drawable.myrecordings_tab_icon));
		drawerItems.add(new DrawerItem(R.string.menuTopRecordings,R.drawable.hot_recording_tab_icon));
        drawerItems.add(new DrawerItem(R.string.menuSearchRecordings,R.drawable.search_tab_icon));
        drawerItems.add(new DrawerItem(R.string.menuGroupPersonal));
        drawerItems.add(new DrawerItem(R.string.menuPersonalPage,R.drawable.homepage_tab_icon));
        drawerItems.add(new DrawerItem(R.string.menuSettings,R.drawable.setting_tab_icon));
        drawerItems.add(new DrawerItem(R.string.menuHelp,R.drawable.help_tab_icon));
        
		setContentView(R.layout.activity_main);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerLayout.a();	
		DrawerAdapter adapter=new DrawerAdapter(this,	drawerItems);
		drawerList.setAdapter(adapter);
		drawerList.setOnItemClickListener(new MainItemClickListener(this));
		a().a(true);		
        a().b(true);
        
        drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close){
            // The options menu is rebuilt whenever the drawer opens or closes.
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.a(drawerToggle);

        // Only a fresh start opens the search screen (position 2). After recreation, the fragment
        // manager restores the previous fragment instead.
        if (savedInstanceState==null){
        	showFragment(2);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String packageName=self.getPackageName();

        try {						
        	// The preference key is the installed version name and defaults to true, so these
        	// caches are deleted only on the first launch of each version name. The flag is set to
        	// false further down, so this block must stay before that write, and before
        	// StartupTask is started below.
        	if (preferences.getBoolean(getPackageManager().getPackageInfo(packageName, 0).versionName, true)){									
        		AppUtils.deleteFile("lyrics.db");		
        		AppUtils.deleteFile("songs.db");
        		AppUtils.deleteFile("recordings.db");
        	}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        siteLinks=new HashMap<String, String>();  
		siteLinks.put("IKARA", "http://www.app-site.example");		
        new StartupTask(this).execute(savedInstanceState);        

        //Interstitial Ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        // A new interstitial is requested after each close, so a loaded ad is ready for the next
        // show.
        interstitialAd.setAdListener(new AdListener() {
	         @Override
	          public void onAdClosed() {
	        	 // Request for next interstitialAd
	      		AdRequest adRequest = new AdRequest.Builder().build();
	      		interstitialAd.loadAd(adRequest);
	          }
        });

        // The hardware volume keys adjust the music stream, which playback uses, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        try {						
        	// This is the same version-name flag read above. The new-features dialog and the
        	// per-version defaults are applied once, and then the flag is cleared so later
        	// launches skip both.
        	if (preferences.getBoolean(getPackageManager().getPackageInfo(packageName, 0).versionName, true)){									
        		NewFeaturesDialog dlg=new NewFeaturesDialog(this,null,null);        								
        		dlg.show();

        		SharedPreferences.Editor editor = preferences.edit();
        		editor.putBoolean(getPackageManager().getPackageInfo(packageName, 0).versionName, false);
        		//set other settings
        		if ("1.6".equals(getPackageManager().getPackageInfo(packageName, 0).versionName)){
        			editor.putString("recording_quality", "0");
        		}
        		if ("2.2".equals(getPackageManager().getPackageInfo(packageName, 0).versionName)){
        			editor.putBoolean("enable_compressed_recording", true);
        		}

        		editor.commit();
        	}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Positions match indexes in drawerItems. Header rows 0, 4 and 8 have no case, so clicking
	 * them, like any unknown position, leaves the current fragment in place.
	 */
	public final void showFragment(int pos){
		Fragment fragment =null;
		switch (pos) {
		case 1:
			fragment= new PlayerFragment();
			break;
		case 2: 
			fragment = new SearchFragment();
			break;
		case 3: 
			fragment = new FavoriteFragment();
			break;
		case 5: 
			fragment = new RecordingFragment();
			break;
		case 6: 
			fragment = new TopRecordingsFragment();
			break;
		case 9: 
			fragment = new HomePageFragment();
			break;
		case 7: 
			fragment = new SearchRecordingsFragment();
			break;
		case 10:
			fragment= new PrefsFragment();
			break;
		case 11:
			fragment= new HelpFragment();
			break;
		default:
			break;
		}
		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
			drawerList.setItemChecked(pos, true);
			drawerLayout.d(drawerList);
		}
	}

	/**
	 * Every branch that shows an ad adds 5 to adCounter (5, 10, 15, ...), so each later chance
	 * check uses a larger bound. If the interstitial is not loaded, a StartApp ad is shown
	 * instead, and it is reloaded straight after for the next call.
	 */
	public final void maybeShowAd(){					
		if(adsEnabled){
			if (AppUtils.randomInt(adCounter)==0){
				if (useStartAppAd){
					adCounter+=5;
					startAppAd.showAd();
		            startAppAd.loadAd();
				}
				else if (interstitialAd.isLoaded())	  {
		        	interstitialAd.show();
		        	adCounter+=5;
		        }
				else{
					adCounter+=5;
					startAppAd.showAd();
		            startAppAd.loadAd();
				}
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
	public final void showInterstitialIfLoaded(){
		// This uses a fixed bound of 5 and never changes adCounter, unlike maybeShowAd.
		if (adsEnabled&&AppUtils.randomInt(5)==0&&interstitialAd.isLoaded())
			interstitialAd.show();
	}
	public final void playSong(Song song, boolean autoplay){			
		// A pending auto-play is cancelled before the player screen is shown and the song loads.
		autoPlayPending = false;
		showFragment(1);
		playbackManager.loadSong(song, autoplay);
	}
	@Override
	public void onBackPressed(){
		try{
			if (!skipAds) 
				startAppAd.onBackPressed();			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.confirmExiting);				        
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
				   try{
					  playbackManager.stop();			          		 
			          playbackManager.release();			          
			          // The tutorial flags and recording total live only in static fields. They
			          // are written here because System.exit ends the process and those values
			          // would be lost.
			          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);
			          SharedPreferences.Editor editor = prefs.edit();   
			          editor.putBoolean("instruction2131427501", tutorial1Shown);
			          editor.putBoolean("instruction2131427502", tutorial2Shown);
			          editor.putBoolean("instruction2131427503", tutorial3Shown);
			          editor.putInt("totalRecordingCounter", totalRecordingCount);
			          editor.commit();					          
					  System.exit(0);
				   }
				   catch(Exception e){
					   AppUtils.logException(e);
				   }
			   }
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
			   }
			});
			try{
				builder.show();
			}
			catch(Exception e){
				AppUtils.logException(e);					
			}
		}
		catch(Exception e){
			AppUtils.logException(e);
		}
	}
	public final void saveSong(Song songObj, boolean showToast){
		this.clearSearchFragmentPlaceholder();
		// When showToast is false, only the search fragment refresh above runs and nothing is
		// written to the provider.
		if (!showToast) 
			return;	  				
		ContentValues v=new ContentValues();
		v.put("_id",songObj._id);			
		v.put("songname",songObj.songName);	
		v.put("singername",songObj.singerName);
		v.put("songurl",songObj.songUrl);	
		v.put("localSongUrl",songObj.localSongUrl);
		v.put("approvedlyric",songObj.approvedLyric);
		if (songObj.selectedLyric!=null)
			v.put("selectedlyric",songObj.selectedLyric.key);
		// A song with status 2 is saved with status 1. Every other status is stored unchanged.
		if (songObj.status!=2)
			v.put("status",songObj.status);	
		else
			v.put("status",1);	
		getContentResolver().insert(IkaraContentProvider.SONGS_URI, v);  
		if (songObj.lyrics!=null)
			for (int i=0;i<songObj.lyrics.size();i++){
				Lyric l=songObj.lyrics.get(i);
				ContentValues vl=new ContentValues();
				vl.put("key",l.key);	
				vl.put("song",songObj._id);	
				vl.put("ownerid",l.ownerId);
				vl.put("url",l.url);
				if (l.content!=null)
					vl.put("content",l.content);				
				vl.put("privateid",l.privatedId);
				vl.put("openningno",l.openningNo);
				vl.put("totalrating",l.totalRating);
				vl.put("ratingcount",l.ratingCount);
				vl.put("yourrating",l.yourRating);
				vl.put("type",l.type);
				if (l.date!=null)
					vl.put("date",l.date.getTime());				
				
				// Lyrics are looked up by key. If a row already exists, its _id is added to the
				// values so the insert carries the existing row's id instead of none.
				Uri en_ur=Uri.parse("content://zalroria.ikara/lyrics/"+l.key);
				Cursor cur_en = getContentResolver().query(en_ur, null, null,null,null);
				int idcolumn = cur_en.getColumnIndex(BaseColumns._ID);	
				if (!cur_en.moveToFirst()){
					getContentResolver().insert(IkaraContentProvider.LYRICS_URI, vl);
				}
				else{
					long id=cur_en.getLong(idcolumn);
					vl.put("_id", id);
					getContentResolver().insert(IkaraContentProvider.LYRICS_URI, vl);
				}			          				
			}            	
	}
	public final void clearSearchFragmentPlaceholder(){
		Fragment frg=getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (frg!=null&frg instanceof SearchFragment){			          
			 ((SearchFragment)frg).refresh();					
		}
	}
	/**
	 * Only the songs held by SearchFragment are searched. It returns null when that list is null
	 * or no id matches.
	 */
	public static Song findSongById(long id){
		if (SearchFragment.songs!=null){
			for (Song song:SearchFragment.songs)
				if (song._id==id)
					return song;
		}
		return null;
	}
	public final void playRecording(Recording recording){
		autoPlayPending = false;
		showFragment(1);
		playbackManager.loadRecording(recording);
	}
	public final void setRecordingVocalUrl(Recording recording, String vocalUrl){
		final ContentResolver resolver = getContentResolver();					
		ContentValues values = new ContentValues();
		// The file check affects only the in-memory recording. The provider row always gets the
		// given vocalUrl and status 2, even when the file is missing.
		File f=new File(vocalUrl);
		if (f.exists())
			recording.vocalUrl=vocalUrl;
		else
			AppUtils.logException(new FileNotFoundException("Can't find the recording file:"+ vocalUrl));
		values.put("vocalUrl", vocalUrl);
		recording.status=2;
		values.put("status", 2);
		resolver.update(IkaraContentProvider.RECORDINGS_URI, values, "_id = ?", new String[] { String.valueOf(recording._id) });			
		this.refreshRecordingFragment();
		AppUtils.showToastRes(this, R.string.completeConvertion);			
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);		    
	    AdMobActivity.reloadAd(self);
		Fragment frg=getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (frg!=null&frg instanceof PlayerFragment){			          
			 ((PlayerFragment)frg).onConfigChanged();					
		}
	}
	/**
	 * The current item is marked as not playing before the new recording starts, so it does not
	 * remain flagged as playing.
	 */
	public final void playRecordingWithAd(Recording recording){		
		autoPlayPending = false;
		maybeShowAd();
		if (playbackManager.currentItem!=null)
			playbackManager.currentItem.isPlaying=false;
		playbackManager.playRecording(recording);
	}
	public final void resetPlayerFragment(){
		Fragment frg=getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (frg!=null&frg instanceof PlayerFragment){			          
			 ((PlayerFragment)frg).loadBackgroundFiles();					
		}
	}
	public final void initPlayerFragment(){
		Fragment frg=getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (frg!=null&frg instanceof PlayerFragment){			          
			 PlayerFragment.loadBackgroundImage((PlayerFragment)frg, self);					
		}
	}
	public final void updatePlayerFragment(){
		Fragment frg=getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (frg!=null&frg instanceof PlayerFragment){			          
			 ((PlayerFragment)frg).hideRecordingLayout();					
		}
	}
	public final void stopPlayback(){
		playbackManager.stop();
	}
	public final void refreshPlayerFragment(){
		Fragment frg=getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (frg!=null&frg instanceof PlayerFragment){			          
			 ((PlayerFragment)frg).updateToServer();					
		}
	}
	public final void clearPlayerFlag(){
		Fragment frg=getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (frg!=null&frg instanceof PlayerFragment){			          
			 ((PlayerFragment)frg).menuOpen=false;					
		}
	}
	public final void setPlayerState(int state){
		Fragment frg=getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (frg!=null&frg instanceof PlayerFragment){			          
			 ((PlayerFragment)frg).updateProgress(state);					
		}
	}
	public static void placeholder(){
		
	}
	public final void startPlayerFragment(){
		Fragment frg=getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (frg!=null&frg instanceof PlayerFragment){			          
			 ((PlayerFragment)frg).refreshDisplay();					
		}
	}
	public final void refreshRecordingFragment(){
		Fragment frg=getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (frg!=null&frg instanceof RecordingFragment){			          
			 ((RecordingFragment)frg).refresh();					
		}
	}
	public final void queueSong(Song song){
		playbackManager.queueSong(song);			        			          
	}
	/**
	 * Every stop ends and releases playback, so nothing keeps playing after the activity leaves
	 * the screen.
	 */
	@Override
	protected void onStop() {
		super.onStop();		
		playbackManager.stop();
		playbackManager.release();
	}
	@Override
	public void onResume() {
		super.onResume();
		startAppAd.onResume();
	}
 
	@Override
	public void onPause() {
		super.onPause();
		if (!skipAds) 
			startAppAd.onPause();		
	}
    /**
     * These preferences are kept separate from the default preferences used elsewhere in this
     * class.
     */
    final SharedPreferences getAppPreferences() {
        // The GCM registration ID is kept in the activity's own preferences.
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    private void sendRegistrationId() {
        RegistrationSender.send(self, String.valueOf(getVersionCode(self)), registrationId);
    }
    private void storeRegistrationId(Context context, String regId) {
        SharedPreferences prefs = getAppPreferences();
        int appVersion = getVersionCode(context);
        Log.i("MainActivity", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {        
    	// The drawer toggle consumes the home/up button press to open or close the drawer.
    	if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }    
    protected String gcmSenderId = "YOUR_GCM_SENDER_ID";
    GoogleCloudMessaging gcm=null;
    String registrationId=null;
}
