/*
 * Shows one image file in a zoomable PhotoView and offers a long-press menu that saves it to the
 * gallery. The image is loaded in onCreateView when the file already exists; otherwise it appears
 * later, when a "NotifyImageReady" notification carrying the same filePath arrives. A tap on the
 * image or around it calls the activity's onBackPressed to close the viewer. Saving runs on a
 * background thread and reports back through the handler with message 0, which handleMessage turns
 * into a toast. Skin colours are applied when the view is built and again on each skin change.
 */
package wwk.read.it;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;
import uk.co.senab.photoview.PhotoViewAttacher.OnMatrixChangedListener;
import uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener;
import uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener;

import wwk.common.handler.HandlerInterface;
import wwk.common.handler.WeakHandler;
import wwk.common.util.FileUtil;
import wwk.common.widget.CustomDialog;
import wwk.common.widget.NavigationBar;
import wwk.read.it.engine.SkinManager;

public class PhotoFragment extends BaseSupportFragment implements HandlerInterface{

	/**
	 * Built in onCreate with this fragment as its HandlerInterface; the save thread posts to it so
	 * the toast is shown from handleMessage.
	 */
	private WeakHandler handler;
	private NavigationBar navigationBar;
	private PhotoView photoView;
	private PhotoViewAttacher mAttacher;
	
	/**
	 * Set by the host activity before the fragment is added; read in onCreateView and compared
	 * with the path in each NotifyImageReady notification.
	 */
	public String filePath;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		notificationReceiver.register("NotifyImageReady");
		
		handler = new WeakHandler(this);//create a handler for the thread to carry out ui message
	}
	
	//该Fragment接收到NotifyImageReady通知，filePath已经准备好，显示到屏幕上 
	@Override
	public void onReceiveNotification(Intent intent){

		if(intent.getAction().equals("NotifyImageReady")){
		
			String receivedFilePath = intent.getStringExtra("filePath");
			// Only an exact string match shows the image, so notifications for other files are
			// ignored; a null filePath never matches.
			if(receivedFilePath != null && receivedFilePath.equals(filePath)){
				Uri uri = Uri.parse(filePath);
				photoView.setImageURI(uri);
			}
			
		}else{
			super.onReceiveNotification(intent);
		}
	}
	
	//图片保存完成后提示
	@Override
	public void handleMessage(Message msg){
		switch (msg.what){
		
		// 0 is the only message, sent after the background save has run. No toast once the viewer
		// has been closed.
		case 0:
			if(getActivity() == null){
				break;
			}
			CustomDialog.showToast(getActivity(), getActivity().getString(R.string.saveSuccess)); 
			break;
		}
	}
	
	//建立一个上下文菜单用于保存图片
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);

	  // Item id 1 is the one onContextItemSelected handles, and it is the only item added.
	  menu.add(Menu.NONE, 1, Menu.NONE,getString(R.string.savePicture));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item){

		switch(item.getItemId()){
		case 1:
			// Saving runs off the UI thread; the toast comes back through handler. The activity is
			// taken here, since the viewer may be closed before the save runs.
			final Activity activity = getActivity();
			AsyncTask.execute(new Runnable(){

				@Override
				public void run() {
					FileUtil.saveImageToGallery(activity, filePath);
					handler.sendEmptyMessage(0);
				}
				
			});
			
			break;
		}

		// The superclass result is returned for every item, including the save item handled above.
		return super.onContextItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = onCustomCreateView(inflater, container, R.layout.photo);

		navigationBar = (NavigationBar)view.findViewById(R.id.navBar);
		navigationBar.setTitle(getString(R.string.photo));
		navigationBar.setBackButton(R.layout.common_nav_back_button, getActivity());
		// The bar is set up but hidden, so the image fills the screen.
		navigationBar.setVisibility(View.GONE);
		
		photoView = (PhotoView)view.findViewById(R.id.photoView1);
		// Registering lets the long-press listener below open this view's context menu through
		// showContextMenu.
		registerForContextMenu(photoView);
		
		// When the file is not there yet, the view is left empty and the image is set later from
		// onReceiveNotification.
		if(filePath != null && FileUtil.isFileExists(filePath)){
			Uri uri = Uri.parse(filePath);
			photoView.setImageURI(uri);
		}
		
		mAttacher = new PhotoViewAttacher(photoView);
		mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
		mAttacher.setOnPhotoTapListener(new PhotoTapListener());
		// A tap outside the image and a tap on it (PhotoTapListener) both close the viewer the
		// same way.
		mAttacher.setOnViewTapListener(new OnViewTapListener() {
			
			@Override
			public void onViewTap(View view, float x, float y) {
				getActivity().onBackPressed();
			}
		});
		mAttacher.setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				photoView.showContextMenu();
				return true;
			}});
		
		// Called last because it colours navigationBar and photoView, which are assigned above.
		setSkinColor();
		
		return view;
	}
	
	@Override
	protected void setSkinColor(){
		super.setSkinColor();
		
		int navBgColor = SkinManager.getColor("navBgColor");
		float alpha = SkinManager.getFloatValue("alpha");
		
		navigationBar.setBackgroundColor(navBgColor);
		photoView.setAlpha(alpha);
	}
	
	@Override
	protected void onSkinChanged(){
		
		setSkinColor();
	}
	
	private class PhotoTapListener implements OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y){
			//按下一下，直接退出photoActivity，相当于按了返回键
			getActivity().onBackPressed();
		}
	}
	
	private class MatrixChangeListener implements OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect){
		
		}
	}


}
