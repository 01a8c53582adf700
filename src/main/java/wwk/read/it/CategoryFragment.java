/*
 * Shows the app's categories as a themed list and opens the articles of a tapped category.
 * onCreateView builds everything: it loads categories from the application's data source into a
 * CategoryAdapter, optionally appends a spacer footer, wires the click listener and applies theme
 * colors. A skin change reapplies those colors and redraws the rows. applyColors, addFooter and
 * onSkinChanged use the views and adapter assigned in onCreateView, so they only work after it has
 * run.
 */
package wwk.read.it;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import wwk.common.event.MessageBus;
import wwk.common.util.ViewUtils;
import wwk.common.widget.NavigationBar;
import wwk.read.it.config.AppConfig;
import wwk.read.it.adapter.CategoryAdapter;
import wwk.read.it.data.MessageType;
import wwk.read.it.model.CategoryItem;
import wwk.read.it.engine.TheApplication;
import wwk.read.it.engine.ThemeManager;

public class CategoryFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	private CategoryAdapter adapter;
	private ListView listView;
	private NavigationBar navigationBar;
	
	private void applyColors() {
		int bgColor = ThemeManager.getColor("bgColor");
		int dividerColor = ThemeManager.getColor("dividerColor");
		int navBgColor = ThemeManager.getColor("navBgColor");
		
		navigationBar.setBackgroundColor(navBgColor);
		listView.setBackgroundColor(bgColor);
		
		ColorDrawable divider = new ColorDrawable(dividerColor);
		listView.setDivider(divider);
		listView.setCacheColorHint(Color.TRANSPARENT); 
		// setDivider adopts the drawable's intrinsic height, which a ColorDrawable lacks, so the
		// 1-pixel height has to be set after it.
		listView.setDividerHeight(1);
	}
	
	// Footer view of the configured height, 100 when none is set
	private void addFooter() {
		int height = AppConfig.footerHeight;
		// Zero and negative heights both fall back to 100.
		if (height <= 0) height = 100;
		View v = ViewUtils.createSpacerView(getActivity(), height);
		listView.addFooterView(v);
	}
	
	@Override
	protected void onSkinChanged() {
		applyColors();
		// Rebuilding the rows lets them be drawn again under the new skin.
		adapter.notifyDataSetChanged();
	}
	
	public void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_category, container, false);
		
		Activity ctx = getActivity();
		
		navigationBar = (NavigationBar) view.findViewById(R.id.nav_bar);
		navigationBar.setTitle(getString(R.string.nav_bar_label_category));
		
		adapter = new CategoryAdapter(ctx);
		// loadCategories fills this list in place; 30 is only its starting capacity.
		List<CategoryItem> items = new ArrayList<CategoryItem>(30);
		TheApplication appState = 
				(TheApplication) ctx.getApplication();
		appState.dataSource.loadCategories(items);
		adapter.setItems(items);
		
		listView = (ListView) view.findViewById(android.R.id.list);
		// The footer is added before setAdapter below, the order older ListView versions require.
		if (appState.config.showFooter) {
			addFooter();
		}
		
		listView.setCacheColorHint(Color.TRANSPARENT); 
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		View emptyView = view.findViewById(android.R.id.empty);
		// The empty view is shown instead of the list when the adapter has no items.
		listView.setEmptyView(emptyView);
		
		applyColors();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The footer row comes after the adapter's items and opens nothing.
		if (position >= adapter.getCount()) {
			return;
		}
		// The category currently selected app-wide, compared with the tapped one.
		int selectedCatalog = ((TheApplication)getActivity().getApplication())
				.selectedCategoryId;
		
		CategoryItem c = (CategoryItem) this.adapter.getItem(position);
		if (c.id == selectedCatalog) {
			// 避免重复加载
			MessageBus.getInstance().post(MessageType.SwitchHomeTab);
		} else if (c.id >= 0) {
			// Ids below zero open nothing; otherwise the article list is added over R.id.category
			// on the back stack, so Back removes it with the reverse slide.
			CategoryArticleListFragment fragment = new CategoryArticleListFragment();
			fragment.setCategory(c.getTitle(), c.id);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right,
					R.anim.slide_in_left, R.anim.slide_out_right);
			ft.add(R.id.category, fragment , "fragment1");
			ft.addToBackStack(null);
			ft.commit();
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
