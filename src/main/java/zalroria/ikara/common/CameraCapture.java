package zalroria.ikara.common;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The camera of a camera take: its preview on a GLSurfaceView, and the video (no sound; the voice
 * is recorded apart) written to the path given to startPreview. Front camera first when there is
 * one; toggleCamera switches. When stopRecording has closed the file, the listener's onFinished is
 * called.
 */
public class CameraCapture {
    public int previewWidth = 640;
    public int previewHeight = 480;

    private Context context;
    private Camera camera;
    private int cameraId = -1;
    private MediaRecorder recorder;
    private String outputPath;
    private GLSurfaceView view;
    private SurfaceTexture surfaceTexture;
    private OnlineListener listener;

    public interface OnlineListener {
        void onFinished();
    }

    public CameraCapture(Context context) {
        this.context = context;
    }

    public final void setOnlineListener(OnlineListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the camera and shows it on view; a later startRecording writes the video to
     * outputPath.
     */
    public final void startPreview(String outputPath, GLSurfaceView view) {
        this.outputPath = outputPath;
        if (this.view != view) {
            this.view = view;
            surfaceTexture = null;
            view.setEGLContextClientVersion(2);
            view.setRenderer(new PreviewRenderer());
            view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
        openCamera();
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        if (cameraId < 0) {
            cameraId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                }
            }
        }
        camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        if (size != null) {
            previewWidth = size.width;
            previewHeight = size.height;
        }
        if (surfaceTexture != null) {
            startCameraPreview();
        }
    }

    private void startCameraPreview() {
        try {
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
        } catch (IOException e) {
            Utils.logException(e);
        }
    }

    public final void toggleCamera() {
        if (Camera.getNumberOfCameras() < 2) {
            return;
        }
        releaseCamera();
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        openCamera();
    }

    /** Stops the preview and keeps the camera. */
    public final void pauseCamera() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    public final void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public final void startRecording() {
        try {
            openCamera();
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
                CamcorderProfile profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);
                recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
                recorder.setVideoEncodingBitRate(profile.videoBitRate);
            } else {
                recorder.setVideoSize(previewWidth, previewHeight);
            }
            recorder.setOutputFile(outputPath);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    /**
     * Closes the video file, then tells the listener set by then (the listener may be set right
     * after this call).
     */
    public final void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Utils.logException(e);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFinished();
                }
            }
        });
    }

    /** Lets the recorder and the camera go once the take is over. */
    public final void finishRecording() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            try {
                camera.reconnect();
            } catch (IOException e) {
                Utils.logException(e);
            }
        }
        releaseCamera();
    }

    /**
     * Draws the camera's frames, which arrive as an external texture, over the whole view.
     */
    private class PreviewRenderer implements GLSurfaceView.Renderer {
        private final float[] transform = new float[16];
        private int program;
        private int texture;
        private FloatBuffer vertices;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            texture = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER,
                    "attribute vec4 p; attribute vec4 t; uniform mat4 m; varying vec2 c;"
                            + "void main() { gl_Position = p; c = (m * t).xy; }"));
            GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER,
                    "#extension GL_OES_EGL_image_external : require\n"
                            + "precision mediump float; varying vec2 c; uniform samplerExternalOES s;"
                            + "void main() { gl_FragColor = texture2D(s, c); }"));
            GLES20.glLinkProgram(program);
            float[] quad = { -1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1 };
            vertices = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertices.put(quad).position(0);
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
            surfaceTexture = new SurfaceTexture(texture);
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture st) {
                    if (view != null) {
                        view.requestRender();
                    }
                }
            });
            if (camera != null) {
                startCameraPreview();
            }
        }

        private int shader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transform);
            GLES20.glUseProgram(program);
            int position = GLES20.glGetAttribLocation(program, "p");
            int coordinate = GLES20.glGetAttribLocation(program, "t");
            vertices.position(0);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices);
            GLES20.glEnableVertexAttribArray(position);
            vertices.position(2);
            GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 16, vertices);
            GLES20.glEnableVertexAttribArray(coordinate);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "m"), 1, false, transform, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
    }
}
