/*
 * Callbacks that VideoPlayer's handleMessage delivers for errors, progress, buffering, completion
 * and readiness.
 */
package wwk.read.it.video;

public interface VideoPlayerInterface {
	public void onVideoPlayerError();

	public void onVideoPlayerPositionChanged(int position, int duration);

	public void onVideoPlayerBufferingUpdate(int percent);

	public void onVideoPlayerCompletion();

	public void onVideoPlayerPrepared();
}
