/*
 * Shared string keys: stored config file and directory names, preference keys, skin color keys,
 * HTML color keys and fragment tags.
 */
package wwk.read.it.data;

public class Constant {
	/**
	 * The two file names end in .json, while ConfigDir names a directory.
	 */
	public static final String KAccountFileName = "account.json";
	public static final String KServerSettingFileName= "serverSetting.json";
	public static final String ConfigDir = "config";
	public static final String KPointsPageVisited = "pointsPageVisited";
	public static final String KGoodsPageVisited = "goodsPageVisited";
	/**
	 * Format with a category code, so code 3 gives category_3_updatetime.
	 */
	public static final String KLastUpdateKeyFormat = "category_%d_updatetime";
	/**
	 * Skin keys are bare names, while the HTML color keys below carry an html. prefix.
	 */
	public static final String skinBgColor = "bgColor";
	public static final String skinTextColor = "textColor";
	public static final String skinDividerColor = "dividerColor";
	public static final String skinAlpha = "alpha";
	public static final String skinMarkTextColor = "markTextColor";
	
	
	public static final String htmlBodyBgColor = "html.bodyBgColor";
	public static final String htmlBodyTextColor = "html.bodyTextColor";
	public static final String htmlHeadBgColor = "html.headBgColor";
	public static final String htmlHeadTextColor = "html.headTextColor";
	public static final String htmlProcedureBgColor = "html.procedureBgColor";
	public static final String htmlToolBarBgColor = "html.toolBarBgColor";
	public static final String htmlToolBarBorderColor = "html.toolBarBorderColor";
	public static final String htmlToolBarButtonBgColor = "html.toolBarButtonBgColor";
	public static final String htmlToolBarButtonBorderColor = "html.toolBarButtonBorderColor";
	public static final String htmlToolBarButtonTextColor = "html.toolBarButtonTextColor";

	public static final String ArticleFragmentTag = "ArticleFragmentTag";
	public static final String CommentListFragmentTag = "CommentListFragmentTag";

}
