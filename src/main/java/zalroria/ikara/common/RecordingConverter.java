/*
 * Starts converting a recording to MP3 at 128 kbps and holds the state its tasks share. start
 * marks the recording with status 1 both in memory and in the provider row with the same _id, and
 * reports 0 progress to the activity. It then chooses a progress file path and a unique output
 * path and launches ProgressMonitorTask. That task and its ConvertTask read these fields
 * package-privately, so they must be set before the task runs. start must run before
 * deleteProgressFiles, since the progress path is created there.
 */
package zalroria.ikara.common;

import android.content.ContentResolver;
import android.content.ContentValues;

import java.io.File;

import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.MainActivity;

public final class RecordingConverter {
    MainActivity activity;
    Recording recording;
    String progressFile;
    String outputFile;
    ProgressMonitorTask progressTask;
    int bitRate;
    /**
     * Checked by the monitor when it finishes; while true, cleanup and the output hand-off are
     * skipped.
     */
    boolean cancelled;
    public RecordingConverter() {

    }
    public void start(MainActivity activity, Recording recording) {
        this.activity = activity;
        this.recording = recording;
        bitRate = 128;
        cancelled = false;

        recording.status = 1;
        this.activity.setCurrentSong(0, recording);
        ContentResolver mContentResolver = activity.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", 1);
        // Matches the row by its _id so only this recording's stored status changes.
        mContentResolver.update(IkaraContentProvider.recordingsUri, contentValues, "_id = ?", new String[]{String.valueOf(recording._id)});
        progressFile = AppUtils.createRecordingPath("prog", ".txt");
        String inputFile = recording.vocalUrl;
        outputFile = AppUtils.createUniqueFilePath();

        progressTask = new ProgressMonitorTask(this);
        progressTask.execute();
    }

    public void deleteProgressFiles() {
        // A fresh "prog" path is created only to find the directory it lives in.
        String path = AppUtils.createRecordingPath("prog", ".txt");
        String directory = path.substring(0, path.lastIndexOf("/"));
        File itemsList = new File(directory);
        // Deletes every file in that directory whose name contains "prog", including files left by
        // earlier runs.
        for (File child : itemsList.listFiles()) {
            if (child.getName().contains("prog"))
                child.delete();
        }
    }
}
