/*
 * Loads server-provided configuration from a JSON file in the app's files directory, falling back
 * to a bundled asset under Constant.ConfigDir when that file is absent. That configuration covers
 * an encryption key, ad switches, share-link formats, pricing, payee, store and test flags. load
 * must run first. The product and ad-expiry arrays it keeps are then read by index through the
 * count and info getters, which return zeros when nothing was loaded.
 */
package wwk.read.it.data;

import android.content.Context;

import java.io.File;

import wwk.common.json.JSONArray;
import wwk.common.json.JSONObject;
import wwk.common.util.FileUtil;
import wwk.common.util.JsonUtil;

/**
 * 服务器设置
 */
public class ServerSetting
{
	public String encrypt;

	public boolean showAdBanner;
	
	public String bannerType;

	public boolean showAdSpot;

	public boolean showAdRemoveGuide;

	public String shareArticleUriFormatId;// 分享文章格式

	public String shareArticleUriFormatUrl;// 分享文章格式(url)

	public String defaultThumbnail;

	public int costAdExpirePerMonth;

	/**
	 * Raw arrays set by load and read only through the getters below.
	 */
	private JSONArray costAdExpireYearsJsonObj;
	private JSONArray productsJsonObj;

	public String alipayUrl;

	public String wxPayAccount;
	public String wxPayName;
	
	
	public String storeUrl;

	public String  storeSlogan;
	
	public boolean showStore;
	
	public boolean forAppStoreTestHideTheNear;
	
	/**
	 * Each section is optional: when a section object is missing, its fields keep their previous
	 * values. Within a section a flag is true only for the integer 1, so a missing key gives
	 * false.
	 */
	public void load(Context context)
	{
		String filePathName = FileUtil.getFilePathNameInFilesDir(Constant.KServerSettingFileName);
		boolean exists = FileUtil.isFileExists(filePathName);
		
		// A stored file takes priority over the bundled asset.
		String jsonString = "";
		if(exists)
		{
			jsonString = FileUtil.readString(filePathName, "utf-8");
		}else
		{
			jsonString = FileUtil.readStringFromAssets(context,
					Constant.ConfigDir + File.separator + Constant.KServerSettingFileName, "utf-8");
		}
		
		JSONObject json = JsonUtil.createJsonObject(jsonString);
		encrypt = JsonUtil.getString(json, "encryptKey");

		JSONObject jsonObj = JsonUtil.getJsonObject(json, "ad");
		if (jsonObj != null)
		{
			showAdBanner = JsonUtil.getInt(jsonObj, "showBanner", 0) == 1;
			showAdSpot = JsonUtil.getInt(jsonObj, "showSpot", 0) == 1;

			showAdRemoveGuide = JsonUtil.getInt(jsonObj, "showRemoveGuide", 0) == 1;
			
			bannerType = JsonUtil.getString(jsonObj, "banner");
		}

		jsonObj = JsonUtil.getJsonObject(json, "shareArticleLink");
		if (jsonObj != null)
		{
			shareArticleUriFormatId = JsonUtil.getString(jsonObj,
					"shareUriFormatId");
			shareArticleUriFormatUrl = JsonUtil.getString(jsonObj,
					"shareUriFormatUrl");
			defaultThumbnail = JsonUtil.getString(jsonObj, "defaultThumbnail");
		}

		jsonObj = JsonUtil.getJsonObject(json, "cost");
		if (jsonObj != null)
		{
			costAdExpirePerMonth = JsonUtil
					.getInt(jsonObj, "adExpirePerMonth", 0);
			costAdExpireYearsJsonObj = JsonUtil
					.getJsonArray(jsonObj, "adExpireYears");
		}

		productsJsonObj = JsonUtil.getJsonArray(json, "products");

		jsonObj = JsonUtil.getJsonObject(json, "payee");
		if (jsonObj != null)
		{
			alipayUrl = JsonUtil.getString(jsonObj, "alipayUrl");
			wxPayAccount = JsonUtil.getString(jsonObj, "wxPayAccount");
			wxPayName = JsonUtil.getString(jsonObj, "wxPayName");
		}
		
		jsonObj = JsonUtil.getJsonObject(json, "store");
		if(jsonObj!=null)
		{
			storeUrl = JsonUtil.getString(jsonObj, "storeUrl");
			storeSlogan = JsonUtil.getString(jsonObj, "storeSlogan");
			
			showStore = JsonUtil.getInt(jsonObj, "showStore",0)==1;
		}
		

		jsonObj = JsonUtil.getJsonObject(json, "forAppStoreTest");
		if(jsonObj != null)
		{
			forAppStoreTestHideTheNear = JsonUtil.getInt(jsonObj, "hideTheNear", 0)==1;
		}
	}

	public int getPayProductCount()
	{
		return productsJsonObj != null ? productsJsonObj.length() : 0;
	}

	/**
	 * Returns {offer, price} for the product at index, or {0, 0} when products were not loaded or
	 * index is at or past the end.
	 */
	public int[] getProductInfo(int index)
	{
		int[] productInfo = new int[] { 0, 0 };
		if (productsJsonObj != null && productsJsonObj.length() > index)
		{
			JSONObject obj = JsonUtil.getJsonObject(productsJsonObj, index);
			productInfo[0] = JsonUtil.getInt(obj, "offer", 0);
			productInfo[1] = JsonUtil.getInt(obj, "price", 0);
		}
		return productInfo;
	}

	public int getCostAdExpireYearsCount()
	{
		return costAdExpireYearsJsonObj != null ? costAdExpireYearsJsonObj.length() : 0;
	}

	/**
	 * 获得支付广告展示期2年，3年相关信息
	 * @param index 0，1,2,...
	 * @return 返回3个元素，0-年，1-所需费用，2：是否永久
	 */
	public int[] getCostAdExpireYearInfo(int index)
	{
		// Zeros are returned when the array is absent or index is out of range. With adExpireYears
		// [{"year":2,"offer":300}], index 0 gives {2, 300, 0} and index 1 gives {0, 0, 0}.
		int[] info = new int[] { 0, 0, 0};
		if (costAdExpireYearsJsonObj != null
				&& costAdExpireYearsJsonObj.length() > index)
		{
			JSONObject obj = JsonUtil.getJsonObject(costAdExpireYearsJsonObj,
					index);
			info[0] = JsonUtil.getInt(obj, "year", 0);
			// The cost is read from the "offer" key.
			info[1] = JsonUtil.getInt(obj, "offer", 0);
			info[2] = JsonUtil.getInt(obj, "permanent", 0);
		}
		return info;
	}

}
