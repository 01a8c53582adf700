/*
 * Runs the search screen: a query box whose edits feed a short suggestion list, a two-segment
 * switch kept in step with a pager of result fragments, and a hot-words web view toggled from the
 * navigation bar. Each edit, and each gain of focus, splits the trimmed query into its earlier
 * words and its last word, then asks hotWordsAdapter for suggestions. Submitting stores the query
 * as history and broadcasts it under the action for the checked segment. It then hides the web
 * view and empties the suggestions. The web view's visibility survives re-creation under
 * "webViewVisibility".
 */
package wwk.read.it;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Arrays;
import java.util.List;

import wwk.common.widget.NavigationBar;
import wwk.read.it.adapter.HotWordsAdapter;
import wwk.read.it.adapter.SearchFragmentAdapter;
import wwk.read.it.adapter.SimpleTextListAdapter;
import wwk.read.it.engine.SkinManager;

public class SearchActivity extends BaseFragmentActivity implements SearchView.OnQueryTextListener, View.OnFocusChangeListener, RadioGroup.OnCheckedChangeListener, HotWordsAdapter.HotWordsAdapterInterface, AdapterView.OnItemClickListener{
	
	private NavigationBar navigationBar;
	private SegmentedGroup segView;
	private SearchView searchView;
	private ViewPager viewPager;
	private WebView webView;
	private ListView autoListView;
	/**
	 * Shown whenever the suggestion list has items. Tapping it hides it and clears the query
	 * focus, and onFocusChange then hides the suggestion list.
	 */
	private Button maskButton;
	private SimpleTextListAdapter autoAdapter;
	private HotWordsAdapter hotWordsAdapter;
	
	/**
	 * Cap on how many suggestions are passed to getFilteredList.
	 */
	private static int MaxAutoListCount = 6;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main_search);
        navigationBar = (NavigationBar) findViewById(R.id.navBar);
        navigationBar.setTitle(getString(R.string.search));
        Button button = (Button) navigationBar.addRightButton(R.layout.common_button);
        button.setText(getString(R.string.hotWords));
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Switches between VISIBLE and INVISIBLE, so the web view keeps its layout space
				// while hidden.
				if( webView.getVisibility() == View.VISIBLE )
					webView.setVisibility(View.INVISIBLE);
				else
					webView.setVisibility(View.VISIBLE);
			}
		});
        segView = (SegmentedGroup) navigationBar.setTitleView(R.layout.search_seg).findViewById(R.id.search_seg);
        segView.setOnCheckedChangeListener(this);
        
        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(this);
        
        viewPager = (ViewPager )findViewById(R.id.viewPager);
		FragmentManager fragmentManager = getSupportFragmentManager();
		SearchFragmentAdapter fragmentPagerAdapter = new SearchFragmentAdapter(fragmentManager);
		viewPager.setAdapter(fragmentPagerAdapter);
		setViewPagerListener(viewPager);
		
		webView = (WebView)findViewById(R.id.webView);
		if( savedInstanceState != null ){
			int visibility = savedInstanceState.getInt("webViewVisibility");
			webView.setVisibility(visibility);
		}
		
		autoListView = (ListView)findViewById(R.id.autoList);
		autoListView.setOnItemClickListener(this);
		
		autoAdapter = new SimpleTextListAdapter(this);
		autoListView.setAdapter(autoAdapter);
		
		maskButton = (Button) findViewById(R.id.maskButton);
		maskButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				maskButton.setVisibility(View.INVISIBLE);
				searchView.clearFocus();
			}
		});
		
		setSkinColor();
		hotWordsAdapter = new HotWordsAdapter(this, webView, this);
		hotWordsAdapter.initLoadHtml();
	}
	
	protected void setSkinColor(){
		super.setSkinColor();
		int navBgColor = SkinManager.getColor("navBgColor");
		int bgColor = SkinManager.getColor("bgColor");
		int textColor = SkinManager.getColor("textColor");
		float alpha = SkinManager.getFloatValue("alpha");
		
		navigationBar.setBackgroundColor(navBgColor);
		segView.setAlpha(alpha);
		
		this.searchView.setBackgroundColor(bgColor);
		// SearchView does not expose its text field, so the platform id is looked up by name to
		// recolor the typed text.
		int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView textView = (TextView) searchView.findViewById(id);
		textView.setTextColor(textColor);
		
		webView.setBackgroundColor(bgColor);
		
		autoAdapter.notifyDataSetChanged();
		autoListView.setBackgroundColor(bgColor);
	}
	
	protected void onSkinChanged(){
		setSkinColor();
	}
	
	public void onResume(){
		super.onResume();
		
	}
	
	public void onDestroy(){
		super.onDestroy();
		hotWordsAdapter.reset();
	}
	
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putInt("webViewVisibility", webView.getVisibility());
	}
	
	private void setViewPagerListener( ViewPager viewPager ){
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {	}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			
			@Override
			public void onPageSelected(int position) {
				// Keeps the segment in step with a swipe. onCheckedChanged then finds the pager
				// already on that page, so it neither moves it nor resubmits.
				int segId = segIdWithSegIndex(position);
				segView.check(segId);
			}
		});
	}
	
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int item = segIndexWithSegId(checkedId);
		// Only a segment tap reaches this branch. The resubmit sends the current query to the
		// newly shown page, and an empty query stops early in onQueryTextSubmit.
		if( viewPager.getCurrentItem() != item ){
			viewPager.setCurrentItem(item);
			String quary = searchView.getQuery().toString();
			this.onQueryTextSubmit(quary);
		}
	}

	private void showAutoList( String prefix, List<String> contents ){
		List<String> list = hotWordsAdapter.getFilteredList(prefix, contents, MaxAutoListCount); 
		this.autoAdapter.setItems(list);
		autoAdapter.notifyDataSetChanged();
		// The mask shows only for a non-null, non-empty list. onQueryTextSubmit passes null for
		// both arguments to clear it.
		if( list != null && list.size() > 0 )
			maskButton.setVisibility(View.VISIBLE);
		else
			maskButton.setVisibility(View.INVISIBLE);
	}
	
	
	public void onFocusChange(View v, boolean hasFocus) {
		if( v != searchView )
			return;
		if( hasFocus ){
			String text = this.searchView.getQuery().toString().trim();
			this.autoListView.setVisibility(View.VISIBLE);
			// Example: the query "java thr" gives the prefix "thr" and the earlier words ["java"].
			this.showAutoList(getLastWord(text), getWords(removeLastWord(text)) );
		}else{
			this.autoListView.setVisibility(View.INVISIBLE);
		}
	}

	public boolean onQueryTextChange(String newText) {
		String text = newText.trim();
		this.showAutoList( getLastWord(text), getWords(removeLastWord(text)) );
		return false;
	}
	
	/**
	 * Returns the text after the last space of the trimmed input, or the whole trimmed input if it
	 * has no space. "a b c" gives "c", and "" gives "". Only spaces count here, while getWords
	 * splits on any whitespace.
	 */
	private String getLastWord( String inStr ){
		String str = inStr.trim();
		int index = str.lastIndexOf(" ");
		if( index >= 0 && index < str.length() ){
			str = str.substring(index + 1);
		}
		return str;
	}
	
	/**
	 * The -1 limit keeps trailing empty strings. An empty input yields a one-element list holding
	 * "". The list is fixed-size and backed by the array.
	 */
	private List getWords( String inStr ){
		String str = inStr.trim();
		String[] array = str.split("\\s+", -1);
		return Arrays.asList(array);
	}
	
	/**
	 * Keeps everything up to and including the last space: "java thr" gives "java ", and a single
	 * word gives "". The index is found in the trimmed copy but applied to inStr, so callers here
	 * pass text that is already trimmed.
	 */
	private String removeLastWord( String inStr ){
		String str = inStr.trim();
		int index = str.lastIndexOf(" ");
		if(index >= 0)
			index++;
		else
			index = 0;
		return inStr.substring(0, index);
	}
	
	// Appends nextStr to prevStr, overlapping the longest case-insensitive suffix/prefix match
	private String mergeString( String prevStr, String nextStr ){
		int i = 0;
		// Tries overlap lengths from the longest down. At i = 0 both substrings are empty and
		// equal, so i never ends below 0. Example: "ab" and "bcd" overlap at 1, giving "abcd".
		// "java " and "thread" match only at 0, giving "java thread".
		for( i = nextStr.length(); i >= 0; i-- ){
			if( prevStr.length() < i )
				continue;
			String prevSubStr = prevStr.substring(prevStr.length() - i);
			String nextSubStr = nextStr.substring(0, i);
			if( prevSubStr.equalsIgnoreCase(nextSubStr) )
				break;
		}
		prevStr = prevStr.substring(0, prevStr.length() - i);
		prevStr += nextStr;
		return prevStr;
	}

	public boolean onQueryTextSubmit(String query) {
		if( TextUtils.isEmpty(query) )
			return false;
		hotWordsAdapter.addHisWord(query);
		// Segment 0 feeds SearchListNetFragment, and any other segment feeds
		// SearchListLocalFragment. Each fragment registers for one of these actions.
		int item = segIndexWithSegId( segView.getCheckedRadioButtonId() );
		if( item == 0 ){
			Intent intent = new Intent("NotifySerachNetList");
			intent.putExtra("keywords", query);
			sendBroadcast(intent);
		}else{
			Intent intent = new Intent("NotifySerachLocalList");
			intent.putExtra("keywords", query);
			sendBroadcast(intent);
		}
		
		this.searchView.clearFocus();
		this.webView.setVisibility(View.INVISIBLE);
		showAutoList( null, null );
		return true;
	}

	public void onHotWordsAdapterSelectWord(String word) {
		// Passing true also submits, so the word goes through onQueryTextSubmit.
		this.searchView.setQuery(word, true);
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Replaces the last typed word with the chosen suggestion, keeps the earlier words, then
		// submits the merged query.
		String text = (String)autoAdapter.getItem(position);
		String query = searchView.getQuery().toString().trim();
		String prevText = removeLastWord(query);
		text = mergeString(prevText, text);
		this.searchView.setQuery(text, true);
	}

	/**
	 * Any index other than 1 maps to search_seg0. In the reverse map, any id other than
	 * search_seg1 gives 0.
	 */
	private int segIdWithSegIndex( int index ){
		int segId = R.id.search_seg0;
		if( index == 1 ){
			segId = R.id.search_seg1;
		}
		return segId;
	}
	
	private int segIndexWithSegId( int segId ){
		int index = 0;
		if( segId == R.id.search_seg1 ){
			index = 1;
		}
		return index;
	}
}
