/*
 * Drives a conversion and reports its progress. On a background thread it starts a ConvertTask on
 * the thread pool and polls once a second until that task finishes, publishing the progress file
 * path on each pass. Each update on the UI thread reads the number written in that file and turns
 * it into a percentage for MainActivity. Once a run that was neither cancelled nor failed ends, it
 * deletes the progress files, clears the owner's task reference and hands the output path to the
 * activity.
 */
package zalroria.ikara.common;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class ProgressMonitorTask extends AsyncTask<String, String, String> {
    final RecordingConverter owner;
    private ConvertTask convertTask;
    /**
     * Size of the input file in bytes, used as the denominator for percentages.
     */
    private long totalBytes;

    public ProgressMonitorTask(RecordingConverter recordingConverter) {
        owner = recordingConverter;
    }

    @Override
    protected String doInBackground(String... uri) {
        return runConversion();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The string is compared by reference, which matches because runConversion returns the
        // same "FAILED" literal.
        if (!owner.cancelled && result != "FAILED")
        {
            owner.deleteProgressFiles();
            new File(owner.progressFile).delete();
            owner.progressTask = null;
            // -1 is sent once conversion has ended, after the percentage updates.
            owner.activity.setCurrentSong(-1, owner.recording);
            owner.activity.setRecordingVocalUrl(owner.recording, owner.outputFile);
        }
    }

    @Override
    protected void onProgressUpdate(String... uri) {
        super.onProgressUpdate(uri);
        File progressFile = new File(uri[0]);
        byte[] documents;
        if (progressFile.exists()) {
            documents = new byte[(int) progressFile.length()];
            try {
                FileInputStream in = new FileInputStream(uri[0]);
                try {
                    in.read(documents);
                } finally {
                    in.close();
                }
                if (documents.length > 0)
                {
                    // A missing or empty input file gives a length of 0, so 4,000,000 bytes is
                    // used instead of dividing by zero.
                    if (totalBytes <= 0)
                        totalBytes = 4000000;
                    double progress = Double.parseDouble(new String(documents));
                    // Example: a progress value of 1,000,000 against 4,000,000 total gives 25.
                    int nowPercent = (int) (100 * (progress / totalBytes));
                    owner.activity.setCurrentSong(nowPercent , owner.recording);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String runConversion() {
        if (owner.recording.vocalUrl != null) {
            // File.length returns 0 when the file does not exist.
            totalBytes = new File(owner.recording.vocalUrl).length();
            convertTask = new ConvertTask(owner);
            // this task holds the serial executor while it waits, so the conversion runs on the pool
            convertTask.executeOnExecutor(THREAD_POOL_EXECUTOR);
            // Status is checked before each one-second sleep, so a pass that starts just before
            // the conversion ends still sleeps and publishes once more.
            while (convertTask.getStatus() != Status.FINISHED) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                publishProgress(owner.progressFile);
            }
            return null;
        }
        return "FAILED";
    }
}
