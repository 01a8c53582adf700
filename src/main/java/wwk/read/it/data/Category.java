/*
 * A tree of categories parsed from JSON, where each child records its parent's name as groupName.
 * fullName joins groupName and name unless the name starts with a bar; getAllCategories flattens
 * the tree depth first skipping nameless nodes, and getCategoryName searches it depth first by
 * code.
 */
package wwk.read.it.data;

import java.util.ArrayList;
import java.util.List;

import wwk.common.json.JSONArray;
import wwk.common.json.JSONObject;
import wwk.common.util.JsonUtil;

public class Category   {
	
	public int code = -1;
	public List<Category> subCategoryArray;
	
	private String groupName;

	private String name;

	public String getName() {
		// A leading bar is dropped, so |News reads as News.
		return name.startsWith("|")?name.substring(1):name;
	}
	
	public String fullName(){
		if (name.startsWith("|"))
			return name.substring(1);
		else
			return groupName + name;
	}

	public Category() {
	}

	/// 从Json解析分类及其子分类
	/// @param o
	public void parse(JSONObject o) {
		this.name = JsonUtil.getString(o, "name");
		// Keeps -1 when the JSON has no code.
		this.code = JsonUtil.getInt(o, "code", code);
		JSONArray categoryArray = JsonUtil.getJsonArray(o, "categories");
		if (categoryArray!=null){
			this.subCategoryArray = new ArrayList<Category>(10);
			for (int i=0;i<categoryArray.length();i++){
				JSONObject c = JsonUtil.getJsonObject(categoryArray,i);
				Category category = new Category();
				category.parse(c);
				// Set after the child's own parse, so a grandchild's groupName is only its
				// parent's name, not the full path.
				category.groupName = this.name;
				this.subCategoryArray.add(category);
			}
		}
	}

	public void getAllCategories(List<Category> result) {
		if (this.name!=null)
			result.add(this);
		if (subCategoryArray!=null){
			for (Category category : subCategoryArray){
				category.getAllCategories(result);
			}
		}
	}

	/// 根据分类代码查找分类的完整名称
	/// @param code
	/// @return 未找到时返回null
	public String getCategoryName(int code) {
		if (this.code==code)
			return this.fullName();
		else {
			String result = null;
			if (this.subCategoryArray!=null) {
				for (Category c: this.subCategoryArray)  {
					result = c.getCategoryName(code);
					if (result!=null) return result;
				}
			}
			return result;
		}
	}
}
