package zalroria.ikara.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import zalroria.ikara.ui.MainActivity;

public class VideoRecorder implements
		SurfaceHolder.Callback {
	private static final String TAG = VideoRecorder.class.getSimpleName();
	private MediaRecorder recorder;
	private boolean recording = false;
	public String outputPath = null;
	Context context = MainActivity.instance;	
	List<Camera.Size> previewSizes;
	private Camera camera;
	public SurfaceView surfaceView;
	Camera.Parameters parameters;
	private int cameraId;

	public VideoRecorder(){
		boolean isCamera = context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
		if (isCamera) {
			this.camera = openCamera();
			if (this.camera == null) {
			} else {
				parameters = this.camera.getParameters();
				surfaceView = new SurfaceView(MainActivity.instance);
				previewSizes = parameters.getSupportedPreviewSizes();
				Collections.sort(previewSizes, new Comparator() {
					@Override
					public int compare(Object o1, Object o2) {
						Camera.Size s1 = (Camera.Size) o1;
						Camera.Size s2 = (Camera.Size) o2;
						return new Integer(s1.width)
								.compareTo(new Integer(s2.width));
					}
				});
				Camera.Size size = previewSizes.get(0);
				if (previewSizes.size() > 2) {
					size = previewSizes.get(1);
				}
				RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
						size.width, size.height);
				imageLayoutParams
						.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				surfaceView.setLayoutParams(imageLayoutParams);
				SurfaceHolder intance = surfaceView.getHolder();

				// here setting the surface transparent
				intance.setFormat(PixelFormat.TRANSPARENT);
				intance.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				intance.addCallback(this);
			}
		}
	}

	public final void startRecording() {

		recorder = new MediaRecorder();
		previewSizes = parameters.getSupportedPreviewSizes();
		Collections.sort(previewSizes, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				Camera.Size s1 = (Camera.Size) o1;
				Camera.Size s2 = (Camera.Size) o2;
				return new Integer(s1.width).compareTo(new Integer(s2.width));
			}
		});
		Camera.Size size = previewSizes.get(0);

		Log.v("TAG", "preview width = " + size.width + " preview height = "
				+ size.height);
		parameters.setPreviewSize(size.width, size.height);

		previewSizes = parameters.getSupportedPictureSizes();
		Collections.sort(previewSizes, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				Camera.Size s1 = (Camera.Size) o1;
				Camera.Size s2 = (Camera.Size) o2;
				return new Integer(s1.width).compareTo(new Integer(s2.width));
			}
		});
		Camera.Size size2 = previewSizes.get(0);
		CharSequence capture_width = "" + size2.width;
		CharSequence capture_height = "" + size2.height;
		Log.v("TAG", "capture width = " + capture_width + " capture height = "
				+ capture_height);
		parameters.setPictureSize(size2.width, size2.height);

		camera.setParameters(parameters);

		camera.unlock();
		recorder.setCamera(camera);

		recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);

		int recordingQuality = Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(MainActivity.instance).getString(
						"recording_quality_camera", "1"));
		CamcorderProfile cProfile;
		if (recordingQuality == 0) {
			cProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
			// Set 44.1kHz sampling rate (recommended for compatibility)
			cProfile.audioSampleRate = 44100;
			// 2 channels (stereo) probably unnecessary
			cProfile.audioChannels = 1;
			// Calculate bit rate based on frame dimensions
			cProfile.videoBitRate = cProfile.videoFrameWidth
					* cProfile.videoFrameHeight * 4;
		} else {
			cProfile = null;
		}

		if (recordingQuality == 1) {
			cProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
			// Set 44.1kHz sampling rate (recommended for compatibility)
			cProfile.audioSampleRate = 44100;
			// 2 channels (stereo) probably unnecessary
			cProfile.audioChannels = 1;
			List<Camera.Size> listSizes = null;
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				listSizes = parameters.getSupportedVideoSizes();
			}
			if (listSizes == null) {
				// Video sizes may be null, which indicates that all the
				// supported
				// preview sizes are supported for video recording.
				listSizes = parameters.getSupportedPreviewSizes();
			}
			if (listSizes.size() >= 2) {
				Collections.sort(listSizes, new Comparator() {
					@Override
					public int compare(Object o1, Object o2) {
						Camera.Size s1 = (Camera.Size) o1;
						Camera.Size s2 = (Camera.Size) o2;
						return new Integer(s1.width).compareTo(new Integer(
								s2.width));
					}
				});
				int Max_Width = 480;
				for (int i = listSizes.size() - 1; i >= 0; i--) {
					if (listSizes.get(i).width <= Max_Width) {
						cProfile.videoFrameWidth = listSizes.get(i).width;
						cProfile.videoFrameHeight = listSizes.get(i).height;
						break;
					}
				}
			} else if (listSizes.size() < 2 && listSizes.size() > 0) {
				cProfile.videoFrameWidth = listSizes.get(0).width;
				cProfile.videoFrameHeight = listSizes.get(0).height;
			}
			// Calculate bit rate based on frame dimensions
			cProfile.videoBitRate = cProfile.videoFrameWidth
					* cProfile.videoFrameHeight * 4;
		}

		if (recordingQuality == 2) {
			cProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
			// Set 44.1kHz sampling rate (recommended for compatibility)
			cProfile.audioSampleRate = 44100;
			// 2 channels (stereo) probably unnecessary
			cProfile.audioChannels = 1;
		}
		recorder.setProfile(cProfile);
		File cameraRecodingFile = createOutputFile();
		outputPath = cameraRecodingFile.getPath();
		recorder.setOutputFile(outputPath);
		recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());

		try {
			recorder.prepare();
		} catch (IllegalStateException e) {
			Log.d(TAG,
					"IllegalStateException when preparing MediaRecorder: "
							+ e.getMessage());
		} catch (IOException e) {
			Log.d(TAG, "IOException when preparing MediaRecorder: "
					+ e.getMessage());
		}
		recorder.start();
		Log.d(TAG, "Recording is started");
	}

	public final void stopRecording() {
		try {
			recorder.stop();
			recorder.release();
		} catch (RuntimeException r) {
		}
		camera.stopPreview();
		outputPath = null;
		recording = false;
		Log.d(TAG, "recording is finished.");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	private Camera openCamera() {
		Camera camera = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				cameraId = Integer.parseInt(PreferenceManager
						.getDefaultSharedPreferences(MainActivity.instance).getString(
								"type_camera", "1"));
			} else {
				cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				camera = Camera.open(cameraId);
			} else {
				camera = Camera.open();
			}
		} catch (Exception e) {
			Log.d("TAG", "Open camera failed: " + e);
		}
		return camera;
	}

	private static File createOutputFile() {

		File fileDirectory = new File(MainActivity.appDataPath,
				"CameraRecording");

		if (!fileDirectory.exists()) {

			if (!fileDirectory.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");

				return null;
			}
		}
		String ts;
		File output = null;
		SimpleDateFormat timeStampFormat;
		Date now;
		timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		now = new Date();
		ts = timeStampFormat.format(now);
		output = new File(fileDirectory.getPath() + File.separator + "VID_" + ts + ".mp4");
		try {
			output.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return output;
	}
}
