/*
 * Re-encodes a recording's vocal file to MP3 in the background and records the result in the
 * content provider. start marks the recording as converting (status 1) in memory and in its
 * provider row, picks a progress file and an output path, then runs BackgroundConverter. Its
 * onPreExecute launches AudioInnerConverter, which calls convertMP3 with the progress file.
 * Meanwhile runConversion polls once a second, so that onProgressUpdate can turn the number in
 * that file into a percentage for the activity. When the inner task finishes, onPostExecute
 * deletes the progress files and doAfter stores the outcome.
 */
package zalroria.ikara.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import zalroria.ikara.R;
import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.MainActivity;

public class Converter {
	private MainActivity activity;
	private Recording recording;
	private boolean cancelled;
	private String outputPath;

	private String progressFile;
	private BackgroundConverter converterTask;

	public Converter() {
	}

	private int outputBitRate;

	public final void start(MainActivity a, Recording data) {
		activity = a;
		recording = data;
		// The output rate is fixed at 128 for every conversion and is passed to convertMP3 next to
		// the recording's own bitRate.
		outputBitRate = 128;
		cancelled = false;
		// Status 1 is written both to the object and to its provider row, so the list shows the
		// conversion while it runs.
		data.status = 1;
		activity.setCurrentSong(0, data);

		ContentResolver resolver = a.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("status", 1);

		resolver.update(IkaraContentProvider.recordingsUri, values,
				"_id = ?",
				new String[] { String.valueOf(data._id) });

		progressFile = AppUtils.createRecordingPath("prog", ".txt");

		outputPath = AppUtils.createUniqueFilePath();
		converterTask = new BackgroundConverter();
		converterTask.execute(new String[0]);
	}

	public class BackgroundConverter extends AsyncTask {
		private AudioInnerConverter audioConverter;
		private long sourceLength;

		@Override
		protected Object doInBackground(Object[] params) {

			String err = runConversion();
			return err;
		}

		@Override
		protected void onPostExecute(Object result) {
			String r = (String) result;
			super.onPostExecute(r);
			// A cancelled run, or the FAILED result that runConversion gives when there is no
			// vocal path, returns here. Files and status are left as they are.
			if (cancelled || r == "FAILED")
				return;
			// delete all temp files
			String tmpPath = AppUtils.createRecordingPath("prog", ".txt");
			// The folder comes from a fresh progress path, and every file in it whose name
			// contains "prog" is deleted, not only this run's file.
			String tmpFolder = tmpPath
					.substring(0, tmpPath.lastIndexOf("/"));
			for (File f : new File(tmpFolder).listFiles()) {
				if (f.getName().contains("prog")) {
					f.delete();
				}
			}
			new File(progressFile).delete();

			converterTask = null;
			activity.setCurrentSong(-1, recording);
			doAfter(activity, recording);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			String[] vals = (String[]) values;
			super.onProgressUpdate(vals);

			String f = vals[0];
			File file = new File(f);
			if (file.exists()) {
				// The whole progress file is read and parsed as a count in the same units as
				// sourceLength.
				byte[] buffer = new byte[(int) file.length()];
				FileInputStream is = null;
				try {
					is = new FileInputStream(vals[0]);

					is.read(buffer);
					if (buffer.length > 0) {
						if (sourceLength <= 0)
							sourceLength = 4000000L;
						double dd = Double.parseDouble(new String(buffer));
						// For example, a file holding 2000000 against a 4000000-byte source gives
						// 50. A source of zero length falls back to 4000000 as the divisor.
						int p = (int) ((dd / sourceLength) * 100);
						activity.setCurrentSong(p, recording);
					}
				} catch (IOException e) {

					e.printStackTrace();
				} finally {
					AppUtils.closeQuietly(is);
				}
			}

		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			if (recording.vocalUrl != null) {
				audioConverter = new AudioInnerConverter();
				// The inner converter runs on the thread pool, so it can progress while
				// runConversion, on this task's executor, loops waiting for it to finish.
				audioConverter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			}
		}

		private String runConversion() {
			if (recording.vocalUrl == null)
				return "FAILED";
			File audioSource = new File(recording.vocalUrl);
			// The source length is kept as the divisor for the percentages in onProgressUpdate.
			sourceLength = audioSource.length();
			// report the progress file once a second until the conversion ends
			while (audioConverter != null
					&& audioConverter.getStatus() != AsyncTask.Status.FINISHED) {
				publishProgress(new String[] { progressFile });
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}

			}

			// A null result tells onPostExecute that the conversion ran, so it cleans up and calls
			// doAfter.
			return null;

		}

	}

	public class AudioInnerConverter extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			org.freemp3droid.Converter.convertMP3(recording.vocalUrl, outputPath,
					progressFile, recording.bitRate, outputBitRate,
					recording.noChannels);

			return null;
		}

	}

	/**
	 * The recording and its provider row take outputPath as vocalUrl, with status 2, only when
	 * that file exists; otherwise they keep their vocal and go back to status 0.
	 */
	private void doAfter(MainActivity a, Recording data) {
		ContentResolver resolver = a.getContentResolver();
		ContentValues values = new ContentValues();

		File out = new File(outputPath);
		if (out.exists()) {
			data.vocalUrl = outputPath;
			values.put("vocalUrl", outputPath);
			data.status = 2;
		} else {
			Utils.logException(new FileNotFoundException(
					"Can't find the recording file:" + outputPath));
			data.status = 0;
		}
		values.put("status", data.status);
		resolver.update(IkaraContentProvider.recordingsUri, values,
				"_id = ?",
				new String[] { String.valueOf(data._id) });

		a.refreshRecordingFragment();
		Utils.showToastById(a, R.string.completeConvertion);

	}

}
