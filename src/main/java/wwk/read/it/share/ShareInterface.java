/*
 * Callback through which share controllers report a share's outcome to their owner.
 */
package wwk.read.it.share;

public interface ShareInterface
{
  void onShareResponsed(boolean result, 
		String shareWay, int errorCode, String errorMessage);
}
