/*
 * Records an MP4 with the camera that Camera.open() gives and the microphone, then starts
 * FFmpegPreviewActivity with the file path and any "id" this screen received. The camera opens in
 * onResume or after permission is granted. The preview starts only once both the camera and the
 * surface exist, whichever comes last. The record button starts a recording when no recorder
 * exists and stops it otherwise. onPause releases the recorder first and then the camera, so
 * leaving in the middle of a take discards it. Setup failures show a toast and close the screen.
 */
package com.bellafen.app.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v7.a.d_2;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.bellafen.app.R;

import java.io.File;

/**
 * Records a video with the back camera and the microphone (framework Camera + MediaRecorder),
 * then hands the file to FFmpegPreviewActivity with "path" and the optional activity "id".
 */
public class FFmpegRecorderActivity extends d_2 implements SurfaceHolder.Callback {
    private static final int PERMISSION_REQUEST = 1;

    private SurfaceView surfaceView;
    private Button recordButton;
    private Camera camera;
    private MediaRecorder recorder;
    private File videoFile;
    private String activityId;
    /**
     * Set and cleared by the surface callbacks; startPreview needs both this flag and an open
     * camera.
     */
    private boolean surfaceReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ffmpeg_recorder);
        // Null when the caller sent no id; in that case stopRecording forwards none.
        activityId = getIntent().getStringExtra("id");
        surfaceView = (SurfaceView) findViewById(R.id.surface_camera);
        // Square preview as wide as the screen.
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        params.height = getResources().getDisplayMetrics().widthPixels;
        surfaceView.setLayoutParams(params);
        surfaceView.getHolder().addCallback(this);
        recordButton = (Button) findViewById(R.id.btn_record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recorder exists from startRecording until releaseRecorder, so its presence
                // tells whether a take is running.
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });
        // Without the permissions, onResume opens nothing, so the camera opens from
        // onRequestPermissionsResult instead.
        if (!hasPermissions()) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    PERMISSION_REQUEST);
        }
    }

    private boolean hasPermissions() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are left to the superclass.
        if (requestCode != PERMISSION_REQUEST) {
            return;
        }
        if (hasPermissions()) {
            openCamera();
        } else {
            fail("需要相机和录音权限");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the camera that onPause released; openCamera returns early when one is already
        // open, so this and the permission callback never open it twice.
        if (hasPermissions()) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An unfinished recording is dropped when the screen goes away.
        releaseRecorder();
        releaseCamera();
        // Resets the label because the recorder has been dropped.
        recordButton.setText("录制");
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            // Turns the preview a quarter turn for portrait display, matching the 90-degree hint
            // written into the recording.
            camera.setDisplayOrientation(90);
            startPreview();
        } catch (RuntimeException e) {
            // Also a NullPointerException when the device has no back camera.
            e.printStackTrace();
            fail("无法打开相机");
        }
    }

    private void startPreview() {
        // Whichever of the camera and the surface arrives second calls this again: openCamera or
        // surfaceCreated.
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startRecording() {
        if (camera == null) {
            return;
        }
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // cache directory is used instead.
        File dir = getExternalFilesDir(null);
        if (dir == null) {
            dir = getCacheDir();
        }
        // The timestamp gives each take its own file name.
        videoFile = new File(dir, "video_" + System.currentTimeMillis() + ".mp4");
        recorder = new MediaRecorder();
        try {
            // The camera must be unlocked before MediaRecorder can take it; releaseRecorder locks
            // it again.
            camera.unlock();
            recorder.setCamera(camera);
            // MediaRecorder requires this order: sources, then output format, then encoders and
            // size, then output file, then prepare and start. A different order throws
            // IllegalStateException, which the catch turns into a failure.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // If the camera does not support 640x480, prepare or start throws and the screen
            // closes through fail.
            recorder.setVideoSize(640, 480);
            recorder.setOrientationHint(90);
            recorder.setOutputFile(videoFile.getAbsolutePath());
            recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            recorder.prepare();
            recorder.start();
            recordButton.setText("停止");
        } catch (Exception e) {
            e.printStackTrace();
            fail("无法录制视频");
        }
    }

    private void stopRecording() {
        try {
            // stop throws a RuntimeException when no valid data was recorded.
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopping right after start leaves no valid file; the user may record again.
            e.printStackTrace();
            releaseRecorder();
            // releaseRecorder has relocked the camera, so the preview can restart on the same
            // camera.
            startPreview();
            videoFile.delete();
            recordButton.setText("录制");
            Toast.makeText(this, "录制时间太短", Toast.LENGTH_SHORT).show();
            return;
        }
        releaseRecorder();
        // The camera is freed before the next screen starts.
        releaseCamera();
        Intent intent = new Intent(this, FFmpegPreviewActivity.class);
        intent.putExtra("path", videoFile.getAbsolutePath());
        if (activityId != null) {
            intent.putExtra("id", activityId);
        }
        startActivity(intent);
        // Finishing keeps Back from returning to this recorder.
        finish();
    }

    private void fail(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
            // Returns the camera to this process; onPause calls this before releaseCamera, so the
            // camera is still open here.
            if (camera != null) {
                camera.lock();
            }
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Until the surface is created again, startPreview leaves the holder alone.
        surfaceReady = false;
    }
}
