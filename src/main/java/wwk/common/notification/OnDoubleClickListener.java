/*
 * Callbacks reporting a view's single click or double click separately.
 */
package wwk.common.notification;

import android.view.View;

/**
 * 双击事件监听
 *
 */
public interface OnDoubleClickListener {
	void OnSingleClick(View view);
	void OnDoubleClick(View view);
}
