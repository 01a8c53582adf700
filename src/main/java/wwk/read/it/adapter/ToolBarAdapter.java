/*
 * Supplies a swipeable toolbar as fixed pager pages: two, or three when an admin button is wanted,
 * each inflated once from the same layout and reused. The first page holds back, comment, previous
 * page, next page, collect and more buttons. The second holds more, skin, smaller font, larger
 * font, share and list. The third holds only the admin button. setButtons applies the current skin
 * to all of them, and the count setters lazily place a label beside the comment and share buttons.
 */
package wwk.read.it.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.amulyakhare.textdrawable.TextDrawable;

import wwk.read.it.R;
import wwk.read.it.data.Constant;
import wwk.read.it.engine.SkinManager;

public class ToolBarAdapter extends PagerAdapter {
	
	private LayoutInflater mInflater;
	/**
	 * Pages are created once in the constructor and kept, so button lookups work even before the
	 * pager shows a page.
	 */
	private View[] toolbarPages;
	public ToolBarAdapter(Context context, boolean showAdminButton) {
		this.mInflater = LayoutInflater.from(context);
		toolbarPages = new View[showAdminButton ? 3 : 2];
		toolbarPages[0] = mInflater.inflate(R.layout.toolbar_page, null);
		toolbarPages[1] = mInflater.inflate(R.layout.toolbar_page, null);
		if (showAdminButton) {
			toolbarPages[2] = mInflater.inflate(R.layout.toolbar_page, null);
		}
	}
	@Override
	public int getCount() {
		return toolbarPages.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself, so identity is the match.
		return view == object;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The page stays in the array and is attached again by the next instantiateItem for that
		// position.
		container.removeView(toolbarPages[position]);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = toolbarPages[position];
		// A page that is already attached is not added again, since a view can have only one
		// parent.
		if (page.getParent() == null) {
			container.addView(page, 0);
		}
		return page;
	}
	
	/**
	 * Reads every color and image again from SkinManager, so calling it again re-skins the whole
	 * toolbar; collectState picks the collect image.
	 */
	public void setButtons(boolean collectState) {
		int toolBarBgColor = SkinManager.getColor(Constant.htmlToolBarBgColor);
		int toolBarButtonTextColor = SkinManager.getColor(Constant.htmlToolBarButtonTextColor);
		
		toolbarPages[0].setBackgroundColor(toolBarBgColor);
		toolbarPages[1].setBackgroundColor(toolBarBgColor);
		if (toolbarPages.length > 2) {
			toolbarPages[2].setBackgroundColor(toolBarBgColor);
		}
		
		SkinManager.setDrawable(getBackButton(), "back.png");
		SkinManager.setDrawable(getCommentButton(), "comment.png");
		SkinManager.setDrawable(getPagePreButton(), "page_pre.png");
		SkinManager.setDrawable(getPageNextButton(), "page_next.png");
		
		setCollectState(collectState);
		SkinManager.setDrawable(getMoreButton(0), "more.png");
		SkinManager.setDrawable(getMoreButton(1), "more.png");
		
		SkinManager.setDrawable(getSkinButton(), "skin.png");
		SkinManager.setDrawable(getFontDecreaseButton(), "font_decrease.png");
		SkinManager.setDrawable(getFontIncreaseButton(), "font_increase.png");
		
		SkinManager.setDrawable(getShareButton(), "share.png");
		SkinManager.setDrawable(getListButton(), "list.png");
		
		if (toolbarPages.length > 2) {
			// Instead of a skin image, the admin button gets a gray letter drawn as text.
			ImageView imageView = getAdminButton();
			int textColor = Color.GRAY;
			
			TextDrawable drawable = TextDrawable.builder()
                    .beginConfig()
                    .textColor(textColor)
                    .fontSize(50)
                    .bold()
                    .endConfig()
                    .buildRect("M", 0);
			imageView.setImageDrawable(drawable);
		}
		
		// Count labels exist only after the first setCommentCount or setShareCount call; labels
		// created later take the color current at creation.
		if (commentTextView != null) {
			commentTextView.setTextColor(toolBarButtonTextColor);
		}
		if (shareTextView != null) {
			shareTextView.setTextColor(toolBarButtonTextColor);
		}
	}
	
	public ImageButton getBackButton() {
		return (ImageButton)toolbarPages[0].findViewById(R.id.button0);
	}

	public ImageButton getCommentButton() {
		return (ImageButton)toolbarPages[0].findViewById(R.id.button1);
	}

	public ImageButton getPagePreButton() {
		return (ImageButton)toolbarPages[0].findViewById(R.id.button2);
	}

	public ImageButton getPageNextButton() {
		return (ImageButton)toolbarPages[0].findViewById(R.id.button3);
	}
	public ImageButton getCollectButton() {
		return (ImageButton)toolbarPages[0].findViewById(R.id.button4);
	}
	public ImageButton getMoreButton(int index) {
		// Index 0 gives the more button on page 0; any other index gives the one on page 1.
		return (index == 0) ? (ImageButton)toolbarPages[0].findViewById(R.id.button5) :
			(ImageButton)toolbarPages[1].findViewById(R.id.button0);
	}

	public ImageButton getSkinButton() {
		return (ImageButton)toolbarPages[1].findViewById(R.id.button1);
	}

	public ImageButton getFontDecreaseButton() {
		return (ImageButton)toolbarPages[1].findViewById(R.id.button2);
	}

	public ImageButton getFontIncreaseButton() {
		return (ImageButton)toolbarPages[1].findViewById(R.id.button3);
	}
	public ImageButton getShareButton() {
		return (ImageButton)toolbarPages[1].findViewById(R.id.button4);
	}
	public ImageButton getListButton() {
		return (ImageButton)toolbarPages[1].findViewById(R.id.button5);
	}
	public ImageButton getAdminButton() {
		// Returns null when the toolbar has only two pages.
		return (toolbarPages.length > 2) ? ((ImageButton)toolbarPages[2].findViewById(R.id.button0)) : null;
	}

	public void setCollectState(boolean collectState) {
		// Swaps only the collect image, leaving the other buttons as they are.
		String collectImage = collectState ? "collected.png" : "collect.png";
		ImageButton collectButton = getCollectButton();
		SkinManager.setDrawable(collectButton, collectImage);
	}

	/**
	 * Comment count label, created on the first setCommentCount call and reused afterwards.
	 */
	private TextView commentTextView;
	public void setCommentCount(int number) {
		int textColor;
		if (commentTextView == null) {
			ImageButton buttonCommentWrite = getCommentButton();
			// The page is treated as six equal slots taken from its current width; before layout
			// the width is 0, and the margin is then only half the icon width. Example: width 600
			// gives slots of 100, and with a 48-wide icon the label starts at 100 + (100 + 48) / 2
			// = 174, beside the icon in the second slot.
			int spaceWidth = toolbarPages[0].getWidth() / 6;
			textColor = SkinManager.getColor(Constant.htmlToolBarButtonTextColor);
			commentTextView = new TextView(mInflater.getContext());
			commentTextView.setTextSize(13);
			commentTextView.setTextColor(textColor);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			lp.leftMargin = spaceWidth + (spaceWidth + buttonCommentWrite.getDrawable().getBounds().width()) / 2;
			ViewGroup buttonGroup = (ViewGroup)toolbarPages[0];
			buttonGroup.addView(commentTextView, lp);
		}
		commentTextView.setText(String.format("(%d)", number));
		// A count of zero or less hides the label instead of showing "(0)".
		commentTextView.setVisibility(number <= 0 ? View.GONE : View.VISIBLE);
	}
	/**
	 * Share count label, created on the first setShareCount call and reused afterwards.
	 */
	private TextView shareTextView;
	public void setShareCount(int number) {
		int textColor;
		if (shareTextView == null) {
			ImageButton shareButton = getShareButton();
			int spaceWidth = toolbarPages[1].getWidth() / 6;
			textColor = SkinManager.getColor(Constant.htmlToolBarButtonTextColor);
			shareTextView = new TextView(mInflater.getContext());
			shareTextView.setTextSize(13);
			shareTextView.setTextColor(textColor);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			// Same six-slot layout on page 1, offset into the fifth slot: with width 600 and a
			// 48-wide icon the margin is 400 + 74 = 474.
			lp.leftMargin = 4 * spaceWidth + (spaceWidth + shareButton.getDrawable().getBounds().width()) / 2;
			ViewGroup buttonGroup = (ViewGroup)toolbarPages[1];
			buttonGroup.addView(shareTextView, lp);
		}
		shareTextView.setText(String.format("(%d)", number));
		// As for comments, a count of zero or less hides the label.
		shareTextView.setVisibility(number <= 0 ? View.GONE : View.VISIBLE);
	}

}
