/*
 * Static helpers for local storage on Android. They build paths under the app's private files
 * directory; create, rename, delete and probe files and directories; read and write raw bytes,
 * strings and serialized objects; read assets and raw resources; keep key/value settings in one
 * named SharedPreferences file; and hand an image to the media gallery. The files-directory
 * helpers depend on the static FilesDir, which stays empty until initFilesDir runs, so that call
 * must come first. Many methods catch their exceptions, print them, and return null, false, -1 or
 * an empty string instead of throwing. Byte reading funnels through read(File,int,int) and
 * read(InputStream,int), which size their buffers from available().
 */
package wwk.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class FileUtil {
	
	/**
	 * Name of the SharedPreferences file used by every getPreference and savePreference method;
	 * changing it means values stored under the old name are no longer read.
	 */
	private static final String KDefaultSharedPreferences = "DefaultSharedPreferences";
	
	private static final  String TAG = "FileUtil";
	
	/**
	 * Absolute path of the app's private files directory. Until initFilesDir is called it is
	 * empty, so getFilePathNameInFilesDir("a.txt") yields "/a.txt" instead of a path inside the
	 * app.
	 */
	private static String FilesDir = "";
	
	/**
	 * init FilesDir
	 * @param context
	 */
	public static void initFilesDir(Context context) {
		FilesDir = context.getFilesDir().getAbsolutePath();
	}
	
	/**
	 * get the filepathname in files dir
	 * @param fileName
	 */
	public static String getFilePathNameInFilesDir(String fileName) {
		// A null name yields the directory itself with a trailing separator, e.g. FilesDir + "/".
		if (fileName == null) {
			fileName = "";
		}
		
		return FilesDir + File.separator + fileName;
	}
	
	/**
	 * get the filepathname in files dir
	 * @param fileDir
	 * @param fileName
	 * @return
	 */
	public static String getFilePathNameInFilesDir(String fileDir, String fileName) {
		if (fileName == null) {
			fileName = "";
		}
		
		// Joins three parts, e.g. ("cache", "a.txt") gives FilesDir/cache/a.txt.
		return FilesDir + File.separator + fileDir + File.separator + fileName;
	}
	
	/**
	 * get the file path in assets dir
	 * @return
	 */
	public static String getFilePathNameInAssetsDir(String assetPath, String fileName) {
		String resourcePath = "file:" + File.separator + File.separator + File.separator + "android_asset" + File.separator;
		return resourcePath + assetPath + File.separator + fileName;
	}
	
	/**
	 * get sdcard path
	 * @return
	 */
	public static String getSdCardDir() {
		// Any state other than MEDIA_MOUNTED, including read-only, returns null, so callers must
		// null-check.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdCardDir = Environment.getExternalStorageDirectory();
			return sdCardDir.toString();
		} else {
			return null;
		}
	}
	
	/**
	 * judge sdCard exists
	 * @return
	 */
	public static boolean isSdCardExists() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * is this path writable
	 * @param pathName
	 * @return
	 */
	public static boolean isPathWritable(String pathName) {
		File path = new File(pathName);
		// Returns false for a missing path and for a regular file, even a writable one.
		return path.exists() && path.isDirectory() && path.canWrite();
	}
	
	public static boolean createFile(String fileName) {
		return createFile(new File(fileName));
	}
	
	/**
	 * 创建路径
	 * @param path 一般路径名末尾无文件分隔符
	 * @return
	 */
	public static boolean createPath(String path) {
	  // mkdirs also creates missing parents; it returns false when the directory already exists as
	  // well as when creation fails.
	  return new File(path).mkdirs();
	}
	
	/**
	 * Creates missing parent directories first, then the file itself. The result comes from
	 * createNewFile, so an existing file returns false; e.g. for /a/b/c.txt it makes /a/b and then
	 * c.txt.
	 */
	public static boolean createFile(File file) {

		boolean result = false;
		if (!file.exists()) {
			
			String fileFullPathName = file.getAbsolutePath();
			// Cutting the absolute path at its last separator gives the parent folder, e.g.
			// "/data/x/y.bin" becomes "/data/x".
			int seratorIndex = fileFullPathName.lastIndexOf(java.io.File.separator);
			if (seratorIndex >= 0) {
				
				String path = fileFullPathName.substring(0, seratorIndex);
				File parentPath = new File(path);
				if (!parentPath.exists()) {
					result = parentPath.mkdirs();
				}
			}
			
			try {
				result = file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}  
		}
		
		return result;
	}
	
	/**
	 * 重命名文件夹或是文件
	 * @param pathOrFile	所在路径，或是文件完整路径名(路径名无文件分隔符.)
	 * @param newName	要改为的名称，无路径信息;如果是文件，请附带扩展名
	 * @return
	 */
	public static boolean rename(String pathOrFile, String newName) {
	  File file = new File(pathOrFile);
	  // The new name goes beside the old one, in the same parent folder.
	  String path = file.getAbsoluteFile().getParent();
	  String newFilePathName = path + File.separator + newName;
	  // renameTo reports failure by returning false rather than throwing; e.g.
	  // ("/sdcard/a/old.txt", "new.txt") targets /sdcard/a/new.txt.
	  return file.renameTo(new File(newFilePathName));
	}
	
	/**
	 * delete file or path
	 * @param fileName
	 */
	public static void delete(String fileName) {
		// A null or empty name does nothing.
		if (TextUtils.isEmpty(fileName)) return;
		File file = new File(fileName);
		delete(file);
	}
	
	/**
	 * delete the file or path
	 * @param file
	 */
	public static void delete(File file) {
		// Deletes depth-first. Children go before their directory, because File.delete fails on a
		// non-empty directory. A path that doesn't exist is ignored.
		if (file.exists()) {

			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					delete(files[i]);
				}
				file.delete();
			}
		}
	}

	/**
	 * file is exist ?
	 * @param fileFullPathName
	 * @return
	 */
	public static boolean isFileExists(String fileFullPathName) {
		File file = new File(fileFullPathName);
		// Checks isFile first, so a directory at that path returns false.
		return file.isFile() ? file.exists() : false;
	}
	
	public static boolean isFileExistsInFilesDir(String fileName) {
		// Resolved under FilesDir, so the answer is only meaningful after initFilesDir.
		return isFileExists(getFilePathNameInFilesDir(fileName));
	}
	
	/**
	 * write an Object into file
	 * @param fileName
	 * @param object
	 * @return
	 */
	public static boolean writeObject(String fileName, Object object) {
		// Uses Java serialization, so the whole object graph must be Serializable; otherwise the
		// IOException is printed and false is returned. An existing file is truncated and
		// overwritten.
		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
			// Closing the object stream first flushes its buffered bytes into fos before fos is
			// closed.
			oos.close();
	        fos.close();
	        return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * read an Object from file
	 * @param fileName
	 * @return
	 */
	public static Object readObject(String fileName) {
		// Returns null when the file is missing, cannot be read or holds an unknown class. A
		// stored null also reads back as null, so callers can't tell these cases apart.
		Object readObject = null;
		try {
			File file = new File(fileName);
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(fileName);
				ObjectInputStream ois = new ObjectInputStream(fis);
				// The caller must cast the result to the type that writeObject stored.
				readObject = ois.readObject();
				ois.close();
			    fis.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return readObject;
	}
	
	/**
	 * 写文件(当不存在该文件时，将创建它)
	 * @param fullPathName
	 * @param bytes
	 * @param size
	 * @param bAppend	append at end?
	 * @return	write size
	 */
	public static long write(String fullPathName, byte []bytes, int size, boolean bAppend) {
		return write(new File(fullPathName), bytes, size, bAppend);
	}

	/**
	 * 将内容写入文件
	 * @param file
	 * @param bytes
	 * @param size
	 * @param bAppend	append at end?
	 * @return	write size
	 */
	public static long write(File file, byte []bytes, int size, boolean bAppend) {
		// Returns the number of bytes written, or -1 when bytes is null or an IOException occurs.
		long writeSize = -1;
		
		if (bytes == null) {
			return writeSize;
		}
		
		// An out-of-range size means the whole array: with a 10-byte array, size -1 or 100 writes
		// 10 bytes. Size 0 writes nothing but still creates the file (truncating it when not
		// appending) and returns 0.
		if (size > bytes.length || size < 0) {
			size = bytes.length;
		}

		try {
			if (!file.exists()) {
				// Creating the parent directories here lets FileOutputStream open a path whose
				// folders don't exist yet.
				FileUtil.createFile(file);
			}
			
			// bAppend true writes after the current end of the file; false truncates it first.
			OutputStream outputStream = new FileOutputStream(file, bAppend);
			outputStream.write(bytes, 0, size);
			outputStream.close();
			writeSize = size;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage().toString());
		}
		
		return writeSize;
	}
	
	/**
	 * get file length
	 * @param fileName
	 * @return
	 */
	public static long getFileLength(String fileName) {
		File file = new File(fileName);
		// File.length returns 0 for a missing file, so 0 does not tell an empty file from an
		// absent one.
		return file.length();
	}
	
	/**
	 *  read 
	 */
	public static String readString(String fullPathName) {
		// Decodes the whole file as UTF-8.
		return readString(fullPathName, "utf-8");
	}
	
	public static String readString(String fullPathName, String charsetName) {
		byte []bytes = read(fullPathName);
		// Null when the file is missing or unreadable.
		return bytes != null ? StringUtil.getString(bytes, charsetName) : null;
	}
	
	public static byte[] read(String fullPathName) {
		// Offset 0 with size -1 means the whole file.
		return read(fullPathName, 0, -1);
	}

	public static byte[] read(File file) {
		return read(file, 0, -1);
	}

	public static byte[] read(String fullPathName, int offset, int size) {
		return read(new File(fullPathName), offset, size);
	}

	/**
	 * 读取文件内容
	 * @param file
	 * @param offset 开始读取的偏移
	 * @param size 读取个数
	 * @return 读取的字节数组，失败时为null
	 */
	public static byte[] read(File file, int offset, int size) {
		// Returns null for a missing file, for an offset at or past the end, and on an
		// IOException.
		byte[] readBytes = null;
		if (file.exists()) {
			if (offset < 0) {
				offset = 0;
			}

			try {
				InputStream inputStream = new FileInputStream(file);
				int availableSize = inputStream.available();
				// A non-positive size means "to the end", and size is then cut so offset + size
				// stays within available(). For a 100-byte file: offset 30 with size 0 reads 70
				// bytes; offset 90 with size 20 is cut to 10; offset 100 returns null.
				if (size <= 0) {
					size = availableSize - offset;
				}

				if (offset < availableSize) {
					if (availableSize < offset + size) {
						size = availableSize - offset;
					}

					readBytes = new byte[size];
					inputStream.skip(offset);
					inputStream.read(readBytes, 0, size);
				}

				inputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				readBytes = null;
			}
		}
		return readBytes;
	}
	

	/**
	 * openRawResource throws Resources.NotFoundException for an unknown id; that exception is not
	 * caught here.
	 */
	public static byte[] readRaw(Context context, int resId) {
		InputStream inputStream = context.getResources().openRawResource(resId);
		// A size of -1 reads everything available() reports. read leaves the stream open, so it is
		// closed here.
		byte[] readBytes = read(inputStream, -1);
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return readBytes;
	}
	
	/**
	 * 获取文件流
	 * @param fullPathName
	 * @return
	 */
	public static InputStream getInputStream(String fullPathName) {
		return getInputStream(new File(fullPathName));
	}
	
	/**
	 * 获取文件流
	 * @param file
	 * @return
	 */
	public static InputStream getInputStream(File file) {
		// Null for a missing file; otherwise the caller owns the stream and must close it.
		InputStream inputStream = null;
		if (file.exists()) {
			try {
				inputStream = new FileInputStream(file);	
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return inputStream;
	}
	
	/**
	 * 从输入流获取数据(不关闭输入流)
	 * @param in	输入流
	 * @param size	指定读取字节个数，若size<=0则表示忽略此参数
	 * @return
	 */
	public static byte[] read(InputStream in, int size) {
		// size is clamped to available(): with 50 bytes available, size 80 or 0 reads 50 bytes and
		// size 20 reads 20. When nothing is available the result is null.
		byte[] readBytes = null;
		try {
			int avaliableSize = in.available();
			if (size <= 0 || size > avaliableSize) {
				size = avaliableSize;
			}
			
			if (size > 0) {
				readBytes = new byte[size];
				int readBytesSize = 0;
				// Loops because a single read may fill only part of the requested range.
				while (readBytesSize < size) {
					int curReadSize = in.read(readBytes, readBytesSize, size - readBytesSize);
					readBytesSize += curReadSize;
				}  
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			readBytes = null;
		}
		
		return readBytes;
	}
	
	/**
	 * 从本地文件中读取字符串
	 * @param fileName	文件名(相对于FilesDir文件夹)
	 * @param charSetName 字符集名称
	 * @return	
	 */
	public static String readStringFromFiles(String fileName, String charSetName) {
		// The name is resolved under FilesDir. Any exception leaves the result as "", so a missing
		// file and an empty file return the same value.
		String fullPathName = getFilePathNameInFilesDir(fileName);
		String strInfo = "";
		try {
			File file = new File(fullPathName);
			//通过数组读取
			InputStream in = new FileInputStream(file);
			// The buffer is sized from available(), which is taken as the file's length.
			byte[] buffer = new byte[in.available()];
			in.read(buffer);
			strInfo = StringUtil.getString(buffer, charSetName);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return strInfo;
	}

	/**
	 * 从程序的assets资源中读取内容
	 * @param context
	 * @param fileName
	 * @param charsetName	字符集(未使用)
	 */
	public static byte[] readFromAssets(Context context, String fileName, String charsetName) {
		// The name is relative to the assets root. The result is null when the asset cannot be
		// opened, and try-with-resources closes the stream either way.
		byte[] readBytes = null;
		try (InputStream in = context.getResources().getAssets().open(fileName)) {
			readBytes = new byte[in.available()];
			in.read(readBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return readBytes;
	}
	
	/**
	 * 从程序的assets资源中读取字符串
	 * @param context
	 * @param fileName
	 * @param charsetName	字符集
	 */
	public static String readStringFromAssets(Context context, String fileName, String charsetName) {
		byte[] readBytes = readFromAssets(context, fileName, charsetName);
		return StringUtil.getString(readBytes, charsetName);
	}
	
	/**
	 * 从程序中raw资源中读取字符串
	 * @param context
	 * @param resId
	 * @param charsetName
	 */
	public static String readStringFromRawResource(Context context, int resId, String charsetName) {
		// Returns "" on any failure, including an unknown resource id; the stream is closed by
		// try-with-resources.
		String strInfo = "";
		try (InputStream in = context.getResources().openRawResource(resId)) {
			
			byte[] readBytes = new byte[in.available()];
			
			in.read(readBytes);
			
			strInfo = StringUtil.getString(readBytes, charsetName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return strInfo;
	}	

	/**
	 * 获取保存的参数
	 * @param context
	 * @param key
	 * @return
	 */
	public static String getPreference(Context context, String key) { 
		// Null when the key has never been saved or was removed by savePreference with a null
		// value.
		SharedPreferences settings = context.getSharedPreferences(KDefaultSharedPreferences, Context.MODE_PRIVATE);
		return settings.getString(key, null);
	}
	
	public static int getPreferenceInt(Context context, String key, int defaultValue) {
		// The typed getters return defaultValue for an absent key; SharedPreferences throws
		// ClassCastException when the key holds a value of another type.
		SharedPreferences settings = context.getSharedPreferences(KDefaultSharedPreferences, Context.MODE_PRIVATE);
		return settings.getInt(key, defaultValue);
	}
	
	public static boolean getPreferenceBoolean(Context context, String key, boolean defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(KDefaultSharedPreferences, Context.MODE_PRIVATE);
		return settings.getBoolean(key, defaultValue);
	}
	
	public static float getPreferenceFloat(Context context, String key, float defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(KDefaultSharedPreferences, Context.MODE_PRIVATE);
		return settings.getFloat(key, defaultValue);
	}
	
	/**
	 * 将key,value保存到文件中
	 * @param key
	 * @param value
	 */
	public static void savePreference(Context context, String key, String value) {
		SharedPreferences settings = context.getSharedPreferences(KDefaultSharedPreferences, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// A null value removes the key, so getPreference later returns null.
		if (value != null) {
			editor.putString(key, value);
		}
		else {
			editor.remove(key);
		}
		// commit writes to disk synchronously and blocks the calling thread until the write
		// finishes.
		editor.commit();
	}
	
	public static void savePreference(Context context, String key, float value) {
		SharedPreferences settings = context.getSharedPreferences(KDefaultSharedPreferences, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putFloat(key, value);
		editor.commit();
	}
	
	public static void savePreference(Context context, String key, int value) {
		SharedPreferences settings = context.getSharedPreferences(KDefaultSharedPreferences, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static void savePreference(Context context, String key, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(KDefaultSharedPreferences, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * 使图片显示在图库中
	 * @param fileUriString	在内存中的文件完整路径名
	 */
	public static void saveImageToGallery(Context context, String fileUriString) {
		// The same string is used two ways: parsed as a Uri for its last segment and for the scan
		// broadcast, and passed raw to insertImage as a file path.
		Uri fileUri = Uri.parse(fileUriString);
		String fileName = fileUri.getLastPathSegment();
		//保存到图库
		try {
			// insertImage copies the image into the media store, with the file name as its title;
			// if the file can't be opened, the FileNotFoundException is printed and the broadcast
			// below still runs.
			MediaStore.Images.Media.insertImage(context.getContentResolver(), fileUriString, fileName, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		//通知更新图库
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
		// Asks the media scanner to index the file at fileUri so it shows up in gallery apps.
		context.sendBroadcast(scanIntent);
	}
}
