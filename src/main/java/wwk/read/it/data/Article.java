/*
 * An article that can be filled from server JSON, from a row of the local SQLite table, or from a
 * Parcel, and written back to that table. insertOrUpdate finds the local row key from articleId
 * when needed, and the update methods return false until that key is positive. Static queries
 * build SQL for paging by category, keyword or read time and pass it to one private helper that
 * turns every cursor row into an Article. readState goes from 0 to 1 on the first
 * updateLastReadTime and from 1 to 2 in queryArticleIdReadTimesAndReset.
 */
package wwk.read.it.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wwk.common.json.JSONObject;
import wwk.common.sqlite.SqliteUtil;
import wwk.common.util.FileUtil;
import wwk.common.util.JsonUtil;
import wwk.common.util.StringUtil;
import wwk.common.util.SysUtil;

public class Article  implements Parcelable{

	public static final String cacheDir = "articles";	

	/**
	 * KReadTimes, KShareTimes, KCommentCount and KCollected are not columns in createTable, so
	 * those four values are never stored in or read from the table.
	 */
	private static final String KTableName = "list_table";
	private static final String KId = "id";
	private static final String KArticleId = "articleId";
	private static final String KTitle ="title";
	private static final String KHref ="href";
	private static final String KThumbnailUrl = "thumbnailUrl";
	private static final String KBriefDesc ="briefDesc";
	private static final String KDateTime ="datetime";
	private static final String KPageUrls ="pageUrls";
	private static final String KLastReadTime = "lastReadTime";
	private static final String KBookmarkOffset = "bookmarkOffset";
	private static final String KReadTimes = "readTimes";
	private static final String KShareTimes = "shareTimes";
	private static final String KCategoryCode = "categoryCode";
	private static final String KReadState ="readState";
	private static final String KHidden ="hidden";
	private static final String KCommentCount = "commentCount";
	private static final String KCollected = "collected";


	
	/**
	 * Local row key in list_table; 0 means the article is not stored or looked up yet.
	 */
	public int id;
	public int articleId; ///Web端的ID
	public String title;
	public String href;
	public String thumbnailUrl;
	public String briefDesc;
	public String datetime;

	public int categoryCode;
	public int readState;  ///0:未读 1:已读待上报 2:已上报
	/**
	 * Milliseconds from System.currentTimeMillis() held as a double; history queries only return
	 * rows above 0, and clearReadHis sets it back to 0.
	 */
	public double lastReadTime;
	public int bookmarkOffset;
	public int readTimes;
	/**
	 * Stays -1 until setWithJSONObject runs, which stores 0 when the key is missing.
	 */
	public int commentCount=-1;
	public int shareTimes;
	public boolean collected;
	
	private String provenanceUrl;  ///页面内容所在的网址
	private String provenanceName; ///页面内容所在网站的名称或者作者的笔名


	public Article() {}
	
	/// 根据服务器返回的Json生成对象
	/// @param jo
	public Article(JSONObject jo) {
		this.setWithJSONObject(jo);
	}

	/// 从数据库记录构建
	/// @param cursor
	public Article(Cursor cursor) {
		this.setWithCursor(cursor);
	}

	/**
	 * CREATE TABLE IF NOT EXISTS with thirteen columns leaves an existing table in its old layout.
	 * Afterwards the app version name is saved under the preference list_table_version when the
	 * stored value is missing or differs, ignoring case; that record alone changes no table.
	 */
	public static void createTable(Context context, SqliteUtil dbHelper){
		String sql = String.format("create table if not exists %s(", Article.KTableName);
		StringBuffer bf = new StringBuffer(sql);
		sql = String.format("%s %s,",Article.KId,"integer PRIMARY KEY");
		bf.append(sql);
		sql = String.format("%s %s,", Article.KArticleId, "integer");
		bf.append(sql);
		sql = String.format("%s %s,",Article.KTitle,"nvarchar(300)");
		bf.append(sql);
		sql = String.format("%s %s,", Article.KHref, "nvarchar(300)");
		bf.append(sql);
		sql = String.format("%s %s,",Article.KDateTime,"nvarchar(20)");
		bf.append(sql);
		sql = String.format("%s %s,",Article.KThumbnailUrl,"nvarchar(300)");
		bf.append(sql);
		sql = String.format("%s %s,",Article.KBriefDesc,"nvarchar(300)");
		bf.append(sql);
		sql = String.format("%s %s,",Article.KPageUrls,"nvarchar(300)");
		bf.append(sql);
		sql = String.format("%s %s,", Article.KLastReadTime, "double");
		bf.append(sql);
		sql = String.format("%s %s,", Article.KReadState, "integer");
		bf.append(sql);
		sql = String.format("%s %s,",Article.KBookmarkOffset,"integer");
		bf.append(sql);
		sql = String.format("%s %s,",Article.KCategoryCode,"integer");
		bf.append(sql);
		sql = String.format("%s %s)",Article.KHidden,"integer");
		bf.append(sql);
		sql = bf.toString();
		dbHelper.executeSql(sql);
		String tableVersionKey = String.format("%s_version", Article.KTableName);
		String currentDBVersion = FileUtil.getPreference(context, tableVersionKey);
		String currentAppVersionName = SysUtil.getVersionName(context);
		if (currentDBVersion==null || !currentDBVersion.equalsIgnoreCase(currentAppVersionName)){
			FileUtil.savePreference(context, tableVersionKey, currentAppVersionName);
		}
	}

	/**
	 * articleId keeps its current value when the key is absent, while the other ints fall back to
	 * 0. CollectItem calls this a second time with a nested object, and each call overwrites all
	 * ten fields it sets.
	 */
	protected void setWithJSONObject(JSONObject jo) {
		this.articleId = JsonUtil.getInt(jo, KArticleId, this.articleId);
		this.title = JsonUtil.getString(jo, KTitle);			
		this.href = JsonUtil.getString(jo, KHref);
		this.thumbnailUrl=JsonUtil.getString(jo, KThumbnailUrl);
		this.briefDesc = JsonUtil.getString(jo, KBriefDesc);
		this.datetime = JsonUtil.getString(jo, "datetime");
		this.categoryCode = JsonUtil.getInt(jo, "categoryCode", 0);
		this.readTimes = JsonUtil.getInt(jo, "readTimes", 0);
		this.commentCount = JsonUtil.getInt(jo, "commentCount", 0);
		this.shareTimes = JsonUtil.getInt(jo, "shareTimes", 0);
	}

	/// 从数据库构建
	/// @param rs
	private void setWithCursor(Cursor rs) {
		id = rs.getInt(rs.getColumnIndex(KId));
		articleId = rs.getInt(rs.getColumnIndex(KArticleId));
		this.title = rs.getString(rs.getColumnIndex(KTitle));			
		this.href = rs.getString(rs.getColumnIndex(KHref));		
		this.briefDesc = rs.getString(rs.getColumnIndex(KBriefDesc));
		this.thumbnailUrl = rs.getString(rs.getColumnIndex(KThumbnailUrl));
		this.datetime = rs.getString(rs.getColumnIndex(KDateTime));
		this.categoryCode = rs.getInt(rs.getColumnIndex(KCategoryCode));
		this.lastReadTime = rs.getDouble(rs.getColumnIndex(KLastReadTime));
		this.bookmarkOffset = rs.getInt(rs.getColumnIndex(KBookmarkOffset));
		this.readState = rs.getInt(rs.getColumnIndex(KReadState));
	}

	/// 插入或更新新闻信息
	/// @param dbHelper
	public void insertOrUpdate(SqliteUtil dbHelper){
		insertOrUpdate(dbHelper,false);
	}

	/// 插入或更新新闻信息
	/// @param dbHelper
	public void insertOrUpdate(SqliteUtil dbHelper,boolean hidden){
		if (this.id==0 && this.articleId>0){
			String sql = String.format("select id from %s where %s=%d",KTableName, KArticleId, articleId);
			Cursor cur = dbHelper.query(sql);
			if (cur.moveToFirst()){
				id = cur.getInt(cur.getColumnIndex(KId));
			}
			cur.close();
		}
		if (id>0) {
			String whereClause = "";
			if (id>0)
				whereClause += "id=" + id;
			else
				whereClause += "articleId=" + articleId;
			String sql = String.format("update %s set %s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=? where %s",
					KTableName,
					KArticleId,KTitle,KHref,KDateTime,KThumbnailUrl,KBriefDesc,KCategoryCode,
					whereClause);
			dbHelper.executeSql(sql, new Object[]{articleId,title,href,datetime,thumbnailUrl,briefDesc,categoryCode});
		}
		else {
			String sql = String.format("insert into %s(%s,%s,%s,%s,%s,%s,%s,%s,%s) values(?,?,?,?,?,?,?,?,?)",
					KTableName,
					KArticleId,KTitle,KHref,KDateTime,KThumbnailUrl,KBriefDesc,
					KLastReadTime, KCategoryCode,KHidden);
			boolean ok = dbHelper.executeSql(sql, new Object[]{articleId,title,href,datetime,thumbnailUrl,briefDesc,
					lastReadTime,categoryCode,hidden==true?1:0});
			if (ok)
				id = dbHelper.lastInsertRowId(KTableName);
		}
	}

	/// 更新书签位置信息
	/// @return 是否更新成功
	/// @param dbHelper
	/// @param newBookmarkOffset
	public boolean  updateBookmarkOffset(SqliteUtil dbHelper,int newBookmarkOffset){
		if (id<=0) return false;
		bookmarkOffset = newBookmarkOffset;
		String sql = String.format("update %s set %s=%d where %s=%d",KTableName,KBookmarkOffset,bookmarkOffset,KId,id);
		return dbHelper.executeSql(sql);
	}

	/// 更新文章被阅读时间
	/// @param dbHelper
	/// @return
	public boolean updateLastReadTime(SqliteUtil dbHelper) {
		if (id<=0) return false;
		lastReadTime = System.currentTimeMillis(); 
		String sql;
		if (readState<=0){
			readState = 1;
			sql = String.format("update %s set %s=%f,%s=%d where %s=%d",
					KTableName, KLastReadTime, lastReadTime, KReadState, readState, KId, id);
		}
		else {
			sql = String.format("update %s set %s=%f where %s=%d",
					KTableName,KLastReadTime,lastReadTime,KId,id);
		}
		return dbHelper.executeSql(sql);
	}

	/// 更新缩略图的URL
	/// @param dbHelper
	/// @param url
	/// @return
	public boolean updateSetThumbnailUrl(SqliteUtil dbHelper,String url) {
		if (id<=0) return false;
		String sql = String.format("update %s set %s=? where %s=%d",KTableName,KThumbnailUrl,KId,id);
		boolean ok = dbHelper.executeSql(sql, new Object[]{url});
		if (ok) thumbnailUrl = url;
		return ok;
	}

	/// 更新分类代码
	/// @param dbHelper
	/// @param newCategoryCode
	/// @return
	public boolean updateCategoryCode(SqliteUtil dbHelper, int newCategoryCode) {
		if (id<=0) return false;
		String sql = String.format("update %s set %s=%d where %s=%d",KTableName,KCategoryCode, newCategoryCode, KId, id);
		boolean ok = dbHelper.executeSql(sql);
		if (ok) categoryCode = newCategoryCode;
		return ok;
	}

	/**
	 * Set only after a row is found, so loadFromDB queries until one succeeds and then never again
	 * for this object; it travels through a Parcel.
	 */
	private boolean loadedFromDB = false;
	
	/**
	 * Looks up by local id when positive, else by articleId; with neither positive it does
	 * nothing.
	 */
	public void loadFromDB(SqliteUtil dbHelper){
		if (loadedFromDB) return;
		String sql = null;
		if (id>0){
			sql = String.format("select * from %s where %s=%d",KTableName,KId,id);
		}
		else if (articleId>0) {
			sql = String.format("select * from %s where %s=%d", KTableName, KArticleId, articleId);
		}
		if (sql!=null) {
			Cursor cur = dbHelper.query(sql);
			if (cur.moveToFirst()) {
				this.setWithCursor(cur);
				loadedFromDB = true;
			}
			cur.close();
		}
	}

	/// 查询指定分类下的新文章（未隐藏）
	/// 		currentArticleId<=0 ： 返回该分类最新的20篇文章
	///			currentArticleId>0 ： 返回ArticleID大于该值的所有文章
	/// @param dbHelper
	/// @param currentArticleId
	/// @param categoryCode
	/// @return
	public static List<Article> queryFresh(SqliteUtil dbHelper, int currentArticleId, int categoryCode) {
		String querySql;
		if (currentArticleId<=0)
			querySql = String.format("select * from %s where %s=%d and %s=0 order by %s desc limit 0,20",
					Article.KTableName,KCategoryCode,categoryCode, KHidden, KArticleId);
		else
			querySql = String.format("select * from %s where %s=%d and %s>%d and %s=0 order by %s desc",
					Article.KTableName,KCategoryCode,categoryCode, KArticleId,currentArticleId, KHidden, KArticleId);
		return query(querySql, dbHelper);
	}

	///查询指定分类下的更多文章（未隐藏，最多20篇）
	/// 选取规则：
	///     currentArticleId<=0 : 从最新的文章开始返回
	///     currentArticleId>0 : 返回ArticleID小于该值的文章
	/// @param dbHelper
	/// @param currentArticleId
	/// @param categoryCode
	/// @return
	public static List<Article> queryMore(SqliteUtil dbHelper,	int currentArticleId, int categoryCode) {
		String querySql;
		if (currentArticleId<=0)
			querySql = String.format("select * from %s where %s=%d and %s=0 order by %s desc limit 0,20",
					KTableName,KCategoryCode,categoryCode, KHidden, KArticleId);
		else
			querySql = String.format("select * from %s where %s=%d and %s<%d and %s=0 order by %s desc limit 0,20",
					KTableName,KCategoryCode,categoryCode, KArticleId,currentArticleId,KHidden, KArticleId);
		return query(querySql, dbHelper);
	}

	/**
	 * Hidden rows are included and ordering is by local id, not articleId, at most 20 rows. With
	 * connectedId above 0 it pages from that local id: greater when connectedAsFresh, smaller
	 * otherwise. A null keyword throws NullPointerException at trim.
	 */
	public static List<Article> query(SqliteUtil dbHelper, String keyword, int connectedId, boolean connectedAsFresh) {
		// 关键字中的空白转为通配符，单引号转义
		String keywordTrimed = keyword.trim().replaceAll("\\s+", "%").replace("'", "''");
		String querySql;
		if (connectedId<=0)
			querySql = String.format("select * from %s where %s like '%%%s%%' or %s like '%%%s%%' order by %s desc limit 0,20",
					KTableName, KTitle, keywordTrimed, KBriefDesc, keywordTrimed, KId);
		else
			querySql = String.format("select * from %s where (%s like '%%%s%%' or %s like '%%%s%%') and %s%s%d order by %s desc limit 0,20",
					KTableName, KTitle, keywordTrimed, KBriefDesc, keywordTrimed, KId, (connectedAsFresh?">":"<"), connectedId, KId);
		return query(querySql, dbHelper);
	}


	/**
	 * History ordered by lastReadTime, newest first, at most 20, hidden rows included. readTime 0
	 * or less starts at the newest read; otherwise connectedAsFresh returns later reads and false
	 * earlier ones, still excluding cleared rows at 0.
	 */
	public static List<Article> query(SqliteUtil dbHelper, double readTime, boolean connectedAsFresh) {
		String querySql;
		if (readTime <= 0)
			querySql = String.format("select * from %s where %s>0 order by %s desc limit 0,20",
					KTableName,KLastReadTime,KLastReadTime);
		else if (connectedAsFresh)
			querySql = String.format("select * from %s where %s>%f order by %s desc limit 0,20",
					KTableName, KLastReadTime, readTime, KLastReadTime);
		else
			querySql = String.format("select * from %s where %s>0 and %s<%f order by %s desc limit 0,20",
					KTableName,KLastReadTime,KLastReadTime,readTime,KLastReadTime);
		return query(querySql, dbHelper);
	}

	/**
	 * Keeps every row and its readState but zeroes lastReadTime, which drops all rows from the
	 * history queries.
	 */
	public static void clearReadHis(SqliteUtil dbHelper) {	
		String sql = String.format("update %s set %s=0", KTableName, KLastReadTime);
		dbHelper.executeSql(sql);
	}

	public static void clearAllRecords(SqliteUtil dbHelper) {
		dbHelper.executeSql("delete from " + KTableName);
	}

	/**
	 * MAXCOUNT only sizes the list; queryFresh with a positive id can return more. On an empty
	 * result the cursor is already after the last row, so an empty list comes back.
	 */
	private static List<Article> query(String querySql, SqliteUtil dbHelper) {
		final int MAXCOUNT = 20;
		List<Article> result = new ArrayList<Article>(MAXCOUNT);
		Cursor rs = dbHelper.query(querySql);
		rs.moveToFirst();
		while (!rs.isAfterLast()){
			Article nl = new Article(rs);
			result.add(nl);
			rs.moveToNext();
		}
		rs.close();
		return result;
	}

	public String getProvenanceUrl() {
		if (this.provenanceUrl!=null && this.provenanceUrl.length()>0)
			return provenanceUrl;
		else
			return this.href;
	}

	public String getProvenanceName() {
		if (provenanceName!=null && provenanceName.length()>0)
			return provenanceName;
		String url = this.getProvenanceUrl();
		String result = StringUtil.captureByMatchingFirst(url, ".*?\\.(.+?)\\..*", 1);
		if (result==null || result.length()==0)
			result = StringUtil.captureByMatchingFirst(url,".*?//(.+?)\\..",1);
		return result;
	}
	
	public void setProvenanceName(String name) {
		this.provenanceName = name;
	}
	
	public void setProvenanceUrl(String url) {
		this.provenanceUrl = url;
	}

	/**
	 * Maps each category code, as a string, to the highest articleId among its visible rows;
	 * categories without visible rows are absent.
	 */
	public static Map<String, Integer> queryCategoryCodeTopArticleIdDic(SqliteUtil dbHelper) {
		Map<String, Integer> result = new HashMap<String, Integer>();
		String sql = String.format("select %s, max(%s) from %s where %s=0 group by %s order by %s",
				KCategoryCode, KArticleId, KTableName, KHidden, KCategoryCode, KCategoryCode);
		Cursor cur = dbHelper.query(sql);
		cur.moveToFirst();
		while (!cur.isAfterLast()){
			int categoryCode = cur.getInt(0);
			int topArticleId = cur.getInt(1);
			result.put(String.valueOf(categoryCode), topArticleId);
			cur.moveToNext();
		}
		cur.close();
		return result;
	}

	/// 查询各个分类上的最新新闻ID,和库存最底部的ID
	/// @param allowValues 需要查询的分类代码
	/// @param dbHelper
	/// @return
	public static Map<String, String> queryCategoryCodeTopBottomArticleIdDic(List<Integer> allowValues, SqliteUtil dbHelper) {
		Map<String, String> result = new HashMap<String, String>();
		StringBuffer allowValueSql = new StringBuffer();
		// Each code gets a trailing comma and the last one is cut below, so [1, 3] becomes 1,3.
		for (Integer v : allowValues){
			allowValueSql.append(v.intValue()).append(",");
		}		
		String sql = String.format("select %s, max(%s),min(%s) from %s where %s=0 and %s in (%s) group by %s order by %s",
				KCategoryCode, KArticleId,KArticleId, KTableName,KHidden,KCategoryCode,
				allowValueSql.length() > 0 ? allowValueSql.substring(0, allowValueSql.length() - 1) : allowValueSql,
				KCategoryCode, KCategoryCode);
		Cursor cur = dbHelper.query(sql);
		cur.moveToFirst();
		while (!cur.isAfterLast()){
			int categoryCode = cur.getInt(0);
			int topArticleId = cur.getInt(1);
			int bottomArticleId = cur.getInt(2);
			// Both ids, such as 42,30, when they differ. A category with a single article gives just
			// its id, such as 42.
			if (bottomArticleId>=topArticleId)
				result.put(String.valueOf(categoryCode), String.format("%d", topArticleId));
			else
				result.put(String.valueOf(categoryCode),String.format("%d,%d", topArticleId,bottomArticleId));
			cur.moveToNext();
		}
		cur.close();
		return result;
	}

	/// 返回已读待上报（readState=1）的文章ID，以分号分隔，并将其状态置为2
	/// @param dbHelper
	/// @return 无此类文章时返回null
	public static String   queryArticleIdReadTimesAndReset(SqliteUtil dbHelper){
		String querySql = String.format("select %s from %s where %s=1",KArticleId, KTableName,KReadState);
		Cursor rs =  dbHelper.query(querySql);
		String result = null;
		if (rs.getCount()>0){
			StringBuffer beforeReportReadTimes = new StringBuffer(50);
			rs.moveToFirst();
			while (!rs.isAfterLast()){
				int articleid = rs.getInt(0);
				beforeReportReadTimes.append(String.format("%d;",articleid));
				rs.moveToNext();
			}
			if (beforeReportReadTimes.length()>0){
				querySql = String.format("update %s set %s=2 where %s=1",KTableName,KReadState,KReadState);
				dbHelper.executeSql(querySql);
			}
			result = beforeReportReadTimes.toString();
		}
		rs.close();
		return result;
	}
	

	///////////实现Parcelable接口以便进行系列化
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * Writes eighteen values that setWithParcel reads back in the same order; booleans go as a
	 * byte of 1 or 0, and a field added here must be read at the same position there.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(this.id);
		parcel.writeInt(this.articleId);
		parcel.writeString(this.title);
		parcel.writeString(this.href);
		parcel.writeString(this.thumbnailUrl);
		parcel.writeString(this.datetime);
		parcel.writeString(this.briefDesc);
		parcel.writeInt(this.categoryCode);
		parcel.writeDouble(this.lastReadTime);
		parcel.writeInt(this.bookmarkOffset);
		parcel.writeInt(this.readTimes);
		parcel.writeInt(this.readState);
		parcel.writeInt(this.commentCount);
		parcel.writeInt(this.shareTimes);
		parcel.writeByte((byte)(this.collected ? 1 : 0));
		parcel.writeString(this.provenanceUrl);
		parcel.writeString(this.provenanceName);
		parcel.writeByte((byte)(this.loadedFromDB ? 1 : 0));
	}

	/**
	 * Android's Parcelable contract uses this static CREATOR to rebuild articles, handing each
	 * Parcel to the Parcel constructor.
	 */
	public static final Parcelable.Creator<Article> CREATOR = new Creator<Article>() {
		@Override
		public Article[] newArray(int size) {
			return new Article[size];
		}

		@Override
		public Article createFromParcel(Parcel parcel) {
			return new Article(parcel);
		}
	};

	public Article(Parcel parcel){
		this.setWithParcel(parcel);
	}

	/// 从包中构建
	/// @param parcel
	protected void setWithParcel(Parcel parcel) {
		this.id = parcel.readInt();
		this.articleId = parcel.readInt();
		this.title = parcel.readString();
		this.href = parcel.readString();
		this.thumbnailUrl = parcel.readString();		
		this.datetime = parcel.readString();
		this.briefDesc = parcel.readString();
		this.categoryCode = parcel.readInt();
		this.lastReadTime = parcel.readDouble();
		this.bookmarkOffset = parcel.readInt();
		this.readTimes = parcel.readInt();
		this.readState = parcel.readInt();
		this.commentCount = parcel.readInt();
		this.shareTimes=parcel.readInt();
		this.collected = parcel.readByte() == 1;
		this.provenanceUrl = parcel.readString();
		this.provenanceName = parcel.readString();
		this.loadedFromDB = parcel.readByte() == 1;
	}
}
