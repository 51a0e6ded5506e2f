/*
 * Runs one recording upload per intent in a background service and reports progress through static
 * fields on MainActivity. A recording that still needs its files has its video uploaded first,
 * then its vocal track. submitRecording then posts the two returned URLs with the recording's
 * metadata. The server's processing is followed through a Firebase value listener until it reports
 * ERROR or MIXED. Any other recording is sent as an update request instead. Every request is
 * enqueued asynchronously, so each stage starts from the previous stage's callback, and each
 * failed upload or submit saves the recording with status 2 so the next attempt takes the file
 * path again.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.ProgressRequestBody;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.StatusUploadRecording;
import zalroria.ikara.serializable.UpdateRecordingRequest;
import zalroria.ikara.serializable.UpdateRecordingResponse;
import zalroria.ikara.serializable.UploadRecordingRequest;
import zalroria.ikara.serializable.UploadRecordingResponse;

/**
 * Implementing UploadCallbacks lets ProgressRequestBody report send progress to updateProgress,
 * which turns it into the shared status text.
 */
public class UploadService extends IntentService implements ProgressRequestBody.UploadCallbacks {
    /**
     * Created anew in each onHandleIntent call and attached only after the recording has been
     * submitted successfully.
     */
    GetStatusUploadRecordingListener statusListener;
    /**
     * The "process" node of the submitted recording; it is set just before the listener is
     * attached, so the listener can detach itself from it.
     */
    DatabaseReference processReference;
    /**
     * Recording from the current intent; every callback below reads and updates this same object
     * and saves it through Utils.saveRecording.
     */
    Recording recording;

    /**
     * IntentService uses the name passed here to label its worker thread.
     */
    public UploadService() {
        super("UploadService");
    }

    /**
     * Runs on the IntentService worker thread, publishes a 0% uploading state, then picks a path
     * by recording.status. Every request is enqueued rather than executed, so this method returns
     * before any response arrives and the remaining steps run in the callbacks.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // The intent must carry a Recording under the "recording" key; without it recording is
        // null and the status check below throws.
        recording = (Recording) intent.getSerializableExtra("recording");
        statusListener = new GetStatusUploadRecordingListener();
        // MainActivity's static fields carry the upload state; isUploading stays true until a
        // terminal callback clears it.
        MainActivity.isUploading = true;
        MainActivity.uploadingRecording = recording;
        MainActivity.uploadStatusText = getString(R.string.text_uploading_recording) + " 0%";
        Server.init();
        // Recordings with status 2 or 1 still need their files uploaded; others only send their edits
        if (recording.status == 2 || recording.status == 1) {
            // A video URL kept from an earlier attempt skips the video upload, so a retry resumes
            // at the vocal track.
            if (recording.onlineVideoUrl == null) {
                final File file = new File(recording.localVideoUrl);

                ProgressRequestBody requestFile = new ProgressRequestBody(file, this);
                MultipartBody.Part uploadedfile = MultipartBody.Part.createFormData("uploadedfile", file.getName(), requestFile);

                // The target server comes from Constants.uploadServer, which the failure branches
                // below switch between 2 and 3.
                retrofit2.Call<ResponseBody> call = Server.apiService.fileUploadForMp4(Constants.uploadServer, requestFile);
                call.enqueue(new retrofit2.Callback<ResponseBody>() {

                    @Override
                    public void onResponse(Response<ResponseBody> response) {
                        // An empty body counts as a failed upload: the recording is saved with
                        // status 2 and the shared state switches to the error text.
                        if (response.body() == null) {
                            MainActivity.isUploading = false;
                            MainActivity.uploadFailed = true;
                            MainActivity.uploadStatusText = getString(R.string.error_uploading_recording);
                            recording.status = 2;
                            Utils.saveRecording(getApplicationContext(), recording);
                            // Switch to the other upload server for the next attempt
                            if (Constants.uploadServer == 2) {
                                Constants.uploadServer = 3;
                            } else {
                                Constants.uploadServer = 2;
                            }
                        } else {
                            try {
                                // The body is expected to hold only the uploaded file's URL; it is
                                // decoded with the platform default charset.
                                String url = new String(response.body().bytes());
                                if (url.startsWith("http://")) {
                                    recording.onlineVideoUrl = url;
                                    uploadVocal();
                                } else {
                                    MainActivity.isUploading = false;
                                    MainActivity.uploadFailed = true;
                                    MainActivity.uploadStatusText = getString(R.string.error_uploading_recording);
                                    recording.status = 2;
                                    Utils.saveRecording(getApplicationContext(), recording);
                                    if (Constants.uploadServer == 2) {
                                        Constants.uploadServer = 3;
                                    } else {
                                        Constants.uploadServer = 2;
                                    }
                                }
                            } catch (IOException e) {
                                // Reading the body can throw IOException, which is handled like a
                                // rejected body, including the server switch.
                                MainActivity.isUploading = false;
                                MainActivity.uploadFailed = true;
                                MainActivity.uploadStatusText = getString(R.string.error_uploading_recording);
                                recording.status = 2;
                                Utils.saveRecording(getApplicationContext(), recording);
                                if (Constants.uploadServer == 2) {
                                    Constants.uploadServer = 3;
                                } else {
                                    Constants.uploadServer = 2;
                                }
                            }
                        }
                    }

                    // A transport failure shows the server error text and saves status 2 but
                    // leaves Constants.uploadServer unchanged, so the next attempt uses the same
                    // server.
                    @Override
                    public void onFailure(Throwable t) {
                        MainActivity.isUploading = false;
                        MainActivity.uploadFailed = true;
                        MainActivity.uploadStatusText = getString(R.string.server_error);
                        recording.status = 2;
                        Utils.saveRecording(getApplicationContext(), recording);
                    }
                });
            } else {
                uploadVocal();
            }
        } else {
            // Recordings whose status is neither 1 nor 2 are not uploaded again; only their fields
            // are sent through updateRecording.
            MainActivity.uploadStatusText = getString(R.string.processing_recording);
            try {
                UpdateRecordingRequest updateRecordingRequest = new UpdateRecordingRequest();
                updateRecordingRequest.userId = Utils.getCachedDeviceId(this);
                // The request gets a copy that carries songId in place of the song object, so
                // clearing song on the copy leaves the recording's song in place.
                Recording r = (Recording) recording.clone();
                r.songId = recording.song._id;
                r.song = null;
                updateRecordingRequest.recording = r;
                // A null selectedLyric on the request's recording is replaced by a random UUID
                // string, so the request always carries a value.
                if (updateRecordingRequest.recording.selectedLyric == null) {
                    updateRecordingRequest.recording.selectedLyric = UUID.randomUUID().toString();
                }
                // The request is serialized to JSON and passed through DigitalSignature2.sign
                // before sending, the same way submitRecording sends its request.
                Call<UpdateRecordingResponse> call = Server.apiService.updateRecording(DigitalSignature2.sign(Utils.toJson(updateRecordingRequest)));
                call.enqueue(new retrofit2.Callback<UpdateRecordingResponse>() {
                    @Override
                    public void onResponse(Response<UpdateRecordingResponse> response) {
                        // Success needs a body whose status equals "OK"; a null body or any other
                        // status ends the run with the server error text. This path sets
                        // uploadFinished rather than uploadFailed and leaves recording.status as
                        // it was.
                        if (response.body() == null || !"OK".equals(response.body().status)) {
                            MainActivity.uploadStatusText = getString(R.string.server_error);
                            MainActivity.isUploading = false;
                            MainActivity.uploadFinished = true;
                        } else {
                            // An accepted update is reported as MIXED, the same final status the
                            // Firebase listener sets after a fresh upload.
                            MainActivity.uploadStatusText = getString(R.string.upload_success);
                            MainActivity.uploadStatus = "MIXED";
                            MainActivity.isUploading = false;
                            MainActivity.uploadFinished = true;
                            MainActivity.uploadingRecording = recording;
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        MainActivity.uploadStatusText = getString(R.string.server_error);
                        MainActivity.isUploading = false;
                        MainActivity.uploadFinished = true;
                    }
                });
            } catch (CloneNotSupportedException ignore) {
            }
        }

    }

    /**
     * Second upload stage, entered only once onlineVideoUrl is known. Unless onlineVocalUrl is
     * already set, it uploads recording.vocalUrl through fileUpload rather than fileUploadForMp4,
     * then hands both URLs to submitRecording. Its failure handling matches the video stage.
     */
    void uploadVocal() {
        if (recording.onlineVocalUrl == null) {
            final File file2 = new File(recording.vocalUrl);

            ProgressRequestBody requestFile2 = new ProgressRequestBody(file2, this);
            MultipartBody.Part uploadedfile2 = MultipartBody.Part.createFormData("uploadedfile", file2.getName(), requestFile2);

            Call<ResponseBody> call2 = Server.apiService.fileUpload(Constants.uploadServer, requestFile2);

            call2.enqueue(new Callback<ResponseBody>() {

                @Override
                public void onResponse(Response<ResponseBody> response) {
                    if (response.body() == null) {
                        MainActivity.isUploading = false;
                        MainActivity.uploadFailed = true;
                        MainActivity.uploadStatusText = getString(R.string.error_uploading_recording);
                        recording.status = 2;
                        Utils.saveRecording(getApplicationContext(), recording);
                        if (Constants.uploadServer == 2) {
                            Constants.uploadServer = 3;
                        } else {
                            Constants.uploadServer = 2;
                        }
                    } else {
                        try {
                            String url = new String(response.body().bytes());
                            if (url.startsWith("http://")) {
                                // The vocal URL is not stored here; submitRecording writes both
                                // URLs onto the recording before building its request.
                                submitRecording(recording.onlineVideoUrl, url);
                            } else {
                                MainActivity.isUploading = false;
                                MainActivity.uploadFailed = true;
                                MainActivity.uploadStatusText = getString(R.string.error_uploading_recording);
                                recording.status = 2;
                                Utils.saveRecording(getApplicationContext(), recording);
                                if (Constants.uploadServer == 2) {
                                    Constants.uploadServer = 3;
                                } else {
                                    Constants.uploadServer = 2;
                                }
                            }
                        } catch (IOException e) {
                            MainActivity.isUploading = false;
                            MainActivity.uploadFailed = true;
                            MainActivity.uploadStatusText = getString(R.string.error_uploading_recording);
                            recording.status = 2;
                            Utils.saveRecording(getApplicationContext(), recording);
                            if (Constants.uploadServer == 2) {
                                Constants.uploadServer = 3;
                            } else {
                                Constants.uploadServer = 2;
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    MainActivity.isUploading = false;
                    MainActivity.uploadFailed = true;
                    MainActivity.uploadStatusText = getString(R.string.server_error);
                    recording.status = 2;
                    Utils.saveRecording(getApplicationContext(), recording);
                }
            });
        } else {
            submitRecording(recording.onlineVideoUrl, recording.onlineVocalUrl);
        }
    }

    /**
     * Final stage: stores both URLs on the recording before it is cloned into a signed
     * UploadRecordingRequest. On success it saves the recording with status 4 and starts watching
     * its server-side processing. On failure it saves status 2 and stops the service.
     */
    public void submitRecording(final String videoUrl, final String vocalUrl) {
        try {

            MainActivity.uploadStatusText = getString(R.string.processing_recording);
            MainActivity.uploadingRecording = recording;
            recording.onlineVocalUrl = vocalUrl;
            recording.onlineVideoUrl = videoUrl;

            UploadRecordingRequest uploadRecordingRequest = new UploadRecordingRequest();
            uploadRecordingRequest.userId = Utils.getCachedDeviceId(UploadService.this);
            uploadRecordingRequest.language = AppConstants.language;
            // MainActivity.currentUser must be set before this runs; its name and facebookId go
            // into the request.
            uploadRecordingRequest.yourName = MainActivity.currentUser.name;
            uploadRecordingRequest.message = recording.message;
            uploadRecordingRequest.facebookId = MainActivity.currentUser.facebookId;
            // measureLatency is set only when the recording's delay equals
            // MainActivity.defaultDelay; for any other delay the field keeps its default.
            if (MainActivity.defaultDelay == recording.delay) {
                uploadRecordingRequest.measureLatency = true;
            }
            // Same songId-for-song substitution and selectedLyric default as in the update path.
            Recording r = (Recording) recording.clone();
            r.songId = recording.song._id;
            r.song = null;
            uploadRecordingRequest.recording = r;
            if (uploadRecordingRequest.recording.selectedLyric == null) {
                uploadRecordingRequest.recording.selectedLyric = UUID.randomUUID().toString();
            }
            String request = Utils.toJson(uploadRecordingRequest);
            Call<UploadRecordingResponse> call = Server.apiService.uploadRecording(DigitalSignature2.sign(request));
            call.enqueue(new Callback<UploadRecordingResponse>() {
                @Override
                public void onResponse(Response<UploadRecordingResponse> response) {
                    // Any non-null body counts as success; unlike the update path, no status field
                    // is checked.
                    if (response.body() != null) {
                        recording.recordingId = response.body().recording.recordingId;
                        recording.onlineRecordingUrl = response.body().recording.onlineRecordingUrl;
                        // Status 4 keeps the recording off the file-upload path on later runs,
                        // since onHandleIntent only uploads statuses 1 and 2.
                        recording.status = 4;
                        recording.owner.name = MainActivity.currentUser.name;
                        recording.song.singerName = MainActivity.currentUser.name;
                        recording.owner.profileImageLink = MainActivity.currentUser.profileImageLink;
                        MainActivity.uploadStatusText = getString(R.string.processing_recording);
                        // The UI gets the server's recording object here, while the saved local
                        // recording keeps the fields set above; the Firebase listener later puts
                        // the local one back.
                        MainActivity.uploadingRecording = response.body().recording;
                        Server.setServer(Server.mainServer);
                        Utils.saveRecording(getApplicationContext(), recording);

                        // Follow the server-side processing of the uploaded recording
                        processReference = FirebaseDatabase.getInstance().getReference("ikara/recordings").child(String.valueOf(response.body().recording._id)).child("process");
                        // The node is keyed on the response's _id, not recordingId; Firebase
                        // delivers the node's current value right away and then each later change.
                        processReference.addValueEventListener(statusListener);
                        // ownerUserId under the same recording node receives the user's
                        // facebookId, the same id sent in the request.
                        FirebaseDatabase.getInstance().getReference("ikara/recordings").child(String.valueOf(response.body().recording._id)).child("ownerUserId").setValue(MainActivity.currentUser.facebookId);
                    } else {
                        // With no body there is nothing to follow, so the run is marked failed,
                        // saved with status 2 and the service stops.
                        MainActivity.isUploading = false;
                        MainActivity.uploadFailed = true;
                        MainActivity.uploadStatusText = getString(R.string.error_uploading_recording);
                        recording.status = 2;
                        Utils.saveRecording(getApplicationContext(), recording);
                        stopSelf();
                    }
                }


                @Override
                public void onFailure(Throwable t) {
                    MainActivity.isUploading = false;
                    MainActivity.uploadFailed = true;
                    MainActivity.uploadStatusText = getString(R.string.error_uploading_recording);
                    recording.status = 2;
                    Utils.saveRecording(getApplicationContext(), recording);
                    stopSelf();
                }
            });
        } catch (CloneNotSupportedException e) {
            // If cloning fails, no request is sent and the status fields keep the values set
            // above.
            e.printStackTrace();
        }
    }

    /**
     * Both the video and the vocal uploads feed this same text; for a percentage of 42 the text
     * ends in "42%".
     */
    @Override
    public void updateProgress(int percentage) {
        MainActivity.uploadStatusText = getString(R.string.text_uploading_recording) + String.valueOf(percentage) + "%";
    }

    /**
     * Each change copies the node's message into the status text. Only ERROR and MIXED end the
     * run, by detaching the listener and stopping the service; any other status leaves the
     * listener waiting.
     */
    private class GetStatusUploadRecordingListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot arg) {
            // A missing node yields null and is ignored until data arrives.
            StatusUploadRecording r = arg.getValue(StatusUploadRecording.class);
            if (r != null) {
                MainActivity.uploadStatusText = r.message;
                // compareTo returns 0 only for the identical string, so the match is exact and
                // case-sensitive.
                if (r.status.compareTo("ERROR") == 0) {
                    MainActivity.uploadStatus = "ERROR";
                    MainActivity.isUploading = false;
                    MainActivity.uploadFinished = true;
                    MainActivity.uploadingRecording = recording;
                    // Detaching before stopSelf keeps later changes to the node from overwriting
                    // the final shared state.
                    processReference.removeEventListener(this);
                    stopSelf();
                }
                if (r.status.compareTo("MIXED") == 0) {
                    MainActivity.uploadStatus = "MIXED";
                    MainActivity.isUploading = false;
                    MainActivity.uploadFinished = true;
                    MainActivity.uploadingRecording = recording;
                    processReference.removeEventListener(this);
                    stopSelf();
                }
            }
        }

        /**
         * Firebase cancels the listener when the node cannot be read; this is handled as an upload
         * failure and the recording is saved with status 2.
         */
        @Override
        public void onCancelled(DatabaseError databaseError) {
            MainActivity.isUploading = false;
            MainActivity.uploadFailed = true;
            MainActivity.uploadStatusText = getString(R.string.error_uploading_recording);
            recording.status = 2;
            Utils.saveRecording(getApplicationContext(), recording);
            stopSelf();
        }
    }
}
