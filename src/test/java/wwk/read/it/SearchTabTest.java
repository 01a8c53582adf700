/*
 * Drives the Search tab of a running app against the stub server and checks what users see: result
 * lists, paging, the word cloud in a web view, suggestions and the saved history. Every test
 * starts the app, waits for the home list, switches tabs, then acts through views or the web
 * view's client. Server-side effects are read from server.hotWords, which counts each keyword the
 * app sent to the server; these counts are how the tests tell a network search from a local one.
 * History is checked through the hisWords.lst file and the cloud script the app loads.
 */
package wwk.read.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import stubserver.StubServer;

/** The Search tab: the server's and the device's articles by keywords, the word cloud, suggestions and the history. */
@RunWith(RobolectricTestRunner.class)
public class SearchTabTest {

	/**
	 * Waits up to 20 s for the home tab's first titles before switching, so each test begins from
	 * a main screen that has finished its first load.
	 */
	private static SearchActivity searchTab(MainTabActivity main) {
		View home = main.getCurrentActivity().getWindow().getDecorView();
		AppRun.waitUntil(() -> !AppRun.texts(home, R.id.title).isEmpty(), 20000);
		return (SearchActivity) AppRun.tab(main, R.id.search);
	}

	/** Types the text into the search field and presses the keyboard's search key. */
	private static void search(SearchActivity s, String text) {
		((SearchView) s.findViewById(R.id.searchView)).setQuery(text, true);
		// A short idle lets the submit handling run before the caller inspects the screen.
		AppRun.idle(100);
	}

	/**
	 * Waits for at least one title, then reads the titles again so the caller gets the full
	 * current list rather than the first one seen.
	 */
	private static List<String> titlesWhenShown(View root) {
		AppRun.waitUntil(() -> !AppRun.texts(root, R.id.title).isEmpty(), 20000);
		return AppRun.texts(root, R.id.title);
	}

	/**
	 * The custom shadow records, in order, every url and javascript: script the app loaded into
	 * the web view, in its loaded list.
	 */
	private static PageWebView page(SearchActivity s) {
		return (PageWebView) Shadow.extract(s.findViewById(R.id.webView));
	}

	/** What wordCloud.html's script does when the user taps a link: navigates to it (words as encodeURIComponent gives them). */
	private static void tapCloudLink(SearchActivity s, String url) {
		// Calls the client the app installed directly, so the app's own link handling runs; the
		// returned boolean is ignored.
		page(s).getWebViewClient().shouldOverrideUrlLoading((WebView) s.findViewById(R.id.webView), url);
		AppRun.idle(100);
	}

	/**
	 * The most recently loaded url or script is the last entry.
	 */
	private static String lastScript(SearchActivity s) {
		List<String> loaded = page(s).loaded;
		return loaded.get(loaded.size() - 1);
	}

	@Test
	public void searchesTheServerWithSpacedChineseKeywordsPagesThroughAndOpensAResult() {
		StubServer server = AppRun.server();
		// Ids 100 to 124 give 25 matching titles; newest first puts 124 on top, and 25 exceeds one
		// 20-row page, so one pull-up is needed.
		for (int i = 100; i < 125; i++) AppRun.addArticle(i, 2, "安卓 开发 " + i);
		MainTabActivity main = AppRun.start();
		SearchActivity s = searchTab(main);
		View root = s.getWindow().getDecorView();
		search(s, "安卓 开发");

		assertEquals("安卓 开发 124", titlesWhenShown(root).get(0));
		// Each request to the server counts the keyword once: 1 after the first page, 2 after the
		// page fetched by the pull-up.
		assertEquals(1, (int) server.hotWords.get("安卓 开发"));
		ListView list = AppRun.shown(root, android.R.id.list);
		assertEquals(20, list.getAdapter().getCount());
		list.setSelection(19);
		AppRun.idle(100);
		AppRun.drag(list, -300);
		AppRun.waitUntil(() -> list.getAdapter().getCount() > 20, 20000);
		assertEquals(25, list.getAdapter().getCount());
		assertEquals(2, (int) server.hotWords.get("安卓 开发"));

		// Row 1 is the second newest, title "安卓 开发 123", which the article page must then load.
		AppRun.clickRow(list, 1);
		Fragment article = main.getFragmentManager().findFragmentByTag("ArticleFragmentTag");
		AppRun.waitUntil(() -> ((PageWebView) Shadow.extract(article.getView().findViewById(R.id.webView))).loaded
				.stream().anyMatch(p -> p.contains("'安卓 开发 123'")), 20000);
	}

	@Test
	public void searchesTheArticlesCachedOnTheDeviceOnTheLocalPage() {
		StubServer server = AppRun.server();
		MainTabActivity main = AppRun.start();
		SearchActivity s = searchTab(main);
		View root = s.getWindow().getDecorView();
		// Switches to the local page; the 300 ms idle lets the switch finish before searching.
		s.findViewById(R.id.search_seg1).performClick();
		AppRun.idle(300);
		search(s, "Java 线程池");

		assertEquals(Arrays.asList("Java 并发编程入门：线程池"), titlesWhenShown(root));
		// A local search never reaches the server, so the keyword gets no count.
		assertFalse(server.hotWords.containsKey("Java 线程池"));
	}

	@Test
	public void showsTheServersHotWordsAndTheHistoryAsACloudAndATappedWordIsSearched() {
		StubServer server = AppRun.server();
		server.hotWords.put("鸿蒙", 5);
		MainTabActivity main = AppRun.start();
		SearchActivity s = searchTab(main);
		View root = s.getWindow().getDecorView();
		// The word given count 5 here comes first in the cloud script.
		AppRun.waitUntil(() -> page(s).loaded.contains("javascript:showWordCloud('鸿蒙,Java,Android,线程池,CSS,深色模式,跳槽');"), 20000);
		assertEquals(View.VISIBLE, s.findViewById(R.id.webView).getVisibility());

		// Uri.encode percent-encodes the Chinese word as the page's script would.
		tapCloudLink(s, "hotword:" + Uri.encode("深色模式"));
		assertEquals(Arrays.asList("Android 深色模式适配"), titlesWhenShown(root));
		assertEquals(1, (int) server.hotWords.get("深色模式"));
		// After a tapped word is searched the cloud is hidden and the results take its place.
		assertEquals(View.INVISIBLE, s.findViewById(R.id.webView).getVisibility());

		root.findViewById(10000).performClick(); // the nav bar's "热词" button
		assertEquals(View.VISIBLE, s.findViewById(R.id.webView).getVisibility());
		tapCloudLink(s, "tabindex:1");
		// tabindex:1 shows the history, which after one tapped search holds only that word.
		assertEquals("javascript:showWordCloud('深色模式');", lastScript(s));
	}

	@Test
	public void suggestsHotWordsWhileTypingAndTheSubmittedQueriesHistorySurvivesARestart() {
		StubServer server = AppRun.server();
		MainTabActivity main = AppRun.start();
		SearchActivity s = searchTab(main);
		AppRun.waitUntil(() -> lastScript(s).contains("线程池"), 20000);
		SearchView field = s.findViewById(R.id.searchView);
		field.requestFocus();
		// false means typed but not submitted, so only suggestions react.
		field.setQuery("Java 线", false);
		AppRun.idle(100);
		ListView suggestions = s.findViewById(R.id.autoList);
		assertEquals(View.VISIBLE, suggestions.getVisibility());
		assertEquals(1, suggestions.getAdapter().getCount());
		assertEquals("线程池", suggestions.getAdapter().getItem(0));
		// For "Java 线" only "线程池" is offered, not the hot word "Java", and choosing it completes
		// the query to "Java 线程池" and submits it.
		AppRun.clickRow(suggestions, 0);

		assertEquals("Java 线程池", field.getQuery().toString());
		assertEquals(Arrays.asList("Java 并发编程入门：线程池"), titlesWhenShown(s.getWindow().getDecorView()));
		assertEquals(1, (int) server.hotWords.get("Java 线程池"));
		search(s, "CSS");
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "hisWords.lst").exists());

		// a restart of the search screen: the first one is destroyed, a new one starts and reads the history
		AppRun.tab(main, R.id.home);
		// Destroying the search activity drops its in-memory history, so the new instance can only
		// get it back from the file.
		main.getLocalActivityManager().destroyActivity("search", true);
		SearchActivity again = (SearchActivity) AppRun.tab(main, R.id.search);
		assertTrue(again != s);
		tapCloudLink(again, "tabindex:1");
		// Newest first: "CSS" was submitted after "Java 线程池".
		assertEquals("javascript:showWordCloud('CSS,Java 线程池');", lastScript(again));
	}

	@Test
	public void anEmptyQuerySearchesNothingAndAQueryWithoutMatchShowsTheEmptyText() {
		StubServer server = AppRun.server();
		MainTabActivity main = AppRun.start();
		SearchActivity s = searchTab(main);
		View root = s.getWindow().getDecorView();
		// A copy of the counts to show that blank queries send nothing.
		Map<String, Integer> hot = new HashMap<>(server.hotWords);
		search(s, "");
		search(s, "  ");
		AppRun.idle(500);
		assertEquals(hot, server.hotWords);
		// Empty and all-space queries are not written to history either.
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "hisWords.lst").exists());

		search(s, "没有这个词");
		AppRun.waitUntil(() -> AppRun.texts(root, android.R.id.empty).contains("没有内容"), 20000);
		assertEquals(1, (int) server.hotWords.get("没有这个词"));
		// The local page gets the same no-match text, giving two empty views.
		s.findViewById(R.id.search_seg1).performClick();
		// both pages (the network page and the local one) show it
		AppRun.waitUntil(() -> AppRun.texts(root, android.R.id.empty).equals(Arrays.asList("没有内容", "没有内容")), 20000);
	}
}
