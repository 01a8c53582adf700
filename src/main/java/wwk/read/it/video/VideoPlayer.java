/*
 * Wraps an Android MediaPlayer that plays a URL on a SurfaceView and reports to a
 * VideoPlayerInterface. Playback needs a created surface, a prepared player (onPrepared after
 * prepareAsync) and a non-zero video size (onVideoSizeChanged). Whichever of onPrepared and
 * onVideoSizeChanged arrives last resizes the view and starts playing. The flags surfaceCreated,
 * mediaPreparing, mediaPrepared and videoSizeValidate carry this state between play(), the surface
 * callbacks and the player callbacks. lastPosition carries a paused position across
 * re-preparation, and player callbacks plus a one-second position timer post codes that
 * handleMessage turns into listener calls.
 */
package wwk.read.it.video;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.Timer;
import java.util.TimerTask;

import wwk.common.handler.HandlerInterface;
import wwk.common.handler.WeakHandler;

public class VideoPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaPlayer.OnErrorListener, HandlerInterface {
	private static final String TAG = "VideoPlayer";

	private static final int MSG_VIDEO_PLAYER_ERROR = 0;
	private static final int MSG_VIDEO_PLAYER_POSITION_CHANGED = 1;
	private static final int MSG_VIDEO_PLAYER_BUFFERING_UPDATE = 2;
	private static final int MSG_VIDEO_PLAYER_PREPARED = 3;
	private static final int MSG_VIDEO_PLAYER_COMPLETION = 4;

	/**
	 * Public so a caller can detach it; every handleMessage branch checks it for null.
	 */
	public VideoPlayerInterface videoPlayerInterface;

	private SurfaceView surfaceView;
	private String videoUrl;
	private MediaPlayer mMediaPlayer;
	private int mVideoWidth;
	private int mVideoHeight;
	private boolean surfaceCreated;
	/**
	 * Set only by a non-zero size; cleared when the surface goes or the player stops.
	 */
	private boolean videoSizeValidate;
	/**
	 * True from onPrepared until completion, surface loss or stop; play() and pause() act on the
	 * player only while it holds.
	 */
	private boolean mediaPrepared;
	/**
	 * Stops play() from starting a second prepareAsync while one is running.
	 */
	private boolean mediaPreparing;
	private SurfaceHolder surfaceHolder;
	/**
	 * Milliseconds saved by pause(). After re-preparation the player seeks to it and it is reset
	 * to zero.
	 */
	private int lastPosition;
	private Timer mTimer;
	private TimerTask mTimerTask;
	private WeakHandler handler;

	public VideoPlayer(SurfaceView surfaceView, VideoPlayerInterface videoPlayerInterface) {
		this.videoPlayerInterface = videoPlayerInterface;
		this.surfaceView = surfaceView;
		handler = new WeakHandler(this);
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	/**
	 * The first call only registers this object as the surface callback and returns false, and
	 * surfaceCreated starts preparation. Later calls start a prepared player and return true, or
	 * begin preparation and return false.
	 */
	public boolean play() {
		if (surfaceHolder == null) {
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.setKeepScreenOn(true);
			surfaceHolder.addCallback(this);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		} else {
			if (surfaceCreated) {
				if (mediaPrepared) {
					mMediaPlayer.start();
					// Playback goes on from where it paused, so the saved position is spent.
					lastPosition = 0;
					startTimer();
					return true;
				} else if (!mediaPreparing) {
					prepareMediaPlayer();
				}
			}
		}
		return false;
	}

	private void prepareMediaPlayer() {
		// With no URL nothing is prepared and mediaPreparing stays false.
		if (videoUrl == null)
			return;

		try {
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			} else {
				// Reset returns an existing player to idle so setDataSource can be called again,
				// for example after completion or surface loss.
				mMediaPlayer.reset();
			}

			mMediaPlayer.setDataSource(videoUrl);
			mMediaPlayer.setDisplay(surfaceHolder);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.prepareAsync();
			// Set only once prepareAsync returns. If any step throws, the error is logged, the
			// flag stays false, and a later play() tries again.
			mediaPreparing = true;
		} catch (Exception e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
		}
	}

	public boolean pause() {
		// Returns false before preparation so callers leave their play state alone.
		if (!mediaPrepared)
			return false;
		cancelTimer();

		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
			lastPosition = mMediaPlayer.getCurrentPosition();
		}

		return true;
	}

	public void stop() {
		cancelTimer();

		mVideoWidth = 0;
		mVideoHeight = 0;
		// Clears prepared and size state so a later play() prepares from scratch; surfaceCreated
		// is left as it is.
		mediaPrepared = false;
		videoSizeValidate = false;
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public void seekToPercent(float percent) {
		if (mMediaPlayer != null) {
			// Example: 0.25 of a 120000 ms duration seeks to 30000 ms.
			int position = (int) (percent * mMediaPlayer.getDuration());
			mMediaPlayer.seekTo(position);
		}
	}

	public boolean isPlaying() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.isPlaying();
		}
		return false;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated");
		// Prepares here only when no player exists yet; an existing player on a rebuilt surface
		// waits for play() to prepare it.
		if (!surfaceCreated) {
			surfaceCreated = true;
			if (mMediaPlayer == null) {
				prepareMediaPlayer();
			}
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged");
		updatePlayeViewSize();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed");
		// The display is gone, so the player counts as unprepared until play() prepares it again.
		surfaceCreated = false;
		mediaPrepared = false;
		videoSizeValidate = false;
	}

	/* MediaPlayer callbacks */
	public void onPrepared(MediaPlayer mediaplayer) {
		Log.d(TAG, "onPrepared called");
		mediaPreparing = false;
		mediaPrepared = true;
		// Starts only if the size is already known; otherwise onVideoSizeChanged starts it.
		if (mediaPrepared && videoSizeValidate) {
			updatePlayeViewSize();
			mMediaPlayer.start();
			if (lastPosition > 0) {
				mMediaPlayer.seekTo(lastPosition);
				lastPosition = 0;
			}
			startTimer();
			handler.sendEmptyMessage(MSG_VIDEO_PLAYER_PREPARED);
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "onError " + what + ',' + extra);
		// unknown errors and -38 are ignored
		if (what != MediaPlayer.MEDIA_ERROR_UNKNOWN && what != -38) {
			// Clearing the flag lets a later play() prepare again.
			mediaPreparing = false;
			handler.sendEmptyMessage(MSG_VIDEO_PLAYER_ERROR);
		}

		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	public void onBufferingUpdate(MediaPlayer player, int percent) {
		Message msg = new Message();
		msg.what = MSG_VIDEO_PLAYER_BUFFERING_UPDATE;
		msg.arg1 = percent;
		handler.sendMessage(msg);
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged width: " + width + "  height: " + height);
		// Zero sizes leave videoSizeValidate as it was.
		if (width == 0 || height == 0) {
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}
		mVideoWidth = width;
		mVideoHeight = height;
		videoSizeValidate = true;
		// Covers the size arriving after onPrepared, which then starts as onPrepared would have.
		if (mediaPrepared && videoSizeValidate) {
			updatePlayeViewSize();
			mMediaPlayer.start();
			if (lastPosition > 0) {
				mMediaPlayer.seekTo(lastPosition);
				lastPosition = 0;
			}
			startTimer();
			handler.sendEmptyMessage(MSG_VIDEO_PLAYER_PREPARED);
		}
	}

	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion called");
		// With both flags clear, the next play() resets and prepares the player again, so playback
		// starts from the beginning.
		mediaPrepared = false;
		mediaPreparing = false;
		cancelTimer();
		handler.sendEmptyMessage(MSG_VIDEO_PLAYER_COMPLETION);
	}

	@SuppressWarnings("deprecation")
	public void updatePlayeViewSize() {
		// The surface view's context must be an Activity for this cast.
		Activity activity = (Activity) surfaceView.getContext();
		int w = activity.getWindowManager().getDefaultDisplay().getWidth();
		int h = activity.getWindowManager().getDefaultDisplay().getHeight();
		// In portrait, the width fills the screen and the height follows the video aspect: a
		// 1920x1080 video on a 1080-wide screen gives 607. In landscape, or while the video size
		// is not known, the surface fills the screen.
		if (h > w && mVideoWidth > 0) {
			h = (int) ((float) mVideoHeight / mVideoWidth * w);
		}
		surfaceHolder.setFixedSize(w, h);
		ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
		params.width = w;
		params.height = h;
		surfaceView.setLayoutParams(params);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_VIDEO_PLAYER_PREPARED:
			if (videoPlayerInterface != null)
				videoPlayerInterface.onVideoPlayerPrepared();
			break;
		case MSG_VIDEO_PLAYER_COMPLETION:
			if (videoPlayerInterface != null)
				videoPlayerInterface.onVideoPlayerCompletion();
			break;
		case MSG_VIDEO_PLAYER_BUFFERING_UPDATE:
			if (videoPlayerInterface != null) {
				int percent = msg.arg1;
				videoPlayerInterface.onVideoPlayerBufferingUpdate(percent);
			}
			break;
		case MSG_VIDEO_PLAYER_ERROR:
			if (videoPlayerInterface != null)
				videoPlayerInterface.onVideoPlayerError();
			break;
		case MSG_VIDEO_PLAYER_POSITION_CHANGED:
			if (videoPlayerInterface != null) {
				int position = msg.arg1;
				int duration = msg.arg2;
				videoPlayerInterface.onVideoPlayerPositionChanged(position, duration);
			}
			break;
		default:
			break;
		}
	}

	public void startTimer() {
		// One timer at a time: a running one is replaced.
		cancelTimer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Guards against stop() having released the player while the timer still runs.
				if (mMediaPlayer == null)
					return;
				if (mMediaPlayer.isPlaying()) {
					int position = mMediaPlayer.getCurrentPosition();
					int duration = mMediaPlayer.getDuration();
					if (duration > 0) {
						Message msg = new Message();
						msg.what = MSG_VIDEO_PLAYER_POSITION_CHANGED;
						msg.arg1 = position;
						msg.arg2 = duration;
						handler.sendMessage(msg);
					}
				}
			}
		};
		mTimer = new Timer();
		// Ticks run on the timer's own thread, first at once and then every 1000 ms. They post
		// position and duration only while playing with a positive duration.
		mTimer.schedule(mTimerTask, 0, 1000);
	}

	public void cancelTimer() {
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
