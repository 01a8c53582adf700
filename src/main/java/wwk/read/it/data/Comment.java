/*
 * One comment parsed from server JSON, with the nested article built only when articleItem is
 * present and the author object kept as raw JSON.
 */
package wwk.read.it.data;

import java.io.Serializable;

import wwk.common.json.JSONObject;
import wwk.common.util.JsonUtil;

public class Comment implements Serializable {
	private static final long serialVersionUID = 1L;

	public int userId;
	public int articleId;
	public String content;
	public String imageUrl;
	public String datetime;
	public String userName;
	public String headPortraitPath;
	public Article article;
	public JSONObject authorInfo;
	
	public Comment(JSONObject jsonObject) {
		super();
		// Using the fields' own initial values as defaults leaves both ids at 0 when their keys
		// are missing; the name comes from the key username.
		this.userId = JsonUtil.getInt(jsonObject, "userId", userId);
		this.articleId = JsonUtil.getInt(jsonObject, "articleId", articleId);
		this.content = JsonUtil.getString(jsonObject, "content");
		this.imageUrl = JsonUtil.getString(jsonObject, "imageUrl");
		this.userName = JsonUtil.getString(jsonObject, "username");
		this.datetime = JsonUtil.getString(jsonObject, "datetime");
		JSONObject jsonArticle = JsonUtil.getJsonObject(jsonObject, "articleItem");
		if (jsonArticle!=null) {
			this.article = new Article(jsonArticle);
		}
		this.authorInfo = JsonUtil.getJsonObject(jsonObject, "author");
	}
}
