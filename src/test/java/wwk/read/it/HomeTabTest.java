/*
 * Drives the Home tab of a freshly started app against the stub server. The tests switch the
 * pager's pages by swipe, by segment button and by a double tap on the Home tab button. They fill
 * the first list from the server, refresh it with a pull-down, and read the cache after the server
 * stops. They also page the ranked lists and open a row in the article reader. Two helpers serve
 * all the tests: swipe sends a synthetic touch gesture through the root view, and list waits for
 * the pager to settle before returning the current page's populated ListView. Tests that change
 * server data take AppRun.server before AppRun.start, so they hold the handle before the app's
 * first request.
 */
package wwk.read.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import wwk.read.it.data.Article;

/** The Home tab: its three lists, the rankings, and opening an article from a list. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

	/**
	 * Returns the ListView of the page the pager is on, but only after scrolling has finished and
	 * the list has at least one laid-out row. The one-element array lets the polled lambda hand
	 * the found list back out, because a lambda cannot assign a local variable.
	 */
	private static ListView list(HomeActivity home) {
		ViewPager pager = home.findViewById(R.id.viewPager);
		ListView[] l = new ListView[1];
		AppRun.waitUntil(() -> { // each frame the system draws moves the page's scroll on
			pager.computeScroll();
			// The page counts as settled when its scroll offset equals its index times the pager
			// width. For example, page 2 of a 480-pixel-wide pager settles at scrollX 960. Only
			// then is the shown list the current page's list and not the one being left.
			return pager.getScrollX() == pager.getCurrentItem() * pager.getWidth()
					&& (l[0] = AppRun.shown(pager, android.R.id.list)) != null && l[0].getChildCount() > 0;
		}, 20000);
		return l[0];
	}

	/** A user's quick horizontal swipe over a view, by dx pixels. */
	private static void swipe(View v, int dx) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		// The gesture starts at the view's centre in screen coordinates, because the events are
		// dispatched to the root view, not to v.
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View root = v.getRootView();
		// All events share the down time t. The five moves spread dx evenly 10 ms apart: dx -320
		// gives offsets -64, -128, -192, -256 and -320. The pager therefore sees one fast 60 ms
		// fling.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 5f, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
		// Gives the pager's settle animation time to run after the finger lifts.
		AppRun.idle(300);
	}

	@Test
	public void segmentsAndSwipesSwitchTheListsAndADoubleTapOnHomeReturnsToTheFirst() {
		MainTabActivity main = AppRun.start();
		HomeActivity home = (HomeActivity) main.getCurrentActivity();
		ViewPager pager = home.findViewById(R.id.viewPager);
		// A left swipe over two thirds of the width passes the half-way point, so the pager moves
		// to page 1 and the segment control follows it.
		swipe(pager, -pager.getWidth() * 2 / 3);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(((RadioButton) home.findViewById(R.id.home_seg1)).isChecked());
		// The segment click drives the other direction: from segment to pager page.
		home.findViewById(R.id.home_seg2).performClick();
		AppRun.idle(300);
		assertEquals(2, pager.getCurrentItem());
		// Two clicks on the Home tab button with no idle between them make the double tap that
		// returns the pager to page 0 and checks the first segment.
		main.findViewById(R.id.home).performClick();
		main.findViewById(R.id.home).performClick();
		AppRun.idle(300);
		assertEquals(0, pager.getCurrentItem());
		assertTrue(((RadioButton) home.findViewById(R.id.home_seg0)).isChecked());
	}

	@Test
	public void homeListShowsTheServersRowsAndPullDownAddsTheNewerOnes() {
		StubServer server = AppRun.server();
		MainTabActivity main = AppRun.start();
		ListView list = list((HomeActivity) main.getCurrentActivity());
		View row = list.getChildAt(0); // article 12: has a thumbnail
		assertEquals("Android 深色模式适配", AppRun.texts(row, R.id.title).get(0));
		assertEquals("2024-03-12", AppRun.texts(row, R.id.date).get(0));
		ImageView thumb = row.findViewById(R.id.imageView);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		// The thumbnail loads asynchronously. The wait holds until the drawable is a bitmap 48
		// pixels wide, not whatever shows before the image arrives.
		AppRun.waitUntil(() -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 48, 20000);
		assertEquals(View.VISIBLE, row.findViewById(R.id.flagView).getVisibility());
		// The second row's article has no thumbnail, so its image view is gone, not merely empty.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.imageView).getVisibility());

		// Two newer category-0 articles are added after the first load. The 400-pixel pull-down
		// must fetch just these two, taking the list from 4 rows to 6 and toasting a count of 2.
		AppRun.addArticle(13, 0, "新文章13");
		AppRun.addArticle(14, 0, "What's new in Java 21");
		server.article(14).brief = "It's out";
		AppRun.drag(list, 400);
		AppRun.waitUntil(() -> list.getAdapter().getCount() == 6, 20000);
		assertEquals("更新了2篇文章", ShadowToast.getTextOfLatestToast());
		AppRun.idle(300);
		// Newest first: article 14, then 13, then the former top row, 12.
		assertEquals(Arrays.asList("What's new in Java 21", "新文章13", "Android 深色模式适配"), AppRun.texts(list, R.id.title).subList(0, 3));
		// The brief set on the server after adding the article must reach the row's data as well
		// as the title.
		assertEquals("It's out", ((Article) list.getAdapter().getItem(0)).briefDesc);

		server.article(14).reads = 999; // ranked first on 热读, whose pull-down gets the stored article again
		HomeActivity home = (HomeActivity) main.getCurrentActivity();
		home.findViewById(R.id.home_seg1).performClick();
		ListView hot = list(home);
		// The article is renamed on the server after the 热读 list has loaded, so the pull-down must
		// replace the row with the server's current copy.
		server.article(14).title = "What's next";
		AppRun.drag(hot, 400);
		AppRun.waitUntil(() -> "What's next".equals(((Article) hot.getAdapter().getItem(0)).title), 20000);
		server.stop(); // the next start can only show the rows cached for category 0
		// A second start with the server stopped shows only stored rows. The title and brief
		// changed by the 热读 refresh must therefore have been written to category 0's cache too.
		ListView cached = list((HomeActivity) AppRun.start().getCurrentActivity());
		assertEquals("What's next", AppRun.texts(cached, R.id.title).get(0));
		assertEquals("It's out", ((Article) cached.getAdapter().getItem(0)).briefDesc);
	}

	@Test
	public void hotRankingsShowReadCountsAndPageOnAndARowOpensTheArticleThatBackCloses() {
		StubServer server = AppRun.server();
		MainTabActivity main = AppRun.start();
		HomeActivity home = (HomeActivity) main.getCurrentActivity();
		home.findViewById(R.id.home_seg1).performClick();
		ListView hot = list(home);
		// The hot ranking's first page holds 10 rows, led by article 6.
		AppRun.waitUntil(() -> hot.getAdapter().getCount() == 10, 20000);
		assertEquals(server.article(6).title, AppRun.texts(hot, R.id.title).get(0));
		// Read counts show in descending order on the top rows.
		assertEquals(Arrays.asList("150", "120", "110"), AppRun.texts(hot, R.id.readtimes).subList(0, 3));
		// Selecting the last row and dragging up 300 pixels is the pull-up that asks for the next
		// page. It adds 2 rows, making 12, and the last one is article 5.
		hot.setSelection(9);
		AppRun.idle(100);
		AppRun.drag(hot, -300);
		AppRun.waitUntil(() -> hot.getAdapter().getCount() == 12, 20000);
		assertEquals(server.article(5).title, ((Article) hot.getAdapter().getItem(11)).title);

		home.findViewById(R.id.home_seg2).performClick();
		ListView comments = list(home);
		// The comment ranking lives on another page's ListView. Requiring it to differ from hot
		// keeps the assertions from passing on stale rows.
		AppRun.waitUntil(() -> comments != hot && comments.getAdapter().getCount() == 10, 20000);
		assertEquals(Arrays.asList(server.article(6).title, server.article(1).title, server.article(9).title),
				AppRun.texts(comments, R.id.title).subList(0, 3));

		// Opening the top commented article shows the reader fragment over the tabs. Its first
		// load carries the title, and the later load with the body is awaited by a phrase of its
		// text.
		AppRun.clickRow(comments, 0);
		AppRun.idle(300);
		ArticleFragment reader = (ArticleFragment) main.getFragmentManager().findFragmentByTag("ArticleFragmentTag");
		PageWebView page = Shadow.extract(reader.getView().findViewById(R.id.webView));
		assertTrue(page.loaded.get(0).contains(server.article(6).title));
		AppRun.waitUntil(() -> page.loaded.stream().anyMatch(p -> p.contains("线程池可以复用线程")), 20000);
		// Back removes the reader. Afterwards the opened row's flag is gone while the second row
		// keeps its flag, so opening an article hides its row's flag.
		main.onBackPressed();
		AppRun.idle(300);
		assertNull(main.getFragmentManager().findFragmentByTag("ArticleFragmentTag"));
		assertEquals(View.GONE, comments.getChildAt(0).findViewById(R.id.flagView).getVisibility());
		assertEquals(View.VISIBLE, comments.getChildAt(1).findViewById(R.id.flagView).getVisibility());
	}
}
