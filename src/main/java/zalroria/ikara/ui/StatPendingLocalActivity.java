/*
 * Receives a link string in the "url" extra and turns it into navigation. The URI host picks a
 * branch, and the "parameters" query value is read as JSON into a song, recording or user, or
 * gives a contest id. Each branch builds an Intent carrying the parsed object, starts the matching
 * screen, then calls finish() so this activity does not stay on the back stack. Links whose host
 * matches no branch are tested as substrings of the whole URL and sent to a store page, another
 * app or the in-app web page. An exception anywhere in onCreate is printed and also ends the
 * activity.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetContestRequest;
import zalroria.ikara.serializable.GetContestResponse;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.serializable.User;

public class StatPendingLocalActivity extends Activity {
	/**
	 * The raw link from the launching intent, kept as a field because the fallback branches test
	 * its full text rather than its host.
	 */
	String url;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Bundle bundle = getIntent().getExtras();
			if(bundle != null)
			{
				url = bundle.getString("url");
				if(url != null){
					// Host and query parameter come back null when the link lacks them, and a null
					// host makes the first compareTo throw, which the outer catch turns into
					// finish().
					Uri uri = Uri.parse(url);
					String host = uri.getHost();
					String parameters = uri.getQueryParameter("parameters");
					if("singsong".compareTo(host) == 0)
					{
						Song song = Server.gson.fromJson(parameters,Song.class);
						Intent intent = new Intent(this,ChooseTypeRecordingActivity.class);
						Bundle b = new Bundle();
						// The parsed song gets a fresh owner whose name copies singerName, so the
						// next screen receives an owner object to show.
						song.owner = new User();
						song.owner.name = song.singerName;
						b.putSerializable("song", song);
						intent.putExtras(b);
						startActivity(intent);
						finish();
					}
					else if("singrecording".compareTo(host) == 0)
					{
						Recording recording= Server.gson.fromJson(parameters,Recording.class);
						  
						  Intent intent = new Intent( 
								  this, AskDuetActivity.class); 
						  Bundle b = new Bundle();
						   b.putSerializable("recording", recording);
						   intent.putExtras(b);
						   startActivity(intent); 
						finish();
					}
					else if("contest".compareTo(host) == 0)
					{
						try {
							// Only contestId is read from the parameters; when that key is missing
							// the activity finishes without sending any request.
							JSONObject jsonObj = new JSONObject(parameters);
							if(jsonObj.has("contestId")){
								GetContestRequest getContestRequest = new GetContestRequest();
								getContestRequest.userId = Utils.getCachedDeviceId(this);
								getContestRequest.language = AppConstants.language;
								getContestRequest.platform = "ANDROID";
								getContestRequest.gmt = Utils.getTimeZoneOffsetHours();
								getContestRequest.facebookId = MainActivity.currentUser.facebookId;
								getContestRequest.contestId = jsonObj.getString("contestId");
								getContestRequest.packageName = "zalroria.ikara";
								// The request is serialized to JSON and signed before sending; the
								// call is asynchronous, so this activity stays open until one of
								// the callbacks finishes it.
								Server.api.getContest(DigitalSignature2.sign(Utils.toJson(getContestRequest))).enqueue(new Callback<GetContestResponse>() {

					        		@Override
					        		public final void onResponse(Response<GetContestResponse> response) {
										// A response without a body still finishes the activity
										// but opens no screen.
										if(response.body() != null){
											Intent intent = new Intent(StatPendingLocalActivity.this, ContestDetailsActivity.class);
											intent.putExtra("contest", response.body().contest);
											startActivity(intent);
										}
										finish();
					        		}

					        		@Override
									public final void onFailure(final Throwable t) {
									finish();
					        		}
					        	});
							}
							else
								finish();

				        } catch (JSONException e) {
				        	e.printStackTrace();
				        	finish();
				        }
					}
					else if("recording".compareTo(host) == 0)
					{
						Recording recording=Server.gson.fromJson(parameters,Recording.class);
						// With a live MainActivity, playback starts at once through its player,
						// and the recording screen is launched from MainActivity with request code
						// 91, so MainActivity, not this activity, receives the result.
						if(MainActivity.instance != null)
						{
							MainActivity.ikaraPlayer.audioVideoPlayer.enabled = false;
							MainActivity.isOpeningRecording = true;
							MainActivity.ikaraPlayer.playOnlineRecording(recording);
							Intent intent = new Intent(this, OnlineRecordingActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							MainActivity.instance.startActivityForResult(intent, 91);
							finish();
						}
						else
						{
							// Without a running MainActivity, the recording is passed to
							// MainActivity under a "type" tag of "recording" instead of opening
							// the recording screen from here.
							Intent intent = new Intent(this, MainActivity.class);
							Bundle b = new Bundle();
							b.putString("type", "recording");
							b.putSerializable("recording", recording);
							intent.putExtras(b);
							startActivity(intent);
							finish();
						}
					}
					else if("user".compareTo(host) == 0){
						User user = Server.gson.fromJson(parameters,User.class);
						// Same split as for recordings: the user screen opens directly when
						// MainActivity exists; otherwise the user goes to MainActivity tagged
						// "user".
						if(MainActivity.instance != null)
						{
							Intent intent = new Intent(this, UserActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							Bundle b = new Bundle();
							b.putSerializable("user", user);
							intent.putExtras(b);
							startActivity(intent);
							finish();
						}
						else
						{
							Intent intent = new Intent(this, MainActivity.class);
							Bundle b = new Bundle();
							b.putString("type", "user");
							b.putSerializable("user", user);
							intent.putExtras(b);
							startActivity(intent);
							finish();
						}
					}
					else if("privatechat".compareTo(host) == 0){
						User user=Server.gson.fromJson(parameters,User.class);
						// Private chat follows the same split, with the tag "privatechat".
						if(MainActivity.instance != null)
						{
							Intent intent = new Intent(this, ChatPrivateAcitivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							Bundle b = new Bundle();
							b.putSerializable("user", user);
							intent.putExtras(b);
							startActivity(intent);
							finish();
						}
						else
						{
							Intent intent = new Intent(this, MainActivity.class);
							Bundle b = new Bundle();
							b.putString("type", "privatechat");
							b.putSerializable("user", user);
							intent.putExtras(b);
							startActivity(intent);
							finish();
						}
					}
					else if("contest".compareTo(host) == 0)
					{
						try {
							JSONObject jsonObj = new JSONObject(parameters);
							if(jsonObj.has("contestId")){
								GetContestRequest getContestRequest = new GetContestRequest();
								getContestRequest.userId = Utils.getCachedDeviceId(this);
								getContestRequest.language = AppConstants.language;
								getContestRequest.platform = "ANDROID";
								getContestRequest.gmt = Utils.getTimeZoneOffsetHours();
								getContestRequest.facebookId = MainActivity.currentUser.facebookId;
								getContestRequest.contestId = jsonObj.getString("contestId");
								getContestRequest.packageName = "zalroria.ikara";
								Server.api.getContest(DigitalSignature2.sign(Utils.toJson(getContestRequest))).enqueue(new Callback<GetContestResponse>() {

					        		@Override
					        		public final void onResponse(Response<GetContestResponse> response) {
										Intent intent = new Intent(StatPendingLocalActivity.this, ContestDetailsActivity.class);
										intent.putExtra("contest", response.body().contest);
										startActivity(intent);
										finish();
					        		}

					        		@Override
									public final void onFailure(final Throwable t) {
					        		}
					        	});
							}

				        } catch (JSONException e) {
				        	e.printStackTrace();
				        }
					}
					else if(url.contains("market")){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						finish();
					}else if(url.contains("yokara")){
						// If the other package is installed its launch intent is used, and a
						// store-details link for it is opened when the package manager returns
						// none; an uninstalled package goes through Utils.openLink instead.
						if(Utils.isAppInstalled(this,"com.yokara.simple"))
				        {
				        	Intent intent = getPackageManager().getLaunchIntentForPackage("com.yokara.simple");
							if(intent == null)
				        	{
				        		intent = new Intent(Intent.ACTION_VIEW); 
					    		intent.setData(Uri.parse("market://details?id=com.yokara.simple"));
				        	}
				    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				         	startActivity(intent);
				        }
				        else{
				        	Utils.openLink(this,"com.yokara.simple");
				        }
						finish();
					}
					else{
						// Any other link opens in the in-app web page with "shop" set;
						// "isHideMore" is false only for URLs containing "ikarastore.com".
						Intent intent = new Intent(this, IkaraWebActivity.class);
						Bundle b = new Bundle();
						b.putString("url", url);
						b.putBoolean("shop", true);
						if(url.contains("ikarastore.com")){
							b.putBoolean("isHideMore", false);
				        }else{
				        	b.putBoolean("isHideMore", true);
				        }
						intent.putExtras(b);
						startActivity(intent);
						finish();
					}
				}
				else
					finish();
			}


		} catch (Exception e) {
			// Catches failures from parsing, null fields or starting activities, and ends the
			// activity instead of leaving it open with nothing shown.
			e.printStackTrace();
			finish();
		}
	}

}
