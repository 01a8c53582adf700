/*
 * Pull-to-refresh phases that PullRefreshController steps through while dragging.
 */
package wwk.common.widget;

enum PullState
{
    STATUS_NORMAL,
    STATUS_PULL_TO_REFRESH,
	STATUS_RELEASE_TO_REFRESH,
	STATUS_REFRESHING
}
