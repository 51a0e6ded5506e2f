/*
 * Downloads the recording passed in the "recording" extra into the recordings folder under
 * MainActivity.storageFolder, and shows its state in a custom notification with id 102.
 * onHandleIntent builds the RemoteViews notification and picks the mixed video URL, or else the
 * online MP3 URL. It streams that URL to disk in 1 KB chunks and passes each chunk's percentage to
 * updateProgress, which throttles redraws through the shared lastUpdateTime. On success it
 * refreshes MainActivity on its UI thread and opens the saved file in a viewer, and every outcome
 * ends by posting the final title and status on the same notification.
 */
package zalroria.ikara.ui;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import zalroria.ikara.R;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Recording;

public class DownloadRecordingService extends IntentService {

    private NotificationManager notificationManager;
    private RemoteViews remoteViews;
    NotificationCompat.Builder notificationBuilder;
    Notification notification;
    /**
     * Time in ms of the last notify; updateProgress measures the two second window from it.
     */
    public long lastUpdateTime = 0;
    Recording recording;
    String savedPath;
    public DownloadRecordingService() {
        super("DownloadRecordingService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // Seeding lastUpdateTime with the current time puts the non-completed call below inside
        // the two second window, so that call is dropped and the first progress redraw comes only
        // after two seconds of downloading.
        lastUpdateTime = (new Date()).getTime();
        recording = (Recording)intent.getSerializableExtra("recording");
        remoteViews = new RemoteViews(getPackageName(), R.layout.recording_download);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContent(remoteViews);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(Color.parseColor("#25A0FE"));
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_name);
        }
        else
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        notification = notificationBuilder.build();
        // With auto-cancel, the notification is removed when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        updateProgress(recording, 0, false, "");
        String error = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            // A statusOfProcessing of 1 ends the work before any network access and shows the
            // not-ready text as a completed notice.
            if(recording.statusOfProcessing == 1){
                updateProgress(recording, 0, true, getString(R.string.recordingIsNotReady));
                return;
            }
            String urlPath = null;
            // The mixed video URL wins over the MP3 URL; with neither set there is nothing to
            // fetch.
            if(recording.mixedRecordingVideoUrl != null){
                urlPath = recording.mixedRecordingVideoUrl;
            }
            else{
                urlPath = recording.onlineMp3Recording;
            }
            if(urlPath == null){
                updateProgress(recording, 0, true, getString(R.string.recordingIsNotReady));
                return;
            }
            // This connection is used only to read the Content-Length; the bytes come from the
            // separate stream that url.openStream() opens.
            URL url = new URL(urlPath);
            URLConnection conection = url.openConnection();
            conection.connect();
            // this will be useful so that you can show a typical 0-100%
            // progress bar
            int fileLength = conection.getContentLength();
            // download the file
            input = new BufferedInputStream(url.openStream());
            if(recording.mixedRecordingVideoUrl != null){
                // Keeps the last path segment, e.g. .../video/abc.mp4 gives abc.mp4; the MP3
                // branch names the file after the song instead.
                String fileName = urlPath.substring(urlPath.lastIndexOf('/') + 1);
                savedPath = MainActivity.storageFolder + "recordings/" + fileName;
            }
            else{
                savedPath = MainActivity.storageFolder + "recordings/" + recording.song.songName + ".mp3";
            }
            // Throws IOException when the canonical path leaves the recordings folder, e.g. for a
            // song name containing ../, and the catch turns it into the error text.
            checkInsideFolder(MainActivity.storageFolder + "recordings/", savedPath);
            if(Utils.fileExists(savedPath)){
                updateProgress(recording, 0, true, getString(R.string.recordingExisted));
            }
            output = new FileOutputStream(savedPath);
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                Integer[] progress = new Integer[1];
                // total is a long, so total * 100 cannot overflow on large files; e.g. 512000 of
                // 1024000 bytes gives 50. An unknown length of -1 keeps the bar at 0.
                progress[0] = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                updateProgress(recording, progress[0], false, "");
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();

        } catch (Exception e) {
            // Some exceptions carry no message, so toString, which gives the class name, becomes
            // the error text.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            // Passes both streams to AppUtils.closeQuietly on every path, including the early
            // returns and the exceptions.
            AppUtils.closeQuietly(output);
            AppUtils.closeQuietly(input);
        }

        if(error != null){

            // The notification is cancelled here and posted again with the error text at the end
            // of the method.
            notificationManager.cancel(102);
        }
        else{
            try {
                // onHandleIntent runs on the IntentService worker thread, so the view refresh has
                // to be posted to the activity's UI thread.
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.instance.refreshViews();
                    }
                });
                Intent saveIntent = new Intent();
                saveIntent.setAction(android.content.Intent.ACTION_VIEW);
                saveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(savedPath == null){
                    notificationManager.cancel(102);
                }
                else {
                    File file = new File(savedPath);
                    // The MIME type comes from the file's extension, e.g. .mp3 or .mp4, so the
                    // chosen viewer matches the downloaded format.
                    String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                    String mimetype = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    saveIntent.setDataAndType(Uri.fromFile(file), mimetype);
                    startActivity(saveIntent);
                }

            } catch (Exception ex) {

            }
        }
        // Final state for every outcome: progress bar hidden and the status text shown, the error
        // on failure or the completed download on success.
        remoteViews.setTextViewText(R.id.title, recording.song.songName);
        remoteViews.setViewVisibility(R.id.progress, View.GONE);
        remoteViews.setViewVisibility(R.id.status, View.VISIBLE);
        remoteViews.setTextViewText(R.id.status, error != null ? error : getString(R.string.completeDownloading, recording.song.songName));
        remoteViews.setProgressBar(R.id.progress, 100, 0, false);
        notificationManager.notify(102, notification);
    }

    /**
     * Appending the separator to the canonical folder means a sibling such as recordings2/x fails
     * the prefix test instead of passing as inside recordings/.
     */
    private static void checkInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath() + File.separator;
        if (!new File(path).getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name");
        }
    }

    // Updates the progress at most once every two seconds; a completed notice is always shown
    private void updateProgress(Recording recording, final int process, boolean completed, String errorMessage){
        // Progress calls within 2000 ms of the last notify are dropped entirely; calls with
        // completed set and a message are not.
        if(completed || ((new Date()).getTime()-lastUpdateTime)> 2000) {
            remoteViews.setTextViewText(R.id.title, recording.song.songName);
            if (completed) {
                remoteViews.setViewVisibility(R.id.progress, View.GONE);
                remoteViews.setViewVisibility(R.id.status, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.status, View.GONE);
            }
            // On progress redraws the message is an empty string, and the status view is hidden
            // anyway.
            remoteViews.setTextViewText(R.id.status, errorMessage);
            remoteViews.setProgressBar(R.id.progress, 100, process, false);
            notificationManager.notify(102, notification);
            // The time is set only after a real notify, so dropped calls do not push the next
            // redraw further away.
            lastUpdateTime = (new Date()).getTime();
        }
    }
}
