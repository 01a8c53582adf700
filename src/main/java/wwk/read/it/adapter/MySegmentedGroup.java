/*
 * Segmented radio group that can report which of its buttons is checked by position.
 */
package wwk.read.it.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import info.hoang8f.android.segmented.SegmentedGroup;

public class MySegmentedGroup extends SegmentedGroup {

	public MySegmentedGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Scans the children in order and casts each to RadioButton, returning the first checked
	 * index, or the child count when none is checked; for example, three buttons with none checked
	 * give 3.
	 */
	public int getSelectedIndex() {
        final int count = getChildCount();
        for (int index = 0; index < count; index++) {
        	RadioButton rb = (RadioButton) getChildAt(index);
        	if (rb.isChecked()) {
        		return index;
        	}
        }
        return count;
	}
}
