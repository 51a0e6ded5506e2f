/*
 * Downloads a recording's rendered file from the server into the app's recordings folder and then
 * opens it with a viewer for its MIME type. download starts DownloadRecordingTask, which shows a
 * progress dialog and fetches the latest recording data from Server. It picks the mixed video URL,
 * or else the online MP3, and streams that file to targetPath while publishing percentages. A
 * non-null message from the background work becomes a failure dialog. The targetPath field is
 * shared with showDialog and with the cancel listener, which delete the partial file.
 */
package zalroria.ikara.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import zalroria.ikara.R;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.MainActivity;

public class DownloadRecording {
    /**
     * This is set only after a path passes the folder check. It is set back to null when a file
     * already exists there, so that the failure dialog does not delete that file.
     */
    String targetPath;
    private Context context;

    public DownloadRecording(Context context) {
        this.context = context;
    }

    public final void download(Recording recording, String url, String extension) {
        DownloadRecordingTask downloadRecordingTask = new DownloadRecordingTask(recording);
        // Only the extension parameter is read by the task. The download URL comes from the
        // server's copy of the recording.
        downloadRecordingTask.execute(new String[] { url, extension });
    }

    protected final void showDialog(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        // Pressing OK on any failure dialog deletes whatever targetPath names at that moment,
        // which removes a partial download.
        alertDialogBuilder.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Utils.deleteFile(targetPath);
            }
        });
        alertDialogBuilder.show();
    }

    private class DownloadRecordingTask extends AsyncTask {

        ProgressDialog progressDialog;
        Recording recording;

        public DownloadRecordingTask(Recording recording) {
            this.recording = recording;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String message = downloadRecording((String[]) params);
            return message;
        }

        @Override
        protected void onPostExecute(Object o) {
            String message = (String) o;
            progressDialog.dismiss();
            // A null message comes from a finished download or from a wrong parameter count. The
            // early exits that call cancel(true) never reach onPostExecute.
            if (message != null) {
                showDialog(context.getString(R.string.download_failure_title), message);
            } else {
                try {
                    Intent openFileIntent = new Intent();
                    openFileIntent.setAction(Intent.ACTION_VIEW);

                    if (targetPath != null) {
                        File file = new File(targetPath);
                        Uri uri = Uri.fromFile(file);
                        // The extension is taken from the file URI and mapped to a MIME type: a
                        // path ending in .mp3 gives "mp3", then "audio/mpeg".
                        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        openFileIntent.setDataAndType(Uri.fromFile(file), mimeType);
                        context.startActivity(openFileIntent);
                    } else {
                        // Only reached when the parameter count was wrong, so the dialog shows a
                        // null message.
                        showDialog(context.getString(R.string.download_failure_title), message);
                    }
                } catch (Exception e) {
                }
            }


        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            Integer[] vals = (Integer[]) values;
            super.onProgressUpdate(vals);
            String message = context.getString(R.string.location) + "\n" +
                    targetPath + "\n";
            message += (context.getString(R.string.downloading) + " " + vals[0] + "%");
            progressDialog.setMessage(message);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.downloading));
            // Cancelling the dialog interrupts the task and deletes the partly written file.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    DownloadRecordingTask.this.cancel(true);
                    Utils.deleteFile(targetPath);
                }
            });
            progressDialog.show();
        }

        private String downloadRecording(String... params) {
            if (params == null || params.length != 2) {
                return null;
            }
            String message = null;
            try {
                Recording recording = Server.getRecording(context, this.recording.recordingId);
                // A statusOfProcessing of 1 ends with the processing dialog, posted to the UI
                // thread. cancel(true) keeps onPostExecute from running.
                if (recording.statusOfProcessing == 1l) {
                    progressDialog.dismiss();
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(context.getString(R.string.download_failure_title), context.getString(R.string.processing));
                        }
                    });
                    cancel(true);
                    return null;
                }
                // The mixed video URL is preferred and the online MP3 is the fallback. When both
                // are null, the processing message becomes the failure text.
                String downloadURL = recording.mixedRecordingVideoUrl;
                if (downloadURL == null)
                    downloadURL = recording.onlineMp3Recording;
                if (downloadURL == null) {
                    message = context.getString(R.string.processing);

                } else {
                    String extension = params[1];

                    URL url = new URL(downloadURL);

                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // The content length can be -1 when it is unknown. In that case no percentages
                    // are published, but the copy still runs.
                    int fileLength = connection.getContentLength();

                    InputStream input = new BufferedInputStream(url.openStream());
                    String recordingsFolder = MainActivity.appDataPath + "recordings/";
                    String candidatePath;
                    // mixed recording video
                    if (recording.mixedRecordingVideoUrl != null) {
                        // The name after the last slash is kept: a URL ending in /clips/mix.mp4
                        // gives mix.mp4.
                        String fileName = downloadURL.substring(downloadURL.lastIndexOf('/') + 1);
                        candidatePath = recordingsFolder + fileName;
                    } else {
                        candidatePath = recordingsFolder + this.recording.song.songName + "." + extension;
                    }
                    // A name that resolves outside the folder, for example one with "../", is
                    // rejected. The IOException text becomes the dialog message through the catch
                    // below.
                    if (!isInsideFolder(recordingsFolder, candidatePath)) {
                        input.close();
                        throw new IOException("Invalid file name: " + new File(candidatePath).getName());
                    }
                    targetPath = candidatePath;
                    File recordingFileExist = new File(targetPath);
                    // An existing file is never overwritten. targetPath is cleared first, so
                    // neither the dialog nor a cancel can delete it.
                    if (recordingFileExist.exists()) {
                        targetPath = null;
                        progressDialog.dismiss();
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(context.getString(R.string.download_failure_title), context.getString(R.string.record_file_exist));
                            }
                        });
                        cancel(true);
                        input.close();
                        return null;
                    }

                    try {
                        OutputStream output = new FileOutputStream(targetPath);
                        try {
                            byte data[] = new byte[1024];
                            long total = 0;
                            int count;
                            while ((count = input.read(data)) != -1) {
                                total += count;
                                if (fileLength > 0) {
                                    // The total is a long, so the product cannot overflow: 512000
                                    // bytes of 1024000 gives 50.
                                    int percent = (int) (total * 100 / fileLength);
                                    publishProgress(new Integer[] { percent });
                                }
                                output.write(data, 0, count);
                            }

                            output.flush();
                        } finally {
                            output.close();
                        }
                    } finally {
                        input.close();
                        if (connection instanceof HttpURLConnection) {
                            ((HttpURLConnection) connection).disconnect();
                        }
                    }
                }

            } catch (Exception e) {
                // An exception without a message falls back to its toString, so the dialog always
                // gets some text.
                message = e.getMessage() != null ? e.getMessage() : e.toString();
            }

            return message;
        }

        /**
         * Canonical paths resolve ".." and links before the comparison. The added separator stops
         * a sibling such as "recordings2" from matching "recordings", and it also rejects the
         * folder itself.
         */
        private boolean isInsideFolder(String folder, String path) throws IOException {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        }
    }

}
