/*
 * Supplies the four share-target cells, each a TextView with its title and an icon above it. The
 * two arrays are parallel and must keep the same length and the order that ShareController's click
 * positions expect. getCount reads only the titles array.
 */
package wwk.read.it.share;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import wwk.read.it.R;

class ShareGridAdapter extends BaseAdapter
{
	private int[] titlesRes = new int[]{
		R.string.weixin, R.string.weixin_friends,
		R.string.qq, R.string.qzone
	};
	private int[] imagesRes = new int[]{
		R.drawable.weixin, R.drawable.weixin_friends,
		R.drawable.qq, R.drawable.qzone
	};
	
	/**
	 * The context is not kept; each view takes its context from the parent.
	 */
	public ShareGridAdapter(Context context)
	{
	}
	
	@Override
	public int getCount() 
	{
		return titlesRes.length;
	}

	@Override
	public Object getItem(int position) 
	{
		return position;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, 
			ViewGroup parent) 
	{
		// A recycled view is reused as-is, and every property is set again below so that none is
		// left over from another position.
		if ( convertView == null )
		{
			convertView = new TextView(parent.getContext());
		}
		
		TextView textView = (TextView)convertView;
		textView.setTextSize(13.0f);
		textView.setTextColor(Color.BLACK);
		textView.setText(titlesRes[position]);
		// The size is in raw pixels, not density-independent units. setCompoundDrawables needs
		// these bounds set, otherwise the icon is not drawn.
		final int IconSize = 100;
		Drawable iconDrawabel = parent.getContext().
				getResources().getDrawable(imagesRes[position]);
		iconDrawabel.setBounds(0, 0, IconSize, IconSize);
		textView.setCompoundDrawables(null, iconDrawabel, null, null);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		textView.setBackgroundColor(Color.TRANSPARENT);
		return convertView;
	}

}
