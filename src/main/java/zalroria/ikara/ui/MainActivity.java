/*
 * Runs the app's main drawer screen and holds, in public static fields, the state that the other
 * screens and services read and write: the signed-in user, the player objects, recording settings,
 * upload status and caches. onCreate calls initSharedState first, so ikaraPlayer, callbackManager
 * and currentUser exist before anything else runs. It then registers for push messages, starts the
 * ad SDKs, builds the drawer and shows the search list. Drawer positions map onto fragments
 * through showFragment. Most other methods forward player or list events to the fragment in
 * R.id.content_frame, and they act only when that fragment has the expected type.
 */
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
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.widget.ImageButton;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.facebook.CallbackManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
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
import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.R;
import zalroria.ikara.RegistrationSender;
import zalroria.ikara.adapter.DrawerAdapter;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.ImageUser;
import zalroria.ikara.serializable.Lyric;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.common.AppConstants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.common.VideoRecorder;
import zalroria.ikara.serializable.Banner;
import zalroria.ikara.serializable.ListChatPrivateItem;
import zalroria.ikara.serializable.Notification;
import zalroria.ikara.serializable.NotificationComment;
import zalroria.ikara.serializable.NotificationView;
import zalroria.ikara.serializable.PendingRequest;
import zalroria.ikara.serializable.PushNotificationRequest;
import zalroria.ikara.serializable.PushNotificationResponse;
import zalroria.ikara.serializable.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity {
	/**
	 * Saved under "totalRecordingCounter" when the user confirms exit in onBackPressed.
	 */
	public static int totalRecordingCount;
	/**
	 * The three tutorial flags are written to the default preferences on confirmed exit, one key
	 * each.
	 */
	public static boolean tutorial1Shown;
	public static boolean tutorial2Shown;
	public static boolean tutorial3Shown;
	/**
	 * When true, onBackPressed and onPause skip their StartApp calls. onResume still forwards to
	 * StartApp.
	 */
	public static boolean skipAds = false;
	/**
	 * Chooses StartApp over the AdMob interstitial in maybeShowAd.
	 */
	public static boolean useStartAppAd = true;

	/**
	 * -1 means no current song. hasCurrentSong tests for a value of 0 or more, and
	 * currentRecordingId works the same way.
	 */
	private static long currentSongPosition = -1;
	private static long currentRecordingId = -1;
	/**
	 * Computed once, when the class loads, from the external storage path, with "/zalroria.ikara/"
	 * appended.
	 */
	public static final String appDataPath=Environment.getExternalStorageDirectory().getPath() + "/zalroria.ikara/";
	/**
	 * Request code matched in onActivityResult for a returned Song. The byte 7 is widened to int
	 * for the comparison.
	 */
	public static byte songRequestCode=7;					
	
	/**
	 * Off by default. Neither maybeShowAd nor showInterstitialIfLoaded shows anything until this
	 * is set to true.
	 */
	public static boolean adsEnabled = false;
	/**
	 * Each of playSong, playRecording and playRecordingWithAd clears this before starting
	 * playback.
	 */
	public static boolean autoPlayPending = false;
	
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;
	List<DrawerItem> drawerItems;
	InterstitialAd interstitialAd;
	private Map<String,String> siteLinks;
	public static PlaybackManager playbackManager;
	/**
	 * Passed to AppUtils.randomInt in maybeShowAd. An ad shows only when that call returns 0, and
	 * every ad shown adds 5, so the bound goes 5, 10, 15 and so on.
	 */
	public int adCounter=5;
	public MainActivity self;
	/**
	 * Built while the instance is constructed, before onCreate, with this activity as its context.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);
	/**
	 * Set by setCurrentSong and returned by getCurrentRecording. It is separate from
	 * pendingRecording, which setCurrentRecording sets.
	 */
	private Recording convertingRecording = null;
	private Recording pendingRecording = null;
	/**
	 * Stores the position and recording even when the position is negative. Only a position of 0
	 * or more refreshes a shown PlayerFragment. For example, setCurrentSong(-1, null) makes
	 * hasCurrentSong false and leaves the player display as it was.
	 */
	public final void setCurrentSong(int position, Recording recording){
		currentSongPosition=position;
		convertingRecording=recording;
		if (position>=0){
			Fragment frg=getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if (frg!=null&frg instanceof PlayerFragment){			
				 ((PlayerFragment)frg).updateStatus(currentSongPosition, currentRecordingId, recording);						
			}
		}
	}
	/**
	 * Unlike setCurrentSong, this refreshes a shown PlayerFragment whatever the id is, passing
	 * both current ids.
	 */
	public final void setCurrentRecording(long recordingId, Recording recording){
		currentRecordingId=recordingId;	
		pendingRecording=recording;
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
	/**
	 * Returns the recording given to setCurrentSong, not the one given to setCurrentRecording. Use
	 * getPendingRecording for that one.
	 */
	public final Recording getCurrentRecording(){
		return convertingRecording;
	}
	public final Recording getPendingRecording(){
		return pendingRecording;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the Facebook callback manager first, whatever the request code. It
		// reaches the app's own request codes after that.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		if (requestCode==songRequestCode &&resultCode == RESULT_OK){            		
			// With RESULT_OK the returned Intent is expected to carry the Song under
			// "CURRENTSONG".
			Song song = (Song)data.getSerializableExtra("CURRENTSONG");
			playbackManager.setSong(song);
		}
		// The lyrics editor's song, its new lyric selected, goes back to the duet lyric editor that
		// opened it, or to a player opened again (LyricViewDialog closed it).
		if (requestCode==REQUEST_CODE_LYRICS_EDITOR &&resultCode == RESULT_OK){
			Song song = (Song)data.getSerializableExtra("CURRENTSONG");
			if (ikaraPlayer.activity instanceof EditLyricForDuetActivity)
				EditLyricForDuetActivity.openSong(song);
			else
				ikaraPlayer.openRecordingScreen(song, ikaraPlayer.recording, ikaraPlayer.recordingType);
		}
		// A photo picked on the profile's photo tab (ImageAdapter) is stored under
		// <facebookId>/photos/ and listed under the user's images.
		if (requestCode==93 &&resultCode == RESULT_OK){
			// The picked image's last URI segment becomes the file name, so picking two images
			// with the same last segment targets the same storage path.
			final String path=currentUser.facebookId+"/photos/"+data.getData().getLastPathSegment();
			FirebaseStorage.getInstance().getReference().child(path).putFile(data.getData()).addOnSuccessListener(new OnSuccessListener() {
				public void onSuccess(Object o) {
					// Runs only after the upload succeeds. It pushes a new child with the download
					// URL, the storage path and 0 under ikara/users/<facebookId>/images.
					DatabaseReference images=FirebaseDatabase.getInstance().getReference("ikara/users").child(""+currentUser.facebookId).child("images");
					images.push().setValue(new ImageUser(((UploadTask.TaskSnapshot)o).getDownloadUrl().toString(), path, 0).toMap());
				}
			});
		}
	}
	AppInfo shareItem = null;
	/**
	 * Tries the in-app Facebook share screen first. Any exception falls back to a browser sharer
	 * URL built from storeUrl and title. If no app can open that URL either, a toast reports an
	 * unavailable link.
	 */
	public final void shareSong(AppInfo shareItem){
		this.shareItem = shareItem;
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
		self=this;
		instance=this;
		// Must run first: it creates ikaraPlayer, callbackManager and the player-bar buttons, and
		// loads currentUser, all of which later steps and other screens use.
		initSharedState();
		// Push registration is attempted only on API levels above FROYO. Older devices go straight
		// to the ad and UI setup.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			// Google Cloud Messaging needs Google Play Services
			boolean playServicesAvailable;
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (resultCode != ConnectionResult.SUCCESS) {
				if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
					// The count is kept in the default preferences and written back after each
					// dialog. After the third dialog it reads 3 and no more dialogs appear.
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
				// The ID is read from the activity's own preferences file (getAppPreferences), not
				// from the default preferences.
				String storedId = gcmPreferences.getString("registration_id", "");
				if (storedId.equals("")) {
					Log.i("MainActivity", "Registration not found.");
					storedId = "";
				} else if (gcmPreferences.getInt("appVersion", Integer.MIN_VALUE) != getVersionCode(self)) {
					// a stored ID is only valid for the app version that registered it
					Log.i("MainActivity", "App version changed.");
					storedId = "";
				}
				// An empty string here means a new registration is needed. It covers both "never
				// stored" and "stored by another app version".
				registrationId = storedId;
				if (registrationId.equals("")) {
					// The registration runs on a background thread. On success the ID is sent to
					// the server and then stored with the current version code. If register throws
					// IOException, nothing is stored, so the next launch tries again.
					new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							String msg;
							try {
								if (gcm == null) {
									gcm = GoogleCloudMessaging.getInstance(self);
								}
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
                
        // A new PlaybackManager is created on every onCreate, including recreate(), and it
        // replaces the static one other code reads.
        playbackManager=new PlaybackManager(self);			
		// List order matters: the index of each item is the position that showFragment and
		// setItemChecked receive. Items 0, 4 and 8 are built from a string only, and showFragment
		// has no case for them, so those positions change nothing.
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
        
		// The layout must be set before findViewById can return the drawer and list views.
		setContentView(R.layout.activity_main);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerLayout.closeDrawers();	
		DrawerAdapter adapter=new DrawerAdapter(this,	drawerItems);
		drawerList.setAdapter(adapter);
		drawerList.setOnItemClickListener(new MainItemClickListener(this));
		// The home button is what the drawer toggle reacts to in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
        getSupportActionBar().setHomeButtonEnabled(true);
        
        drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close){
            // Rebuilding the options menu on open and close lets it match the drawer state.
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        // Only on a fresh start. After a restore, the fragment manager brings back the previous
        // content fragment, and replacing it here would discard that.
        if (savedInstanceState==null){
        	showFragment(2);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String packageName=self.getPackageName();

        try {						
        	// The preference key is the version name, with a default of true, so the first launch
        	// of each version deletes the three local database files. This check must come before
        	// the block below, which sets the same key to false.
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
        // Runs asynchronously with the saved state. onCreate continues without waiting for it.
        new StartupTask(this).execute(savedInstanceState);        

        //Interstitial Ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
	         @Override
	          public void onAdClosed() {
	        	 // Request for next interstitialAd
	      		AdRequest adRequest = new AdRequest.Builder().build();
	      		interstitialAd.loadAd(adRequest);
	          }
        });

        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        try {						
        	// Same first-launch-of-this-version test as above. Here it shows the new-features
        	// dialog once and then stores false under the version name.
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
	 * The positions match drawerItems. Unknown positions, including the header rows 0, 4 and 8,
	 * leave both the content frame and the drawer selection unchanged. Example: 9 shows
	 * MyInfomationFragment, checks row 9 and closes the drawer.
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
			fragment = new MyInfomationFragment();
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
			drawerLayout.closeDrawer(drawerList);
		}
	}

	/**
	 * Nothing happens unless ads are enabled and the random draw over adCounter gives 0. StartApp
	 * is used when preferred. Otherwise the AdMob interstitial is used if it is loaded, and
	 * StartApp again if it is not. After a StartApp ad, loadAd prepares the next one.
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
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		super.onDestroy();		
	}
	/**
	 * Uses a fixed bound of 5 and never raises adCounter, unlike maybeShowAd.
	 */
	public final void showInterstitialIfLoaded(){
		if (adsEnabled&&AppUtils.randomInt(5)==0&&interstitialAd.isLoaded())
			interstitialAd.show();
	}
	/**
	 * The fragment replace is committed asynchronously, so loadSong runs before the new
	 * PlayerFragment is attached.
	 */
	public final void playSong(Song song, boolean autoplay){			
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
			          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);
			          SharedPreferences.Editor editor = prefs.edit();   
			          // The tutorial flags and recording count are committed synchronously, before
			          // the process ends below.
			          editor.putBoolean("instruction2131427501", tutorial1Shown);
			          editor.putBoolean("instruction2131427502", tutorial2Shown);
			          editor.putBoolean("instruction2131427503", tutorial3Shown);
			          editor.putInt("totalRecordingCounter", totalRecordingCount);
			          editor.commit();					          
					  // Ends the whole process, not just this activity. Anything not committed
					  // above is lost.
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
	/**
	 * The search list is refreshed in every case. With showToast false nothing is written to the
	 * provider. Otherwise one song row is inserted, a DOWNLOADING status is stored as FAVORITE,
	 * and each lyric is inserted with its existing local _id when one exists.
	 */
	public final void saveSong(Song songObj, boolean showToast){
		this.clearSearchFragmentPlaceholder();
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
		if (songObj.status!=Song.DOWNLOADING)
			v.put("status",songObj.status);	
		else
			v.put("status",Song.FAVORITE);	
		getContentResolver().insert(IkaraContentProvider.songsUri, v);  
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
				
				// Looks up any lyric row with the same key. When one is found, its _id is added to
				// the values, so the insert carries that id.
				Uri en_ur=Uri.parse("content://zalroria.ikara/lyrics/"+l.key);
				Cursor cur_en = getContentResolver().query(en_ur, null, null,null,null);
				// The cursor is used without a null check, so the query is expected to return a
				// cursor.
				int idcolumn = cur_en.getColumnIndex(BaseColumns._ID);	
				if (!cur_en.moveToFirst()){
					cur_en.close();
					getContentResolver().insert(IkaraContentProvider.lyricsUri, vl);
				}
				else{
					long id=cur_en.getLong(idcolumn);
					cur_en.close();
					vl.put("_id", id);
					getContentResolver().insert(IkaraContentProvider.lyricsUri, vl);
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
	 * Linear search over the songs SearchFragment holds. Returns null when that list is null or no
	 * song has the id.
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
		// The recording and its provider row take the given vocalUrl, with status 2, only when the
		// file exists; otherwise they keep their vocal and go back to status 0.
		File f=new File(vocalUrl);
		if (f.exists()) {
			recording.vocalUrl=vocalUrl;
			values.put("vocalUrl", vocalUrl);
			recording.status=2;
		} else {
			AppUtils.logException(new FileNotFoundException("Can't find the recording file:"+ vocalUrl));
			recording.status=0;
		}
		values.put("status", recording.status);
		// The row is matched by _id. The list refresh and the completion toast happen whether the
		// file was found or not.
		resolver.update(IkaraContentProvider.recordingsUri, values, "_id = ?", new String[] { String.valueOf(recording._id) });			
		this.refreshRecordingFragment();
		AppUtils.showToastRes(this, R.string.completeConvertion);			
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);		    
	    // Keeps the static orientation current for other screens before the ad reload and the
	    // player refresh.
	    screenOrientation = newConfig.orientation;
	    AdMobActivity.reloadAd(self);
		Fragment frg=getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (frg!=null&frg instanceof PlayerFragment){			          
			 ((PlayerFragment)frg).onConfigChanged();					
		}
	}
	/**
	 * Does not switch to the player fragment. It marks the current item as not playing before
	 * handing over the new recording.
	 */
	public final void playRecordingWithAd(Recording recording){		
		autoPlayPending = false;
		maybeShowAd();
		if (playbackManager.currentItem!=null)
			playbackManager.currentItem.isPlaying=false;
		playbackManager.playRecording(recording);
	}
	/**
	 * Each of the following helpers acts only when the content frame holds the named fragment
	 * type, and otherwise does nothing. This one reloads the player's background files.
	 */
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
	/**
	 * Hides the recording layout of a shown PlayerFragment.
	 */
	public final void updatePlayerFragment(){
		Fragment frg=getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (frg!=null&frg instanceof PlayerFragment){			          
			 ((PlayerFragment)frg).hideRecordingLayout();					
		}
	}
	public final void stopPlayback(){
		playbackManager.stop();
	}
	/**
	 * Calls updateToServer on a shown PlayerFragment.
	 */
	public final void refreshPlayerFragment(){
		Fragment frg=getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (frg!=null&frg instanceof PlayerFragment){			          
			 ((PlayerFragment)frg).updateToServer();					
		}
	}
	/**
	 * Clears the shown PlayerFragment's menuOpen flag.
	 */
	public final void clearPlayerFlag(){
		Fragment frg=getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (frg!=null&frg instanceof PlayerFragment){			          
			 ((PlayerFragment)frg).menuOpen=false;					
		}
	}
	/**
	 * Passes the state straight to the player's updateProgress.
	 */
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
		// Unlike onResume, this skips the StartApp call when skipAds is set.
		super.onPause();
		if (!skipAds) 
			startAppAd.onPause();		
	}
    /**
     * The file is named after the class, "MainActivity", and holds only the push registration ID
     * and the version it was stored with.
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
            // A missing own package is not expected, so the checked exception is rethrown
            // unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    private void sendRegistrationId() {
        // Sends the current version code and the new registration ID through RegistrationSender.
        RegistrationSender.send(self, String.valueOf(getVersionCode(self)), registrationId);
    }
    /**
     * Stores the ID together with the version code. onCreate compares that pair to decide whether
     * to register again.
     */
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
    	// The toggle consumes home-button taps to open or close the drawer. Other items fall
    	// through to the default handling.
    	if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }    
    protected String gcmSenderId = "YOUR_GCM_SENDER_ID";
    GoogleCloudMessaging gcm=null;
    /**
     * Stays null until onCreate assigns the stored or empty ID.
     */
    String registrationId=null;


	/** The running MainActivity, set in onCreate. */
	public static MainActivity instance;
	/** The signed-in user, loaded from the "facebookUser" preference at start. */
	public static User currentUser;
	/** The player and recorder of the newer screens (PlayerActivity, OnlineRecordingActivity). */
	public static IkaraPlayer ikaraPlayer;
	/** Request code of the lyrics editor, the same as the duet lyrics screen uses. */
	public static final int REQUEST_CODE_LYRICS_EDITOR = 1001;
	/** The app's folder under the name Utils reads; the same value as appDataPath. */
	public static final String storageFolder = appDataPath;
	public static PermissionsChecker permissionChecker;
	/**
	 * Created in initSharedState and fed every result in onActivityResult.
	 */
	public static CallbackManager callbackManager;
	/** Refreshes the profile section once the Facebook profile has been synchronised. */
	public static Handler profileHandler;

	// state of the signed-in session
	public static boolean isPhoneLogin;
	public static boolean loggingIn;
	public static boolean connecting;
	public static String chattingFacebookId = "";

	// sections and caches
	public static List<Banner> banners;
	public static boolean friendsLoaded;
	public static boolean downloadsLoaded;
	public static boolean notificationsLoaded;
	public static boolean libraryLoaded;
	public static List<User> friendsCache;
	public static List<ListChatPrivateItem> messagesCache;
	public static List<Notification> notificationsCache;
	public static NotificationComment lastCommentNotification;
	public static NotificationView lastLikeNotification;
	public static NotificationView lastViewNotification;
	/**
	 * Static, so the lists last as long as the process and survive recreate().
	 */
	public static ArrayList<String> keywordHistory = new ArrayList<String>();
	public static ArrayList<String> suggestions = new ArrayList<String>();
	public static String recordingFilter;

	// screens open
	public static boolean contestScreenOpen;
	public static boolean topScreenOpen;
	public static boolean userScreenOpen;
	public static boolean likeNotificationOpen;
	public static boolean isViewingNotifications;
	public static boolean isChildActivityShowing;
	public static boolean isPlayerScreenShown;
	public static boolean isOpeningRecording;
	public static boolean openedFromPush;
	public static boolean stopPlaybackOnExit;

	// tips shown once
	public static boolean recordingTipShown;
	public static boolean status1TipShown;
	public static boolean status4TipShown;

	// recording settings
	public static int sampleRate = 44100;
	public static int bufferSize;
	public static boolean recorderOption;
	/** The delay a recording starts with until the latency has been measured. */
	public static final int defaultDelay = 300;
	/** The delay given to new recordings. */
	public static int currentDelay = defaultDelay;
	/**
	 * Loaded from "audioLatency" when that preference exists, and then also used as currentDelay.
	 */
	public static int measuredLatency;
	public static boolean musicMuted;
	public static boolean mixingSupported = true;
	public static boolean playthroughEnabled;
	public static boolean playthroughTickVisible;
	public static boolean useCameraApi = true;
	public static boolean useNewUploader = true;
	public static int screenOrientation;
	public static int cameraRecordingCount;

	// upload status, written by UploadService and UploadOldService, polled by the upload screens
	public static boolean isUploading;
	public static boolean uploadFailed;
	public static boolean uploadFinished;
	public static String uploadStatusText;
	/** "MIXED" or "ERROR" once the server has processed the upload. */
	public static String uploadStatus;
	public static Recording uploadingRecording;

	public boolean languageChanged;
	public boolean lyricsShowing;
	public Song pendingSong;
	public MusicService musicService;
	public VideoRecorder cameraRecorder;
	/** Play and like buttons of the player bar. This shell has no player bar, so they are not laid out. */
	public ImageButton playButton;
	public ImageButton likeButton;
	public DatabaseReference likeRef;
	/**
	 * A non-null value under likeRef means the current user liked the recording, and null means
	 * not. Nothing changes while ikaraPlayer has no current recording.
	 */
	public ValueEventListener likeListener = new ValueEventListener() {
		@Override
		public void onDataChange(DataSnapshot dataSnapshot) {
			if (ikaraPlayer.currentRecording != null) {
				ikaraPlayer.currentRecording.isLiked = dataSnapshot.getValue() != null;
				ikaraPlayer.updateLikeButton();
			}
		}

		@Override
		public void onCancelled(DatabaseError databaseError) {
		}
	};
	public final Handler uploadHandler = new Handler();
	/** Shows the upload status while an upload runs. */
	public final Runnable uploadRunnable = new Runnable() {
		@Override
		public void run() {
			refreshViews();
			if (isUploading)
				uploadHandler.postDelayed(this, 200);
		}
	};
	/**
	 * Its callbacks do nothing. It exists so requestLocationUpdates has a listener and onDestroy
	 * can remove it.
	 */
	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Sets up the state the newer screens share: the player, the signed-in user and the settings
	 * they saved.
	 */
	private void initSharedState() {
		// These statics are replaced on every onCreate, so code holding an old instance keeps the
		// old objects.
		ikaraPlayer = new IkaraPlayer(this);
		permissionChecker = new PermissionsChecker(this);
		callbackManager = CallbackManager.Factory.create();
		profileHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ikaraPlayer.refreshInfoSection();
			}
		};
		playButton = new ImageButton(this);
		likeButton = new ImageButton(this);
		// The smallest record buffer for mono 16-bit PCM at sampleRate.
		bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		screenOrientation = getResources().getConfiguration().orientation;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Loaded only when no user is in memory, so recreate() keeps the current one. A missing
		// preference or a null parse result gives an empty User.
		if (currentUser == null)
			currentUser = Utils.fromJson(User.class, preferences.getString("facebookUser", null));
		if (currentUser == null)
			currentUser = new User();
		isPhoneLogin = preferences.getBoolean("isLoginAccountKit", false);
		playthroughEnabled = preferences.getBoolean("isPlaythough", false);
		playthroughTickVisible = playthroughEnabled;
		// Without a stored latency, currentDelay stays at defaultDelay (300). With a stored 180,
		// both measuredLatency and currentDelay become 180.
		if (preferences.contains("audioLatency")) {
			measuredLatency = preferences.getInt("audioLatency", defaultDelay);
			currentDelay = measuredLatency;
		}
	}

	// player bar
	public final void showLoading() {
		playButton.setBackgroundResource(R.drawable.player_loading);
	}

	public final void showPlayback() {
		playButton.setBackgroundResource(R.drawable.player_pause);
	}

	/**
	 * Disables the play button while loading. hideProgress re-enables it but leaves the loading
	 * background in place.
	 */
	public final void showProgress() {
		playButton.setEnabled(false);
		playButton.setBackgroundResource(R.drawable.player_loading);
	}

	public final void hideProgress() {
		playButton.setEnabled(true);
	}

	/** The main menu of this shell is the drawer. */
	public final void hideMenu() {
		drawerLayout.closeDrawer(drawerList);
	}

	public final void showMessage(String title, int type) {
		// The type argument is ignored, and every message is a toast.
		Utils.showToast(this, title);
	}

	// sections, shown in the content frame like showFragment does
	private void showSection(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		drawerList.clearChoices();
		drawerLayout.closeDrawer(drawerList);
	}

	public final void showHome() {
		showSection(new DiscoverFragment());
	}

	public final void showNotifications() {
		showSection(new ActivityUserFragment());
	}

	public final void showCharts() {
		showSection(new TrendRecordingsFragment());
	}

	public final void showFriends() {
		showSection(new ChatRoomsFragment());
	}

	/** Refreshes the lists the content frame shows. */
	public final void refreshViews() {
		// Each refresh checks the shown fragment type, so at most one of the three calls below
		// acts on any given screen.
		Fragment frg = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (frg != null & frg instanceof MyInfomationFragment) {
			((MyInfomationFragment) frg).reload();
		}
		refreshRecordingFragment();
		clearSearchFragmentPlaceholder();
	}

	// screens of the newer generation
	/** Opens the player screen for the state ikaraPlayer holds (mode, song, recording). */
	public final void openPlayerScreen() {
		startActivity(new Intent(this, PlayerActivity.class));
	}

	/** Opens a local recording in the player screen to mix and edit it. */
	public final void openPlayer(Recording recording) {
		// PlayerActivity reads ikaraPlayer when it starts, so the state must be set before
		// openPlayerScreen.
		ikaraPlayer.currentRecording = recording;
		ikaraPlayer.currentSong = recording.song;
		ikaraPlayer.recording = false;
		ikaraPlayer.mode = PlayerActivity.MODE_RECORDING;
		openPlayerScreen();
	}

	public final void openOnlineRecording() {
		startActivity(new Intent(this, OnlineRecordingActivity.class));
	}

	public final void showRecordingDetails(Recording recording) {
		// The recording is loaded into ikaraPlayer first, so the online recording screen finds it
		// when it starts.
		ikaraPlayer.playOnlineRecording(recording);
		openOnlineRecording();
	}

	/** Sings the recording's song on the drawer's player screen. */
	public final void sing(Recording recording, String mode) {
		// The mode argument is not used. The song always plays on the drawer's player fragment
		// with autoplay on.
		showFragment(1);
		playbackManager.playSong(recording.song, true);
	}

	/** Recreates the screens, so they load the strings of a newly chosen language. */
	public final void restartUi() {
		// Runs onCreate again. Static state such as currentUser survives, because initSharedState
		// loads the user only when none is set.
		recreate();
	}

	public final void requestPermission(String permission, int requestCode) {
		ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
	}

	/** 1: storage, for the song waiting in pendingSong; 2: location, for the nearby users. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked. An empty array, which the system gives for a cancelled
		// request, or a denial ends here.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
			return;
		if (requestCode == 1 && pendingSong != null) {
			Utils.downloadSong(this, pendingSong);
			// Cleared after use, so a later grant for code 1 does not download the same song
			// again.
			pendingSong = null;
		}
		if (requestCode == 2)
			startLocationUpdates();
	}

	/** Keeps the device's last known location fresh for the nearby users screen. */
	public final void startLocationUpdates() {
		// Updates come from the network provider only, when the device has one, at most every 60
		// seconds or 100 metres.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, locationListener);
	}

	/** No role in the app's data makes a user an admin. */
	public final boolean isAdmin() {
		return false;
	}

	/** Stops the upload services; the upload screen is left. */
	public final void cancelUpload() {
		stopService(new Intent(this, UploadService.class));
		stopService(new Intent(this, UploadOldService.class));
		// Clearing the flag ends the uploadRunnable loop on its next tick.
		isUploading = false;
	}

	/** Tells the owner of a recording about a new comment, like or view on it. */
	public final void postComment(String facebookId, String type, String message, String recordingId, int counter) {
		PushNotificationRequest request = new PushNotificationRequest();
		request.userId = Utils.getCachedDeviceId(this);
		request.fromFacebookId = currentUser.facebookId;
		request.toFacebookId = facebookId;
		request.type = type;
		request.content = message;
		request.targetObjectId = recordingId;
		request.language = AppConstants.language;
		request.packageName = getPackageName();
		request.platform = "ANDROID";
		// The request is serialised to JSON, signed, and sent asynchronously.
		Call<PushNotificationResponse> call = Server.api.pushNotification(DigitalSignature2.sign(Utils.toJson(request)));
		call.enqueue(new Callback<PushNotificationResponse>() {
			// Both callbacks are empty, so the server's reply and any failure have no visible
			// effect.
			@Override
			public void onResponse(Response<PushNotificationResponse> response) {
			}

			@Override
			public void onFailure(Throwable t) {
			}
		});
	}

	/** Shares a recording's link, caption and description through the apps that take text. */
	public static void sharePendingRequest(Context context, PendingRequest request, String type, List<String> facebookIds) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, request.caption);
		// The text is the caption, then the description on its own line when present, then the
		// link.
		send.putExtra(Intent.EXTRA_TEXT, request.caption + "\n" + (request.description != null ? request.description + "\n" : "") + request.link);
		Intent chooser = Intent.createChooser(send, context.getString(R.string.shareFacebook));
		// The flag lets this start from a context that is not an activity.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	/** Utils updates songs under this name; it is saveSong. */
	public final void updateSong(Song song, boolean save) {
		// With save false this only refreshes the search list.
		saveSong(song, save);
	}

	/** Takes an uploaded recording off the list of local recordings. */
	public final void removeRecording(Recording recording) {
		// Removal uses the list's equals matching. The shown lists are refreshed afterwards.
		MyRecordingFragment.recordings.remove(recording);
		refreshViews();
	}

	/** A friends search started: the drawer is closed so the results show. */
	public static void onSearch() {
		// instance is null until the first onCreate runs, and the call is skipped in that case.
		if (instance != null)
			instance.hideMenu();
	}
}
