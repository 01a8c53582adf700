/*
 * Holds the signed-in user's account fields together with locally tracked offer counts, ad-expiry
 * state and a verify token, and keeps them in two stores. load reads the offer, ad and token
 * fields from preferences, then calls importAccountData to fill the account fields from
 * account.json in the app's files directory. save writes the same preferences, then calls
 * exportAccountData to rewrite that file. Offers earned locally pile up through addUnsyningOffer
 * until resetUnsyningOffer clears them.
 */
package wwk.read.it.data;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import wwk.common.json.JSONObject;
import wwk.common.util.DateTimeUtil;
import wwk.common.util.FileUtil;
import wwk.common.util.JsonUtil;

/**
 *
 *上下文数据
 */
public class ContextData
{

	private static final String KAccountFileName = "account.json";

	public int userId;
	public String headPortrait;
	public String username;
	public String password;

	public int authority;

	public boolean login;

	public String email; //电邮

	public int gender=-1;


	public String introduction;//个人介绍

	public int synedOffer; // 同步的金币数
	public int syningOffer;
	public String syningOfferDesc;
	public double syningId;

	public int unsyningOffer;
	public String unsyningOfferDesc;

	public double adExpireTime;
	public boolean adExpirePermanent;

	public String verifyToken;

	/**
	 * Counts only synedOffer; syningOffer and unsyningOffer are not added in.
	 */
	public int avaliableOffer()
	{
		return synedOffer;
	}
	

	/**
	 * adExpireTime is in seconds and is scaled to milliseconds before it is compared with the
	 * clock, e.g. 1000.5 becomes 1000500 ms. Ads show once that moment is reached, unless
	 * adExpirePermanent is set.
	 */
	public boolean isShowAd()
	{
		if (adExpirePermanent)
			return false;
		long now = System.currentTimeMillis();
		return adExpireTime * 1000 <= now;
	}

	/**
	 * Int, float and boolean reads fall back to the field's current value, so missing keys leave
	 * those fields unchanged.
	 */
	public void load(Context context)
	{
		syningOffer = FileUtil
				.getPreferenceInt(context, "syningOffer", syningOffer);
		syningOfferDesc = FileUtil.getPreference(context, "syningOfferDesc");
		// Stored as text, so a millisecond id comes back exact. A float stored under "syningId"
		// by an earlier version is still read when there is no text.
		String syningIdText = FileUtil.getPreference(context, "syningIdText");
		syningId = syningIdText != null ? Double.parseDouble(syningIdText)
				: FileUtil.getPreferenceFloat(context, "syningId", (float) syningId);

		unsyningOffer = FileUtil.getPreferenceInt(context, "unsyningOffer",
				unsyningOffer);
		unsyningOfferDesc = FileUtil.getPreference(context,
				"unsyningOfferDesc");
		
		// This value passes through a float both when saved and when read back.
		adExpireTime = FileUtil.getPreferenceFloat(context,"adExpireTime",(float)adExpireTime);
		adExpirePermanent = FileUtil.getPreferenceBoolean(context,"adExpirePermanent",adExpirePermanent);
		
		verifyToken = FileUtil.getPreference(context,"verifyToken");
		
		// Account fields come from the JSON file, not from preferences.
		importAccountData();
	}

	public void save(Context context)
	{
		FileUtil.savePreference(context, "syningOffer", syningOffer);
		FileUtil.savePreference(context, "syningOfferDesc",
				syningOfferDesc == null ? "" : syningOfferDesc);
		FileUtil.savePreference(context, "syningIdText", String.valueOf(syningId));

		FileUtil.savePreference(context, "unsyningOffer", unsyningOffer);
		FileUtil.savePreference(context, "unsyningOfferDesc",
				unsyningOfferDesc == null ? "" : unsyningOfferDesc);
		
		FileUtil.savePreference(context, "adExpireTime", (float)adExpireTime);
		FileUtil.savePreference(context, "adExpirePermanent", adExpirePermanent);

		FileUtil.savePreference(context, "verifyToken",
				verifyToken== null ? "" : verifyToken);

		exportAccountData();
	}

	/**
	 * Adds offer to the pending total and appends one "(time) desc;\n" entry to the log. With an
	 * empty log, offer 5 and desc "share", the log becomes "(time) share;\n", and the next call
	 * appends after it.
	 */
	public void addUnsyningOffer(int offer, String desc)
	{
		unsyningOffer += offer;
		// A null log is treated as empty so the format below starts with no leading text.
		unsyningOfferDesc = unsyningOfferDesc == null ? "" : unsyningOfferDesc;
		String time = DateTimeUtil.getNow();
		unsyningOfferDesc = String.format("%s(%s) %s;\n", unsyningOfferDesc,
				time, desc);
	}

	public void resetUnsyningOffer()
	{
		unsyningOffer = 0;
		unsyningOfferDesc = null;		
	}
	
	/**
	 * username and headPortrait are kept; gender returns to -1, the same value as the field
	 * default.
	 */
	public void resetLoginData()
	{
		userId = 0;
		password = null;
		login = false;
		
		email = null;
		gender = -1;
		introduction = null;
		authority = 0;
	}

	/**
	 * After this, importAccountData finds no file and leaves the fields unchanged.
	 */
	public static void deletePersistentAccount()
	{
		String filePathName = FileUtil
				.getFilePathNameInFilesDir(KAccountFileName);
		FileUtil.delete(filePathName);
	}

	public void exportAccountData() // 导出账号相关信息
	{
		String filePathName = FileUtil
				.getFilePathNameInFilesDir(KAccountFileName);
		JSONObject json = new JSONObject();
		JsonUtil.putToJsonObject(json, "userId", userId);
		// Null strings are written as "" so every key is present in the file.
		JsonUtil.putToJsonObject(json, "username", username == null ? "" : username);
		JsonUtil.putToJsonObject(json, "password", password == null ? "" : password);
		JsonUtil.putToJsonObject(json, "login", login);
		
		JsonUtil.putToJsonObject(json, "authority", authority);
		
		JsonUtil.putToJsonObject(json, "email", email == null ? "" : email);
		
		JsonUtil.putToJsonObject(json, "gender", gender);

		JsonUtil.putToJsonObject(json, "headPortrait", headPortrait == null ? "" : headPortrait);
		JsonUtil.putToJsonObject(json, "introduction", introduction == null ? "" : introduction);
		
		
		String jsonString = json.toString();

		byte[] content = null;
		try
		{
			content = jsonString.getBytes("utf-8");
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		FileUtil.write(filePathName, content, content.length, false);
	}

	public void importAccountData() // 导入账号相关信息
	{
		boolean exists = FileUtil.isFileExistsInFilesDir(KAccountFileName);
		if(exists)
		{
			String jsonString = FileUtil.readStringFromFiles(KAccountFileName, "utf-8");

			JSONObject json = JsonUtil.createJsonObject(jsonString);
			userId = JsonUtil.getInt(json, "userId", 0);
			// userId is always overwritten, with 0 if absent. The other account fields are read
			// only for a positive id; otherwise they keep their current values.
			if(userId >0 )
			{
				username = JsonUtil.getString(json, "username");
				password = JsonUtil.getString(json, "password");
				login = JsonUtil.getBoolean(json, "login", false);
				authority = JsonUtil.getInt(json, "authority", 0);
				email = JsonUtil.getString(json, "email");

				gender = JsonUtil.getInt(json, "gender", -1);
				
				headPortrait = JsonUtil.getString(json, "headPortrait");
				introduction = JsonUtil.getString(json, "introduction");
			}
		}
	}
	
}
