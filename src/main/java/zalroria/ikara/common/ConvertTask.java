/*
 * Runs the MP3 conversion of the owner's recording on a background thread. It passes the input
 * path, output and progress file paths, source and target bit rates and channel count, and always
 * returns null.
 */
package zalroria.ikara.common;

import android.os.AsyncTask;

import org.freemp3droid.Converter;

public final class ConvertTask extends AsyncTask<String, String, String> {
    final RecordingConverter owner;

    public ConvertTask(RecordingConverter owner) {
        this.owner = owner;
    }

    @Override
    protected String doInBackground(String... uri) {
        Converter.convertMP3(owner.recording.vocalUrl, owner.outputFile, owner.progressFile, owner.recording.bitRate, owner.bitRate, owner.recording.noChannels);
        return null;
    }
}
