/*
 * Builds an extract record from a JSON object, one field per key.
 */
package wwk.read.it.data;

import java.io.Serializable;

import wwk.common.json.JSONObject;
import wwk.common.util.JsonUtil;

public class ExtractItem implements Serializable
{
	public int extractId;

	public int articleId;

	public String extractTime;

	public int userId;
	public String content;

	private static final long serialVersionUID = 1L;

	public ExtractItem(JSONObject json)
	{
		// The JSON key "id" maps to extractId; missing ints become 0.
		extractId = JsonUtil.getInt(json, "id", 0);
		articleId = JsonUtil.getInt(json, "articleId", 0);

		userId = JsonUtil.getInt(json, "userId", 0);
		content = JsonUtil.getString(json, "content");

		extractTime = JsonUtil.getString(json, "extractTime");
	}

}
