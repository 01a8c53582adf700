/*
 * A collected article: super reads the outer JSON, then its id becomes collectId and the nested
 * listItem object overwrites the article fields.
 */
package wwk.read.it.data;

import wwk.common.json.JSONObject;
import wwk.common.util.JsonUtil;

public class CollectItem extends Article    {

	public int collectId;
	
	public CollectItem(JSONObject jsonObject) {
		super(jsonObject);
		this.collectId = JsonUtil.getInt(jsonObject, "id", 0);
		this.collected = true;
		this.setWithJSONObject(JsonUtil.getJsonObject(jsonObject, "listItem"));
	}

	private static final long serialVersionUID = 1L;

}
