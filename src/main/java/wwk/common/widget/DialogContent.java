/*
 * Holds a title and a content view for a dialog; only the content view has a setter, so the title
 * stays null.
 */
package wwk.common.widget;

import android.view.View;

/**
 * Title and content view of a CustomDialog; a null title shows none.
 */
public class DialogContent {

	private CharSequence title;
	private View contentView;

	public CharSequence getTitle() {
		return title;
	}

	public View getContentView() {
		return contentView;
	}

	public void setContentView(View contentView) {
		this.contentView = contentView;
	}
}
