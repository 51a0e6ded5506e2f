package zalroria.ikara.ui;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.File;

import zalroria.ikara.common.AppUtils;

/**
 * Startup work kept off the UI thread: creates folders, removes unused files and loads tutorial
 * flags.
 */
final class StartupTask extends AsyncTask<Object, Object, Object> {
	final MainActivity activity;

	protected final Object doInBackground(Object... arg0) {
		AppUtils.saveRecordingDevice(this.activity);

		File dataPath = new File(MainActivity.appDataPath);
		dataPath.mkdirs();
		// "recordings" is appended directly, so appDataPath must end with a separator.
		File recordingFolder = new File(MainActivity.appDataPath
				+ "recordings");
		recordingFolder.mkdirs();

		AppUtils.deleteUnusedFiles(this.activity);

		// Load Preferences and check the state of current tutorials.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.activity);
		// Keys have the form "instruction" + id, the same form NewFeaturesDialog.showOnce writes.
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
