/*
 * Keeps user display preferences: skin index, shake-to-change-skin, a location switch and a font
 * size picked from a fixed table. They are stored as JSON in a private app file named "setting",
 * which load reads if present and save rewrites whole.
 */
package wwk.read.it.data;

import android.content.Context;

import java.io.File;

import wwk.common.json.JSONObject;
import wwk.common.util.FileUtil;
import wwk.common.util.JsonUtil;

public class Setting
{
	private final String SettingFileName = "setting";

	public int skinIndex=0;

	public boolean shakeChangeSkin=true;
	
	public boolean enableLocate;

	/**
	 * fontSizeIndex points into this table; the default 1 gives 20.
	 */
	private final int[] KFontSizeArray = new int[] { 18, 20, 22, 24, 26 };
	private int fontSizeIndex = 1;

	public Setting()
	{
	}

	public void load(Context context)
	{
		File file = context.getFileStreamPath(SettingFileName);
		// With no file, or a null read, every field keeps its initial value.
		if (file.exists())
		{
			byte[] content = FileUtil.read(file);
			if (content != null)
			{
				JSONObject json = JsonUtil.createJsonObject(content);
				skinIndex = JsonUtil.getInt(json, "skinIndex", 0);
				shakeChangeSkin  = JsonUtil.getBoolean(json, "shakeChangeSkin", true);
				fontSizeIndex = JsonUtil
						.getInt(json, "fontSizeIndex", fontSizeIndex);
				enableLocate = JsonUtil.getBoolean(json,"enableLocate",false);
			}
		}

	}

	public void save(Context context)
	{
		JSONObject json = new JSONObject();
		JsonUtil.putToJsonObject(json, "skinIndex", skinIndex);
		JsonUtil.putToJsonObject(json, "shakeChangeSkin",shakeChangeSkin);
		JsonUtil.putToJsonObject(json, "fontSizeIndex", fontSizeIndex);
		JsonUtil.putToJsonObject(json, "enableLocate", enableLocate);
		String jsonString = json.toString();
		byte[] content = jsonString.getBytes();
		FileUtil.write(context.getFileStreamPath(SettingFileName), content,
				-1, false);
	}

	public int fontSize()
	{
		return KFontSizeArray[fontSizeIndex];
	}

	/**
	 * Steps are clamped to indices 0..4. At index 0, decreaseFontSize stays at 0 and returns 18;
	 * at index 4, increaseFontSize stays at 4 and returns 26.
	 */
	public int decreaseFontSize()
	{
		fontSizeIndex = Math.max(fontSizeIndex - 1, 0);
		return fontSize();
	}

	public int increaseFontSize()
	{
		fontSizeIndex = Math.min(fontSizeIndex + 1, KFontSizeArray.length - 1);
		return fontSize();
	}

	/**
	 * True at the table's lower end; isMaxFontSize is true at the upper end.
	 */
	public boolean isMinFontSize()
	{
		return fontSizeIndex <= 0;
	}

	public boolean isMaxFontSize()
	{
		return fontSizeIndex >= KFontSizeArray.length - 1;
	}
}
