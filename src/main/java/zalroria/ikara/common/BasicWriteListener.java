/*
 * Passes each progress value it receives on to the upload task it was built with, as upload
 * progress.
 */
package zalroria.ikara.common;

public class BasicWriteListener {

    public BasicWriteListener(UploadAsyncTask uploadAsyncTask ){
        this.uploadTask = uploadAsyncTask;
    }
    UploadAsyncTask uploadTask;

    public final void onBytesWritten(long progress){
        uploadTask.updateProgress(progress);
    }
}
