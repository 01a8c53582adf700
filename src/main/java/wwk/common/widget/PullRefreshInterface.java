/*
 * Called when a released pull starts a refresh in PullRefreshController.
 */
package wwk.common.widget;

public interface PullRefreshInterface
{
    public void onPullRefreshing();
}
