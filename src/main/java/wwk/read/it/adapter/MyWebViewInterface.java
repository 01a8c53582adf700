/*
 * Receives the clicked selection menu item ID with the selected text.
 */
package wwk.read.it.adapter;

public interface MyWebViewInterface {
	public void onWebViewActionClicked(int id, String content);
}
