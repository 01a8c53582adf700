/*
 * Sets up the global Universal Image Loader instance with an unlimited disk cache and builds
 * per-image display options. It also derives cache file names by MD5-hashing an image URL, and it
 * can delete the cache directory. initImageLoaderInstance must run once before ImageLoader is used
 * for display; TheApplication calls it early in onCreate.
 */
package wwk.read.it.image;

import android.content.Context;
import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

import wwk.common.util.FileUtil;
import wwk.common.util.StringUtil;

public class ImageLoaderHelper
{
	public static void clearImageCache()
	{
		// A null URL gives no file name, so the path, and therefore the deletion, covers the whole
		// cache directory.
		String dir = ImageLoaderHelper.getImageCachePathName(null);
		FileUtil.delete(dir);
	}
	
    /**
     * 根据imageURL获取图片缓存名字
     */
    public static String getImageCacheName(String imageURL)
    {
        String result = "";
        if(!TextUtils.isEmpty(imageURL)){
            result = StringUtil.md5(imageURL);
        }
        return result;
    }

    /**
     * 根据imageURL获取ImageLoader图片缓存路径
     */
    public static String getImageCachePathName(String imageURL)
    {
    	String fileName = getImageCacheName(imageURL);
        return FileUtil.getFilePathNameInFilesDir(
        		OwnCacheDirectory + File.separator + fileName);
    }
	
    /**
     * This relative path is used both for the loader's disk cache and for the path helpers above.
     */
    private static final String OwnCacheDirectory = "data/Imageloader/Cache";
	public static void initImageLoaderInstance(Context context)
	{
		File cacheDir = StorageUtils.getOwnCacheDirectory(context, OwnCacheDirectory);
		// Uses three worker threads below normal priority and a 2 MB memory cache that keeps only
		// one decoded size per URI. LIFO order means the most recently requested images load
		// first, which suits scrolling lists.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.
				Builder(context)
		         .memoryCacheExtraOptions(2000, 2000)
		         .threadPoolSize(3)
		         .threadPriority(Thread.NORM_PRIORITY - 2)
		         .denyCacheImageMultipleSizesInMemory()
		         .memoryCacheSize(2 * 1024 * 1024)
		         .diskCacheFileNameGenerator(new Md5FileNameGenerator())
		         .tasksProcessingOrder(QueueProcessingType.LIFO)
		         .diskCache(new UnlimitedDiscCache(cacheDir))
		         .writeDebugLogs()
		         .build();
		
		ImageLoader.getInstance().init(config);
	}
	
	/**
	 * The same placeholder resource is shown while loading, for an empty URI and on failure.
	 * Results are cached in both memory and disk, and EXIF orientation is honoured.
	 */
	public static DisplayImageOptions getDisplayImageOptions(int defaultImage)
	{
		DisplayImageOptions options = new DisplayImageOptions.
			    Builder().showImageOnLoading(defaultImage)
			      .showImageForEmptyUri(defaultImage)
			      .showImageOnFail(defaultImage)
			      .cacheInMemory(true)
			      .cacheOnDisk(true)
			      .considerExifParams(true)
			      .build();
		return options;
	}
}
