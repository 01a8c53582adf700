/*
 * Plays the video whose URL comes in the "videoUrl" intent extra, in a title-less window that
 * keeps the screen on, with a media controller overlay. Playback starts in onStart, and onPause
 * saves the position and stops. onResume reopens the video and seeks back using
 * positionWhenPaused, where -1 means there is nothing to restore. When the video is prepared the
 * waiting text is hidden. On completion the video is rewound and swapped for a play button. Errors
 * go through the handler to an alert and then leave the screen.
 */
package wwk.read.it.video;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import wwk.common.widget.CustomDialog;
import wwk.read.it.R;

public class VideoViewActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,MediaPlayer.OnPreparedListener{
	
	public static final String TAG = "VideoViewActivity";

	private String videoUrl;
	private VideoView videoView;
	private MediaController mediaController;
	/**
	 * -1 marks that no position is saved; onResume restores only when this holds 0 or more, and
	 * sets it back to -1 afterwards.
	 */
	private int positionWhenPaused = -1;
	
	// Reports a playback error to the user and leaves the screen
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CustomDialog.showAlertDialogWithBlock(VideoViewActivity.this, "无法播放此视频");
			onBackPressed();
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        videoUrl = getIntent().getStringExtra("videoUrl");
        setContentView(R.layout.video_view_activity);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5F, 0.5F);
        alphaAnimation.setDuration(0);
        alphaAnimation.setFillAfter(true);
        videoView = (VideoView) findViewById(R.id.videoView);
        mediaController = new MediaController(this,true);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	videoView.setVideoURI(Uri.parse(videoUrl));
    	videoView.setVideoPath(videoUrl);
    	videoView.start();
    	videoView.requestFocus();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// The position in milliseconds is read before stopPlayback releases the player.
    	positionWhenPaused = videoView.getCurrentPosition();
    	videoView.stopPlayback();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	if (positionWhenPaused >= 0){
    		// onPause stopped playback: open the video again, seek back and play on.
    		videoView.resume();
    		videoView.seekTo(positionWhenPaused);
    		videoView.start();
    		positionWhenPaused = -1;
    	}
    }

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.w(TAG, "onPrepared");
		findViewById(R.id.waitingTextView).setVisibility(View.GONE);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.w(TAG, "onCompletion");
		ImageButton playBtn = (ImageButton) findViewById(R.id.playButton);
		playBtn.setVisibility(View.VISIBLE);
		// The field holds 0 only for this seek and returns to -1 at once, so a later onResume will
		// not seek again.
		positionWhenPaused = 0;
		videoView.seekTo(positionWhenPaused);
		positionWhenPaused = -1;
		videoView.setVisibility(View.GONE);
		// Each completion installs a fresh listener; a tap shows the rewound video, plays it from
		// the start and hides the button.
		playBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				videoView.setVisibility(View.VISIBLE);
				videoView.start();
				v.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w(TAG, String.format("onError %d %d",what,extra));
		// Returning true marks the error as handled, so the video view shows no error dialog of
		// its own and onCompletion is not called; the alert and exit run later, from the handler's
		// message.
		handler.sendEmptyMessage(0);
		return true;
	}
}
