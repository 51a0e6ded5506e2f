/*
 * Wraps the app's calls to its backend over HTTP POST. Most methods fill a request object, turn it
 * into JSON with AppUtils.toJson, pass that through SignatureGenerator.signature and post the
 * result as the one form field "parameters" to serverUrl plus an endpoint path, then parse the
 * reply with AppUtils.fromJson. Several methods keep the last parsed response in static fields, so
 * a later call can send that response's properties map back to the server. Song lists are then
 * merged with locally stored song and lyric rows through the content provider. The base URL, the
 * gzip switch and these caches are all static fields shared by every caller.
 */
package zalroria.ikara;

import zalroria.ikara.common.AppConstants;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.os.Build;

import com.facebook.model.GraphUser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import zalroria.ikara.common.AppUtils;
import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.common.Benchmark;
import zalroria.ikara.common.SignatureGenerator;
import zalroria.ikara.serializable.AddLyricRequest;
import zalroria.ikara.serializable.AddLyricResponse;
import zalroria.ikara.serializable.DeleteRecordingRequest;
import zalroria.ikara.serializable.GetLastestVersionRequest;
import zalroria.ikara.serializable.GetLastestVersionResponse;
import zalroria.ikara.serializable.GetLyricRequest;
import zalroria.ikara.serializable.GetLyricResponse;
import zalroria.ikara.serializable.GetRecordingConfigureRequest;
import zalroria.ikara.serializable.GetRecordingRequest;
import zalroria.ikara.serializable.GetRecordingResponse;
import zalroria.ikara.serializable.GetRecordingsRequest;
import zalroria.ikara.serializable.GetRecordingsResponse;
import zalroria.ikara.serializable.GetSongRequest;
import zalroria.ikara.serializable.GetSongResponse;
import zalroria.ikara.serializable.GetSongsResponse;
import zalroria.ikara.serializable.GetUserInfoResponse;
import zalroria.ikara.serializable.IncreaseViewCounterRequest;
import zalroria.ikara.serializable.Line;
import zalroria.ikara.serializable.Lyric;
import zalroria.ikara.serializable.Lyrics;
import zalroria.ikara.serializable.RateLyricsRequest;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.SearchRecordingsRequest;
import zalroria.ikara.serializable.SearchRequest;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.serializable.SpecialDevice;
import zalroria.ikara.serializable.StoreIdRequest;
import zalroria.ikara.serializable.TopRecordingsRequest;
import zalroria.ikara.serializable.TopRequest;
import zalroria.ikara.serializable.UpdateRecordingRequest;
import zalroria.ikara.serializable.UploadRecordingRequest;
import zalroria.ikara.serializable.UploadRecordingResponse;

public final class IkaraApi {
	/**
	 * When true, selectServerUrl always puts serverUrl back to localServerUrl and does no host
	 * lookups; it starts as true.
	 */
	public static boolean useLocalServer = true;
	/**
	 * Set to true only by selectServerUrl when it falls back to the proxy URL; nothing here sets
	 * it back to false.
	 */
	public static boolean usingProxy = false;
	/**
	 * Becomes serverUrl when the primary host does not resolve but the mirror host does.
	 */
	public static String appspotUrl = "http://www.songs-mirror.example";
	public static String localServerUrl = zalroria.ikara.common.Server.backendUrl;
	/**
	 * Base that every endpoint path such as "/v7.TopRecordings" is appended to. It starts as the
	 * local server, and only selectServerUrl changes it.
	 */
	public static String serverUrl = localServerUrl;
	/**
	 * Shared by every method that offers gzip. Only the failure handler in getTopRecordings clears
	 * it, and nothing here sets it again, so after one gzip failure there every later call in the
	 * process uses the plain-text path.
	 */
	public static boolean useGzip = true;

	/**
	 * Hold the last successful replies. A nonzero withProperties argument sends their properties
	 * map back; before the first success they are null, so such a call ends in IOException.
	 */
	public static GetSongsResponse lastSearchSongsResponse = null;
	public static GetRecordingsResponse lastSearchRecordingsResponse = null;
	public static GetSongsResponse lastTopSongsResponse = null;

	/**
	 * One slot per top-recordings type, indexed by the type argument of getTopRecordings. A
	 * successful fetch replaces the slot for its type.
	 */
	public static ArrayList<GetRecordingsResponse> topRecordingsResponses = new ArrayList<GetRecordingsResponse>();

	static {
		// Four empty responses are added up front so get(type) works for types 0 to 3 before any
		// fetch. Any other type throws inside getTopRecordings' try block and surfaces as
		// IOException.
		topRecordingsResponses.add(new GetRecordingsResponse());
		topRecordingsResponses.add(new GetRecordingsResponse());
		topRecordingsResponses.add(new GetRecordingsResponse());
		topRecordingsResponses.add(new GetRecordingsResponse());
	}

	/**
	 * Keyed by owner id. getRecordings replaces the entry on each success and reads its properties
	 * map on the next call for the same owner.
	 */
	public static Map<String, GetRecordingsResponse> ownerRecordingsCache = new HashMap<String, GetRecordingsResponse>();

	public static GetUserInfoResponse userInfoResponse = null;

	// Falls back to the mirror host, then to a web proxy, when the main host cannot be resolved.
	private static void selectServerUrl(Context context) {
		// The local-server flag wins over everything else, so none of the lookups below run while
		// it is set.
		if (useLocalServer == false) {
			if (AppUtils.isNetworkConnected(context) == true) {
				try {
					// getByName resolves the name or throws UnknownHostException, which moves on
					// to the next choice: primary, then mirror, then proxy.
					InetAddress.getByName("www.songs-server.example");
					serverUrl = "http://www.songs-server.example";
				} catch (UnknownHostException e) {
					try {
						InetAddress.getByName("www.songs-mirror.example");
						serverUrl = appspotUrl;
					} catch (UnknownHostException uex) {
						// The primary URL is URL-encoded so its ':' and '/' survive inside the
						// proxy's query parameter.
						serverUrl = "http://adfreeproxy.com/browse.php?u="
								+ URLEncoder.encode("http://www.songs-server.example");
						usingProxy = true;
					}
				}
			} else {
				// With no network, no lookup is tried and the primary host is assumed.
				serverUrl = "http://www.songs-server.example";
			}
		} else {
			serverUrl = localServerUrl;
		}
	}

	/**
	 * Fetches the list for one type and stores the parsed reply in that type's slot of
	 * topRecordingsResponses. The request carries the properties map of the slot's previous reply.
	 * Returns the recordings of the new reply. Throws NetworkErrorException when offline. Any
	 * other failure is logged, selectServerUrl runs so later calls may go to another host, and a
	 * bare IOException is thrown.
	 */
	public static ArrayList<Recording> getTopRecordings(Context context,
			int type) throws NetworkErrorException, IOException {
		if (AppUtils.isNetworkConnected(context) == false) {
			throw new NetworkErrorException();
		}

		// A new client is built for each call; no connection state is shared between methods.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(serverUrl + "/v7.TopRecordings");

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			TopRecordingsRequest data = new TopRecordingsRequest();
			data.userId = AppUtils.getDeviceUuid(context);
			data.language = AppConstants.language;
			// Reads the slot before it is overwritten, so the server gets the properties of the
			// previous page for this type.
			data.properties = topRecordingsResponses.get(type).properties;
			data.type = type;
			String json = AppUtils.toJson(data);
			// The signed string, not the raw JSON, is the form value.
			nameValuePairs.add(new BasicNameValuePair("parameters", SignatureGenerator
					.signature(json)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));

			if (useGzip == true) {
				httppost.addHeader("Accept-Encoding", "gzip");
				// Both headers are sent on the gzip path; the body is then read through
				// GZIPInputStream, which throws IOException if the reply is not gzip data.
				httppost.addHeader("User-Agent", "gzip");
				HttpResponse httpResponse = httpclient.execute(httppost);
				// Covers decompression and parsing only.
				try {
					GZIPInputStream gZipInputStream = new GZIPInputStream(
							httpResponse.getEntity().getContent());
					topRecordingsResponses.set(type, AppUtils.fromJson(
							GetRecordingsResponse.class,
							new InputStreamReader(gZipInputStream, HTTP.UTF_8)));
				} catch (IOException e) {
					// Turns gzip off for every later call before rethrowing. The rethrown
					// exception is caught by the outer catch, so the caller still gets a bare
					// IOException and the server is reselected.
					useGzip = false;
					throw e;
				}
			} else {
				HttpResponse response = httpclient.execute(httppost);
				json = EntityUtils.toString(response.getEntity(),
						HTTP.UTF_8);
				topRecordingsResponses.set(type,
						AppUtils.fromJson(GetRecordingsResponse.class, json));
			}

			// Returns the list held by the slot, so a later fetch of the same type replaces what
			// the slot points to.
			return topRecordingsResponses.get(type).recordings;
		} catch (Exception e) {
			AppUtils.logException(e);
			selectServerUrl(context);
		}
		// Reached only when the catch above ran, since a successful try returns.
		throw new IOException();
	}

	/**
	 * Same flow as getTopRecordings, but it uses the single cache lastTopSongsResponse and merges
	 * the songs with local rows before returning them. A nonzero withProperties sends the cached
	 * reply's properties map; zero sends no properties.
	 */
	public static GetSongsResponse getTopSongs(Context context,
			int withProperties) throws NetworkErrorException, IOException {
		if (AppUtils.isNetworkConnected(context) == false) {
			throw new NetworkErrorException();
		}

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(serverUrl + "/v7.TopSongs");

		try {
			List<NameValuePair> nameValuePairs;
			Benchmark.toggleMarker("Create Request");
			if (withProperties != 0) {
				nameValuePairs = new ArrayList<NameValuePair>(2);
				TopRequest topRequest = new TopRequest();
				topRequest.userId = AppUtils.getDeviceUuid(context);
				topRequest.language = AppConstants.language;
				// Null until a first call succeeds, so a nonzero argument before then fails here
				// and ends in IOException.
				topRequest.properties = lastTopSongsResponse.properties;
				String json = AppUtils.toJson(topRequest);
				nameValuePairs.add(new BasicNameValuePair("parameters",
						SignatureGenerator.signature(json)));
			} else {
				nameValuePairs = new ArrayList<NameValuePair>(2);
				TopRequest topRequest = new TopRequest();
				topRequest.language = AppConstants.language;
				topRequest.userId = AppUtils.getDeviceUuid(context);
				String json = AppUtils.toJson(topRequest);
				nameValuePairs.add(new BasicNameValuePair("parameters",
						SignatureGenerator.signature(json)));
			}
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));

			if (useGzip == true) {
				httppost.addHeader("Accept-Encoding", "gzip");
				httppost.addHeader("User-Agent", "gzip");
				HttpResponse httpResponse = httpclient.execute(httppost);
				// A gzip failure here does not clear useGzip; the stream is closed in the finally
				// block whether parsing succeeds or not.
				GZIPInputStream gZipInputStream = new GZIPInputStream(
						httpResponse.getEntity().getContent());
				try {
					lastTopSongsResponse = AppUtils.fromJson(
							GetSongsResponse.class, new InputStreamReader(
									gZipInputStream, HTTP.UTF_8));
				} finally {
					gZipInputStream.close();
				}
			} else {
				HttpResponse response = httpclient.execute(httppost);
				String json = EntityUtils.toString(response.getEntity(),
						HTTP.UTF_8);
				lastTopSongsResponse = AppUtils.fromJson(
						GetSongsResponse.class, json);
			}

			// The merge changes the Song objects inside the cached reply, so the returned response
			// already holds local urls, lyrics and status.
			fillSongsFromDatabase(context, lastTopSongsResponse.songs);
			return lastTopSongsResponse;
		} catch (Exception e) {
			AppUtils.logException(e);
			selectServerUrl(context);

		}
		throw new IOException();
	}

	/**
	 * Changes each song in place. A song without a row under songs/<_id> only gets the placeholder
	 * singer name and keeps its server fields. For a song with a row, the url fields come from the
	 * row, the lyric list is rebuilt from the lyricurl column and the lyrics table, and
	 * selectedLyric is chosen by the row's selectedlyric key. The lyrics table is queried and
	 * scanned in full once per song that has a row.
	 */
	public static void fillSongsFromDatabase(Context context,
			List<Song> songs) {
		for (Song song : songs) {
			// A null singer name is replaced by the localized "updating" string.
			if (song.singerName == null) {
				song.singerName = context.getResources().getString(
						R.string.updating);
			}
			Uri noteUri = Uri.parse("content://zalroria.ikara/songs/"
					+ song._id);
			// Queried per song; the outer finally closes this cursor even when the lyric scan
			// throws.
			Cursor c = context.getContentResolver().query(noteUri, null, null,
					null, null);

			try {
			if (c.moveToFirst()) {
				song.songUrl = c.getString(c.getColumnIndex("songurl"));
				song.localSongUrl = c.getString(c.getColumnIndex("localSongUrl"));
				String selectedLyricKey = c.getString(c.getColumnIndex("selectedlyric"));
				song.approvedLyric = c.getString(c.getColumnIndex("approvedlyric"));
				// Replaces any lyric list the server sent, so only locally known lyrics remain for
				// songs that have a row.
				song.lyrics = new ArrayList<Lyric>();

				String lyricFile = c.getString(c.getColumnIndex("lyricurl"));
				// A song with a lyric file gets one built-in lyric with fixed values. It becomes
				// the selection unless a table row whose key equals selectedlyric replaces it
				// below.
				if (lyricFile != null) {
					Lyric lyric = new Lyric();
					lyric.url = lyricFile;
					lyric.ownerId = "admin";
					lyric.privatedId = 1L;
					lyric.privatedId = 0L;
					lyric.ratingCount = 1L;
					lyric.type = 1L;
					lyric.totalRating = 5L;
					lyric.date = new java.util.Date(0);
					lyric.yourRating = null;
					lyric.openningNo = 0L;
					song.lyrics.add(lyric);

					// The song row's approvedlyric value is overwritten with a fixed marker
					// whenever the lyric file exists.
					song.approvedLyric = "7777777";
					song.selectedLyric = lyric;
				}

				// No selection arguments, so every lyric row comes back; rows are matched to this
				// song inside the loop.
				Cursor lyricCursor = context.getContentResolver().query(IkaraContentProvider.lyricsUri, null, null, null, null);
				// On an empty cursor, moveToFirst fails and isAfterLast is already true, so the
				// loop body never runs.
				lyricCursor.moveToFirst();
				try {
					int lyric_id = lyricCursor.getColumnIndex("_id");
					int key_id = lyricCursor.getColumnIndex("key");
					int ownerid_id = lyricCursor.getColumnIndex("ownerid");
					int url_id = lyricCursor.getColumnIndex("url");
					int privateid_id = lyricCursor.getColumnIndex("privateid");
					lyricCursor.getColumnIndex("content");
					int openningno_id = lyricCursor.getColumnIndex("openningno");
					int totalrating_id = lyricCursor.getColumnIndex("totalrating");
					int ratingcount_id = lyricCursor.getColumnIndex("ratingcount");
					int yourrating_id = lyricCursor.getColumnIndex("yourrating");
					int type_id = lyricCursor.getColumnIndex("type");
					int date_id = lyricCursor.getColumnIndex("date");
					int lyricSongId = lyricCursor.getColumnIndex("song");
					while (lyricCursor.isAfterLast() == false) {
						// Only rows whose song column equals this song's id are used.
						if (lyricCursor.getLong(lyricSongId) == song._id) {
							String key = lyricCursor.getString(key_id);
							Lyric lyric = null;

							// song.lyrics was replaced above, so this key match can only hit a
							// lyric added earlier in this same scan. A repeated key in the table
							// updates the _id of that lyric instead of adding a second one.
							if (song.lyrics != null) {
								for (Lyric currentLyric : song.lyrics) {
									if (currentLyric.key != null && currentLyric.key.equals(key)) {
										lyric = currentLyric;
										lyric._id = lyricCursor.getLong(lyric_id);
										break;
									}
								}
							}

							// A new Lyric copies every column except content, which
							// getSelectedLyricLines loads later through the row id kept in _id.
							if (lyric == null) {
								lyric = new Lyric();
								lyric.url = lyricCursor.getString(url_id);
								lyric._id = lyricCursor.getLong(lyric_id);
								lyric.privatedId = lyricCursor.getLong(privateid_id);
								lyric.ownerId = lyricCursor.getString(ownerid_id);
								lyric.ratingCount = lyricCursor.getLong(ratingcount_id);
								lyric.totalRating = lyricCursor.getLong(totalrating_id);
								lyric.type = lyricCursor.getLong(type_id);
								lyric.date = new Date(lyricCursor.getLong(date_id));
								lyric.yourRating = lyricCursor.getInt(yourrating_id);
								lyric.openningNo = lyricCursor.getLong(openningno_id);
								lyric.key = key;
								song.lyrics.add(lyric);
							}

							// A match makes this lyric the selection, replacing the lyric-file one
							// set above.
							if (lyric.key.equals(selectedLyricKey)) {
								song.selectedLyric = lyric;
							}
						}
						lyricCursor.moveToNext();
					}
				} catch (SQLiteDiskIOException e) {
					AppUtils.logException(e);
					AppUtils.showToastRes(context, R.string.cannotAccessSdcard);
				} finally {
					lyricCursor.close();
				}

				// Read from the song row after the lyric scan, even if that scan stopped on a disk
				// error.
				song.status = c.getInt(c.getColumnIndex("status"));
			}
			} finally {
				c.close();
			}
		}
	}

	/**
	 * Asks the server for one lyric's content by key and returns it, or null after logging any
	 * failure. It does not check for a network connection first. It follows the shared gzip switch
	 * but never clears it.
	 */
	public static String fetchLyricContent(Context context, Lyric lyric) {
		String lyricContent = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(serverUrl + "/v4.GetLyric");

			GetLyricRequest data = new GetLyricRequest();
			data.userId = AppUtils.getDeviceUuid(context);
			data.lyricKey = lyric.key;
			String json = AppUtils.toJson(data);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("parameters", SignatureGenerator
					.signature(json)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));

			GetLyricResponse getLyricResponse;
			if (useGzip == true) {
				httppost.addHeader("Accept-Encoding", "gzip");
				httppost.addHeader("User-Agent", "gzip");
				HttpResponse httpResponse = httpclient.execute(httppost);
				GZIPInputStream gZipInputStream = new GZIPInputStream(
						httpResponse.getEntity().getContent());
				getLyricResponse = AppUtils.fromJson(GetLyricResponse.class,
						new InputStreamReader(gZipInputStream, HTTP.UTF_8));
			} else {
				HttpResponse response = httpclient.execute(httppost);
				json = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				getLyricResponse = AppUtils.fromJson(GetLyricResponse.class,
						json);
			}
			lyricContent = getLyricResponse.content;
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return lyricContent;
	}

	/**
	 * Copies five fields from the server's copy onto the caller's Song and returns that same
	 * instance. Local fields such as selectedLyric, localSongUrl and status are left as they were.
	 * An IOException from the fetch propagates.
	 */
	public static Song refreshSong(Context context, Song song)
			throws IOException {
		GetSongResponse response = fetchSongDetails(context, song);
		song.songUrl = response.song.songUrl;
		song.singerName = response.song.singerName;
		song.lyrics = response.song.lyrics;
		song.songName = response.song.songName;
		song.approvedLyric = response.song.approvedLyric;
		return song;
	}

	/**
	 * Plain-text request with no gzip and no network check. Any failure is logged and rethrown as
	 * a bare IOException.
	 */
	private static GetSongResponse fetchSongDetails(Context context, Song song)
			throws IOException {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			GetSongRequest request = new GetSongRequest();
			HttpPost httppost = new HttpPost(serverUrl + "/v4.GetSong");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			request.songId = song._id;
			request.userId = AppUtils.getDeviceUuid(context);
			String json = AppUtils.toJson(request);
			nameValuePairs.add(new BasicNameValuePair("parameters",
					SignatureGenerator.signature(json)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));

			HttpResponse response = httpclient.execute(httppost);
			json = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			GetSongResponse jsonResponse = AppUtils.fromJson(
					GetSongResponse.class, json);
			// Same placeholder rule as fillSongsFromDatabase, so a song refreshed from the server
			// never shows a null singer name.
			if (jsonResponse.song.singerName == null) {
				jsonResponse.song.singerName = context.getResources()
						.getString(R.string.updating);
			}
			return jsonResponse;
		} catch (Exception e) {
			AppUtils.logException(e);
			throw new IOException();
		}
	}

	/**
	 * Returns render lines for the selected lyric, or null when there is none or its type is not
	 * 1. Content is looked up in this order: the in-memory content field, then the server when the
	 * lyric has no local row id, otherwise the lyrics_id row. The server is tried again when
	 * content is still missing. The content found is stored on the lyric so later calls skip the
	 * lookups.
	 */
	public static List<Line> getSelectedLyricLines(Context context, Song song) {
		List<Line> lines = null;
		if (song.selectedLyric != null) {
			String lyricContent = null;
			if (song.selectedLyric.content != null) {
				lyricContent = song.selectedLyric.content;
			} else {
				// A lyric without a local row id cannot be looked up in the provider, so it goes
				// straight to the server.
				if (song.selectedLyric._id == null) {
					lyricContent = IkaraApi.fetchLyricContent(context,
							song.selectedLyric);
				} else {
					Uri lyricUri = Uri
							.parse("content://zalroria.ikara/lyrics_id/"
									+ song.selectedLyric._id);
					Cursor selectedLyricCursor = context.getContentResolver()
							.query(lyricUri, null, null, null, null);

					if (selectedLyricCursor.moveToFirst()) {
						lyricContent = selectedLyricCursor
								.getString(selectedLyricCursor
										.getColumnIndex("content"));
					}
					// Closed only on this path; an exception from the query or the read would skip
					// the close.
					selectedLyricCursor.close();
				}
			}

			// Runs whenever the steps above left content null, including after a failed server
			// fetch, which is then retried once.
			if (lyricContent == null) {
				AppUtils.logDebug("KH\u00d4NG L\u1ea4Y \u0110\u01af\u1ee2C L\u1edcI T\u1eea DATABASE");
				lyricContent = IkaraApi.fetchLyricContent(context,
						song.selectedLyric);
			}

			// Stored even when null, so a later call goes through the lookup again.
			song.selectedLyric.content = lyricContent;

			// Only type 1 content is parsed as Lyrics JSON; other types keep their content but
			// return null lines.
			if (song.selectedLyric.type == 1L) {
				Lyrics lyrics = AppUtils.fromJson(Lyrics.class, lyricContent);
				lines = AppUtils.toRenderLines(AppUtils
						.splitLongLines(lyrics));
			}
		}
		return lines;
	}

	/**
	 * Searches songs and merges the result with local rows like getTopSongs. The properties map
	 * defaults to an empty map, so the request always carries one. A nonzero withProperties sends
	 * the last search's map instead. Every failure, a null cached reply included, becomes a bare
	 * IOException that is not logged, and gzip is never turned off here.
	 */
	public static List<Song> searchSongs(Context context, String query,
			int withProperties) throws NetworkErrorException, IOException {
		if (AppUtils.isNetworkConnected(context) == false) {
			throw new NetworkErrorException();
		}

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(serverUrl + "/v4.SearchSongs");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			SearchRequest searchRequest = new SearchRequest();
			searchRequest.query = query;
			searchRequest.userId = AppUtils.getDeviceUuid(context);
			searchRequest.properties = new HashMap<>();
			if (withProperties != 0) {
				searchRequest.properties = lastSearchSongsResponse.properties;
			}
			String json = AppUtils.toJson(searchRequest);
			nameValuePairs.add(new BasicNameValuePair("parameters", SignatureGenerator
					.signature(json)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));

			if (useGzip == true) {
				httppost.addHeader("Accept-Encoding", "gzip");
				httppost.addHeader("User-Agent", "gzip");
				HttpResponse httpResponse = httpclient.execute(httppost);
				GZIPInputStream gZipInputStream = new GZIPInputStream(
						httpResponse.getEntity().getContent());
				lastSearchSongsResponse = AppUtils.fromJson(
						GetSongsResponse.class, new InputStreamReader(
								gZipInputStream, HTTP.UTF_8));
			} else {
				HttpResponse response = httpclient.execute(httppost);
				json = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				lastSearchSongsResponse = AppUtils.fromJson(
						GetSongsResponse.class, json);
			}

			fillSongsFromDatabase(context, lastSearchSongsResponse.songs);
			return lastSearchSongsResponse.songs;
		} catch (Exception e) {
			throw new IOException();
		}
	}

	/**
	 * Same pattern as searchSongs, but the request also carries the language, there is no merge
	 * with local rows, and the reply goes to lastSearchRecordingsResponse.
	 */
	public static List<Recording> searchRecordings(Context context,
			String query, int withProperties) throws NetworkErrorException,
			IOException {
		if (AppUtils.isNetworkConnected(context) == false) {
			throw new NetworkErrorException();
		}

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(serverUrl + "/v7.SearchRecordings");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			SearchRecordingsRequest searchRequest = new SearchRecordingsRequest();
			searchRequest.query = query;
			searchRequest.userId = AppUtils.getDeviceUuid(context);
			searchRequest.language = AppConstants.language;
			searchRequest.properties = new HashMap<>();
			if (withProperties != 0) {
				searchRequest.properties = lastSearchRecordingsResponse.properties;
			}
			String json = AppUtils.toJson(searchRequest);
			nameValuePairs.add(new BasicNameValuePair("parameters", SignatureGenerator
					.signature(json)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));

			if (useGzip == true) {
				httppost.addHeader("Accept-Encoding", "gzip");
				httppost.addHeader("User-Agent", "gzip");
				HttpResponse httpResponse = httpclient.execute(httppost);
				GZIPInputStream gZipInputStream = new GZIPInputStream(
						httpResponse.getEntity().getContent());
				lastSearchRecordingsResponse = AppUtils.fromJson(
						GetRecordingsResponse.class, new InputStreamReader(
								gZipInputStream, HTTP.UTF_8));
			} else {
				HttpResponse response = httpclient.execute(httppost);
				json = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				lastSearchRecordingsResponse = AppUtils.fromJson(
						GetRecordingsResponse.class, json);
			}

			return lastSearchRecordingsResponse.recordings;
		} catch (Exception e) {
			throw new IOException();
		}
	}

	/**
	 * Posts new lyric content for a song and returns the lyric object from the server's reply. The
	 * caller's Song is not changed. Failures are logged and become IOException.
	 */
	public static Lyric addLyric(Context context, Song song,
			String lyricContent) throws NetworkErrorException, IOException {
		if (AppUtils.isNetworkConnected(context) == false) {
			throw new NetworkErrorException();
		}

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(serverUrl + "/v4.AddLyric");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			AddLyricRequest addLyricRequest = new AddLyricRequest();
			addLyricRequest.userId = AppUtils.getDeviceUuid(context);
			addLyricRequest.songId = song._id;
			// Fixed at 1, the same type that getSelectedLyricLines parses into lines.
			addLyricRequest.type = 1L;
			if (song.selectedLyric != null) {
				// The current selection's key is sent as the parent when a lyric is selected;
				// otherwise the field is left unset.
				addLyricRequest.parentLyric = song.selectedLyric.key;
			}
			addLyricRequest.lyricContent = lyricContent;
			String json = AppUtils.toJson(addLyricRequest);
			nameValuePairs.add(new BasicNameValuePair("parameters", SignatureGenerator
					.signature(json)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));

			HttpResponse response = httpclient.execute(httppost);
			json = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			AddLyricResponse addLyricResponse = AppUtils.fromJson(
					AddLyricResponse.class, json);
			return addLyricResponse.lyric;
		} catch (Exception e) {
			AppUtils.logException(e);
			throw new IOException();
		}
	}

	/**
	 * Sends the recording's metadata and writes the server-assigned recordingId and
	 * onlineRecordingUrl back onto the caller's Recording. Failures are logged and become
	 * IOException, and the recording's fields are then left unchanged.
	 */
	public static void uploadRecording(Context context, Recording recording,
			String yourName, String message) throws NetworkErrorException,
			IOException {
		if (AppUtils.isNetworkConnected(context) == false) {
			throw new NetworkErrorException();
		}

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(serverUrl + "/v7.UploadRecording");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			UploadRecordingRequest uploadRecordingRequest = new UploadRecordingRequest();
			uploadRecordingRequest.userId = AppUtils.getDeviceUuid(context);
			uploadRecordingRequest.language = AppConstants.language;
			uploadRecordingRequest.yourName = yourName;
			uploadRecordingRequest.message = message;
			// The request carries the object returned by clone(). Its song reference is replaced
			// by the song id, so the request JSON holds only the id and not the whole Song.
			uploadRecordingRequest.recording = (Recording) recording.clone();
			uploadRecordingRequest.recording.songId = recording.song._id;
			uploadRecordingRequest.recording.song = null;
			// A random UUID string stands in when no lyric is selected, so the field is never null
			// in the request.
			if (uploadRecordingRequest.recording.selectedLyric == null) {
				uploadRecordingRequest.recording.selectedLyric = UUID
						.randomUUID().toString();
			}
			String json = AppUtils.toJson(uploadRecordingRequest);
			nameValuePairs.add(new BasicNameValuePair("parameters", SignatureGenerator
					.signature(json)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));

			HttpResponse response = httpclient.execute(httppost);
			json = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			UploadRecordingResponse uploadRecordingResponse = AppUtils
					.fromJson(UploadRecordingResponse.class, json);
			recording.recordingId = uploadRecordingResponse.recordingId;
			recording.onlineRecordingUrl = uploadRecordingResponse.onlineRecordingUrl;
		} catch (Exception e) {
			AppUtils.logException(e);
			throw new IOException();
		}
	}

	/**
	 * Prepares the recording exactly as uploadRecording does and posts it. The reply body is not
	 * read, so only failures before or during the exchange become IOException.
	 */
	public static void updateRecording(Context context, Recording recording)
			throws NetworkErrorException, IOException {
		if (AppUtils.isNetworkConnected(context) == false) {
			throw new NetworkErrorException();
		}

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(serverUrl + "/v4.UpdateRecording");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			UpdateRecordingRequest updateRecordingRequest = new UpdateRecordingRequest();
			updateRecordingRequest.userId = AppUtils.getDeviceUuid(context);
			updateRecordingRequest.recording = (Recording) recording.clone();
			updateRecordingRequest.recording.songId = recording.song._id;
			updateRecordingRequest.recording.song = null;
			if (updateRecordingRequest.recording.selectedLyric == null) {
				updateRecordingRequest.recording.selectedLyric = UUID
						.randomUUID().toString();
			}
			String json = AppUtils.toJson(updateRecordingRequest);
			nameValuePairs.add(new BasicNameValuePair("parameters", SignatureGenerator
					.signature(json)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));
			httpclient.execute(httppost);
		} catch (Exception e) {
			AppUtils.logException(e);
			throw new IOException();
		}
	}

	/**
	 * Sends the user's rating for the selected lyric. Offline it does nothing. Any failure,
	 * including a song with no selected lyric, is only logged.
	 */
	public static void rateLyrics(Context context, Song song) {
		if (AppUtils.isNetworkConnected(context) == true) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(serverUrl + "/v4.RateLyrics");
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				RateLyricsRequest rateLyricsRequest = new RateLyricsRequest();
				rateLyricsRequest.userId = AppUtils.getDeviceUuid(context);
				rateLyricsRequest.lyricKey = song.selectedLyric.key;
				rateLyricsRequest.userRating = song.selectedLyric.yourRating;

				String json = AppUtils.toJson(rateLyricsRequest);
				nameValuePairs.add(new BasicNameValuePair("parameters", SignatureGenerator
						.signature(json)));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));

				httpclient.execute(httppost);
			} catch (Exception e) {
				AppUtils.logException(e);
			}
		}
	}

	/**
	 * Posts with no body to serverUrl + "/" + request and returns the reply text. It returns an
	 * empty string when offline, when the body is null or on any exception, so callers never get
	 * null. The request parameter is reused to hold the result.
	 */
	public static String fetchRawResponse(Context context, String request) {
		try {
			if (AppUtils.isNetworkConnected(context) == true) {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(serverUrl + "/" + request);
				HttpResponse response = httpclient.execute(httppost);
				request = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				if (request == null) {
					request = "";
				}
			} else {
				request = "";
			}
		} catch (Exception e) {
			request = "";
		}
		return request;
	}

	/**
	 * Sends the device model and returns the parsed configuration, or null when offline or on any
	 * logged failure.
	 */
	public static SpecialDevice getRecordingConfigure(Context context) {
		SpecialDevice specialDevice = null;
		if (AppUtils.isNetworkConnected(context) == true) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(serverUrl
					+ "/v4.GetRecordingConfigure");
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				GetRecordingConfigureRequest getRecordingConfigureRequest = new GetRecordingConfigureRequest();
				getRecordingConfigureRequest.userId = AppUtils
						.getDeviceUuid(context);
				// Build.MODEL is the device's model name as the platform reports it.
				getRecordingConfigureRequest.model = Build.MODEL;

				String json = AppUtils.toJson(getRecordingConfigureRequest);
				nameValuePairs.add(new BasicNameValuePair("parameters", SignatureGenerator
						.signature(json)));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));
				HttpResponse response = httpclient.execute(httppost);
				String strResponse = EntityUtils.toString(response.getEntity(),
						HTTP.UTF_8);
				specialDevice = AppUtils.fromJson(SpecialDevice.class,
						strResponse);
			} catch (Exception e) {
				AppUtils.logException(e);
			}
		}
		return specialDevice;
	}

	/**
	 * Counts one view of a recording on the server. It does nothing offline, ignores the reply and
	 * only logs failures.
	 */
	public static void increaseViewCounter(Context context, Recording recording) {
		if (AppUtils.isNetworkConnected(context) == true) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(serverUrl
					+ "/v7.IncreaseViewCounter");

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				IncreaseViewCounterRequest increaseViewCounterRequest = new IncreaseViewCounterRequest();
				increaseViewCounterRequest.userId = AppUtils.getDeviceUuid(context);
				increaseViewCounterRequest.recordingId = recording.recordingId;
				increaseViewCounterRequest.language = AppConstants.language;

				String json = AppUtils.toJson(increaseViewCounterRequest);
				nameValuePairs.add(new BasicNameValuePair("parameters", SignatureGenerator
						.signature(json)));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));
				httpclient.execute(httppost);
			} catch (Exception e) {
				AppUtils.logException(e);
			}
		}
	}

	/**
	 * Fetches one recording by id. It does not check for a network connection, so offline use
	 * fails in the request and surfaces as IOException after logging.
	 */
	public static Recording getRecording(Context context, String recordingId)
			throws IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(serverUrl + "/v7.GetRecording");

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			GetRecordingRequest getRecordingRequest = new GetRecordingRequest();
			getRecordingRequest.userId = AppUtils.getDeviceUuid(context);
			getRecordingRequest.recordingId = recordingId;
			getRecordingRequest.language = AppConstants.language;

			String json = AppUtils.toJson(getRecordingRequest);
			nameValuePairs.add(new BasicNameValuePair("parameters", SignatureGenerator
					.signature(json)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));
			HttpResponse response = httpclient.execute(httppost);
			String strResponse = EntityUtils
					.toString(response.getEntity(), HTTP.UTF_8);
			GetRecordingResponse getRecordingResponse = AppUtils.fromJson(
					GetRecordingResponse.class, strResponse);
			return getRecordingResponse.recording;
		} catch (Exception e) {
			AppUtils.logException(e);
			throw new IOException();
		}
	}

	/**
	 * Fetches an owner's recordings and caches the parsed reply under ownerId. The cached
	 * properties map is sent only when includeProperties is positive and an entry for that owner
	 * exists; otherwise properties keeps whatever default GetRecordingsRequest gives it. Returns
	 * the recordings of the new reply.
	 */
	public static ArrayList<Recording> getRecordings(Context context,
			String ownerId, int includeProperties)
			throws NetworkErrorException, IOException {
		if (AppUtils.isNetworkConnected(context) == false) {
			throw new NetworkErrorException();
		}

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(serverUrl + "/v7.GetRecordings");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			GetRecordingsRequest request = new GetRecordingsRequest();
			request.userId = AppUtils.getDeviceUuid(context);
			request.ownerId = ownerId;
			request.language = AppConstants.language;

			if (includeProperties > 0
					&& ownerRecordingsCache.get(ownerId) != null) {
				request.properties = ownerRecordingsCache.get(ownerId).properties;
			}

			String json = AppUtils.toJson(request);
			nameValuePairs.add(new BasicNameValuePair("parameters", SignatureGenerator
					.signature(json)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));

			HttpResponse response = httpclient.execute(httppost);
			json = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			// Each success replaces the owner's entry, so the next call with includeProperties
			// sends this reply's properties.
			ownerRecordingsCache.put(ownerId,
					AppUtils.fromJson(GetRecordingsResponse.class, json));

			return ownerRecordingsCache.get(ownerId).recordings;
		} catch (Exception e) {
			AppUtils.logException(e);
			throw new IOException();
		}
	}

	/**
	 * Asks the server to delete a recording by its recordingId. The reply is not read; failures
	 * are logged and become IOException.
	 */
	public static void deleteRecording(Context context, Recording recording)
			throws NetworkErrorException, IOException {
		if (AppUtils.isNetworkConnected(context) == false) {
			throw new NetworkErrorException();
		}

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(serverUrl + "/v4.DeleteRecording");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			DeleteRecordingRequest deleteRecordingRequest = new DeleteRecordingRequest();
			deleteRecordingRequest.userId = AppUtils.getDeviceUuid(context);
			deleteRecordingRequest.recordingId = recording.recordingId;
			String json = AppUtils.toJson(deleteRecordingRequest);
			nameValuePairs.add(new BasicNameValuePair("parameters", SignatureGenerator
					.signature(json)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));
			httpclient.execute(httppost);
		} catch (Exception e) {
			AppUtils.logException(e);
			throw new IOException();
		}
	}

	/**
	 * Sends Facebook profile fields as separate plain form fields, not as one signed parameters
	 * value like the other calls. Offline it returns at once. A missing location makes
	 * getLocation().toString() throw, which is caught and logged, so nothing is sent then.
	 */
	public static void linkFacebookAccount(Context context,
			GraphUser facebookUser) {
		if (AppUtils.isNetworkConnected(context) == false) {
			return;
		}

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(serverUrl
				+ "/v4.LinkWithFacebookAccount");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("userId", AppUtils
					.getDeviceUuid(context)));
			nameValuePairs.add(new BasicNameValuePair("facebookId",
					facebookUser.getId()));
			nameValuePairs.add(new BasicNameValuePair("name", facebookUser
					.getName()));
			nameValuePairs.add(new BasicNameValuePair("facebookLink",
					facebookUser.getLink()));
			nameValuePairs.add(new BasicNameValuePair("gender", (String) facebookUser
					.getProperty("gender")));
			nameValuePairs.add(new BasicNameValuePair("location", facebookUser
					.getLocation().toString()));
			nameValuePairs.add(new BasicNameValuePair("email", (String) facebookUser
					.getProperty("email")));
			// The profile image link is built from the user's id with the Graph API picture path,
			// not read from the user object.
			nameValuePairs
					.add(new BasicNameValuePair(
							"profileImageLink",
							"http://graph.facebook.com/"
									+ facebookUser.getId()
									+ "/picture?type=large"));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));

			httpclient.execute(httppost);
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	/**
	 * Asks for the newest Android version for the current language. It returns the parsed reply,
	 * or null when offline or on any logged failure.
	 */
	public static GetLastestVersionResponse getLastestVersion(Context context) {
		GetLastestVersionResponse response = null;
		if (AppUtils.isNetworkConnected(context) == true) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(serverUrl
					+ "/v8.GetLastestVersion");
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				GetLastestVersionRequest request = new GetLastestVersionRequest();
				request.userId = AppUtils.getDeviceUuid(context);
				request.platform = "ANDROID";
				request.language = AppConstants.language;
				String json = AppUtils.toJson(request);
				nameValuePairs.add(new BasicNameValuePair("parameters", SignatureGenerator
						.signature(json)));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));
				HttpResponse httpResponse = httpclient.execute(httppost);
				String json2 = EntityUtils.toString(httpResponse.getEntity(),
						HTTP.UTF_8);
				response = AppUtils.fromJson(
						GetLastestVersionResponse.class, json2);
			} catch (Exception e) {
				AppUtils.logException(e);
			}
		}
		return response;
	}

	/**
	 * Registers the push registration id with the platform, language and app version. It does
	 * nothing offline and only logs failures.
	 */
	public static void storeGcmId(Context context, String appVersion,
			String registrationId) {
		if (AppUtils.isNetworkConnected(context) == false) {
			return;
		}

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(serverUrl + "/v8.StoreGcmId");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			StoreIdRequest gcmIdRequest = new StoreIdRequest();
			gcmIdRequest.userId = AppUtils.getDeviceUuid(context);
			gcmIdRequest.platform = "ANDROID";
			gcmIdRequest.language = AppConstants.language;
			gcmIdRequest.appVersion = appVersion;
			gcmIdRequest.registrationId = registrationId;
			String json = AppUtils.toJson(gcmIdRequest);
			nameValuePairs.add(new BasicNameValuePair("parameters", SignatureGenerator
					.signature(json)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));

			HttpResponse response = httpclient.execute(httppost);
			// Reading the body to a string consumes the response entity; the text itself is
			// discarded.
			EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}
}
