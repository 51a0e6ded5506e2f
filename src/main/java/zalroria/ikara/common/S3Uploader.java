/*
 * Builds an AmazonS3Client from credentials decoded through DigestUtil and points it at
 * Server.backendUrl. It then starts S3UploadTask to upload a recording's vocal file together with
 * a bucket name and an image base URL. Before the task runs, the recording gets status 3 and
 * becomes MainActivity's current recording, so the Context must be a MainActivity. The class also
 * offers helpers: buildPublicUrl forms an object's address, applyContentType picks a MIME type
 * from a file name, showMessage shows alerts, and markChanged sets the Observable changed flag
 * from outside, since setChanged is protected.
 */
package zalroria.ikara.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.IOException;
import java.util.Observable;

import zalroria.ikara.R;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.MainActivity;

public final class S3Uploader extends Observable {
	AmazonS3Client s3Client = null;

	Context context;
	Recording recording;

    public S3Uploader(Context cont) {

        context = cont;
        // If decoding throws IOException, the error is logged and s3Client stays null; the null
        // check below then skips setting the endpoint.
        try {
            s3Client = new AmazonS3Client(new BasicAWSCredentials(new String(DigestUtil.decode("QUwPDGcYKHEYVhQPQbSSIrCyA3N=")),
                    new String(DigestUtil.decode("ZWlOc2pPMzltczZNY2FBSmJ5cUJmUW1YbkVBZnZqUWhzQzJ1UzhlVA=="))));
        } catch (IOException ex)
        {
            AppUtils.logException(ex);
        }
        // S3 is reached at the backend's address, the app's server setting
        if (s3Client != null)
            s3Client.setEndpoint(Server.backendUrl);
    }

    public final void markChanged() {
        setChanged();
    }

    public final void uploadRecording(final Recording recording, final String bucketName, final String baseImagesUrl) {
        this.recording = recording;
        ((MainActivity)context).setCurrentRecording(0L, recording);
        // Set after the recording is made current in MainActivity, and before the upload task
        // starts.
        this.recording.status = 3;

        S3UploadTask uploadTask = new S3UploadTask(this, (byte) 0);
        // doInBackground receives these parameters in this order: vocal URL, bucket name, base
        // images URL.
        uploadTask.execute(new String[] { recording.vocalUrl, bucketName, baseImagesUrl });

    }

    protected final void showMessage(String title, final String msg)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setNegativeButton(context.getString(R.string.ok), new UploadDismissListener(this));
		// show throws BadTokenException when the Context's window is gone, for example after the
		// Activity has finished; the exception is logged instead of crashing the app.
		try
        {
            builder.show();
        } catch (WindowManager.BadTokenException ex)
        {
            AppUtils.logException(ex);
        }
    }

    /**
     * Example: bucket "b" and object "a b.mp3" give ".../b/a+b.mp3". Every space in the whole URL,
     * including the bucket part, becomes +, and no other character is escaped.
     */
    public static String buildPublicUrl(final String bucketName, final String objectName)
    {
        String url = "https://s3-ap-southeast-1.amazonaws.com/" + bucketName + "/" + objectName;
       return url.replace(" ", "+");
    }

    // Sets the content type of the upload from the file's extension
    static void applyContentType(final String fileName, final ObjectMetadata metadata)
    {
        // Lowercased and trimmed first, so " Song.MP3 " matches ".mp3".
        String name = fileName.toLowerCase().trim();
        if (name.endsWith(".mp3"))
        {
            metadata.setContentType("audio/mpeg3");
        } else if (name.endsWith(".wav"))
        {
            metadata.setContentType("audio/wav");
        } else if (name.endsWith(".css"))
        {
            metadata.setContentType("text/css");
        } else if (name.endsWith(".doc") || name.endsWith(".docx"))
        {
            metadata.setContentType("application/msword");
        } else if (name.endsWith(".html") || name.endsWith(".htm") || name.endsWith(".shtml")
                || name.endsWith(".jsp") || name.endsWith(".php"))
        {
            metadata.setContentType("text/html");
        } else if (name.endsWith(".gif"))
        {
            metadata.setContentType("image/gif");
        } else if (name.endsWith(".jpg"))
        {
            metadata.setContentType("image/jpeg");
        } else if (name.endsWith(".js"))
        {
            metadata.setContentType("text/javascript");
        } else if (name.endsWith(".pdf"))
        {
            metadata.setContentType("application/pdf");
        } else if (name.endsWith(".png"))
        {
            metadata.setContentType("image/png");
        } else if (name.endsWith(".txt"))
        {
            metadata.setContentType("text/plain");
        } else if (name.endsWith(".zip"))
        {
            metadata.setContentType("application/zip");
        } else
        {
            metadata.setContentType("text/plain");
        }
    }
}
