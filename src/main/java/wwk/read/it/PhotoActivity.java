/*
 * Full-screen image viewer: reads the "filePath" extra from its launching intent, hides the system
 * title, loads the fragment container layout and places a PhotoFragment carrying that path into
 * R.id.content. Pressing back finishes the activity and then runs SysUtil's dismiss animation.
 */
package wwk.read.it;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import wwk.common.util.SysUtil;

public class PhotoActivity extends BaseFragmentActivity {

	private PhotoFragment fragment;
	String filePath;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//要显示的图片路径
		Intent intent = getIntent();
		filePath = intent.getStringExtra("filePath");

		//不显示系统标题
		SysUtil.setNoTitle(this);
		
		//装载主窗口
		setContentView(R.layout.fragment);
		
		setDefaultFragment();
	}
	
	private void setDefaultFragment(){
		fragment = new PhotoFragment();
		// The path is set on the fragment before the transaction, so it is already there when the
		// fragment builds its view.
		fragment.filePath = filePath;
		
	    FragmentManager manager = getSupportFragmentManager();
	    FragmentTransaction transaction = manager.beginTransaction();
	    // Replaces the fragment restored after a re-creation, which has no file path.
	    transaction.replace(R.id.content, fragment, "fragment0");
	    transaction.commit();
	}
	
	//按返回时，退出activity，并显示动画
	@Override 
	public void onBackPressed() {
		finish();
		SysUtil.runDismissAnimation(this);
	}
}
