/*
 * Binds Article items to common_list_item rows. Each row takes its text and image colors and alpha
 * from the current skin, and shows the title, the time elapsed since the article's datetime, a red
 * unread flag, and a thumbnail that Universal Image Loader loads asynchronously when a URL is
 * present.
 */
package wwk.read.it.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import wwk.common.util.DateTimeUtil;
import wwk.common.util.FileUtil;
import wwk.common.util.StringUtil;
import wwk.read.it.R;
import wwk.read.it.data.Article;
import wwk.read.it.data.Constant;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.image.ImageLoaderHelper;

public class BaseArticleListAdapter extends BaseTemplateListAdapter<Article>{
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	public BaseArticleListAdapter(Context context) {
		super(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are reused, so every field is set on each call to keep a row from showing
		// a previous article's state.
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.common_list_item, null);
		}

		Article article = itemArray.get(position);

		ImageView flagView = (ImageView)convertView.findViewById(R.id.flagView);
		View leftView = convertView.findViewById(R.id.leftView);
		TextView title = (TextView)convertView.findViewById(R.id.title);
		TextView date = (TextView)convertView.findViewById(R.id.date);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
		
		int textColor = SkinManager.getColor(Constant.skinTextColor);
		int markTextColor = SkinManager.getColor(Constant.skinMarkTextColor);
		float alpha = SkinManager.getFloatValue(Constant.skinAlpha);
		
		title.setTextColor(textColor);
		date.setTextColor(markTextColor);
		flagView.setAlpha(alpha);
		imageView.setAlpha(alpha);

		title.setText(article.title);
		date.setText(DateTimeUtil.getTimeElapse(article.datetime));
		
		//显示已读未读标记
		String fileName = FileUtil.getFilePathNameInFilesDir(Article.cacheDir, StringUtil.md5(article.href));
		// An article counts as read when a cached file named by the MD5 of its href exists in
		// Article.cacheDir; if the file is absent, the red flag is shown.
		if( !FileUtil.isFileExists( fileName ) ){
			flagView.setImageResource(R.drawable.flag_red);
			flagView.setVisibility(View.VISIBLE);
		}else
			flagView.setVisibility(View.GONE);
		
		// A null or empty thumbnailUrl hides the image and lets leftView take the full width;
		// otherwise leftView wraps its content to leave room for the image.
		if(article.thumbnailUrl!=null&&article.thumbnailUrl.length()!=0){
			leftView.getLayoutParams().width=ViewGroup.LayoutParams.WRAP_CONTENT;
			imageView.setVisibility(View.VISIBLE);
			
            // default_icon is passed as the placeholder image option to the display call below.
            DisplayImageOptions options = ImageLoaderHelper.getDisplayImageOptions(R.drawable.default_icon);
    		
    		imageLoader.displayImage(article.thumbnailUrl, imageView, options);
		}else{
			leftView.getLayoutParams().width=ViewGroup.LayoutParams.MATCH_PARENT;
			imageView.setVisibility(View.GONE);
		}

		return convertView;
	}
}
