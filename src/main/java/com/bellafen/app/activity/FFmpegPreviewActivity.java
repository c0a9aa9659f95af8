/*
 * Plays a recorded video file on a loop in a square TextureView and, on send, uploads the file
 * with the Qiniu UploadManager, then posts a record describing it to the server. onCreate wires
 * the views, reads the "path" and optional "id" extras and asks for an upload token. The
 * TextureView callback prepares the player once a surface exists, and the play icon starts it.
 * uploadVideo needs a non-empty title and a category picked through goToCatVideoCatSelect and
 * onActivityResult. The uploading flag it sets decides whether exitPreview reopens
 * FFmpegRecorderActivity.
 */
package com.bellafen.app.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.a.d_2;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.NetworkUtil;
import com.bellafen.app.util.Toaster;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预览
 */
public class FFmpegPreviewActivity extends d_2 implements MediaPlayer.OnCompletionListener, TextureView.SurfaceTextureListener, View.OnClickListener {
    private TextureView previewView;
    /**
     * Created once in onCreate, reset and re-prepared in startPreview for each new surface, and
     * released in onDestroy; it must not be touched after release.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Comes from the "path" extra and serves both as the player's data source and as the local
     * file handed to the upload.
     */
    private String videoPath;
    private ImageView playButton;
    private ProgressDialog progressDialog;
    /**
     * Written from the network callback thread, so it stays null until the token response has been
     * parsed.
     */
    private  String uploadToken;
    private EditText titleInput;
    private  String categoryId;
    /**
     * Set only in onActivityResult; while it is null, uploadVideo refuses to start.
     */
    private  String categoryName=null;
    private  TextView categoryText;
    private ImageButton backButton;
    private ImageButton sendButton;
    /**
     * Once true, exitPreview no longer opens the recorder screen, including when the progress
     * dialog is cancelled mid-upload.
     */
    private boolean uploading=false;
    /**
     * Kept as an empty string rather than null, so the length check in the upload callback can run
     * without a null test.
     */
    private String activityId="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Matches the fade that finish applies, so entering and leaving the screen look the same.
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
        setContentView(R.layout.activity_ffmpeg_preview);
        backButton=(ImageButton)findViewById(R.id.btn_back);
        sendButton=(ImageButton)findViewById(R.id.btn_sent);
        titleInput=(EditText)findViewById(R.id.etv_message);
        categoryText=(TextView)findViewById(R.id.textView);
        backButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        // The extra only replaces the empty default when present, so activityId is never null.
        if (getIntent().getStringExtra("id") != null) {
            activityId = getIntent().getStringExtra("id");
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        previewView = (TextureView) findViewById(R.id.preview_video);
        RelativeLayout preview_video_parent = (RelativeLayout) findViewById(R.id.preview_video_parent);
        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) preview_video_parent.getLayoutParams();
        // The parent becomes a square whose side is 30% of the display width; on a 1080-pixel-wide
        // screen that is (int) 324.0 = 324 by 324.
        linearParams.width = (int) (dm.widthPixels*0.3);
        linearParams.height=(int) (dm.widthPixels*0.3);
        preview_video_parent.setLayoutParams(linearParams);
        // Playback can only be prepared from this listener, because the player needs a Surface,
        // which exists only once the texture is available.
        previewView.setSurfaceTextureListener(this);
        previewView.setOnClickListener(this);
        videoPath = getIntent().getStringExtra("path");
        playButton = (ImageView) findViewById(R.id.previre_play);
        playButton.setOnClickListener(this);
        mediaPlayer = new MediaPlayer();
        // Shows the play icon again when playback ends, so the user can restart it.
        mediaPlayer.setOnCompletionListener(this);
        // The upload token is requested once, only when a network is reported. With no network, a
        // failed call or state false, uploadToken stays null; a failed call, state false or a bad answer is shown.
        if(NetworkUtil.isNetworkAvailable()){
            String url = ApiUrls.qiniuTokenUrl();
            Call call = BoApplication.newGetCall(url);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e)  {
                    Toaster.showMessage(getString(R.string.msg_network_unreachable));
                }

                @Override
                public void onResponse(Call call, Response resp) throws IOException {
                    try {
                        JSONObject obj=new JSONObject(resp.body().string());
                        boolean state= obj.getBoolean("state");
                        if (state){
                            // The token is read from content.token; any missing key throws
                            // JSONException and falls into the catch below.
                            uploadToken=obj.getJSONObject("content").getString("token");
                        } else {
                            Toaster.showMessage(obj.getString("desc"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toaster.showMessage(getString(R.string.msg_network_unreachable));
                    }
                }
            });
        }
   }

    @Override
    protected void onStop() {
        // Pausing rather than stopping keeps the player prepared, so the play icon can resume it
        // with start() when the user comes back.
        if(mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            playButton.setVisibility(View.VISIBLE);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mediaPlayer.release();
        super.onDestroy();
    }


    @Override
    public void finish() {
        // The transition is overridden after super.finish so that the fade applies to leaving this
        // screen.
        super.finish();
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }
    //开始播放
    private void startPreview(Surface surface) {
        try {
            // reset returns the player to its idle state, which setDataSource requires, so this
            // also works when the surface is recreated. prepare runs synchronously, and seekTo(0)
            // positions the first frame without starting playback. Any exception, such as a
            // missing file, is caught and ignored, and the player is left without a prepared
            // source.
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.seekTo(0);
        } catch (Exception e) {}
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A new Surface wraps the texture each time one becomes available.
        startPreview(new Surface(surface));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells the TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.preview_video:
                // Tapping the video only pauses it; resuming goes through the play icon.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playButton.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.previre_play:
                if(!mediaPlayer.isPlaying()){
                    mediaPlayer.start();
                }

                // The icon is hidden even if the player was already playing.
                playButton.setVisibility(View.GONE);
                break;
            case R.id.btn_sent:
                //上传到七牛
                Log.i("path",videoPath);
                uploadVideo();
                break;
            case R.id.btn_back:

                exitPreview();
                break;

        }
    }
    /**
     * The player is stopped before finishing. The recorder screen is reopened only when no upload
     * has been started, so leaving after a send does not send the user back to record.
     */
    private void exitPreview(){
        mediaPlayer.stop();
        finish();
        if (!uploading) {
            Intent i = new Intent(FFmpegPreviewActivity.this, FFmpegRecorderActivity.class);
        startActivity(i);
        }
    }
    private void uploadVideo(){
        // Both conditions must hold: at least one character of title and a category returned by
        // the picker. Otherwise only a toast is shown.
        if(titleInput.getText().length()>0&&categoryName!=null){
            uploading=true;
            // The dialog runs from 0 to 100, matching the scaling in the progress handler below.
            progressDialog = new ProgressDialog(FFmpegPreviewActivity.this);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("视频上传中...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // Touches outside the dialog are disabled, so this runs on back-key cancel. The upload
            // keeps going, and exitPreview skips the recorder because uploading is already true.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    exitPreview();
                    Toaster.showMessage("视频将在后台上传");
                }
            });
            UploadManager uploadManager = new UploadManager();

            // The key argument is null, and the stored key is then read back from the response
            // JSON as "key".
            uploadManager.put(videoPath, null, uploadToken,
                    new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            progressDialog.dismiss();
                            System.out.println("" + info.toString());
                            // A null response is treated as a failed upload, and no record is
                            // posted.
                            if (response == null) {
                                Toaster.showMessage(getString(R.string.msg_network_unreachable));
                                return;
                            }
                            System.out.println("" + response.toString());
                            String url = ApiUrls.recordsUrl();
                            Log.i("url", url);
                            JSONObject request = new JSONObject();
                            try {
                                request.put("category", categoryId);
                                request.put("video_slug", response.getString("key"));
                                request.put("title",""+titleInput.getText());
                                // preview_slug is the same stored key with a fixed query suffix
                                // appended.
                                request.put("preview_slug",response.getString("key")+"?vframe/jpg/offset/0");
                                //如果从活动页过来
                                if(activityId.length()>0){
                                    request.put("activity_id",activityId);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Call call = BoApplication.newPostCall(url, request.toString());
                            call.enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e)  {
                                    Toaster.showMessage(getString(R.string.msg_network_unreachable));
                                }

                                @Override
                                public void onResponse(Call call, Response resp) throws IOException {
                                    try {
                                        JSONObject obj=new JSONObject(resp.body().string());
                                        Log.i("code111",""+obj);
                                        boolean state= obj.getBoolean("state");
                                        // On success the screen closes through finish directly,
                                        // bypassing exitPreview, so the recorder is not reopened.
                                        if (state){
                                           Toaster.showMessage("视频发布成功！");
                                            finish();
                                        } else {
                                            Toaster.showMessage(obj.getString("desc"));
                                        }


                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toaster.showMessage(getString(R.string.msg_network_unreachable));
                                    }
                                }
                            });

                        }

                    },new UploadOptions(null, null, false,
                    new UpProgressHandler() {
                @Override
                public void progress(String key, double percent) {
                    Log.i("qiniu", key + ": " + percent);
                    // The percent value is a fraction and is truncated after scaling; for example,
                    // 0.375 becomes (int) 37.5 = 37.
                    progressDialog.setProgress((int)(percent*100));
                }
            }, null));
      }else{
            Toaster.showMessage("请完善视频信息");
        }
    }
    public void goToCatVideoCatSelect(View v){
        Intent intent = new Intent(this, VideoCatSelectActivity.class);
        // Request code 608 is not checked by onActivityResult.
        startActivityForResult(intent, 608);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result carrying data, whatever its request or result code, overwrites the category.
        // A null intent, such as backing out of the picker, keeps the previous choice.
        if (data != null) {

            Log.i(requestCode + "requestCode", resultCode + "resultCode");
            Log.i("date", data.getStringExtra("id") + data.getStringExtra("cat_name"));
            categoryId = data.getStringExtra("id");
            categoryName = data.getStringExtra("cat_name");
        categoryText.setText(categoryName);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The system back key takes the same path as the on-screen back button.
        exitPreview();
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {
        playButton.setVisibility(View.VISIBLE);

    }


}
