/*
 * Checks the Category tab end to end against a StubServer: the grouped category list and its
 * new-article badges, opening one category's paged article list, and the batch update that fetches
 * ticked categories. Each test starts the app, waits through categories() for the home list and
 * the first counts, then works on the category activity's views. Server content is changed with
 * AppRun.addArticle between steps, and an ACTION_USER_PRESENT broadcast stands in for coming back
 * to the foreground so the counts refresh. ids() reads the local article table to check what was
 * actually stored.
 */
package wwk.read.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import wwk.read.it.data.Article;
import wwk.read.it.engine.TheApplication;

/** The Category tab: the category list with its badges, a category's article list, the batch update. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTabTest {


	/** Starts the app, waits for the home list and the first new counts, then taps the Category tab. */
	private static Activity categories(MainTabActivity main) {
		View home = main.getCurrentActivity().getWindow().getDecorView();
		// View 101 only appears once the first new counts arrived, so tapping the tab before that
		// would show categories without badges.
		AppRun.waitUntil(() -> !AppRun.texts(home, R.id.title).isEmpty() && main.findViewById(101) != null, 20000);
		return AppRun.tab(main, R.id.category);
	}

	/** The user unlocks the screen: the app is in the foreground again. */
	private static void unlock() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
	}

	private static List<Integer> ids(int category) {
		List<Integer> ids = new ArrayList<>();
		// Reads the stored articles of the category in the order queryFresh returns; lists are
		// compared with that order below.
		for (Article a : Article.queryFresh(((TheApplication) RuntimeEnvironment.getApplication()).sqliteUtil, 0, category))
			ids.add(a.articleId);
		return ids;
	}

	private static Button button(View v, String text) {
		// Only a shown button matches, so a hidden button with the same text does not win over the
		// visible one.
		if (v instanceof Button && ((Button) v).getText().toString().equals(text) && v.isShown()) return (Button) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null) return b;
		}
		return null;
	}

	/** The list of the category's article list screen, once it is on the screen. */
	private static ListView articleList(Activity cat) {
		androidx.fragment.app.FragmentManager fm = ((FragmentActivity) cat).getSupportFragmentManager();
		// The list fragment is added by tag fragment1 on the support fragment manager; its view
		// exists only after it was created, so both are awaited.
		AppRun.waitUntil(() -> fm.findFragmentByTag("fragment1") != null && fm.findFragmentByTag("fragment1").getView() != null, 20000);
		return fm.findFragmentByTag("fragment1").getView().findViewById(android.R.id.list);
	}

	@Test
	public void listsTheCategoriesInGroupsWithUpdateTimeAndNewCountsAndABadgeGoesWhenItsListIsRefreshed() {
		StubServer server = AppRun.server();
		// With 25 extra articles, Java's badge is the server's 1 plus 25, which is 26 before
		// anything else is added.
		for (int i = 100; i < 125; i++) AppRun.addArticle(i, 1, "新文章" + i);
		MainTabActivity main = AppRun.start();
		Activity cat = categories(main);
		View root = cat.getWindow().getDecorView();
		AppRun.addArticle(130, 1, "新文章" + 130);
		AppRun.addArticle(131, 5, "新文章" + 131);
		unlock();
		// After the unlock, Java shows 27 (26 plus article 130) and 闲谈 shows 3 (2 plus article
		// 131); the other badges keep their server counts.
		AppRun.waitUntil(() -> AppRun.texts(root, R.id.badgeView).equals(Arrays.asList("27", "1", "2", "2", "3")), 20000);

		// 首选 and the group headers 技术 and 生活 are rows too, so list row 3 is ·Android.
		assertEquals(Arrays.asList("首选", "技术", "·Java", "·Android", "·Web", "生活", "·职场", "·闲谈"), AppRun.texts(root, R.id.leftTextView));
		ListView list = AppRun.shown(root, android.R.id.list);
		assertTrue(AppRun.texts(list.getChildAt(0), R.id.middleTextView).get(0).matches("最后更新： \\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals(Arrays.asList("1"), AppRun.texts(list.getChildAt(3), R.id.badgeView));
		// The tab badge is the sum of the category badges: 27+1+2+2+3 = 35.
		assertEquals(Arrays.asList("35"), AppRun.texts(main.findViewById(101), 101));

		AppRun.clickRow(list, 3);
		ListView articles = articleList(cat);
		AppRun.waitUntil(() -> AppRun.texts(articles, R.id.title).contains("Android 权限申请的正确姿势"), 20000);
		cat.onBackPressed();
		AppRun.idle(300);
		// Opening Android and coming back clears its badge of 1, so the list loses that badge and
		// the tab drops from 35 to 34.
		assertEquals(Arrays.asList("27", "2", "2", "3"), AppRun.texts(root, R.id.badgeView));
		assertTrue(AppRun.texts(list.getChildAt(3), R.id.middleTextView).get(0).startsWith("最后更新"));
		assertEquals(Arrays.asList("34"), AppRun.texts(main.findViewById(101), 101));
	}

	@Test
	public void opensACategoryPullsNewerAndOlderOpensAnArticleBackReturnsAndHomeSwitchesTabs() {
		StubServer server = AppRun.server();
		for (int i = 100; i < 125; i++) AppRun.addArticle(i, 1, "新文章" + i);
		MainTabActivity main = AppRun.start();
		Activity cat = categories(main);
		View root = cat.getWindow().getDecorView();
		ListView categories = AppRun.shown(root, android.R.id.list);
		unlock();
		AppRun.waitUntil(() -> AppRun.texts(categories.getChildAt(2), R.id.badgeView).equals(Arrays.asList("26")), 20000);

		AppRun.clickRow(categories, 2);
		ListView list = articleList(cat);
		AppRun.waitUntil(() -> AppRun.texts(list, R.id.title).size() > 0, 20000);
		// The first page holds the newest 20 of Java's 26 articles, newest first.
		assertEquals("新文章124", AppRun.texts(list, R.id.title).get(0));
		assertEquals(20, list.getAdapter().getCount());
		AppRun.addArticle(130, 1, "新文章" + 130);
		// Dragging down at the top pulls newer articles: only article 130 is new, so the count
		// goes from 20 to 21 and 130 comes first.
		AppRun.drag(list, 300);
		AppRun.waitUntil(() -> list.getAdapter().getCount() == 21, 20000);
		assertEquals("新文章130", ((Article) list.getAdapter().getItem(0)).title);
		list.setSelection(20);
		AppRun.idle(100);
		// Dragging up at the end pulls older ones: the remaining 6 of the 26 bring the list to 27.
		AppRun.drag(list, -300);
		AppRun.waitUntil(() -> list.getAdapter().getCount() > 21, 20000);
		assertEquals(Arrays.asList(130, 124), ids(1).subList(0, 2));
		assertEquals(27, list.getAdapter().getCount());

		AppRun.clickRow(list, 1);
		// The reader opens on the main screen's fragment manager, not the category activity's.
		Fragment article = main.getFragmentManager().findFragmentByTag("ArticleFragmentTag");
		AppRun.waitUntil(() -> ((PageWebView) Shadow.extract(article.getView().findViewById(R.id.webView))).loaded
				.stream().anyMatch(p -> p.contains("'新文章124'")), 20000);
		// The first back closes the reader, the second the article list; the category list's first
		// row is then 首选 again.
		cat.onBackPressed();
		AppRun.idle(300);
		assertNull(main.getFragmentManager().findFragmentByTag("ArticleFragmentTag"));
		cat.onBackPressed();
		AppRun.idle(300);
		assertNull(((FragmentActivity) cat).getSupportFragmentManager().findFragmentByTag("fragment1"));
		assertEquals("首选", AppRun.texts(root, R.id.leftTextView).get(0));

		AppRun.clickRow(categories, 0);
		// Row 0, 首选, does not open a list here but switches to the home tab.
		assertTrue(main.getCurrentActivity() instanceof HomeActivity);
	}

	@Test
	public void batchUpdateBringsTheTickedCategoriesNewerAndOlderArticlesAndRefreshesTheCounts() {
		StubServer server = AppRun.server();
		for (int i = 101; i < 120; i++) AppRun.addArticle(i, 0, "新文章" + i);
		// Articles 90 and 120 are stored with empty fields before start, so Android already has
		// rows that the update must keep and order.
		for (int id : new int[] { 90, 120 }) { // Android's two rows cached in an earlier run
			AppRun.addArticle(id, 2, "新文章" + id);
			Article cached = new Article();
			cached.articleId = id;
			cached.categoryCode = 2;
			cached.title = cached.datetime = cached.href = cached.thumbnailUrl = cached.briefDesc = "";
			cached.insertOrUpdate(((TheApplication) RuntimeEnvironment.getApplication()).sqliteUtil);
		}
		MainTabActivity main = AppRun.start();
		Activity cat = categories(main);
		View root = cat.getWindow().getDecorView();
		AppRun.addArticle(130, 0, "新文章" + 130);
		AppRun.addArticle(131, 2, "新文章" + 131);
		AppRun.addArticle(132, 3, "新文章" + 132);
		ListView list = AppRun.shown(root, android.R.id.list);

		button(root, "更新").performClick();
		AppRun.idle(100);
		// In edit mode a tap on a row ticks it: 首选 (row 0) and Android (row 3) are ticked.
		AppRun.clickRow(list, 0);
		AppRun.clickRow(list, 3);
		button(root, "确定").performClick();
		AppRun.waitUntil(() -> "列表更新完成".equals(ShadowToast.getTextOfLatestToast()), 20000);

		assertEquals(130, (int) ids(0).get(0));
		// Android gets the new 131, keeps 120 and 90, and gains the server's own article 7,
		// ordered newest first.
		assertEquals(Arrays.asList(131, 120, 90, 7), ids(2));
		// Web was not ticked, so article 132 is never fetched and nothing is stored for category
		// 3.
		assertEquals(Arrays.asList(), ids(3));
		AppRun.idle(300);
		// Android's badge is gone after its update; the four left are Java, Web, 职场 and 闲谈.
		assertEquals(Arrays.asList("1", "2", "2", "2"), AppRun.texts(root, R.id.badgeView));
		assertTrue(AppRun.texts(list.getChildAt(3), R.id.middleTextView).get(0).startsWith("最后更新"));
		// View 10000 is the edit button; after the batch it reads 更新 again, so edit mode ended.
		assertEquals("更新", ((Button) main.getCurrentActivity().findViewById(10000)).getText().toString());
	}

	@Test
	public void aTapOnTheBannersFooterRowUnderTheCategoriesOpensNothing() {
		StubServer server = AppRun.server();
		server.serverSetting = server.serverSetting.replace("\"showbanner\": 0", "\"showbanner\": 1");
		Activity cat = categories(AppRun.start());
		ListView list = AppRun.shown(cat.getWindow().getDecorView(), android.R.id.list);
		// Row 8 comes after the eight category rows; neither a normal tap nor one in edit mode may
		// open a list.
		AppRun.clickRow(list, 8);
		button(cat.getWindow().getDecorView(), "更新").performClick();
		AppRun.clickRow(list, 8);
		assertNull(((FragmentActivity) cat).getSupportFragmentManager().findFragmentByTag("fragment1"));
	}

	@Test
	public void aBatchUpdateAnsweredAfterTheDeviceIsTurnedEndsQuietly() {
		AppRun.server();
		MainTabActivity main = AppRun.start();
		View root = categories(main).getWindow().getDecorView();
		// The requests the batch sends are held back, so they can be answered only after the
		// device is turned.
		List<Runnable> answer = AppRun.holdRequests(() -> {
			button(root, "更新").performClick();
			AppRun.clickRow(AppRun.shown(root, android.R.id.list), 3);
			button(root, "确定").performClick();
		});
		AppRun.turn(main);
		// Answering on the recreated activity must not crash; the test passes if nothing throws.
		answer.forEach(Runnable::run);
		AppRun.idle(300);
	}

	@Test
	public void batchUpdateWithNothingTickedSendsNothing() {
		StubServer server = AppRun.server();
		MainTabActivity main = AppRun.start();
		View root = categories(main).getWindow().getDecorView();
		AppRun.addArticle(130, 1, "新文章" + 130);
		int toasts = ShadowToast.shownToastCount();

		button(root, "更新").performClick();
		button(root, "全选").performClick();
		// Two taps on 全选 select all and then clear all, leaving nothing ticked.
		button(root, "全选").performClick();
		button(root, "确定").performClick();
		// The confirm still leaves edit mode, since the title view with id 1 shows 分类 again.
		assertTrue(AppRun.texts(root, 1).contains("分类"));
		AppRun.idle(1000);
		// No toast and no stored Java article show that no request was made.
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(Arrays.asList(), ids(1));
	}
}
