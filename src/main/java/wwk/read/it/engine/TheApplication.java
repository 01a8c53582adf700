/*
 * Application subclass that prepares process-wide state at start-up, then applies configuration
 * data received as a binary stream. onCreate runs in a fixed order: files directory and image
 * loader first, then template files refreshed when the app version changes, then the category
 * tree, the reading-info database, AppData and Setting. The ad controller and SkinManager come
 * last because they read appData.serverSetting and setting.skinIndex. processConfigData walks a
 * stream of length-prefixed records and either writes files into the files directory or takes
 * version and update details from config.json. The public fields are shared with the activities
 * that hold this Application.
 */
package wwk.read.it.engine;

import android.app.Application;
import android.util.SparseIntArray;

import java.io.File;
import java.io.IOException;

import wwk.common.json.JSONObject;
import wwk.common.notification.NotificationCenter;
import wwk.common.sqlite.SqliteUtil;
import wwk.common.util.BytesData;
import wwk.common.util.FileUtil;
import wwk.common.util.IntWrap;
import wwk.common.util.JsonUtil;
import wwk.common.util.SysUtil;
import wwk.read.it.ad.AdController;
import wwk.read.it.data.AppData;
import wwk.read.it.data.Article;
import wwk.read.it.data.Category;
import wwk.read.it.data.Constant;
import wwk.read.it.data.Setting;
import wwk.read.it.image.ImageLoaderHelper;

public class TheApplication extends Application
{
  private static final String ResourceVersion = "resourceVersion";
  private static final String CategoriesJson = "categories.json";
  private static final String ReadingInfoDB = "readinginfo.db";
  private static final String TemplateDir = "template";
	
  public AppData appData;
  public Category rootCategory;
  /**
   * Initial capacity of 20 entries; the array grows beyond that as needed.
   */
  public SparseIntArray categoryNewCountMap = new SparseIntArray(20);
  public Setting setting;
  public int favCategoryCode = 0;
  public SqliteUtil sqliteUtil;
  /**
   * Set only when config.json reports a version higher than the installed one, and never cleared.
   */
  public float unupdatedNewestSoftVersion;
  public String softUpdateUrl;
  public String softUpdateUrlFormat;
  
  @Override
  public void onCreate()
  {
	  super.onCreate();
	  FileUtil.initFilesDir(this);
      ImageLoaderHelper.initImageLoaderInstance(this);
      copyAssetsFiles();
      
      if ( rootCategory == null )
	  {
    	String jsonFile = FileUtil.getFilePathNameInFilesDir(CategoriesJson);
      	String json;
		// A copy of categories.json in the files directory takes precedence over the one bundled
		// under Constant.ConfigDir.
		if ( FileUtil.isFileExists(jsonFile) )
		{
			json = FileUtil.readString(jsonFile, "utf-8");
		} else
		{
			String assetPath = Constant.ConfigDir + File.separator + CategoriesJson;
			json = FileUtil.readStringFromAssets(this, assetPath, "utf-8");
		}
		
		JSONObject jsonObject = JsonUtil.createJsonObject(json);
		rootCategory = new Category();
		rootCategory.parse(jsonObject);
	  }
      if ( sqliteUtil == null )
      {
    	  sqliteUtil = new SqliteUtil();
    	  sqliteUtil.openOrCreateDatabase(this, ReadingInfoDB);
    	  Article.createTable(this, sqliteUtil);
      }
      if ( appData == null )
      {
    	  appData = AppData.instance();
    	  appData.initDatas(this);
      }
      if ( setting == null )
      {
    	  setting = new Setting();
    	  setting.load(this);
      }
      
      AdController.instance().setTheApplication(this);
      // The offer wall is set up only when the server setting gives a positive
      // costAdExpirePerMonth, and onTerminate applies the same test to unregister it.
      if ( appData.serverSetting.costAdExpirePerMonth > 0 )
      {
    	  AdController.instance().initYoumiWallConfig(this);
    	  AdController.instance().registerOfferWall(this);
      }
      
      SkinManager.initDefaultSkinManager(this);
      // This also loads the chosen skin's properties, so anything that reads SkinManager values
      // must run after onCreate.
      SkinManager.setSkinIndex(setting.skinIndex);
  }
  
  private void copyAssetsFiles()
  {
      String versionName = SysUtil.getVersionName(this);
      
      String oldVersion = FileUtil.getPreference(this, ResourceVersion);
      // Copies on first run, when no version is stored, and after any version change; the version
      // is saved only after the copy finishes, so later launches skip it.
      if ( oldVersion == null || !oldVersion.equals(versionName) )
      {
    	  copyAssetsFiles(TemplateDir);
    	  FileUtil.savePreference(this, ResourceVersion, versionName);
      }
  }
  
  private void copyAssetsFiles(String dir)
  {
	  String[] fileNames = null;
	  try {
		  fileNames = this.getAssets().list(dir);
	  } catch (IOException e) {
		  e.printStackTrace();
	  }
	  if ( fileNames != null )
	  {
		  // Files are written straight under the files directory, without the asset subdirectory
		  // name.
		  String dirPathName = FileUtil.getFilePathNameInFilesDir(null);
		  for ( int i = 0; i < fileNames.length; ++i )
		  {
			  String fileName = fileNames[i];
			  String resourceName = dir + File.separator + fileName;
			  byte[] bytes = FileUtil.readFromAssets(this, resourceName, "utf-8");
			  FileUtil.write(dirPathName + fileName, bytes, bytes.length, false);
		  }
	  }
  }
  
  @Override
  public void onTerminate() 
  {
	  super.onTerminate();
	  
	  if ( appData.serverSetting.costAdExpirePerMonth > 0 )
	  {
	     AdController.instance().unregisterOfferWall(this);
	  }

	  NotificationCenter.defaultCenter().clear();
	  appData = null;
  }
  
  /**
   * Compares canonical paths, so ".." segments and symbolic links are resolved first. The trailing
   * separator stops a sibling such as "files2" from passing as inside "files": with dir
   * "/a/files", "/a/files/../x" resolves to "/a/x" and returns false. An IOException also returns
   * false.
   */
  private static boolean isInDirectory(String dirPathName, String filePathName)
  {
	  try {
		  String dir = new File(dirPathName).getCanonicalPath();
		  String file = new File(filePathName).getCanonicalPath();
		  String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
		  return file.startsWith(prefix);
	  } catch (IOException e) {
		  return false;
	  }
  }
  
  /**
   * The stream holds a uint length followed by the 10-character marker "configData", then records.
   * Each record is a type string preceded by its length, and then a value length. A "file" record
   * carries a name and a further length before its payload. Every read relies on the length read
   * just before it, so the order of reads cannot change.
   */
  public void processConfigData(byte[] datas)
	{
		BytesData bytesData = new  BytesData(datas);
		IntWrap intInfo = new IntWrap(0);
		boolean flag = bytesData.nextUInt(intInfo);
		if ( flag ) 
		{
			// The data must start with the "configData" marker
			int length = intInfo.intValue();
			StringBuffer strBuff = null;
			if ( 10 == length )
			{
				strBuff = new StringBuffer(length);
				bytesData.nextString(strBuff, length);
			}
			String strLogo = strBuff != null ? strBuff.toString() : null;
			
			flag = strLogo != null && "configData".equals(strLogo);
			if ( flag ) 
			{
				intInfo.setInt(0);
				flag = bytesData.nextUInt(intInfo);
			}
		}
		
		while ( flag )
		{
			int length = intInfo.intValue();
			// A type name longer than 100 characters ends parsing.
			if ( length > 100 ) break;
			
			StringBuffer strBuff = new StringBuffer(length);
			flag = bytesData.nextString(strBuff, length);
			if( flag == false ) break;

			intInfo.setInt(0);
			bytesData.nextUInt(intInfo);
			
			String typeString = strBuff.toString();
		  if ( typeString.equals("file") ) 
		  {
			strBuff = null;
			length = intInfo.intValue();
			strBuff = new StringBuffer(length);
			bytesData.nextString(strBuff, length);
			
			intInfo.setInt(0);
			bytesData.nextUInt(intInfo);
			String fileName = strBuff.toString();
			
			// config.json is only read in memory and never written to disk.
			if ( fileName.equals("config.json") )
			{
				strBuff = null;
				length = intInfo.intValue();
				strBuff = new StringBuffer(length);
				bytesData.nextString(strBuff, length);
				String json = strBuff.toString();
				JSONObject jsonObject = JsonUtil.createJsonObject(json);
				JsonUtil.getDouble(jsonObject, "resourceVersion", 0.0);
				float currentSoftVersion = SysUtil.getVersion(this);
				float serverSoftVersion = 
			 		(float)JsonUtil.getDouble(jsonObject, "version", 0.0);
				// For example, server 2.1 against installed 2.0 is recorded, while an equal or
				// lower server version leaves the field unchanged.
				if ( serverSoftVersion > currentSoftVersion )
				{
					this.unupdatedNewestSoftVersion = serverSoftVersion;
				}
				
				JSONObject softUpdate = JsonUtil.getJsonObject(jsonObject, "softUpdate");
				this.softUpdateUrl = JsonUtil.getString(softUpdate, "softUpdateUrl");
				this.softUpdateUrlFormat = JsonUtil.getString(softUpdate, "softUpdateUrlFormat");
			}
			else
			{
				length = intInfo.intValue();
				byte[] buffer = new byte[length];
				bytesData.nextBytes(buffer, length);
				String dirPathName = FileUtil.getFilePathNameInFilesDir(null);
				String filePathName = dirPathName + fileName;
				// A file whose resolved path falls outside the files directory is skipped. Its
				// payload has already been read, so the loop can go on with the next record's type
				// length.
				if ( !isInDirectory(dirPathName, filePathName) )
				{
					intInfo.setInt(0);
					flag = bytesData.nextUInt(intInfo);
					continue;
				}
				FileUtil.write(filePathName, buffer, buffer.length, false);
				
				// After the server setting file is rewritten, the setting is reloaded, and the
				// banner and spot ads are forced off when the context data says ads are not shown.
				if ( fileName.equals(Constant.KServerSettingFileName) )
				{
					appData.serverSetting.load(this);
					if ( !this.appData.contextData.isShowAd() )
					{
					  appData.serverSetting.showAdBanner = false;
					  appData.serverSetting.showAdSpot = false;
					}
					if ( appData.serverSetting.costAdExpirePerMonth > 0 )
				    {
				      AdController.instance().initYoumiWallConfig(this);
				    }
				}
			}
		  }
		  else if ( typeString.equals("alert") )
		  {
			  strBuff = null;
			  length = intInfo.intValue();
			  strBuff = new StringBuffer(length);
			  bytesData.nextString(strBuff, length);
			  // Alert text is read so that the stream moves past it, but it is not shown.
			  length = strBuff.length();
		  }
		  
		  // Reads the length of the next record's type; when that read fails, the loop ends.
		  intInfo.setInt(0);
      	  flag = bytesData.nextUInt(intInfo);
		}
	}
}
