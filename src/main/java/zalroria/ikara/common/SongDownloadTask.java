/*
 * Downloads a song's audio to a new file under MainActivity.appDataPath, fills in any lyric
 * content that is still null, and saves the song through MainActivity. doInBackground streams the
 * file off the UI thread and publishes percent progress, which onProgressUpdate stores in
 * song.counter. onPostExecute shows a toast on success, saves the song in either case, and starts
 * playback when MainActivity.autoPlayPending is set. The class also holds the fileIds list that
 * BackgroundDownloadTask checks, and startBackgroundDownload launches that task.
 */
package zalroria.ikara.common;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import zalroria.ikara.IkaraApi;
import zalroria.ikara.R;
import zalroria.ikara.serializable.Lyric;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.ui.MainActivity;

public final class SongDownloadTask extends AsyncTask
{

	/**
	 * BackgroundDownloadTask uses each id both as the download URL's id parameter and as the local
	 * file name.
	 */
	static String[] fileIds = { "0B4vChvnHxm9gUGdNZWZtb1pNNGc", "0B4vChvnHxm9gb3RpdEc3NmNDbEU",
			"0B4vChvnHxm9gMmI4UFhrcGROTjA", "0B4vChvnHxm9gaTBXNlhnMTFZenc",
			"0B4vChvnHxm9gNzl2M2czblNWTmM", "0B4vChvnHxm9gMFRKWjljUVdOalE",
			"0B4vChvnHxm9geTFtQlFwSW1HSzQ", "0B4vChvnHxm9gbFNjOHdfY1lwZlE",
			"0B4vChvnHxm9gOVBKTE5BMlJiNEk", "0B4vChvnHxm9gZ0R4NEwxWk9aMzQ",
			"0B4vChvnHxm9gQ3JSUlpSQzhlNWM", "0B4vChvnHxm9gRTE2cmEyVXdULUU",
			"0B4vChvnHxm9gbHNJaFBTeWlMR3c", "0B4vChvnHxm9gc0p1cVdRQUxaazg",
			"0B4vChvnHxm9gY1Zaalh3OTFLaDg", "0B4vChvnHxm9gb2hKOWNZY05HdjA",
			"0B4vChvnHxm9gV21BRkh4cS1PQm8", "0B4vChvnHxm9gVnFYMWlfQno0RHc",
			"0B4vChvnHxm9gbDZzdVlqNC00ZlU", "0B4vChvnHxm9gbkgtdWtiam1nN2c",
			"0B4vChvnHxm9gUFhubTJteWJPT28", "0B4vChvnHxm9gUVdfOS1GZlNfYVk",
			"0B4vChvnHxm9gMHItSFNSc3VUeE0", "0B4vChvnHxm9gcHdUVUNsWkhRVWM",
			"0B4vChvnHxm9gN0dWLTFiSUN3V3c", "0B4vChvnHxm9gc0xLbTJjU2hodEU",
			"0B4vChvnHxm9geml0NnQ3dW9DaHM", "0B4vChvnHxm9gbFR3cVRLWkZOdzQ",
			"0B4vChvnHxm9gVDRzSUlzQjNLLUk" };

	private String localPath;
	/**
	 * The counter value at the last search-placeholder refresh; reset at the start of each
	 * download.
	 */
	private int lastProgress = 0;

	private MainActivity activity;
	private Song song;

	protected final void onPostExecute(final Object result)
	{
		// Any other result skips the toast, but the song is still saved with the FAVORITE status
		// that the failure path set.
		if (((String) result).equals("SUCCESSFUL"))
			AppUtils.showToast(
					activity,
					String.format(activity.getResources().getString(
							R.string.completeDownloading), song.songName));

		activity.saveSong(song, true);

		// The static flag is cleared after playback starts, so a later download does not start
		// playback again unless the flag is set anew.
		if (MainActivity.autoPlayPending)
		{
			activity.showFragment(1);
			activity.playbackManager.playSong(song, true);
			MainActivity.autoPlayPending = false;
		}

	}

	protected final void onProgressUpdate(final Object... values) {

		final Integer[] progress = (Integer[]) values;
		super.onProgressUpdate(progress);
		song.counter = progress[0];

		// A reading of 100 is held at 99, so progress alone never shows the song as complete.
		if (song.counter == 100)
			song.counter -= 1;

		// Refresh only when progress has grown by more than 5 points: with lastProgress at 0, a
		// counter of 6 refreshes and a counter of 5 does not.
		if (song.counter - lastProgress > 5)
		{
			activity.clearSearchFragmentPlaceholder();
			lastProgress = song.counter;
		}
	}

	public SongDownloadTask(MainActivity mainActivity, final Song song)
	{
		activity = mainActivity;
		this.song = song;
	}

	public static void startBackgroundDownload(MainActivity mainActivity)
	{
		BackgroundDownloadTask task = new BackgroundDownloadTask(mainActivity);
		// The "" parameter is ignored, because BackgroundDownloadTask.doInBackground does not read
		// its params.
		task.execute(new String[] { "" });
	}

	protected final Object doInBackground(Object params[])
	{
		return downloadSong();
	}

	private String downloadSong()
	{
		InputStream input = null;
		OutputStream output = null;
		lastProgress = 0;
		try
		{
			URL url = new URL(song.songUrl);
			input = new BufferedInputStream(url.openStream());

			// Output stream
			localPath = MainActivity.appDataPath + UUID.randomUUID();
			output = new FileOutputStream(localPath);

			// A second connection to the same URL is opened only to read the content length; the
			// data itself comes from the stream opened above.
			URLConnection connection = url.openConnection();
			connection.connect();
			// this will be useful so that you can show a tipical 0-100%
			// progress bar
			int lenghtOfFile = connection.getContentLength();

			byte data[] = new byte[1024];

			long total = 0;
			int count;
			while ((count = input.read(data)) != -1)
			{
				// Progress is published only when the server gives a length; with a length of 2048
				// and 1024 bytes read so far, 50 is published.
				total += count;
				// publishing the progress....
				if (lenghtOfFile > 0)
					publishProgress(new Integer[] { (int) (total * 100 / lenghtOfFile) });
				output.write(data, 0, count);
			}

			output.flush();

			// Set only after the whole file is written and flushed, so a failed download leaves
			// localSongUrl unchanged.
			song.localSongUrl = localPath;

			if (song.lyrics != null)
			{
				for (int i = 0; i < song.lyrics.size(); i++)
				{
					Lyric lyric = song.lyrics.get(i);

					// Lyrics that already hold content are skipped, so only the missing ones are
					// fetched.
					if (lyric.content != null)
						continue;

					lyric.content = IkaraApi.fetchLyricContent(activity, lyric);
				}
			}

			song.status = Song.DOWNLOADED;
			return "SUCCESSFUL";
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			// On failure the song falls back to FAVORITE status.
			song.status = Song.FAVORITE;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			song.status = Song.FAVORITE;
		}
		finally
		{
			try
			{
				if (output != null)
				{
					output.close();
				}
				if (input != null)
				{
					input.close();
				}
			}
			catch (IOException e)
			{
				AppUtils.logException(e);
			}
		}
		// Reached only after a caught exception, since success returns from inside the try.
		return "UNSUCCESSFUL";
	}
}
