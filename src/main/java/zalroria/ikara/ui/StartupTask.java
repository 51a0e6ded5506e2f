/*
 * Runs launch setup off the UI thread. It records the recording device, makes sure the data and
 * recordings folders exist, and deletes unused files. It then copies two bundled audio assets into
 * the data folder if missing, loads tutorial flags and the recording count into MainActivity
 * statics, and checks for an update.
 */
package zalroria.ikara.ui;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import zalroria.ikara.common.AppUtils;

final class StartupTask extends AsyncTask<Object, Object, Object> {
	final MainActivity activity;

	protected final Object doInBackground(Object... params) {
		AppUtils.saveRecordingDevice(this.activity);

		File dataPath = new File(MainActivity.appDataPath);
		// mkdirs just returns false when the folder already exists, so this can run on every
		// start.
		dataPath.mkdirs();
		File recordingFolder = new File(MainActivity.appDataPath
				+ "recordings");
		recordingFolder.mkdirs();

		AppUtils.deleteUnusedFiles(this.activity);

		// The latency check and the camera take's audio read these from the data folder; they are
		// copied once, and the cleanup above keeps them.
		for (String asset : new String[] { "sinewave.mp3", "silent.aac" }) {
			File file = new File(MainActivity.appDataPath + asset);
			if (!file.exists()) {
				InputStream in = null;
				OutputStream out = null;
				try {
					in = this.activity.getAssets().open(asset);
					out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					// Copies in 8 KB chunks until read returns -1 at the end of the stream.
					for (int n; (n = in.read(buffer)) > 0;)
						out.write(buffer, 0, n);
					out.close();
				} catch (IOException e) {
					// A partly written file is deleted, so the exists check retries the copy on
					// the next start.
					e.printStackTrace();
					AppUtils.closeQuietly(out);
					file.delete();
				} finally {
					AppUtils.closeQuietly(in);
				}
			}
		}

		// Load Preferences and check the state of current tutorials.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.activity);
		// Missing keys default to false and 0, as on a first run.
		MainActivity.tutorial1Shown = prefs.getBoolean(
				"instruction2131427501",
				false);
		MainActivity.tutorial2Shown = prefs.getBoolean(
				"instruction2131427502",
				false);
		MainActivity.tutorial3Shown = prefs.getBoolean(
				"instruction2131427503", false);
		MainActivity.totalRecordingCount = prefs.getInt(
				"totalRecordingCounter", 0);

		AppUtils.checkForUpdate(this.activity.self);

		return null;
	}

	StartupTask(MainActivity activity) {
		this.activity = activity;
	}
}
