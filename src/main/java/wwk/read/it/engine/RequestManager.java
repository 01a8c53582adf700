/*
 * Builds and starts every network request the reading app sends to its server: article lists and
 * counts, article bodies and info, read counts, account, payment, location, social actions and
 * admin edits. Each static method formats a query or form string, combines it with the server base
 * from HelloJni through a per-endpoint URL format, and creates an HttpEngine bound to the caller's
 * HttpResponseInterface. It then attaches the same header set taken from AppData, starts the
 * request and returns the engine. GET methods put parameters in the URL, while POST methods pass
 * the server alone to the format and send the parameters as a form body. A single static waiting
 * dialog is shared by every screen through the show and hide pair.
 */
package wwk.read.it.engine;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

import wwk.common.adapter.BaseListAdapter.ListDataType;
import wwk.common.http.HttpEngine;
import wwk.common.http.HttpEngineManager;
import wwk.common.http.HttpResponseInterface;
import wwk.common.sqlite.SqliteUtil;
import wwk.common.util.StringUtil;
import wwk.common.util.SysUtil;
import wwk.common.widget.CustomDialog;
import wwk.read.it.R;
import wwk.read.it.data.AppData;
import wwk.read.it.data.Article;
import wwk.read.it.data.Category;

/**
 * Holds no instance state; everything is static, and the only shared mutable value is the waiting
 * dialog slot below.
 */
public class RequestManager {

	/**
	 * Shared by every caller in the process; null whenever no dialog is being tracked.
	 */
	private static Dialog waitingDialog = null;

	/**
	 * Overwrites the slot without dismissing what it held, so two calls in a row leave the first
	 * dialog on screen and only the second reachable by hideWaitingDialog. The resource ids supply
	 * the message text, layout, loading animation and dialog style.
	 */
	public static void showWaitingDialog(Context context) {
		waitingDialog = CustomDialog.showWaitingDialog(
				context, 
				R.string.waiting, 
				R.layout.common_waiting_dialog, 
				R.anim.common_loading, 
				R.style.common_loading_dialog);

	}

	/**
	 * Clearing the slot after dismiss makes a second call, or a call with nothing shown, a no-op.
	 */
	public static void hideWaitingDialog() {
		if (null != waitingDialog) {
			waitingDialog.dismiss();
			waitingDialog = null;
		}
	}

	/**
	 * Refresh asks for items newer than the given id through topItemId, and any other ListDataType
	 * asks for older ones through lastItemId. For example, Refresh with categoryCode 5 and id 120
	 * gives "categoryCode=5&topItemId=120", and a load-more with id 80 gives
	 * "categoryCode=5&lastItemId=80".
	 */
	public static HttpEngine requestArticleList(
			Context context,
			AppData appData,
			int categoryCode, 
			int topOrBottomItemId,
			ListDataType listDataType,
			HttpResponseInterface httpResponseInterface)  {             //请求文章列表
		String param = "";
		if (ListDataType.Refresh == listDataType) {
			param = String.format("categoryCode=%d&topItemId=%d", categoryCode, topOrBottomItemId);
		}
		else {
			param = String.format("categoryCode=%d&lastItemId=%d", categoryCode, topOrBottomItemId);			
		}
		// The URL format takes the server first and the query string second; the GET methods below
		// keep that argument order.
		String requestUrl = String.format(HelloJni.getArticleListUrlformat(), HelloJni.getServer(), param);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		// Every method attaches these same values, read from appData at call time, so a changed
		// verify token or user id only affects requests started afterwards.
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		// Storing the enum ordinal on the engine lets whoever holds the returned engine tell a
		// refresh from a load-more; reordering the ListDataType constants changes these numbers.
		httpEngine.tag = listDataType.ordinal();
		// The no-argument request() sends no body; the engine is returned only after this call has
		// been made.
		httpEngine.request();	
		return httpEngine;
	}

	/**
	 * The combined category and id string is inserted as given, without URL encoding, so the
	 * caller must already have built it in the form the server reads. No tag is set here, so the
	 * engine keeps whatever tag HttpEngine starts with.
	 */
	public static HttpEngine requestArticleListBatch(
			Context context,
			AppData appData,
			String categoryCodeTopBottomItemIds,
			HttpResponseInterface httpResponseInterface)  {             //批量请求文章列表
		String param = String.format("categoryCodeTopBottomItemIds=%s", categoryCodeTopBottomItemIds);
		String requestUrl = String.format(HelloJni.getArticleListBatchUrlformat(), HelloJni.getServer(), param);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.request();	
		return httpEngine;
	}

	/**
	 * Sends one "code,id;" pair for every category under rootCategory whose code is not negative,
	 * taking the id from the map keyed by the code as a decimal string and using 0 when the key is
	 * absent. For codes 3, 7 and -1 with a map of {"3": 40}, the string becomes "3,40;7,0;"; the
	 * trailing semicolon is kept. With no eligible category, the parameter is empty.
	 */
	public static HttpEngine requestListNewCount(
			Context context,
			AppData appData,
			Category rootCategory,
			Map<String, Integer> categoryCodeTopLastItemIdsMap,
			HttpResponseInterface httpResponseInterface)  {             //请求列表新文章数量
		StringBuffer categoryCodeTopLastItemIds = new StringBuffer();
		// 30 is only the starting capacity; the list grows if there are more categories.
		List<Category> categoryList = new ArrayList<Category>(30);
		rootCategory.getAllCategories(categoryList);
		for (Category category : categoryList) {
			// Code 0 is included, and only negative codes are skipped.
			if (0 <= category.code) {
				String categoryCode = String.valueOf(category.code);					
				// The containsKey check stops get() from returning null, which would fail when
				// unboxed into the Integer argument; the map key must be the String form of the
				// code, not an Integer.
				categoryCodeTopLastItemIds.append(String.format("%s,%d;", categoryCode, categoryCodeTopLastItemIdsMap.containsKey(categoryCode) ? categoryCodeTopLastItemIdsMap.get(categoryCode) : 0));
			}
		}
		// The joined pairs form the whole parameter with no "name=" prefix, unlike the other list
		// requests, so any key name has to come from the URL format.
		String param = categoryCodeTopLastItemIds.toString();
		String requestUrl = String.format(HelloJni.getListNewCountUrlFormat(), HelloJni.getServer(), param);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context,
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		// Both timeout values are raised to 60, compared with 5 for the config request; they must
		// be set before request() to apply to this call.
		httpEngine.setTimeout(60, 60);
		httpEngine.request();	
		return httpEngine;
	}

	/**
	 * Refresh always sends pageNo=0 and ignores the pageNo argument. Load-more sends the last id
	 * together with the given page, for example "lastItemId=300&pageNo=2" for id 300 and page 2.
	 */
	public static HttpEngine requestHotReadArticleList(
			Context context,
			AppData appData,
			int topOrBottomItemId, 
			ListDataType listDataType,
			int pageNo, 
			HttpResponseInterface httpResponseInterface)  { //请求最热文章列表
		String param = "";
		if (ListDataType.Refresh == listDataType) {
			param = String.format("topItemId=%d&pageNo=0", topOrBottomItemId);
		}
		else {
			param = String.format("lastItemId=%d&pageNo=%d", topOrBottomItemId, pageNo);
		}
		String requestUrl = String.format(HelloJni.getHotReadArticleListUrlformat(), HelloJni.getServer(), param);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.tag = listDataType.ordinal();
		httpEngine.request();	
		return httpEngine;
	}

	/**
	 * Uses the same refresh and load-more scheme as the hot-read list, but with its own URL
	 * format.
	 */
	public static HttpEngine requestHotCommentArticleList(
			Context context,
			AppData appData,
			int topOrBottomItemId, 
			ListDataType listDataType,
			int pageNo, 
			HttpResponseInterface httpResponseInterface)  { //请求最热评论文章列表
		String param = "";
		if (ListDataType.Refresh == listDataType) {
			param = String.format("topItemId=%d&pageNo=0", topOrBottomItemId);
		}
		else {
			param = String.format("lastItemId=%d&pageNo=%d", topOrBottomItemId, pageNo);
		}
		String requestUrl = String.format(HelloJni.getHotCommentArticleListUrlformat(), HelloJni.getServer(), param);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.tag = listDataType.ordinal();
		httpEngine.request();	
		return httpEngine;
	}

	/**
	 * Keywords are encoded with URLEncoder, so a space becomes "+" and "&" becomes "%26" and
	 * cannot split the query. For "java io", Refresh and id 10, the query is
	 * "keywords=java+io&topItemId=10&pageNo=0". If encoding throws, the raw title is kept, though
	 * UTF-8 is a charset every Java platform must support.
	 */
	public static HttpEngine requestNetSearchArticleList(
			Context context,
			AppData appData,
			String matchTitle, 
			int topOrBottomItemId, 
			ListDataType listDataType,
			int pageNo, 
			HttpResponseInterface httpResponseInterface) { //请求搜索文章列表
		try {
			matchTitle = URLEncoder.encode(matchTitle, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String param = "";
		if (ListDataType.Refresh == listDataType) {
			param = String.format("keywords=%s&topItemId=%d&pageNo=0", matchTitle, topOrBottomItemId);
		}
		else {
			param = String.format("keywords=%s&lastItemId=%d&pageNo=%d", matchTitle, topOrBottomItemId, pageNo);
		}
		String requestUrl = String.format(HelloJni.getNetSearchArticleListUrlformat(), HelloJni.getServer(), param);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.tag = listDataType.ordinal();
		// This request also gets the longer 60/60 timeouts, like the new-count request.
		httpEngine.setTimeout(60, 60);
		httpEngine.request();	
		return httpEngine;
	}

	/**
	 * The paging cursor here is a collect id, not an article id. The userId argument goes into the
	 * query, while the headers still carry appData's user id, so the two can differ.
	 */
	public static HttpEngine requestCollectArticleList(
			Context context,
			AppData appData,
			int userId, 
			int topOrBottomCollectId, 
			ListDataType listDataType,
			HttpResponseInterface httpResponseInterface) { //请求收藏列表
		String param = "";
		if (ListDataType.Refresh == listDataType) {
			param = String.format("userId=%d&topCollectId=%d", userId, topOrBottomCollectId);
		}
		else {
			param = String.format("userId=%d&lastCollectId=%d", userId, topOrBottomCollectId);
		}
		String requestUrl = String.format(HelloJni.getCollectItemListUrlformat(), HelloJni.getServer(), param);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.tag = listDataType.ordinal();
		httpEngine.request();	
		return httpEngine;
	}	

	/**
	 * Works like the collect list, but pages by extract id through topExtractId and lastExtractId.
	 */
	public static HttpEngine requestExtractList(
			Context context,
			AppData appData,
			int userId, 
			int topOrBottomExtractId, 
			ListDataType listDataType,
			HttpResponseInterface httpResponseInterface) { //请求摘录列表
		String param = "";
		if (ListDataType.Refresh == listDataType) {
			param = String.format("userId=%d&topExtractId=%d", userId, topOrBottomExtractId);
		}
		else {
			param = String.format("userId=%d&lastExtractId=%d", userId, topOrBottomExtractId);
		}
		String requestUrl = String.format(HelloJni.getExtractItemListUrlformat(), HelloJni.getServer(), param);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.tag = listDataType.ordinal();
		httpEngine.request();	
		return httpEngine;
	}	

	/**
	 * The archive URL and title are both URL-encoded, so characters such as "?", "&" or "=" inside
	 * them stay within their own parameter instead of adding new ones to the outer query.
	 */
	public static HttpEngine requestArticle(
			Context context,
			AppData appData,
			int articleId,
			String archiveUrl,
			String optionalTitle,
			HttpResponseInterface httpResponseInterface) { //请求文章内容
		String title = StringUtil.urlEncode(optionalTitle, "utf-8");
		String param = String.format("articleId=%d&url=%s&title=%s", articleId, StringUtil.urlEncode(archiveUrl, "utf-8"), title);
		String requestUrl =  String.format(HelloJni.getArticleUrlformat(), HelloJni.getServer(), param);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.request();	
		return httpEngine;
	}

	/**
	 * Does nothing when HttpEngineManager reports no network. The query returns the accumulated
	 * read counts as one string and resets them in the same call, and only a non-empty string is
	 * submitted. The null callback and void return mean the caller never sees the outcome.
	 */
	public static void checkSubmitReadTimes(
			Context context,
			AppData appData,
			SqliteUtil sqliteUtil) {
		if (HttpEngineManager.isNetworkAvailable(context)) {
			// The reset happens here, before the POST is started, so counts recorded after this
			// point begin from zero again.
			String articleIdStringList = Article.queryArticleIdReadTimesAndReset(sqliteUtil);
			if (!TextUtils.isEmpty(articleIdStringList)) {
				submitReadTimes(context, appData, articleIdStringList, null);			
			}
		}
	}

	/**
	 * Called only from checkSubmitReadTimes. It posts a form body in which the article list is
	 * inserted unencoded, and it sends userId 0 when the user is not logged in, even though the
	 * headers still carry contextData.userId.
	 */
	private static HttpEngine submitReadTimes(
			Context context,
			AppData appData,
			String articleIdStringList,
			HttpResponseInterface httpResponseInterface) { //提交阅读次数
		// POST formats take only the server; the parameters travel in the body instead of the URL.
		String requestUrl = String.format(HelloJni.getSubmitReadTimesUrlformat(), HelloJni.getServer());
		String param = String.format("param=%s&userId=%d", articleIdStringList, appData.contextData.login ? appData.contextData.userId : 0);
		byte[] data = null;
		try {
			// The body is sent as UTF-8 bytes through request(byte[]); if the conversion threw,
			// data would stay null.
			data = param.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.setMethod(HttpEngine.Method.POST);
		httpEngine.setContentType("application/x-www-form-urlencoded");
		httpEngine.request(data);
		return httpEngine;
	}

	/**
	 * Sends the app's version name from SysUtil together with a fixed resourceVersion of 1.0; the
	 * 5/5 timeouts are the shortest of any request here.
	 */
	public static HttpEngine requestConfigData(
			Context context,
			AppData appData,
			HttpResponseInterface httpResponseInterface)  {             //请求配置数据
		String version = SysUtil.getVersionName(context);
		String param = String.format("version=%s&resourceVersion=1.0", version);
		String requestUrl = String.format(HelloJni.getConfigDataUrlformat(), HelloJni.getServer(), param);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.setTimeout(5, 5);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.request();	
		return httpEngine;
	}

	/**
	 * Values are placed by position: orderId fills "offer", productId fills "desc", money fills
	 * "synId" and currency fills "userId". %f prints six decimals, so 12.5 becomes "12.500000".
	 * Each %d needs an int or long argument; passing a double there throws
	 * IllegalFormatConversionException. The body is sent as UTF-8 bytes, like the read-count
	 * submit.
	 */
	public static HttpEngine submitDiffoffer(
			Context context,
			AppData appData,
			int orderId,
			String productId,
			double money,
			int currency,
			HttpResponseInterface httpResponseInterface)  {             //提交差价表
		String requestUrl = String.format(HelloJni.getSubmitDiffOfferUrlformat(), HelloJni.getServer());
		String param = String.format("offer=%d&desc=%s&synId=%f&userId=%d", orderId, productId, money, currency);
		byte[] data = null;
		try {
			data = param.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.setMethod(HttpEngine.Method.POST);
		httpEngine.setContentType("application/x-www-form-urlencoded");
		httpEngine.request(data);
		return httpEngine;
	}

	/**
	 * Posts only the user id, as "userId=9" for user 9, passing the string form to request(String)
	 * rather than bytes.
	 */
	public static HttpEngine requestOffer(
			Context context,
			AppData appData,
			int userId,
			HttpResponseInterface httpResponseInterface)  {
		String requestUrl = String.format(HelloJni.getOfferUrlformat(), HelloJni.getServer());
		String param = String.format("userId=%d", userId);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.setMethod(HttpEngine.Method.POST);
		httpEngine.setContentType("application/x-www-form-urlencoded");
		httpEngine.request(param);
		return httpEngine;	
	}

	/**
	 * delOffer is sent as "cost", so delOffer 30 for user 9 gives "cost=30&userId=9".
	 */
	public static HttpEngine submitPayOffer(
			Context context,
			AppData appData,
			int delOffer,
			int userId,
			HttpResponseInterface httpResponseInterface)  {
		String requestUrl = String.format(HelloJni.getSubmitPayOfferUrlformat(), HelloJni.getServer());
		String param = String.format("cost=%d&userId=%d", delOffer, userId);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.setMethod(HttpEngine.Method.POST);
		httpEngine.setContentType("application/x-www-form-urlencoded");
		httpEngine.request(param);
		return httpEngine;	
	}		

	/**
	 * The permanent flag is sent as 1 or 0, and %f prints the month count with six decimals. Half
	 * a month added for user 9 at cost 30 without permanent VIP gives
	 * "permanent=0&month=0.500000&cost=30&userId=9".
	 */
	public static HttpEngine submitBuyAdExpire(
			Context context,
			AppData appData,
			float addMonth,
			boolean permanentVip,
			int delOffer,
			int userId,
			HttpResponseInterface httpResponseInterface)  {
		String requestUrl = String.format(HelloJni.getSubmitBuyAdExpireUrlformat(), HelloJni.getServer());
		String param = String.format("permanent=%d&month=%f&cost=%d&userId=%d", permanentVip ? 1 : 0, addMonth, delOffer, userId);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.setMethod(HttpEngine.Method.POST);
		httpEngine.setContentType("application/x-www-form-urlencoded");
		httpEngine.request(param);
		return httpEngine;
	}			

	/**
	 * Plain GET with no parameters; the current token reaches the server only through the headers.
	 */
	public static HttpEngine requestVerifyToken(
			Context context,
			AppData appData,
			HttpResponseInterface httpResponseInterface)  {
		String requestUrl = String.format(HelloJni.getVerifyTokenUrlformat(), HelloJni.getServer());
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.request();
		return httpEngine;
	}

	/**
	 * Plain GET with no parameters, so the server can identify the user only from the headers.
	 */
	public static HttpEngine requestSurroundingUserList(
			Context context,
			AppData appData,
			HttpResponseInterface httpResponseInterface)  {
		String requestUrl = String.format(HelloJni.getSurroundingUserListUrlformat(), HelloJni.getServer());
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.request();
		return httpEngine;
	}

	/**
	 * %f writes six decimals, so 31.2304 becomes "31.230400". The lint suppression covers
	 * String.format and case conversion done without an explicit Locale.
	 */
	@SuppressLint("DefaultLocale")
	public static HttpEngine submitLocation(
			Context context,
			AppData appData,
			double locationLatitude,
			double locationLongitude,
			HttpResponseInterface httpResponseInterface)  {
		String requestUrl = String.format(HelloJni.getSubmitLocationUrlformat(), HelloJni.getServer());
		String param = String.format("latitude=%f&longitude=%f", locationLatitude, locationLongitude);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.setMethod(HttpEngine.Method.POST);
		httpEngine.setContentType("application/x-www-form-urlencoded");
		httpEngine.request(param);
		return httpEngine;	
	}

	/**
	 * The password is hashed with StringUtil.md5 and lowercased, so only the digest goes into the
	 * body. Because that digest is sent without encoding, it must contain only URL-safe
	 * characters. The username is URL-encoded, and the userId argument is sent apart from the
	 * header user id.
	 */
	@SuppressLint("DefaultLocale")
	public static HttpEngine submitLogin(
			Context context,
			AppData appData,
			int userId,
			String username,
			String password,
			HttpResponseInterface httpResponseInterface)  {
		String requestUrl = String.format(HelloJni.getSubmitLoginUrlformat(), HelloJni.getServer());
		String encryptPassword = StringUtil.md5(password).toLowerCase();
		String param = String.format("userId=%d&username=%s&password=%s", userId, StringUtil.urlEncode(username, "utf-8"), encryptPassword);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.setMethod(HttpEngine.Method.POST);
		httpEngine.setContentType("application/x-www-form-urlencoded");
		httpEngine.request(param);
		return httpEngine;	
	}

	/**
	 * Username, email and introduction are URL-encoded because they may contain "&" or "="; the
	 * password is sent only as a lowercased MD5 digest, and gender is an integer.
	 */
	@SuppressLint("DefaultLocale")
	public static HttpEngine submitRegister(
			Context context,
			AppData appData,
			String username,
			String password,
			String email,
			int gender,
			String introduction,
			HttpResponseInterface httpResponseInterface)  {
		String requestUrl = String.format(HelloJni.getSubmitRegisterUrlformat(), HelloJni.getServer());
		String encryptPassword = StringUtil.md5(password).toLowerCase();
		String param = String.format("username=%s&password=%s&email=%s&gender=%d&introduction=%s", StringUtil.urlEncode(username, "utf-8"), encryptPassword,
				StringUtil.urlEncode(email, "utf-8"), gender, StringUtil.urlEncode(introduction, "utf-8"));
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.setMethod(HttpEngine.Method.POST);
		httpEngine.setContentType("application/x-www-form-urlencoded");
		httpEngine.request(param);
		return httpEngine;	
	}

	/**
	 * The old password is always hashed and sent. newPassword must not be null, because length()
	 * is called on it.
	 */
	@SuppressLint("DefaultLocale")
	public static HttpEngine submitEditRegister(
			Context context,
			AppData appData,
			int userId,
			String oldPassword,
			String newPassword,
			String email,
			int gender,
			String introduction,
			HttpResponseInterface httpResponseInterface)  {
		String requestUrl = String.format(HelloJni.getSubmitEditRegisterUrlformat(), HelloJni.getServer());
		String encryptOldPassword = StringUtil.md5(oldPassword).toLowerCase();
		String param = String.format("userId=%d&oldPassword=%s&email=%s&gender=%d&introduction=%s", userId, encryptOldPassword,
				StringUtil.urlEncode(email, "utf-8"), gender, StringUtil.urlEncode(introduction, "utf-8"));
		// An empty new password adds no "password" field. For example, oldPassword "a" with
		// newPassword "" sends only oldPassword, while a non-empty newPassword appends
		// "&password=" followed by its digest.
		if (newPassword.length() > 0) {
			String encryptNewPassword = StringUtil.md5(newPassword).toLowerCase();
			param += ("&password=" + encryptNewPassword);
		}
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.setMethod(HttpEngine.Method.POST);
		httpEngine.setContentType("application/x-www-form-urlencoded");
		httpEngine.request(param);
		return httpEngine;	
	}

	public static HttpEngine requestArticleInfo(
			Context context,
			AppData appData,
			int userId,
			int articleId,
			HttpResponseInterface httpResponseInterface)  { //请求文章信息
		String param = String.format("userId=%d&articleId=%d", userId, articleId);
		String requestUrl =  String.format(HelloJni.getArticleInfoUrlformat(), HelloJni.getServer(), param);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.request();	
		return httpEngine;
	}

	/**
	 * Exactly one of the two id lists gets the article, and the other is sent empty. For article
	 * 42 with isAdd true, the body is "userId=7&addArticleIds=42&deleteArticleIds=" for user 7.
	 * Appending to "" turns the int into its decimal text.
	 */
	@SuppressLint("DefaultLocale")
	public static HttpEngine submitCollect(
			Context context,
			AppData appData,
			int userId,
			int articleId,
			boolean isAdd,
			HttpResponseInterface httpResponseInterface)  {
		String requestUrl = String.format(HelloJni.getSubmitCollectUrlformat(), HelloJni.getServer());
		String addArticleIds = "";
		String deleteArticleIds = "";
		if (isAdd) {
			addArticleIds += articleId;
		}
		else {
			deleteArticleIds += articleId;
		}
		String param = String.format("userId=%d&addArticleIds=%s&deleteArticleIds=%s", userId, addArticleIds, deleteArticleIds);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.setMethod(HttpEngine.Method.POST);
		httpEngine.setContentType("application/x-www-form-urlencoded");
		httpEngine.request(param);
		return httpEngine;	
	}

	/**
	 * shareWay is inserted without encoding, so it must contain only characters that are safe in a
	 * form body.
	 */
	@SuppressLint("DefaultLocale")
	public static HttpEngine submitShare(
			Context context,
			AppData appData,
			int userId,
			int articleId,
			String shareWay,
			HttpResponseInterface httpResponseInterface)  {
		String requestUrl = String.format(HelloJni.getSubmitShareUrlformat(), HelloJni.getServer());
		String param = String.format("userId=%d&articleId=%d&shareWay=%s", userId, articleId, shareWay);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.setMethod(HttpEngine.Method.POST);
		httpEngine.setContentType("application/x-www-form-urlencoded");
		httpEngine.request(param);
		return httpEngine;	
	}

	/**
	 * The comment text is URL-encoded, so any "&" or "=" it contains stays within the content
	 * field.
	 */
	@SuppressLint("DefaultLocale")
	public static HttpEngine submitComment(
			Context context,
			AppData appData,
			int userId,
			int articleId,
			String content,
			HttpResponseInterface httpResponseInterface)  {
		String requestUrl = String.format(HelloJni.getSubmitCommentUrlformat(), HelloJni.getServer());
		String param = String.format("userId=%d&articleId=%d&content=%s", userId, articleId, StringUtil.urlEncode(content, "utf-8"));
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.setMethod(HttpEngine.Method.POST);
		httpEngine.setContentType("application/x-www-form-urlencoded");
		httpEngine.request(param);
		return httpEngine;	
	}

	/**
	 * Sends only the article id, with no paging cursor, so the whole list comes back in one
	 * response.
	 */
	public static HttpEngine requestCommentArticleList(
			Context context,
			AppData appData,
			int articleId,
			HttpResponseInterface httpResponseInterface)  { //请求文章评论列表
			String param = String.format("articleId=%d", articleId);
		String requestUrl = String.format(HelloJni.getCommentItemListUrlformat(), HelloJni.getServer(), param);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.request();	
		return httpEngine;
	}	

	/**
	 * The user id goes straight into the URL format as its second argument rather than as a
	 * "key=value" string, so the format itself must name the parameter.
	 */
	public static HttpEngine requestUserCommentList(
			Context context,
			AppData appData,
			int userId,
			HttpResponseInterface httpResponseInterface)  {	
		String requestUrl = String.format(HelloJni.getUserCommentItemListUrlformat(), HelloJni.getServer(), userId);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.request();
		return httpEngine;
	}

	/**
	 * apnsEnable is always sent as 1, and the device token is inserted without encoding.
	 */
	public static HttpEngine submitDeviceInfo(
			Context context,
			AppData appData,
			String deviceToken,
			HttpResponseInterface httpResponseInterface)  {
		String requestUrl = String.format(HelloJni.getSubmitDeviceUrlformat(), HelloJni.getServer());
		String param = String.format("deviceToken=%s&apnsEnable=1", deviceToken);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.setMethod(HttpEngine.Method.POST);
		httpEngine.setContentType("application/x-www-form-urlencoded");
		httpEngine.request(param);
		return httpEngine;	
	}

	/**
	 * The resource string is inserted into the URL as given, without encoding, so the caller
	 * supplies it in its final URL form.
	 */
	public static HttpEngine requestResource(
			Context context,
			AppData appData, 
			String resource,
			HttpResponseInterface httpResponseInterface)  { //请求资源
		String requestUrl = String.format(HelloJni.getResourceUrlformat(), HelloJni.getServer(), resource);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.request();	
		return httpEngine;
	}

	/**
	 * The keys are plural, but this method sends exactly one article id and one category code.
	 */
	public static HttpEngine submitAdminUpdateArticleCategory(
			Context context,
			AppData appData,
			int articleId, 
			int categoryCode,
			HttpResponseInterface httpResponseInterface)  {
		String requestUrl = String.format(HelloJni.getAdminUpdateArticleCategoryUrlformat(), HelloJni.getServer());
		String param = String.format("articleIds=%d&categoryCodes=%d", articleId, categoryCode);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.setMethod(HttpEngine.Method.POST);
		httpEngine.setContentType("application/x-www-form-urlencoded");
		httpEngine.request(param);
		return httpEngine;	
	}

	/**
	 * The whole id list is URL-encoded into a single value that forms the entire parameter, so any
	 * separators inside it survive the trip. GET is set explicitly even though no body is sent.
	 */
	public static HttpEngine submitAdminDeleteArticleContent(
			Context context,
			AppData appData,
			String articleIds,
			HttpResponseInterface httpResponseInterface)  {
		String param = StringUtil.urlEncode(articleIds, "utf-8");
		String requestUrl = String.format(HelloJni.getAdminDeleteArticleUrlformat(), HelloJni.getServer(), param);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.setMethod(HttpEngine.Method.GET);
		httpEngine.request();	
		return httpEngine;	
	}

	/**
	 * Posts the article id and push target as plain integers, for example
	 * "articleId=42&pushTarget=1".
	 */
	public static HttpEngine submitAdminPushArticleContent(
			Context context,
			AppData appData,
			int articleId, 
			int pushTarget,
			HttpResponseInterface httpResponseInterface)  {
		String requestUrl = String.format(HelloJni.getAdminPushArticleUrlformat(), HelloJni.getServer());
		String param = String.format("articleId=%d&pushTarget=%d", articleId, pushTarget);
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.setMethod(HttpEngine.Method.POST);
		httpEngine.setContentType("application/x-www-form-urlencoded");
		httpEngine.request(param);
		return httpEngine;
	}

	/**
	 * Wraps a single extract in an XML document of the form extracts, extract, then extractId,
	 * articleId and content. The XML text is then URL-encoded into the addXmlString field, and the
	 * user id comes from appData, not from a parameter.
	 */
	@SuppressLint("DefaultLocale")
	public static HttpEngine submitExtract(
			Context context,
			AppData appData,
			int articleId,
			int extractId,
			String content,
			HttpResponseInterface httpResponseInterface)  {
		String param = "";
		String requestUrl = String.format(HelloJni.getSubmitExtractUrlformat(), HelloJni.getServer());
		StringWriter stringWriter = new StringWriter();
		// The serializer writes into stringWriter, and the resulting text reaches param only after
		// the document has been completed.
		XmlSerializer xmlSerializer = Xml.newSerializer(); 
		// 给序列化器设置输出流       
		try {
			xmlSerializer.setOutput(stringWriter);
			// Writes an XML declaration with UTF-8 encoding and standalone set to true.
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", "extracts");
			{
				xmlSerializer.startTag("", "extract");
				{
					{ 
						xmlSerializer.startTag("", "extractId");
						xmlSerializer.text(extractId + "");  
						xmlSerializer.endTag("", "extractId"); 
					}
					{ 
						xmlSerializer.startTag("", "articleId");
						xmlSerializer.text(articleId + "");  
						xmlSerializer.endTag("", "articleId"); 
					}                         
					{ 
						xmlSerializer.startTag("", "content");
						// The serializer escapes markup characters such as "<" and "&" in the
						// content, so the extract text cannot break the XML structure.
						xmlSerializer.text(content);             
						xmlSerializer.endTag("", "content"); 
					}
				}
				xmlSerializer.endTag("", "extract");         
			}
			xmlSerializer.endTag("", "extracts"); 
			xmlSerializer.endDocument();

			// param is set only after endDocument succeeds. If any serializer call throws, param
			// stays empty, and the request is still sent with an empty addXmlString.
			param = stringWriter.toString();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		// URL encoding is needed here because the XML text contains "&", "=" and spaces that would
		// otherwise break apart the form body.
		param = String.format("userId=%d&addXmlString=%s", appData.contextData.userId, StringUtil.urlEncode(param, "utf-8"));
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface);
		httpEngine.addRequestHeaders(context, 
				appData.deviceInfo, 
				appData.contextData.verifyToken, 
				appData.serverSetting.encrypt,
				appData.contextData.userId);
		httpEngine.setUrl(requestUrl);
		httpEngine.setMethod(HttpEngine.Method.POST);
		httpEngine.setContentType("application/x-www-form-urlencoded");
		httpEngine.request(param);
		return httpEngine;	
	}
}
