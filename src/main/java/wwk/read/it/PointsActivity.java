/*
 * Hosts the points page: hides the system title, loads the fragment container layout and adds a
 * new PointsFragment into R.id.content under the tag "fragment0".
 */
package wwk.read.it;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import wwk.common.util.SysUtil;

/*
**展示用户的有效积分，可用积分去除广告，以及微信和支付宝支付
*/
public class PointsActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//不显示系统标题
		SysUtil.setNoTitle(this);
		
		//装载主窗口
		setContentView(R.layout.fragment);
		
		// Must run after setContentView, since R.id.content comes from the layout loaded there.
		setDefaultFragment();
	}
	
	private void setDefaultFragment(){
		Fragment fragment = new PointsFragment();
		
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(R.id.content, fragment, "fragment0");
		transaction.commit();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

}
