/*
 * Callback for a request to load more items into a list.
 */
package wwk.common.widget;

public interface OnLoadMoreListener
{
	public void onLoadMoreClicked();
}
