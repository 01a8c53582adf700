/*
 * Defines the app's message identifiers: integer codes built as offsets from a private base,
 * followed by string names.
 */
package wwk.read.it.data;

public class MessageType
{
	/**
	 * Codes run from BaseId + 1 to BaseId + 14, i.e. 1001 to 1014. A new code needs the next
	 * unused offset so that all values stay distinct.
	 */
	private static final int BaseId = 1000;

	/**
	 * 显示新的数量
	 */
	public static final int ShowNewCount = BaseId + 1;
	
	/**
	 * 切换主页签
	 */
	public static final int SwitchHomeTab = BaseId + 2;
	
	/**
	 * 刷新底部指示条
	 */
	public static final int RefreshIndicate = BaseId + 3;
	
	/**
	 * 移走广告条幅
	 */
	public static final int RemoveAdBanner = BaseId + 4;
	
	/**
	 * 显示全局通知信息
	 */
	public static final int ShowGlobalInfoDialog = BaseId + 5;

	/**
	 * 显示内容碎片
	 */
	public static final int ShowArticleFragment = BaseId + 6;
	
	public static final int RefreshCategoryList = BaseId + 7;
	
	public static final int RefreshArticleList = BaseId + 8;
	
	public static final int SwitchSensor = BaseId + 9;
	
	public static final int EnterForeground = BaseId + 10;
	public static final int EnterBackground = BaseId + 11;
	
	
	public static final int SearchHisCleared = BaseId + 12;
	
	public static final int ReadHisCleared = BaseId + 13;
	
	public static final int ClearArticleList = BaseId + 14;
	
	
	/**
	 * These notifications are named by strings rather than int codes, and each string equals its
	 * constant's name.
	 */
	public static final String RefreshPointsFragment = "RefreshPointsFragment";
	public static final String NotifyLoginSuccess = "NotifyLoginSuccess";
	public static final String NotifyDecollectArticle = "NotifyDecollectArticle";
	public static final String NotifyExtractModified = "NotifyExtractModified";
	
	public static final String NotifySkinChanged = "NotifySkinChanged";
	
	public static final String NotifySerachLocalList = "NotifySerachLocalList";
	public static final String NotifySerachNetList = "NotifySerachNetList";
	
	public static final String NotifyImageReady = "NotifyImageReady";
}
