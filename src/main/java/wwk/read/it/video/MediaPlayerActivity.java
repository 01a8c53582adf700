/*
 * Full-screen screen that plays the video named by the videoUrl and title intent extras through a
 * VideoPlayer. onCreate wires the views, creates the player with this activity as its
 * VideoPlayerInterface, and calls play(). The player then reports readiness, position, buffering,
 * completion and errors back through the interface methods, which update the seek bar, time text
 * and play button. Touching the surface toggles the top and bottom control layers, and a hide
 * timer posts message 0 to handler to hide them again. onPause pauses the player and onDestroy
 * releases it.
 */
package wwk.read.it.video;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import wwk.common.util.DateTimeUtil;
import wwk.common.widget.CustomDialog;
import wwk.read.it.R;

public class MediaPlayerActivity extends Activity implements VideoPlayerInterface {

	private SeekBar seekBar;
	private TextView titleTextView;
	private TextView timeTextView;
	private ImageButton playButton;
	private ImageButton playButtonLarge;
	/**
	 * A fraction from 0 to 1 set while dragging; it reaches the player only when the drag ends.
	 */
	private float seekToPercent;
	private SurfaceView surfaceView;
	private View topLayer;
	private View bottomLayer;
	private View middleLayer;

	private String videoUrl;
	private VideoPlayer videoPlayer;
	private Timer mTimer;
	private TimerTask mTimerTask;

	/**
	 * Built with the activity, so it runs message 0 from the timer thread on the main thread where
	 * views can be touched; that message hides both layers and stops the hide timer.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				topLayer.setVisibility(View.INVISIBLE);
				bottomLayer.setVisibility(View.INVISIBLE);
				cancelTimer();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.media_player_activity);

		topLayer = findViewById(R.id.topLayer);
		bottomLayer = findViewById(R.id.controlLayer);
		middleLayer = findViewById(R.id.middleLayer);
		topLayer.setClickable(true);
		bottomLayer.setClickable(true);

		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch drops a pending auto-hide before toggling the layers.
				cancelTimer();

				boolean visibility = topLayer.getVisibility() == View.VISIBLE;
				if (visibility) {
					topLayer.setVisibility(View.INVISIBLE);
					bottomLayer.setVisibility(View.INVISIBLE);
				} else {
					topLayer.setVisibility(View.VISIBLE);
					bottomLayer.setVisibility(View.VISIBLE);
				}
				// Returning false leaves the touch event unconsumed.
				return false;
			};
		});

		titleTextView = (TextView) findViewById(R.id.titleTextView);

		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Example: progress 30000 on a max of 120000 gives 0.25.
				// onVideoPlayerPositionChanged sets the max to the duration, so progress is in
				// player position units.
				seekToPercent = progress * 1.0f / seekBar.getMax();
				updateTimeTextView(progress, seekBar.getMax());
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				// Stops the player's position updates so they don't move the thumb during the
				// drag.
				videoPlayer.cancelTimer();
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d("onStopTrackingTouch", "seekToPercent: " + seekToPercent);
				// Seeks once, on release, then restarts the position updates.
				videoPlayer.seekToPercent(seekToPercent);
				videoPlayer.startTimer();
			}
		});

		timeTextView = (TextView) findViewById(R.id.timeTextView);

		playButton = (ImageButton) findViewById(R.id.playButton);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onPlayButtonClick();
			}
		});

		playButtonLarge = (ImageButton) findViewById(R.id.playButtonLarge);
		// Drawable alpha runs from 0 to 255, so 200 leaves the large button partly see-through.
		playButtonLarge.getDrawable().setAlpha(200);
		playButtonLarge.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onPlayButtonClick();
			}
		});

		videoUrl = getIntent().getStringExtra("videoUrl");
		String title = getIntent().getStringExtra("title");
		titleTextView.setText(title);

		videoPlayer = new VideoPlayer(surfaceView, this);
		videoPlayer.setVideoUrl(videoUrl);
		// On a fresh player this only attaches the surface and returns false; playback begins once
		// the surface exists and the media is prepared.
		videoPlayer.play();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The button shows the not-playing state even if pause returned false.
		videoPlayer.pause();
		setPlayButtonPlayingState(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the media player and stops its position timer.
		videoPlayer.stop();
	}

	private void onPlayButtonClick() {
		// The button flips only when pause or play reports success. A false play() means the media
		// is still being set up, so the waiting text shows until onVideoPlayerPrepared or
		// onVideoPlayerError hides it.
		boolean isPlaying = videoPlayer.isPlaying();
		boolean succeed = false;
		if (isPlaying) {
			succeed = videoPlayer.pause();
		} else {
			succeed = videoPlayer.play();
			if (!succeed) {
				findViewById(R.id.waitingTextView).setVisibility(View.VISIBLE);
			}
		}

		if (succeed) {
			setPlayButtonPlayingState(!isPlaying);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			;
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			;
		}

		// Resizes the surface for the new screen shape; the orientation branches above do nothing.
		videoPlayer.updatePlayeViewSize();
	}

	private void setPlayButtonPlayingState(boolean playing) {
		playButton.setSelected(playing);
	}

	private void updateTimeTextView(int position, int duration) {
		String sPosition = DateTimeUtil.getTimeString(position);
		String sDuration = DateTimeUtil.getTimeString(duration);
		timeTextView.setText(sPosition + " / " + sDuration);
	}

	public void onVideoPlayerPositionChanged(int position, int duration) {
		// Non-positive durations are ignored. Keeping the max equal to the duration lets progress
		// be the position itself.
		if (duration > 0) {
			if (seekBar.getMax() != duration)
				seekBar.setMax(duration);

			seekBar.setProgress(position);
			updateTimeTextView(position, duration);
		}
	}

	public void onVideoPlayerError() {
		// Detaching first keeps further player messages from reaching this closing screen.
		videoPlayer.videoPlayerInterface = null;
		findViewById(R.id.waitingTextView).setVisibility(View.GONE);
		CustomDialog.showAlertDialogWithBlock(this, "无法播放此视频");
		onBackPressed();
	}

	public void onVideoPlayerBufferingUpdate(int progress) {
		// Converts a buffered percent to seek bar units: 50 on a max of 120000 gives 60000.
		seekBar.setSecondaryProgress(progress * seekBar.getMax() / 100);
	}

	public void onVideoPlayerPrepared() {
		findViewById(R.id.waitingTextView).setVisibility(View.GONE);
		playButton.setSelected(true);
	}

	public void onVideoPlayerCompletion() {
		// The player has already cleared its prepared flag, so the next play prepares again.
		seekBar.setProgress(0);
		playButton.setSelected(false);
	}

	public void startTimer() {
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0);
			}
		};
		mTimer = new Timer();
		// The first tick comes after 5000 ms, and the handler cancels the timer on that message,
		// so the controls hide once per start.
		mTimer.schedule(mTimerTask, 5000, 5000);
	}

	public void cancelTimer() {
		// With no timer set this does nothing; clearing the fields lets a later startTimer make
		// new ones.
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

}
