/*
 * Keeps one shared skin, day or night, whose key-value settings are loaded from a properties file
 * in the app's assets, and serves strings, floats, colors and images from it.
 * initDefaultSkinManager must run before any other static method, since each one reads the single
 * instance without a null check. setSkinIndex reloads the properties only when the index actually
 * changes, and nextSkin alternates between the two skins. setDisplayMetrics decides how
 * getDrawable decodes images. Because load adds to the existing Properties, a key missing from the
 * newly loaded file keeps its value from the previous skin.
 */
package wwk.read.it.engine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SkinManager {
	
	private static SkinManager instance;
	private Context context;
	private Properties properties;
	private DisplayMetrics displayMetrics;
	/**
	 * Starts at -1 so that the first setSkinIndex call with either 0 or 1 always loads a file.
	 */
	private int skinIndex = -1;
	
	private SkinManager(Context context)
	{
		this.context = context;
		this.properties = new Properties();
	}
	
	public static void setDisplayMetrics(DisplayMetrics displayMetrics)
	{
		instance.displayMetrics = displayMetrics;
	}
	
	public static void initDefaultSkinManager(Context context)
	{
		if ( instance == null )
			instance = new SkinManager(context);
	}
	
	public static int skinIndex()
	{
		return instance.skinIndex;
	}
	
	public static int nextSkin()
	{
		// Alternates 0 and 1, and the initial -1 becomes 0: for example, 1 gives (1 + 1) % 2 = 0.
		int index = (instance.skinIndex + 1) % 2;
		setSkinIndex(index);
		return index;
	}
	
	public static void setSkinIndex(int skinIndex)
	{
		SkinManager self = instance;
		if ( self.skinIndex == skinIndex )
			return;
		
		self.skinIndex = skinIndex;
		// Any index other than 1 loads the day file.
		String name = self.skinIndex == 1 ? "night" : "day";
		String assetPath = "skin" + File.separator + name + File.separator + "skin.properties";
		try (InputStream stream = self.context.getAssets().open(assetPath)) {
			self.properties.load(stream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String getStringValue(String key)
	{
		return (String)instance.properties.get(key);
	}
	
	public static float getFloatValue(String key)
	{
		return Float.valueOf(getStringValue(key));
	}
	
	public static int getColor(String key)
	{
		int color = 0;
		String value = getStringValue(key);
		// Hex strings such as "#RRGGBB" go to Color.parseColor, and only the three gray names are
		// recognised by word; any other word returns 0.
		if ( value.startsWith("#") )
		{
			color = Color.parseColor(value);
		} 
		else
		{
			if ( value.equalsIgnoreCase("DKGRAY") )
				color = Color.DKGRAY;
			else if ( value.equalsIgnoreCase("GRAY") )
				color = Color.GRAY;
			else if ( value.equalsIgnoreCase("LTGRAY") )
				color = Color.LTGRAY;
		}
		
		return color;
	}
	
	public static Drawable getDrawable(String name)
	{
		// Here only index 0 picks day and every other value picks night, which differs from the
		// mapping setSkinIndex uses.
		String skin = (instance.skinIndex == 0) ? "day" : "night" ;
		String assetPath = "skin" + File.separator + skin + File.separator + "image" + File.separator + name;
		InputStream inputStream = null;
		try {
		  inputStream = instance.context.getResources().getAssets().open(assetPath);
		} catch (IOException e) {
			e.printStackTrace();
		}

		
		Drawable drawable = null;
		// Low-density screens decode directly; otherwise let resources scale the image
		if ( instance.displayMetrics != null && instance.displayMetrics.density <= 1.5 )
		{
			drawable = Drawable.createFromStream(inputStream, null);
		} 
		else
		{
			drawable = Drawable.createFromResourceStream(instance.context.getResources(), 
					null, inputStream, "src", null);
		}
		// The stream is closed only after decoding, because both decode calls read from it.
		if ( inputStream != null )
		{
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return drawable;
	}
	
	public static void setDrawable(ImageButton imageButton, String name)
	{
		Drawable drawable = getDrawable(name);
		imageButton.setImageDrawable(drawable);
	}
}
